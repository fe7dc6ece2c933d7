package br.com.norderex.pojo;

/**
 * Daily production schedule (Z_CED_ProgramacaoProducao); sent empty, only the id of the answer is read.
 */
public class ProgramacaoProducaoPojo {
	/**
	 * A null id is left out by Gson, so the body sent is {}.
	 */
	private Long id;

	public Long getId() {
		return id;
	}
}
