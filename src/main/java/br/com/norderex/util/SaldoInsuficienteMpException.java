/*
 * Checked exception signalling that the raw-material balance cannot finish production, carrying
 * the weight still missing.
 */
package br.com.norderex.util;

import java.math.BigDecimal;

public class SaldoInsuficienteMpException extends Exception {
	private static final long serialVersionUID = 8182530920786979259L;
	/**
	 * The weight that could not be covered, as given by whoever throws.
	 */
	private final BigDecimal pesoRestante;
	public SaldoInsuficienteMpException(BigDecimal pesoRestante){
		super("Saldo insuficiente para concluir a produção");
		this.pesoRestante = pesoRestante;
	}
	
	public BigDecimal getPesoRestante() {return pesoRestante;}
	
}
