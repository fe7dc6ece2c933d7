/*
 * Implements IDataBaseDAO directly for SincronizacaoDados, the record of the last data
 * synchronisation, instead of extending AbstractDAO. findById, save and update each take an
 * EntityManager from EntityManagerProvider, run one operation and close it in finally. Any failure
 * is logged and rethrown as a checked Exception without its cause.
 */
package br.com.norderex.dao;

import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.SincronizacaoDados;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SincronizarDadosDAO implements IDataBaseDAO<SincronizacaoDados> {
    private static final Logger logger = LogManager.getLogger(SincronizarDadosDAO.class);
  
    @Override
    public SincronizacaoDados findById(Integer id) throws Exception {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            // find returns null when no row has that id; only exceptions reach the catch.
            return em.find(SincronizacaoDados.class, id);

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            throw new Exception("Falha ao buscar registro de última Sincronização de Dados ID:" + id);
        } finally {
            em.close();
        }
    }

    @Override
    public List<SincronizacaoDados> findAll() throws Exception {
        return null;
    }

    @Override
    public void save(SincronizacaoDados entity) throws Exception {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            em.getTransaction().begin();
            // persist inside begin and commit inserts the new entity when the transaction commits.
            em.persist(entity);
            em.getTransaction().commit();

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            // Rolls back the transaction begun above before rethrowing; the original cause appears
            // only in the logged exception.
            em.getTransaction().rollback();
            throw new Exception("Falha ao salvar Etiqueta");
        } finally {
            em.close();
        }
    }

    @Override
    public SincronizacaoDados update(SincronizacaoDados entity) throws Exception {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            em.getTransaction().begin();
            // merge returns a separate instance that holds the saved state; it is detached once
            // the EntityManager closes, and it is what the caller gets back.
            SincronizacaoDados dados = em.merge(entity);
            em.getTransaction().commit();
            return dados;

        } catch (Exception e) {
            logger.error("Erro inesperado", e);
            em.getTransaction().rollback();
            throw new Exception("Falha ao atualizar Etiqueta");
        } finally {
            em.close();
        }
    }

    @Override
    public void delete(SincronizacaoDados entity) throws Exception {

    }

}
