/*
 * Turns a BVBS text into a fixed-width MEP command and sends it to a cutting machine over a serial
 * port. enviarBvbs parses the text with the inherited parser, lets MepPositionBuilder fill a
 * 426-character ASCII record, and lets MepChecksum add a three-byte checksum. It then wraps the
 * record as STX, record, checksum, ETX. Next it opens the port and sends ENQ, and it writes the
 * frame only after the machine replies ACK. A second ACK must follow the frame. The builder reads
 * the inherited nFios field, and it loads the machine's flag and sequence type through
 * ComandosMaquinaMEP before filling the record.
 */
package br.com.norderex.integracoes;

import br.com.norderex.model.SegmentoAngulo;
import br.com.norderex.util.Configuracao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serviço de integração simples com máquinas de corte via protocolo MEP.
 */
public class MaquinaCorteServiceMEP extends AbstractMaquinaCorteService {

    public static Logger log = LogManager.getLogger(MaquinaCorteServiceMEP.class);

    /**
     * @param config           Configuração serial e modelo da máquina.
     * @param bvbsParser       Parser BVBS.
     * @param nFios            Numero de fios.
     * @param bvbsTratado      BVBS tratado para formato especifico da máquina.
     */
    public MaquinaCorteServiceMEP(Configuracao config, IBVBSParser bvbsParser, Integer nFios, String bvbsTratado) {
        super(config, bvbsParser, nFios, bvbsTratado, log);
    }

    /* ==========================================================
       MÉTODO PRINCIPAL
       ========================================================== */
    public void enviarBvbs() throws Exception {
        // Parsing and building happen before the port is opened, so a malformed BVBS or an
        // out-of-range value throws without touching the serial line.
        SegmentoAngulo forma = bvbsParser.converterBVBS(bvbsTratado);
        // Constantes MEP
        final byte STX = (byte) 0x02;
        final byte ETX = (byte) 0x03;
        final boolean useChecksum = true;
        // Monta position
        MepPositionBuilder posBuilder = new MepPositionBuilder();
        byte[] pos = posBuilder.build(forma);
        // CHECKSUM
        byte[] chk = MepChecksum.checksum(pos, useChecksum);
        // Monta comando final
        byte[] cmdFinal = concat(new byte[]{STX}, pos, chk, new byte[]{ETX});
        // Serial 
        SerialPort port = new SerialPort(config.getPortaSerial());
        try {
            port.openPort();
            // The four settings are strings in Configuracao; a non-numeric value throws
            // NumberFormatException, which the catch below rethrows like any other failure.
            port.setParams(Integer.valueOf(config.getBaudingRate()), Integer.valueOf(config.getDataBits()), Integer.valueOf(config.getStopBits()), Integer.valueOf(config.getParidade()));
            // Handshake
            log.warn("Iniciando HANDSHAKE com máquina");
            port.writeBytes(new byte[]{(byte) 0x05});
            log.warn("Aguardando RETORNO da máquina");
            // Until this ACK arrives the frame is not sent; any other reply byte makes the
            // exchange abort with an exception.
            byte[] resposta = aguardarByte(port, (byte) 0x06, 5000);
            // Se não respondeu ACK ao enq, não envia o ebvbs
            if (resposta == null) {
                throw new Exception("A máquina não respondeu ACK ao ENQ.");
            }
            // Envia comando MEP
            log.warn("Transmitindo BVBS:" + new String(cmdFinal, StandardCharsets.US_ASCII));
            port.writeBytes(cmdFinal);
            // Aguarda ACK final
            byte[] ackFinal = aguardarByte(port, (byte) 0x06, 5000);
            if (ackFinal == null) {
                throw new Exception("A máquina não enviou ACK do WRPG.");
            }
        } catch (Exception e) {
            log.error("Erro na comunicação serial: " + e.getMessage());
            // Every failure above, including the two handshake exceptions, reaches the caller as a
            // plain Exception carrying only the message text.
            throw new Exception("Falha na comunicação serial:" + e.getMessage());
        } finally {
            try {
                // The check is needed because openPort may itself have failed; an error while
                // closing is only logged, so it never replaces the exception already in flight.
                if (port.isOpened()) {
                    port.closePort();
                }
            } catch (SerialPortException e) {
                log.error("Erro na comunicação serial: " + e.getMessage());
            }
        }
    }

    /* ==========================================================
       MONTAGEM DA POSITION (apenas ASCII)
       ========================================================== */
    public class MepPositionBuilder {

        /**
         * Holds the MEP record; positions passed to write are 1-based, so position 1 is index 0.
         */
        private final char[] pos = new char[426];

        public MepPositionBuilder() {
            // Pre-filling with '0' means every position build never writes, such as 27, 36 or 92
            // to 95, is sent as '0'.
            Arrays.fill(pos, '0');
        }

        /**
         * Copies exactly size characters of value. A shorter value throws
         * StringIndexOutOfBoundsException, and a longer one is cut to its leading characters, so
         * pad(12345, 4) is written as "1234".
         */
        private void write(int index, int size, String value) {
            for (int i = 0; i < size; i++) {
                pos[index - 1 + i] = value.charAt(i);
            }
        }

        /**
         * Zero-pads on the left, for example pad(7, 4) gives "0007"; a negative number keeps its
         * minus sign, so pad(-5, 4) gives "-005".
         */
        private String pad(int v, int size) {
            return String.format("%0" + size + "d", v);
        }

        public byte[] build(SegmentoAngulo model) {
            ComandosMaquinaMEP comandosMaquinaMep = new ComandosMaquinaMEP();
            
            boolean erroAoCarregarComandos = false;
            try {
                // A loading failure does not stop the send; it switches the flag and sequence-type
                // fields to the fixed fallbacks below.
                comandosMaquinaMep.loadComandosMep();
            } catch (Exception e) {
                erroAoCarregarComandos = true;
                e.printStackTrace();
            }
            
            // ---------------------- Cabeçalho -----------------------
            write(1, 5, "WWWII");
            
            // ---------------------- Flag -----------------------
            if (erroAoCarregarComandos) {
                write(6, 2, "01");
            } else{
                // getFlagHex must return at least two characters, or write throws.
                write(6, 2, comandosMaquinaMep.getFlagHex());
            }
            
            // ---------------------- Identificação formato BVBS ----------------------
            write(8, 8, "00000001");

            // ---------------------- Quantidade -----------------------
            int qtd = model.getQuantidade().intValue();
            // With an even wire count the quantity is rounded up to even: nFios = 2 and a quantity
            // of 5 give 6, written as "0006"; odd or null nFios leaves it unchanged.
            if (nFios != null && nFios % 2 == 0) {
                if (qtd % 2 != 0) {
                    qtd = qtd + 1;
                }
            }
            write(16, 4, pad(qtd, 4));
            write(20, 4, "0000"); // Posição voltada para baixo compressão/tração (Não implementado no bvbs)

            // ---------------------- Diâmetro -----------------------
            BigDecimal diamBd = model.getDiametro();
            BigDecimal diamIntBd = diamBd.setScale(0, RoundingMode.DOWN);
            int diametro = diamIntBd.intValueExact();
            // Splits the diameter into an integer part and one rounded tenth: 12.5 gives 12 and 5,
            // written as "12" at 24-25 and "5" at 26; 12.55 gives 12 and 6.
            BigDecimal diamDecBd = diamBd.subtract(diamIntBd).movePointRight(1).setScale(0, RoundingMode.HALF_UP);
            int diametroDec = diamDecBd.intValueExact();
            if (diametroDec < 0) {
                diametroDec = -diametroDec;
            }
            // Only a fraction that rounds to a whole unit reaches 10 here: 12.96 gives 9.6,
            // rounded to 10, and throws, while 12.94 gives 9.
            if (diametroDec > 9) {
                throw new IllegalArgumentException("Diâmetro com mais de 1 casa decimal: " + diamBd);
            }
            write(24, 2, pad(diametro, 2)); //inteiro de 0 - 99
            write(26, 1, String.valueOf(diametroDec)); //decimal de 0 - 9

            // ---------------------- Flange -----------------------
            write(28, 8, "00000000");
            
            // ---------------------- Tipo sequência -----------------------
            if (erroAoCarregarComandos) {
                write(37, 1, "0");
            } else{
                write(37, 1, comandosMaquinaMep.getSequenceTypeAscii());
            }
            
            // ---------------------- Norma -----------------------
            write(38, 2, "00"); // Não implementado no bvbs!
            
            // ---------------------- Material -----------------------
            write(40, 12, "000000000000"); // Não implementado no bvbs!
            
            // ---------------------- Número identificação -----------------------
            write(52, 12, "000000000000"); // Não implementado no bvbs!
            
            // ---------------------- Identificação Cliente -----------------------
            write(64, 12, "000000000000"); // Não implementado no bvbs!

            // ---------------------- Comprimento a = ? -----------------------
            write(80, 5, "00000"); // Não implementado no bvbs!

            // ---------------------- Total linhas comandos -----------------------
            int lados = model.getLados().size();
            // The count is taken from getLados; getAngulo is read with the same indexes, so it
            // must have at least as many entries.
            write(90, 2, pad(lados, 2));

            // ---------------------- Comandos (12 * at16) -----------------------
            int offset = 96; // Posição inicial dentro dos 426
            // Each side takes 12 characters from position 96 onward: 5 for length, 4 for the
            // angle's integer part, 2 fixed "00" and 1 for the angle tenth. Only 27 sides fit
            // before offset + 11 passes 426 and write throws.
            for (int i = 0; i < lados; i++) {
                BigDecimal ladoBd = model.getLados().get(i);
                // The length is truncated, so 1234.9 becomes "01234".
                int lado = ladoBd.setScale(0, RoundingMode.DOWN).intValueExact(); //inteiro de 00000 - 99999
                write(offset, 5, pad(lado, 5));

                BigDecimal angBd = model.getAngulo().get(i);
                BigDecimal angIntBd = angBd.setScale(0, RoundingMode.DOWN);
                int angle = angIntBd.intValueExact(); //inteiro de 0000 - 9999
                write(offset + 5, 4, pad(angle, 4));
                write(offset + 9, 2, "00"); //0 s4 0 s3 0 s2 0 s1 (0 - não usado em fio - 1 - mandril 1/2/3/4)

                // Uses the same tenth rounding as the diameter: 90.5 gives "0090", then "00", then
                // "5".
                BigDecimal angDecBd = angBd.subtract(angIntBd).movePointRight(1).setScale(0, RoundingMode.HALF_UP);
                int angDec = angDecBd.intValueExact();
                if (angDec < 0) {
                    angDec = -angDec;
                }
                if (angDec > 9) {
                    throw new IllegalArgumentException("Ângulo com mais de 1 casa decimal: " + angBd);
                }
                write(offset + 11, 1, String.valueOf(angDec)); //decimal de 0 - 9

                offset += 12;
            }

            // A character outside US-ASCII, for example from getFlagHex, would be encoded as '?'.
            return new String(pos).getBytes(StandardCharsets.US_ASCII);
        }
    }

    /* ==========================================================
       CHECKSUM MEP
       ========================================================== */
    public class MepChecksum {

        /**
         * XORs all record bytes and sends '1' followed by the two-digit uppercase hex of the
         * result; for the bytes "AB", 0x41 ^ 0x42 = 0x03 gives "103". When disabled, "000" is sent
         * instead.
         */
        public static byte[] checksum(byte[] data, boolean enabled) {
            if (!enabled) {
                return new byte[]{'0', '0', '0'};
            }

            byte xor = 0;
            for (byte b : data) {
                xor ^= b;
            }

            String hex = String.format("%02X", xor);

            return new byte[]{
                (byte) '1',
                (byte) hex.charAt(0),
                (byte) hex.charAt(1)
            };
        }
    }

    /* ==========================================================
       Concatenação
       ========================================================== */
    private static byte[] concat(byte[]... arrays) {
        // The first pass sizes the output exactly, and the second pass copies each array in
        // argument order.
        int len = 0;
        for (byte[] a : arrays) {
            len += a.length;
        }

        byte[] out = new byte[len];
        int p = 0;

        for (byte[] a : arrays) {
            System.arraycopy(a, 0, out, p, a.length);
            p += a.length;
        }

        return out;
    }

    /* ==========================================================
       Leitura de byte
       ========================================================== */
    private byte[] aguardarByte(SerialPort port, byte esperado, int timeoutMs) throws Exception  {
        // jSSC's readBytes with a timeout throws SerialPortTimeoutException when nothing arrives
        // in time, so null here means that a different byte was read.
        byte[] bytes = port.readBytes(1, timeoutMs);
        if (bytes != null && bytes.length > 0 && bytes[0] == esperado) {
            return bytes;
        }
        return null;
    }
}
