/*
 * Lists TrefilacaoPendente rows still waiting for synchronisation, using AbstractDAO's em() and
 * closing the EntityManager after the query.
 */
package br.com.norderex.dao;

import br.com.norderex.model.TrefilacaoPendente;

import jakarta.persistence.EntityManager;

import java.util.List;

public class TrefilacaoPendenteDAO extends AbstractDAO<TrefilacaoPendente> {     
    public TrefilacaoPendenteDAO() {
        super(TrefilacaoPendente.class);
    }

    /**
     * Compares syncStatus with the string literal "PENDENTE" and returns the matches in ascending
     * id order.
     */
    public List<TrefilacaoPendente> findPendentes() {
        EntityManager em = em();
        try {
            return em.createQuery(
                            "FROM TrefilacaoPendente t WHERE t.syncStatus = :status ORDER BY t.id ASC",
                            TrefilacaoPendente.class
                    )
                    .setParameter("status", "PENDENTE")
                    .getResultList();
        } finally {
            em.close();
        }
    }

}
