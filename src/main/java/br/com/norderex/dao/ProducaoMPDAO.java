package br.com.norderex.dao;

import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.ProducaoMP;

import jakarta.persistence.EntityManager;

/**
 * DAO for the raw material consumed by each production label.
 */
public class ProducaoMPDAO extends AbstractDAO<ProducaoMP> {
    public ProducaoMPDAO() {
        super(ProducaoMP.class);
    }

    /**
     * The consumption row of this label and coil, or null.
     */
    public ProducaoMP buscarPorProducaoEMp(EtiquetaProducao producao, EtiquetaMP mp) throws Exception {
        EntityManager em = em();
        try {
            // Entity parameters are matched by id, so both must already be persisted. If several
            // rows match, the first is returned.
            return em.createQuery("select p from ProducaoMP p where p.producao = :producao and p.mp = :mp", ProducaoMP.class)
                    .setParameter("producao", producao)
                    .setParameter("mp", mp)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
        } finally {
            em.close();
        }
    }

    /**
     * Clears the coil's local consumption, once its balance has been read from the ERP.
     */
    public void deletarPorMP(EtiquetaMP mp) {
        // A bulk delete skips the persistence context. Producoes lists and pesoUtilizado on
        // EtiquetaMP instances already loaded keep their old values until reloaded.
        emTransacao(em -> em.createQuery("delete from ProducaoMP p where p.mp.id = :mpId")
                .setParameter("mpId", mp.getId())
                .executeUpdate());
    }
}
