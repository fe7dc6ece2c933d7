/*
 * Ties EventoArmado to AbstractDAO and adds no queries of its own.
 */
package br.com.norderex.dao;

import br.com.norderex.model.EventoArmado;

public class EventoArmadoDAO extends AbstractDAO<EventoArmado> {   
    public EventoArmadoDAO() {
        super(EventoArmado.class);
    }

}
