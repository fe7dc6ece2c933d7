/*
 * Ties EventoOperador to AbstractDAO and adds no queries of its own.
 */
package br.com.norderex.dao;

import br.com.norderex.model.EventoOperador;

public class EventoOperadorDAO extends AbstractDAO<EventoOperador> {    
    public EventoOperadorDAO() {
        super(EventoOperador.class);
    }

}
