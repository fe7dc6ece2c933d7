package br.com.norderex.model;

import java.util.Objects;

/**
 * Operator (ERP AD_User) active at the machine; equal by id, so a later scan finds the same
 * operator in OperadorContext.
 */
public class Operador {

	private Long id;
	private String nome;

	public Operador(Long id, String nome) {
		this.id = id;
		this.nome = nome;
	}

	public Long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	/**
	 * The name plays no part in equality. Two operators with the same id are equal even if their
	 * names differ, and two null ids are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(id, ((Operador) obj).id);
	}
}
