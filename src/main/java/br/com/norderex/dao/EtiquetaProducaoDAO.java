/*
 * Queries and updates EtiquetaProducao rows through EntityManagerProvider, opening a new
 * EntityManager per call and closing it in finally. Four of the five read methods log errors and
 * return an empty list. listarProcessadasPorEtiquetaMestre and atualizarDecisaoLoteArmado pass
 * failures on to the caller. buscarEtiquetasAtivas reads the machine from the current ZK session's
 * "maquina" attribute, so it only returns rows when called inside a ZK request that has that
 * attribute set. atualizarDecisaoLoteArmado changes a managed entity inside a transaction, so its
 * edits are written at commit without a merge.
 */
package br.com.norderex.dao;

import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.SyncStatus;
import br.com.norderex.view.ConfigWindow;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Sessions;

public class EtiquetaProducaoDAO extends AbstractDAO<EtiquetaProducao> {
    private static final Logger logger = LogManager.getLogger(EtiquetaProducaoDAO.class);

    public EtiquetaProducaoDAO() {
        super(EtiquetaProducao.class);
    }

    /**
     * Filters by the session machine's recurso, and optionally by read date and sync status. For
     * BAIXADA the date range is ignored, so every BAIXADA row of that recurso comes back.
     */
    public List<EtiquetaProducao> buscarEtiquetasAtivas(LocalDateTime dataDe, LocalDateTime dataAte, SyncStatus status) {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            StringBuilder jpql = new StringBuilder("""
                    select e
                    from EtiquetaProducao e
                    where 1=1 and e.recursoId=:recursoId
                    """
            );
            // The same BAIXADA test guards both the clause here and the parameter binding below.
            // They must stay in step, because an unbound or unknown parameter makes the query
            // fail, and the method then returns an empty list.
            if (!SyncStatus.BAIXADA.equals(status)) {
                if (dataDe != null) jpql.append(" and e.dtLeitura >= :dataDe ");
                if (dataAte != null) jpql.append(" and e.dtLeitura <= :dataAte ");
            }

            // A null status drops the status filter, so rows in any status within the date range
            // are returned.
            if (status != null) jpql.append(" and e.syncStatus = :syncStatus");

            jpql.append(" order by e.mestre DESC ");

            TypedQuery<EtiquetaProducao> query =
                    em.createQuery(jpql.toString(), EtiquetaProducao.class);

            // If there is no current ZK session or no "maquina" attribute, the resulting exception
            // is caught below and an empty list is returned.
            ConfigWindow.MaquinaConfig maquinaConfig = (ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina");
            query.setParameter("recursoId", maquinaConfig.getIdRecurso());
            if (!SyncStatus.BAIXADA.equals(status)) {
                if (dataDe != null) {
                    // Widens dataDe to the start of its day, so a value at 14:30 becomes 00:00 of
                    // that day and the whole day is included.
                    LocalDateTime inicioDia = dataDe.toLocalDate().atStartOfDay();
                    query.setParameter("dataDe", inicioDia);
                }

                if (dataAte != null) {
                    // Widens dataAte to LocalTime.MAX (23:59:59.999999999) of its day, so the
                    // upper bound covers the full day.
                    LocalDateTime fimDia = dataAte.toLocalDate().atTime(LocalTime.MAX);
                    query.setParameter("dataAte", fimDia);
                }
            }

            if (status != null) query.setParameter("syncStatus", status);

            return query.getResultList();

        } catch (Exception e) {
            // Any failure, including a missing session machine, is logged and becomes an immutable
            // empty list, so the caller sees the same result as for no matches.
            logger.error("Erro inesperado", e);
            return List.of();
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Selects rows still flagged as not synchronised whose syncStatus is already SINCRONIZADAAPI;
     * both conditions must hold.
     */
    public List<EtiquetaProducao> buscarProducoesNaoSincronizadas() {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            StringBuilder jpql = new StringBuilder("""
                    select e
                    from EtiquetaProducao e
                    where e.sincronizada = false and e.syncStatus =:syncStatus
                    """
            );

            TypedQuery<EtiquetaProducao> query =
                    em.createQuery(jpql.toString(), EtiquetaProducao.class);

            query.setParameter("syncStatus", SyncStatus.SINCRONIZADAAPI);

            return query.getResultList();

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            return List.of();
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Returns all productions of one mestre, oldest read first; errors give an empty list.
     */
    public List<EtiquetaProducao> listarPorEtiquetaMestre(EtiquetaMestre mestre) {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            String jpql = """
                    select e
                    from EtiquetaProducao e
                    where e.mestre = :mestre
                    order by e.dtLeitura asc
                    """;

            TypedQuery<EtiquetaProducao> query =
                    em.createQuery(jpql, EtiquetaProducao.class);

            query.setParameter("mestre", mestre);

            return query.getResultList();

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            return List.of();
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Same query as listarPorEtiquetaMestre, limited to processada rows; failures are wrapped in a
     * checked Exception with the cause attached instead of becoming an empty list.
     */
    public List<EtiquetaProducao> listarProcessadasPorEtiquetaMestre(EtiquetaMestre mestre) throws Exception {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            String jpql = """
                    	select e
                    	from EtiquetaProducao e
                    	where e.mestre = :mestre and e.processada = true
                    	order by e.dtLeitura asc
                    """;

            TypedQuery<EtiquetaProducao> query =
                    em.createQuery(jpql, EtiquetaProducao.class);

            query.setParameter("mestre", mestre);

            return query.getResultList();

        } catch (Exception e) {
            logger.error("Falha ao consultar as produções da etiqueta mestre", e);
            throw new Exception("Falha ao consultar as produções da etiqueta mestre", e);
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    public void atualizarDecisaoLoteArmado(Long producaoId, int idASI, boolean gerarLote) throws Exception {
        // A null id is rejected before any EntityManager is opened.
        if (producaoId == null) throw new IllegalArgumentException("Produção de armado não informada");

        EntityManager em = null;
        EntityTransaction tx = null;
        try {
            em = EntityManagerProvider.getEntityManager();
            tx = em.getTransaction();
            tx.begin();

            // find returns a managed entity, so the two setters below are written at commit. A
            // missing row throws inside the try, which rolls back the still-empty transaction.
            EtiquetaProducao producao = em.find(EtiquetaProducao.class, producaoId);
            if (producao == null) throw new IllegalStateException("Produção de armado não encontrada no banco local");

            producao.setIdASI(idASI);
            producao.setGerarLote(gerarLote);

            tx.commit();
        } catch (Exception e) {
            // tx stays null if getEntityManager or getTransaction failed, hence the null check
            // before rollback.
            if (tx != null && tx.isActive()) tx.rollback();
            throw e;
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Children point to the parent through armadoPaiId, which holds the parent's elementoId, not
     * its primary key.
     */
    public Collection<? extends EtiquetaProducao> buscarElementosArmadosFilhos(EtiquetaProducao armadoPAI) {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            String jpql = """
                    select e
                    from EtiquetaProducao e
                    where e.armadoPaiId = :armadoPai
                    """;

            TypedQuery<EtiquetaProducao> query =
                    em.createQuery(jpql, EtiquetaProducao.class);

            // A null armadoPAI throws here; the error is logged and an empty list is returned.
            query.setParameter("armadoPai", armadoPAI.getElementoId());

            return query.getResultList();

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            return List.of();
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

}
