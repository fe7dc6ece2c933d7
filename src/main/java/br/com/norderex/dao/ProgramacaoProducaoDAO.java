/*
 * Queries ProgramacaoProducao rows by calendar day, using a range from the start of the day to
 * LocalTime.MAX compared inclusively with between. Each method opens and closes its own
 * EntityManager. Any failure is turned into a checked Exception whose message names the operation,
 * with no cause attached.
 */
package br.com.norderex.dao;

import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.ProgramacaoProducao;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

public class ProgramacaoProducaoDAO extends AbstractDAO<ProgramacaoProducao> {    
    public ProgramacaoProducaoDAO() {
        super(ProgramacaoProducao.class);
    }

    /**
     * Returns true when at least one schedule has a dataProgramacao on the given day; the
     * parameter can be any date, not only today.
     */
    public boolean existeParaData(LocalDate now) throws Exception {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();
            LocalDateTime inicio = now.atStartOfDay();
            // For a day D, rows from D 00:00 through D 23:59:59.999999999 are counted.
            LocalDateTime fim = now.atTime(LocalTime.MAX);

            Long count = em.createQuery("""
                            select count(p)
                            from ProgramacaoProducao p
                            where p.dataProgramacao between :ini and :fim
                            """, Long.class)
                    .setParameter("ini", inicio)
                    .setParameter("fim", fim)
                    .getSingleResult();

            return count > 0;

        } catch (Exception e) {
            // Every failure, whatever its kind, surfaces as this single message with no cause
            // attached.
            throw new Exception("Falha ao buscar programação do dia");
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Returns the latest schedule of the day, or null.
     */
    public ProgramacaoProducao findPorDia(LocalDate dia) throws Exception {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            LocalDateTime inicio = dia.atStartOfDay();
            LocalDateTime fim = dia.atTime(LocalTime.MAX);

            // Ordering descending and keeping one row selects the latest dataProgramacao of that
            // day when there are several.
            List<ProgramacaoProducao> lista = em.createQuery("""
                            select p
                            from ProgramacaoProducao p
                            where p.dataProgramacao between :ini and :fim
                            order by p.dataProgramacao desc
                            """, ProgramacaoProducao.class)
                    .setParameter("ini", inicio)
                    .setParameter("fim", fim)
                    .setMaxResults(1)
                    .getResultList();

            return lista.isEmpty() ? null : lista.get(0);

        } catch (Exception e) {
            throw new Exception("Falha ao buscar programação do pedido da data: " + dia);
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }
}
