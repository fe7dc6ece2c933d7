/*
 * JPA entity for table cof_producao_mp that joins one EtiquetaProducao to one EtiquetaMP and
 * records the quantity and weight of that material used in that production. Both links are
 * required and loaded lazily, and the table allows at most one row for each production and
 * material pair.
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
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;

/**
 * The unique pair of producao_id and mp_id means a second insert for the same pair fails in the
 * database, so more use of the same material must go into the existing row.
 */
@Entity
@Table(name = "cof_producao_mp", uniqueConstraints = @UniqueConstraint(columnNames = {"producao_id", "mp_id"}))
public class ProducaoMP {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Lazy fetch means the label is loaded only on first access, so reading it outside an open
    // persistence context can fail.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "producao_id", nullable = false)
    private EtiquetaProducao producao;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "mp_id", nullable = false)
    private EtiquetaMP mp;

    // Precision 22 with scale 6 allows up to 16 digits before the decimal point and 6 after it.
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

    public EtiquetaMP getMp() {
        return mp;
    }

    public void setMp(EtiquetaMP mp) {
        this.mp = mp;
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
