/*
 * JPA entity for table cof_sincronizacao_dados holding the last ERP sync time, a temporary token
 * with a valid-until time, an operator and a machine. isTokenValido judges the token by its text
 * and by lastSyncErp alone. validoAte is stored but not read there.
 */
package br.com.norderex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Duration;
import java.time.LocalDateTime;

@Entity
@Table(name = "cof_sincronizacao_dados")
public class SincronizacaoDados {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@Column(name = "last_sync_erp")
	private LocalDateTime lastSyncErp;

	@Column(name = "token_temporario")
	private String tokenTemporario;

	@Column(name = "valido_ate")
	private LocalDateTime validoAte;

	private Integer operador;

	private Long maquina;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public LocalDateTime getLastSyncErp() {
		return lastSyncErp;
	}

	public void setLastSyncErp(LocalDateTime lastSyncErp) {
		this.lastSyncErp = lastSyncErp;
	}

	public String getTokenTemporario() {
		return tokenTemporario;
	}

	public void setTokenTemporario(String tokenTemporario) {
		this.tokenTemporario = tokenTemporario;
	}

	public Integer getOperador() {
		return operador;
	}

	public void setOperador(Integer operador) {
		this.operador = operador;
	}

	public Long getMaquina() {
		return maquina;
	}

	public void setMaquina(Long maquina) {
		this.maquina = maquina;
	}

	public LocalDateTime getValidoAte() {
		return validoAte;
	}

	public void setValidoAte(LocalDateTime validoAte) {
		this.validoAte = validoAte;
	}

	/**
	 * Returns false for a null or blank token or a null lastSyncErp. Otherwise it returns true
	 * when whole minutes since lastSyncErp are 30 or fewer. toMinutes truncates, so 30 minutes and
	 * 59 seconds still counts as 30 and returns true, while 31 minutes returns false. A
	 * lastSyncErp later than now gives a negative duration and also returns true.
	 */
	public boolean isTokenValido() {
		if (tokenTemporario == null || tokenTemporario.isBlank())
			return false;
		if (lastSyncErp == null)
			return false;

		Duration diff = Duration.between(lastSyncErp, LocalDateTime.now());
		return diff.toMinutes() <= 30;
	}
}
