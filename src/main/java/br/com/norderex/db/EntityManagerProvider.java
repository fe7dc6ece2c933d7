/*
 * Builds one shared factory for the devbvbs persistence unit when the class loads, and returns a
 * new EntityManager on every call.
 */
package br.com.norderex.db;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

public class EntityManagerProvider {

    private static EntityManagerFactory emf = Persistence.createEntityManagerFactory("devbvbs");

    public static EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

}
