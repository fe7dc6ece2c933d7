/*
 * JPA entity for table cof_programacao_producao holding a local generated id, the matching ERP id,
 * the schedule date and time, and a flag that marks whether the record is synchronized.
 */
package br.com.norderex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "cof_programacao_producao")
public class ProgramacaoProducao {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Kept apart from the generated local id, and null until a value is set.
     */
    @Column(name = "id_erp")
    private Long idERP;

    @Column(name = "data_programacao")
    private LocalDateTime dataProgramacao;
    private boolean sincronizado;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdERP() {
        return idERP;
    }

    public void setIdERP(Long idERP) {
        this.idERP = idERP;
    }

    public LocalDateTime getDataProgramacao() {
        return dataProgramacao;
    }

    public void setDataProgramacao(LocalDateTime dataProgramacao) {
        this.dataProgramacao = dataProgramacao;
    }

    public boolean isSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(boolean sincronizado) {
        this.sincronizado = sincronizado;
    }
    


}
