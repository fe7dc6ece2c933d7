/*
 * Reads, checks and deletes ElementoImagem rows by elementoId, on top of AbstractDAO, which
 * receives the entity class in the constructor and supplies an EntityManager through em(). Each
 * method gets its own EntityManager and closes it in finally, so any entity returned is detached.
 * The lookup gives the first match or null, the existence check counts matches, and the delete
 * removes all matches in one transaction.
 */
package br.com.norderex.dao;

import br.com.norderex.model.ElementoImagem;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

public class ElementoImagemDAO extends AbstractDAO<ElementoImagem> {   
    public ElementoImagemDAO() {
        super(ElementoImagem.class);
    }

    public ElementoImagem findByElementoId(Long elementoId) {
        EntityManager em = em();
        try {
            // getResultStream().findFirst() yields null instead of throwing when no row matches;
            // when several rows share an elementoId, which one is returned is not fixed, since the
            // query has no ORDER BY.
            return em.createQuery(
                            "FROM ElementoImagem e WHERE e.elementoId = :elementoId",
                            ElementoImagem.class
                    )
                    .setParameter("elementoId", elementoId)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
        } finally {
            em.close();
        }
    }

    public boolean exists(Long elementoId) {
        EntityManager em = em();
        try {
            Long count = em.createQuery(
                            "SELECT COUNT(e) FROM ElementoImagem e WHERE e.elementoId = :elementoId",
                            Long.class
                    )
                    .setParameter("elementoId", elementoId)
                    .getSingleResult();

            // COUNT returns a Long that is 0 when nothing matches, so getSingleResult does not
            // throw for an unknown elementoId.
            return count > 0;
        } finally {
            em.close();
        }
    }

    public void deleteByElementoId(Long elementoId) throws Exception {
        EntityManager em = em();
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            // The bulk JPQL DELETE runs directly against the database and skips entity lifecycle
            // and cascades; it needs the transaction begun just above.
            em.createQuery("DELETE FROM ElementoImagem e WHERE e.elementoId = :elementoId")
                    .setParameter("elementoId", elementoId)
                    .executeUpdate();
            tx.commit();
        } catch (Exception e) {
            // Rolls back only while the transaction is still open, for example when executeUpdate
            // failed, and then rethrows the original exception unchanged.
            if (tx.isActive()) tx.rollback();
            throw e;
        } finally {
            em.close();
        }
    }

}
