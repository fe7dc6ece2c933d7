/*
 * Carries a raw-material run's fields, set one by one; EtiquetaMP's constructor reads the run's
 * id, type, balance, gauge and product from it.
 */
package br.com.norderex.pojo;

import java.math.BigDecimal;

/**
 * Raw-material run (CDI_Corrida) of a label, filled by LabelPojoDeserializer from the label view.
 */
public class CorridaPojo {

	private Long id;
	private String CDI_NoCorrida;
	private String CDI_Tipo;
	private Integer qty;
	private BigDecimal weight;
	/**
	 * Copied into EtiquetaMP.saldo when the coil is constructed.
	 */
	private BigDecimal CDI_SaldoCorrida;
	/**
	 * The gauge is held twice: its id as a Long, which EtiquetaMP narrows to Integer, and its name
	 * as text in the next field.
	 */
	private Long Z_CED_Bitola_ID;
	private String Z_CED_Bitola;
	/**
	 * A product object rather than a plain id; EtiquetaMP keeps only its identifier and accepts a
	 * null here.
	 */
	private Produto M_Product_ID;

	/**
	 * Bitola reference in its object form.
	 */
	public static class Bitola {
		private Long id;

		public Long getId() {
			return id;
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setCDI_NoCorrida(String cDI_NoCorrida) {
		CDI_NoCorrida = cDI_NoCorrida;
	}

	public String getCDI_Tipo() {
		return CDI_Tipo;
	}

	public void setCDI_Tipo(String cDI_Tipo) {
		CDI_Tipo = cDI_Tipo;
	}

	public void setQty(Integer qty) {
		this.qty = qty;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	public BigDecimal getCDI_SaldoCorrida() {
		return CDI_SaldoCorrida;
	}

	public void setCDI_SaldoCorrida(BigDecimal cDI_SaldoCorrida) {
		CDI_SaldoCorrida = cDI_SaldoCorrida;
	}

	public Long getZ_CED_Bitola_ID() {
		return Z_CED_Bitola_ID;
	}

	public void setZ_CED_Bitola_ID(Long z_CED_Bitola_ID) {
		Z_CED_Bitola_ID = z_CED_Bitola_ID;
	}

	public String getZ_CED_Bitola() {
		return Z_CED_Bitola;
	}

	public void setZ_CED_Bitola(String z_CED_Bitola) {
		Z_CED_Bitola = z_CED_Bitola;
	}

	public Produto getM_Product_ID() {
		return M_Product_ID;
	}

	public void setM_Product_ID(Produto m_Product_ID) {
		M_Product_ID = m_Product_ID;
	}
}
