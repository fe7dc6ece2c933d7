/*
 * Describes a piece with code, format, diameters, quantity, steel class, default radius, tolerance
 * and ERP label id, plus an ordered list of Segmento. getLados and getAngulo walk that list and
 * return the lengths or angles that are set, in list order. Each skips nulls on its own, so the
 * two lists need not line up index by index.
 */
package br.com.norderex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SegmentoAngulo {

	private String codigoPeca;
	private String formato;
	private BigDecimal diametro;
	private BigDecimal diametroMandrino;
	private BigDecimal quantidade;
	private BigDecimal classeAco;
	private BigDecimal raioPadrao;
	private BigDecimal tolerancia;
	private String	idEtiquetaERP;
	/**
	 * Starts as an empty list so a new instance can be read at once, and getLados and getAngulo
	 * iterate it directly, so it must not be null.
	 */
	private List<Segmento> segmentos = new ArrayList<Segmento>();


	/**
	 * Collects the non-null lengths in segment order. For segments with lengths 100, null, 50 the
	 * result is [100, 50], and an empty segment list gives an empty list.
	 */
	public List<BigDecimal> getLados() {
		List<BigDecimal> lados = new ArrayList<>();

		for (Segmento s : segmentos) {
			if (s.getComprimento() != null) {
				lados.add(s.getComprimento());
			}
		}
		return lados;
	}

	/**
	 * Collects the non-null angles the same way. For segments with angles null, 90, 45 the result
	 * is [90, 45], so index 0 here and index 0 of getLados can belong to different segments.
	 */
	public List<BigDecimal> getAngulo() {
		List<BigDecimal> angulos = new ArrayList<>();

		for (Segmento s : segmentos) {
			if (s.getAngulo() != null) {
				angulos.add(s.getAngulo());
			}
		}

		return angulos;
	}

	

	public String getCodigoPeca() {
		return codigoPeca;
	}

	public void setCodigoPeca(String codigoPeca) {
		this.codigoPeca = codigoPeca;
	}

	public String getFormato() {
		return formato;
	}

	public void setFormato(String formato) {
		this.formato = formato;
	}

	public BigDecimal getDiametro() {
		return diametro;
	}

	public void setDiametro(BigDecimal diametro) {
		this.diametro = diametro;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getClasseAco() {
		return classeAco;
	}

	public void setClasseAco(BigDecimal classeAco) {
		this.classeAco = classeAco;
	}

	public BigDecimal getRaioPadrao() {
		return raioPadrao;
	}

	public void setRaioPadrao(BigDecimal raioPadrao) {
		this.raioPadrao = raioPadrao;
	}

	public BigDecimal getTolerancia() {
		return tolerancia;
	}

	public void setTolerancia(BigDecimal tolerancia) {
		this.tolerancia = tolerancia;
	}

	/**
	 * Returns the list held by this object, so adding to or removing from it changes the piece.
	 */
	public List<Segmento> getSegmentos() {
		return segmentos;
	}

	
	
	
	public BigDecimal getDiametroMandrino() {
		return diametroMandrino;
	}

	public void setDiametroMandrino(BigDecimal diametroMandrino) {
		this.diametroMandrino = diametroMandrino;
	}

	/**
	 * Stores the given reference as is, and later changes made through it are seen by this object.
	 */
	public void setSegmentos(List<Segmento> segmentos) {
		this.segmentos = segmentos;
	}

	public String getIdEtiquetaERP() {
		return idEtiquetaERP;
	}

	public void setIdEtiquetaERP(String idEtiquetaERP) {
		this.idEtiquetaERP = idEtiquetaERP;
	}
	
	


}
