/*
 * Checks LoginController.loginRest and RequestService's token refresh against a fresh ERP and
 * database for each test. A successful login returns null, puts the token and refresh token in the
 * session, and writes the token and machine into sync row 1. A failed login returns a message
 * instead. The refresh test expires the session token by hand and expects the next GET to renew it
 * without touching the sync row.
 */
package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norderex.controller.LoginController;
import br.com.norderex.dao.SincronizarDadosDAO;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.SessionConstants;
import br.com.norderex.rest.pojo.DefaultResponseError;

import erp.ErpStandIn;

import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Session;

class LoginTest {

	private ErpStandIn erp;

	@BeforeEach
	void iniciar() throws Exception {
		erp = ErpTeste.iniciar();
	}

	@AfterEach
	void parar() {
		erp.parar();
	}

	@Test
	void loginGuardaOTokenNaSessaoENaSincronizacao() throws Exception {
		Session sessao = SessaoTeste.nova();

		// A null result means success; any returned text is the failure message.
		assertNull(LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false));

		String token = (String) sessao.getAttribute(SessionConstants.TOKEN);
		assertNotNull(token);
		assertNotNull(sessao.getAttribute(SessionConstants.REFRESH_TOKEN));
		// Sync row 1 receives the same token as the session, along with the machine id passed to
		// loginRest.
		assertEquals(token, new SincronizarDadosDAO().findById(1).getTokenTemporario());
		assertEquals(1000100L, new SincronizarDadosDAO().findById(1).getMaquina());
	}

	@Test
	void senhaErradaDevolveAMensagemTraduzida() {
		SessaoTeste.nova();

		// The message joins the generic failure prefix with translated parts, and each fragment is
		// checked separately.
		String erro = LoginController.loginRest("operador", "errada", ErpTeste.maquina(), false);

		assertTrue(erro.contains("Falha ao realizar login"), erro);
		assertTrue(erro.contains("Usuário ou senha inválidos"), erro);
		assertTrue(erro.contains("Erro de autenticação"), erro);

		// An ERP that cannot be reached is a failure too, not a login.
		erp.parar();
		erro = LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		assertTrue(erro != null && erro.contains("Falha ao realizar login"), erro);
	}

	@Test
	void tokenVencidoERenovadoPeloRefreshSemNovoLogin() throws Exception {
		Session sessao = SessaoTeste.nova();
		LoginController.loginRest("operador", "operador", ErpTeste.maquina(), false);
		String primeiro = (String) sessao.getAttribute(SessionConstants.TOKEN);
		String tokenSincronizacao = new SincronizarDadosDAO().findById(1).getTokenTemporario();
		// Moving the expiration one minute into the past makes the next request treat the token as
		// expired.
		sessao.setAttribute(SessionConstants.TOKEN_EXPIRATION, LocalDateTime.now().minusMinutes(1));

		// With Object.class as the target, Gson produces a Map when the call returns a JSON
		// object, which is what the first assertion checks.
		Object resposta = RequestService.doGet("http://127.0.0.1:" + erp.getPorta() + "/api/v1/models/AD_User/1000010",
				Object.class, DefaultResponseError.class, null);

		assertTrue(resposta instanceof java.util.Map, String.valueOf(resposta));
		assertNotEquals(primeiro, sessao.getAttribute(SessionConstants.TOKEN));
		// The refresh also stores a new expiration that lies in the future.
		assertTrue(((LocalDateTime) sessao.getAttribute(SessionConstants.TOKEN_EXPIRATION)).isAfter(LocalDateTime.now()));
		// A new login would also have replaced the sync row's token; the refresh leaves it alone.
		assertEquals(tokenSincronizacao, new SincronizarDadosDAO().findById(1).getTokenTemporario());
	}
}
