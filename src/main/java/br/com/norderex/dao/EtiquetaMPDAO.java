package br.com.norderex.dao;

import br.com.norderex.model.EtiquetaMP;

import jakarta.persistence.EntityManager;

import java.util.List;

/**
 * DAO for raw-material labels.
 */
public class EtiquetaMPDAO extends AbstractDAO<EtiquetaMP> {
    public EtiquetaMPDAO() {
        super(EtiquetaMP.class);
    }

    /**
     * Coils loaded on the machine, so the spools come back after a restart.
     */
    public List<EtiquetaMP> buscarMPsCarregadas() {
        EntityManager em = em();
        try {
            // Sorting by id keeps the restore order the same on every restart.
            return em.createQuery("select m from EtiquetaMP m where m.carregada = true order by m.id", EtiquetaMP.class)
                    .getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * A null active flag counts as active.
     */
    public List<EtiquetaMP> findAtivas() throws Exception {
        EntityManager em = em();
        try {
            // The null case needs its own test because in SQL a null never equals true.
            return em.createQuery("select m from EtiquetaMP m where m.active is null or m.active = true", EtiquetaMP.class)
                    .getResultList();
        } finally {
            em.close();
        }
    }
}
