package br.com.norderex.pojo;

/**
 * Label assignment (Z_CED_AtribuicaoEtiqueta) returned by the ERP; nothing of it is read.
 */
public class AtribuicaoEtiquetaPojo {
	/**
	 * Declared only so the response can be deserialized; there is no getter.
	 */
	private Long id;
}
