package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.integracoes.AbstractMaquinaCorteService;
import br.com.norderex.integracoes.MaquinaFactory;
import br.com.norderex.util.Configuracao;
import br.com.norderex.util.SerialJssc;

import maquina.MaquinaStandIn;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The BVBS sent through MaquinaFactory's services to the machine stand-in on a socat pty pair.
 */
class MaquinaSerialTest {

	private static final String BVBS = "BF2D@Hj1@r1000920@p1@l3000@n10@e25.5@d8@gB500B@s32@Gl1500@w90@l1500@w0@C00@";

	private Process socat;
	private Path porta;
	private Path maquina;

	@BeforeAll
	static void banco() throws Exception {
		BancoTeste.iniciar();
	}

	@BeforeEach
	void criarPar() throws Exception {
		Path dir = Files.createTempDirectory("serial");
		porta = dir.resolve("ttyUSB0");
		maquina = dir.resolve("maquina");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + porta, "pty,raw,echo=0,link=" + maquina).start();
		for (int i = 0; i < 100 && !(Files.exists(porta) && Files.exists(maquina)); i++) Thread.sleep(50);
	}

	@AfterEach
	void fecharPar() {
		socat.destroy();
	}

	private String enviar(String modelo, Integer diametro, boolean recalcular) throws Exception {
		Configuracao.salvarConfiguracaoSerial(porta.toString(), "9600", "8", "1", "0", modelo, recalcular, diametro);
		AbstractMaquinaCorteService servico = MaquinaFactory.criar(Configuracao.getConfiguracaoSerial(), 1, BVBS);
		try (MaquinaStandIn maq = new MaquinaStandIn(maquina.toString(), modelo)) {
			CompletableFuture<String> recebido = CompletableFuture.supplyAsync(() -> {
				try {
					return maq.receber();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			servico.enviarBvbs();
			return recebido.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void padraoESchnellEnviamOTextoComCrLf() throws Exception {
		assertEquals(BVBS + "\r\n", enviar("PADRÃO", 0, false));
		assertEquals(BVBS + "\r\n", enviar("SCHNELL", 0, false));
	}

	@Test
	void mepEnviaORegistroDe426CaracteresComChecksumAposOHandshake() throws Exception {
		String quadro = enviar("MEP", 0, false);
		assertMep(quadro);
	}

	@Test
	void mep2EnviaOMesmoQuadroSemHandshake() throws Exception {
		assertMep(enviar("MEP 2", 0, false));
	}

	private static void assertMep(String quadro) {
		// STX + 426-character record + '1' and the XOR of the record in hex + ETX
		assertEquals(1 + 426 + 3 + 1, quadro.length());
		assertEquals('\u0002', quadro.charAt(0));
		assertEquals('\u0003', quadro.charAt(quadro.length() - 1));
		String registro = quadro.substring(1, 427);
		assertTrue(registro.startsWith("WWWII"), registro);
		int xor = 0;
		for (char c : registro.toCharArray()) xor ^= c;
		assertEquals(String.format("1%02X", xor & 0xFF), quadro.substring(427, 430));
	}

	@Test
	void wrpgEnviaCabecalhoEChecksumAposOEtx() throws Exception {
		String quadro = enviar("WRPG", 0, false);
		String conteudo = "WRPG0@" + BVBS;
		int soma = 0;
		for (char c : conteudo.toCharArray()) soma += c;
		assertEquals("\u0002" + conteudo + "\u0003" + String.format("%02X", soma & 0xFF), quadro);
	}

	@Test
	void diametroDoMandrilTrocaTodoSERecalculaOChecksum() throws Exception {
		String recebido = enviar("PADRÃO", 40, false);
		String semChecksum = BVBS.replace("@s32@", "@s40@").substring(0, BVBS.indexOf("@C") + 2);
		int soma = 0;
		for (char c : semChecksum.toCharArray()) soma += c;
		assertEquals(semChecksum + (96 - soma % 32) + "@\r\n", recebido);
	}

	@Test
	void maquinaQueNaoRespondeAckDaErro() throws Exception {
		Configuracao.salvarConfiguracaoSerial(porta.toString(), "9600", "8", "1", "0", "MEP", false, 0);
		AbstractMaquinaCorteService servico = MaquinaFactory.criar(Configuracao.getConfiguracaoSerial(), 1, BVBS);
		Exception erro = assertThrows(Exception.class, servico::enviarBvbs);
		assertTrue(erro.getMessage().startsWith("Falha na comunicação serial"), erro.getMessage());
	}

	@Test
	void leitorSerialDevolveCadaLeituraAteOCr() throws Exception {
		SerialJssc leitor = new SerialJssc(porta.toString(), 9600, 8, 1, 0);
		leitor.start();
		try (FileOutputStream outraPonta = new FileOutputStream(maquina.toFile())) {
			// Two readings in one chunk: the second one waits for the next call.
			outraPonta.write("EL_1001\rOP_1000010\r".getBytes());
			Thread.sleep(200);
			assertEquals("EL_1001", leitor.getSerialData());
			assertEquals("OP_1000010", leitor.getSerialData());

			// A reading that arrives in two chunks is read whole.
			outraPonta.write("MP_30".getBytes());
			Thread.sleep(50);
			CompletableFuture.runAsync(() -> {
				try {
					Thread.sleep(300);
					outraPonta.write("02\r".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals("MP_3002", leitor.getSerialData());
		} finally {
			leitor.close();
		}
	}
}
