/*
 * Plain class, not an entity, that describes one segment of a shape by index, TipoSegmento,
 * length, angle and radius. SegmentoAngulo reads the length and angle of a list of these.
 */
package br.com.norderex.model;

import java.math.BigDecimal;

public class Segmento {
	/**
	 * Primitive int, so it defaults to 0 when never set, while the BigDecimal fields stay null.
	 */
	private int indice;
	private TipoSegmento tipo;
	private BigDecimal comprimento;
	private BigDecimal angulo;
	private BigDecimal raio;
	
	
	public int getIndice() {
		return indice;
	}
	public void setIndice(int indice) {
		this.indice = indice;
	}
	public TipoSegmento getTipo() {
		return tipo;
	}
	public void setTipo(TipoSegmento tipo) {
		this.tipo = tipo;
	}
	public BigDecimal getComprimento() {
		return comprimento;
	}
	public void setComprimento(BigDecimal comprimento) {
		this.comprimento = comprimento;
	}
	public BigDecimal getAngulo() {
		return angulo;
	}
	public void setAngulo(BigDecimal angulo) {
		this.angulo = angulo;
	}
	public BigDecimal getRaio() {
		return raio;
	}
	public void setRaio(BigDecimal raio) {
		this.raio = raio;
	}
	
	
	

}
