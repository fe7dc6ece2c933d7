/*
 * Single-operation contract for sending prepared BVBS data, with failures passed on as exceptions.
 */
package br.com.norderex.integracoes;

public interface IMaquinaCorteService {
	public void enviarBvbs() throws Exception;
}
