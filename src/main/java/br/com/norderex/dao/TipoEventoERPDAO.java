package br.com.norderex.dao;

import br.com.norderex.model.TipoEventoERP;

import jakarta.persistence.EntityManager;

import java.util.List;

/**
 * DAO for the event types downloaded from the ERP.
 */
public class TipoEventoERPDAO extends AbstractDAO<TipoEventoERP> {
    public TipoEventoERPDAO() {
        super(TipoEventoERP.class);
    }

    /**
     * The active type with this ERP id, or null.
     */
    public TipoEventoERP findAtivoPorId(Long id) {
        // An inactive type is treated as if it did not exist.
        TipoEventoERP tipo = findPorId(id);
        return tipo != null && tipo.isActive() ? tipo : null;
    }

    /**
     * The type with this ERP id, active or not; null for a null id.
     */
    public TipoEventoERP findPorId(Long id) {
        // em.find throws IllegalArgumentException on a null key, so null is answered here.
        if (id == null) {
            return null;
        }
        EntityManager em = em();
        try {
            return em.find(TipoEventoERP.class, id);
        } finally {
            em.close();
        }
    }

    /**
     * Replaces the whole table with the given types in one transaction.
     */
    public void substituirTodos(List<TipoEventoERP> tipos) throws Exception {
        emTransacao(em -> {
            // The delete and the inserts share one transaction: if any persist fails, the old rows
            // stay. Duplicate ids in the list fail the whole replace. An empty list empties the
            // table.
            em.createQuery("delete from TipoEventoERP").executeUpdate();
            for (TipoEventoERP tipo : tipos) {
                em.persist(tipo);
            }
            return null;
        });
    }
}
