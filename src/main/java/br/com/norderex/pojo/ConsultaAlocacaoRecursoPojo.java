package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The machine (COF_PP_Recursos_ID) a raw-material run is allocated to; null when it is free.
 */
public class ConsultaAlocacaoRecursoPojo {
	/**
	 * The annotation maps the ERP field name; a null value means the run is free.
	 */
	@SerializedName("COF_PP_Recursos_ID")
	private IdRefPojo recurso;

	public IdRefPojo getRecurso() {
		return recurso;
	}
}
