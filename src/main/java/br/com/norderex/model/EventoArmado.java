/*
 * Joins one child armado production label to the production event that consumed it, with its own
 * sync flag so that each link can be marked as sent on its own.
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

/**
 * Child armado label consumed by an armado's production event. The label is eager, as in EventoMP.
 */
@Entity
@Table(name = "cof_evento_armado")
public class EventoArmado {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and lazy: the row cannot be saved without setEvento, and the event is fetched only
     * when it is accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "evento_id", nullable = false)
    private Evento evento;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "armado_id")
    private EtiquetaProducao armado;

    /**
     * Primitive, so a new link starts out false.
     */
    @Column(name = "is_sincronizado")
    private boolean sincronizado;

    public void setEvento(Evento evento) { this.evento = evento; }

    public EtiquetaProducao getArmado() { return armado; }
    public void setArmado(EtiquetaProducao armado) { this.armado = armado; }

    public boolean isSincronizado() { return sincronizado; }
    public void setSincronizado(boolean sincronizado) { this.sincronizado = sincronizado; }
}
