/*
 * JPA entity for one row of cof_evento, recording an occurrence on an EtiquetaProducao: its type,
 * machine, timestamps, observation and produced weight. It owns the producao_id foreign key that
 * EtiquetaProducao.eventos maps. It is also the parent of operator, raw-material and armado child
 * rows, each linked back through its evento field. Fetching an Evento loads its producao and all
 * three child lists immediately.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "cof_evento")
public class Evento {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY) 
    private Long id; 

    /**
     * Owning side of the relation: setting this field is what writes producao_id, and adding the
     * event to EtiquetaProducao.eventos alone does not. It is loaded eagerly, along with that
     * label's own eager mestre.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "producao_id")
    private EtiquetaProducao producao; 

    /**
     * Required column, so persisting with a null type fails at insert.
     */
    @Column(name = "tipo_ocorrencia", nullable = false)
    private String tipoOcorrencia;

    private Long maquina;

    /**
     * Required, unlike inicioEvento and fimEvento, which may stay null.
     */
    @Column(name = "dt_evento", nullable = false)
    private LocalDateTime dtEvento;

    @Column(name = "inicio_evento")
    private LocalDateTime inicioEvento;

    @Column(name = "fim_evento")
    private LocalDateTime fimEvento;

    private String observacao;
    
    /**
     * Six decimal places within 22 digits, the same scale as the label's weights.
     */
    @Column(name = "peso_produzido", precision = 22, scale = 6)
    private BigDecimal pesoProduzido;

    /**
     * The three child lists are eager and inverse: each child's evento field holds the foreign
     * key. They start as empty lists rather than null on a new event.
     */
    @OneToMany(mappedBy = "evento", fetch = FetchType.EAGER)
    private List<EventoOperador> operadores = new ArrayList<>();

    @OneToMany(mappedBy = "evento", fetch = FetchType.EAGER)
    private List<EventoMP> mps = new ArrayList<>();

    @OneToMany(mappedBy = "evento", fetch = FetchType.EAGER)
    private List<EventoArmado> armados = new ArrayList<>();
    
    /**
     * Primitive, so a new event starts unsynchronized (false).
     */
    private boolean sincronizado;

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

    public String getTipoOcorrencia() {
        return tipoOcorrencia;
    }

    public void setTipoOcorrencia(String tipoOcorrencia) {
        this.tipoOcorrencia = tipoOcorrencia;
    }

    public Long getMaquina() {
        return maquina;
    }

    public void setMaquina(Long maquina) {
        this.maquina = maquina;
    }

    public LocalDateTime getDtEvento() {
        return dtEvento;
    }

    public void setDtEvento(LocalDateTime dtEvento) {
        this.dtEvento = dtEvento;
    }

    public LocalDateTime getInicioEvento() {
        return inicioEvento;
    }

    public void setInicioEvento(LocalDateTime inicioEvento) {
        this.inicioEvento = inicioEvento;
    }

    public LocalDateTime getFimEvento() {
        return fimEvento;
    }

    public void setFimEvento(LocalDateTime fimEvento) {
        this.fimEvento = fimEvento;
    }
    
    public String getObservacao() {
        return observacao;
    }
    
    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getPesoProduzido() {
        return pesoProduzido;
    }

    public void setPesoProduzido(BigDecimal pesoProduzido) {
        this.pesoProduzido = pesoProduzido;
    }

    public List<EventoOperador> getOperadores() {
        return operadores;
    }

    public void setOperadores(List<EventoOperador> operadores) {
        this.operadores = operadores;
    }

    public List<EventoMP> getMps() {
        return mps;
    }

    public void setMps(List<EventoMP> mps) {
        this.mps = mps;
    }

    public List<EventoArmado> getArmados() {
        return armados;
    }

    public void setArmados(List<EventoArmado> armados) {
        this.armados = armados;
    }

    public boolean isSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(boolean sincronizado) {
        this.sincronizado = sincronizado;
    }
}
