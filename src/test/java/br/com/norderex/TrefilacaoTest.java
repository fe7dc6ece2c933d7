/*
 * Checks TrefilacaoService's product and lot queries, its trefilação process, and EtiquetaSync's
 * upload of queued trefilação requests against the in-memory ERP. Setup logs in through a fresh ZK
 * session and keeps the token that loginRest stored there. payload builds one request that
 * consumes the given weight from run 1000800 through label 1000900 and produces the same weight.
 * The checks follow the run balance and the lot control's Z_CED_Saldo, both changed by the ERP
 * process.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.LoginController;
import br.com.norderex.dao.TrefilacaoPendenteDAO;
import br.com.norderex.model.TrefilacaoPendente;
import br.com.norderex.pojo.AttributeSetInstancePojo;
import br.com.norderex.pojo.LotCtlPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.pojo.ProdutoPAPojo;
import br.com.norderex.pojo.TrefilacaoPayloadPojo;
import br.com.norderex.service.TrefilacaoService;
import br.com.norderex.util.EtiquetaSync;

import com.google.gson.Gson;

import erp.ErpStandIn;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Session;

class TrefilacaoTest {

	private ErpStandIn erp;
	private final TrefilacaoService service = new TrefilacaoService();
	private String token;

	@BeforeEach
	void entrar() throws Exception {
		erp = ErpTeste.iniciar();
		Session sessao = SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		// The service calls take the token explicitly, so it is read back from the session
		// attribute that loginRest filled.
		token = (String) sessao.getAttribute("token");
	}

	@AfterEach
	void sair() {
		erp.parar();
	}

	private TrefilacaoPayloadPojo payload(String decisao, int asi, String peso) {
		TrefilacaoPayloadPojo p = new TrefilacaoPayloadPojo();
		p.AD_Org_ID = 1000001;
		p.M_Warehouse_ID = 1000003;
		p.M_Product_ID = 1000701;
		p.M_AttributeSetInstance_ID = asi;
		p.Z_CED_RecursoUtlizado_ID = 1000100;
		p.WeightConsumido = new BigDecimal(peso);
		p.WeightProduzido = new BigDecimal(peso);
		p.loteDecisao = decisao;
		p.usarLoteComoCorrida = true;
		p.addConsumo(1000800L, 1000900L, new BigDecimal(peso));
		return p;
	}

	@Test
	void produzirEFinalizarConsomeACorridaEDevolveAEtiqueta() throws Exception {
		List<ProdutoPAPojo> produtos = service.buscarProdutosPA(token);
		assertEquals(1, produtos.size());
		assertEquals(1000300, produtos.get(0).getLotCtlId());
		List<AttributeSetInstancePojo> lotes = service.buscarInstancias(1000400, token);
		assertEquals(1000600, lotes.get(0).getId());

		ProcessResponsePojo resposta = service.executarTrefilacao(payload(TrefilacaoPayloadPojo.LOTE_INCREMENTAR, 1000600, "300"), token);

		assertFalse(resposta.isError(), resposta.getSummary());
		// The report arrives as base64 and, once decoded, must be a PDF.
		assertTrue(new String(Base64.getDecoder().decode(resposta.getReportContent())).startsWith("%PDF"));
		// The run is at 2000 when the test starts: 2000 − 300 consumed = 1700.
		assertEquals(0, new BigDecimal("1700").compareTo(erp.registro("CDI_Corrida", 1000800).get("CDI_SaldoCorrida").getAsBigDecimal()));
		LotCtlPojo lote = service.buscarControleLote(1000300, token);
		// The existing lot is incremented, so its saldo goes from 900 to 900 + 300 = 1200.
		assertEquals(0, new BigDecimal("1200").compareTo(lote.getZ_CED_Saldo()));
	}

	@Test
	void novoLoteCriaInstanciaMaiorEReiniciaOSaldoDoLote() throws Exception {
		service.executarTrefilacao(payload(TrefilacaoPayloadPojo.LOTE_NOVO, 1000600, "100"), token);

		List<AttributeSetInstancePojo> lotes = service.buscarInstancias(1000400, token);
		// A new lot's instance takes its id from the ERP's sequence, which starts above 2000000,
		// so it exceeds 1000600.
		assertTrue(lotes.stream().anyMatch(l -> l.getId() > 1000600));
		// A new lot restarts the lot control's saldo at 0, so it ends at the 100 produced.
		assertEquals(0, new BigDecimal("100").compareTo(service.buscarControleLote(1000300, token).getZ_CED_Saldo()));
	}

	@Test
	void filaPendenteEEnviadaPelaSincronizacao() throws Exception {
		TrefilacaoPendente pendente = new TrefilacaoPendente();
		pendente.setPayload(new Gson().toJson(payload(TrefilacaoPayloadPojo.LOTE_INCREMENTAR, 1000600, "250")));
		pendente.setSyncStatus("PENDENTE");
		pendente.setTentativas(0);
		new TrefilacaoPendenteDAO().save(pendente);

		// Sends the one pending row; afterwards none remain pending and the run is at 2000 − 250 =
		// 1750.
		assertEquals(1, EtiquetaSync.sincronizarTrefilacoesPendentes(token));

		assertTrue(new TrefilacaoPendenteDAO().findPendentes().isEmpty());
		assertEquals(0, new BigDecimal("1750").compareTo(erp.registro("CDI_Corrida", 1000800).get("CDI_SaldoCorrida").getAsBigDecimal()));
	}
}
