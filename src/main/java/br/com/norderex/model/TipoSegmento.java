/*
 * The three values that the tipo field of a Segmento can hold.
 */
package br.com.norderex.model;

public enum TipoSegmento {
	RETA,
	DOBRA,
	CALANDRA
}
