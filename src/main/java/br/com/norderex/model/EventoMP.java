/*
 * Records how much of one coil a production event used, with a flag that tells whether this row
 * has been sent.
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

/**
 * Raw material consumed by an event. The label is eager: it is read after the event's
 * EntityManager is closed.
 */
@Entity
@Table(name = "cof_evento_mp")
public class EventoMP {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required owner side: the row cannot be persisted until setEvento has been called with an
     * event.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "evento_id", nullable = false)
    private Evento evento;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mp_id")
    private EtiquetaMP mp;

    /**
     * Uses six decimals at the same precision as EtiquetaMP.saldo, so consumed weights and coil
     * balances are stored at the same scale.
     */
    @Column(name = "peso_utilizado", precision = 22, scale = 6)
    private BigDecimal pesoUtilizado;

    /**
     * Primitive, so a new row starts false (not sent).
     */
    @Column(name = "is_sincronizado")
    private boolean sincronizado;

    public void setEvento(Evento evento) { this.evento = evento; }

    public EtiquetaMP getMp() { return mp; }
    public void setMp(EtiquetaMP mp) { this.mp = mp; }

    public BigDecimal getPesoUtilizado() { return pesoUtilizado; }
    public void setPesoUtilizado(BigDecimal pesoUtilizado) { this.pesoUtilizado = pesoUtilizado; }

    public boolean isSincronizado() { return sincronizado; }
    public void setSincronizado(boolean sincronizado) { this.sincronizado = sincronizado; }
}
