package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Operator as the ERP's AD_User record.
 */
public class OperadorPojo {
	private Long id;

	/**
	 * Mapped from the ERP's capitalized Name property onto nome.
	 */
	@SerializedName("Name")
	private String nome;

	public Long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}
}
