package br.com.norderex.integracoes;

import br.com.norderex.util.Configuracao;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serviço de envio BVBS para máquinas Schnell: o mesmo envio do serviço padrão (texto + CR LF).
 */
public class MaquinaCorteServiceSchnell extends MaquinaCorteService {
    private static final Logger log = LogManager.getLogger(MaquinaCorteServiceSchnell.class);

    /**
     * Every argument goes straight to the parent; this class keeps no state of its own.
     */
    public MaquinaCorteServiceSchnell(Configuracao configSerial, IBVBSParser parser, Integer nFios, String bvbs) {
        super(configSerial, parser, nFios, bvbs);
    }

    /**
     * The only thing added here is the log line; framing and sending come from the parent.
     */
    @Override
    public void enviarBvbs() throws Exception {
        log.warn("Transmitindo BVBS para máquina Schnell");
        super.enviarBvbs();
    }
}
