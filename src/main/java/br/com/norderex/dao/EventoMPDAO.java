/*
 * Ties EventoMP to AbstractDAO and adds no queries of its own.
 */
package br.com.norderex.dao;

import br.com.norderex.model.EventoMP;

public class EventoMPDAO extends AbstractDAO<EventoMP> {    
    public EventoMPDAO() {
        super(EventoMP.class);
    }

}
