package br.com.norderex.integracoes;

import br.com.norderex.util.Configuracao;

import java.nio.charset.StandardCharsets;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serviço padrão de envio BVBS para a máquina de corte via porta serial.
 * Estende {@link AbstractMaquinaCorteService} para garantir o envio adequado.
 */
public class MaquinaCorteService extends AbstractMaquinaCorteService {
    private static final Logger log = LogManager.getLogger(MaquinaCorteService.class);

    public MaquinaCorteService(Configuracao configSerial, IBVBSParser parser, Integer nFios, String bvbs) {
        super(configSerial, parser, nFios, bvbs, log);
    }

    @Override
    public void enviarBvbs() throws Exception {
        // An empty payload is rejected before the serial port is opened.
        if (bvbsTratado == null || bvbsTratado.isBlank()) {
            throw new IllegalArgumentException("BVBS não pode ser vazio");
        }

        SerialPort port = new SerialPort(config.getPortaSerial());
        try {
            // Abre a conexão e configura a porta
            port.openPort();
            // Each setting is a string that must parse as an integer, or NumberFormatException is
            // thrown while the port is open; the finally block still closes it.
            port.setParams(
                    Integer.valueOf(config.getBaudingRate()),
                    Integer.valueOf(config.getDataBits()),
                    Integer.valueOf(config.getStopBits()),
                    Integer.valueOf(config.getParidade())
            );

            // Envia o BVBS tratado
            log.warn("Transmitindo BVBS:"+new String(bvbsTratado.getBytes(), StandardCharsets.US_ASCII));
            // Characters outside ASCII go out as '?'.
            port.writeBytes(bvbsTratado.getBytes(StandardCharsets.US_ASCII));

            log.warn("Comando CR + LF ENVIADO");
            // Envia CR + LF e aguarda 200ms para garantir a recepção
            port.writeBytes(new byte[]{13, 10});
            // The sleep keeps the port open long enough for the buffered bytes to be sent before
            // close.
            Thread.sleep(200);

        } catch (SerialPortException e) {
            log.error("Erro na comunicação serial: " + e.getMessage());
            // Only serial errors are wrapped; an interrupt or a parse error passes through
            // unchanged.
            throw new Exception("Erro na comunicação serial: " + e.getMessage(), e);

        } finally {
            // Fecha a porta de forma segura
            try {
                // Closing is done here so the port is released even when configuration fails after
                // open; an error on close is only logged.
                if (port.isOpened()) {
                    port.closePort();
                }
            } catch (SerialPortException e) {
                log.error("Erro na comunicação serial: " + e.getMessage());
            }
        }
    }
}
