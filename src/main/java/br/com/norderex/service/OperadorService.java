/*
 * Looks up an operator by id in the ERP's AD_User REST model and maps it to an Operador. An error
 * body surfaces its detail in the thrown exception. Any other response type raises a generic
 * failure.
 */
package br.com.norderex.service;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.model.Operador;
import br.com.norderex.pojo.OperadorPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.pojo.DefaultResponseError;

public class OperadorService {

	public static Operador getOperador(Long adUserId) throws Exception {
		Object response = RequestService.doGet(
				ConfigController.getConfiguration().getServidor() + "/api/v1/models/AD_User/" + adUserId,
				OperadorPojo.class, DefaultResponseError.class, null);

		if (response instanceof OperadorPojo) {
			OperadorPojo operadorPojo = (OperadorPojo) response;
			return new Operador(operadorPojo.getId(), operadorPojo.getNome());
		}

		if (response instanceof DefaultResponseError) {
			throw new Exception("Falha ao consultar operador no ERP: "
					+ ((DefaultResponseError) response).getDetail());
		}

		throw new Exception("Falha ao buscar operador");
	}
}
