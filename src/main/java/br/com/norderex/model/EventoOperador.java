/*
 * Stores one operator who took part in an event: the ERP user id and the name as they were copied
 * at the time, a sync flag, and the ERP operation-event id once it is known.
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
 * Operator (AD_User) taking part in an event.
 */
@Entity
@Table(name = "cof_evento_operador")
public class EventoOperador {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "evento_id", nullable = false)
    private Evento evento;

    /**
     * A plain id rather than a relation, because operators come from the ERP and Operador is not
     * an entity.
     */
    @Column(name = "operador_id")
    private Long operadorId;

    /**
     * The name is copied into the row, so it keeps the name as it was read even if the ERP later
     * changes it.
     */
    private String operador;

    @Column(name = "is_sincronizado")
    private boolean sincronizado;

    /**
     * Boxed, so it stays null until the ERP's operation-event id has been set.
     */
    @Column(name = "evento_operacao_id_erp")
    private Long eventoOperacaoIdERP;

    public Evento getEvento() { return evento; }
    public void setEvento(Evento evento) { this.evento = evento; }

    public Long getOperadorId() { return operadorId; }
    public void setOperadorId(Long operadorId) { this.operadorId = operadorId; }

    public String getOperador() { return operador; }
    public void setOperador(String operador) { this.operador = operador; }

    public boolean isSincronizado() { return sincronizado; }
    public void setSincronizado(boolean sincronizado) { this.sincronizado = sincronizado; }

    public Long getEventoOperacaoIdERP() { return eventoOperacaoIdERP; }
    public void setEventoOperacaoIdERP(Long eventoOperacaoIdERP) { this.eventoOperacaoIdERP = eventoOperacaoIdERP; }
}
