/*
 * Looks up the ProducaoArmadoMP record that links one production to one armado, opening and
 * closing its own EntityManager per call.
 */
package br.com.norderex.dao;

import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.ProducaoArmadoMP;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProducaoArmadoMPDAO extends AbstractDAO<ProducaoArmadoMP> {
    private static final Logger logger = LogManager.getLogger(ProducaoArmadoMPDAO.class);   

    public ProducaoArmadoMPDAO() {
        super(ProducaoArmadoMP.class);
    }

    /**
     * Matches both associations by entity. A null result means either that no link exists or that
     * the query failed, since errors are logged and also return null.
     */
    public ProducaoArmadoMP buscarPorProducaoEMp(EtiquetaProducao producao, EtiquetaProducao armado) {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            TypedQuery<ProducaoArmadoMP> query = em.createQuery("""
                    select p
                    from ProducaoArmadoMP p
                    where p.producao = :producao
                      and p.armado = :armado
                    """, ProducaoArmadoMP.class);

            query.setParameter("producao", producao);
            query.setParameter("armado", armado);
            // Limiting to one row and reading a list avoids NoResultException and
            // NonUniqueResultException; with duplicates, which row is returned is not fixed,
            // because there is no ORDER BY.
            query.setMaxResults(1);

            List<ProducaoArmadoMP> result = query.getResultList();
            return result.isEmpty() ? null : result.get(0);

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            return null;
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

}
