/*
 * Stores a trefilação run that failed to reach the ERP as its raw payload text, together with a
 * text status, an attempt count, the last error and its creation time for the later send.
 */
package br.com.norderex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Trefilação run that could not reach the ERP, kept with its payload until the sync sends it.
 * syncStatus is text: "PENDENTE" or "SINCRONIZADA".
 */
@Entity
@Table(name = "cof_trefilacao_pendente")
public class TrefilacaoPendente {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Large object and required: the whole request is kept as text, so it can be sent again
     * unchanged.
     */
    @Lob
    @Column(nullable = false)
    private String payload;

    @Column(name = "sync_status", nullable = false)
    private String syncStatus;

    /**
     * Boxed with no default: a new row holds null until setTentativas is called, so any code that
     * increments it must handle null.
     */
    private Integer tentativas;

    private String erro;

    @Column(name = "dt_criacao")
    private LocalDateTime dtCriacao;

    public Long getId() { return id; }

    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }

    public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }

    public Integer getTentativas() { return tentativas; }
    public void setTentativas(Integer tentativas) { this.tentativas = tentativas; }

    public void setErro(String erro) { this.erro = erro; }

    public void setDtCriacao(LocalDateTime dtCriacao) { this.dtCriacao = dtCriacao; }
}
