package br.com.norderex.dao;

import br.com.norderex.db.EntityManagerProvider;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base DAO: each call opens its own EntityManager and, for writes, its own transaction. The label
 * finders expect the entity to have idEtiquetaBr, chaveBusca and (for production labels)
 * elementoId.
 */
public abstract class AbstractDAO<T> implements IDataBaseDAO<T> {
    /**
     * Used only by emTransacao; read methods pass their exceptions up without logging.
     */
    private static final Logger logger = LogManager.getLogger(AbstractDAO.class);

    private final Class<T> entityClass;

    protected AbstractDAO(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * A new EntityManager; the caller closes it.
     */
    protected EntityManager em() {
        return EntityManagerProvider.getEntityManager();
    }

    @Override
    public T findById(Integer id) throws Exception {
        EntityManager em = em();
        try {
            // findById takes an Integer, but JPA's find rejects a key whose type differs from the
            // id type, so Long ids get a widened key.
            Class<?> tipoId = em.getMetamodel().entity(entityClass).getIdType().getJavaType();
            Object chave = Long.class.equals(tipoId) ? Long.valueOf(id) : id;
            return em.find(entityClass, chave);
        } finally {
            em.close();
        }
    }

    @Override
    public List<T> findAll() throws Exception {
        EntityManager em = em();
        try {
            // This is the HQL short form with no select clause; Hibernate accepts it.
            return em.createQuery("from " + entityClass.getSimpleName(), entityClass).getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * persist, so the given instance receives its generated id.
     */
    @Override
    public void save(T entity) throws Exception {
        emTransacao(em -> {
            em.persist(entity);
            return null;
        });
    }

    /**
     * Returns the managed copy from merge.
     */
    @Override
    public T update(T entity) throws Exception {
        return emTransacao(em -> em.merge(entity));
    }

    @Override
    public void delete(T entity) throws Exception {
        emTransacao(em -> {
            // remove only takes a managed instance. Each call has a fresh EntityManager, so a
            // passed entity is usually detached and is merged here first.
            em.remove(em.contains(entity) ? entity : em.merge(entity));
            return null;
        });
    }

    /**
     * Runs the work in its own EntityManager and transaction; on failure it logs, rolls back and
     * rethrows.
     */
    protected <R> R emTransacao(Function<EntityManager, R> trabalho) {
        EntityManager em = em();
        try {
            em.getTransaction().begin();
            R resultado = trabalho.apply(em);
            em.getTransaction().commit();
            return resultado;
        } catch (RuntimeException e) {
            logger.error("Erro inesperado", e);
            // The transaction may no longer be active, for example when begin failed or commit
            // already ended it. Rolling back then would throw and hide the first error.
            if (em.getTransaction().isActive()) em.getTransaction().rollback();
            throw e;
        } finally {
            em.close();
        }
    }

    /**
     * The label with this ERP id, or null.
     */
    public T findByEtiquetaBr(Long idEtiquetaBr) {
        EntityManager em = em();
        try {
            // idEtiquetaBr is unique on the label tables, so there is at most one match.
            return em.createQuery("select e from " + entityClass.getSimpleName() + " e where e.idEtiquetaBr = :id", entityClass)
                    .setParameter("id", idEtiquetaBr)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
        } finally {
            em.close();
        }
    }

    /**
     * The first label with this search key (EL…, ME…, MP…), or null; the key is not unique.
     */
    public T findByEtiquetaBrChaveBusca(String chaveBusca) throws Exception {
        EntityManager em = em();
        try {
            return em.createQuery("select e from " + entityClass.getSimpleName() + " e where e.chaveBusca = :chave", entityClass)
                    .setParameter("chave", chaveBusca)
                    .setMaxResults(1)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
        } finally {
            em.close();
        }
    }

    /**
     * Every label of the element; an empty list when there is none.
     */
    public List<T> findByElemento(Long elementoId) {
        EntityManager em = em();
        try {
            // The results are detached once the EntityManager closes, so their lazy associations
            // cannot load afterwards.
            return em.createQuery("select e from " + entityClass.getSimpleName() + " e where e.elementoId = :elementoId", entityClass)
                    .setParameter("elementoId", elementoId)
                    .getResultList();
        } finally {
            em.close();
        }
    }
}
