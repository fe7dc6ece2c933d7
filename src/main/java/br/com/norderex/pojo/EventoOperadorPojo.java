package br.com.norderex.pojo;

/**
 * Operator record (Z_CED_Operador) returned by the ERP; nothing of it is read.
 */
public class EventoOperadorPojo {
	/**
	 * Only field mapped; Gson skips the record's other JSON properties.
	 */
	private Long id;
}
