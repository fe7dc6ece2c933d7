/*
 * Base for services that send a BVBS string to a cutting machine: the constructor stores the
 * settings and prepares the string once, so subclasses only have to transmit bvbsTratado. The base
 * enviarBvbs sends nothing.
 */
package br.com.norderex.integracoes;

import br.com.norderex.util.Configuracao;

import java.util.regex.Matcher;

import org.apache.logging.log4j.Logger;

public class AbstractMaquinaCorteService implements IMaquinaCorteService {

	/**
	 * Package-private so subclasses in this package can read them directly.
	 */
	Configuracao config;
	IBVBSParser bvbsParser;
	Integer nFios;
	String bvbsTratado;

	public AbstractMaquinaCorteService(Configuracao config, IBVBSParser parser, Integer nFios, String bvbs, Logger log) {
		log.warn("Iniciando classe de transmissão de BVBS: " + this.getClass().getName() + "\n " + config.toString() + " \n " + parser.getClass().getName());
		this.config = config;
		this.bvbsParser = parser;
		this.nFios = nFios;
		this.bvbsTratado = bvbs;

		// Substitui o diâmetro do mandril (@s...@) quando configurado, exigindo novo checksum
		Integer diametroMandrino = config.getDiametroMandrino();
		boolean forcarRegerarChecksum = false;
		if (diametroMandrino != null && diametroMandrino > 0) {
			log.warn("Mandril original: " + this.bvbsTratado);
			// Every @s…@ field is replaced, so @s32.5@ becomes @s40@ when the configured value is
			// 40.
			this.bvbsTratado = this.bvbsTratado.replaceAll("(@s)\\d+(?:\\.\\d+)?(@)",
					Matcher.quoteReplacement("@s" + diametroMandrino + "@"));
			log.warn("Novo Mandril: " + this.bvbsTratado);
			forcarRegerarChecksum = true;
		}

		// Runs after the replacement so that the new checksum covers the changed text.
		if(config.isRecalcularCheckSum() || forcarRegerarChecksum) {
			this.bvbsTratado = Configuracao.recalcularChecksum(this.bvbsTratado);
		}
	}

	@Override
	public void enviarBvbs() throws Exception {
		// Implementação padrão vazia; as subclasses realizam o envio
	}

}
