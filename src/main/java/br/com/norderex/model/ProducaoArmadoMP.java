/*
 * JPA entity for cof_producao_armado_mp that links two EtiquetaProducao rows, a producao and an
 * armado, and records the quantity and weight used. Both links are required foreign keys loaded
 * lazily, so reading them needs an open persistence context.
 */
package br.com.norderex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

@Table(name = "cof_producao_armado_mp")
@Entity
public class ProducaoArmadoMP {
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Lazy and non-null: an insert without a producao fails, and the value read may be a provider
	 * proxy until it is accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "producao_id", nullable = false)
    private EtiquetaProducao producao;
	
	
	/**
	 * Same rules as producao; it points at another EtiquetaProducao row in the same table.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "armado_id", nullable = false)
	private EtiquetaProducao armado;
	
	/**
	 * Both amounts keep six decimal places within 22 digits and may be null; nothing here ties one
	 * to the other.
	 */
	@Column(name = "quantidade_utilizada", precision = 22, scale = 6)
	private BigDecimal quantidadeUtilizada;
	
	@Column(name = "peso_utilizado", precision = 22, scale = 6)
	private BigDecimal pesoUtilizado;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EtiquetaProducao getProducao() {
		return producao;
	}

	public void setProducao(EtiquetaProducao producao) {
		this.producao = producao;
	}

	public EtiquetaProducao getArmado() {
		return armado;
	}

	public void setArmado(EtiquetaProducao armado) {
		this.armado = armado;
	}

	public BigDecimal getQuantidadeUtilizada() {
		return quantidadeUtilizada;
	}

	public void setQuantidadeUtilizada(BigDecimal quantidadeUtilizada) {
		this.quantidadeUtilizada = quantidadeUtilizada;
	}

	public BigDecimal getPesoUtilizado() {
		return pesoUtilizado;
	}

	public void setPesoUtilizado(BigDecimal pesoUtilizado) {
		this.pesoUtilizado = pesoUtilizado;
	}	
    
}
