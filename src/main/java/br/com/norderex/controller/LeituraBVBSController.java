package br.com.norderex.controller;

import br.com.norderex.dao.ElementoImagemDAO;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.EtiquetaMestreDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.integracoes.BVBSParserDefault;
import br.com.norderex.model.ElementoImagem;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Evento;
import br.com.norderex.model.SegmentoAngulo;
import br.com.norderex.pojo.ConsultaAlocacaoRecursoPojo;
import br.com.norderex.pojo.CorridaUpdatePojo;
import br.com.norderex.pojo.ElementoImagemPojo;
import br.com.norderex.pojo.ElementoPlanilhadoPojo;
import br.com.norderex.pojo.LabelPojo;
import br.com.norderex.pojo.LimiteEtiquetaPojo;
import br.com.norderex.pojo.ModelPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.pojo.SaldoCorridaPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.rest.pojo.DefaultResponseError;
import br.com.norderex.service.ProducaoService;
import br.com.norderex.util.BvbsUtilDesenho;
import br.com.norderex.util.TipoEvento;
import br.com.norderex.view.ConfigWindow;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

public class LeituraBVBSController {

	public static String ME = "ME";
	public static String MP = "MP";

	private static final Logger logger = LogManager.getLogger(LeituraBVBSController.class);

	private final Map<Integer, BigDecimal> cacheLimitesPesoEtiquetaMestre = new HashMap<>();

	public String gerarPreviewBVBS(String bvbs) {

		// All whitespace is removed before drawing, so line breaks from a scanner or paste do not
		// split BVBS blocks.
		bvbs = bvbs.replaceAll("\\s+", "");

		// processa
		BvbsUtilDesenho.Resultado resultadoBvbs = BvbsUtilDesenho.processar(bvbs, 0.0);

		return resultadoBvbs.svg;

	}

	public static SegmentoAngulo obterPosicoes(String bvbs) {

		BVBSParserDefault parser = new BVBSParserDefault();

		try {
			return parser.converterBVBS(bvbs);
		} catch (Exception e) {
			logger.error("Erro inesperado", e);
			return null;
		}
	}

	public List<SegmentoAnguloDTO> montarDTOs(SegmentoAngulo sa) {

		List<SegmentoAnguloDTO> list = new ArrayList<>();

		List<BigDecimal> lados = sa.getLados();
		List<BigDecimal> angulos = sa.getAngulo();

		// Sides and angles are paired by position; extra entries in the longer list are dropped,
		// and indices start at 1.
		int size = Math.min(lados.size(), angulos.size());

		for (int i = 0; i < size; i++) {
			list.add(
				new SegmentoAnguloDTO(
					i + 1,
					lados.get(i),
					angulos.get(i)
				)
			);
		}

		return list;
	}

	public static class SegmentoAnguloDTO {

		private final int indice;
		private final BigDecimal segmento;
		private final BigDecimal angulo;

		public SegmentoAnguloDTO(int indice, BigDecimal segmento, BigDecimal angulo) {
			this.indice = indice;
			this.segmento = segmento;
			this.angulo = angulo;
		}

		public int getIndice() {
			return indice;
		}

		public BigDecimal getSegmento() {
			return segmento;
		}

		public BigDecimal getAngulo() {
			return angulo;
		}
	}

	public static Object buscarEtiqueta(
		String leitura,
		String token
	) throws Exception {

		EtiquetaRef ref = EtiquetaParser.parse(leitura);
		boolean online = WebServiceRest.temInternet();

		// Master labels are resolved local-first: a stored record is returned even when online,
		// and the ERP is queried only when it is missing.
		if (ME.equals(ref.getTipo())) {
			EtiquetaMestreDAO mestreDao = new EtiquetaMestreDAO();
			EtiquetaMestre mestreLocal = mestreDao.findByEtiquetaBrChaveBusca(ref.getId());
			if (mestreLocal != null) {
				return mestreLocal;
			}

			if (!online) {
				throw new Exception("Etiqueta mestre não encontrada localmente. Conecte-se à internet.");
			}

			Type type = new TypeToken<ModelPojo<LabelPojo>>() {}.getType();
			Object response = RequestService.doGet(
				ConfigController.getConfiguration().getServidor()
				+ "/api/v1/views/z_ced_rv_etiquetas?$filter= value eq '" + literalOData(ref.getId()) + "'",
				type,
				DefaultResponseError.class,
				null
			);

			// The ERP result is persisted locally as unprocessed, so the next reading of the same
			// label is served from H2 without a request.
			if (response instanceof ModelPojo model) {
				if (model == null || model.getRowCount() == 0)
					throw new Exception("Nenhum registro encontrado");
				LabelPojo labelPojo = (LabelPojo) model.getRecords().get(0);

				EtiquetaMestre mestre = new EtiquetaMestre();
				mestre.setIdEtiquetaBr(labelPojo.getId());
				mestre.setDtLeitura(LocalDateTime.now());
				mestre.setChaveBusca(labelPojo.getValue());
				mestre.setActive(true);
				mestre.setProcessada(false);
				mestreDao.save(mestre);
				return mestre;
			}

			if (response instanceof DefaultResponseError error) {
				throw new Exception("Falha ao consultar mestre no ERP: " + error.getDetail());
			}
		}

		// BVBS and MP references also fall through to this production-label path, not only EL.
		EtiquetaProducaoDAO prodDao = new EtiquetaProducaoDAO();
		// Offline lookup tries the search key first, then the numeric ERP id; a non-numeric id
		// only logs and counts as not found.
		if (!online) {
			EtiquetaProducao prodLocal = prodDao.findByEtiquetaBrChaveBusca(ref.getId());
			if (prodLocal == null) {
				try {
					prodLocal = prodDao.findByEtiquetaBr(Long.valueOf(ref.getId()));
				} catch (NumberFormatException e) {
					logger.error("Erro inesperado", e);
				}
			}
			if (prodLocal != null) {
				return prodLocal;
			}

			throw new Exception("Etiqueta de produção não encontrada localmente. Conecte-se à internet.");
		}

		Type type = new TypeToken<ModelPojo<LabelPojo>>() {}.getType();
		Object response = RequestService.doGet(
			ConfigController.getConfiguration().getServidor()
			+ "/api/v1/views/z_ced_rv_etiquetas?$filter=value eq '" + literalOData(ref.getId()) + "'",
			type,
			DefaultResponseError.class,
			token
		);

		if (!(response instanceof ModelPojo<?> model)) {
			if (response instanceof DefaultResponseError error) {
				throw new Exception("Falha ao consultar etiqueta no ERP: " + error.getDetail());
			}
			throw new Exception("Resposta inesperada do ERP");
		}

		// Exactly one record is accepted; zero and several both report "Nenhum registro
		// encontrado".
		if (model == null || model.getRowCount() == 0 || model.getRowCount() > 1)
			throw new Exception("Nenhum registro encontrado");

		LabelPojo label = (LabelPojo) model.getRecords().get(0);
		// A production label is rejected when the machine resource is null or 0, before any local
		// write takes place.
		if (label.getCOF_PP_Recursos_ID() == null || label.getCOF_PP_Recursos_ID().longValue() == 0L)
			throw new Exception("Produção não possui atribuição a recurso/máquina");
		if (label.getElementoPlanilhado() == null)
			throw new Exception("Elemento não encontrado no ERP");

		ElementoPlanilhadoPojo elementoPojo = label.getElementoPlanilhado();
		if (elementoPojo.getZ_CED_Romaneio_ID() == null)
			throw new Exception("Elemento não possui romaneio associado");

		// Vincula ou persiste no H2 conforme os campos disponíveis
		EtiquetaProducao producao = new EtiquetaProducao(label, elementoPojo);
		// An existing local row is updated in place instead of inserting a duplicate, matched by
		// search key and then by ERP id.
		EtiquetaProducao prodLocal = prodDao.findByEtiquetaBrChaveBusca(producao.getChaveBusca());
		if (prodLocal == null) {
			try {
				prodLocal = prodDao.findByEtiquetaBr(producao.getIdEtiquetaBr());
			} catch (NumberFormatException e) {
				logger.error("Erro inesperado", e);
			}
		}
		if (prodLocal != null) {
			prodLocal.atualizarCom(label, elementoPojo);
			prodDao.update(prodLocal);

			// Recupera imagem se houver
			ElementoImagem imagem = garantirImagemElemento(prodLocal);
			prodLocal.setElementoImagem(imagem);
			return prodLocal;
		}

		prodDao.save(producao);
		ElementoImagem imagem = garantirImagemElemento(producao);
		producao.setElementoImagem(imagem);
		return producao;
	}

	public EtiquetaRef getTipoEtiqueta(String leitura) throws Exception {
		return EtiquetaParser.parse(leitura);
	}

	public static class EtiquetaRef {

		private String tipo;
		private String id;

		public EtiquetaRef(String tipo, String id) {
			this.tipo = tipo;
			this.id = id;
		}

		public String getTipo() {
			return tipo;
		}

		public String getId() {
			return id;
		}
	}

	public static class EtiquetaParser {

		private static final Pattern PADRAO_PREFIXO = Pattern.compile("^(ME|EL|MP)", Pattern.CASE_INSENSITIVE);
		private static final Pattern PADRAO_BF2D = Pattern.compile("^BF2D@", Pattern.CASE_INSENSITIVE);

		public static boolean possuiPrefixoEtiqueta(String input) {
			return input != null && PADRAO_PREFIXO.matcher(input.trim()).find();
		}

		public static EtiquetaRef parse(String input) throws Exception {

			try {
				if (input == null || input.isBlank())
					throw new IllegalArgumentException("Etiqueta não informada");

				String valor = input.trim().toUpperCase();

				// A reading starting with BF2D@ is a BVBS string; its ERP label id comes from the
				// parsed geometry, read as it was scanned (the BVBS keys are case-sensitive).
				// obterPosicoes returns null on parse failure, so the resulting
				// NullPointerException is caught and rethrown as a BVBS error.
				if (PADRAO_BF2D.matcher(valor).find()) {
					try {
						SegmentoAngulo sa = obterPosicoes(input.trim());
						return new EtiquetaRef("BVBS", sa.getIdEtiquetaERP());
					} catch (Exception e) {
						throw new IllegalArgumentException("Erro ao processar BVBS", e);
					}
				}

				String tipo = null;

				// Strips every leading prefix in turn, so "ME_EL123" ends as tipo EL, valor "123";
				// the last prefix matched wins, and a single "_" after each prefix is dropped.
				while (true) {
					Matcher matcher = PADRAO_PREFIXO.matcher(valor);
					if (!matcher.find())
						break;

					tipo = matcher.group(1).toUpperCase();
					valor = valor.substring(matcher.end());

					if (valor.startsWith("_"))
						valor = valor.substring(1);
				}

				// Input with no recognised prefix, or only prefixes, is treated as raw material:
				// tipo MP and the remaining text (possibly empty) as id.
				if (tipo == null || valor.isBlank())
					return new EtiquetaRef(MP, valor);

				// Known prefixes keep the prefix in the id, so "EL_123" yields id "EL123", the
				// form used as chaveBusca in the local tables and the ERP filter.
				return new EtiquetaRef(tipo, tipo + valor);
			} catch (Exception e) {
				throw new Exception("Falha ao receber leitura", e);
			}
		}
	}

	public void fecharEtiquetaMestre(EtiquetaMestre etiqueta) throws Exception {
		EtiquetaMestreDAO mestreDAO = new EtiquetaMestreDAO();
		etiqueta.setProcessada(true);
		mestreDAO.update(etiqueta);
	}

	public void atualizarEtiquetaProducao(EtiquetaProducao producao) throws Exception {
		EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();
		producaoDAO.update(producao);
	}

	public void atualizarEtiquetaMestre(EtiquetaMestre mestre) throws Exception {
		EtiquetaMestreDAO mestreDAO = new EtiquetaMestreDAO();
		mestreDAO.update(mestre);
	}

	public EtiquetaMP atualizarEtiquetaMP(EtiquetaMP mp) throws Exception {
		EtiquetaMPDAO mpDAO = new EtiquetaMPDAO();
		return mpDAO.update(mp);
	}

	/**
	 * Busca uma etiqueta de matéria-prima somente no banco local.
	 *
	 * @param chaveBusca chave de busca da etiqueta
	 * @return etiqueta MP ativa e com saldo maior que zero
	 * @throws Exception quando a etiqueta não existe, está inativa ou sem saldo disponível
	 */
	public EtiquetaMP buscarMateriaPrimaPorEtiqueta(String chaveBusca) throws Exception {
		if (chaveBusca == null)
			throw new IllegalArgumentException("Id da etiqueta MP não informado");

		EtiquetaMPDAO mpDao = new EtiquetaMPDAO();
		EtiquetaMP mp = mpDao.findByEtiquetaBrChaveBusca(chaveBusca);
		if (mp == null)
			throw new Exception("Matéria-prima não encontrada no banco");

		// Only an explicit false marks the material inactive; null is treated as active.
		if (Boolean.FALSE.equals(mp.getActive()))
			throw new Exception("Matéria-prima está inativa");

		BigDecimal saldo = mp.getSaldo();
		// A null balance throws NullPointerException here instead of the no-balance message.
		if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
			throw new Exception("Matéria-prima sem saldo disponível");
		}

		return mp;
	}

	public int getLimiteMateriaPrima() {
		return ((ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina")).getnCarreteis();
	}

	public List<EtiquetaMP> recarregarMPs(Collection<EtiquetaMP> mps) {
		EtiquetaMPDAO dao = new EtiquetaMPDAO();
		List<EtiquetaMP> atualizadas = new ArrayList<>();
		for (EtiquetaMP mp : mps) {
			atualizadas.add(dao.findByEtiquetaBr(mp.getIdEtiquetaBr()));
		}
		return atualizadas;
	}

	/**
	 * Verifica se o último evento registro para a máquina logada na data atual é um evento de início de operação de máquina.
	 *
	 * @return {@code true} quando o último evento da máquina começa a operação; {@code false} em qualquer outro cenário
	 */
	public boolean possuiEventoMaquinaIniciado() {
		EventoDAO eventoDAO = new EventoDAO();
		Evento evento = eventoDAO.ultimoEventoMaquinaHoje(((ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina")).getIdRecurso());

		//Em caso de evento com ID superior a 0
		if (evento != null && evento.getId() > 0) {
			//Devolve verdadeiro caso seja evento de inicio.
			return TipoEvento.MAQUINA_START.nomeEvento.equals(evento.getTipoOcorrencia());
		}

		return false;
	}

	/**
	 * Informa se a configuração local aceita enviar o BVBS diretamente para a máquina.
	 *
	 * @return {@code true} quando houver configuração local e o envio direto de BVBS estiver habilitado
	 */
	public boolean permiteEnvioBVBSDireto() {
		try {
			ConfigController.DadosConfigRest dados = ConfigController.getConfiguration();
			return dados.isPermitirEnvioBVBSDireto();
		} catch (Exception e) {
			logger.error("Erro inesperado", e);
		}
		return false;
	}

	public EtiquetaMestre buscarMestreCarregada() {
		EtiquetaMestreDAO mestreDAO = new EtiquetaMestreDAO();

		return mestreDAO.buscarMestreCarregada();
	}

	/**
	 * Valida se a etiqueta mestre ainda pode receber o elemento selecionado.
	 *
	 * @param producao elemento que será adicionado à armação
	 * @param mestre etiqueta mestre ativa da sessão
	 * @throws Exception quando a bitola ou o peso limite do elemento excede os valores permitidos
	 */
	public void validarComposicaoEtiquetaMestre(EtiquetaProducao producao, EtiquetaMestre mestre) throws Exception {
		if (producao == null || mestre == null)
			return;

		// A missing or non-positive bitola, or a non-positive weight, skips every composition
		// check and accepts the element.
		Integer bitolaProducao = producao.getBitolaId();
		if (bitolaProducao == null || bitolaProducao <= 0)
			return;

		BigDecimal pesoProducao = valorOuZero(producao.getPeso());
		if (pesoProducao.compareTo(BigDecimal.ZERO) <= 0)
			return;

		// Only productions already processed on this master count toward the bitola and weight
		// checks.
		List<EtiquetaProducao> producoesDaMestre = new EtiquetaProducaoDAO().listarProcessadasPorEtiquetaMestre(mestre);
		boolean bloquearBitolasDiferentes = ConfigController.getConfiguration().isBloquearBitolasDiferentesEtiquetaMestre();
		if (bloquearBitolasDiferentes) {
			EtiquetaProducao producaoOutraBitola = producoesDaMestre.stream()
				.filter(p -> !Objects.equals(p.getIdEtiquetaBr(), producao.getIdEtiquetaBr()))
				.filter(p -> p.getBitolaId() != null && p.getBitolaId() > 0)
				.filter(p -> !bitolaProducao.equals(p.getBitolaId()))
				.findFirst()
				.orElse(null);

			if (producaoOutraBitola != null) {
				throw new Exception(
					"A etiqueta mestre já possui elementos da bitola "
					+ descricaoBitola(producaoOutraBitola)
					+ ". Não é permitido adicionar a bitola "
					+ descricaoBitola(producao)
					+ "."
				);
			}
		}

		// A limit of zero or less means no limit is configured, and weight is not checked.
		BigDecimal limitePeso = buscarLimitePesoEtiquetaMestre(bitolaProducao);
		if (limitePeso.compareTo(BigDecimal.ZERO) <= 0)
			return;

		BigDecimal pesoAtual = producoesDaMestre.stream()
			.filter(p -> !Objects.equals(p.getIdEtiquetaBr(), producao.getIdEtiquetaBr()))
			.map(EtiquetaProducao::getPeso)
			.map(LeituraBVBSController::valorOuZero)
			.reduce(BigDecimal.ZERO, BigDecimal::add);

		// Example: 800 kg already on the master plus a 250 kg element gives 1050 kg, which is
		// rejected against a 1000 kg limit; exactly 1000 kg is accepted.
		BigDecimal pesoTotal = pesoAtual.add(pesoProducao);
		if (pesoTotal.compareTo(limitePeso) > 0) {
			throw new Exception(
				"O elemento não cabe na etiqueta mestre. Peso atual: "
				+ pesoAtual
				+ " kg; peso do elemento: "
				+ pesoProducao
				+ " kg; total: "
				+ pesoTotal
				+ " kg; limite da bitola "
				+ descricaoBitola(producao)
				+ ": "
				+ limitePeso
				+ " kg."
			);
		}
	}

	private BigDecimal buscarLimitePesoEtiquetaMestre(Integer bitolaId) throws Exception {
		ConfigController.DadosConfigRest configuracao = ConfigController.getConfiguration();
		// Offline, the last limit fetched for this bitola in this controller instance is used; a
		// bitola never fetched yields zero, so the weight check is skipped.
		if (!WebServiceRest.temInternet()) {
			BigDecimal limiteCache = cacheLimitesPesoEtiquetaMestre.get(bitolaId);
			return limiteCache != null ? limiteCache : BigDecimal.ZERO;
		}

		// The limit for the configured organization is tried first, then the one for organization
		// 0 when none is found and the organization is neither null nor 0.
		LimiteEtiquetaPojo limite = buscarLimitePesoEtiquetaMestre(bitolaId, configuracao.getOrganizacao());
		if (limite == null && configuracao.getOrganizacao() != null && configuracao.getOrganizacao() != 0) {
			limite = buscarLimitePesoEtiquetaMestre(bitolaId, 0);
		}

		BigDecimal limitePeso = limite == null ? BigDecimal.ZERO : valorOuZero(limite.getLimitePesoEtiqueta());
		// Zero is cached as well, so a bitola without a limit stays unlimited while offline.
		cacheLimitesPesoEtiquetaMestre.put(bitolaId, limitePeso);
		return limitePeso;
	}

	private LimiteEtiquetaPojo buscarLimitePesoEtiquetaMestre(Integer bitolaId, Integer organizacaoId) throws Exception {
		Type type = new TypeToken<ModelPojo<LimiteEtiquetaPojo>>() {}.getType();
		String url = ConfigController.getConfiguration().getServidor()
			+ "/api/v1/models/Z_CED_LimiteEtiqueta?$filter=Z_CED_Bitola_ID eq "
			+ bitolaId
			+ " and Z_CED_TipoEtiqueta eq 'M' and AD_Org_ID eq "
			+ organizacaoId
			+ "&$select=Z_CED_LimitePesoEtiqueta";
		Object response = RequestService.doGet(url, type, DefaultResponseError.class, null);
		if (response instanceof DefaultResponseError error) {
			throw new Exception("Falha ao consultar o limite da etiqueta mestre no ERP: " + error.getDetail());
		}

		if (response instanceof ModelPojo<?> model) {
			if (model.getRecords() == null || model.getRecords().isEmpty()) {
				return null;
			}
			return (LimiteEtiquetaPojo) model.getRecords().get(0);
		}

		return null;
	}

	private static BigDecimal valorOuZero(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}

	/**
	 * Single quotes are doubled so an id can be placed inside an OData string literal.
	 */
	private static String literalOData(String valor) {
		return valor == null ? null : valor.replace("'", "''");
	}

	private static String descricaoBitola(EtiquetaProducao producao) {
		if (producao.getBitola() != null && !producao.getBitola().isBlank()) {
			return producao.getBitola();
		}
		return String.valueOf(producao.getBitolaId());
	}

	/**
	 * Busca as matérias-primas carregadas no banco local.
	 *
	 * @return lista de matérias-primas carregadas
	 */
	public List<EtiquetaMP> buscarMPsCarregadas() {
		EtiquetaMPDAO mpDAO = new EtiquetaMPDAO();

		return mpDAO.buscarMPsCarregadas();
	}

	/**
	 * Persiste o vínculo entre armados e matérias-primas para o ERP.
	 *
	 * @param elementoPaiArmado Elemento pai do armado
	 * @param armadosFilho Posições lidas pelo operador
	 * @param mps Matérias-primas utilizadas
	 * @param mestre Etiqueta mestre ativa, ou {@code null}
	 * @return Mensagem de retorno do ERP
	 */
	public ProcessResponsePojo vincularElementoArmado(
		EtiquetaProducao elementoPaiArmado,
		Collection<EtiquetaProducao> armadosFilho,
		Collection<EtiquetaMP> mps,
		EtiquetaMestre mestre
	) throws Exception {
		// chama service de produção de armado para atualizar
		ProducaoService prodService = new ProducaoService();

		Long mestreId = mestre != null ? mestre.getId() : null;

		try {

			//Em caso de internet consulta os conjuntos filho do ERP para validar se foram filhos lidos corretamente
			if (WebServiceRest.temInternet()) {
				List<EtiquetaProducao> conferencia = buscarArmadosFilho(elementoPaiArmado);
				// This relies on EtiquetaProducao equality to remove children already read; the
				// remaining entries are then matched by element id below.
				conferencia.removeAll(armadosFilho);
				String leituraPendente = null;

				// Pending children are listed by search key, comma-separated, for the error
				// message.
				if (conferencia.size() > 0)
					leituraPendente = conferencia.stream().map((c) -> {return c.getChaveBusca();}).collect(Collectors.joining(","));

				//Em caso de não ter conjuntos informados
				if (armadosFilho.size() == 0)
					throw new Exception("Não foi informado nenhuma posição para a armação! Etiquetas das posições:" + leituraPendente);
				else {
					//Interrompe o processo quando algum filho do ERP não foi lido
					for (EtiquetaProducao posicao : conferencia) {
						boolean encontrou = false;
						for (EtiquetaProducao armado : armadosFilho) {
							// Assignment inside the condition is intended: it records the match
							// and stops scanning at the first child with the same element id.
							if (encontrou = posicao.getElementoId().equals(armado.getElementoId()))
								break;
						}
						if (!encontrou && leituraPendente != null && !leituraPendente.isBlank())
							throw new Exception("As seguintes etiquetas de armado filho não foram lidas para montar o armado: " + leituraPendente);
					}
				}
			}


			// Validation happens only online; offline, the assembly is processed with whatever
			// children were read.
			prodService.processarProducaoArmado(elementoPaiArmado, mps, armadosFilho, mestreId);

			// The ERP response for the last assembly event is returned to the caller, after local
			// processing has already run.
			return prodService.sincronizarEventoERP(prodService.getLastEventoArmado());

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Lista os conjuntos filho já associados a uma etiqueta pai de armação.
	 *
	 * <p>
	 * Quando novos conjuntos são retornados pelo ERP, esta rotina os grava no H2 se ainda não existirem. Em ambos os
	 * cenários, o vínculo retornado preserva o registro local associado à etiqueta do conjunto.
	 * </p>
	 *
	 * @param armadoPAI etiqueta pai usada para consultar o ERP.
	 * @return lista de etiquetas locais representando os conjuntos filho.
	 * @throws Exception quando a consulta remota ou a persistência local falha.
	 */
	public List<EtiquetaProducao> buscarArmadosFilho(EtiquetaProducao armadoPAI) throws Exception {
		EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();
		List<EtiquetaProducao> armadosFilhos = new ArrayList<>();

		if (WebServiceRest.temInternet()) {

			Type type = new TypeToken<ModelPojo<LabelPojo>>() {}.getType();

			Object response = RequestService.doGet(
				ConfigController.getConfiguration().getServidor()
				+ "/api/v1/views/z_ced_rv_etiquetas?$filter=Z_CED_ElementoPai_ID eq " + armadoPAI.getElementoId(),
				type,
				DefaultResponseError.class,
				null
			);

			// Cache of local rows per planned element, so each element is loaded from the DAO only
			// once even when many labels share it.
			if (response instanceof ModelPojo model) {
				ModelPojo<LabelPojo> modelPojo = (ModelPojo<LabelPojo>) model;

				if (modelPojo.rowCount > 0) {
					List<LabelPojo> elementosArmados = modelPojo.getRecords();
					Map<Long, List<EtiquetaProducao>> armazenadosPorElemento = new HashMap<>();

					for (LabelPojo elemento : elementosArmados) {
						if (elemento.getElementoPlanilhado() != null && elemento.getElementoPlanilhado().getId() != null) {

							Long elementoPlanilhadoId = elemento.getElementoPlanilhado().getId();
							List<EtiquetaProducao> armadosArmazenados = armazenadosPorElemento.computeIfAbsent(
								elementoPlanilhadoId,
								id -> new ArrayList<>(producaoDAO.findByElemento(id))
							);

							// A local match is accepted by either ERP id or search key; failing
							// that, the DAO is queried by search key before a new row is inserted.
							EtiquetaProducao producaoLocal = armadosArmazenados.stream()
								.filter(producao ->
									Objects.equals(producao.getIdEtiquetaBr(), elemento.getId())
									|| Objects.equals(producao.getChaveBusca(), elemento.getValue())
								)
								.findFirst()
								.orElse(null);

							if (producaoLocal == null) {
								producaoLocal = producaoDAO.findByEtiquetaBrChaveBusca(elemento.getValue());
							}

							if (producaoLocal == null) {
								producaoLocal = new EtiquetaProducao(elemento, elemento.getElementoPlanilhado());
								producaoDAO.save(producaoLocal);
								// The new row is added to the cache so a later label for the same
								// element finds it instead of inserting again.
								armadosArmazenados.add(producaoLocal);
							}

							else {
								String nomeElemento = elemento.getElementoPlanilhado().getNome();

								// Only a non-blank name that differs triggers an update, which
								// avoids a write for each unchanged child.
								if (nomeElemento != null && !nomeElemento.isBlank() && !Objects.equals(nomeElemento, producaoLocal.getNomeElemento())) {
									producaoLocal.setNomeElemento(nomeElemento);
									producaoDAO.update(producaoLocal);
								}
							}

							armadosFilhos.add(producaoLocal);
						}

						else {
							// One child without a planned element aborts the whole listing, and
							// rows already saved in this loop stay persisted.
							throw new IllegalStateException(
								"Etiqueta " + elemento.getValue() + " sem elemento planilhado informado"
							);
						}
					}
				}

			}

			else
				armadosFilhos.addAll(producaoDAO.buscarElementosArmadosFilhos(armadoPAI));

		}

		return armadosFilhos;
	}

	/**
	 * Seta o recurso atribuido a matéria prima para enviar para o ERP ao carregar.
	 *
	 * @param mp Etiqueta que sera carregada em maquina
	 */
	public void alocarMPNoERP(EtiquetaMP mp) throws Exception {

		Session session = Sessions.getCurrent();

		CorridaUpdatePojo corridaUpdate = new CorridaUpdatePojo();
		ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) session.getAttribute("maquina");

		if (maquina != null) {
			// The raw-material run is assigned to the session's machine resource; with no machine
			// in the session no request is made.
			corridaUpdate.setCOF_PP_Recursos_ID(maquina.getIdRecurso().intValue());

			RequestService.doPut(
				ConfigController.getConfiguration().getServidor()
				+ "/api/v1/models/CDI_Corrida/"
				+ mp.getCorrida_id(),
				corridaUpdate,
				LabelPojo.class,
				DefaultResponseError.class,
				null
			);
		}

	}

	/**
	 * Seta o recurso atribuido a matéria prima vazia no ERP antes de retira-la.
	 *
	 * @param mp Etiqueta ja carregada, que esta sendo retirada da maquina.
	 */
	public void desalocarMPNoERP(EtiquetaMP mp) throws Exception {
		Session session = Sessions.getCurrent();

		CorridaUpdatePojo corridaUpdate = new CorridaUpdatePojo();
		ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) session.getAttribute("maquina");

		if (maquina != null) {
			// Resource 0 clears the assignment in the ERP.
			corridaUpdate.setCOF_PP_Recursos_ID(0);

			RequestService.doPut(
				ConfigController.getConfiguration().getServidor()
				+ "/api/v1/models/CDI_Corrida/"
				+ mp.getCorrida_id(),
				corridaUpdate,
				LabelPojo.class,
				DefaultResponseError.class,
				null
			);
		}
	}

	public boolean isMateriaPrimaLiberada (EtiquetaMP mp) {
		try {
			Object response = RequestService.doGet(
				ConfigController.getConfiguration().getServidor()
                + "/api/v1/models/CDI_Corrida/"
                + mp.getCorrida_id(),
				ConsultaAlocacaoRecursoPojo.class,
				DefaultResponseError.class,
				null
			);

			if (!(response instanceof ConsultaAlocacaoRecursoPojo consulta)) {
				return false;
			}

			// A run with no resource assigned is free for any machine.
			if (consulta.getRecurso() == null) {
				return true;
			}

			Session session = Sessions.getCurrent();
            ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) session.getAttribute("maquina");

			// Without a machine in the session the check cannot compare and allows the material.
			if (maquina == null) {
				return true;
			}

			return maquina.getIdRecurso().intValue() == consulta.getRecurso().getId().intValue();

		} catch (Exception e) {
			// Any request or parse failure counts as not released.
			return false;
		}
	}

	/**
	 * Faz a consulta no ERP do saldo de MP
	 *
	 * @param mp Etiqueta a ser consultada.
	 */
	public boolean consultaSaldo(EtiquetaMP mp) {
		try {
			Object response = RequestService.doGet(
				ConfigController.getConfiguration().getServidor()
	                + "/api/v1/models/CDI_Corrida/"
	                + mp.getCorrida_id(),
				SaldoCorridaPojo.class,
				DefaultResponseError.class,
				null
	        );

			if (!(response instanceof SaldoCorridaPojo corridaPojo)) {
				return false;
			}

			if (corridaPojo.getCDI_SaldoCorrida() != null &&
				 corridaPojo.getCDI_SaldoCorrida() != mp.getSaldo()) {
				mp.setSaldo(corridaPojo.getCDI_SaldoCorrida());
				atualizarEtiquetaMP(mp);
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Verifica e armazena localmente a imagem do elemento se disponível.
	 *
	 * @param producao elemento de produção
	 * @return imagem armazenada ou {@code null}
	 */
	public static ElementoImagem garantirImagemElemento(EtiquetaProducao producao) throws Exception {
		ElementoImagemDAO dao = new ElementoImagemDAO();

		// A locally stored image wins, and the API is called only when none exists for the
		// element.
		if (dao.exists(producao.getElementoId()))
			return dao.findByElementoId(producao.getElementoId());

		String svg = buscarImagemElementoApi(producao);
		if (svg != null && !svg.isBlank()) {
			ElementoImagem imagem = new ElementoImagem();
			imagem.setElementoId(producao.getElementoId());
			imagem.setSvg(svg);
			dao.save(imagem);
			return imagem;
		}

		return null;
	}

	/**
	 * Consulta o endpoint REST para obter o SVG do elemento.
	 *
	 * @param producao
	 *        elemento de produção
	 * @return SVG em Base64 ou {@code null} em caso de erro
	 */
	private static String buscarImagemElementoApi(EtiquetaProducao producao) {
		try {
			Object response = RequestService.doGet(
				ConfigController.getConfiguration().getServidor()
                + "/api/v1/views/z_ced_rv_desenhoelementobvbs/"
                + producao.getElementoId(),
                ElementoImagemPojo.class,
                DefaultResponseError.class,
                null
            );

            if (!(response instanceof ElementoImagemPojo imagem)) {
				return null;
            }

            if (imagem.getEncode() == null || imagem.getEncode().isBlank()) {
				return null;
            }

            return imagem.getEncode();

        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
	}

}
