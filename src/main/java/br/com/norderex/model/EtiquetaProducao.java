/*
 * JPA entity for one row of cof_etiqueta_producao. Each row holds a label's product, weight,
 * quantity, gauge, romaneio and armado data, plus local processing and sync flags. The
 * two-argument constructor builds a new row from a LabelPojo and an ElementoPlanilhadoPojo, and
 * atualizarCom refreshes an existing row from the same pair under slightly different clear-or-keep
 * rules. equals and hashCode rest on idEtiquetaBr, not on the generated id. Evento and ProducaoMP
 * rows point back here through their producao field, and the transient elementoImagem supplies the
 * drawing that getDesenhoElemento returns.
 */
package br.com.norderex.model;

import br.com.norderex.pojo.ElementoPlanilhadoPojo;
import br.com.norderex.pojo.LabelPojo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "cof_etiqueta_producao")
public class EtiquetaProducao {
    
    /**
     * Morphology codes that mark an element as armado. The constructor and atualizarCom set
     * isArmado by exact, case-sensitive membership in this set. Set.of gives an immutable set, so
     * adding a code means editing this literal.
     */
    private static Set<String> MORFOLOGIAS_ARMACAO = Set.of("AR", "AT", "SD", "TU");

    /**
     * Generated by the database and null until the row is persisted; equals and hashCode ignore
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY) 
    private Long id; 

    /**
     * External label id, required and unique in the table. It is the only field equals and
     * hashCode read, so changing it on an entity already held in a HashSet or used as a HashMap
     * key makes that entry unreachable.
     */
    @Column(name = "id_etiqueta_br", nullable = false, unique = true)
    private Long idEtiquetaBr; 

    /**
     * Loaded together with this entity on every fetch, because of EAGER.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mestre_id")
    private EtiquetaMestre mestre; 

    @Column(name = "produto_id")
    private Long produtoId;

    private String produto; 

    /**
     * Filled from LabelPojo.getZ_CED_QtdElemento(), while peso below comes from
     * LabelPojo.getQty(). Both keep six decimal places within 22 digits.
     */
    @Column(name = "quantidade", precision = 22, scale = 6)
    private BigDecimal quantidade;

    @Column(name = "peso", precision = 22, scale = 6)
    private BigDecimal peso;
    
    /**
     * Neither the constructor nor atualizarCom writes this; only setPesoUtilizado changes it.
     */
    @Column(name = "peso_utilizado", precision = 22, scale = 6)
    private BigDecimal pesoUtilizado;
    
    private String comprimento;

    private String bitola;
    
    /**
     * Set together with bitola only when the element carries a bitola id.
     */
    @Column(name = "bitola_id")
    private Integer bitolaId;

    private String corrida;

    private String bvbs;
    
    private String posicao;
    
    @Column(name = "nome_elemento")
    private String nomeElemento;
    
    @Column(name = "romaneio_id")
    private Long romaneioId;
    
    private String romaneio;
    
    @Column(name = "recurso_id")
    private Long recursoId;
    
    @Column(name = "atribuicao_etiqueta_id")
    private Long atribuicaoEtiquetaID;

    
    private Long maquina;
    
    
    @Column(name = "dt_leitura")
    private LocalDateTime dtLeitura;
    
    /**
     * Boxed Boolean. The constructor sets it to false and atualizarCom leaves it untouched, so an
     * update never resets processing already recorded.
     */
    @Column(name = "is_processada")
    private Boolean processada;
    
    /**
     * Same rule as processada: false on construction, untouched by atualizarCom.
     */
    @Column(name = "is_sincronizada")
    private Boolean sincronizada;
    
    /**
     * Stored as the enum constant's name, so renaming a SyncStatus constant leaves existing rows
     * unreadable. Both construction and atualizarCom set it to SINCRONIZADAAPI.
     */
    @Column(name = "sync_status")
    @Enumerated(EnumType.STRING)
    private SyncStatus syncStatus;
    
    /**
     * Primitive, so a new entity starts with false here and in etiquetaEntrada.
     */
    @Column(name = "apontamento_entrada")
    private boolean apontamentoEntrada;
    
    @Column(name = "etiqueta_entrada")
    private boolean etiquetaEntrada;
    
    
    /**
     * Inverse side of ProducaoMP.producao: adding to this list alone writes nothing, because the
     * ProducaoMP must reference this entity. It is loaded lazily, so it can only be read while the
     * persistence context is open.
     */
    @OneToMany(mappedBy = "producao", fetch = FetchType.LAZY)
    private List<ProducaoMP> materiasPrimas = new ArrayList<>();
    
    /**
     * Inverse side of Evento.producao, loaded lazily; the foreign key is written from the Evento
     * side.
     */
    @OneToMany(mappedBy = "producao", fetch = FetchType.LAZY)
    private List<Evento> eventos = new ArrayList<>();

    /**
     * Copied from LabelPojo.getValue() on construction and on every update.
     */
    @Column(name = "chave_busca")
    private String chaveBusca;
    
    /**
     * True only when the element's morfologia is in MORFOLOGIAS_ARMACAO. Both setIsArmado and
     * setArmado write it.
     */
    @Column(name = "is_armado")
    private boolean isArmado;
    
    /**
     * Boxed, so null means no parent. It is filled only for armado elements that carry a parent
     * id.
     */
    @Column(name = "armado_pai_id")
    private Integer armadoPaiId; // ID da etiqueta armado pai
    
    /**
     * The caller must attach it after loading; getDesenhoElemento reads its svg.
     */
    @Transient // Para não mapear no banco
    private ElementoImagem elementoImagem; 
    
    @Column(name = "elemento_id")
    private Long elementoId;
    
    /**
     * Copied from LabelPojo.getStatus() each time the entity is built or updated.
     */
    private String status;
    
    /**
     * Persisted drawing text, separate from the transient elementoImagem; getDesenhoElemento does
     * not read this field.
     */
    private String svg;
    
    /**
     * Taken from ElementoPlanilhadoPojo.getPesoProdElementoArmado(), including when that value is
     * null.
     */
    @Column(name = "qtd_prod_armado", precision = 22, scale = 6)
    private BigDecimal qtdProdArmado;
    
    /**
     * Primitive int, so it stays 0 until setIdASI is called; neither the constructor nor
     * atualizarCom sets it.
     */
    @Column(name = "id_asi")
    private int idASI;
    
    /**
     * Primitive, false by default, and set only through setGerarLote.
     */
    @Column(name = "is_gerar_lote")
    private boolean isGerarLote;
    
    // Getters e Setters
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Long getIdEtiquetaBr() { return idEtiquetaBr; }
    public void setIdEtiquetaBr(Long idEtiquetaBr) { this.idEtiquetaBr = idEtiquetaBr; }

    public EtiquetaMestre getMestre() { return mestre; }
    public void setMestre(EtiquetaMestre mestre) { this.mestre = mestre; }

    public Long getProdutoId() { return produtoId; }
    public void setProdutoId(Long produtoId) { this.produtoId = produtoId; }

    public String getProduto() { return produto; }
    public void setProduto(String produto) { this.produto = produto; }

    public BigDecimal getQuantidade() { return quantidade; }
    public void setQuantidade(BigDecimal quantidade) { this.quantidade = quantidade; }

    public BigDecimal getPeso() { return peso; }
    public void setPeso(BigDecimal peso) { this.peso = peso; }
    
    public BigDecimal getPesoUtilizado() { return pesoUtilizado; }
    public void setPesoUtilizado(BigDecimal pesoUtilizado) { this.pesoUtilizado = pesoUtilizado; }

    
    public String getComprimento() { return comprimento; }
    public void setComprimento(String comprimento) { this.comprimento = comprimento; }

    public String getBitola() { return bitola; }
    public void setBitola(String bitola) { this.bitola = bitola; }

    public String getCorrida() { return corrida; }
    public void setCorrida(String corrida) { this.corrida = corrida; }

    public String getBvbs() { return bvbs; }
    public void setBvbs(String bvbs) { this.bvbs = bvbs; }

    public Long getMaquina() { return maquina; }
    public void setMaquina(Long maquina) { this.maquina = maquina; }

    public LocalDateTime getDtLeitura() { return dtLeitura; }
    public void setDtLeitura(LocalDateTime dtLeitura) { this.dtLeitura = dtLeitura; }

    public Boolean getProcessada() { return processada; }
    public void setProcessada(Boolean processada) { this.processada = processada; }

    public Boolean getSincronizada() { return sincronizada; }
    public void setSincronizada(Boolean sincronizada) { this.sincronizada = sincronizada; }

    public SyncStatus getSyncStatus() { return syncStatus; }
    public void setSyncStatus(SyncStatus syncStatus) { this.syncStatus = syncStatus; }

    public List<ProducaoMP> getMateriasPrimas() {
        return materiasPrimas;
    }

    public void setMateriasPrimas(List<ProducaoMP> materiaPrima) {
        this.materiasPrimas = materiaPrima;
    }
    
    public List<Evento> getEventos() {
        return eventos;
    }

    public void setEventos(List<Evento> eventos) {
        this.eventos = eventos;
    }

    public String getPosicao() {
        return posicao;
    }

    public void setPosicao(String posicao) {
        this.posicao = posicao;
    }

    public String getNomeElemento() {
        return nomeElemento;
    }

    public void setNomeElemento(String nomeElemento) {
        this.nomeElemento = nomeElemento;
    }

    public Integer getBitolaId() {
        return bitolaId;
    }

    public void setBitolaId(Integer bitolaId) {
        this.bitolaId = bitolaId;
    }

    public String getRomaneio() {
        return romaneio;
    }

    public void setRomaneio(String romaneio) {
        this.romaneio = romaneio;
    }

    public Long getRomaneioId() {
        return romaneioId;
    }

    public void setRomaneioId(Long romaneioId) {
        this.romaneioId = romaneioId;
    }

    public Long getRecursoId() {
        return recursoId;
    }

    public void setRecursoId(Long recursoId) {
        this.recursoId = recursoId;
    }

    public Long getAtribuicaoEtiquetaID() {
        return atribuicaoEtiquetaID;
    }

    public void setAtribuicaoEtiquetaID(Long atribuicaoEtiquetaID) {
        this.atribuicaoEtiquetaID = atribuicaoEtiquetaID;
    }

    public boolean isApontamentoEntrada() {
        return apontamentoEntrada;
    }

    public void setApontamentoEntrada(boolean apontamentoEntrada) {
        this.apontamentoEntrada = apontamentoEntrada;
    }
    
    public boolean isEtiquetaEntrada() {
        return etiquetaEntrada;
    }

    public void setEtiquetaEntrada(boolean etiquetaEntrada) {
        this.etiquetaEntrada = etiquetaEntrada;
    }

    public String getChaveBusca() {
        return chaveBusca;
    }

    public void setChaveBusca(String chaveBusca) {
        this.chaveBusca = chaveBusca;
    }

    /**
     * Accessor pair for isArmado; setArmado further down writes the same field.
     */
    public boolean getIsArmado() {
        return isArmado;
    }

    public void setIsArmado(boolean isArmado) {
        this.isArmado = isArmado;
    }

    public Integer getArmadoPaiId() {
        return armadoPaiId;
    }

    /**
     * The int overload cannot clear the parent; use setArmadoPaiId(Integer) with null for that.
     */
    public void setArmadoPaiId(int armadoPaiId) {
        this.armadoPaiId = armadoPaiId;
    }

    public Long getElementoId() {
        return elementoId;
    }

    public void setElementoId(Long elementoId) {
        this.elementoId = elementoId;
    }

    /**
     * Same effect as setIsArmado.
     */
    public void setArmado(boolean isArmado) {
        this.isArmado = isArmado;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Accepts null, which marks the label as having no armado parent.
     */
    public void setArmadoPaiId(Integer armadoPaiId) {
        this.armadoPaiId = armadoPaiId;
    }
    
    /**
     * No-argument constructor JPA uses to instantiate loaded rows; it leaves every field at its
     * default.
     */
    public EtiquetaProducao() {}

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }
    
    public BigDecimal getQtdProdArmado() {
        return qtdProdArmado;
    }

    public void setQtdProdArmado(BigDecimal qtdProdArmado) {
        this.qtdProdArmado = qtdProdArmado;
    }
    
    public int getIdASI() {
        return idASI;
    }

    public void setIdASI(int idASI) {
        this.idASI = idASI;
    }

    public boolean isGerarLote() {
        return isGerarLote;
    }

    public void setGerarLote(boolean isGerarLote) {
        this.isGerarLote = isGerarLote;
    }

    /// construtor
    public EtiquetaProducao(LabelPojo labelPojo, ElementoPlanilhadoPojo elemento) {
            // Builds a fresh entity from a label and its element. Product and bitola are copied
            // only when present, and the romaneio id and text are copied as given, even when null.
            // The flags start as unprocessed and unsynced with status SINCRONIZADAAPI, and the
            // generated id stays null until the row is persisted.
            this.elementoId = elemento.getId();
            this.setIdEtiquetaBr(labelPojo.getId());
            this.setRecursoId(labelPojo.getCOF_PP_Recursos_ID());
            this.setAtribuicaoEtiquetaID(labelPojo.getZ_CED_AtribuicaoEtiqueta_ID());
            this.setChaveBusca(labelPojo.getValue());

            // Without a product, produto and produtoId stay null.
            if (elemento.getProduto() != null) {
                this.setProduto(elemento.getProduto().getIdentifier());
                this.setProdutoId(elemento.getProduto().getId());
            }
            this.setBvbs(labelPojo.getBvbs());
            // The label's qty goes to peso, not to quantidade.
            this.setPeso(labelPojo.getQty());
            this.setQuantidade(labelPojo.getZ_CED_QtdElemento());
            this.setComprimento(labelPojo.getComprimento());
            this.setPosicao(elemento.getPosicao());
            this.setNomeElemento(elemento.getNome());

            // The bitola id decides: when it is null, the bitola text is not copied even if
            // present.
            if (elemento.getZ_CED_Bitola_ID() != null) {
                this.setBitola(elemento.getZ_CED_Bitola());
                this.setBitolaId(elemento.getZ_CED_Bitola_ID().intValue());
            }

            this.setRomaneioId(elemento.getZ_CED_Romaneio_ID());
            this.setRomaneio(elemento.getZ_CED_RomaneioValue());

            // isArmado stays false for a null morfologia. Example: morfologia "AR" with
            // elementoPaiId 15 gives isArmado true and armadoPaiId 15; "AR" with parent 0 gives
            // true and no parent; any code outside the set gives false.
            if (elemento.getMorfologia() != null) {
                this.isArmado = MORFOLOGIAS_ARMACAO.contains(elemento.getMorfologia());
                // Here any nonzero parent id is copied, negative ones included, whereas
                // atualizarCom requires the id to be above 0.
                if(this.isArmado && elemento.getElementoPaiId() != null && elemento.getElementoPaiId() != 0) {
                    this.armadoPaiId = elemento.getElementoPaiId().intValue();
                }
            }
            
            this.status = labelPojo.getStatus();
            
            this.setQtdProdArmado(elemento.getPesoProdElementoArmado());
             
            // Only the constructor sets processada and sincronizada; updates keep them.
            this.setProcessada(false); 
            
            this.setSyncStatus(SyncStatus.SINCRONIZADAAPI);
            this.setSincronizada(false);

    }
    
    /**
     * Refreshes an existing entity from a newer label and element pair, keeping id, processada and
     * sincronizada. Unlike the constructor, it clears produto, isArmado and armadoPaiId when the
     * source lacks them, and it keeps bitola and romaneio when no id arrives. idEtiquetaBr is
     * overwritten too, so the hash changes when the label id differs.
     */
    public void atualizarCom(LabelPojo labelPojo, ElementoPlanilhadoPojo elemento) {

        this.elementoId = elemento.getId();
        this.setIdEtiquetaBr(labelPojo.getId());        
        this.setRecursoId(labelPojo.getCOF_PP_Recursos_ID());
        this.setAtribuicaoEtiquetaID(labelPojo.getZ_CED_AtribuicaoEtiqueta_ID());
        this.setChaveBusca(labelPojo.getValue());

        // A missing product clears both fields, so values from the previous label do not survive.
        if (elemento.getProduto() != null) {
            this.setProduto(elemento.getProduto().getIdentifier());
            this.setProdutoId(elemento.getProduto().getId());
        } else {
            this.setProduto(null);
            this.setProdutoId(null);
        }

        this.setBvbs(labelPojo.getBvbs());
        this.setPeso(labelPojo.getQty());
        this.setQuantidade(labelPojo.getZ_CED_QtdElemento());
        this.setComprimento(labelPojo.getComprimento());
        this.setPosicao(elemento.getPosicao());
        this.setNomeElemento(elemento.getNome());

        // A null bitola id leaves the previous bitola and bitolaId in place.
        if (elemento.getZ_CED_Bitola_ID() != null) {
            this.setBitola(elemento.getZ_CED_Bitola());
            this.setBitolaId(elemento.getZ_CED_Bitola_ID().intValue());
        }

        // The romaneio id and text are replaced only by a positive id. Null or 0 keeps the current
        // ones.
        if (elemento.getZ_CED_Romaneio_ID() != null && elemento.getZ_CED_Romaneio_ID() > 0) {
            this.setRomaneioId(elemento.getZ_CED_Romaneio_ID());
            this.setRomaneio(elemento.getZ_CED_RomaneioValue());
        }
        
        // Example: a previous armado with parent 15, updated with morfologia "AR" and parent 0,
        // keeps isArmado true but loses the parent. Updated with a null morfologia, it becomes
        // false with no parent.
        if (elemento.getMorfologia() != null) {
            this.isArmado = MORFOLOGIAS_ARMACAO.contains(elemento.getMorfologia());
            if(this.isArmado && elemento.getElementoPaiId() != null && elemento.getElementoPaiId() > 0) {
                this.armadoPaiId = elemento.getElementoPaiId().intValue();
            } else {
            	this.armadoPaiId = null;
            }
        } else {
        	this.isArmado = false;
        	this.armadoPaiId = null;
        }
        
        this.status = labelPojo.getStatus();
        
        // Overwritten even when the element returns null.
        this.setQtdProdArmado(elemento.getPesoProdElementoArmado());
         
        // processada and sincronizada are left as they are; only syncStatus is reset.
        this.setSyncStatus(SyncStatus.SINCRONIZADAAPI);
       
    }

    public ElementoImagem getElementoImagem() {
        return elementoImagem;
    }

    public void setElementoImagem(ElementoImagem elementoImagem) {
        this.elementoImagem = elementoImagem;
    }
    
    /**
     * Hashes idEtiquetaBr alone, matching equals; a null id always hashes to the same value.
     */
    @Override
    public int hashCode() {
    	return Objects.hash(this.idEtiquetaBr);
    }
    
    @Override
    public boolean equals(Object obj) {
    	if(this == obj) {
    		return true;
    	}
    	if(obj == null) {
    		return false;
    	}
        if (getClass() != obj.getClass()) {
	    	return false;
	    }
    	EtiquetaProducao other = (EtiquetaProducao) obj;
    	return Objects.equals(this.idEtiquetaBr, other.idEtiquetaBr);
    }
    
    /**
     * Returns the svg of the transient elementoImagem, or null when no image was attached; the
     * persisted svg field is not consulted.
     */
    public String getDesenhoElemento() {
        if(this.elementoImagem != null) {
            return this.elementoImagem.getSvg();
        }
        return null;
    }
}
