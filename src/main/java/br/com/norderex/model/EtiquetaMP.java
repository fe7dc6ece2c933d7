/*
 * Persists a raw-material coil label built from an ERP run and its label, holding both stored
 * columns and screen-only state. The constructor copies the run's id, type, balance, gauge and
 * product into the row and marks it active and not loaded; EtiquetaMPDAO later finds loaded coils
 * by the carregada flag. The used weight is not stored here: the database recomputes it from the
 * consumption rows each time the coil is loaded, so after ProducaoMPDAO.deletarPorMP a fresh load
 * reads zero. Equality follows the ERP label id, not the generated key.
 */
package br.com.norderex.model;

import br.com.norderex.pojo.CorridaPojo;
import br.com.norderex.pojo.LabelPojo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import org.hibernate.annotations.Formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Raw-material label (a coil of a CDI_Corrida run). Identity is idEtiquetaBr, as for the other
 * labels. The used weight is the sum of its local consumption rows.
 */
@Entity
@Table(name = "cof_etiqueta_mp")
public class EtiquetaMP {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "id_etiqueta_br", nullable = false, unique = true)
    private Long idEtiquetaBr;

    @Column(name = "chave_busca")
    private String chaveBusca;

    @Column(name = "corrida_id")
    private Long corrida_id;

    private String tipo;

    private String produto;

    private String bitola;

    @Column(name = "bitola_id")
    private Integer bitolaId;

    @Column(name = "saldo", precision = 22, scale = 6)
    private BigDecimal saldo;

    /**
     * Hibernate evaluates this as a subquery whenever the coil is loaded, so it is read-only and
     * is not updated in an instance loaded before new consumption rows were saved; coalesce makes
     * a coil with no rows read 0 rather than null.
     */
    @Formula("(select coalesce(sum(pm.peso_utilizado), 0) from cof_producao_mp pm where pm.mp_id = id)")
    private BigDecimal pesoUtilizado;

    /**
     * Boxed, so the column can hold null; EtiquetaMPDAO.findAtivas counts a null as active, while
     * the constructor sets true.
     */
    @Column(name = "is_active")
    private Boolean active;

    @Column(name = "is_carregada")
    private boolean carregada;

    /**
     * Inverse side of ProducaoMP.mp and lazy, while the DAOs close their EntityManager before
     * returning, so this list can only be read on a detached coil if it was fetched beforehand.
     */
    @OneToMany(mappedBy = "mp", fetch = FetchType.LAZY)
    private List<ProducaoMP> producoes = new ArrayList<>();

    /**
     * Position and spool of an armado the coil is tied to on screen; not stored.
     */
    @Transient
    private Long elementoPlanilhamentoArmadoId;

    @Transient
    private String nomePosicaoArmado;

    @Transient
    private String carretelCodigo;

    @Transient
    private String carretelNome;

    public EtiquetaMP() {}

    public EtiquetaMP(CorridaPojo corrida, LabelPojo label) {
        this.idEtiquetaBr = label.getId();
        this.chaveBusca = label.getValue();
        this.corrida_id = corrida.getId();
        this.tipo = corrida.getCDI_Tipo();
        this.saldo = corrida.getCDI_SaldoCorrida();
        // The gauge id arrives as a Long and is narrowed to Integer with intValue; when the run
        // has no gauge id, bitolaId stays null.
        if (corrida.getZ_CED_Bitola_ID() != null) {
            this.bitolaId = corrida.getZ_CED_Bitola_ID().intValue();
        }
        this.bitola = corrida.getZ_CED_Bitola();
        // Keeps only the product's identifier text; a run without a product leaves produto null.
        if (corrida.getM_Product_ID() != null) {
            this.produto = corrida.getM_Product_ID().getIdentifier();
        }
        this.active = true;
        this.carregada = false;
    }

    public Long getId() { return id; }

    public Long getIdEtiquetaBr() { return idEtiquetaBr; }

    public String getChaveBusca() { return chaveBusca; }

    public Long getCorrida_id() { return corrida_id; }

    public String getTipo() { return tipo; }

    public String getProduto() { return produto; }

    public String getBitola() { return bitola; }

    public Integer getBitolaId() { return bitolaId; }

    public BigDecimal getSaldo() { return saldo; }
    public void setSaldo(BigDecimal saldo) { this.saldo = saldo; }

    /**
     * Never returns null: a coil that was not loaded from the database, such as one just built by
     * the constructor, has no formula value and reads as zero.
     */
    public BigDecimal getPesoUtilizado() { return pesoUtilizado != null ? pesoUtilizado : BigDecimal.ZERO; }

    public Boolean getActive() { return active; }

    public boolean isCarregada() { return carregada; }
    public void setCarregada(boolean carregada) { this.carregada = carregada; }

    public List<ProducaoMP> getProducoes() { return producoes; }

    public Long getElementoPlanilhamentoArmadoId() { return elementoPlanilhamentoArmadoId; }
    public void setElementoPlanilhamentoArmadoId(Long elementoPlanilhamentoArmadoId) { this.elementoPlanilhamentoArmadoId = elementoPlanilhamentoArmadoId; }

    public String getNomePosicaoArmado() { return nomePosicaoArmado; }
    public void setNomePosicaoArmado(String nomePosicaoArmado) { this.nomePosicaoArmado = nomePosicaoArmado; }

    public String getCarretelCodigo() { return carretelCodigo; }
    public void setCarretelCodigo(String carretelCodigo) { this.carretelCodigo = carretelCodigo; }

    public String getCarretelNome() { return carretelNome; }
    public void setCarretelNome(String carretelNome) { this.carretelNome = carretelNome; }

    /**
     * Clears the four transient armado fields together, so the coil shows no position or spool on
     * screen.
     */
    public void limparAlocacaoArmado() {
        this.elementoPlanilhamentoArmadoId = null;
        this.nomePosicaoArmado = null;
        this.carretelCodigo = null;
        this.carretelNome = null;
    }

    /**
     * Hashes idEtiquetaBr alone to match equals, so the hash is already fixed at construction,
     * before the generated id exists.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.idEtiquetaBr);
    }

    /**
     * Compares only the ERP label id, so a newly built coil equals its stored copy; getClass means
     * only objects of exactly this runtime class can be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.idEtiquetaBr, ((EtiquetaMP) obj).idEtiquetaBr);
    }
}
