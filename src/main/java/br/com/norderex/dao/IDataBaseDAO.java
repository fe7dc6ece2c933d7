/*
 * Contract for basic create, read, update and delete access keyed by an Integer id; each operation
 * may throw a checked Exception.
 */
package br.com.norderex.dao;

import java.util.List;

public interface IDataBaseDAO<T> {
    T findById(Integer id) throws Exception;

    List<T> findAll() throws Exception;

    public void save(T entity) throws Exception;

    T update(T entity) throws Exception;

    void delete(T entity) throws Exception;
}
