/*
 * Gson-mapped element record with product, position, name, bitola id and text, romaneio id and
 * value, morfologia, parent element id, quantity and weight. Most fields take their keys from
 * @SerializedName, while produto and the fields of the nested classes use their own field names as
 * keys. DesenhoElemento wraps a single data string. ParametroPlanilhamento holds an id, a uid and
 * a CorridaPojo.Bitola. Every field is nullable and gets only getters and setters, with no checks.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class ElementoPlanilhadoPojo {

	/**
	 * The getter and setter call this field id, but in JSON it is the key
	 * Z_CED_ElementoPlanilhado_ID.
	 */
	@SerializedName("Z_CED_ElementoPlanilhado_ID")
	private Long id;

	private Produto produto;

	@SerializedName("Z_CED_Posicao")
	private String posicao;

	@SerializedName("Z_CED_ElementoName")
	private String nome;

	/**
	 * The bitola id and its text come under separate keys and are kept apart, so either can be
	 * null alone.
	 */
	@SerializedName("Z_CED_Bitola_ID")
	private Long Z_CED_Bitola_ID;

	@SerializedName("Z_CED_Bitola")
	private String Z_CED_Bitola;
	
	@SerializedName("Z_CED_Romaneio_ID")
	private Long Z_CED_Romaneio_ID;

	
	@SerializedName("Z_Morfologia")
	private String morfologia;
	
	/**
	 * Null when the key is absent, which is the case for an element with no parent.
	 */
	@SerializedName("Z_CED_ElementoPai_ID")
	private Long elementoPaiId;

	/**
	 * The quantity and the weight that follows are BigDecimal, so decimal values from the JSON
	 * keep their exact digits.
	 */
	@SerializedName("Z_CED_QtyElemento")
	private BigDecimal qtdProdElementoArmado;

	@SerializedName("Z_CED_Peso")
	private BigDecimal pesoProdElementoArmado;
	
	@SerializedName("Z_CED_RomaneioValue")
	private String Z_CED_RomaneioValue;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	public String getPosicao() {
		return posicao;
	}

	public void setPosicao(String posicao) {
		this.posicao = posicao;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public String getMorfologia() {
		return morfologia;
	}

	public void setMorfologia(String morfologia) {
		this.morfologia = morfologia;
	}

	public Long getElementoPaiId() {
		return elementoPaiId;
	}

	public void setElementoPaiId(Long elementoPaiId) {
		this.elementoPaiId = elementoPaiId;
	}

	public BigDecimal getQtdProdElementoArmado() {
		return qtdProdElementoArmado;
	}

	public void setQtdProdElementoArmado(BigDecimal qtdProdElementoArmado) {
		this.qtdProdElementoArmado = qtdProdElementoArmado;
	}

	public BigDecimal getPesoProdElementoArmado() {
		return pesoProdElementoArmado;
	}

	public void setPesoProdElementoArmado(BigDecimal pesoProdElementoArmado) {
		this.pesoProdElementoArmado = pesoProdElementoArmado;
	}

	/**
	 * Holds only the data string under the key data.
	 */
	public static class DesenhoElemento {
		
		private String data;

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		

	}

	/**
	 * Its keys are the field names id, uid and Z_CED_Bitola_ID. Here Z_CED_Bitola_ID holds a
	 * nested CorridaPojo.Bitola object, while the outer class maps a key of the same name to a
	 * Long.
	 */
	public static class ParametroPlanilhamento {
		private Long id;
		private String uid;
		private CorridaPojo.Bitola Z_CED_Bitola_ID;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public CorridaPojo.Bitola getZ_CED_Bitola_ID() {
			return Z_CED_Bitola_ID;
		}

		public void setZ_CED_Bitola_ID(CorridaPojo.Bitola z_CED_Bitola_ID) {
			Z_CED_Bitola_ID = z_CED_Bitola_ID;
		}
	}
	
	public Long getZ_CED_Romaneio_ID() {
		return Z_CED_Romaneio_ID;
	}

	public void setZ_CED_Romaneio_ID(Long z_CED_Romaneio_ID) {
		Z_CED_Romaneio_ID = z_CED_Romaneio_ID;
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

	public String getZ_CED_RomaneioValue() {
		return Z_CED_RomaneioValue;
	}

	public void setZ_CED_RomaneioValue(String z_CED_RomaneioValue) {
		Z_CED_RomaneioValue = z_CED_RomaneioValue;
	}

	

}
