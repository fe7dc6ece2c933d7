/*
 * Loads today's events for the machine stored under "maquina" in the current ZK session, so a
 * login that stored that attribute must have run first.
 */
package br.com.norderex.controller;

import br.com.norderex.dao.EventoDAO;
import br.com.norderex.model.Evento;
import br.com.norderex.view.ConfigWindow;

import java.util.List;

import org.zkoss.zk.ui.Sessions;

public class EventoController {
	private final EventoDAO dao = new EventoDAO();

	public List<Evento> carregarEventosHoje() {
		ConfigWindow.MaquinaConfig maq = (ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina");
		return dao.buscarEventosDoDia(maq.getIdRecurso());
	}
}
