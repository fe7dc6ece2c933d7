/*
 * Caches one ERP event type locally; it is built from the downloaded form and the whole table is
 * replaced by TipoEventoERPDAO.substituirTodos.
 */
package br.com.norderex.model;

import br.com.norderex.pojo.TipoEventoPojo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Event type downloaded from the ERP (Z_CED_TipoEvento). The id is the ERP's own, scanned as the
 * event code and sent back with the event.
 */
@Entity
@Table(name = "cof_tipo_evento_erp")
public class TipoEventoERP {

    /**
     * No generated value: the ERP id is assigned in the constructor, so persisting a repeated id
     * conflicts with the existing row unless the table was cleared first, as substituirTodos does.
     */
    @Id
    private Long id;

    @Column(nullable = false)
    private String nome;

    @Column(name = "is_active")
    private boolean active;

    @Column(name = "is_finalizacao_obrigatoria")
    private boolean finalizacaoObrigatoria;

    @Column(name = "is_exige_observacao")
    private boolean exigeObservacao;

    public TipoEventoERP() {}

    public TipoEventoERP(TipoEventoPojo pojo) {
        this.id = pojo.getId();
        this.nome = pojo.getNome();
        // Boolean.TRUE.equals turns a missing (null) flag from the ERP into false instead of
        // failing on unboxing; the next two flags are handled the same way.
        this.active = Boolean.TRUE.equals(pojo.getActive());
        this.finalizacaoObrigatoria = Boolean.TRUE.equals(pojo.getFinalizacaoObrigatoria());
        this.exigeObservacao = Boolean.TRUE.equals(pojo.getExigeObservacao());
    }

    public Long getId() { return id; }

    public String getNome() { return nome; }

    public boolean isActive() { return active; }

    public boolean isFinalizacaoObrigatoria() { return finalizacaoObrigatoria; }

    public boolean isExigeObservacao() { return exigeObservacao; }
}
