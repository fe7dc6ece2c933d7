/*
 * Holds a lot control's id, maximum quantity and balance, and derives from the latter two the
 * quantity still available.
 */
package br.com.norderex.pojo;

import java.math.BigDecimal;

public class LotCtlPojo {
    private Integer id;
    private BigDecimal Z_CED_QtdMax;
    private BigDecimal Z_CED_Saldo;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BigDecimal getZ_CED_QtdMax() {
        return Z_CED_QtdMax;
    }

    public void setZ_CED_QtdMax(BigDecimal z_CED_QtdMax) {
        Z_CED_QtdMax = z_CED_QtdMax;
    }

    public BigDecimal getZ_CED_Saldo() {
        return Z_CED_Saldo;
    }

    public void setZ_CED_Saldo(BigDecimal z_CED_Saldo) {
        Z_CED_Saldo = z_CED_Saldo;
    }

    /**
     * Treats a null maximum or balance as zero and floors the result at zero: max 100 and balance
     * 30 give 70, max 50 and balance 80 give 0, both null give 0.
     */
    public BigDecimal getDisponivel() {
        BigDecimal max = Z_CED_QtdMax != null ? Z_CED_QtdMax : BigDecimal.ZERO;
        BigDecimal saldo = Z_CED_Saldo != null ? Z_CED_Saldo : BigDecimal.ZERO;
        BigDecimal disponivel = max.subtract(saldo);
        return disponivel.signum() < 0 ? BigDecimal.ZERO : disponivel;
    }
}
