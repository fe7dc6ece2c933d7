/*
 * Serves every request through atender, which holds the object's lock while routing. Paths under
 * auth go to autenticar, which issues a token and a refresh token for the seeded user. Every other
 * path must first carry a known Bearer token and then reaches a view projection, a model read,
 * create or update, or one of the processes. An ErroHttp becomes a JSON error with its own status,
 * and any other RuntimeException becomes a 400. The tables, the tokens and one counter are shared
 * by all handlers. The counter gives ids to created records, lots, runs, labels and process
 * instances. Processes report business failures as isError with the message instead of an HTTP
 * error.
 */
package erp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * STAND-IN for the company ERP's REST API, for running and testing this program here, where the
 * real ERP cannot be reached. It is not the ERP: it serves only the calls this program makes
 * (login, the label and drawing views, the models it reads and writes, and the three processes),
 * keeps its records in memory, loads them at start from a seed data file (stubs/erp-seed.json),
 * evaluates the $filter/$select the program sends, stores what is posted and runs the processes
 * on the stored records.
 *
 * Run: mvn -B test-compile exec:java -Dexec.mainClass=erp.ErpStandIn -Dexec.classpathScope=test
 *      -Dexec.args="8099 stubs/erp-seed.json"   (listens on 127.0.0.1 only)
 */
public class ErpStandIn {

	private static final String API = "/api/v1";

	private final HttpServer server;
	private final Gson gson = new Gson();
	/** Tables by name (case-insensitive), records by id in insertion order. */
	private final Map<String, Map<Long, JsonObject>> tabelas = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, Long> refreshTokens = new HashMap<>();
	private final AtomicLong sequencia = new AtomicLong(2000000);
	private JsonObject contextoLogin;

	private ErpStandIn(int porta, String seed) throws IOException {
		carregarSeed(seed);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", this::atender);
	}

	/** Starts on 127.0.0.1 (port 0 picks a free one) with the records of the seed file. */
	public static ErpStandIn iniciar(int porta, Path seed) throws IOException {
		ErpStandIn erp = new ErpStandIn(porta, Files.readString(seed, StandardCharsets.UTF_8));
		erp.server.start();
		return erp;
	}

	public int getPorta() {
		return server.getAddress().getPort();
	}

	public void parar() {
		server.stop(0);
	}

	/** A stored record, or null. */
	public synchronized JsonObject registro(String tabela, long id) {
		return tabela(tabela).get(id);
	}

	public synchronized List<JsonObject> registros(String tabela) {
		return new ArrayList<>(tabela(tabela).values());
	}

	public static void main(String[] args) throws Exception {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		Path seed = Path.of(args.length > 1 ? args[1] : "stubs/erp-seed.json");
		ErpStandIn erp = iniciar(porta, seed);
		System.out.println("ERP stand-in em http://127.0.0.1:" + erp.getPorta() + " (seed " + seed + ")");
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ seed

	private void carregarSeed(String texto) {
		JsonObject seed = JsonParser.parseString(texto).getAsJsonObject();
		contextoLogin = seed.getAsJsonObject("login");
		String agora = agora();
		for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tables").entrySet()) {
			Map<Long, JsonObject> registros = tabela(t.getKey());
			for (JsonElement e : t.getValue().getAsJsonArray()) {
				JsonObject r = e.getAsJsonObject();
				// Records without dates are created "now", so the first label download takes them.
				String campoCriado = t.getKey().equalsIgnoreCase("COF_Label") ? "created" : "Created";
				if (!r.has(campoCriado)) r.addProperty(campoCriado, agora);
				if (!r.has("Updated")) r.addProperty("Updated", agora);
				registros.put(r.get("id").getAsLong(), r);
			}
		}
	}

	private Map<Long, JsonObject> tabela(String nome) {
		return tabelas.computeIfAbsent(nome, k -> new LinkedHashMap<>());
	}

	private static String agora() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	// ------------------------------------------------------------------ HTTP

	private static class ErroHttp extends RuntimeException {
		final int status;
		final String titulo;

		ErroHttp(int status, String titulo, String detalhe) {
			super(detalhe);
			this.status = status;
			this.titulo = titulo;
		}
	}

	private void atender(HttpExchange ex) throws IOException {
		try {
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonElement resposta;
			int status = 200;
			synchronized (this) {
				String caminho = ex.getRequestURI().getRawPath();
				String metodo = ex.getRequestMethod();
				if (!caminho.startsWith(API + "/")) throw new ErroHttp(404, "Not Found", "Caminho desconhecido: " + caminho);
				String[] partes = caminho.substring(API.length() + 1).split("/");
				if (partes[0].equals("auth")) {
					resposta = autenticar(partes.length > 1 ? partes[1] : "", corpo);
				} else {
					validarToken(ex.getRequestHeaders().getFirst("Authorization"));
					Map<String, String> parametros = parametros(ex.getRequestURI().getRawQuery());
					String recurso = partes.length > 1 ? partes[1] : "";
					Long id = partes.length > 2 ? Long.valueOf(partes[2]) : null;
					if (partes[0].equals("views") && metodo.equals("GET")) {
						resposta = consultar(linhasDaView(recurso), recurso, id, parametros, false);
					} else if (partes[0].equals("models") && metodo.equals("GET")) {
						resposta = consultar(tabela(recurso).values(), recurso, id, parametros, true);
					} else if (partes[0].equals("models") && metodo.equals("POST") && id == null) {
						resposta = criar(recurso, JsonParser.parseString(corpo.isBlank() ? "{}" : corpo).getAsJsonObject());
						status = 201;
					} else if (partes[0].equals("models") && metodo.equals("PUT") && id != null) {
						resposta = alterar(recurso, id, JsonParser.parseString(corpo).getAsJsonObject());
					} else if (partes[0].equals("processes") && metodo.equals("POST")) {
						resposta = executarProcesso(recurso, JsonParser.parseString(corpo).getAsJsonObject());
					} else {
						throw new ErroHttp(404, "Not Found", "Recurso desconhecido: " + metodo + " " + caminho);
					}
				}
			}
			responder(ex, status, resposta);
		} catch (ErroHttp e) {
			JsonObject erro = new JsonObject();
			erro.addProperty("title", e.titulo);
			erro.addProperty("status", e.status);
			erro.addProperty("detail", e.getMessage());
			responder(ex, e.status, erro);
		} catch (RuntimeException e) {
			JsonObject erro = new JsonObject();
			erro.addProperty("title", "Bad Request");
			erro.addProperty("status", 400);
			erro.addProperty("detail", String.valueOf(e.getMessage()));
			responder(ex, 400, erro);
		}
	}

	private void responder(HttpExchange ex, int status, JsonElement corpo) throws IOException {
		byte[] bytes = gson.toJson(corpo).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parametros(String consulta) {
		Map<String, String> mapa = new HashMap<>();
		if (consulta == null) return mapa;
		for (String par : consulta.split("&")) {
			String texto = URLDecoder.decode(par.replace("+", "%2B"), StandardCharsets.UTF_8);
			int igual = texto.indexOf('=');
			if (igual > 0) mapa.put(texto.substring(0, igual).trim(), texto.substring(igual + 1));
		}
		return mapa;
	}

	// ------------------------------------------------------------------ auth

	private JsonElement autenticar(String acao, String corpo) {
		JsonObject pedido = JsonParser.parseString(corpo).getAsJsonObject();
		Long usuario;
		if (acao.equals("tokens")) {
			usuario = null;
			for (JsonObject u : tabela("AD_User").values()) {
				if (texto(u, "Value").equals(texto(pedido, "userName")) && u.has("Password")
						&& texto(u, "Password").equals(texto(pedido, "password"))) {
					usuario = u.get("id").getAsLong();
				}
			}
			if (usuario == null) throw new ErroHttp(401, "Authenticate error", "Invalid User ID or Password");
			JsonObject p = pedido.getAsJsonObject("parameters");
			conferir(p, "clientId", "Client value not found");
			conferir(p, "roleId", "Role name not found");
			conferir(p, "organizationId", "Invalid organizationId");
			conferir(p, "warehouseId", "Invalid warehouseId");
		} else if (acao.equals("refresh")) {
			usuario = refreshTokens.remove(texto(pedido, "refresh_token"));
			if (usuario == null) throw new ErroHttp(401, "Authenticate error", "Invalid refresh token");
		} else {
			throw new ErroHttp(404, "Not Found", "auth/" + acao);
		}
		String token = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		tokens.put(token, usuario);
		refreshTokens.put(refresh, usuario);
		JsonObject r = new JsonObject();
		r.addProperty("userId", usuario);
		r.addProperty("language", "pt_BR");
		r.addProperty("token", token);
		r.addProperty("refresh_token", refresh);
		return r;
	}

	private void conferir(JsonObject parametros, String chave, String erro) {
		if (parametros == null || !parametros.has(chave) || parametros.get(chave).getAsLong() != contextoLogin.get(chave).getAsLong()) {
			throw new ErroHttp(401, "Authenticate error", erro);
		}
	}

	private void validarToken(String cabecalho) {
		if (cabecalho == null || !cabecalho.startsWith("Bearer ") || !tokens.containsKey(cabecalho.substring(7))) {
			throw new ErroHttp(401, "Unauthorized", "Token inválido ou ausente");
		}
	}

	// ------------------------------------------------------------------ views and queries

	/** Live projections: the label view joins each COF_Label with its run, product and bitola. */
	private List<JsonObject> linhasDaView(String view) {
		List<JsonObject> linhas = new ArrayList<>();
		if (view.equalsIgnoreCase("z_ced_rv_etiquetas")) {
			for (JsonObject etiqueta : tabela("COF_Label").values()) {
				JsonObject linha = etiqueta.deepCopy();
				Long corridaId = id(etiqueta.get("CDI_Corrida_ID"));
				JsonObject corrida = corridaId == null ? null : tabela("CDI_Corrida").get(corridaId);
				if (corrida != null) {
					linha.add("CDI_NoCorrida", corrida.get("CDI_NoCorrida"));
					linha.add("cdi_tipo", corrida.get("CDI_Tipo"));
					linha.add("weight", corrida.get("Weight"));
					linha.add("cdi_saldocorrida", corrida.get("CDI_SaldoCorrida"));
					linha.addProperty("z_ced_qtycorrida", 1);
					Long bitola = id(corrida.get("Z_CED_Bitola_ID"));
					Long produto = id(corrida.get("M_Product_ID"));
					if (bitola != null) {
						linha.addProperty("Z_CED_Bitola_ID", bitola);
						linha.addProperty("Z_CED_Bitola", identificador("Z_CED_Bitola", bitola));
					}
					if (produto != null) {
						linha.addProperty("M_Product_ID", produto);
						linha.addProperty("productName", identificador("M_Product", produto));
					}
				}
				linhas.add(linha);
			}
		} else if (view.equalsIgnoreCase("z_ced_rv_desenhoelementobvbs")) {
			for (JsonObject elemento : tabela("Z_CED_ElementoPlanilhamento").values()) {
				JsonObject linha = new JsonObject();
				linha.add("id", elemento.get("id"));
				linha.addProperty("encode", Base64.getEncoder().encodeToString(texto(elemento, "svg").getBytes(StandardCharsets.UTF_8)));
				linha.add("AD_Org_ID", elemento.get("AD_Org_ID"));
				linha.add("Updated", elemento.get("Updated"));
				linhas.add(linha);
			}
		} else {
			throw new ErroHttp(404, "Not Found", "View desconhecida: " + view);
		}
		return linhas;
	}

	private JsonElement consultar(java.util.Collection<JsonObject> linhas, String recurso, Long id,
			Map<String, String> parametros, boolean modelo) {
		if (id != null) {
			for (JsonObject linha : linhas) {
				if (linha.get("id").getAsLong() == id) return renderizar(linha, recurso, null, modelo);
			}
			throw new ErroHttp(404, "Not Found", "Registro não encontrado: " + recurso + "/" + id);
		}
		Predicate<JsonObject> filtro = parametros.containsKey("$filter")
				? new Filtro(parametros.get("$filter"), recurso, linhas).analisar()
				: r -> true;
		String[] selecao = parametros.containsKey("$select") ? parametros.get("$select").split(",") : null;
		JsonArray registros = new JsonArray();
		for (JsonObject linha : linhas) {
			if (filtro.test(linha)) registros.add(renderizar(linha, recurso, selecao, modelo));
		}
		JsonObject envelope = new JsonObject();
		envelope.addProperty("page-count", 1);
		envelope.addProperty("records-size", registros.size());
		envelope.addProperty("skip-records", 0);
		envelope.addProperty("row-count", registros.size());
		envelope.addProperty("array-count", 0);
		envelope.add("records", registros);
		return envelope;
	}

	/** Models render their foreign keys as the ERP does ({id, identifier, ...}); views stay flat. */
	private JsonObject renderizar(JsonObject registro, String recurso, String[] selecao, boolean modelo) {
		JsonObject r = new JsonObject();
		r.add("id", registro.get("id"));
		r.addProperty("uid", UUID.nameUUIDFromBytes((recurso + registro.get("id")).getBytes(StandardCharsets.UTF_8)).toString());
		r.addProperty("model-name", recurso.toLowerCase());
		for (Map.Entry<String, JsonElement> campo : registro.entrySet()) {
			String chave = campo.getKey();
			if (chave.equals("id") || chave.equals("Password")) continue;
			if (selecao != null && !selecionado(selecao, chave)) continue;
			JsonElement valor = campo.getValue();
			if (modelo && chaveEstrangeira(chave, recurso) && valor.isJsonPrimitive()) {
				JsonObject fk = new JsonObject();
				String tabelaReferida = chave.substring(0, chave.length() - 3);
				fk.addProperty("propertyLabel", chave);
				fk.add("id", valor);
				fk.addProperty("identifier", identificador(tabelaReferida, valor.getAsLong()));
				fk.addProperty("model-name", tabelaReferida.toLowerCase());
				valor = fk;
			}
			r.add(chave, valor);
		}
		return r;
	}

	private static boolean selecionado(String[] selecao, String chave) {
		for (String s : selecao) {
			if (s.trim().equalsIgnoreCase(chave)) return true;
		}
		return false;
	}

	private static boolean chaveEstrangeira(String chave, String recurso) {
		return chave.endsWith("_ID") && !chave.equalsIgnoreCase(recurso + "_ID") && !chave.startsWith("Record");
	}

	private String identificador(String tabela, long id) {
		JsonObject r = tabelas.containsKey(tabela) ? tabela(tabela).get(id) : null;
		if (r == null) return String.valueOf(id);
		for (String campo : new String[] { "Name", "Value", "DocumentNo" }) {
			if (r.has(campo) && !r.get(campo).isJsonNull()) return r.get(campo).getAsString();
		}
		return String.valueOf(id);
	}

	// ------------------------------------------------------------------ writes

	private JsonObject criar(String tabela, JsonObject corpo) {
		long id = sequencia.incrementAndGet();
		JsonObject registro = new JsonObject();
		registro.addProperty("id", id);
		registro.addProperty("AD_Client_ID", contextoLogin.get("clientId").getAsLong());
		registro.addProperty("AD_Org_ID", contextoLogin.get("organizationId").getAsLong());
		registro.addProperty("IsActive", true);
		registro.addProperty("Created", agora());
		registro.addProperty("Updated", agora());
		mesclar(registro, corpo);

		if (tabela.equalsIgnoreCase("Z_CED_ConsumoMP")) {
			Long atribuicao = id(registro.get("Z_CED_AtribuicaoEtiqueta_ID"));
			Long etiqueta = id(registro.get("COF_Label_ID"));
			for (JsonObject c : tabela("Z_CED_ConsumoMP").values()) {
				if (java.util.Objects.equals(id(c.get("Z_CED_AtribuicaoEtiqueta_ID")), atribuicao)
						&& java.util.Objects.equals(id(c.get("COF_Label_ID")), etiqueta)) {
					throw new ErroHttp(400, "Save error", "Erro ao salvar: Z_CED_ConsumoMP_RegistroDuplicado");
				}
			}
			baixarSaldoDaEtiqueta(etiqueta, numero(registro.get("Z_CED_ConsumoMP")));
		} else if (tabela.equalsIgnoreCase("Z_CED_ProgramacaoProducao")) {
			registro.addProperty("Z_CED_DataProgramacao", agora());
		}
		tabela(tabela).put(id, registro);
		return eco(tabela, id, corpo);
	}

	private JsonObject alterar(String tabela, long id, JsonObject corpo) {
		JsonObject registro = tabela(tabela).get(id);
		if (registro == null) throw new ErroHttp(404, "Not Found", "Registro não encontrado: " + tabela + "/" + id);
		mesclar(registro, corpo);
		registro.addProperty("Updated", agora());
		return eco(tabela, id, corpo);
	}

	/** Keys match case-insensitively; a foreign key of 0 (or {id:0}) clears the column. */
	private static void mesclar(JsonObject registro, JsonObject corpo) {
		for (Map.Entry<String, JsonElement> campo : corpo.entrySet()) {
			String chave = campo.getKey();
			for (String existente : new ArrayList<>(registro.keySet())) {
				if (existente.equalsIgnoreCase(chave)) chave = existente;
			}
			JsonElement valor = campo.getValue();
			if (chave.endsWith("_ID") && !valor.isJsonNull()) {
				Long id = id(valor);
				valor = id == null || id == 0 ? JsonNull.INSTANCE : new JsonPrimitive(id);
			}
			registro.add(chave, valor);
		}
	}

	/** The answer to a POST or PUT: the record's keys and the values as they were sent. */
	private static JsonObject eco(String tabela, long id, JsonObject corpo) {
		JsonObject r = corpo.deepCopy();
		r.addProperty("id", id);
		r.addProperty("uid", UUID.nameUUIDFromBytes((tabela + id).getBytes(StandardCharsets.UTF_8)).toString());
		r.addProperty("model-name", tabela.toLowerCase());
		return r;
	}

	/** Lowers the balance of the run behind a raw-material label (no-op for other labels). */
	private void baixarSaldoDaEtiqueta(Long etiquetaId, BigDecimal peso) {
		JsonObject etiqueta = etiquetaId == null ? null : tabela("COF_Label").get(etiquetaId);
		Long corridaId = etiqueta == null ? null : id(etiqueta.get("CDI_Corrida_ID"));
		if (corridaId == null || peso == null) return;
		JsonObject corrida = tabela("CDI_Corrida").get(corridaId);
		corrida.addProperty("CDI_SaldoCorrida", numero(corrida.get("CDI_SaldoCorrida")).subtract(peso));
	}

	// ------------------------------------------------------------------ processes

	private JsonObject executarProcesso(String slug, JsonObject corpo) {
		JsonObject r = new JsonObject();
		r.addProperty("AD_PInstance_ID", sequencia.incrementAndGet());
		r.addProperty("process", slug);
		try {
			String resumo;
			List<String> relatorio = null;
			switch (slug.toLowerCase()) {
			case "proczcedcriarloteinstancia":
				resumo = "Lote criado: " + criarLote(corpo.get("M_Product_ID").getAsLong()).get("Lot").getAsString();
				break;
			case "proczcedgeraretiquetatrefilacao":
				relatorio = trefilar(payload(corpo));
				resumo = relatorio.get(1);
				break;
			case "proczcedfinalizararmacao":
				relatorio = finalizarArmacao(payload(corpo));
				resumo = relatorio.get(1);
				break;
			default:
				throw new ErroHttp(404, "Not Found", "Processo desconhecido: " + slug);
			}
			r.addProperty("summary", resumo);
			r.addProperty("isError", false);
			if (relatorio != null) {
				byte[] pdf = pdf(relatorio);
				r.addProperty("reportFile", Base64.getEncoder().encodeToString(pdf));
				r.addProperty("reportFileName", slug + ".pdf");
				r.addProperty("reportFileLength", pdf.length);
			}
		} catch (IllegalStateException e) {
			r.addProperty("summary", e.getMessage());
			r.addProperty("isError", true);
		}
		return r;
	}

	private static JsonObject payload(JsonObject corpo) {
		return JsonParser.parseString(corpo.get("Z_CED_Payload").getAsString()).getAsJsonObject();
	}

	private JsonObject exigir(String tabela, Long id) {
		JsonObject r = id == null ? null : tabela(tabela).get(id);
		if (r == null) throw new IllegalStateException("Registro não encontrado: " + tabela + " " + id);
		return r;
	}

	/** The lot control behind a product's attribute set; business error when there is none. */
	private JsonObject controleLote(long produtoId) {
		JsonObject produto = exigir("M_Product", produtoId);
		Long conjunto = id(produto.get("M_AttributeSet_ID"));
		if (conjunto == null) throw new IllegalStateException("O produto " + texto(produto, "Value") + " não possui Conjunto de Atributos");
		Long controle = id(exigir("M_AttributeSet", conjunto).get("M_LotCtl_ID"));
		if (controle == null) throw new IllegalStateException("O Conjunto de Atributos do produto " + texto(produto, "Value") + " não possui Controle de Lote");
		return exigir("M_LotCtl", controle);
	}

	/** New M_Lot and ASI (highest id of its set); the lot control's weight starts again at 0. */
	private JsonObject criarLote(long produtoId) {
		JsonObject controle = controleLote(produtoId);
		long conjunto = id(tabela("M_Product").get(produtoId).get("M_AttributeSet_ID"));
		String nome = String.format("L%04d", tabela("M_Lot").size() + 1);
		long loteId = sequencia.incrementAndGet();
		JsonObject lote = new JsonObject();
		lote.addProperty("id", loteId);
		lote.addProperty("Name", nome);
		lote.add("M_LotCtl_ID", controle.get("id"));
		tabela("M_Lot").put(loteId, lote);
		long asiId = sequencia.incrementAndGet();
		JsonObject asi = new JsonObject();
		asi.addProperty("id", asiId);
		asi.addProperty("M_AttributeSet_ID", conjunto);
		asi.addProperty("M_Lot_ID", loteId);
		asi.addProperty("Lot", nome);
		asi.addProperty("Description", nome);
		tabela("M_AttributeSetInstance").put(asiId, asi);
		controle.addProperty("Z_CED_Saldo", BigDecimal.ZERO);
		return asi;
	}

	private void somarAoLote(long produtoId, BigDecimal peso) {
		JsonObject controle = controleLote(produtoId);
		controle.addProperty("Z_CED_Saldo", numero(controle.get("Z_CED_Saldo")).add(peso));
	}

	/** A new run and label for the produced coil; returns the label. */
	private JsonObject gerarEtiqueta(long produtoId, String noCorrida, String tipo, BigDecimal peso, Long asiId, long org) {
		long corridaId = sequencia.incrementAndGet();
		JsonObject corrida = new JsonObject();
		corrida.addProperty("id", corridaId);
		corrida.addProperty("CDI_NoCorrida", noCorrida);
		corrida.addProperty("CDI_Tipo", tipo);
		corrida.addProperty("M_Product_ID", produtoId);
		corrida.add("Z_CED_Bitola_ID", tabela("M_Product").get(produtoId).get("Z_CED_Bitola_ID"));
		corrida.addProperty("M_AttributeSetInstance_ID", asiId);
		corrida.addProperty("Weight", peso);
		corrida.addProperty("CDI_SaldoCorrida", peso);
		tabela("CDI_Corrida").put(corridaId, corrida);
		long etiquetaId = sequencia.incrementAndGet();
		JsonObject etiqueta = new JsonObject();
		etiqueta.addProperty("id", etiquetaId);
		etiqueta.addProperty("value", "MP" + etiquetaId);
		etiqueta.addProperty("COF_IsEtiquetaMestre", false);
		etiqueta.addProperty("AD_Org_ID", org);
		etiqueta.addProperty("created", agora());
		etiqueta.addProperty("status", "IN");
		etiqueta.addProperty("CDI_Corrida_ID", corridaId);
		tabela("COF_Label").put(etiquetaId, etiqueta);
		return etiqueta;
	}

	private List<String> trefilar(JsonObject p) {
		JsonArray consumos = p.has("consumos") ? p.getAsJsonArray("consumos") : new JsonArray();
		for (JsonElement e : consumos) {
			JsonObject c = e.getAsJsonObject();
			JsonObject corrida = exigir("CDI_Corrida", id(c.get("CDI_Corrida_ID")));
			if (numero(corrida.get("CDI_SaldoCorrida")).compareTo(numero(c.get("peso"))) < 0) {
				throw new IllegalStateException("Saldo insuficiente na corrida " + texto(corrida, "CDI_NoCorrida"));
			}
		}
		long produtoId = p.get("M_Product_ID").getAsLong();
		controleLote(produtoId);
		JsonObject asi = "NOVO_LOTE".equals(texto(p, "loteDecisao")) ? criarLote(produtoId)
				: exigir("M_AttributeSetInstance", id(p.get("M_AttributeSetInstance_ID")));
		for (JsonElement e : consumos) {
			JsonObject c = e.getAsJsonObject();
			JsonObject corrida = tabela("CDI_Corrida").get(id(c.get("CDI_Corrida_ID")));
			corrida.addProperty("CDI_SaldoCorrida", numero(corrida.get("CDI_SaldoCorrida")).subtract(numero(c.get("peso"))));
		}
		BigDecimal produzido = numero(p.get("WeightProduzido"));
		somarAoLote(produtoId, produzido);
		String lote = texto(asi, "Lot");
		boolean loteComoCorrida = p.has("usarLoteComoCorrida") && p.get("usarLoteComoCorrida").getAsBoolean();
		String noCorrida = loteComoCorrida || !p.has("noCorrida") ? lote : texto(p, "noCorrida");
		JsonObject etiqueta = gerarEtiqueta(produtoId, noCorrida, "TR", produzido, asi.get("id").getAsLong(),
				p.has("AD_Org_ID") ? p.get("AD_Org_ID").getAsLong() : contextoLogin.get("organizationId").getAsLong());
		return List.of("Etiqueta de Trefilacao", "Etiqueta " + texto(etiqueta, "value") + " gerada",
				"Produto: " + identificador("M_Product", produtoId), "Lote: " + lote, "Corrida: " + noCorrida,
				"Peso: " + produzido.stripTrailingZeros().toPlainString() + " kg");
	}

	private List<String> finalizarArmacao(JsonObject p) {
		JsonObject etiqueta = exigir("COF_Label", id(p.get("COF_Label_ID")));
		JsonObject atribuicao = exigir("Z_CED_AtribuicaoEtiqueta", id(p.get("Z_CED_AtribuicaoEtiqueta_ID")));
		long produtoId = exigir("M_Product", id(p.get("M_Product_ID"))).get("id").getAsLong();
		controleLote(produtoId);
		JsonObject asi = p.has("gerarNovoLote") && p.get("gerarNovoLote").getAsBoolean() ? criarLote(produtoId)
				: exigir("M_AttributeSetInstance", id(p.get("M_AttributeSetInstance_ID")));
		JsonObject atualizacao = new JsonObject();
		atualizacao.add("Z_CED_ProgramacaoProducao_ID", p.get("Z_CED_ProgramacaoProducao_ID"));
		atualizacao.add("Z_CED_RecursoUtlizado_ID", p.get("Z_CED_RecursoUtlizado_ID"));
		mesclar(atribuicao, atualizacao);
		if (p.has("consumos")) {
			for (JsonElement e : p.getAsJsonArray("consumos")) {
				JsonObject c = e.getAsJsonObject();
				JsonObject consumo = new JsonObject();
				consumo.add("Z_CED_AtribuicaoEtiqueta_ID", atribuicao.get("id"));
				consumo.add("COF_Label_ID", c.get("COF_Label_ID"));
				consumo.add("Z_CED_ConsumoMP", c.get("peso"));
				criar("Z_CED_ConsumoMP", consumo);
			}
		}
		BigDecimal peso = numero(p.get("Weight"));
		JsonObject entrada = new JsonObject();
		entrada.add("COF_Label_ID", etiqueta.get("id"));
		entrada.addProperty("Status", "EI");
		entrada.addProperty("Qty", peso);
		criar("COF_LabelEntry", entrada);
		JsonObject status = new JsonObject();
		status.addProperty("Status", "IN");
		Long mestre = id(p.get("COF_LabelMestre_ID"));
		if (mestre != null && mestre > 0) status.addProperty("COF_EtiquetaMestre_ID", mestre);
		mesclar(etiqueta, status);
		somarAoLote(produtoId, peso);
		gerarEtiqueta(produtoId, texto(asi, "Lot"), texto(p, "CDI_Tipo"), peso, asi.get("id").getAsLong(),
				contextoLogin.get("organizationId").getAsLong());
		return List.of("Armacao finalizada", "Armacao " + texto(etiqueta, "value") + " finalizada no lote " + texto(asi, "Lot"),
				"Produto: " + identificador("M_Product", produtoId), "Lote: " + texto(asi, "Lot"),
				"Peso: " + peso.stripTrailingZeros().toPlainString() + " kg");
	}

	/** A one-page PDF with the given lines. */
	private static byte[] pdf(List<String> linhas) {
		StringBuilder conteudo = new StringBuilder("BT /F1 12 Tf 20 180 Td 14 TL\n");
		for (String linha : linhas) {
			conteudo.append('(').append(linha.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
		}
		conteudo.append("ET");
		String[] objetos = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 320 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + conteudo.length() + " >>\nstream\n" + conteudo + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		escrever(out, "%PDF-1.4\n");
		for (int i = 0; i < objetos.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			escrever(out, (i + 1) + " 0 obj\n" + objetos[i] + "\nendobj\n");
		}
		int inicioXref = out.size();
		escrever(out, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + inicioXref + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void escrever(ByteArrayOutputStream out, String texto) {
		out.writeBytes(texto.getBytes(StandardCharsets.ISO_8859_1));
	}

	// ------------------------------------------------------------------ values

	/** The id of a foreign key, stored as a number or as {id}. */
	static Long id(JsonElement valor) {
		if (valor == null || valor.isJsonNull()) return null;
		if (valor.isJsonObject()) return id(valor.getAsJsonObject().get("id"));
		return valor.getAsBigDecimal().longValue();
	}

	private static BigDecimal numero(JsonElement valor) {
		return valor == null || valor.isJsonNull() ? BigDecimal.ZERO : valor.getAsBigDecimal();
	}

	private static String texto(JsonObject objeto, String chave) {
		JsonElement v = objeto.get(chave);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}
}
