/*
 * Holds one label read from or written to JSON by Gson, mixing annotated fields keyed by external
 * column names with plain fields keyed by their Java names. Besides its scalar columns it can
 * carry a nested ElementoPlanilhadoPojo and a CorridaPojo, which Gson maps from JSON objects under
 * those field names. Every field is a reference type, so any of them may be null.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class LabelPojo {
	
	/**
	 * No annotation, so Gson maps this field to the JSON key id, unlike the capitalised column
	 * keys used by the other scalar fields.
	 */
	private Long id;
	
	@SerializedName("Qty")
	private BigDecimal qty;

    @SerializedName("Value")
    private String value;
    
    @SerializedName("COF_IsEtiquetaMestre")
    private Boolean cofIsEtiquetaMestre;
    
    /**
     * The field keeps the JSON-style name.
     */
    @SerializedName("Z_CED_QtdElemento")
    private BigDecimal Z_CED_QtdElemento;
    
    @SerializedName("Z_CED_Bvbs")
    private String bvbs;
    
    /**
     * Length is kept as the raw JSON string; nothing here parses it into a number.
     */
    @SerializedName("Z_CED_Comprimento")
    private String comprimento;

    /**
     * The creation time is likewise kept as the raw string, with no date parsing.
     */
    @SerializedName("Created")
    private String created;
    
    @SerializedName("Record_ID")
    private Long record_id;

    @SerializedName("Status")
    private String status;
    
    @SerializedName("COF_PP_Recursos_ID")
    private Long COF_PP_Recursos_ID;

    @SerializedName("Z_CED_AtribuicaoEtiqueta_ID")
    private Long Z_CED_AtribuicaoEtiqueta_ID;
    
    /**
     * Unannotated, so Gson reads and writes this as a nested JSON object under the key
     * elementoPlanilhado, and corrida below under corrida.
     */
    private ElementoPlanilhadoPojo elementoPlanilhado;
    
    private CorridaPojo corrida;

    public CorridaPojo getCorrida() {
		return corrida;
	}

	public void setCorrida(CorridaPojo corrida) {
		this.corrida = corrida;
	}
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * This pair and the one below read and write the same cofIsEtiquetaMestre field, so a value
     * written through either pair is seen by both.
     */
    public Boolean getCOFIsEtiquetaMestre() {
        return cofIsEtiquetaMestre;
    }

    public void setCOFIsEtiquetaMestre(Boolean cOFIsEtiquetaMestre) {
        this.cofIsEtiquetaMestre = cOFIsEtiquetaMestre;
    }
    
    public Boolean getCofIsEtiquetaMestre() {
		return cofIsEtiquetaMestre;
	}

	public void setCofIsEtiquetaMestre(Boolean cofIsEtiquetaMestre) {
		this.cofIsEtiquetaMestre = cofIsEtiquetaMestre;
	}

	public BigDecimal getZ_CED_QtdElemento() {
        return Z_CED_QtdElemento;
    }

    public void setZ_CED_QtdElemento(BigDecimal Z_CED_QtdElemento) {
        this.Z_CED_QtdElemento = Z_CED_QtdElemento;
    }
    
    public String getBvbs() {
        return bvbs;
    }

    public void setBvbs(String bvbs) {
        this.bvbs = bvbs;
    }
    
    public String getComprimento() {
        return comprimento;
    }

    public void setComprimento(String comprimento) {
        this.comprimento = comprimento;
    }
    
    /**
     * The accessors keep the underscore of record_id, while the JSON key comes from the Record_ID
     * annotation.
     */
    public Long getRecord_id() {
		return record_id;
	}

	public void setRecord_id(Long record_id) {
		this.record_id = record_id;
	}

	public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    
    public Long getCOF_PP_Recursos_ID() {
        return COF_PP_Recursos_ID;
    }

    /**
     * The parameter differs from the field only in letter case, so the unqualified assignment
     * still writes the field; the same holds for the setter below.
     */
    public void setCOF_PP_Recursos_ID(Long cOF_PP_Recursos_ID) {
        COF_PP_Recursos_ID = cOF_PP_Recursos_ID;
    }
    
    public Long getZ_CED_AtribuicaoEtiqueta_ID() {
        return Z_CED_AtribuicaoEtiqueta_ID;
    }

    public void setZ_CED_AtribuicaoEtiqueta_ID(Long z_CED_AtribuicaoEtiqueta_ID) {
        Z_CED_AtribuicaoEtiqueta_ID = z_CED_AtribuicaoEtiqueta_ID;
    }
    
    public ElementoPlanilhadoPojo getElementoPlanilhado() {
        return elementoPlanilhado;
    }

    public void setElementoPlanilhado(ElementoPlanilhadoPojo elementoPlanilhado) {
        this.elementoPlanilhado = elementoPlanilhado;
    }

}
