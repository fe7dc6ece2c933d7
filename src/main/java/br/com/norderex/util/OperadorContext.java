/*
 * Keeps the set of operators currently toggled on, each with the moment it was added. Insertion
 * order is kept, so iteration lists operators in the order they joined. Keys are matched by
 * Operador's equals and hashCode.
 */
package br.com.norderex.util;

import br.com.norderex.model.Operador;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperadorContext {
	
    private final Map<Operador, LocalDateTime> operadores = new LinkedHashMap<>();

    /**
     * Returns true when the operator was just added with the current time, and false when it was
     * removed.
     */
    public boolean toggle (Operador operador) {
        if (operadores.containsKey(operador)) {
            operadores.remove(operador);
            return false;
        } else {
            operadores.put(operador, LocalDateTime.now());
            return true;
        }
    }

    public boolean temOperadorAtivo() {
        return !operadores.isEmpty();
    }

    /**
     * Returns the live map itself, so a caller's changes affect this context.
     */
    public Map<Operador, LocalDateTime> getOperadores() {
        return operadores;
    }
}
