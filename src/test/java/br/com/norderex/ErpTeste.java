/*
 * Each call recreates the database and starts a new ErpStandIn on port 0, so the system picks a
 * free port, seeded from the stubs file. It then saves a configuration pointing at that port, with
 * fixed reader settings and a single machine. Callers stop the returned instance with parar.
 */
package br.com.norderex;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.view.ConfigWindow;

import erp.ErpStandIn;

import java.nio.file.Path;
import java.util.List;

/**
 * Test helper: a fresh ERP stand-in on a free loopback port, with login.properties pointing at it.
 */
public final class ErpTeste {

	private ErpTeste() {}

	public static ErpStandIn iniciar(String... flags) throws Exception {
		BancoTeste.recriar();
		ErpStandIn erp = ErpStandIn.iniciar(0, Path.of("stubs/erp-seed.json"));
		ConfigController.DadosConfigRest dados = new ConfigController.DadosConfigRest("http://127.0.0.1:" + erp.getPorta(),
				1000000, 1000002, 1000003, 1000001, false, "operador", "operador", true, false, false, false, false, false);
		dados.setLeitorBaudeRate(9600);
		dados.setLeitorDataBits(8);
		dados.setLeitorStopBits(1);
		dados.setLeitorParity(0);
		dados.setMaquinas(List.of(maquina()));
		ConfigController.save(dados);
		return erp;
	}

	/**
	 * This is the same machine that tests pass to loginRest, so the login and the saved
	 * configuration agree.
	 */
	public static ConfigWindow.MaquinaConfig maquina() {
		return new ConfigWindow.MaquinaConfig(1000100L, "Maq1", 2,
				List.of(new ConfigWindow.CarretelConfig("C1", "Carretel 1"), new ConfigWindow.CarretelConfig("C2", "Carretel 2")));
	}
}
