package br.com.norderex.integracoes;

import br.com.norderex.util.Configuracao;

import java.nio.charset.StandardCharsets;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serviço de integração simples com máquinas de corte via protocolo WRPG.
 */
public class MaquinaServiceWRPG extends AbstractMaquinaCorteService{

    /**
     * The logger handed to the superclass.
     */
    public static Logger log = LogManager.getLogger(MaquinaServiceWRPG.class);

    public MaquinaServiceWRPG(Configuracao config, IBVBSParser bvbsParser, Integer nFios, String bvbsTratado) {
        super(config, bvbsParser, nFios, bvbsTratado, log);
    }

    @Override
    public void enviarBvbs() throws Exception {
        SerialPort port = new SerialPort(config.getPortaSerial());
        try {
            port.openPort();
            // Fixed at 9600 baud, 7 data bits, 2 stop bits, even parity. The serial settings in
            // the configuration are ignored, and only the port name is used.
            port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_2, SerialPort.PARITY_EVEN);

            // Handshake
            log.warn("Iniciando HANDSHAKE com máquina");
            // ENQ is followed by 'A'. The frame is sent only after ACK comes back.
            port.writeBytes(new byte[] { (byte) 0x05, (byte) 'A' });
            log.warn("Aguardando RETORNO da máquina");
            byte[] resposta = aguardarByte(port, (byte) 0x06, 5000);

            // Se não respondeu ACK ao enq, não envia o ebvbs
            if (resposta == null)
                throw new Exception("A máquina não respondeu ACK ao ENQ.");

            // Envia WRPG
            byte[] frame = montarWRPGFrame(bvbsTratado);

            // The log line includes STX and ETX as raw control characters.
            log.warn("Transmitindo BVBS:" + new String(frame, StandardCharsets.US_ASCII));
            port.writeBytes(frame);

            // Aguarda ACK final
            byte[] ackFinal = aguardarByte(port, (byte) 0x06, 5000);
            if (ackFinal == null)
                throw new Exception("A máquina não enviou ACK do WRPG.");

        } catch (Exception e) {
            log.error("Erro na comunicação serial: " +e.getMessage());
            throw new Exception("Falha na comunicação serial:" + e.getMessage());
        } finally {
            try {
                if (port.isOpened())
                    port.closePort();
            } catch (SerialPortException e) {
                log.error("Erro na comunicação serial: " +e.getMessage());
            }
        }

    }

    /** Monta um frame WRPG: STX + conteúdo + ETX + checksum hex */
    private byte[] montarWRPGFrame(String data) {

        final byte STX = 0x02;
        final byte ETX = 0x03;

        // Se não contiver WRPG, insere o cabeçalho padrão "WRPG0@"
        String full = data;
        // The header is skipped if "WRPG" appears anywhere in the text, not only at the start.
        if (!data.contains("WRPG")) {
            full = "WRPG0@" + data;
        }

        byte[] content = full.getBytes(StandardCharsets.US_ASCII);

        // Calcula checksum (soma total de todos os bytes do texto WRPG)
        int sum = 0;
        for (byte b : content) {
            sum += b & 0xFF;
        }
        // Mantém o checksum como um byte (0..255)
        int checksum = sum & 0xFF;
        String checksumHex = String.format("%02X", checksum);
        byte[] checksumBytes = checksumHex.getBytes(StandardCharsets.US_ASCII);

        // Monta STX + conteúdo + ETX + checksum hex
        byte[] frame = new byte[1 + content.length + 1 + checksumBytes.length];
        frame[0] = STX;
        System.arraycopy(content, 0, frame, 1, content.length);
        frame[1 + content.length] = ETX;
        frame[2 + content.length] = checksumBytes[0];
        frame[3 + content.length] = checksumBytes[1];

        return frame;
    }

    /** Aguarda um byte específico (até timeout). Retorna o byte lido ou null. */
    private byte[] aguardarByte(SerialPort port, byte esperado, int timeoutMs) throws Exception {
        byte[] bytes = port.readBytes(1, timeoutMs);
        if (bytes != null && bytes.length > 0 && bytes[0] == esperado) {
            return bytes;
        }
        return null;
    }

}
