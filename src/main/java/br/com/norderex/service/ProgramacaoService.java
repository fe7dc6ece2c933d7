/*
 * Makes sure today's production schedule row has been sent to the ERP. A row already flagged
 * synchronized returns true without any request. Otherwise it posts to the ERP, and on success
 * persists the returned id with the synchronized flag. It returns false so the caller can retry
 * later.
 */
package br.com.norderex.service;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.dao.ProgramacaoProducaoDAO;
import br.com.norderex.model.ProgramacaoProducao;
import br.com.norderex.pojo.ProgramacaoProducaoPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.pojo.DefaultResponseError;

import java.time.LocalDate;

public class ProgramacaoService {

	private final ProgramacaoProducaoDAO programacaoDao = new ProgramacaoProducaoDAO();

	public boolean garantirProgramacaoSincronizada(String token) throws Exception {

		ProgramacaoProducao hoje = programacaoDao.findPorDia(LocalDate.now());

		// The row is created by EventoService.registrarOperadorManual, so its absence here is
		// treated as an error rather than created on demand.
		if (hoje == null) {
			// se não existe → algo está errado
			throw new Exception("Programação de produção do dia não foi criada");
		}

		if (hoje.isSincronizado()) {
			return true; // já sincronizada hoje
		}

		// tenta sincronizar hoje
		boolean ok = enviarParaERP(hoje, token);

		if (ok) {
			hoje.setSincronizado(true);
			// Also saves the idERP that enviarParaERP stored on the row.
			programacaoDao.update(hoje);
			return true;
		}

		return false;
	}

	/**
	 * Success means the response parsed as ProgramacaoProducaoPojo; its id is copied onto p. An
	 * error body or any other response gives false without throwing.
	 */
	private boolean enviarParaERP(ProgramacaoProducao p, String token) throws Exception {
		ProgramacaoProducaoPojo programacaoProducao = new ProgramacaoProducaoPojo();
		Object response = RequestService.doPost(
				ConfigController.getConfiguration().getServidor() + "/api/v1/models/Z_CED_ProgramacaoProducao",
				programacaoProducao, ProgramacaoProducaoPojo.class, DefaultResponseError.class, token);

		if (response instanceof ProgramacaoProducaoPojo) {
			ProgramacaoProducaoPojo programacaoPojo = (ProgramacaoProducaoPojo) response;
			p.setIdERP(programacaoPojo.getId());
			return true;
		}

		return false;
	}
}
