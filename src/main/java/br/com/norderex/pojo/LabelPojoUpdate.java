/*
 * Pairs a label id with a master label id that Gson writes under COF_EtiquetaMestre_ID; the id
 * field is unannotated, so its key is id.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

public class LabelPojoUpdate {

	private Long id;
	
	@SerializedName("COF_EtiquetaMestre_ID")
	private Long etiquetaMestre;
			
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getEtiquetaMestre() {
		return etiquetaMestre;
	}
	public void setEtiquetaMestre(Long etiquetaMestre) {
		this.etiquetaMestre = etiquetaMestre;
	}
}
