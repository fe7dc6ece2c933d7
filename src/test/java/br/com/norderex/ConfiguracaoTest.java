/*
 * Checks ConfigController's round trip of the saved configuration and its admin-password check, on
 * a database started once for the class. The first test saves settings with two machines and reads
 * them back. The second writes an unparsable login.properties by hand and restores the earlier
 * file afterwards, so tests sharing catalina.base are not disturbed.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.view.ConfigWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfiguracaoTest {

	@BeforeAll
	static void iniciar() throws Exception {
		BancoTeste.iniciar();
	}

	@Test
	void configuracaoSalvaVoltaComAsMaquinasEASenhaAdmin() throws Exception {
		// The server is given with a trailing slash, which the read-back expects to be stripped.
		// The fifth numeric argument comes back as getOrganizacao.
		ConfigController.DadosConfigRest dados = new ConfigController.DadosConfigRest("http://127.0.0.1:8099/", 1000000,
				1000002, 1000003, 1000001, false, "operador", "operador", true, false, false, false, false, false);
		dados.setModoTrefilacao(true);
		// The configuration page always sends the reader's settings (its fields have defaults).
		dados.setLeitorBaudeRate(9600);
		dados.setLeitorDataBits(8);
		dados.setLeitorStopBits(1);
		dados.setLeitorParity(0);
		dados.setMaquinas(List.of(
				new ConfigWindow.MaquinaConfig(1000100L, "Maq1", 2,
						List.of(new ConfigWindow.CarretelConfig("C1", "Carretel 1"), new ConfigWindow.CarretelConfig("C2", "Carretel 2"))),
				new ConfigWindow.MaquinaConfig(1000101L, "Maq2", 1, List.of(new ConfigWindow.CarretelConfig("C1", "Único")))));

		// With no admin.password saved, only the code's default opens the configuration.
		assertTrue(ConfigController.validarSenhaAdmin("CHANGE_ME"));
		// While no password is saved, any value other than the default is refused.
		assertFalse(ConfigController.validarSenhaAdmin("errada"));

		assertTrue(ConfigController.save(dados));

		ConfigController.DadosConfigRest lido = ConfigController.getConfiguration();
		assertEquals("http://127.0.0.1:8099", lido.getServidor());
		assertEquals(1000001, lido.getOrganizacao());
		assertTrue(lido.isModoTrefilacao());
		// Direct BVBS sending comes back on from the constructor's flags, and armado mode stays
		// off because nothing sets it.
		assertTrue(lido.isPermitirEnvioBVBSDireto());
		assertFalse(lido.isModoArmado());

		// Machines come back in their saved order, each with its carretel list in order; the
		// argument passed here is null.
		List<ConfigWindow.MaquinaConfig> maquinas = ConfigController.carregarMaquinas(null);
		assertEquals(2, maquinas.size());
		assertEquals("Maq2", maquinas.get(1).getNome());
		assertEquals(1000100L, maquinas.get(0).getIdRecurso());
		assertEquals("Carretel 2", maquinas.get(0).getCarreteis().get(1).getNome());
	}

	@Test
	void configuracaoIlegivelAindaExigeASenhaAdminGravada() throws Exception {
		Path arquivo = Path.of(System.getProperty("catalina.base"), "login.properties");
		// The current file is kept, if there is one, so the finally block can write it back or
		// delete the file this test created.
		String anterior = Files.exists(arquivo) ? Files.readString(arquivo) : null;
		try {
			// A value that no longer parses fails getConfiguration; the saved admin password still holds.
			Files.writeString(arquivo, "server=http://127.0.0.1:8099\nclient=abc\nadmin.password=segredo\n");
			// Once a password is stored in the file, the default value no longer opens the
			// configuration, even though the rest of the file fails to load.
			assertFalse(ConfigController.validarSenhaAdmin("CHANGE_ME"));
			assertTrue(ConfigController.validarSenhaAdmin("segredo"));
		} finally {
			if (anterior == null) Files.delete(arquivo); else Files.writeString(arquivo, anterior);
		}
	}
}
