package br.com.norderex.pojo;

/**
 * Label entry (COF_LabelEntry) returned by the ERP; nothing of it is read.
 */
public class LabelEntryRetornoPojo {
	/**
	 * Only field mapped; Gson skips the answer's other JSON properties.
	 */
	private Long id;
}
