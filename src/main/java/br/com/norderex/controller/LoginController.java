/*
 * Authenticates operators against the REST server's token endpoint and keeps the resulting
 * credentials in the ZK session. The interactive login builds its request from the configured
 * company, profile, organization and warehouse. It stores the user, server, token, expiry, refresh
 * token, machine and configuration in the session, and also writes the token, machine and operator
 * into the sync row with id 1. The configuration-based login only returns a token and does not
 * touch the session. Token renewal reads the refresh token and server that the interactive login
 * stored and updates the token and expiry in place.
 */
package br.com.norderex.controller;

import br.com.norderex.dao.SincronizarDadosDAO;
import br.com.norderex.model.SincronizacaoDados;
import br.com.norderex.model.Usuario;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.rest.pojo.DefaultResponseError;
import br.com.norderex.rest.pojo.LoginOneStep;
import br.com.norderex.rest.pojo.ParametersLoginOneStep;
import br.com.norderex.rest.pojo.ResponseLogin;
import br.com.norderex.view.ConfigWindow;

import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

public class LoginController {

	public static Logger logger = LogManager.getLogger(LoginController.class);
	public static Set<String> cacheLoginUser = ConcurrentHashMap.newKeySet();

	/**
	 * Returns null on success and a message for the user otherwise. Every exception is caught,
	 * logged and turned into a message, so callers check the result instead of catching.
	 */
	public static String loginRest(String usuarioEmail, String senha, ConfigWindow.MaquinaConfig maquina, boolean isRedirecionar) {
		try {
			ConfigController.DadosConfigRest dadosConfiguracaoRest = ConfigController.getConfiguration();
			Gson gson = new Gson();
			Usuario usuario = new Usuario();
			usuario.setUsuario(usuarioEmail);
			usuario.setSenha(senha);
			usuario.setOrganizacao(dadosConfiguracaoRest.getOrganizacao());
			usuario.setArmazem(dadosConfiguracaoRest.getArmazem());
			usuario.setPerfil(dadosConfiguracaoRest.getPerfil());
			usuario.setEmpresa(dadosConfiguracaoRest.getEmpresa());
			// The numeric configuration fields are unboxed with intValue, so a null among them
			// throws a NullPointerException that the catch below reports as a login failure.
			LoginOneStep login = new LoginOneStep(usuario.getUsuario(), usuario.getSenha(), new ParametersLoginOneStep(usuario.getEmpresa().intValue(), usuario.getPerfil().intValue(), usuario.getOrganizacao().intValue(), usuario.getArmazem().intValue(), "pt_BR"));
			Object response = RequestService.loginRestAPI(dadosConfiguracaoRest.getServidor() + "/api/v1/auth/tokens", gson.toJson(login), ResponseLogin.class, DefaultResponseError.class);
			if (response instanceof ResponseLogin authentication) {
				usuario.setId(authentication.getUserId());
				Session session = Sessions.getCurrent();
				session.setAttribute("user", usuario);
				session.setAttribute("server", dadosConfiguracaoRest.getServidor());
				session.setAttribute("token", authentication.getToken());
				// The session expiry is set to 50 minutes from now, while the sync row below gets
				// 40 minutes.
				session.setAttribute("toke_expiration", LocalDateTime.now().plusMinutes(50));
				session.setAttribute("refresh_token", authentication.getRefreshToken());
				session.setAttribute("maquina", maquina);
				session.setAttribute("configuracao_login", dadosConfiguracaoRest);
				// This only requests the redirect; the session, cache and sync-row updates below
				// still run in this call.
				if (isRedirecionar) {
					Executions.sendRedirect("bvbswindow.zul");
				} 
				logger.warn("Usuário Autenticado: "+usuario.toString());
				// Records the username in a static thread-safe set shared by all sessions; entries
				// are only added here.
				cacheLoginUser.add(usuario.getUsuario());
				SincronizarDadosDAO dadosDAO = new SincronizarDadosDAO();
				// Expects a sync row with id 1 to exist; if it is missing the update throws and
				// the catch below returns the failure message.
				SincronizacaoDados dadosSincronizados = dadosDAO.findById(1);
				dadosSincronizados.setTokenTemporario(authentication.getToken());
				dadosSincronizados.setMaquina(maquina.getIdRecurso());
				dadosSincronizados.setOperador(usuario.getId());
				dadosSincronizados.setValidoAte(LocalDateTime.now().plus(40, ChronoUnit.MINUTES));
				dadosDAO.update(dadosSincronizados);
				return null;
			} else if (response instanceof DefaultResponseError error) {
				// Both the title and the detail go through the server error translation before
				// they are joined into the message.
				return "Falha ao realizar login: \n Erro: " + WebServiceRest.getTraducaoErro(error.getTitle()) + " \n Detalhe: " + WebServiceRest.getTraducaoErro(error.getDetail());
			}
			// Reached when the response is neither a login object nor an error object.
			return "Falha ao realizar login, consultar admnistradores do sistema";
		} catch (Exception e) {
			logger.error("Falha ao realizar login: " + e.getMessage());
			return "Falha ao realizar login: \n Erro: " + e.getMessage();
		}

	}

	/**
	 * Returns null both when the user or password is missing or blank and when the server does not
	 * answer with a login; only a ResponseLogin yields its token. Nothing is written to the
	 * session or the sync row, and any exception is rethrown wrapped in a plain Exception.
	 */
	public static String loginRest(ConfigController.DadosConfigRest configRest) throws Exception {
		try {
			if (configRest == null || configRest.getUsuario() == null || configRest.getUsuario().isBlank() || configRest.getSenha() == null || configRest.getSenha().isBlank()) {
				return null;
			}

			Gson gson = new Gson();
			Usuario usuario = new Usuario();
			usuario.setUsuario(configRest.getUsuario());
			usuario.setSenha(configRest.getSenha());
			usuario.setOrganizacao(configRest.getOrganizacao());
			usuario.setArmazem(configRest.getArmazem());
			usuario.setPerfil(configRest.getPerfil());
			usuario.setEmpresa(configRest.getEmpresa());

			LoginOneStep login = new LoginOneStep(usuario.getUsuario(), usuario.getSenha(), new ParametersLoginOneStep(usuario.getEmpresa().intValue(), usuario.getPerfil().intValue(), usuario.getOrganizacao().intValue(), usuario.getArmazem().intValue(), "pt_BR"));
			Object response = RequestService.loginRestAPI(configRest.getServidor() + "/api/v1/auth/tokens", gson.toJson(login), ResponseLogin.class, DefaultResponseError.class);
			if (response instanceof ResponseLogin authentication) {
				return authentication.getToken();
			}
			return null;
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	/**
	 * Tenta renovar o access token da sessão atual usando o refresh token via /api/v1/auth/refresh.
	 * Retorna true se a renovação foi bem-sucedida e a sessão foi atualizada.
	 */
	public static boolean renovarTokenViaRefresh() {
		try {
			Session session = Sessions.getCurrent();
			if (session == null) return false;
			String refreshToken = (String) session.getAttribute("refresh_token");
			String servidor = (String) session.getAttribute("server");
			// Renewal is not attempted without a stored refresh token and server, which the
			// interactive login sets.
			if (refreshToken == null || refreshToken.isBlank() || servidor == null) return false;

			// The body is the JSON object {"refresh_token": <token>}, built from a single-entry
			// map.
			String body = new Gson().toJson(Map.of("refresh_token", refreshToken));
			Object response = RequestService.loginRestAPI(servidor + "/api/v1/auth/refresh", body, ResponseLogin.class, DefaultResponseError.class);
			// A response with a blank or missing token counts as a failure and leaves the session
			// unchanged.
			if (response instanceof ResponseLogin novo && novo.getToken() != null && !novo.getToken().isBlank()) {
				session.setAttribute("token", novo.getToken());
				session.setAttribute("toke_expiration", LocalDateTime.now().plusMinutes(50));
				// If the server returns no new refresh token, the previous one is kept for the
				// next renewal.
				if (novo.getRefreshToken() != null && !novo.getRefreshToken().isBlank()) {
					session.setAttribute("refresh_token", novo.getRefreshToken());
				}
				logger.info("Token renovado via refresh token");
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.warn("Falha ao renovar token via refresh; caindo para re-login: " + e.getMessage());
			return false;
		}
	}

}
