/*
 * Checks the master-label management and reading-history controllers against the in-memory ERP
 * started by ErpTeste. Before each test, a fresh ZK session is made current, the operator logs in
 * and is badged in, and EL1001 is produced from MP3001 onto master ME2002 through ProducaoService;
 * after each test, the ERP is stopped. Every test therefore starts with one production linked to
 * the master and 25.5 of MP3001 consumed. The tests then move that production off and back onto
 * the master, delete it from the history, and try to delete it once it is marked synchronized.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.GestaoEtiquetaMestreController;
import br.com.norderex.controller.HistoricoLeituraController;
import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.controller.LoginController;
import br.com.norderex.controller.MateriaPrimaController;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Operador;
import br.com.norderex.model.SyncStatus;
import br.com.norderex.service.ProducaoService;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import erp.ErpStandIn;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MestreHistoricoTest {

	private ErpStandIn erp;
	private EtiquetaMestre mestre;

	/** A production of EL1001 on master ME2002, as the Leitura BVBS tab records it. */
	@BeforeEach
	void produzir() throws Exception {
		erp = ErpTeste.iniciar();
		// loginRest leaves its token as a session attribute (TrefilacaoTest reads it back as
		// "token"), so this session has to be current before logging in.
		SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		OperadorSession.get().toggle(new Operador(1000010L, "Operador Teste"));
		mestre = (EtiquetaMestre) LeituraBVBSController.buscarEtiqueta("ME2002", null);
		EtiquetaMP mp = MateriaPrimaController.buscarMP("MP3001", null);
		EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta("EL1001", null);
		// Passing the master's id links the production to ME2002; carregarMestre below expects
		// exactly this one production.
		new ProducaoService().processarProducao(producao, Set.of(mp), mestre.getIdEtiquetaBr(), null);
	}

	@AfterEach
	void sair() {
		erp.parar();
	}

	@Test
	void incluirERemoverProducaoDaMestreRegistraARealocacao() throws Exception {
		GestaoEtiquetaMestreController controller = new GestaoEtiquetaMestreController();
		// 1000911 is the master's id as this test expects it: it already holds the production made
		// in setup.
		EtiquetaMestre carregada = controller.carregarMestre(1000911L);
		assertEquals(1, controller.listarProducoesDaMestre(carregada).size());

		// Linking a production that is already on this master takes it off, so the same call
		// alternates the count 1 → 0 → 1.
		controller.vincularProducao("1000920", carregada);
		assertTrue(controller.listarProducoesDaMestre(carregada).isEmpty());
		controller.vincularProducao("1000920", carregada);
		assertEquals(1, controller.listarProducoesDaMestre(carregada).size());

		// Each of the two link changes must leave one unsynchronized REALOCACAO_MESTRE event, and
		// the setup production adds none of that type.
		long realocacoes = new EventoDAO().buscarEventosNaoSincronizados().stream()
				.filter(e -> TipoEvento.REALOCACAO_MESTRE.nomeEvento.equals(e.getTipoOcorrencia())).count();
		assertEquals(2, realocacoes);
	}

	@Test
	void historicoAgrupaPorMestreEExcluirDevolveOConsumo() throws Exception {
		HistoricoLeituraController controller = new HistoricoLeituraController();
		Map<EtiquetaMestre, List<EtiquetaProducao>> arvore = controller.montarHierarquia(LocalDateTime.now(), LocalDateTime.now(),
				SyncStatus.SINCRONIZADAAPI);
		List<EtiquetaProducao> daMestre = arvore.get(mestre);
		assertEquals(1, daMestre.size());
		assertEquals(0, new BigDecimal("25.5").compareTo(new EtiquetaMPDAO().findByEtiquetaBr(1000900L).getPesoUtilizado()));

		// Deleting must give the consumed weight back to MP3001 (1000900), from 25.5 to 0, and
		// remove production 1000920.
		assertTrue(controller.deletarEtiqueta(daMestre.get(0)));

		assertNull(new EtiquetaProducaoDAO().findByEtiquetaBr(1000920L));
		assertEquals(0, BigDecimal.ZERO.compareTo(new EtiquetaMPDAO().findByEtiquetaBr(1000900L).getPesoUtilizado()));
	}

	@Test
	void producaoSincronizadaNaoEExcluida() throws Exception {
		EtiquetaProducaoDAO dao = new EtiquetaProducaoDAO();
		EtiquetaProducao producao = dao.findByEtiquetaBr(1000920L);
		// Once the production is flagged as synchronized, deletion must throw and leave the row in
		// place.
		producao.setSincronizada(true);
		dao.update(producao);

		assertThrows(RuntimeException.class, () -> new HistoricoLeituraController().deletarEtiqueta(producao));
		assertTrue(dao.findByEtiquetaBr(1000920L) != null);
	}
}
