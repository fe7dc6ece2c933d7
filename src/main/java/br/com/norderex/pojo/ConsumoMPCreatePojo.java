/*
 * Gson payload for one material consumption. It links an assignment id and a material label id
 * with the amount consumed, under the keys named in @SerializedName.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class ConsumoMPCreatePojo {

    @SerializedName("Z_CED_AtribuicaoEtiqueta_ID")
    private Long atribuicaoEtiqueta;

    @SerializedName("COF_Label_ID")
    private Long etiquetaMP; // ID da etiqueta de matéria-prima

    /**
     * Serialized as a JSON number under Z_CED_ConsumoMP. A null value is left out by Gson's
     * default settings.
     */
    @SerializedName("Z_CED_ConsumoMP")
    private BigDecimal consumoMP;

    public Long getAtribuicaoEtiqueta() {
        return atribuicaoEtiqueta;
    }

    public void setAtribuicaoEtiqueta(Long atribuicaoEtiqueta) {
        this.atribuicaoEtiqueta = atribuicaoEtiqueta;
    }

    public Long getEtiquetaMP() {
        return etiquetaMP;
    }

    public void setEtiquetaMP(Long etiquetaMP) {
        this.etiquetaMP = etiquetaMP;
    }

    public BigDecimal getConsumoMP() {
        return consumoMP;
    }

    public void setConsumoMP(BigDecimal consumoMP) {
        this.consumoMP = consumoMP;
    }
}
