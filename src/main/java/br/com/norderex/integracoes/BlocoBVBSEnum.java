/*
 * Names the kinds of blocks in a BVBS string.
 */
package br.com.norderex.integracoes;

public enum BlocoBVBSEnum {
	HEADER, GEOMETRIA, SPACER, COUPLER, PRIVATE, CHECKSUM,
}
