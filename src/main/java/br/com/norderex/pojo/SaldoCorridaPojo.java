/*
 * Wraps a single nullable BigDecimal balance value behind plain accessors.
 */
package br.com.norderex.pojo;

import java.math.BigDecimal;

public class SaldoCorridaPojo {
	private BigDecimal CDI_SaldoCorrida;

	public BigDecimal getCDI_SaldoCorrida() {
		return CDI_SaldoCorrida;
	}

	public void setCDI_SaldoCorrida(BigDecimal cDI_SaldoCorrida) {
		CDI_SaldoCorrida = cDI_SaldoCorrida;
	}
    
    
}
