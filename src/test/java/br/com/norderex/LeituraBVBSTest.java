/*
 * Runs label reading, raw-material loading and production against a fresh ERP and database, with a
 * session logged in and operator 1000010 checked in before each test. carregarMP follows the
 * view's raw-material path and returns null when the coil is refused. The tests cover producing
 * EL_1001 from coil MP_3002 with its effect on local and ERP balances, and the refusal of coil
 * MP_3003. They also resolve a full BVBS code to its label while following romaneio changes made
 * in the ERP, and check the master label's composition limits.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.controller.LoginController;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Operador;
import br.com.norderex.service.EventoService;
import br.com.norderex.service.OperadorService;
import br.com.norderex.service.ProducaoService;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import erp.ErpStandIn;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Leitura BVBS job through the controller and ProducaoService, as LeituraBVBSView joins them.
 */
class LeituraBVBSTest {

	private ErpStandIn erp;
	private final LeituraBVBSController controller = new LeituraBVBSController();

	@BeforeEach
	void entrar() throws Exception {
		erp = ErpTeste.iniciar();
		SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		Operador operador = OperadorService.getOperador(1000010L);
		// The operator read through OperadorService is toggled in and gets an entry event, as a
		// badge scan would do.
		OperadorSession.get().toggle(operador);
		EventoService.registrarOperadorManual(TipoEvento.OPERADOR_ENTRA, operador, null);
	}

	@AfterEach
	void sair() {
		erp.parar();
	}

	/** What the view does with a raw-material scan: look up, check, refresh balance, allocate. */
	private EtiquetaMP carregarMP(String leitura) throws Exception {
		// A scan carries a type and an id, and the parsed type must be raw material before any
		// lookup.
		LeituraBVBSController.EtiquetaRef ref = LeituraBVBSController.EtiquetaParser.parse(leitura);
		assertEquals(LeituraBVBSController.MP, ref.getTipo());
		EtiquetaMP mp = br.com.norderex.controller.MateriaPrimaController.buscarMP(ref.getId(), null);
		// A coil that isMateriaPrimaLiberada refuses yields null, and nothing is loaded or
		// allocated.
		if (!controller.isMateriaPrimaLiberada(mp)) return null;
		// When consultaSaldo returns true, the coil's local production allocations are deleted and
		// the coil is reloaded from the database, so later steps see its current saldo.
		if (controller.consultaSaldo(mp)) {
			new br.com.norderex.dao.ProducaoMPDAO().deletarPorMP(mp);
			mp = new EtiquetaMPDAO().findByEtiquetaBr(mp.getIdEtiquetaBr());
		}
		mp.setCarregada(true);
		// The coil is marked loaded and saved before the ERP allocation, and the saved copy
		// returned replaces the local one.
		mp = controller.atualizarEtiquetaMP(mp);
		controller.alocarMPNoERP(mp);
		return mp;
	}

	@Test
	void coilELabelProduzemEBaixamOSaldo() throws Exception {
		EtiquetaMP mp = carregarMP("MP_3002");
		assertNotNull(mp);
		assertEquals(0, new BigDecimal("1500").compareTo(mp.getSaldo()));
		// The allocation wrote this machine's id into ERP run record 1000801.
		assertEquals(1000100L, idDe(erp.registro("CDI_Corrida", 1000801).get("COF_PP_Recursos_ID")));

		EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta(
				LeituraBVBSController.EtiquetaParser.parse("EL_1001").getId(), null);
		assertEquals("N1", producao.getNomeElemento());
		assertNotNull(producao.getDesenhoElemento());

		ProducaoService service = new ProducaoService();
		service.processarProducao(producao, Set.of(mp), null, null);
		// The event left by processarProducao is the one sent to the ERP, which carries the
		// consumption.
		service.sincronizarEventoERP(service.getLastEvento());

		EtiquetaProducao gravada = new EtiquetaProducaoDAO().findByEtiquetaBr(1000920L);
		assertTrue(gravada.getProcessada());
		EtiquetaMP consumida = new EtiquetaMPDAO().findByEtiquetaBr(1000901L);
		// Worked numbers: the coil's saldo of 1500 minus the 25.5 used leaves the run balance of
		// 1474.5 checked below.
		assertEquals(0, new BigDecimal("25.5").compareTo(consumida.getPesoUtilizado()));
		// The consumption reached the ERP's run balance.
		assertEquals(0, new BigDecimal("1474.5").compareTo(erp.registro("CDI_Corrida", 1000801).get("CDI_SaldoCorrida").getAsBigDecimal()));
		assertEquals("IN", erp.registro("COF_Label", 1000920).get("status").getAsString());
	}

	private static Long idDe(com.google.gson.JsonElement e) {
		// A missing member and a JSON null both become null, so the assertion compares a plain
		// Long in either case.
		return e == null || e.isJsonNull() ? null : e.getAsLong();
	}

	@Test
	void coilCarregadoEmOutraMaquinaERecusado() throws Exception {
		assertEquals(null, carregarMP("MP_3003"));
	}

	@Test
	void codigoBvbsResolveSuaEtiqueta() throws Exception {
		String bvbs = "BF2D@Hj1@rEL1001@p1@l3000@n10@e25.5@d8@gB500B@s32@Gl1500@w90@l1500@w0@C00@";
		LeituraBVBSController.EtiquetaRef ref = LeituraBVBSController.EtiquetaParser.parse(bvbs);
		// The whole BVBS code parses to the id it carries, and buscarEtiqueta resolves that id to
		// label 1000920.
		EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta(ref.getId(), null);
		assertEquals(1000920L, producao.getIdEtiquetaBr());

		// Read again after the element moved to another romaneio in the ERP: id and name follow.
		erp.registro("COF_Label", 1000920).addProperty("Z_CED_Romaneio_ID", 1001201);
		erp.registro("COF_Label", 1000920).addProperty("z_ced_romaneiovalue", "ROM-02");
		// The ERP record is changed in place and read again; the assertions show the lookup takes
		// the romaneio id and name from the ERP rather than from an earlier read.
		producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta(ref.getId(), null);
		assertEquals(1001201L, producao.getRomaneioId());
		assertEquals("ROM-02", producao.getRomaneio());
	}

	@Test
	void mestreRecusaBitolaOuPesoAlemDoLimite() throws Exception {
		EtiquetaMestre mestre = (EtiquetaMestre) LeituraBVBSController.buscarEtiqueta("ME2002", null);
		EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta("EL1001", null);
		// The label as loaded fits the master label without an exception.
		controller.validarComposicaoEtiquetaMestre(producao, mestre);

		producao.setPeso(new BigDecimal("1200"));
		// With the weight raised to 1200, validation must throw with a non-blank message.
		Exception erro = assertThrows(Exception.class, () -> controller.validarComposicaoEtiquetaMestre(producao, mestre));
		assertFalse(erro.getMessage().isBlank());
	}
}
