/*
 * Carries a label status and a master label id for Gson under the keys Status and
 * COF_EtiquetaMestre_ID; by Gson's default, a field left null is omitted when serializing.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

public class LabelUpdatePojo {

	@SerializedName("Status")
	private String status;

	
	@SerializedName("COF_EtiquetaMestre_ID")
	private Long etiquetaMestreID;
			
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Long getEtiquetaMestreID() {
		return etiquetaMestreID;
	}
	public void setEtiquetaMestreID(Long etiquetaMestreID) {
		this.etiquetaMestreID = etiquetaMestreID;
	}
}
