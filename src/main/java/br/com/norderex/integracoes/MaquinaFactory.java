/*
 * Maps the configured machine model name to the matching cutting-machine service, giving each a
 * new BVBSParserDefault together with the wire count and BVBS text. The chosen service is only
 * constructed here; sending is left to the caller.
 */
package br.com.norderex.integracoes;

import br.com.norderex.util.Configuracao;

public class MaquinaFactory {
	public static AbstractMaquinaCorteService criar(Configuracao cfg, Integer nFios, String bvbsTratado){
        IBVBSParser parser = new BVBSParserDefault();
		
        AbstractMaquinaCorteService service;

        // The comparison ignores case, so "MEP" and "Mep" both match "mep", but a null model
        // throws NullPointerException.
        switch (cfg.getModelo().toLowerCase()) {

            case "schnell":
                service = new MaquinaCorteServiceSchnell(cfg, parser, nFios, bvbsTratado);
                break;

            // The label is matched with its accent, so "padrao" falls through to the exception.
            case "padrão":
                service = new MaquinaCorteService(cfg, parser, nFios, bvbsTratado);
                break;

            case "mep":
                service = new MaquinaCorteServiceMEP(cfg, parser, nFios, bvbsTratado);
                break;

            case "wrpg":
                service = new MaquinaServiceWRPG(cfg, parser, nFios, bvbsTratado);
                break;

            // "mep 2" needs its space and picks the MEP variant that sends without waiting for
            // ENQ/ACK.
            case "mep 2":
                service = new MaquinaCorteServiceMEPSemHandShake(cfg, parser, nFios, bvbsTratado);
                break;

            default:
                throw new IllegalArgumentException("Modo inválido");
        }
        return service;
	}
}
