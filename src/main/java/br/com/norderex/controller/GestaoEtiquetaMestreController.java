/*
 * Manages the production labels linked to a master label. It loads a master by its label number,
 * reopens a closed master, lists its productions, and links or unlinks a production scanned by
 * label number. A master counts as closed only when its processada flag is Boolean TRUE. Linking
 * needs the master open and reopening needs it closed. Every link or unlink saves the production
 * through the production DAO and then records a REALOCACAO_MESTRE event; a failure to record that
 * event is only logged.
 */
package br.com.norderex.controller;

import br.com.norderex.dao.EtiquetaMestreDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.service.EventoService;
import br.com.norderex.util.TipoEvento;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller para lógica de negócios da Gestão de Etiqueta Mestre.
 * Gerencia etiquetas mestre de produção e seus relacionamentos.
 */
public class GestaoEtiquetaMestreController {
	private static final Logger logger = LogManager.getLogger(GestaoEtiquetaMestreController.class);

	private final EtiquetaMestreDAO mestreDAO = new EtiquetaMestreDAO();
	private final EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();

	/**
	 * Carregar etiqueta mestre pelo ID.
	 */
	public EtiquetaMestre carregarMestre(Long idEtiquetaBr) throws Exception {
		if (idEtiquetaBr == null) {
			throw new IllegalArgumentException("Etiqueta mestre não informada");
		}

		EtiquetaMestre mestre = mestreDAO.findByEtiquetaBr(idEtiquetaBr);
		if (mestre == null) {
			throw new Exception("Etiqueta mestre não encontrada");
		}

		return mestre;
	}

	/**
	 * Reabrir etiqueta mestre para adicionar novas produções.
	 */
	public void reabrirEtiquetaMestre(EtiquetaMestre mestre) throws Exception {
		if (mestre == null) {
			throw new IllegalArgumentException("Etiqueta mestre inválida");
		}

		// A null processada flag is treated as open, so reopening such a master throws.
		if (!Boolean.TRUE.equals(mestre.getProcessada())) {
			throw new Exception("Etiqueta mestre já está aberta");
		}

		mestre.setProcessada(false);
		mestreDAO.update(mestre);
	}

	/**
	 * Listar produções vinculadas à etiqueta mestre.
	 */
	public List<EtiquetaProducao> listarProducoesDaMestre(EtiquetaMestre mestre) {
		if (mestre == null) {
			throw new IllegalArgumentException("Etiqueta mestre não informada");
		}

		return producaoDAO.listarPorEtiquetaMestre(mestre);
	}

	/**
	 * Vincular nova etiqueta de produção à mestre.
	 */
	public void vincularProducao(String leituraEtiqueta, EtiquetaMestre mestre) throws Exception {
		if (mestre == null) {
			throw new Exception("Nenhuma etiqueta mestre carregada");
		}

		// This uses the same closed test as reopening, so a null or false flag lets the link go
		// ahead.
		if (Boolean.TRUE.equals(mestre.getProcessada())) {
			throw new Exception("Etiqueta mestre está fechada");
		}

		if (leituraEtiqueta == null || leituraEtiqueta.isBlank()) {
			throw new Exception("Informe a etiqueta de produção");
		}

		// The reading must be a plain decimal number. For example, "12A" makes Long.valueOf throw
		// NumberFormatException, which reaches the caller.
		EtiquetaProducao producao = producaoDAO.findByEtiquetaBr(Long.valueOf(leituraEtiqueta));
		if (producao == null) {
			throw new Exception("Etiqueta de produção não encontrada");
		}

		// Scanning a production that is already on this master unlinks it, while a production on
		// another master is refused rather than moved.
		if (producao.getMestre() != null) {
			if (producao.getMestre().equals(mestre)) {
				// Já vinculada a esta mestre: a leitura remove o vínculo
				removerProducaoDaMestre(producao);
				return;
			} else {
				throw new Exception("Produção já vinculada a outra etiqueta mestre");
			}
		}

		// Only unlinked productions reach here: the master reference is set, the production is
		// saved, and then the event is recorded.
		producao.setMestre(mestre);
		producaoDAO.update(producao);
		registrarEvento(producao);
	}

	/**
	 * Remover produção da etiqueta mestre.
	 */
	public void removerProducaoDaMestre(EtiquetaProducao producao) throws Exception {
		if (producao == null) {
			throw new IllegalArgumentException("Produção inválida");
		}

		if (producao.getMestre() == null) {
			throw new Exception("Produção não está vinculada a nenhuma etiqueta mestre");
		}

		producao.setMestre(null);
		producaoDAO.update(producao);
		registrarEvento(producao);
	}

	/**
	 * Registrar evento de realocação da mestre.
	 */
	private void registrarEvento(EtiquetaProducao producao) {
		// Exceptions from event registration are caught and logged, so the link or unlink already
		// saved by the DAO stays in place.
		try {
			EventoService.registrar(TipoEvento.REALOCACAO_MESTRE, producao, "REALOCAÇÃO MESTRE", null, null);
		} catch (Exception e) {
			logger.error("Erro inesperado", e);
		}
	}


}
