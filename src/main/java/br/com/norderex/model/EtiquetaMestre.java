/*
 * Persists a master label read at the machine, which groups production labels through the mestre
 * side of EtiquetaProducao. The label constructor creates it active and not processed; the read
 * time and the loaded flag are set later. EtiquetaMestreDAO then picks, among loaded masters, the
 * one with the latest read time, breaking ties by the highest generated id. Equality and hashing
 * use only the ERP label id.
 */
package br.com.norderex.model;

import br.com.norderex.pojo.LabelPojo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Master label grouping production labels. Identity is idEtiquetaBr, as for the other labels.
 */
@Entity
@Table(name = "cof_etiqueta_mestre")
public class EtiquetaMestre {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "id_etiqueta_br", nullable = false, unique = true)
    private Long idEtiquetaBr;

    @Column(name = "chave_busca")
    private String chaveBusca;

    /**
     * Sort key for buscarMestreCarregada; a master that was never given a read time keeps null
     * here, and where nulls fall in a descending sort depends on the database.
     */
    @Column(name = "dt_leitura")
    private LocalDateTime dtLeitura;

    /**
     * Boxed, so rows can hold null as well as the false that the label constructor sets.
     */
    @Column(name = "is_processada")
    private Boolean processada;

    @Column(name = "is_active")
    private boolean active;

    @Column(name = "is_carregada")
    private boolean carregada;

    @Column(name = "apontamento_entrada")
    private boolean apontamentoEntrada;

    @Column(name = "etiqueta_entrada")
    private boolean etiquetaEntrada;

    @Column(name = "romaneio_id")
    private Long romaneioId;

    /**
     * Lazy inverse side, so it is loaded only while an EntityManager is still open.
     */
    @OneToMany(mappedBy = "mestre", fetch = FetchType.LAZY)
    private List<EtiquetaProducao> producoes = new ArrayList<>();

    public EtiquetaMestre() {}

    /**
     * Leaves carregada, the two entry flags and romaneioId at their defaults: false, false, false
     * and null.
     */
    public EtiquetaMestre(LabelPojo label) {
        this.idEtiquetaBr = label.getId();
        this.chaveBusca = label.getValue();
        this.active = true;
        this.processada = false;
    }

    public Long getId() { return id; }

    public Long getIdEtiquetaBr() { return idEtiquetaBr; }
    public void setIdEtiquetaBr(Long idEtiquetaBr) { this.idEtiquetaBr = idEtiquetaBr; }

    public void setChaveBusca(String chaveBusca) { this.chaveBusca = chaveBusca; }

    public void setDtLeitura(LocalDateTime dtLeitura) { this.dtLeitura = dtLeitura; }

    public Boolean getProcessada() { return processada; }
    public void setProcessada(Boolean processada) { this.processada = processada; }

    public void setActive(boolean active) { this.active = active; }

    public void setCarregada(boolean carregada) { this.carregada = carregada; }

    public boolean isApontamentoEntrada() { return apontamentoEntrada; }
    public void setApontamentoEntrada(boolean apontamentoEntrada) { this.apontamentoEntrada = apontamentoEntrada; }

    public boolean isEtiquetaEntrada() { return etiquetaEntrada; }
    public void setEtiquetaEntrada(boolean etiquetaEntrada) { this.etiquetaEntrada = etiquetaEntrada; }

    public Long getRomaneioId() { return romaneioId; }
    public void setRomaneioId(Long romaneioId) { this.romaneioId = romaneioId; }

    public List<EtiquetaProducao> getProducoes() { return producoes; }

    @Override
    public int hashCode() {
        return Objects.hash(this.idEtiquetaBr);
    }

    /**
     * Two masters with the same ERP id are equal even when one of them has no generated id yet.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.idEtiquetaBr, ((EtiquetaMestre) obj).idEtiquetaBr);
    }
}
