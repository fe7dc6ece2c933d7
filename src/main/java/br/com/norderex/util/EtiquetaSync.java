package br.com.norderex.util;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.controller.ConfigController.DadosConfigRest;
import br.com.norderex.controller.LoginController;
import br.com.norderex.dao.ElementoImagemDAO;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.EtiquetaMestreDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.dao.EventoArmadoDAO;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.dao.EventoMPDAO;
import br.com.norderex.dao.EventoOperadorDAO;
import br.com.norderex.dao.ProducaoArmadoMPDAO;
import br.com.norderex.dao.ProducaoMPDAO;
import br.com.norderex.dao.ProgramacaoProducaoDAO;
import br.com.norderex.dao.SincronizarDadosDAO;
import br.com.norderex.dao.TipoEventoERPDAO;
import br.com.norderex.dao.TrefilacaoPendenteDAO;
import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.ElementoImagem;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Evento;
import br.com.norderex.model.EventoArmado;
import br.com.norderex.model.EventoMP;
import br.com.norderex.model.EventoOperador;
import br.com.norderex.model.ProducaoArmadoMP;
import br.com.norderex.model.ProducaoMP;
import br.com.norderex.model.ProgramacaoProducao;
import br.com.norderex.model.SincronizacaoDados;
import br.com.norderex.model.SyncStatus;
import br.com.norderex.model.TipoEventoERP;
import br.com.norderex.model.TrefilacaoPendente;
import br.com.norderex.pojo.ArmacaoPayloadPojo;
import br.com.norderex.pojo.AtribuicaoEtiquetaCreatePojo;
import br.com.norderex.pojo.AtribuicaoEtiquetaPojo;
import br.com.norderex.pojo.ConsumoMPCreatePojo;
import br.com.norderex.pojo.ConsumoMPPojo;
import br.com.norderex.pojo.CorridaPojo;
import br.com.norderex.pojo.ElementoImagemPojo;
import br.com.norderex.pojo.ElementoPlanilhadoPojo;
import br.com.norderex.pojo.EventoOperacaoCreatePojo;
import br.com.norderex.pojo.EventoOperacaoPojo;
import br.com.norderex.pojo.EventoOperadorCreatePojo;
import br.com.norderex.pojo.EventoOperadorPojo;
import br.com.norderex.pojo.LabelEntryPojo;
import br.com.norderex.pojo.LabelEntryRetornoPojo;
import br.com.norderex.pojo.LabelPojo;
import br.com.norderex.pojo.LabelUpdatePojo;
import br.com.norderex.pojo.ModelPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.pojo.TipoEventoPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.rest.pojo.DefaultResponseError;
import br.com.norderex.service.ArmacaoService;
import br.com.norderex.service.ProgramacaoService;
import br.com.norderex.service.TrefilacaoService;

import com.google.gson.reflect.TypeToken;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EtiquetaSync {

	static Logger logger = LogManager.getLogger(EtiquetaSync.class);

	/**
	 * Sincronizar com o ERP os eventos de produção ainda não sincronizados
	 *
	 * @return quantidade de eventos sincronizados
	 */
	public static int sincronizarPendentes() {

		if (!WebServiceRest.temInternet()) {
			logger.warn("Sem conexão com internet para sincronizar e obter etiquetas");
			return 0;
		}

		SincronizarDadosDAO dadosDAO = new SincronizarDadosDAO();
		SincronizacaoDados dadosLogin = new SincronizacaoDados();
		ProgramacaoProducaoDAO progDAO = new ProgramacaoProducaoDAO();
		EventoDAO eventoDAO = new EventoDAO();

		String tokenTemp = null;

		try {
			dadosLogin = dadosDAO.findById(1);
		} catch (Exception e1) {
			logger.error("Falha ao obter ultimo registro de sincorniza\u00E7\u00E3o de dados");
			return 0;
		}

		try {
			DadosConfigRest dados = ConfigController.getConfiguration();
			// The token stored in record 1 is reused until validoAte passes, and is then refreshed
			// by a new login. The same pattern appears in baixarPendentes and baixarImagens.
			if (dadosLogin.getValidoAte().isBefore(LocalDateTime.now())) {
				tokenTemp = LoginController.loginRest(dados);
				dadosLogin.setTokenTemporario(tokenTemp);
				dadosDAO.update(dadosLogin);
			} else {
				tokenTemp = dadosLogin.getTokenTemporario();
			}

			// Failures in the trefilação resend are logged only and do not block event
			// synchronization.
			try {
				sincronizarTrefilacoesPendentes(tokenTemp);
			} catch (Exception e) {
				logger.error("Erro ao reenviar trefilações pendentes", e);
			}

			// Bloqueio global da programação
			ProgramacaoService progService = new ProgramacaoService();

			// Production events are withheld until the day's programação is confirmed as
			// synchronized.
			boolean ok = progService.garantirProgramacaoSincronizada(tokenTemp);
			if (!ok) {
				logger.warn("Programação do dia ainda não foi sincronizada. Bloqueando produção.");
				return 0; // não libera produção até hoje estar sincronizada
			}

		} catch (Exception e) {
			logger.error("Não é possível sincronizar produção: " + e.getMessage());
			return 0;
		}

		int sincronizadas = 0;

		try {
			// Obter eventos de produção que ainda não foram sincronizados
			List<Evento> eventosNaoSincronizados = eventoDAO.buscarEventosNaoSincronizados();

			if (eventosNaoSincronizados == null || eventosNaoSincronizados.size() == 0) {
				logger.info("Nenhum evento pendente para ser sincronizado");
				return 0;
			}

			ProgramacaoProducao programacaoAtual = null;
			LocalDate dataAtual = null;

			// Para cada evento, sincronizar com a programação do seu dia
			for (Evento eventoNaoSincronizado : eventosNaoSincronizados) {
				try {
					LocalDate dataEvento = eventoNaoSincronizado.getDtEvento().toLocalDate();

					// Obter a programação correta para a data do evento
					if (programacaoAtual == null || !dataEvento.equals(dataAtual)) {
						programacaoAtual = progDAO.findPorDia(dataEvento);
						dataAtual = dataEvento;
					}

					sincronizarEvento(eventoNaoSincronizado, programacaoAtual, tokenTemp);

					eventoNaoSincronizado.setSincronizado(true);
					eventoDAO.update(eventoNaoSincronizado);
					sincronizadas++;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			logger.error("Falha geral na sincronização de etiquetas", e);
		}

		return sincronizadas;
	}

	/**
	 * Sincroniza um único evento com o ERP
	 *
	 * @param evento      Evento a ser sincronizado
	 * @param programacao Programação de produção do dia do evento
	 * @param token       Token Temporário de comunicação com ERP
	 * @return resposta da finalização do armado com gestão de lote, ou null
	 * @throws Exception
	 */
	public static ProcessResponsePojo sincronizarEvento(Evento evento, ProgramacaoProducao programacao,
	                                                    String token) throws Exception {

		ProcessResponsePojo resultadoProcesso = null;

		EtiquetaProducao producao = evento.getProducao();
		
		StringBuilder msgErros = new StringBuilder("");
		// Verificar se é um apontamento de alteração de etiqueta mestre
		if (TipoEvento.REALOCACAO_MESTRE.nomeEvento.equals(evento.getTipoOcorrencia())) {
			if (evento.isSincronizado()) return null; // já aplicado
			if (evento.getProducao() != null) {
				EtiquetaProducao producaoAlterada = evento.getProducao();
				atualizaVinculoMestre(producaoAlterada.getMestre(), producaoAlterada.getIdEtiquetaBr(), token);
			}
			return null; // Sincronização concluída para este evento
		}

		// When this is true, the ERP receives the whole armado in one call. The separate
		// atribuição, MP, armado and per-label entry steps below are then skipped, so consumption
		// is never sent twice.
		boolean finalizarArmacaoComGestaoLote = deveFinalizarArmacaoComGestaoLote(producao);

		if (finalizarArmacaoComGestaoLote) {
			resultadoProcesso = sincronizarArmacaoComGestaoLote(evento, programacao, token);
		}

		// Sincronizar Atribuição de Etiqueta Inicial
		if (!finalizarArmacaoComGestaoLote && producao != null && producao.getAtribuicaoEtiquetaID() != null) {
			try {
				sincronizarAtribuicaoEtiqueta(evento, producao, programacao, token);
			} catch (Exception e) {
				msgErros.append(e.getMessage());
			}
		}

		// Sincronizar Operadores
		if (producao != null && evento.getOperadores() != null && evento.getOperadores().size() > 0) {
			sincronizarEventosOperadorProducao(producao, programacao, List.of(evento), token, msgErros);
		}

		// Sincronizar MPs
		if (!finalizarArmacaoComGestaoLote && evento.getMps() != null && evento.getMps().size() > 0) {
			sincronizarEventosMPProducao(producao, programacao, List.of(evento), token, msgErros);
		}

		// Sincronizar Armados
		if (!finalizarArmacaoComGestaoLote && evento.getArmados() != null && evento.getArmados().size() > 0) {
			sincronizarEventosArmado(producao, programacao, List.of(evento), token, msgErros);
		}

		// Eventos de operação sem produção vinculada
		if (producao == null) {
			sincronizarEventosOperacao(null, programacao, List.of(evento), token, msgErros);
		}

		// Apontamento de Etiqueta Entrada
		// Sincronizar Mestre
		if (producao != null && (!producao.getSincronizada() || 
				(producao.getArmadoPaiId() != null && producao.getArmadoPaiId().intValue() > 0))) {

			if (producao.getMestre() != null &&
					!producao.getMestre().isApontamentoEntrada() &&
					!producao.getMestre().isEtiquetaEntrada()  ) {
				if (gerarApontamentoEtiqueta(producao.getMestre().getIdEtiquetaBr(), programacao.getIdERP(),
						producao.getAtribuicaoEtiquetaID(), true, token, null, "IN", "EI", null )) {
					EtiquetaMestre mestre = producao.getMestre();
					mestre.setApontamentoEntrada(true);
					mestre.setEtiquetaEntrada(true);
					EtiquetaMestreDAO mestreDAO = new EtiquetaMestreDAO();
					mestreDAO.update(mestre);
				}
			}

			// Registrar o apontamento de etiqueta Auto
			if (!finalizarArmacaoComGestaoLote && ((!producao.isApontamentoEntrada() && !producao.isEtiquetaEntrada())
				|| (producao.getArmadoPaiId() != null && producao.getArmadoPaiId().intValue() > 0))) {

				Long mestreID = producao.getMestre() != null ? producao.getMestre().getIdEtiquetaBr() : null;

				int idPaiArmado = producao.getArmadoPaiId() == null ? 0 : producao.getArmadoPaiId().intValue();

				BigDecimal pesoApontamento = producao.getPeso();
				// Armado children are entered with the weight produced in this event. If the event
				// has no weight, the production's armado quantity is used instead of the label
				// weight.
				if (idPaiArmado > 0) {
					pesoApontamento = evento.getPesoProduzido() != null ? evento.getPesoProduzido() : producao.getQtdProdArmado();
				}

				if (gerarApontamentoEtiqueta(producao.getIdEtiquetaBr(), programacao.getIdERP(),
						producao.getAtribuicaoEtiquetaID(), false, token, mestreID, "IN", "EI", pesoApontamento )) {
					producao.setApontamentoEntrada(true);
					producao.setEtiquetaEntrada(true);
					EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();
					producaoDAO.update(producao);
				}
			}
		}

		// Errors from the sub-steps accumulate in msgErros, and any one of them makes the whole
		// event fail. The caller then leaves evento.sincronizado false, so the event is retried on
		// the next run. Sub-items already marked as synced are skipped on retry.
		if (msgErros != null && !msgErros.isEmpty()) {
			throw new Exception("Falha ao sincronizar eventos: " + msgErros.toString());
		} else if (finalizarArmacaoComGestaoLote) {
			// O ERP assumiu apontamentos e consumos do armado ao finalizar via service;
			// marca a própria produção como sincronizada.
			producao.setSincronizada(true);
			EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();
			producaoDAO.update(producao);
		}

		return resultadoProcesso;
	}

	/**
	 * Decide se o armado atual precisa passar pelo fluxo de finalização
	 * com gestão de lote.
	 *
	 * <p>Esse fluxo não substitui produções normais. Ele é ativado apenas quando
	 * a produção está marcada como armado e a gestão de lotes para armados está
	 * habilitada na configuração.</p>
	 *
	 * @param producao produção local que será sincronizada
	 * @return {@code true} quando a sincronização deve usar a finalização do armado
	 * @throws Exception quando a configuração local não puder ser lida
	 */
	private static boolean deveFinalizarArmacaoComGestaoLote(EtiquetaProducao producao) throws Exception {
		if (producao == null || !producao.getIsArmado()) {
			return false;
		}

		DadosConfigRest config = ConfigController.getConfiguration();
		if (!config.isModoArmado() || !config.isGerenciarLotesCertificadosArmado()) {
			return false;
		}

		// Só inicia o fluxo para armados que já possuem a decisão de lote
		// (instância de atributo informada ou geração de novo lote).
		boolean possuiDecisaoLote = producao.getIdASI() > 0 || producao.isGerarLote();
		if (!possuiDecisaoLote) {
			return false;
		}

		// Se uma tentativa anterior já aplicou os apontamentos iniciais, evita
		// repetir a finalização com gestão de lote.
		return !producao.isApontamentoEntrada() || !producao.isEtiquetaEntrada();
	}

	/**
	 * Envia uma produção armada completa para finalização no ERP.
	 *
	 * <p>Após o sucesso, os consumos do armado são marcados como sincronizados
	 * e não são reenviados separadamente.</p>
	 *
	 * @param evento evento finalizado no assistente
	 * @param programacao programação ativa da produção
	 * @param token token temporário de comunicação com o ERP
	 * @return resposta de negócio retornada pelo ERP
	 * @throws Exception quando o payload estiver incompleto ou o ERP rejeitar a operação
	 */
	private static ProcessResponsePojo sincronizarArmacaoComGestaoLote(Evento evento,
																		ProgramacaoProducao programacao,
																		String token) throws Exception {
		ArmacaoPayloadPojo payload = montarPayloadArmacao(evento, programacao);
		ArmacaoService service = new ArmacaoService();
		ProcessResponsePojo resultado = service.finalizarArmacao(payload, token);

		if (resultado == null) {
			throw new Exception("O processo de finalização do armado não retornou resultado");
		}
		if (resultado.isError()) {
			throw new Exception(resultado.getSummary());
		}

		marcarConsumosArmacaoSincronizados(evento);

		EtiquetaProducao producao = evento.getProducao();
		producao.setApontamentoEntrada(true);
		producao.setEtiquetaEntrada(true);
		EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();
		producaoDAO.update(producao);

		return resultado;
	}

	/**
	 * Monta o payload da finalização do armado a partir da produção e dos consumos
	 * associados ao evento.
	 *
	 * @param evento evento finalizado no assistente
	 * @param programacao programação ativa da produção
	 * @return payload da finalização do armado
	 * @throws Exception quando houver dados obrigatórios ausentes
	 */
	private static ArmacaoPayloadPojo montarPayloadArmacao(Evento evento,
																ProgramacaoProducao programacao) throws Exception {
		EtiquetaProducao producao = evento.getProducao();
		DadosConfigRest config = ConfigController.getConfiguration();
		validarDadosPayloadArmacao(evento, programacao, producao, config);

		ArmacaoPayloadPojo payload = new ArmacaoPayloadPojo();
		payload.AD_Org_ID = config.getOrganizacao();
		payload.M_Warehouse_ID = config.getArmazem();
		// Math.toIntExact throws ArithmeticException if an id exceeds the int range, instead of
		// silently truncating it.
		payload.Z_CED_ProgramacaoProducao_ID = Math.toIntExact(programacao.getIdERP());
		payload.Z_CED_ElementoPlanilhamento_ID = Math.toIntExact(producao.getElementoId());
		payload.COF_Label_ID = producao.getIdEtiquetaBr();
		payload.COF_LabelMestre_ID = producao.getMestre() != null
			? producao.getMestre().getIdEtiquetaBr().longValue()
			: 0L;
		payload.Z_CED_AtribuicaoEtiqueta_ID =
			Math.toIntExact(producao.getAtribuicaoEtiquetaID());
		payload.M_Product_ID = Math.toIntExact(producao.getProdutoId());
		payload.M_AttributeSetInstance_ID = producao.getIdASI();
		payload.Z_CED_RecursoUtlizado_ID = Math.toIntExact(evento.getMaquina());
		payload.gerarNovoLote = producao.isGerarLote();
		payload.CDI_Tipo = config.getTipoCorridaCertificadoArmado();
		payload.Weight = producao.getPeso();
		payload.Qty = producao.getQuantidade();
		// The production date is sent as epoch milliseconds, using the machine's default time
		// zone.
		payload.dataProducao = evento.getDtEvento()
			.atZone(ZoneId.systemDefault())
			.toInstant()
			.toEpochMilli();

		adicionarConsumosArmacao(payload, evento, producao);
		return payload;
	}

	/**
	 * Garante que todos os identificadores obrigatórios para criar um armado
	 * completo estejam preenchidos antes de montar o JSON.
	 *
	 * @param evento evento finalizado no assistente
	 * @param programacao programação ativa da produção
	 * @param producao produção conferida pelo operador
	 * @param config configurações locais
	 * @throws Exception com mensagem detalhada do dado ausente ou inválido
	 */
	private static void validarDadosPayloadArmacao(Evento evento,
													ProgramacaoProducao programacao,
													EtiquetaProducao producao,
													DadosConfigRest config)
		throws Exception {
		if (programacao == null || programacao.getIdERP() == null || programacao.getIdERP() <= 0) {
			throw new Exception("Programação de produção inválida para finalizar o armado");
		}
		if (producao.getElementoId() == null || producao.getElementoId() <= 0) {
			throw new Exception("Elemento planilhado não informado na produção armada");
		}
		if (producao.getIdEtiquetaBr() == null || producao.getIdEtiquetaBr() <= 0) {
			throw new Exception("Etiqueta do elemento armado não informada");
		}
		if (producao.getAtribuicaoEtiquetaID() == null || producao.getAtribuicaoEtiquetaID() <= 0) {
			throw new Exception("Atribuição da etiqueta não informada");
		}
		if (producao.getProdutoId() == null || producao.getProdutoId() <= 0) {
			throw new Exception("Produto do elemento armado não informado");
		}
		if (!producao.isGerarLote() && producao.getIdASI() <= 0) {
			throw new Exception("Instância de atributo não informada");
		}
		if (evento.getMaquina() == null || evento.getMaquina() <= 0) {
			throw new Exception("Recurso utilizado não informado");
		}
		if (producao.getPeso() == null || producao.getPeso().compareTo(BigDecimal.ZERO) <= 0) {
			throw new Exception("Peso produzido inválido");
		}
		if (producao.getQuantidade() == null || producao.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
			throw new Exception("Quantidade produzida inválida");
		}
		if (config.getTipoCorridaCertificadoArmado() == null
			|| config.getTipoCorridaCertificadoArmado().isBlank()) {
			throw new Exception("Tipo de Corrida para Certificados de Armado não configurado");
		}
	}

	/**
	 * Agrega por etiqueta os consumos das matérias-primas e dos armados.
	 *
	 * @param payload payload sendo montado
	 * @param evento evento com os consumos associados
	 * @param producao produção armada
	 * @throws Exception quando um consumo não possuir quantidade válida
	 */
	private static void adicionarConsumosArmacao(ArmacaoPayloadPojo payload,
												  Evento evento,
												  EtiquetaProducao producao) throws Exception {
		// LinkedHashMap keeps the first-seen order of the labels. merge sums repeated uses of one
		// label, for example 12.5 + 7.5 giving a single consumption of 20.0.
		Map<Long, BigDecimal> consumos = new LinkedHashMap<>();
		ProducaoMPDAO producaoMPDAO = new ProducaoMPDAO();

		if (evento.getMps() != null) {
			for (EventoMP eventoMP : evento.getMps()) {
				ProducaoMP consumo = producaoMPDAO.buscarPorProducaoEMp(producao, eventoMP.getMp());
				// An MP that has no stored consumption for this production is ignored. A missing
				// armado consumption, by contrast, is an error.
				if (consumo == null) {
					continue;
				}
				if (consumo.getPesoUtilizado() == null
					|| consumo.getPesoUtilizado().compareTo(BigDecimal.ZERO) <= 0) {
					throw new Exception("Peso de consumo inválido para a etiqueta "
						+ eventoMP.getMp().getIdEtiquetaBr());
				}
				Long etiquetaId = eventoMP.getMp().getIdEtiquetaBr();
				consumos.merge(etiquetaId, consumo.getPesoUtilizado(), BigDecimal::add);
			}
		}

		ProducaoArmadoMPDAO armadoMPDAO = new ProducaoArmadoMPDAO();
		if (evento.getArmados() != null) {
			for (EventoArmado eventoArmado : evento.getArmados()) {
				ProducaoArmadoMP consumo = armadoMPDAO.buscarPorProducaoEMp(producao,
					eventoArmado.getArmado());
				if (consumo == null
					|| consumo.getPesoUtilizado() == null
					|| consumo.getPesoUtilizado().compareTo(BigDecimal.ZERO) <= 0) {
					throw new Exception("Consumo inválido para a etiqueta armada "
						+ eventoArmado.getArmado().getIdEtiquetaBr());
				}
				Long etiquetaId = eventoArmado.getArmado().getIdEtiquetaBr();
				consumos.merge(etiquetaId, consumo.getPesoUtilizado(), BigDecimal::add);
			}
		}

		if (consumos.isEmpty()) {
			throw new Exception("Nenhum consumo foi encontrado para a produção armada");
		}
		for (Map.Entry<Long, BigDecimal> consumo : consumos.entrySet()) {
			payload.addConsumo(consumo.getKey(), consumo.getValue());
		}
	}

	/**
	 * Marca os eventos de MP e de armado usados na finalização como sincronizados.
	 *
	 * <p>Executa somente depois da resposta de sucesso do ERP.</p>
	 *
	 * @param evento evento finalizado no assistente
	 */
	private static void marcarConsumosArmacaoSincronizados(Evento evento) throws Exception {
		EventoMPDAO eventoMPDAO = new EventoMPDAO();
		if (evento.getMps() != null) {
			for (EventoMP eventoMP : evento.getMps()) {
				if (eventoMP.isSincronizado()) {
					continue;
				}
				eventoMP.setSincronizado(true);
				eventoMPDAO.update(eventoMP);
			}
		}

		EventoArmadoDAO eventoArmadoDAO = new EventoArmadoDAO();
		if (evento.getArmados() != null) {
			for (EventoArmado eventoArmado : evento.getArmados()) {
				if (eventoArmado.isSincronizado()) {
					continue;
				}
				eventoArmado.setSincronizado(true);
				eventoArmadoDAO.update(eventoArmado);
			}
		}
	}

	/**
	 * Gerar o apontamento de etiqueta (COF_LabelEntry) e atualizar status e
	 * vínculo com a mestre na etiqueta
	 *
	 * @param idEtiquetaBr              Numero da etiqueta BR
	 * @param programacaoProducao       ID da programacao de produção
	 * @param atribuicaoEtiqueta        ID da atribuição de etiqueta
	 * @param isMestre                  Informa se a etiqueta e mestre ou nao
	 * @param token                     Token Temporario de comunicação com ERP
	 * @param mestreID                  ID da etiqueta mestre a vincular
	 * @param statusEtiqueta            Novo status da etiqueta, ou null para não atualizar
	 * @param statusApontamentoEtiqueta Status do apontamento
	 * @param qty                       Quantidade apontada, opcional
	 * @return true se deu certo
	 */
	public static boolean gerarApontamentoEtiqueta(Long idEtiquetaBr, Long programacaoProducao,
	                                               Long atribuicaoEtiqueta, boolean isMestre, String token, Long mestreID, String statusEtiqueta, String statusApontamentoEtiqueta, BigDecimal qty )  throws Exception {

		if (idEtiquetaBr == null || idEtiquetaBr.longValue() <= 0) {
			throw new IllegalArgumentException("ID da etiqueta inválido");
		}

		String base = ConfigController.getConfiguration().getServidor() + "/api/v1/models";

		LabelEntryPojo entry = new LabelEntryPojo();
		entry.setEtiqueta(idEtiquetaBr);
		entry.setTableID(WebServiceRest.TABLE_ID_PROGRAMACAO_PRODUCAO);
		entry.setRecordID(programacaoProducao);

		// Only non-master entries are tied to the atribuição line. Master entries refer to the
		// programação alone.
		if (!isMestre) {
			entry.setTableLineId(WebServiceRest.TABLE_ID_ATRIBUICAO_ETIQUETA);
			entry.setRecordLineId(atribuicaoEtiqueta);
		}

		entry.setStatus(statusApontamentoEtiqueta);

		if (qty != null) {
			entry.setQty(qty);
		}

		Object respEntry = RequestService.doPost(
				base + "/COF_LabelEntry",
				entry,
				LabelEntryRetornoPojo.class,
				DefaultResponseError.class,
				token
		);
		// An error response throws an exception, so the method either returns true or throws and
		// never returns false.
		if (respEntry instanceof DefaultResponseError err) {
			throw new Exception("Falha ao criar LabelEntry EI: " + err.getDetail());
		}

		// Atualiza status e vinculo com mestre na label
		if (statusEtiqueta != null) {
			LabelUpdatePojo update = new LabelUpdatePojo();

			// The master link is sent only for non-master labels. This happens only when
			// statusEtiqueta is non-null.
			if (!isMestre && mestreID != null) {
				update.setEtiquetaMestreID(mestreID);
			}
			update.setStatus(statusEtiqueta);

			Object respUpdate = RequestService.doPut(
					base + "/COF_Label/" + idEtiquetaBr,
					update,
					LabelPojo.class,
					DefaultResponseError.class,
					token
			);

			if (respUpdate instanceof DefaultResponseError err) {
				throw new Exception("Falha ao atualizar status da etiqueta: " + err.getDetail());
			}
		}

		return true;

	}

	/**
	 * Atualiza o vínculo da etiqueta com a etiqueta mestre (0 remove o vínculo).
	 *
	 * @param mestre       Etiqueta mestre, ou null para desvincular
	 * @param idEtiquetaBr Numero da etiqueta BR
	 * @param token        Token Temporario de comunicação com ERP
	 * @return true se deu certo
	 */
	private static boolean atualizaVinculoMestre(EtiquetaMestre mestre,Long idEtiquetaBr , String token) throws Exception {
		String base = ConfigController.getConfiguration().getServidor() + "/api/v1/models";
		LabelUpdatePojo update = new LabelUpdatePojo();
		if (mestre != null) {
			update.setEtiquetaMestreID(mestre.getIdEtiquetaBr());
		} else {
			// Sending 0 as the master id clears the link in the ERP.
			update.setEtiquetaMestreID(0L);
		}
		Object respUpdate = RequestService.doPut(
				base + "/COF_Label/" + idEtiquetaBr,
				update,
				LabelPojo.class,
				DefaultResponseError.class,
				token
		);
		if (respUpdate instanceof DefaultResponseError err) {
			throw new Exception("Falha ao atualizar status da etiqueta: " + err.getDetail());
		}

		return true;
	}

	/**
	 * Sincroniza os eventos de operação com o ERP para cada operador
	 *
	 * @param producao            Etiqueta de producão
	 * @param programacaoProducao Informações de programação
	 * @param eventosOperacao     Eventos de operação
	 * @param tokenTemporario     Token Temporario
	 * @param erros               Acumulador das mensagens de erro
	 * @return true
	 */
	private static boolean sincronizarEventosOperacao(EtiquetaProducao producao,
	                                                  ProgramacaoProducao programacaoProducao, List<Evento> eventosOperacao, String tokenTemporario,
	                                                  StringBuilder erros) {
		EventoOperadorDAO operadorDAO = new EventoOperadorDAO();

		Long primeiroOperadorId = null;

		if (eventosOperacao != null) {
			for (Evento evento : eventosOperacao) {
				for (EventoOperador operador : evento.getOperadores()) {
					if (operador.isSincronizado()) {
						continue;
					}
					if (primeiroOperadorId == null && operador.getOperadorId() != null
							&& operador.getOperadorId() > 0) {
						primeiroOperadorId = operador.getOperadorId();
					}
					EventoOperacaoCreatePojo operacao = new EventoOperacaoCreatePojo();
					operacao.setProgramacaoProducao(programacaoProducao.getIdERP());
					operacao.setOperador(operador.getOperadorId());
					if (operador.getEvento().getObservacao() != null) {
						operacao.setDescricao(operador.getEvento().getObservacao());
					}

					LocalDateTime inicioEvento;
					inicioEvento = operador.getEvento().getInicioEvento();
					// Events without a start time are instantaneous, so both start and end are set
					// to dtEvento.
					if (inicioEvento == null) {
						inicioEvento = operador.getEvento().getDtEvento();
						operacao.setFimEvento(operador.getEvento().getDtEvento());
					} else {
						operacao.setFimEvento(operador.getEvento().getFimEvento());
					}

					operacao.setInicioEvento(inicioEvento);
					// Dynamic types are encoded as "<DINAMICO name>_<ERP id>". The ERP id is taken
					// from the part after the first underscore.
					if (operador.getEvento().getTipoOcorrencia().contains(TipoEvento.DINAMICO.nomeEvento)) {
						operacao.setTipoEvento(Long.valueOf(operador.getEvento().getTipoOcorrencia().split("_")[1]));
					} else {
						operacao.setTipoEvento(TipoEvento.fromNomeEvento(operador.getEvento().getTipoOcorrencia()).idEvento.longValue());
					}
					try {
						String urlEvento = ConfigController.getConfiguration().getServidor()
								+ "/api/v1/models/Z_CED_EventoOperacao";
						Object response;

						// Once an ERP id is known, later retries update the record with PUT
						// instead of creating a duplicate.
						if (operador.getEventoOperacaoIdERP() == null) {
							response = RequestService.doPost(urlEvento, operacao, EventoOperacaoPojo.class,
									DefaultResponseError.class, tokenTemporario);
						} else {
							response = RequestService.doPut(urlEvento + "/" + operador.getEventoOperacaoIdERP(), operacao,
									EventoOperacaoPojo.class, DefaultResponseError.class, tokenTemporario);
						}

						if (response instanceof DefaultResponseError erro) {
							String detalhe = erro.getDetail();
							erros.append("Falha ao sincronizar evento de operação");
							if (detalhe != null && !detalhe.isBlank()) {
								erros.append(": ").append(detalhe);
							}
							erros.append("; ");
							continue;
						}

						if (response == null) {
							erros.append("Falha ao sincronizar evento de operação: ERP não retornou resposta; ");
							continue;
						}

						if (operador.getEventoOperacaoIdERP() == null
								&& response instanceof EventoOperacaoPojo eventoERP) {
							operador.setEventoOperacaoIdERP(eventoERP.getId());
						}

						operador.setSincronizado(true);
						operadorDAO.update(operador);

					} catch (Exception e) {
						erros.append("Falha ao sincronizar evento de operação: ")
								.append(e.getMessage())
								.append("; ");
					}
				}
			}
		}
		return true;
	}


	/**
	 * Verificar os operadores de uma etiqueta de produção e enviar aos servidor a
	 * relação de etiqueta de atribuicao X operadores
	 *
	 * @param producao            Etiqueta de produção
	 * @param programacaoProducao Programação de produção
	 * @param eventos             Eventos
	 * @param tokenTemporario     Token temporário
	 * @param erros               Acumulador das mensagens de erro
	 * @return true
	 */
	private static boolean sincronizarEventosOperadorProducao(EtiquetaProducao producao, ProgramacaoProducao programacaoProducao, List<Evento> eventos, String tokenTemporario, StringBuilder erros) {
		// Obter operadores da produção
		if (producao.getAtribuicaoEtiquetaID() != null && producao.getAtribuicaoEtiquetaID() > 0) {
			EventoOperadorDAO operadorDAO = new EventoOperadorDAO();
			if (eventos != null) {
				for (Evento evento : eventos) {
					for (EventoOperador op : evento.getOperadores()) {
						// Se o operador ja foi sincronizado
						if (op.isSincronizado())
							continue;
						// Operadores Create Pojo
						EventoOperadorCreatePojo operador = new EventoOperadorCreatePojo();
						operador.setAtribuicaoEtiqueta(producao.getAtribuicaoEtiquetaID());
						operador.setOperador(op.getOperadorId());

						// dtEvento is local time, converted to UTC for the trailing Z.
						String dataFormatada = evento.getDtEvento().atZone(ZoneId.systemDefault())
								.withZoneSameInstant(ZoneOffset.UTC)
								.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));

						operador.setDataProducao(dataFormatada);
						try {
							Object response = RequestService.doPost(
									ConfigController.getConfiguration().getServidor()
											+ "/api/v1/models/Z_CED_Operador",
									operador, EventoOperadorPojo.class, DefaultResponseError.class, tokenTemporario);

							// If the ERP returns an error, the operator stays unsynced and the
							// error is added to erros.
							if (response != null && !(response instanceof DefaultResponseError)) {
								op.setSincronizado(true);
								operadorDAO.update(op);
							} else if (response instanceof DefaultResponseError error) {
								erros.append("Falha ao sincronizar operador: ").append(error.getDetail()).append("; ");
							}
						} catch (Exception e) {
							erros.append(e.getMessage());
						}
					}
				}
			}
		}
		return true;

	}

	/**
	 * Sincronizar os eventos de MP
	 *
	 * @param producao            Etiqueta de produção
	 * @param programacaoProducao Programação de produção
	 * @param eventos             Eventos
	 * @param tokenTemporario     Token temporário
	 * @param erros               Acumulador das mensagens de erro
	 */
	private static void sincronizarEventosMPProducao(EtiquetaProducao producao, ProgramacaoProducao programacaoProducao,
	                                                 List<Evento> eventos, String tokenTemporario, StringBuilder erros) {
		// Obter MPs da produção
		if (producao.getAtribuicaoEtiquetaID() != null && producao.getAtribuicaoEtiquetaID() > 0) {
			EventoMPDAO mpDAO = new EventoMPDAO();
			if (eventos != null) {
				for (Evento evento : eventos) {
					for (EventoMP mp : evento.getMps()) {
						// Se a MP já foi sincronizada
						if (mp.isSincronizado())
							continue;

						BigDecimal mpConsumida = mp.getPesoUtilizado() != null ? mp.getPesoUtilizado() : BigDecimal.ZERO;

						// Criar objeto de consumo
						ConsumoMPCreatePojo consumoMP = new ConsumoMPCreatePojo();
						consumoMP.setAtribuicaoEtiqueta(producao.getAtribuicaoEtiquetaID());
						consumoMP.setEtiquetaMP(mp.getMp().getIdEtiquetaBr());
						consumoMP.setConsumoMP(mpConsumida);

						try {
							Object response = RequestService.doPost(
									ConfigController.getConfiguration().getServidor()
											+ "/api/v1/models/Z_CED_ConsumoMP",
									consumoMP, ConsumoMPPojo.class, DefaultResponseError.class, tokenTemporario);

							if (response != null && !(response instanceof DefaultResponseError)) {
								mp.setSincronizado(true);
								mpDAO.update(mp);
							} else if (response instanceof DefaultResponseError error) {
								// Se a MP já foi sincronizada
								if (error.getDetail() != null && error.getDetail().contains("Z_CED_ConsumoMP_RegistroDuplicado")) {
									mp.setSincronizado(true);
									mpDAO.update(mp);
								} else {
									erros.append("Falha ao sincronizar consumo de MP: ").append(error.getDetail()).append("; ");
								}
							}
						} catch (Exception e) {
							erros.append(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Sincronizar os eventos de componentes armados
	 *
	 * @param producao            Etiqueta de produção
	 * @param programacaoProducao Programação de produção
	 * @param eventos             Eventos
	 * @param tokenTemporario     Token temporário
	 * @param erros               Acumulador das mensagens de erro
	 */
	private static void sincronizarEventosArmado(EtiquetaProducao producao, ProgramacaoProducao programacaoProducao, List<Evento> eventos, String tokenTemporario, StringBuilder erros) {
		// Obter armados da produção
		if (producao.getAtribuicaoEtiquetaID() != null && producao.getAtribuicaoEtiquetaID() > 0) {
			EventoArmadoDAO armadoDAO = new EventoArmadoDAO();
			if (eventos != null) {
				for (Evento evento : eventos) {
					for (EventoArmado armado : evento.getArmados()) {
						// Se o armado já foi sincronizado
						if (armado.isSincronizado())
							continue;

						// Peso utilizado
						ProducaoArmadoMPDAO armadoMPDAO = new ProducaoArmadoMPDAO();
						ProducaoArmadoMP consumo = armadoMPDAO.buscarPorProducaoEMp(producao, armado.getArmado());
						// If no stored consumption exists, zero is sent as the consumed weight.
						BigDecimal mpConsumida = consumo != null ? consumo.getPesoUtilizado() : BigDecimal.ZERO;

						// Criar objeto de consumo
						ConsumoMPCreatePojo consumoMP = new ConsumoMPCreatePojo();
						consumoMP.setAtribuicaoEtiqueta(producao.getAtribuicaoEtiquetaID());
						consumoMP.setEtiquetaMP(armado.getArmado().getIdEtiquetaBr());
						consumoMP.setConsumoMP(mpConsumida);

						try {
							Object response = RequestService.doPost(
									ConfigController.getConfiguration().getServidor()
											+ "/api/v1/models/Z_CED_ConsumoMP",
									consumoMP, ConsumoMPPojo.class, DefaultResponseError.class, tokenTemporario);

							if (response != null && !(response instanceof DefaultResponseError)) {
								armado.setSincronizado(true);
								armadoDAO.update(armado);
							} else if (response instanceof DefaultResponseError error) {
								// Se o consumo já foi registrado
								if (error.getDetail() != null && error.getDetail().contains("Z_CED_ConsumoMP_RegistroDuplicado")) {
									armado.setSincronizado(true);
									armadoDAO.update(armado);
								} else {
									erros.append("Falha ao sincronizar consumo de armado: ").append(error.getDetail()).append("; ");
								}
							}
						} catch (Exception e) {
							erros.append(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Atualizar no servidor a atribuição de etiqueta com o código da programação de produção e recurso
	 *
	 * @param evento              Evento que gerou a operação
	 * @param producao            Etiqueta de referência
	 * @param programacaoProducao Programação Produção
	 * @param tokenTemporario     Token Temporario
	 */
	private static void sincronizarAtribuicaoEtiqueta(Evento evento, EtiquetaProducao producao,
	                                                  ProgramacaoProducao programacaoProducao, String tokenTemporario) throws Exception {
		AtribuicaoEtiquetaCreatePojo atribuicaoEtiquetaPojo = new AtribuicaoEtiquetaCreatePojo();
		atribuicaoEtiquetaPojo.setProgramacaoProducao(programacaoProducao.getIdERP());
		atribuicaoEtiquetaPojo.setRecursoUtilizado(evento.getMaquina());

		// Any failure, an error response included, is rethrown with the label id.
		try {
			Object response = RequestService.doPut(ConfigController.getConfiguration().getServidor()
							+ "/api/v1/models/Z_CED_AtribuicaoEtiqueta/" + producao.getAtribuicaoEtiquetaID(),
					atribuicaoEtiquetaPojo, AtribuicaoEtiquetaPojo.class, DefaultResponseError.class,
					tokenTemporario);
			if (response instanceof DefaultResponseError error) {
				throw new Exception(error.getDetail());
			}

		} catch (Exception e) {
			throw new Exception("Falha ao atualizar atribuição de etiqueta a recurso e programação: "
					+ producao.getIdEtiquetaBr());
		}
	}

	/**
	 * Buscar etiquetas novas / alteradas no ERP e salvar localmente para serem
	 * apontadas
	 *
	 * @return Total de etiquetas salvas
	 */
	public static int baixarPendentes() throws Exception {
		EtiquetaMestreDAO mestreDAO = new EtiquetaMestreDAO();
		EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();
		EtiquetaMPDAO mpDAO = new EtiquetaMPDAO();
		SincronizarDadosDAO dadosDAO = new SincronizarDadosDAO();

		String tokenTemp = null;
		int count = 0;

		SincronizacaoDados dadosLogin;

		try {
			dadosLogin = dadosDAO.findById(1);
		} catch (Exception e1) {
			logger.error("Falha ao obter ultimo registro de sincorniza\u00E7\u00E3o de dados");
			return 0;
		}

		DadosConfigRest dados = ConfigController.getConfiguration();
		if (dadosLogin.getValidoAte().isBefore(LocalDateTime.now())) {
			tokenTemp = LoginController.loginRest(dados);
			dadosLogin.setTokenTemporario(tokenTemp);
			dadosDAO.update(dadosLogin);
		} else {
			tokenTemp = dadosLogin.getTokenTemporario();
		}

		if (dados != null) {
			try {
				sincronizarTiposEvento(dados, tokenTemp);
			} catch (Exception e) {
				logger.error("Falha ao sincronizar tipos de evento do ERP", e);
			}

			// Only labels created at or after the last successful sync are requested.
			String filtro = "?$filter=AD_Org_ID eq %s AND created ge %s ";

			filtro = filtro.formatted(dados.getOrganizacao(),
					dadosLogin.getLastSyncErp().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));

			Type type = new TypeToken<ModelPojo<LabelPojo>>() {
			}.getType();

			try {

				Long nanos = System.nanoTime();
				// The next watermark is taken before the request, so labels created during the
				// download are fetched by the next run.
				LocalDateTime inicioDownload = LocalDateTime.now();

				System.out.println("Baixando novas etiquetas...");
				Object response = RequestService.doGet(
						ConfigController.getConfiguration().getServidor() + "/api/v1/views/z_ced_rv_etiquetas" + filtro,
						type, DefaultResponseError.class, tokenTemp);

				nanos = System.nanoTime() - nanos;

				System.out.println("Download conclu\u00EDdo em " + nanos / 1000000 + " ms");

				if (response instanceof ModelPojo<?> model) {

					ModelPojo<LabelPojo> etiquetas = (ModelPojo<LabelPojo>) model;

					boolean sucesso = true;

					nanos = System.nanoTime();

					System.out.println("Salvando novas etiquetas...");

					for (LabelPojo pojo : etiquetas.records) {
						try {
							// Each record is stored as one of three kinds: a master label, a
							// production label (when it has a BVBS code and both a resource and a
							// romaneio), or an MP. Production labels that fail the resource or
							// romaneio check are neither saved nor counted.
							if (pojo.getCofIsEtiquetaMestre()) {

								EtiquetaMestre mestre = new EtiquetaMestre(pojo);
								// Master and MP labels that already exist are left unchanged but
								// still counted. Existing production labels are updated in place.
								if (mestreDAO.findByEtiquetaBr(mestre.getIdEtiquetaBr()) == null) {
									mestreDAO.save(mestre);
								}
								count++;

							} else if (pojo.getBvbs() != null && !pojo.getBvbs().isBlank()) {
								// Obter elemento planilhado
								if (pojo.getCOF_PP_Recursos_ID() != null && pojo.getCOF_PP_Recursos_ID() != 0) {
									ElementoPlanilhadoPojo elementoPojo = pojo.getElementoPlanilhado();
									if (elementoPojo.getZ_CED_Romaneio_ID() != null
											&& elementoPojo.getZ_CED_Romaneio_ID() != 0) {
										EtiquetaProducao producao = new EtiquetaProducao(pojo, elementoPojo);
										producao.setSyncStatus(SyncStatus.BAIXADA);
										EtiquetaProducao producaoEncontrada = null;

										if ((producaoEncontrada = producaoDAO
												.findByEtiquetaBr(producao.getIdEtiquetaBr())) == null) {
											producaoDAO.save(producao);
										} else {
											producaoEncontrada.atualizarCom(pojo, elementoPojo);
											producaoDAO.update(producaoEncontrada);
										}

										count++;
									}

								}

							} else {
								// Salvar MPs
								try {
									CorridaPojo responseMP = pojo.getCorrida();

									if (responseMP != null) {
										EtiquetaMP mp = new EtiquetaMP(responseMP,pojo);
										if (mpDAO.findByEtiquetaBr(pojo.getId()) == null) {
											mpDAO.save(mp);
										}
									}

									count++;
								} catch (RequestService.ExceptionResourceNotFound er) {
									er.printStackTrace();
								} catch (Exception e) {
									// Tratar outros erros
									throw new Exception(e.getMessage());
								}
							}

						} catch (Exception ex) {
							logger.error("Falha ao sincronizar etiqueta ERP " + pojo.getId(), ex);
							sucesso = false;
						}
					}

					// lastSyncErp advances only if every record saved. One failure makes the next
					// run download the same window again.
					if (sucesso) {
						
						// Baixar imagens
						baixarImagens();
						
						dadosLogin.setLastSyncErp(inicioDownload);
						dadosDAO.update(dadosLogin);
					}

					nanos = System.nanoTime() - nanos;

					System.out.println(count + " Salvos conclu\u00EDdo em " + nanos / 1000000 + " ms");

				}

			} catch (Exception e) {
				logger.error("Erro geral ao baixar pendentes", e);
			}

		} // fim rest info != null

		return count;

	}

	private static int sincronizarTiposEvento(DadosConfigRest dados, String tokenTemporario) throws Exception {
		String filtro = "?$filter=AD_Client_ID eq %s AND (AD_Org_ID eq 0 OR AD_Org_ID eq %s)"
				.formatted(dados.getEmpresa(), dados.getOrganizacao());

		Type type = new TypeToken<ModelPojo<TipoEventoPojo>>() {
		}.getType();

		Object response = RequestService.doGet(
				dados.getServidor() + "/api/v1/models/Z_CED_TipoEvento" + filtro,
				type, DefaultResponseError.class, tokenTemporario);

		if (!(response instanceof ModelPojo<?> model)) {
			throw new Exception("Resposta inválida ao consultar tipos de evento");
		}

		ModelPojo<TipoEventoPojo> tiposEventoResponse = (ModelPojo<TipoEventoPojo>) model;
		List<TipoEventoERP> tiposEvento = tiposEventoResponse.records == null
				? List.of()
				: tiposEventoResponse.records.stream()
						.filter(pojo -> pojo.getId() != null)
						.filter(pojo -> pojo.getNome() != null && !pojo.getNome().isBlank())
						.map(TipoEventoERP::new)
						.toList();

		// The local table of event types is replaced entirely by the filtered ERP list. An empty
		// response empties the table.
		new TipoEventoERPDAO().substituirTodos(tiposEvento);
		logger.info("Tipos de evento sincronizados: {}", tiposEvento.size());
		return tiposEvento.size();
	}

	/**
	 * Reenvia as trefilações pendentes gravadas localmente.
	 *
	 * <p>O envio é feito a partir do JSON completo persistido, preservando
	 * exatamente os dados originalmente informados.</p>
	 *
	 * @param token token temporário de comunicação com o ERP
	 * @return quantidade de trefilações reenviadas com sucesso
	 */
	public static int sincronizarTrefilacoesPendentes(String token) {
		TrefilacaoPendenteDAO dao = new TrefilacaoPendenteDAO();
		List<TrefilacaoPendente> pendentes;
		try {
			pendentes = dao.findPendentes();
		} catch (Exception e) {
			logger.error("Falha ao buscar trefilações pendentes", e);
			return 0;
		}
		if (pendentes == null || pendentes.isEmpty()) {
			return 0;
		}
		TrefilacaoService service = new TrefilacaoService();
		int enviadas = 0;
		for (TrefilacaoPendente pendente : pendentes) {
			try {
				ProcessResponsePojo resultado = service
						.executarTrefilacaoJson(pendente.getPayload(), token);
				// A null result counts as success.
				if (resultado != null && resultado.isError()) {
					registrarFalhaPendente(dao, pendente, resultado.getSummary());
					continue;
				}
				pendente.setSyncStatus("SINCRONIZADA");
				pendente.setErro(null);
				dao.update(pendente);
				enviadas++;
			} catch (Exception e) {
				logger.error("Falha ao reenviar trefilação pendente id=" + pendente.getId(), e);
				registrarFalhaPendente(dao, pendente, e.getMessage());
			}
		}
		return enviadas;
	}

	private static void registrarFalhaPendente(TrefilacaoPendenteDAO dao,
	                                            TrefilacaoPendente pendente,
	                                            String erro) {
		try {
			// A null attempt count starts at 0, so the first failure records 1. Errors while
			// saving the failure are swallowed.
			pendente.setTentativas((pendente.getTentativas() == null ? 0 : pendente.getTentativas()) + 1);
			pendente.setErro(erro);
			dao.update(pendente);
		} catch (Exception ignored) {
		}
	}

	public static int deletarEventosSincronizadosAntesDe(LocalDateTime limite) {
		EntityManager em = EntityManagerProvider.getEntityManager();
		EntityTransaction tx = em.getTransaction();

		try {
			tx.begin();

			em.createQuery("""
				    delete from EventoOperador eo
				    where eo.evento.id in (
				        select e.id
				        from Evento e
				        where e.sincronizado = :sincronizado
				          and (e.inicioEvento is null or e.fimEvento is not null)
				          and e.dtEvento <= :dtEvento
				    )
				""")
					.setParameter("sincronizado", true)
					.setParameter("dtEvento", limite)
					.executeUpdate();

			em.createQuery("""
				    delete from EventoMP emp
				    where emp.evento.id in (
				        select e.id
				        from Evento e
				        where e.sincronizado = :sincronizado
				          and (e.inicioEvento is null or e.fimEvento is not null)
				          and e.dtEvento <= :dtEvento
				    )
				""")
					.setParameter("sincronizado", true)
					.setParameter("dtEvento", limite)
					.executeUpdate();

			em.createQuery("""
				    delete from EventoArmado ea
				    where ea.evento.id in (
				        select e.id
				        from Evento e
				        where e.sincronizado = :sincronizado
				          and (e.inicioEvento is null or e.fimEvento is not null)
				          and e.dtEvento <= :dtEvento
				    )
				""")
					.setParameter("sincronizado", true)
					.setParameter("dtEvento", limite)
					.executeUpdate();

			int eventos = em.createQuery("""
				    delete from Evento e
				    where e.sincronizado = :sincronizado
				      and (e.inicioEvento is null or e.fimEvento is not null)
				      and e.dtEvento <= :dtEvento
				""")
					.setParameter("sincronizado", true)
					.setParameter("dtEvento", limite)
					.executeUpdate();

			// Consumption rows go before their EtiquetaProducao, and images are deleted last. The
			// image delete only drops images whose elementoId is no longer referenced by any
			// remaining production.
			em.createQuery("""
				    delete from ProducaoMP pm
				    where pm.producao.id in (
				        select p.id
				        from EtiquetaProducao p
				        where p.processada = false
				          and p.sincronizada = true
				          and p.dtLeitura <= :dtEvento
				    )
				""")
					.setParameter("dtEvento", limite)
					.executeUpdate();

			em.createQuery("""
				    delete from ProducaoArmadoMP pam
				    where pam.producao.id in (
				        select p.id
				        from EtiquetaProducao p
				        where p.processada = false
				          and p.sincronizada = true
				          and p.dtLeitura <= :dtEvento
				    )
				""")
					.setParameter("dtEvento", limite)
					.executeUpdate();

			em.createQuery("""
				    delete from EtiquetaProducao p
				    where p.processada = false
				      and p.sincronizada = true
				      and p.dtLeitura <= :dtEvento
				""")
					.setParameter("dtEvento", limite)
					.executeUpdate();

			em.createQuery("""
				    delete from ElementoImagem i
				    where not exists (
				        select 1
				        from EtiquetaProducao p
				        where p.elementoId = i.elementoId
				    )
				""")
					.executeUpdate();

			// Every delete runs in a single transaction. Any failure rolls all of them back and
			// rethrows, so the purge either applies completely or not at all.
			tx.commit();
			return eventos;

		} catch (Exception e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Baixar imagens das entidades CED (Desenho)
	 *
	 * @throws Exception
	 */
	public static void baixarImagens() throws Exception {
		SincronizarDadosDAO dadosDAO = new SincronizarDadosDAO();

		String tokenTemp = null;

		SincronizacaoDados dadosLogin;

		try {
			dadosLogin = dadosDAO.findById(1);
		} catch (Exception e1) {
			logger.error("Falha ao obter ultimo registro de sincorniza\u00E7\u00E3o de dados");
			return;
		}

		DadosConfigRest dados = ConfigController.getConfiguration();
		if (dadosLogin.getValidoAte().isBefore(LocalDateTime.now())) {
			tokenTemp = LoginController.loginRest(dados);
			dadosLogin.setTokenTemporario(tokenTemp);
			dadosDAO.update(dadosLogin);
		} else {
			tokenTemp = dadosLogin.getTokenTemporario();
		}

		if (dados != null) {
			String filtro = "?$filter=AD_Org_ID eq %s AND Updated ge %s ";

			filtro = filtro.formatted(dados.getOrganizacao(),
					dadosLogin.getLastSyncErp().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));

			Type type = new TypeToken<ModelPojo<ElementoImagemPojo>>() {
			}.getType();

			Object response = RequestService.doGet(
					ConfigController.getConfiguration().getServidor() + "/api/v1/views/z_ced_rv_desenhoelementobvbs"
							+ filtro,
					type, DefaultResponseError.class, tokenTemp);

			if (!(response instanceof ModelPojo<?> model)) {
				return;
			}

			ModelPojo<ElementoImagemPojo> imagens = (ModelPojo<ElementoImagemPojo>) model;
			ElementoImagemDAO dao = new ElementoImagemDAO();

			for (ElementoImagemPojo pojo : imagens.records) {
				// Records with element id 0 are skipped. An image that already exists locally is
				// never overwritten, even when the ERP reports it as updated.
				if (pojo.getZ_ced_elementoplanilhamento_id() == 0) continue;

				if (!dao.exists(pojo.getZ_ced_elementoplanilhamento_id())) {
					ElementoImagem imagem = new ElementoImagem();
					imagem.setElementoId(pojo.getZ_ced_elementoplanilhamento_id());
					imagem.setSvg(pojo.getEncode());
					dao.save(imagem);
				}
			}

		}
	}

}
