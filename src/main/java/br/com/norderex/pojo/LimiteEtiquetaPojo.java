/*
 * Holds a label weight limit read from the JSON key Z_CED_LimitePesoEtiqueta; it stays null when
 * that key is absent.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class LimiteEtiquetaPojo {

    @SerializedName("Z_CED_LimitePesoEtiqueta")
    private BigDecimal limitePesoEtiqueta;

    public BigDecimal getLimitePesoEtiqueta() {
        return limitePesoEtiqueta;
    }

    public void setLimitePesoEtiqueta(BigDecimal limitePesoEtiqueta) {
        this.limitePesoEtiqueta = limitePesoEtiqueta;
    }
}
