/*
 * Checks EtiquetaSync's download of labels and event types from the in-memory ERP, its upload of a
 * recorded production and operator event, its handling of a refused upload, and its cleanup of old
 * synchronized events. Each test starts the ERP; afterwards the current ZK session is cleared and
 * the ERP is stopped. produzirEL1001 repeats the login, badge-in, operator-entry and production
 * steps of the Leitura BVBS view. evento writes an event and its operator row straight into the
 * local database.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.controller.LoginController;
import br.com.norderex.controller.MateriaPrimaController;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.EtiquetaMestreDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.dao.EventoArmadoDAO;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.dao.ProgramacaoProducaoDAO;
import br.com.norderex.dao.TipoEventoERPDAO;
import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Evento;
import br.com.norderex.model.EventoArmado;
import br.com.norderex.model.Operador;
import br.com.norderex.service.EventoService;
import br.com.norderex.service.ProducaoService;
import br.com.norderex.util.EtiquetaSync;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import com.google.gson.JsonObject;

import erp.ErpStandIn;

import jakarta.persistence.EntityManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.sys.SessionsCtrl;

class SincronizacaoTest {

	private ErpStandIn erp;

	@BeforeEach
	void iniciar() throws Exception {
		erp = ErpTeste.iniciar();
	}

	@AfterEach
	void parar() {
		// produzirEL1001 makes a session current on this thread; clearing it keeps that session
		// from reaching the next test.
		SessionsCtrl.setCurrent((org.zkoss.zk.ui.Session) null);
		erp.parar();
	}

	@Test
	void baixaEtiquetasETiposDeEvento() throws Exception {
		// baixarPendentes returns how many records it took, and a freshly started ERP must supply
		// some.
		assertTrue(EtiquetaSync.baixarPendentes() > 0);

		assertNotNull(new EtiquetaMestreDAO().findByEtiquetaBr(1000910L));
		assertNotNull(new EtiquetaProducaoDAO().findByEtiquetaBr(1000920L));
		assertNotNull(new EtiquetaMPDAO().findByEtiquetaBr(1000900L));
		// Labels of another organization are not downloaded.
		assertNull(new EtiquetaMestreDAO().findByEtiquetaBr(1000911L));
		// Event types are downloaded too: type 1000006 must arrive with its mandatory-finish flag
		// set.
		assertTrue(new TipoEventoERPDAO().findPorId(1000006L).isFinalizacaoObrigatoria());
	}

	/** An operator badged in, and EL1001 produced from MP3001, as the Leitura BVBS view does. */
	private static ProducaoService produzirEL1001() throws Exception {
		SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		Operador operador = new Operador(1000010L, "Operador Teste");
		OperadorSession.get().toggle(operador);
		// This operator entry is the event later found among the Z_CED_EventoOperacao records.
		EventoService.registrarOperadorManual(TipoEvento.OPERADOR_ENTRA, operador, null);
		EtiquetaMP mp = MateriaPrimaController.buscarMP("MP3001", null);
		EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta("EL1001", null);
		ProducaoService service = new ProducaoService();
		// No master id is passed, so EL1001 is produced on its own, unlike in MestreHistoricoTest.
		service.processarProducao(producao, Set.of(mp), null, null);
		return service;
	}

	@Test
	void enviaAProducaoGravadaSemSessaoZk() throws Exception {
		// Away from UTC, so a local time sent as UTC would be hours off.
		TimeZone fuso = TimeZone.getDefault();
		// TimeZone.setDefault changes the whole JVM, so the old zone is put back in finally even
		// when the test fails.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
		try {
			produzirEL1001();
			SessionsCtrl.setCurrent((org.zkoss.zk.ui.Session) null);

			// As the scheduler does: its own thread, no ZK session.
			AtomicInteger enviados = new AtomicInteger(-1);
			Thread agendador = new Thread(() -> enviados.set(EtiquetaSync.sincronizarPendentes()), "worker-sync-erp");
			agendador.start();
			agendador.join();
			assertTrue(enviados.get() >= 2, "enviados: " + enviados.get());
		} finally {
			TimeZone.setDefault(fuso);
		}
		// Instant.parse needs a UTC instant, so the dates must come back in that form and within
		// 10 minutes of now. A local São Paulo time passed off as UTC would miss that window by
		// hours.
		Instant producao = Instant.parse(erp.registros("Z_CED_Operador").get(0).get("Z_CED_DataProducao").getAsString());
		Instant entrada = Instant.parse(erp.registros("Z_CED_EventoOperacao").get(0).get("Z_CED_InicioEvento").getAsString());
		assertTrue(Duration.between(producao, Instant.now()).abs().toMinutes() < 10, producao.toString());
		assertTrue(Duration.between(entrada, Instant.now()).abs().toMinutes() < 10, entrada.toString());

		assertTrue(new EventoDAO().buscarEventosNaoSincronizados().isEmpty());
		// After the upload, the ERP has label 1000920 as IN and a consumption of 25.5 from MP
		// label 1000900, which the ERP also subtracts from that label's run.
		assertEquals("IN", erp.registro("COF_Label", 1000920).get("status").getAsString());
		JsonObject consumo = erp.registros("Z_CED_ConsumoMP").get(0);
		assertEquals(1000900L, consumo.get("COF_Label_ID").getAsLong());
		assertEquals(0, consumo.get("Z_CED_ConsumoMP").getAsBigDecimal().compareTo(new java.math.BigDecimal("25.5")));
		assertFalse(erp.registros("Z_CED_EventoOperacao").isEmpty());
		assertFalse(erp.registros("COF_LabelEntry").isEmpty());
	}

	@Test
	void envioRecusadoPeloErpDeixaOEventoPendente() throws Exception {
		ProducaoService service = produzirEL1001();
		// The label's entry was made before, so only atribuição, operators and consumption are sent.
		EtiquetaProducaoDAO producoes = new EtiquetaProducaoDAO();
		EtiquetaProducao producao = producoes.findByEtiquetaBr(1000920L);
		producao.setApontamentoEntrada(true);
		producao.setEtiquetaEntrada(true);
		producoes.update(producao);
		// An armado linked to the last event adds the armado-consumption step to the upload.
		EventoArmado armado = new EventoArmado();
		armado.setEvento(service.getLastEvento());
		armado.setArmado((EtiquetaProducao) LeituraBVBSController.buscarEtiqueta("EL1003", null));
		new EventoArmadoDAO().save(armado);
		Evento evento = new EventoDAO().findById(service.getLastEvento().getId().intValue());

		// A token the ERP does not know: it answers every call with an error.
		Exception erro = assertThrows(Exception.class, () -> EtiquetaSync.sincronizarEvento(evento,
				new ProgramacaoProducaoDAO().findPorDia(LocalDate.now()), "desconhecido"));
		// The one exception must name each failed step, so the test expects the upload to try
		// every step after the first refusal.
		for (String passo : List.of("atribuição", "operador", "consumo de MP", "consumo de armado")) {
			assertTrue(erro.getMessage().contains(passo), erro.getMessage());
		}
	}

	@Test
	void limpezaRemoveEventosSincronizadosAntigosEMantemOsRecentes() throws Exception {
		Evento antigo = evento(LocalDateTime.now().minusDays(10), true);
		Evento recente = evento(LocalDateTime.now().minusDays(1), true);
		Evento pendente = evento(LocalDateTime.now().minusDays(10), false);

		// With a 7-day cutoff only antigo goes: recente is 1 day old and pendente is not
		// synchronized. Other old synchronized events may also be removed, hence >= 1.
		assertTrue(EtiquetaSync.deletarEventosSincronizadosAntesDe(LocalDateTime.now().minusDays(7)) >= 1);

		EntityManager em = EntityManagerProvider.getEntityManager();
		try {
			assertNull(em.find(Evento.class, antigo.getId()));
			assertNotNull(em.find(Evento.class, recente.getId()));
			assertNotNull(em.find(Evento.class, pendente.getId()));
			// antigo's EventoOperador row must be removed along with it.
			assertEquals(0L, em.createQuery("select count(o) from EventoOperador o where o.evento.id = :id", Long.class)
					.setParameter("id", antigo.getId()).getSingleResult());
		} finally {
			em.close();
		}
	}

	/**
	 * Writes an OPERADOR_ENTRA event on machine 1000100, with every time set to quando, plus one
	 * operator row, in a single transaction; the returned event carries its id once committed.
	 */
	private static Evento evento(LocalDateTime quando, boolean sincronizado) {
		EntityManager em = EntityManagerProvider.getEntityManager();
		try {
			em.getTransaction().begin();
			Evento e = new Evento();
			e.setTipoOcorrencia(TipoEvento.OPERADOR_ENTRA.nomeEvento);
			e.setDtEvento(quando);
			e.setInicioEvento(quando);
			e.setFimEvento(quando);
			e.setMaquina(1000100L);
			e.setSincronizado(sincronizado);
			em.persist(e);
			br.com.norderex.model.EventoOperador o = new br.com.norderex.model.EventoOperador();
			o.setEvento(e);
			o.setOperadorId(1000010L);
			em.persist(o);
			em.getTransaction().commit();
			return e;
		} finally {
			em.close();
		}
	}
}
