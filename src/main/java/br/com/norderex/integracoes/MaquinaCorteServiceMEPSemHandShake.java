/*
 * Sends the same MEP frame as the handshake variant: STX, the 426-character record, a three-byte
 * checksum and ETX. It writes the frame immediately after opening the port. enviarBvbs parses the
 * BVBS with the inherited parser and builds the record with the inner MepPositionBuilder, which
 * reads nFios and the loaded machine commands. MepChecksum then adds the checksum, and concat
 * joins the parts. No byte is read back, so a successful return means only that the write call did
 * not throw.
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
 * MEP PADRÃO (STX + POSITION + CHECKSUM + ETX).
 * NÃO possui handshake com a máquina, somente envio direto do comando.
 */
public class MaquinaCorteServiceMEPSemHandShake extends AbstractMaquinaCorteService {

    public static Logger log = LogManager.getLogger(MaquinaCorteServiceMEPSemHandShake.class);

    /**
     * @param config Configuração de comunicação da porta serial
     * @param bvbsParser Parser do formato BVBS
     * @param nFios Quantidade de fios da armadura
     * @param bvbsTratado String BVBS a ser convertida e enviada para a máquina
     */
    public MaquinaCorteServiceMEPSemHandShake(Configuracao config, IBVBSParser bvbsParser, Integer nFios, String bvbsTratado) {
        super(config, bvbsParser, nFios, bvbsTratado, log);
    }

    @Override
    public void enviarBvbs() throws Exception {
        // Conversion and record building run before the port is touched, so bad input fails
        // without opening it.
        SegmentoAngulo forma = bvbsParser.converterBVBS(bvbsTratado);

        // Constantes MEP
        final byte STX = (byte) 0x02;
        final byte ETX = (byte) 0x03;
        final boolean useChecksum = true;

        MepPositionBuilder posBuilder = new MepPositionBuilder();
        byte[] pos = posBuilder.build(forma);
        byte[] chk = MepChecksum.checksum(pos, useChecksum);

        // The frame is 431 bytes, and its checksum is computed over the 426 record bytes alone.
        byte[] cmdFinal = concat(new byte[]{STX}, pos, chk, new byte[]{ETX});

        SerialPort port = new SerialPort(config.getPortaSerial());
        try {
            port.openPort();
            // The port settings come from the configuration as strings; a non-numeric value fails
            // here and is reported through the catch below.
            port.setParams(
                Integer.valueOf(config.getBaudingRate()),
                Integer.valueOf(config.getDataBits()),
                Integer.valueOf(config.getStopBits()),
                Integer.valueOf(config.getParidade())
            );

            log.warn("Transmitindo BVBS sem handshake: " + new String(cmdFinal, StandardCharsets.US_ASCII));
            // Nothing is read after the write: the machine's acceptance of the frame is not
            // checked.
            port.writeBytes(cmdFinal);

        } catch (Exception e) {
            log.error("Erro na comunicação serial: " + e.getMessage());
            throw new Exception("Falha na comunicação serial: " + e.getMessage());
        } finally {
            try {
                // Closing is attempted only on an opened port; a close error is logged and not
                // thrown.
                if (port.isOpened()) port.closePort();
            } catch (SerialPortException e) {
                log.error("Erro ao fechar porta serial: " + e.getMessage());
            }
        }
    }

    // ----------------------- MÉTODOS AUXILIARES -----------------------

    private static byte[] concat(byte[]... arrays) {
        int len = 0;
        // Sums lengths first so the output array is allocated once, then copies in argument order.
        for (byte[] a : arrays) len += a.length;

        byte[] out = new byte[len];
        int p = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, out, p, a.length);
            p += a.length;
        }
        return out;
    }

    // ----------------------- CLASSES AUXILIARES -----------------------

    /**
     * Builder da POSIÇÃO MEP (mesma estrutura do serviço original)
     */
    public class MepPositionBuilder {

        /**
         * Uses the same 426-character layout as the handshake builder. Positions are 1-based, and
         * any position left unwritten stays '0'.
         */
        private final char[] pos = new char[426];

        public MepPositionBuilder() {
            Arrays.fill(pos, '0');
        }

        private void write(int index, int size, String value) {
            // Exactly size characters are copied; if value is too short,
            // StringIndexOutOfBoundsException is thrown; if it is too long, its tail is dropped.
            for (int i = 0; i < size; i++) {
                pos[index - 1 + i] = value.charAt(i);
            }
        }

        private String pad(int v, int size) {
            return String.format("%0" + size + "d", v);
        }

        public byte[] build(SegmentoAngulo model) {
            ComandosMaquinaMEP comandosMaquinaMep = new ComandosMaquinaMEP();
            boolean erroAoCarregarComandos = false;

            try {
                // On any loading error the flag falls back to "01" and the sequence type to "0",
                // and building continues.
                comandosMaquinaMep.loadComandosMep();
            } catch (Exception e) {
                erroAoCarregarComandos = true;
                e.printStackTrace();
            }

            // Cabeçalho fixo
            write(1, 5, "WWWII");

            // Flag
            if (erroAoCarregarComandos) {
                write(6, 2, "01");
            } else {
                write(6, 2, comandosMaquinaMep.getFlagHex());
            }

            // Formato BVBS
            write(8, 8, "00000001");

            // Quantidade
            int qtd = model.getQuantidade().intValue();
            // An odd quantity is raised by one only when the wire count is present and even: 3
            // with nFios = 4 becomes "0004".
            if (nFios != null && nFios % 2 == 0 && qtd % 2 != 0) {
                qtd++;
            }
            write(16, 4, pad(qtd, 4));

            // Posição não implementada
            write(20, 4, "0000");

            // Diâmetro (inteiro + decimais)
            BigDecimal diamBd     = model.getDiametro();
            BigDecimal diamIntBd  = diamBd.setScale(0, RoundingMode.DOWN);
            int diametro          = diamIntBd.intValueExact();

            // Keeps one rounded tenth of the diameter: 8.0 gives "08" and "0", and 6.35 gives 6
            // and 4 (3.5 rounded half up).
            BigDecimal diamDecBd  = diamBd.subtract(diamIntBd)
                                          .movePointRight(1)
                                          .setScale(0, RoundingMode.HALF_UP);
            int diametroDec       = diamDecBd.intValueExact();

            if (diametroDec < 0) diametroDec = -diametroDec;
            // The check fires only when the tenth rounds up to 10, for example 6.97; a negative
            // diameter's tenth is made positive first.
            if (diametroDec > 9) {
                throw new IllegalArgumentException("Diâmetro com mais de 1 casa decimal: " + diamBd);
            }

            write(24, 2, pad(diametro, 2));
            write(26, 1, String.valueOf(diametroDec));

            // Flange
            write(28, 8, "00000000");

            // Tipo de sequência
            if (erroAoCarregarComandos) {
                write(37, 1, "0");
            } else {
                write(37, 1, comandosMaquinaMep.getSequenceTypeAscii());
            }

            write(38, 2, "00");               // Norma
            write(40, 12, "000000000000");    // Material
            write(52, 12, "000000000000");    // Nº identificação
            write(64, 12, "000000000000");    // Cliente

            // Comprimento A
            write(80, 5, "00000");

            // Total de comandos
            int lados = model.getLados().size();
            write(90, 2, pad(lados, 2));

            // Comandos
            int offset = 96;
            // Side i goes to positions 96 + 12·i onward. A 27th side ends at 419, and a 28th would
            // overrun the 426-character array.
            for (int i = 0; i < lados; i++) {

                BigDecimal ladoBd     = model.getLados().get(i);
                // Truncates the side length to a whole number, written as five digits.
                int lado              = ladoBd.setScale(0, RoundingMode.DOWN).intValueExact();
                write(offset, 5, pad(lado, 5));

                BigDecimal angBd      = model.getAngulo().get(i);
                BigDecimal angIntBd   = angBd.setScale(0, RoundingMode.DOWN);
                int angle             = angIntBd.intValueExact();
                write(offset + 5, 4, pad(angle, 4));
                write(offset + 9, 2, "00"); // não usado

                BigDecimal angDecBd   = angBd.subtract(angIntBd)
                                             .movePointRight(1)
                                             .setScale(0, RoundingMode.HALF_UP);
                int angDec            = angDecBd.intValueExact();

                if (angDec < 0) angDec = -angDec;
                if (angDec > 9) {
                    throw new IllegalArgumentException("Ângulo com mais de 1 casa decimal: " + angBd);
                }

                write(offset + 11, 1, String.valueOf(angDec));

                offset += 12;
            }

            return new String(pos).getBytes(StandardCharsets.US_ASCII);
        }
    }

    public class MepChecksum {

        /**
         * Checksum is '1' plus the uppercase two-digit hex XOR of the record bytes; since every
         * byte is ASCII, the XOR stays within 0x00..0x7F.
         */
        public static byte[] checksum(byte[] data, boolean enabled) {
            if (!enabled) return new byte[]{'0', '0', '0'};

            byte xor = 0;
            for (byte b : data) xor ^= b;

            String hex = String.format("%02X", xor);

            return new byte[]{
                (byte) '1',
                (byte) hex.charAt(0),
                (byte) hex.charAt(1)
            };
        }
    }
}
