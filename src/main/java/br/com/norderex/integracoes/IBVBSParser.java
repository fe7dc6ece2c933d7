/*
 * Contract for turning BVBS text into a SegmentoAngulo shape; conversion may throw.
 */
package br.com.norderex.integracoes;

import br.com.norderex.model.SegmentoAngulo;

public interface IBVBSParser {

	SegmentoAngulo converterBVBS(String bvbs) throws Exception;

}
