/*
 * Checks operator badge events, the machine-start lookup and the blocking by mandatory events,
 * against a fresh ERP and database with a session logged in before each test. The cracha helper
 * mirrors a badge scan: it toggles an operator in or out of the session and registers the matching
 * entry or exit event. The tests on dynamic events first call EtiquetaSync.baixarPendentes, after
 * which the ERP event types are found locally.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.LoginController;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.dao.ProgramacaoProducaoDAO;
import br.com.norderex.dao.TipoEventoERPDAO;
import br.com.norderex.model.Evento;
import br.com.norderex.model.Operador;
import br.com.norderex.service.EventoService;
import br.com.norderex.util.EtiquetaSync;
import br.com.norderex.util.OperadorContext;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import erp.ErpStandIn;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventosTest {

	private ErpStandIn erp;

	@BeforeEach
	void entrar() throws Exception {
		erp = ErpTeste.iniciar();
		SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
	}

	@AfterEach
	void sair() {
		erp.parar();
	}

	/** What BVBSWindow does with an OP_<id> badge. */
	private boolean cracha(long id) {
		Operador operador = new Operador(id, "Operador " + id);
		// toggle returns true when the operator went in and false when it went out, and that
		// result picks the event type.
		boolean entrou = OperadorSession.get().toggle(operador);
		EventoService.registrarOperadorManual(entrou ? TipoEvento.OPERADOR_ENTRA : TipoEvento.OPERADOR_SAI, operador, null);
		return entrou;
	}

	@Test
	void crachaEntraESaiERegistraOsEventosDoDia() throws Exception {
		// The count is taken before any scan, so the check below only has to account for the three
		// new events.
		int antes = new EventoDAO().buscarEventosDoDia(1000100L).size();
		assertTrue(cracha(1000010L));
		assertTrue(cracha(1000011L));
		// A later scan is a new instance of the same operator.
		assertFalse(cracha(1000010L));

		OperadorContext ctx = OperadorSession.get();
		// After 1000010 entered and then left, only 1000011 remains in the session.
		assertEquals(List.of(1000011L), ctx.getOperadores().keySet().stream().map(Operador::getId).toList());
		// By this point a production schedule for today exists.
		assertTrue(new ProgramacaoProducaoDAO().existeParaData(LocalDate.now()));

		List<Evento> doDia = new EventoDAO().buscarEventosDoDia(1000100L);
		assertEquals(antes + 3, doDia.size());
		// The day's events come newest first, so the first entry is the last exit of operator
		// 1000010.
		assertEquals(TipoEvento.OPERADOR_SAI.nomeEvento, doDia.get(0).getTipoOcorrencia());
		assertEquals(1000010L, doDia.get(0).getOperadores().get(0).getOperadorId());
	}

	@Test
	void inicioDaMaquinaRegistradoDuasVezesNoDiaDevolveOUltimo() throws Exception {
		EventoDAO dao = new EventoDAO();
		Evento ultimo = null;
		for (int i = 0; i < 2; i++) {
			ultimo = new Evento();
			ultimo.setMaquina(1000100L);
			ultimo.setTipoOcorrencia(TipoEvento.MAQUINA_START.nomeEvento);
			ultimo.setDtEvento(java.time.LocalDateTime.now());
			// Both events share the machine and the MAQUINA_START type, so the lookup has to
			// choose between them.
			dao.save(ultimo);
		}
		assertEquals(ultimo.getId(), dao.buscarEventoInicioMaquina(1000100L).getId());
	}

	@Test
	void eventoObrigatorioBloqueiaAMaquinaAteSerFinalizadoPeloCodigo() throws Exception {
		EtiquetaSync.baixarPendentes();
		TipoEventoERPDAO tipos = new TipoEventoERPDAO();
		assertNotNull(tipos.findAtivoPorId(1000005L));
		cracha(1000010L);

		// Registering type 1000006 with an observation opens an event that must be finished, and
		// from then on machine validation throws.
		EventoService.registrarEventoDinamico(tipos.findAtivoPorId(1000006L), "troca do rolo");

		assertThrows(IllegalStateException.class, EventoService::validarMaquinaLiberada);
		// Finishing with another type id throws; only the open event's own type, 1000006, closes
		// it and sets its end time.
		assertThrows(IllegalStateException.class, () -> EventoService.finalizarEventoObrigatorio(1000005L));
		Evento finalizado = EventoService.finalizarEventoObrigatorio(1000006L);
		assertNotNull(finalizado.getFimEvento());
		EventoService.validarMaquinaLiberada();
		// After the event is closed, no mandatory event is found open.
		assertNull(EventoService.buscarEventoObrigatorioAberto());
	}

	@Test
	void eventoSemFinalizacaoObrigatoriaNaoBloqueia() throws Exception {
		EtiquetaSync.baixarPendentes();
		// Without an operator checked in, registering a dynamic event throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class,
				() -> EventoService.registrarEventoDinamico(new TipoEventoERPDAO().findAtivoPorId(1000005L), ""));
		cracha(1000010L);
		// Type 1000005 with an empty observation is accepted and leaves the machine free.
		EventoService.registrarEventoDinamico(new TipoEventoERPDAO().findAtivoPorId(1000005L), "");
		EventoService.validarMaquinaLiberada();
	}
}
