/*
 * Deletes a master label or a production label, together with its raw-material consumption rows,
 * inside one transaction, and refuses anything already synchronized. Each path reloads the entity
 * by id, checks the synchronized flag, removes its ProducaoMP rows, then removes the entity
 * itself. Because the whole delete shares one transaction, a master with even one synchronized
 * production keeps all of its productions.
 */
package br.com.norderex.service;

import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.ProducaoMP;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

public class HistoricoService {

	/**
	 * Never returns false: success gives true and every failure throws a RuntimeException wrapping
	 * the cause. Unsupported types and a null argument also throw, because instanceof is false for
	 * null.
	 */
	public static boolean deletarEtiquetaTransacional(Object obj) {

		EntityManager em = EntityManagerProvider.getEntityManager();
		EntityTransaction tx = em.getTransaction();

		try {
			tx.begin();

			if (obj instanceof EtiquetaMestre) {
				deletarMestre(em, (EtiquetaMestre) obj);
			} else if (obj instanceof EtiquetaProducao) {
				deletarProducao(em, (EtiquetaProducao) obj);
			} else {
				throw new IllegalArgumentException("Tipo inválido para exclusão");
			}

			tx.commit();
			return true;

		} catch (Exception e) {

			if (tx.isActive())
				tx.rollback();

			throw new RuntimeException("Falha ao excluir etiqueta", e);

		} finally {
			em.close();
		}
	}

	/* ================= MESTRE ================= */

	private static void deletarMestre(EntityManager em, EtiquetaMestre mestre) {

		EtiquetaMestre mestreDb = em.find(EtiquetaMestre.class, mestre.getId());

		if (mestreDb == null) {
			throw new IllegalStateException("Mestre não encontrado");
		}

		// valida a sincronização de cada produção antes de excluí-la
		for (EtiquetaProducao producao : mestreDb.getProducoes()) {

			if (producao.getSincronizada()) {
				throw new IllegalStateException("Produção sincronizada não pode ser excluída: "
						+ producao.getIdEtiquetaBr());
			}

			// Consumption rows go before their production, and productions go before the master.
			ajustarMateriaPrima(em, producao);

			em.remove(producao);
		}

		em.remove(mestreDb);
	}

	/* ================= PRODUÇÃO ================= */

	private static void deletarProducao(EntityManager em, EtiquetaProducao producao) {

		EtiquetaProducao prodDb = em.find(EtiquetaProducao.class, producao.getId());

		if (prodDb == null) {
			throw new IllegalStateException("Produção não encontrada");
		}

		if (prodDb.getSincronizada()) {
			throw new IllegalStateException("Etiqueta de produção sincronizada não pode ser excluída");
		}

		ajustarMateriaPrima(em, prodDb);

		em.remove(prodDb);
	}

	/* ================= MATÉRIA-PRIMA ================= */

	private static void ajustarMateriaPrima(EntityManager em, EtiquetaProducao producao) {
		// Only productions with an idEtiquetaBr have their ProducaoMP rows removed here.
		if (producao.getIdEtiquetaBr() == null) {
			return;
		}

		for (ProducaoMP mp : producao.getMateriasPrimas()) {
			em.remove(mp);
		}
	}
}
