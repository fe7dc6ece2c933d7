/*
 * Collects the REST API paths, numeric table identifiers and record codes the client uses. It also
 * has a lookup that turns known English server error texts into Portuguese, and a quick
 * reachability test of the configured server. URLs are built by joining the server address, a base
 * path such as MODEL or PROCESS and a resource or process path; for example, servidor + MODEL +
 * PRODUCT gives servidor followed by "/api/v1/models/M_Product".
 */
package br.com.norderex.rest;

import br.com.norderex.controller.ConfigController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebServiceRest {

	/**
	 * Every base path below starts with this prefix. The resource and process paths do not, and
	 * are appended after MODEL or PROCESS.
	 */
	private static final String API = "/api/v1";
	public static final String LOGIN = API + "/auth/tokens";
	public static final String LOGOUT = API + "/auth/logout";
	public static final String MODEL = API + "/models";
	public static final String VIEWS = API + "/views";
	public static final String REFRESH = API + "/auth/refresh";

	// MODEL's
	public static final String PMP = "/COF_PP_PlanoMestreProd";
	public static final String PRODUCT = "/M_Product";
	public static final String LOCATOR = "/M_Locator";
	public static final String DOWNLOAD_LABEL = "/z_ced_rv_etiquetas";
	public static final String DOWNLOAD_IMAGEM = "/z_ced_rv_desenhoelementobvbs";
	public static final String LABEL = "/COF_Label";
	public static final String CORRIDA = "/CDI_Corrida";
	public static final String ELEMENTOPLANILHAMENTO = "/Z_CED_ElementoPlanilhamento";
	public static final String LINHAPEDIDO = "/C_OrderLine";
	public static final String LABEL_ENTRY = "/COF_LabelEntry";
	public static final String PRODUCTION = "/M_Production";
	public static final String USUARIO = "/AD_User";
	public static final String PROGRAMACAOPRODUCAO = "/Z_CED_ProgramacaoProducao";
	public static final String ATRIBUICAOETIQUETA = "/Z_CED_AtribuicaoEtiqueta";
	public static final String EVENTOOPERACAO = "/Z_CED_EventoOperacao";
	public static final String CONSUMOMP = "/Z_CED_ConsumoMP";
	public static final String OPERADOR = "/Z_CED_Operador";
	public static final String TIPO_EVENTO = "/Z_CED_TipoEvento";
	
	// PROCESS
	public static final String PROCESS = API + "/processes";
	public static final String PROCESS_TREFILACAO = "/proczcedgeraretiquetatrefilacao";
	public static final String PROCESS_CRIAR_LOTE = "/proczcedcriarloteinstancia";
	public static final String PROCESS_FINALIZAR_ARMACAO = "/proczcedfinalizararmacao";
	public static final String ATTRIBUTE_SET_INSTANCE = "/M_AttributeSetInstance";
	public static final String ATTRIBUTE_SET = "/M_AttributeSet";
	public static final String LOT_CTL = "/M_LotCtl";
	public static final String ROMANEIO = "/Z_CED_RomaneioLinha_ID";
	public static final String LIMITE_ETIQUETA = "/Z_CED_LimiteEtiqueta";
	
	public static final Integer TABLE_ID_PRODUCTION = 325;
	public static final Integer TABLE_ID_PLANO_MESTRE_PRODUCAO = 1500551;
	public static final Long TABLE_ID_ATRIBUICAO_ETIQUETA = 1505397L;
	public static final Long TABLE_ID_ETIQUETA = 1500530L;
	public static final Long TABLE_ID_ELEMENTO_PLANILHAMENTO = 1504384L;
	public static final Long TABLE_ID_PROGRAMACAO_PRODUCAO = 1505398L;
	
	public static final String LABEL_ENTRY_APONTAMENTO_ENTRADA = "EI";
	public static final String LABEL_ENTRY_APONTAMENTO_SAIDA = "EO";
	public static final String LABEL_ENTRADA = "IN";
	public static final String LABEL_SAIDA = "OU";
	
	/**
	 * Keys must match the server's error text exactly, since the lookup is a plain HashMap get.
	 */
	public static final Map<String, String> mensagens = new HashMap<>();
	
	static {
		mensagens.put("Authenticate error", "Erro de autenticação");
		mensagens.put("Invalid User ID or Password", "Usuário ou senha inválidos");
		mensagens.put("Warehouse name not found", "Armazém não encontrado");
		mensagens.put("Organization name not found", "Organização não encontrada");
		mensagens.put("Client value not found", "Empresa não encontrada");
		mensagens.put("Role name not found", "Perfil não encontrado");
		mensagens.put("Invalid organizationId", "Organização Inválida");
		mensagens.put("Invalid warehouseId", "Armazém inválido");
	}

	/**
	 * Returns the Portuguese text for a known message and the input unchanged otherwise; for
	 * example, "Invalid warehouseId" gives "Armazém inválido", while an unknown text or null comes
	 * back as given.
	 */
	public static String getTraducaoErro(String erro) {
		return mensagens.get(erro) != null ? mensagens.get(erro) : erro;
	}

	/**
	 * Opens a connection with a HEAD request and 3-second connect and read timeouts. It returns
	 * true once connect() succeeds, without reading the status, and false on any exception,
	 * including a malformed server address in the configuration.
	 */
	public static boolean temInternet() {

		HttpURLConnection conn = null;

		try {
			ConfigController.DadosConfigRest dadosRest = ConfigController.getConfiguration();

			URL u = new URL(dadosRest.servidor);

			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.connect();

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
