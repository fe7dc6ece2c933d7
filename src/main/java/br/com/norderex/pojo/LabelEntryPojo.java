/*
 * Carries one label entry between Java and JSON through Gson, which maps each field to the key
 * named in its annotation rather than to the Java name. Every field is a wrapper type, so keys
 * absent from the JSON leave it null.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class LabelEntryPojo {
	
	/**
	 * Serialized under COF_Label_ID, so renaming the Java field does not change the JSON key.
	 */
	@SerializedName("COF_Label_ID")
	private Long etiqueta;
	
	@SerializedName("Status")
	private String status;
	
	@SerializedName("AD_Table_ID")
	private Long tableID;
	
	@SerializedName("Record_ID")
	private Long recordID;
	
	@SerializedName("AD_TableLine_ID")
	private Long tableLineId;
	
	@SerializedName("RecordLine_ID")
	private Long recordLineId;
	
	/**
	 * Being a BigDecimal, the quantity is read from the JSON number without binary floating-point
	 * rounding.
	 */
	@SerializedName("Qty")
	private BigDecimal qty;

	public Long getEtiqueta() {
		return etiqueta;
	}

	public void setEtiqueta(Long etiqueta) {
		this.etiqueta = etiqueta;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getTableID() {
		return tableID;
	}

	public void setTableID(Long tableID) {
		this.tableID = tableID;
	}

	public Long getRecordID() {
		return recordID;
	}

	public void setRecordID(Long recordID) {
		this.recordID = recordID;
	}

	public Long getTableLineId() {
		return tableLineId;
	}

	public void setTableLineId(Long tableLineId) {
		this.tableLineId = tableLineId;
	}

	public Long getRecordLineId() {
		return recordLineId;
	}

	public void setRecordLineId(Long recordLineId) {
		this.recordLineId = recordLineId;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

}
