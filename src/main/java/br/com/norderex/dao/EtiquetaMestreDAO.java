package br.com.norderex.dao;

import br.com.norderex.model.EtiquetaMestre;

import jakarta.persistence.EntityManager;

/**
 * DAO for master labels.
 */
public class EtiquetaMestreDAO extends AbstractDAO<EtiquetaMestre> {
    public EtiquetaMestreDAO() {
        super(EtiquetaMestre.class);
    }

    /**
     * The master currently open on the machine (the latest read), or null.
     */
    public EtiquetaMestre buscarMestreCarregada() {
        EntityManager em = em();
        try {
            // Several masters can be flagged as loaded; the latest read wins. The id breaks ties
            // between equal read times.
            return em.createQuery("select m from EtiquetaMestre m where m.carregada = true order by m.dtLeitura desc, m.id desc", EtiquetaMestre.class)
                    .setMaxResults(1)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
        } finally {
            em.close();
        }
    }
}
