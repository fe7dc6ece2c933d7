package maquina;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the cutting machine (a device this machine lacks), for running and testing here.
 * It opens the machine end of a serial pty pair made by socat and answers the machine side of the
 * protocol of each model, printing what it received (checksum included):
 * padrão/schnell: text up to CR LF; mep: ACK to ENQ, the STX..ETX frame, ACK; mep 2: the STX..ETX
 * frame alone; wrpg: ACK to ENQ 'A', the STX..ETX frame and its two checksum characters, ACK.
 *
 * Run: socat pty,raw,echo=0,link=/dev/ttyUSB90 pty,raw,echo=0,link=/tmp/maquina &
 *      mvn -B -q test-compile exec:java -Dexec.mainClass=maquina.MaquinaStandIn -Dexec.classpathScope=test
 *          -Dexec.args="/tmp/maquina mep"
 */
public class MaquinaStandIn implements AutoCloseable {

	private static final int STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06;

	private final RandomAccessFile porta;
	private final String modelo;

	public MaquinaStandIn(String dispositivo, String modelo) throws IOException {
		this.porta = new RandomAccessFile(dispositivo, "rw");
		this.modelo = modelo.toLowerCase();
	}

	/** One transmission from the program, answered as the machine does; returns the bytes received. */
	public String receber() throws IOException {
		ByteArrayOutputStream recebido = new ByteArrayOutputStream();
		switch (modelo) {
		case "mep":
			esperar(ENQ);
			porta.write(ACK);
			lerQuadro(recebido, 0);
			porta.write(ACK);
			break;
		case "mep 2":
			lerQuadro(recebido, 0);
			break;
		case "wrpg":
			esperar(ENQ);
			esperar('A');
			porta.write(ACK);
			lerQuadro(recebido, 2);
			porta.write(ACK);
			break;
		default:
			int anterior = -1;
			int b;
			while ((b = porta.read()) != -1) {
				recebido.write(b);
				if (anterior == '\r' && b == '\n') break;
				anterior = b;
			}
		}
		return recebido.toString(StandardCharsets.ISO_8859_1);
	}

	private void esperar(int esperado) throws IOException {
		int b;
		while ((b = porta.read()) != esperado) {
			if (b == -1) throw new IOException("Porta fechada");
		}
	}

	/** From STX to ETX, plus the given number of bytes after ETX. */
	private void lerQuadro(ByteArrayOutputStream recebido, int depoisDoEtx) throws IOException {
		esperar(STX);
		recebido.write(STX);
		int b;
		do {
			b = porta.read();
			if (b == -1) throw new IOException("Porta fechada");
			recebido.write(b);
		} while (b != ETX);
		for (int i = 0; i < depoisDoEtx; i++) recebido.write(porta.read());
	}

	/** Control characters shown by name. */
	public static String legivel(String recebido) {
		return recebido.replace("\u0002", "<STX>").replace("\u0003", "<ETX>").replace("\r", "<CR>").replace("\n", "<LF>");
	}

	@Override
	public void close() throws IOException {
		porta.close();
	}

	public static void main(String[] args) throws Exception {
		String modelo = args.length > 1 ? args[1] : "padrão";
		try (MaquinaStandIn maquina = new MaquinaStandIn(args[0], modelo)) {
			System.out.println("Máquina (" + modelo + ") aguardando em " + args[0]);
			while (true) {
				System.out.println("Recebido: " + legivel(maquina.receber()));
			}
		}
	}
}
