/*
 * Sends JSON requests to the REST API through one shared OkHttp client and turns each reply into
 * an object of the caller's success or error type. The do* methods add a bearer token; when the
 * token is passed as null, it is taken from the current ZK session after validarToken() has
 * renewed it if expired. loginRestAPI sends its body without a token. Every request goes through
 * executarRequisicao, which picks the type to parse by HTTP status, so callers tell success from
 * error with instanceof.
 */
package br.com.norderex.rest;

import br.com.norderex.controller.LoginController;
import br.com.norderex.model.Usuario;
import br.com.norderex.pojo.LabelPojo;
import br.com.norderex.util.LabelPojoDeserializer;
import br.com.norderex.util.LocalDateTimeAdapter;
import br.com.norderex.view.ConfigWindow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

public class RequestService {

	/**
	 * Shared by all requests for both writing request bodies and parsing replies, so LocalDateTime
	 * and LabelPojo fields go through the registered adapters in both directions.
	 */
	private static Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
			.registerTypeAdapter(LabelPojo.class, new LabelPojoDeserializer()).create();

	private static final Logger logger = LogManager.getLogger(RequestService.class);

	private static OkHttpClient client = null;

	/**
	 * Raised only for status 404 and passed out of executarRequisicao unchanged, so callers can
	 * catch a missing resource apart from other failures, which arrive as plain Exception.
	 */
	public static class ExceptionResourceNotFound extends Exception {

		private static final long serialVersionUID = 8129568131675897749L;

		public ExceptionResourceNotFound(String msg) {
			super(msg);
		}
	}

	static {
		// One client serves every call; the connect, read and write phases may each take up to
		// five minutes before the call fails.
		client = new OkHttpClient.Builder()
				.connectTimeout(5, TimeUnit.MINUTES)
				.readTimeout(5, TimeUnit.MINUTES)
				.writeTimeout(5, TimeUnit.MINUTES)
				.build();
	}

	/**
	 * The body must already be JSON text and is sent unchanged, with no Authorization header and
	 * no token check, so it works before any session token exists.
	 */
	public static Object loginRestAPI(String url, String body, Type sucesso, Type erro) throws Exception {

		RequestBody reqBody = RequestBody.create(MediaType.get("application/json"), body);

		Request.Builder builderRequest = new Request.Builder().addHeader("Content-Type", "application/json")
				.post(reqBody).url(url).post(reqBody);

		Request request = builderRequest.build();

		return executarRequisicao(request, sucesso, erro);
	}

	public static Object doGet(String url, Type sucesso, Type erro, String token) throws Exception {

		token = validarToken(token);

		Request.Builder builderRequest = new Request.Builder().addHeader("Content-Type", "application/json")
				.addHeader("Authorization", "Bearer " + token).url(url);

		Request request = builderRequest.build();

		return executarRequisicao(request, sucesso, erro);
	}

	public static Object doPost(String url, Object body, Type sucesso, Type erro, String token) throws Exception {

		token = validarToken(token);

		// Unlike loginRestAPI, the body here is an object turned into JSON with the shared gson.
		RequestBody reqBody = RequestBody.create(MediaType.get("application/json"), gson.toJson(body));

		Request.Builder builderRequest = new Request.Builder().addHeader("Content-Type", "application/json")
				.post(reqBody).addHeader("Authorization", "Bearer " + token).url(url).post(reqBody);

		Request request = builderRequest.build();

		return executarRequisicao(request, sucesso, erro);
	}

	public static Object doPut(String url, Object body, Type sucesso, Type erro, String token) throws Exception {
		token = validarToken(token);

		RequestBody reqBody = RequestBody.create(MediaType.get("application/json"), gson.toJson(body));

		// The later put(reqBody) replaces the method set by post, so the request goes out as PUT.
		Request.Builder builderRequest = new Request.Builder().addHeader("Content-Type", "application/json")
				.post(reqBody).addHeader("Authorization", "Bearer " + token).url(url).put(reqBody);

		Request request = builderRequest.build();

		return executarRequisicao(request, sucesso, erro);
	}
	
	/**
	 * Takes Class for the reply types; a Class is a Type, so executarRequisicao parses the same
	 * way as for the other methods.
	 */
	public static Object doDelete(String url, Class<?> pojoResposta, Class<?> pojoErro, String token) throws Exception {

		token = validarToken(token);
		
		Request.Builder builderRequest = new Request.Builder()
				.addHeader("Content-Type", "application/json")
				.addHeader("Authorization", "Bearer " + token)
				.url(url)
				.delete();

		Request request = builderRequest.build();

		return executarRequisicao(request, pojoResposta, pojoErro);
	}
	
	/**
	 * Picks what to parse by status: 200 to 299 parse into sucesso, 404 throws
	 * ExceptionResourceNotFound, any other code under 500 (such as 400 or 401) parses into erro,
	 * and 500 and above parse into erro when possible. Any other failure, including a parse error
	 * on a 2xx body, comes out as a new Exception whose message starts with "Falha ao enviar
	 * requisição para API:".
	 */
	private static Object executarRequisicao(Request request, Type sucesso, Type erro) throws Exception {

		Response response = null;

		try {
			response = client.newCall(request).execute();

			if (response == null) {
				throw new Exception("Nenhuma resposta foi obtida ao tentar consultar API");
			}

			if (response.code() >= 200 && response.code() <= 299) {
				return gson.fromJson(response.body().string(), sucesso);

			} else if (response.code() == 404) {
				throw new ExceptionResourceNotFound("Recurso não encontrado");

			} else if (response.code() < 500) {
				return gson.fromJson(response.body().string(), erro);

			} else {
				// A 5xx body that does not parse as erro becomes the internal server message,
				// which the outer catch then wraps a second time.
				try {
					return gson.fromJson(response.body().string(), erro);
				} catch (Exception e) {
					throw new Exception("Erro Interno Servidor. Endereço da API não encontrado");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Falha ao realizar requisição para API " + e);
			// Keeps the 404 type intact so callers can still tell it apart.
			if (e instanceof ExceptionResourceNotFound) {
				throw e;
			}
			throw new Exception("Falha ao enviar requisição para API:" + e.getMessage());
			
		} finally {
			// Closing releases the connection back to the client; the body has already been read
			// into a string by then.
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Only a null token is looked up: the session token is renewed if expired and then read from
	 * the "token" attribute of the current ZK session. A token passed in is returned as is, with
	 * no expiry check.
	 */
	private static String validarToken(String token) {

		if (token == null) {
			validarToken();

			Session session = Sessions.getCurrent();

			token = (String) session.getAttribute("token");
		}

		return token;
	}

	/**
	 * Renews the session token when the expiry is missing or past, through the refresh token or
	 * else by logging in again with the stored user; without a stored user (and not OFFLINE) it
	 * redirects to the login page.
	 */
	public static void validarToken() {

		Session session = Sessions.getCurrent();

		LocalDateTime dataExpiracao = (LocalDateTime) session.getAttribute(SessionConstants.TOKEN_EXPIRATION);

		// A missing expiry counts as expired, so a session with no stored expiry goes through
		// renewal on every call.
		if (dataExpiracao == null || (dataExpiracao != null && dataExpiracao.isBefore(LocalDateTime.now()))) {

			Usuario usuario = session.getAttribute(SessionConstants.USER) != null
					? (Usuario) session.getAttribute(SessionConstants.USER)
					: null;

			ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) session.getAttribute(SessionConstants.MAQUINA);

			if (usuario != null) {
				// The refresh token is tried first; a new login only when it fails.
				if (!LoginController.renovarTokenViaRefresh()) {
					LoginController.loginRest(usuario.getUsuario(), usuario.getSenha(), maquina, false);
				}
			} else if (!Boolean.TRUE.equals(session.getAttribute("OFFLINE"))) {
				// An OFFLINE session has no user by design and stays on its page.
				Executions.sendRedirect("index.zul");
			}
		}
	}
}
