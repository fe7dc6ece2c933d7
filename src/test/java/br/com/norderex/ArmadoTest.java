/*
 * Drives the armado flow through controllers and services against a freshly started ERP and a
 * recreated database. Setup turns on the armado configuration flags, logs in and checks in one
 * operator, so each test starts with a session token and a registered operator. The first test
 * finishes parent label EL1002 with its two children, then checks the process result, the PDF
 * report, the ERP records and the local label. The second stops the ERP before production and
 * checks that the local save still completes and the events stay unsynchronised.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.controller.LoginController;
import br.com.norderex.controller.MateriaPrimaController;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Operador;
import br.com.norderex.pojo.GestaoLoteArmadoPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.service.ArmacaoService;
import br.com.norderex.service.EventoService;
import br.com.norderex.service.ProducaoService;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import erp.ErpStandIn;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Session;

class ArmadoTest {

	private ErpStandIn erp;
	private String token;
	private Session sessao;

	@BeforeEach
	void entrar() throws Exception {
		// ErpTeste.iniciar saves a configuration of its own, so the armado flags are read back and
		// saved only after it has run.
		erp = ErpTeste.iniciar();
		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		config.setModoArmado(true);
		config.setPermitirBaixaAutomaticaPosicaoArmado(true);
		config.setGerenciarLotesCertificadosArmado(true);
		config.setTipoCorridaCertificadoArmado("CA");
		ConfigController.save(config);
		// The session exists before loginRest runs, and the token is read from it for the direct
		// ArmacaoService call below.
		sessao = SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		token = (String) sessao.getAttribute("token");
		Operador operador = new Operador(1000010L, "Operador Teste");
		// The operator is toggled into the session and its entry event is registered, as a badge
		// scan would do, before any production runs.
		OperadorSession.get().toggle(operador);
		EventoService.registrarOperadorManual(TipoEvento.OPERADOR_ENTRA, operador, null);
	}

	@AfterEach
	void sair() {
		erp.parar();
	}

	@Test
	void finalizarArmadoComGestaoDeLoteRodaOProcessoDoErp() throws Exception {
		LeituraBVBSController controller = new LeituraBVBSController();
		// EL1002 must be a top-level parent: it is flagged armado and has no parent id of its own.
		EtiquetaProducao pai = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta("EL1002", null);
		assertTrue(pai.getIsArmado());
		assertNull(pai.getArmadoPaiId());

		GestaoLoteArmadoPojo gestao = new ArmacaoService().carregarGestaoLote(pai.getProdutoId(), token);
		assertEquals(1000600, gestao.getInstancias().get(0).getId());
		// compareTo is used instead of equals, so balances with different scales such as 900 and
		// 900.00 still match.
		assertEquals(0, new BigDecimal("900").compareTo(gestao.getControleLote().getZ_CED_Saldo()));

		List<EtiquetaProducao> filhos = controller.buscarArmadosFilho(pai);
		assertEquals(2, filhos.size());
		// Each child points back at the parent's element id, not at its label id.
		assertTrue(filhos.stream().allMatch(f -> f.getArmadoPaiId().longValue() == pai.getElementoId()));

		// As the view does when Finalizar Armado keeps the selected lot.
		pai.setIdASI(1000600);
		new EtiquetaProducaoDAO().atualizarDecisaoLoteArmado(pai.getId(), 1000600, false);
		EtiquetaMP mp = MateriaPrimaController.buscarMP("MP3001", null);
		// The finish runs with the two children and raw material MP3001; the last argument is null
		// here.
		ProcessResponsePojo resultado = controller.vincularElementoArmado(pai, filhos, Set.of(mp), null);

		assertFalse(resultado.isError(), resultado.getSummary());
		// The report arrives Base64-encoded, and its decoded bytes must begin with the PDF header.
		assertTrue(new String(Base64.getDecoder().decode(resultado.getReportContent())).startsWith("%PDF"));
		assertEquals("IN", erp.registro("COF_Label", 1000930).get("status").getAsString());
		// After the process, ERP lot control 1000300 holds a balance of 1020.
		assertEquals(0, new BigDecimal("1020").compareTo(erp.registro("M_LotCtl", 1000300).get("Z_CED_Saldo").getAsBigDecimal()));
		assertTrue(new EtiquetaProducaoDAO().findByEtiquetaBr(1000930L).getProcessada());
	}

	@Test
	void armadoGravadoNaoFalhaQuandoOEnvioDasPosicoesAoErpFalha() throws Exception {
		((ConfigController.DadosConfigRest) sessao.getAttribute("configuracao_login")).setAutoProduzirPosiaoArmado(true);
		EtiquetaProducao pai = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta("EL1002", null);
		List<EtiquetaProducao> filhos = new LeituraBVBSController().buscarArmadosFilho(pai);
		EtiquetaMP mp = MateriaPrimaController.buscarMP("MP3001", null);
		// The ERP goes away after the reads: the positions' events cannot be sent after the commit.
		erp.parar();

		// With the ERP down, processarProducaoArmado must still return normally.
		new ProducaoService().processarProducaoArmado(pai, Set.of(mp), filhos, null);

		assertTrue(new EtiquetaProducaoDAO().findByEtiquetaBr(1000930L).getProcessada());
		// The events that could not be sent remain in the unsynchronised list.
		assertFalse(new EventoDAO().buscarEventosNaoSincronizados().isEmpty());
	}
}
