package br.com.norderex.pojo;

/**
 * Raw-material consumption (Z_CED_ConsumoMP) returned by the ERP; nothing of it is read.
 */
public class ConsumoMPPojo {
	/**
	 * Declared only so the response can be deserialized; there is no getter.
	 */
	private Long id;
}
