package br.com.norderex.pojo;

/**
 * Operation event (Z_CED_EventoOperacao) as the ERP returns it; only its id is read.
 */
public class EventoOperacaoPojo {
	private Long id;

	/**
	 * This is the only value of the response that the program reads.
	 */
	public Long getId() {
		return id;
	}
}
