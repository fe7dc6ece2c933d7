/*
 * Two sync states, each carrying a status string equal to its own name.
 */
package br.com.norderex.model;

public enum SyncStatus {
	BAIXADA("BAIXADA"),
	SINCRONIZADAAPI("SINCRONIZADAAPI");
	
	private String status;
	
	private SyncStatus(String status) {
		this.status = status;
	}
	
	public String getStatus() {
		return this.status;
	}
		
}
