/*
 * Builds an embedded screen for a wire-drawing production step. Scanned wire-rod labels are loaded
 * into a machine list, and the operator picks a product, a lot instance and weights. Production is
 * confirmed in two clicks. "Produzir" validates the inputs, splits the consumed weight across the
 * loaded rolls in list order, stores that split and a lot decision in the *Plan fields, and
 * enables "Finalizar Produção"; any later input change clears those fields through invalidarPlano.
 * "Finalizar Produção" sends a payload built from the stored plan, or queues it locally when the
 * service gives no response.
 */
package br.com.norderex.view;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.controller.MateriaPrimaController;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.ProducaoMPDAO;
import br.com.norderex.dao.TrefilacaoPendenteDAO;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.TrefilacaoPendente;
import br.com.norderex.pojo.AttributeSetInstancePojo;
import br.com.norderex.pojo.LotCtlPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.pojo.ProdutoPAPojo;
import br.com.norderex.pojo.TrefilacaoPayloadPojo;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.service.EventoService;
import br.com.norderex.service.TrefilacaoService;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Cell;
import org.zkoss.zul.Center;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Decimalbox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.South;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Extends Window so it can be embedded directly. All state is per instance, so each opened screen
 * keeps its own roll list, plan and lot-renewal sets.
 */
public class TrefilacaoView extends Window {

    private static final long serialVersionUID = 8076394669649959249L;

    /**
     * Type code an EtiquetaMP must carry to be accepted by a scan and by produzir. Any other type
     * is rejected with an error dialog.
     */
    private static final String TIPO_FIO_MAQUINA = "FM";

    /**
     * Used for label lookups, balance checks, ERP allocation and saving EtiquetaMP changes.
     */
    private final LeituraBVBSController controller = new LeituraBVBSController();

    /**
     * Remote calls for products, lot instances, lot control, new lot creation and the production
     * process itself. Each call passes the session attribute "token".
     */
    private final TrefilacaoService service = new TrefilacaoService();

    /**
     * Read-only display of the current scan. processarLeituraGlobal fills it and empties it again
     * in its finally block, so it shows text only while a scan is processed.
     */
    Textbox txtLeituraEtiqueta;

    private Combobox cmbProduto;

    private Decimalbox decPesoProduzido;

    private Decimalbox decFioMaquinaConsumido;

    private Combobox cmbInstancia;

    private Checkbox chkUsarLoteComoCorrida;

    private Textbox txtNoCorrida;

    private Row rowNoCorrida;

    private Button btnProduzir;

    private Button btnFinalizar;

    private Listbox listboxMPs;

    /**
     * Backs listboxMPs and holds the rolls loaded on the machine in insertion order, which is the
     * order calcularConsumo drains them.
     */
    private ListModelList<EtiquetaMP> modelMPs = new ListModelList<>();

    // Estado preparado pelo "Produzir" e consumido pelo "Finalizar Produção"
    private LinkedHashMap<EtiquetaMP, BigDecimal> planoConsumo;

    /**
     * Product captured when the plan was armed. montarPayload and registrarProducaoFinalizada read
     * it, so it must still be set when they run.
     */
    private ProdutoPAPojo produtoPlan;

    /**
     * Weight sent as WeightConsumido; it is the same value calcularConsumo split across the rolls.
     */
    private BigDecimal pesoConsumidoPlan;

    /**
     * Produced weight read from decPesoProduzido when the plan was armed, sent as WeightProduzido.
     */
    private BigDecimal pesoProduzidoPlan;

    /**
     * Lot instance id for the payload. It is 0 when the product has no attribute set, and 0 is
     * also the reset value in invalidarPlano.
     */
    private int asiIdPlan;

    /**
     * Holds TrefilacaoPayloadPojo.LOTE_INCREMENTAR or LOTE_NOVO, chosen by produzir, by
     * armarPlanoComLoteNovo or by the operator's answer in the lot dialog.
     */
    private String loteDecisaoPlan;

    // Controle da regra "Incrementar lote ao passar tipo de bitola" (novoLoteTrocaProduto).
    // Registra os produtos que já tiveram produção finalizada e, por produto, se o lote já foi renovado.
    private Integer ultimoProdutoProduzidoId;

    /**
     * Products with at least one finalized production on this screen. Entries are never removed,
     * so a product stays eligible for the switch rule once added.
     */
    private final Set<Integer> produtosJaProduzidos = new HashSet<>();

    /**
     * Products whose lot was renewed since their last finalization. criarLoteInstanciaESelecionar
     * adds to it and registrarProducaoFinalizada removes from it, which rearms the rule for the
     * next switch back.
     */
    private final Set<Integer> produtosComLoteRenovado = new HashSet<>();

    // Deduplicação da leitura: mesma etiqueta em até INTERVALO_BLOQUEIO_MS
    // é descartada (o leitor costuma emitir a chave mais de uma vez).
    private long ultimaLeituraTime = 0;

    /**
     * Raw last accepted read, compared before trimming by isLeituraDuplicada.
     */
    private String ultimaEtiqueta = null;

    /**
     * Window in milliseconds, measured from the last accepted read of the same label.
     */
    private static final long INTERVALO_BLOQUEIO_MS = 2000L;

    /**
     * Loaded once by the constructor, and the flag helpers treat null as every option off.
     * produzir and montarPayload fetch the configuration again instead of using this field.
     */
    private ConfigController.DadosConfigRest config;

    /**
     * Order matters: config is loaded before initUI, because initCenter decides from it whether
     * the consumed field is editable, and carregarProdutos needs cmbProduto to exist. A config
     * failure propagates out of the constructor. A failure restoring loaded rolls is only printed,
     * so the screen still opens with an empty list.
     */
    public TrefilacaoView() throws Exception {
        carregarConfig();

        initUI();

        carregarProdutos();

        try {
            restaurarEstadoMaquina();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void carregarConfig() throws Exception {
        config = ConfigController.getConfiguration();
    }

    /**
     * Fills the whole parent with a border layout: the form sits in the center region and the
     * loaded-roll list in the south region.
     */
    private void initUI() {
        setMode(Mode.EMBEDDED);
        setBorder("none");
        setWidth("100%");
        setHeight("100%");

        Borderlayout layout = new Borderlayout();
        layout.setHflex("1");
        layout.setVflex("1");
        appendChild(layout);

        initCenter(layout);
        initSouth(layout);
    }

    /**
     * Repopulates the list with the rolls the controller reports as already loaded, so they
     * reappear when the screen is reopened. The returned order becomes the consumption order.
     */
    private void restaurarEstadoMaquina() throws Exception {
        List<EtiquetaMP> mps = controller.buscarMPsCarregadas();
        modelMPs.addAll(mps);
    }

    /**
     * Lays the form out as a four-column grid. Each addRow puts a label in one column and the
     * control in the next. The control spans three columns unless colspan is 0, which lets two
     * label/control pairs share a row.
     */
    private void initCenter(Borderlayout layout) {
        Center center = new Center();
        center.setHflex("1");
        center.setVflex("1");
        layout.appendChild(center);

        Grid grid = new Grid();
        grid.setHflex("1");
        grid.setVflex("1");
        grid.setParent(center);

        Columns columns = new Columns();
        for (int i = 0; i < 4; i++) {
            columns.appendChild(new Column());
        }
        grid.appendChild(columns);

        Rows rows = new Rows();
        rows.setParent(grid);

        // Leitura Etiqueta (automático via global reader)
        txtLeituraEtiqueta = new Textbox();
        txtLeituraEtiqueta.setReadonly(true);
        txtLeituraEtiqueta.setPlaceholder("Leia a etiqueta de Fio-Máquina");
        txtLeituraEtiqueta.setHflex("1");
        Row row = addRow(rows, null, "Leitura Etiqueta", txtLeituraEtiqueta, 0);

        // Produto
        cmbProduto = new Combobox();
        cmbProduto.setHflex("1");
        cmbProduto.setReadonly(true);
        cmbProduto.setPlaceholder("Selecione o produto...");
        // Changing product reloads its lot instances and drops any armed plan, since that plan
        // holds the previous product.
        cmbProduto.addEventListener("onSelect", e -> {
            carregarInstancias();
            invalidarPlano();
        });
        addRow(rows, null, "Produto (PA)", cmbProduto, 3);

        // Fio-máquina consumido (na mesma linha do peso produzido)
        decFioMaquinaConsumido = new Decimalbox();
        // When the config keeps consumed equal to produced, this field only mirrors
        // decPesoProduzido and gets no constraint. Otherwise the operator must type a positive
        // value.
        if (!isManterFioMaquinaConsumidoIgualPesoProduzido()) {
            decFioMaquinaConsumido.setConstraint("no empty, no negative, no zero");
        } else {
            decFioMaquinaConsumido.setReadonly(true);
        }
        decFioMaquinaConsumido.setHflex("1");
        decFioMaquinaConsumido.addEventListener("onChange", e -> invalidarPlano());
        // The returned row is passed to the next addRow, so produced weight lands in the same grid
        // row as consumed weight.
        row = addRow(rows, null, "Fio-Máquina Consumido (kg)", decFioMaquinaConsumido, 0);

        // Peso produzido
        decPesoProduzido = new Decimalbox();
        decPesoProduzido.setScale(3);
        decPesoProduzido.setConstraint("no empty, no negative, no zero");
        decPesoProduzido.setHflex("1");
        // With mirroring on, the produced text is copied into the consumed field. For example,
        // entering 1250.500 here also makes the consumed weight 1250.500, and that is the value
        // produzir actually splits across rolls.
        decPesoProduzido.addEventListener("onChange", e -> {
            if (isManterFioMaquinaConsumidoIgualPesoProduzido()) {
                decFioMaquinaConsumido.setText(decPesoProduzido.getText());
            }
            invalidarPlano();
        });
        addRow(rows, row, "Peso Produzido (kg)", decPesoProduzido, 0);

        // Instância de Atributo (Lote) + botão para criar um novo lote (instância)
        cmbInstancia = new Combobox();
        cmbInstancia.setHflex("1");
        cmbInstancia.setReadonly(true);
        cmbInstancia.setPlaceholder("Selecione o lote...");
        // Choosing another lot after Produzir clears the plan, because asiIdPlan would still hold
        // the old instance id.
        cmbInstancia.addEventListener("onSelect", e -> invalidarPlano());

        Button btnNovaInstancia = new Button("+");
        btnNovaInstancia.setTooltiptext("Criar nova instância de atributo (lote)");
        btnNovaInstancia.setSclass("btn-success btn-sm");
        btnNovaInstancia.setStyle("margin-left: 4px;");
        btnNovaInstancia.addEventListener("onClick", e -> criarNovaInstancia());

        Hbox boxLote = new Hbox();
        boxLote.setHflex("1");
        boxLote.appendChild(cmbInstancia);
        boxLote.appendChild(btnNovaInstancia);
        addRow(rows, null, "Lote (Instância de Atributo)", boxLote, 3);

        // Usar lote como corrida (padrão marcado)
        chkUsarLoteComoCorrida = new Checkbox("Usar lote como corrida");
        chkUsarLoteComoCorrida.setChecked(true);
        // Toggling shows or hides the corrida row and clears the plan, because the corrida number
        // is only validated inside produzir.
        chkUsarLoteComoCorrida.addEventListener("onCheck", e -> {
            atualizarVisibilidadeNoCorrida();
            invalidarPlano();
        });
        addRow(rows, null, "", chkUsarLoteComoCorrida, 3);

        // Nº da corrida (visível apenas quando o lote não é usado como corrida)
        txtNoCorrida = new Textbox();
        txtNoCorrida.setHflex("1");
        txtNoCorrida.setPlaceholder("Informe o Nº da Corrida");
        txtNoCorrida.addEventListener("onChange", e -> invalidarPlano());
        rowNoCorrida = addRow(rows, null, "Nº Corrida", txtNoCorrida, 3);
        // Called once here so the corrida row starts hidden, matching the checked default.
        atualizarVisibilidadeNoCorrida();

        // Ação: Calcular consumo (passo 1)
        btnProduzir = new Button("Produzir");
        btnProduzir.setIconSclass("z-icon-calculator");
        btnProduzir.setSclass("btn-primary");
        btnProduzir.setHflex("1");
        // Step one validates and arms the plan; it never calls the production process.
        btnProduzir.addEventListener("onClick", e -> produzir());
        addRow(rows, null, "", btnProduzir, 3);

        // Ação: Finalizar Produção (passo 2) — desabilitado até o consumo ser calculado
        btnFinalizar = new Button("Finalizar Produção");
        btnFinalizar.setIconSclass("z-icon-industry");
        btnFinalizar.setSclass("btn-success");
        btnFinalizar.setHflex("1");
        // Starts disabled. Only armarPlano enables it, and invalidarPlano disables it again.
        btnFinalizar.setDisabled(true);
        btnFinalizar.addEventListener("onClick", e -> finalizar());
        addRow(rows, null, "", btnFinalizar, 3);
    }

    /**
     * Shows the loaded rolls in a splittable, collapsible south panel sized at 60% of the layout.
     */
    private void initSouth(Borderlayout layout) {
        South south = new South();
        south.setTitle("Rolos de Fio-Máquina Lidos");
        south.setSize("60%");
        south.setSplittable(true);
        south.setCollapsible(true);
        south.setOpen(true);
        layout.appendChild(south);

        listboxMPs = new Listbox();
        listboxMPs.setHflex("1");
        listboxMPs.setVflex("1");
        listboxMPs.setSpan(true);
        listboxMPs.setModel(modelMPs);

        Listhead head = new Listhead();
        head.appendChild(new Listheader("Etiqueta"));
        head.appendChild(new Listheader("Produto"));
        head.appendChild(new Listheader("Bitola"));
        head.appendChild(new Listheader("Saldo"));
        head.appendChild(new Listheader(""));
        listboxMPs.appendChild(head);

        // Renders one item per EtiquetaMP. Because the model is the live modelMPs, add, set and
        // remove calls elsewhere redraw the list.
        listboxMPs.setItemRenderer((item, mp, index) -> {
            EtiquetaMP materiaPrima = (EtiquetaMP) mp;

            item.appendChild(new Listcell(materiaPrima.getChaveBusca()));
            item.appendChild(new Listcell(materiaPrima.getProduto()));
            item.appendChild(new Listcell(materiaPrima.getBitola()));
            // Shows saldo minus pesoUtilizado, the same available figure used by calcularConsumo
            // and calcularSaldoTotal. For example, saldo 800 with 150 used shows 650.
            BigDecimal saldo = materiaPrima.getSaldo().subtract(materiaPrima.getPesoUtilizado());
            item.appendChild(new Listcell(saldo.toString()));

            Listcell acao = new Listcell();
            Button btnExcluir = new Button();
            btnExcluir.setIconSclass("z-icon-trash");
            btnExcluir.setTooltiptext("Remover fio-máquina");
            btnExcluir.setSclass("btn-danger btn-sm");
            btnExcluir.setStyle("padding:4px;min-height:24px;");
            btnExcluir.addEventListener("onClick", e -> {
                // Stops further handling of this click event before the confirmation dialog opens.
                e.stopPropagation();
                Messagebox.show("Remover este fio-máquina da máquina?", "Confirmação", Messagebox.YES | Messagebox.NO,
                        Messagebox.QUESTION, evt -> {
                            // On YES the roll is unloaded (ERP release when online, then the local
                            // flag) before it leaves the list. If that throws, the roll stays
                            // listed and an error notification appears.
                            if (Messagebox.ON_YES.equals(evt.getName())) {
                                try {
                                    alterarStatusCarregadaMP(materiaPrima, false);
                                    modelMPs.remove(materiaPrima);
                                    // The armed plan may include this roll, so it is discarded.
                                    invalidarPlano();
                                } catch (Exception ex) {
                                    Clients.showNotification("Erro ao remover fio-máquina: " + ex.getMessage(), "error",
                                            listboxMPs, "top_center", 4000);
                                }
                            }
                        });
            });
            acao.appendChild(btnExcluir);
            item.appendChild(acao);

            // Stores the EtiquetaMP on the item so code reading the Listitem can get it back.
            item.setValue(materiaPrima);
        });

        south.appendChild(listboxMPs);
    }

    /**
     * A null config counts as off, so the consumed field stays editable and keeps its constraint.
     */
    private boolean isManterFioMaquinaConsumidoIgualPesoProduzido() {
        return config != null && config.isManterFioMaquinaConsumidoIgualPesoProduzido();
    }

    /**
     * A null config disables the lot-switch rule.
     */
    private boolean isNovoLoteTrocaProduto() {
        return config != null && config.isNovoLoteTrocaProduto();
    }

    /**
     * Appends a label and a control to row, first creating and appending a new row when row is
     * null. It returns the row so a caller can add a second pair. With colspan above 0, the
     * control is wrapped in a Cell spanning that many columns.
     */
    private Row addRow(Rows rows, Row row, String label, Component component, int colspan) {
        if (row == null) {
            row = new Row();
            rows.appendChild(row);
        }

        row.appendChild(new Label(label));
        if (colspan > 0) {
            Cell cell = new Cell();
            cell.setColspan(colspan);
            cell.appendChild(component);
            row.appendChild(cell);
        } else {
            row.appendChild(component);
        }
        return row;
    }

    /**
     * Entry point for a scanned string from outside this screen. Rejections come in this order:
     * blank or repeated reads, no active operator, unknown label, wrong type, roll already listed,
     * no connection, roll loaded elsewhere, no balance. Each rejection shows a dialog and leaves
     * the list unchanged. An accepted roll is marked loaded, appended to the list and clears any
     * plan.
     */
    public void processarLeituraGlobal(String leitura) {
        // Duplicate detection sees the untrimmed string, because the trim happens only afterwards.
        if (leitura == null || leitura.isBlank() || isLeituraDuplicada(leitura)) {
            return;
        }
        leitura = leitura.trim();
        txtLeituraEtiqueta.setValue(leitura);

        try {
            if (!OperadorSession.get().temOperadorAtivo()) {
                Messagebox.show("Nenhum operador ativo. Leia um crachá de operador para iniciar a produção.", null, Messagebox.OK,
                        Messagebox.ERROR);
                return;
            }

            EtiquetaMP mp;
            // If the controller lookup throws, the read is retried through MateriaPrimaController
            // with the same value. A failure there falls into the outer catch.
            try {
                mp = controller.buscarMateriaPrimaPorEtiqueta(leitura);
            } catch (Exception ex) {
                mp = MateriaPrimaController.buscarMPPorValor(leitura, null);
            }

            if (mp == null) {
                Messagebox.show("Falha ao obter registro de matéria prima", null, Messagebox.OK,
                        Messagebox.ERROR);
                return;
            }

            if (!TIPO_FIO_MAQUINA.equals(mp.getTipo())) {
                Messagebox.show("A etiqueta lida não é do tipo Fio Máquina.", null, Messagebox.OK,
                        Messagebox.ERROR);
                return;
            }

            // Uses the list's contains, so equality of EtiquetaMP decides what counts as already
            // loaded.
            if (modelMPs.contains(mp)) {
                Messagebox.show("Essa matéria-prima já está carregada na máquina.", null, Messagebox.OK,
                        Messagebox.ERROR);
                return;
            }

            // Checked before the release check and before the ERP allocation done by
            // alterarStatusCarregadaMP.
            if (!WebServiceRest.temInternet()) {
                Messagebox.show("Não é permitido adicionar uma matéria prima sem conexão com o ERP/Internet", null, Messagebox.OK,
                        Messagebox.ERROR);
                return;
            }

            if (!controller.isMateriaPrimaLiberada(mp)) {
                Messagebox.show(
                        "Matéria prima consta carregamento em outra máquina, liberar matéria prima na máquina em que está carregada ou pelo ERP!",
                        null, Messagebox.OK, Messagebox.ERROR);
                return;
            }

            // When consultaSaldo returns true, this roll's local production rows are deleted and
            // the label is re-read by idEtiquetaBr. The balance test below then sees the reloaded
            // record.
            if (controller.consultaSaldo(mp)) {
                ProducaoMPDAO producaoMPDao = new ProducaoMPDAO();
                producaoMPDao.deletarPorMP(mp);
                mp = new EtiquetaMPDAO().findByEtiquetaBr(mp.getIdEtiquetaBr());
            }

            // A missing, zero or negative balance is rejected.
            if (mp.getSaldo() == null || mp.getSaldo().signum() <= 0) {
                Messagebox.show("Matéria prima sem saldo disponível!", null, Messagebox.OK,
                        Messagebox.ERROR);
                return;
            }

            // The machine start event is recorded only when the controller finds none, using the
            // resource id from the session attribute "maquina".
            if (!maquinaIniciada()) {
                EventoService.registrarInicioMaquina(((ConfigWindow.MaquinaConfig) Sessions.getCurrent()
                        .getAttribute("maquina")).getIdRecurso());
            }

            // Keeps the record returned by the update, not the scanned one, in the list.
            mp = alterarStatusCarregadaMP(mp, true);
            modelMPs.add(mp);
            invalidarPlano();
            Clients.showNotification("Matéria prima carregada com sucesso! ", "info", getRoot(), "top_left", 3000);

        } catch (Exception ex) {
            ex.printStackTrace();
            Messagebox.show("Erro: " + ex.getMessage(), null, Messagebox.OK, Messagebox.ERROR);
        } finally {
            // Runs on every path, including the early returns, so the read box is always emptied.
            txtLeituraEtiqueta.setValue("");
        }
    }

    private boolean maquinaIniciada() {
        return controller.possuiEventoMaquinaIniciado();
    }

    /**
     * Step one of production. It validates in this order: rolls loaded, a product chosen, every
     * roll of the wire-rod type with corrida and label ids, a positive consumed weight, a lot when
     * the product has an attribute set, and a corrida number unless the lot is used as corrida. It
     * then checks the weight against the total available, builds the split and arms the plan with
     * a lot decision.
     */
    private void produzir() throws Exception {
        if (this.modelMPs == null || this.modelMPs.isEmpty()) {
            Messagebox.show("Nenhuma matéria-prima carregada", null, Messagebox.OK, Messagebox.ERROR);
            return;
        }

        if (cmbProduto.getSelectedItem() == null) {
            Messagebox.show("Selecione um produto", null, Messagebox.OK, Messagebox.ERROR);
            return;
        }

        ProdutoPAPojo produto = cmbProduto.getSelectedItem().getValue();
        for (EtiquetaMP mp : this.modelMPs) {
            if (!TIPO_FIO_MAQUINA.equals(mp.getTipo())) {
                Messagebox.show("A matéria-prima " + mp.getChaveBusca() + " não é do tipo Fio Máquina", null,
                        Messagebox.OK, Messagebox.ERROR);
                return;
            }
            if (mp.getCorrida_id() == null || mp.getIdEtiquetaBr() == null) {
                Messagebox.show("A matéria-prima " + mp.getChaveBusca() + " está sem corrida/etiqueta vinculada", null,
                        Messagebox.OK, Messagebox.ERROR);
                return;
            }
        }

        // The split uses the consumed weight, not the produced one; the produced weight is only
        // stored for the payload.
        BigDecimal pesoConsumido = decFioMaquinaConsumido.getValue();
        if (pesoConsumido == null || pesoConsumido.signum() <= 0) {
            Messagebox.show("Informe o peso", null, Messagebox.OK, Messagebox.ERROR);
            return;
        }

        // Descobre se o produto possui conjunto de atributos (e, então, se já foi escolhido um lote)
        int attributeSetId = getAttributeSetId(produto);
        // Stays 0 for products without an attribute set, and that 0 goes into the payload.
        int asiId = 0;
        if (attributeSetId > 0) {
            if (cmbInstancia.getSelectedItem() == null) {
                Messagebox.show("Selecione uma instância de atributo (lote)", null, Messagebox.OK, Messagebox.ERROR);
                return;
            }
            AttributeSetInstancePojo instancia = cmbInstancia.getSelectedItem().getValue();
            asiId = instancia.getId();
        }

        if (!chkUsarLoteComoCorrida.isChecked()
                && (txtNoCorrida.getValue() == null || txtNoCorrida.getValue().trim().isEmpty())) {
            Messagebox.show("Informe o Nº da Corrida ou marque \"Usar lote como corrida\"", null, Messagebox.OK,
                    Messagebox.ERROR);
            return;
        }

        // Example: rolls with 300 and 500 available give a total of 800, so a consumed weight of
        // 850 is refused and any older plan is cleared.
        BigDecimal saldoTotal = calcularSaldoTotal();
        if (pesoConsumido.compareTo(saldoTotal) > 0) {
            Messagebox.show("Saldo insuficiente das matérias-primas (" + saldoTotal + " kg) para produzir ", null,
                    Messagebox.OK, Messagebox.ERROR);
            invalidarPlano();
            return;
        }

        // Splits a copy of the list, so later changes to modelMPs do not alter this map.
        LinkedHashMap<EtiquetaMP, BigDecimal> plano = calcularConsumo(new ArrayList<>(this.modelMPs), pesoConsumido);
        // These final copies let the dialog callback arm the plan later with exactly these values.
        final ProdutoPAPojo produtoFinal = produto;
        final BigDecimal pesoFinalConsumido = pesoConsumido;
        final BigDecimal pesoProduzidoFinal = decPesoProduzido.getValue();
        final int asiIdFinal = asiId;

        // Troca de bitola/produto: trocou o produto do anterior e já se produziu com ele antes
        // → o lote precisa ser renovado. Com internet o novo lote é gerado já aqui; sem internet
        // o plano segue com a decisão NOVO_LOTE.
        if (precisaNovoLotePorTrocaProduto(produtoFinal)) {
            armarPlanoComLoteNovo(produtoFinal, pesoFinalConsumido, asiIdFinal, plano, pesoProduzidoFinal);
            return;
        }

        // Detecção de estouro do lote
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();

        // A null availability means no lot control on the product, no record, or a failed call. In
        // that case the code goes straight to incrementing.
        BigDecimal disponivel = obterDisponivelLote(produto);

        // Only a weight above the lot's availability leads to a lot decision; the maximum is
        // fetched just for the dialog text.
        if (disponivel != null && pesoConsumido.compareTo(disponivel) > 0) {
            BigDecimal saldoMax = obterSaldoMaxLote(produto);
            // With automatic increment on, the plan gets LOTE_NOVO without any dialog. Otherwise
            // the plan is armed only when a dialog button is clicked, and closing the dialog arms
            // nothing.
            if (config.incrementarLoteAutomatico) {
                // Estouro do lote: sem diálogo — o plano segue com loteDecisao=NOVO_LOTE.
                armarPlano(produtoFinal, pesoFinalConsumido, asiIdFinal, plano, TrefilacaoPayloadPojo.LOTE_NOVO, pesoProduzidoFinal);
            } else {
                // Padrão: pergunta ao operador, via diálogo, se quer incrementar ou criar novo lote
                perguntarDecisaoLote(pesoProduzidoFinal, disponivel, saldoMax, decisao ->
                        armarPlano(produtoFinal, pesoFinalConsumido, asiIdFinal, plano, decisao, pesoProduzidoFinal));
            }
        } else {
            // The weight fits the lot, or no limit is known, so production goes into the selected
            // lot.
            armarPlano(produtoFinal, pesoFinalConsumido, asiIdFinal, plano, TrefilacaoPayloadPojo.LOTE_INCREMENTAR, pesoProduzidoFinal);
        }
    }

    /**
     * Indica se, ao finalizar o produto selecionado, é necessário GERAR um novo lote (regra
     * "Incrementar lote ao passar tipo de bitola" habilitada).
     *
     * <p>
     * Vale somente quando há um último produto produzido diferente do atual (troca de bitola),
     * o produto atual já teve produção finalizada anteriormente e ainda não houve renovação de
     * lote nesse ciclo.
     */
    private boolean precisaNovoLotePorTrocaProduto(ProdutoPAPojo produto) {
        // Example with the rule on: finishing A, then B, then selecting A gives last = B, and A is
        // produced but not renewed, so this returns true. Once the new lot is made, A is marked
        // renewed and this stays false until A is finalized again. Products without an attribute
        // set never qualify, and the ids are compared as unboxed int values.
        if (!isNovoLoteTrocaProduto() || produto == null || produto.getId() == null
                || getAttributeSetId(produto) <= 0) {
            return false;
        }
        int produtoId = produto.getId().intValue();
        return ultimoProdutoProduzidoId != null
                && ultimoProdutoProduzidoId != produtoId
                && produtosJaProduzidos.contains(produtoId)
                && !produtosComLoteRenovado.contains(produtoId);
    }

    /**
     * Arma o plano para um lote novo: com internet a nova instância é gerada na hora; sem internet
     * (ou em caso de falha) o plano segue com o lote atual e a decisão NOVO_LOTE.
     */
    private void armarPlanoComLoteNovo(ProdutoPAPojo produto, BigDecimal pesoConsumido, int asiId,
            LinkedHashMap<EtiquetaMP, BigDecimal> plano, BigDecimal pesoProduzido) {
        // Online, the instance is created and selected now, so the plan increments into that new
        // id. A result of 0 or an exception falls through to the branch below.
        if (WebServiceRest.temInternet()) {
            try {
                int novoAsiId = criarLoteInstanciaESelecionar(produto);
                if (novoAsiId > 0) {
                    Clients.showNotification(
                            "Troca de bitola: novo lote gerado automaticamente para este produto.", "info",
                            cmbInstancia, "end_center", 4000);
                    // O novo lote já foi gerado aqui; a produção é incrementada nele
                    armarPlano(produto, pesoConsumido, novoAsiId, plano, TrefilacaoPayloadPojo.LOTE_INCREMENTAR, pesoProduzido);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Sem internet (ou falha inesperada): o novo lote fica para a finalização
        Clients.showNotification(
                "Troca de bitola: um novo lote será gerado ao finalizar a produção.", "info", cmbInstancia,
                "end_center", 4000);
        // The currently selected lot id is still sent, paired with LOTE_NOVO.
        armarPlano(produto, pesoConsumido, asiId, plano, TrefilacaoPayloadPojo.LOTE_NOVO, pesoProduzido);
    }

    /**
     * Registra o produto recém-produzido para a regra "incrementar lote ao passar tipo de bitola"
     * e libera o próximo lote novo para esse produto quando ele voltar a ser selecionado.
     */
    private void registrarProducaoFinalizada() {
        // Needs produtoPlan, so both finalization paths call this before invalidarPlano clears it.
        if (produtoPlan == null || produtoPlan.getId() == null) {
            return;
        }
        int produtoId = produtoPlan.getId().intValue();
        // Example: finalizing product 7 sets last = 7, adds 7 to the produced set and clears its
        // renewed mark. A later switch away and back to 7 then triggers a new lot again.
        ultimoProdutoProduzidoId = produtoId;
        produtosJaProduzidos.add(produtoId);
        produtosComLoteRenovado.remove(produtoId);
    }

    /**
     * Stores the six plan values later read by montarPayload and enables Finalizar; nothing is
     * sent here. The map keeps the split order from calcularConsumo.
     */
    private void armarPlano(ProdutoPAPojo produto, BigDecimal pesoConsumido, int asiId, LinkedHashMap<EtiquetaMP, BigDecimal> plano,
            String loteDecisao, BigDecimal pesoProduzido) {
        this.produtoPlan = produto;
        this.pesoConsumidoPlan = pesoConsumido;
        this.pesoProduzidoPlan = pesoProduzido;
        this.asiIdPlan = asiId;
        this.planoConsumo = plano;
        this.loteDecisaoPlan = loteDecisao;
        btnFinalizar.setDisabled(false);
        Clients.showNotification("Consumo calculado. Clique em \"Finalizar Produção\" para concluir.", "info", this,
                "top_center", 3000);
    }

    /**
     * The corrida row is shown only when the checkbox is off. Turning the box on also empties the
     * number, so the field is blank when shown again.
     */
    private void atualizarVisibilidadeNoCorrida() {
        boolean usarLote = chkUsarLoteComoCorrida.isChecked();
        rowNoCorrida.setVisible(!usarLote);
        if (usarLote) {
            txtNoCorrida.setValue("");
        }
    }

    /**
     * Resets every plan field to its empty value and disables Finalizar. The null check covers a
     * call made before the button is built.
     */
    private void invalidarPlano() {
        this.planoConsumo = null;
        this.produtoPlan = null;
        this.pesoConsumidoPlan = null;
        this.pesoProduzidoPlan = null;
        this.asiIdPlan = 0;
        this.loteDecisaoPlan = null;
        if (btnFinalizar != null) {
            btnFinalizar.setDisabled(true);
        }
    }

    /**
     * Step two. It requires an armed plan and a connection, then sends the payload with the
     * session token. An error response becomes an exception shown as a notification, and the plan
     * stays armed. A null response switches to finalizarOffline. On success it records the event,
     * refreshes and prunes rolls, registers the product for the lot-switch rule, clears the form
     * and plan, and shows any returned label PDF.
     */
    private void finalizar() {
        if (this.planoConsumo == null || this.planoConsumo.isEmpty()) {
            Clients.showNotification("Clique em \"Produzir\" para calcular o consumo antes de finalizar.", "warning", this,
                    "top_center", 3000);
            return;
        }

        if (!WebServiceRest.temInternet()) {
            Messagebox.show("Não é permitido produzir sem conexão com o ERP/Internet", null, Messagebox.OK,
                    Messagebox.ERROR);
            return;
        }

        try {
            String token = (String) Sessions.getCurrent().getAttribute("token");
            ProcessResponsePojo resultado = service.executarTrefilacao(montarPayload(), token);
            if (resultado != null && resultado.isError()) {
                throw new Exception("Erro ao executar o processo de trefilação, erro: " + resultado.getSummary());
            } else if (resultado == null) {
                finalizarOffline();
                return;
            }

            try {
                // Event failures are only printed, so a failed event does not turn an accepted
                // production into an error.
                EventoService.registrar(TipoEvento.TREFILACAO, null, "TREFILAÇÃO", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Iterates a copy of the consumed rolls; atualizarSaldoMP may replace entries in
            // modelMPs, not in the plan.
            for (EtiquetaMP mp : new ArrayList<>(this.planoConsumo.keySet())) {
                atualizarSaldoMP(mp);
            }

            removerMpsZeradas();

            Clients.showNotification("Trefilação realizada com sucesso!", "info", this, "top_center",
                    3000);

            // Must run before invalidarPlano, which clears the produtoPlan this method reads.
            registrarProducaoFinalizada();

            // The report is taken from the response before the form and plan are cleared.
            String reportBase64 = resultado != null ? resultado.getReportContent() : null;

            limparCampos();
            invalidarPlano();

            if (reportBase64 != null && !reportBase64.isEmpty()) {
                exibirRelatorioPDF(reportBase64);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Clients.showNotification("Erro ao finalizar produção: " + ex.getMessage(), "error", this, "top_center",
                    5000);
        }
    }

    /**
     * Saves the payload as JSON in a pending record with status PENDENTE, zero attempts and the
     * creation time. It then subtracts the plan's amounts from the local records, so the roll list
     * shows reduced balances. The rest mirrors the online success path, without a report.
     */
    private void finalizarOffline() {
        try {
            TrefilacaoPendente pendente = new TrefilacaoPendente();
            pendente.setPayload(new Gson().toJson(montarPayload()));
            pendente.setSyncStatus("PENDENTE");
            pendente.setTentativas(0);
            pendente.setDtCriacao(LocalDateTime.now());
            new TrefilacaoPendenteDAO().save(pendente);

            try {
                EventoService.registrar(TipoEvento.TREFILACAO, null, "TREFILAÇÃO", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each roll loses exactly the amount the plan assigned to it.
            for (Map.Entry<EtiquetaMP, BigDecimal> entrada : this.planoConsumo.entrySet()) {
                aplicarConsumoLocal(entrada.getKey(), entrada.getValue());
            }

            removerMpsZeradas();

            Clients.showNotification("Sem internet: produção registrada e será enviada ao ERP automaticamente "
                    + "quando a conexão voltar. A etiqueta poderá ser impressa pelo ERP.", "info", this,
                    "top_center", -1, true);

            registrarProducaoFinalizada();

            limparCampos();
            invalidarPlano();
        } catch (Exception ex) {
            ex.printStackTrace();
            Clients.showNotification("Erro ao registrar produção pendente: " + ex.getMessage(), "error", this,
                    "top_center", 5000);
        }
    }

    /**
     * Subtracts consumo from saldo, clamping at zero, then saves and swaps the returned record
     * into the list at the same position. Example: saldo 200 with consumo 250 becomes 0, not -50.
     * Errors are only printed.
     */
    private void aplicarConsumoLocal(EtiquetaMP mp, BigDecimal consumo) {
        try {
            BigDecimal novoSaldo = mp.getSaldo().subtract(consumo);
            if (novoSaldo.signum() < 0) {
                novoSaldo = BigDecimal.ZERO;
            }
            mp.setSaldo(novoSaldo);

            EtiquetaMP atualizada = controller.atualizarEtiquetaMP(mp);

            int idx = modelMPs.indexOf(mp);
            if (idx >= 0 && atualizada != null) {
                modelMPs.set(idx, atualizada);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the armed plan into the process payload. Organization, warehouse and resource ids
     * default to 0 when missing. The trimmed corrida number is sent only when the lot is not used
     * as corrida. Each plan entry becomes one consumption line with the roll's corrida id, label
     * id and assigned weight, in split order. produtoPlan must be set, so this runs only while a
     * plan is armed.
     */
    private TrefilacaoPayloadPojo montarPayload() throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        Long recurso = ((ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina")).getIdRecurso();

        TrefilacaoPayloadPojo payload = new TrefilacaoPayloadPojo();
        payload.AD_Org_ID = config.getOrganizacao() != null ? config.getOrganizacao().intValue() : 0;
        payload.M_Warehouse_ID = config.getArmazem() != null ? config.getArmazem().intValue() : 0;
        payload.M_Product_ID = produtoPlan.getId().intValue();
        payload.M_AttributeSetInstance_ID = asiIdPlan;
        payload.Z_CED_RecursoUtlizado_ID = recurso != null ? recurso.intValue() : 0;
        payload.WeightProduzido = pesoProduzidoPlan;
        payload.WeightConsumido = pesoConsumidoPlan;
        payload.loteDecisao = loteDecisaoPlan;
        payload.usarLoteComoCorrida = chkUsarLoteComoCorrida.isChecked();
        payload.noCorrida = (!payload.usarLoteComoCorrida && txtNoCorrida.getValue() != null)
                ? txtNoCorrida.getValue().trim() : null;
        // Production time is when the payload is built, which for a queued record is the moment it
        // was queued.
        payload.dataProducao = System.currentTimeMillis();

        for (Map.Entry<EtiquetaMP, BigDecimal> entrada : this.planoConsumo.entrySet()) {
            EtiquetaMP mp = entrada.getKey();
            payload.addConsumo(mp.getCorrida_id(), mp.getIdEtiquetaBr(), entrada.getValue());
        }

        return payload;
    }

    /**
     * Greedy split in list order: each roll gives up to its available amount (saldo minus
     * pesoUtilizado) until the weight is covered. Rolls with nothing available are skipped and
     * left out of the map. Example: rolls A 300 and B 500 with 600 kg give A 300 and B 300; with
     * 200 kg only A appears, with 200. A weight above the total just covers what exists, which
     * produzir rules out beforehand.
     */
    private LinkedHashMap<EtiquetaMP, BigDecimal> calcularConsumo(List<EtiquetaMP> mps, BigDecimal peso) {
        LinkedHashMap<EtiquetaMP, BigDecimal> plano = new LinkedHashMap<>();
        BigDecimal restante = peso;
        for (EtiquetaMP mp : mps) {
            if (restante.signum() <= 0) {
                break;
            }
            BigDecimal disponivel = mp.getSaldo().subtract(mp.getPesoUtilizado());
            if (disponivel.signum() <= 0) {
                continue;
            }
            BigDecimal usar = disponivel.min(restante);
            plano.put(mp, usar);
            restante = restante.subtract(usar);
        }
        return plano;
    }

    /**
     * Sums only positive availability, so a roll showing a negative figure does not lower the
     * total. Rolls at 300, 500 and -20 total 800.
     */
    private BigDecimal calcularSaldoTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (EtiquetaMP mp : modelMPs) {
            BigDecimal disponivel = mp.getSaldo().subtract(mp.getPesoUtilizado());
            if (disponivel.signum() > 0) {
                total = total.add(disponivel);
            }
        }
        return total;
    }

    /**
     * Returns the lot control's available amount, or null when the product has no lot control id,
     * the service returns nothing, or the call fails. A null makes produzir treat the lot as
     * unlimited.
     */
    private BigDecimal obterDisponivelLote(ProdutoPAPojo produto) {
        if (produto.getLotCtlId() == null) {
            return null;
        }
        try {
            String token = (String) Sessions.getCurrent().getAttribute("token");
            LotCtlPojo controle = service.buscarControleLote(produto.getLotCtlId(), token);
            return controle != null ? controle.getDisponivel() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as obterDisponivelLote but returns Z_CED_QtdMax. It is used only for dialog
     * text, where a null prints as the word null.
     */
    private BigDecimal obterSaldoMaxLote(ProdutoPAPojo produto) {
        if (produto.getLotCtlId() == null) {
            return null;
        }
        try {
            String token = (String) Sessions.getCurrent().getAttribute("token");
            LotCtlPojo controle = service.buscarControleLote(produto.getLotCtlId(), token);
            return controle != null ? controle.getZ_CED_QtdMax() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Modal choice shown when the weight exceeds the lot. Each button detaches the dialog and
     * passes LOTE_INCREMENTAR or LOTE_NOVO to onDecisao. Closing the window passes nothing, so no
     * plan is armed.
     */
    private void perguntarDecisaoLote(BigDecimal peso, BigDecimal disponivel, BigDecimal saldoMax, Consumer<String> onDecisao) {
        Window dialog = new Window("Estouro de Lote", "normal", true);
        dialog.setWidth("440px");
        dialog.setClosable(true);

        Vbox vbox = new Vbox();
        vbox.setWidth("100%");
        vbox.setStyle("padding: 12px;");
        vbox.appendChild(new Label("O peso informado (" + peso
                + " kg) excede o saldo disponível do lote atual (" + disponivel
                + " kg, máximo de " + saldoMax + " kg)."));
        vbox.appendChild(new Label("Deseja incrementar no mesmo lote (estourando o máximo) "
                + "ou criar um novo lote?"));

        Hbox botoes = new Hbox();
        botoes.setStyle("margin-top: 14px;");
        botoes.setWidth("100%");
        botoes.setPack("end");

        Button btnIncrementar = new Button("Incrementar no mesmo lote");
        btnIncrementar.setSclass("btn-warning");
        btnIncrementar.addEventListener("onClick", e -> {
            dialog.detach();
            onDecisao.accept(TrefilacaoPayloadPojo.LOTE_INCREMENTAR);
        });

        Button btnNovoLote = new Button("Criar novo lote");
        btnNovoLote.setSclass("btn-primary");
        btnNovoLote.setStyle("margin-left: 6px;");
        btnNovoLote.addEventListener("onClick", e -> {
            dialog.detach();
            onDecisao.accept(TrefilacaoPayloadPojo.LOTE_NOVO);
        });

        botoes.appendChild(btnIncrementar);
        botoes.appendChild(btnNovoLote);
        vbox.appendChild(botoes);

        dialog.appendChild(vbox);
        dialog.setParent(this);
        dialog.doModal();
    }

    /**
     * When consultaSaldo returns true, deletes the roll's local production rows, re-reads it by
     * idEtiquetaBr and replaces it in the list at the same index. Otherwise, or when the re-read
     * finds nothing, the listed record is left as it is.
     */
    private void atualizarSaldoMP(EtiquetaMP mp) {
        if (controller.consultaSaldo(mp)) {
            new ProducaoMPDAO().deletarPorMP(mp);
            EtiquetaMP mpAtualizada = new EtiquetaMPDAO().findByEtiquetaBr(mp.getIdEtiquetaBr());
            if (mpAtualizada != null) {
                int idx = modelMPs.indexOf(mp);
                if (idx >= 0) {
                    modelMPs.set(idx, mpAtualizada);
                }
            }
        }
    }

    /**
     * Collects rolls with availability of zero or below first and changes them afterwards, so the
     * model is not modified while being iterated. Each one is flagged unloaded and saved
     * separately; a failure is printed and the rest are still processed. All collected rolls leave
     * the list even if their save failed.
     */
    private void removerMpsZeradas() {
        List<EtiquetaMP> zeradas = new ArrayList<>();
        for (EtiquetaMP mp : modelMPs) {
            BigDecimal disponivel = mp.getSaldo().subtract(mp.getPesoUtilizado());
            if (disponivel.compareTo(BigDecimal.ZERO) <= 0) {
                zeradas.add(mp);
            }
        }
        for (EtiquetaMP mp : zeradas) {
            try {
                mp.setCarregada(false);
                controller.atualizarEtiquetaMP(mp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!zeradas.isEmpty()) {
            modelMPs.removeAll(zeradas);
            Clients.showNotification("Matérias-primas esgotadas foram removidas da lista.", "info", this, "top_center",
                    3000);
        }
    }

    /**
     * setRawValue empties the weight boxes without running their no-empty constraint. The lot
     * combo is then reloaded with the highest instance id selected.
     */
    private void limparCampos() {
        decFioMaquinaConsumido.setRawValue(null);
        decPesoProduzido.setRawValue(null);
        recarregarInstanciasSelecionandoNova();
    }

    /**
     * Decodes the Base64 report and shows it in an iframe inside a closable, resizable window
     * overlapping this screen. Invalid Base64 throws IllegalArgumentException, which reaches
     * finalizar's catch.
     */
    private void exibirRelatorioPDF(String base64Pdf) {
        byte[] pdfBytes = Base64.getDecoder().decode(base64Pdf);

        AMedia media = new AMedia("EtiquetaTrefilacao.pdf", "pdf", "application/pdf", pdfBytes);

        Window pdfWindow = new Window("Etiqueta - Trefilação", "normal", true);
        pdfWindow.setWidth("80%");
        pdfWindow.setHeight("90%");
        pdfWindow.setClosable(true);
        pdfWindow.setSizable(true);
        pdfWindow.setMaximizable(true);

        Iframe iframe = new Iframe();
        iframe.setWidth("100%");
        iframe.setHeight("100%");
        iframe.setContent(media);

        pdfWindow.appendChild(iframe);
        pdfWindow.setParent(this);
        pdfWindow.doOverlapped();
    }

    /**
     * Fills the product combo once, with each item labelled "value - name". On failure the combo
     * stays empty and an error notification appears.
     */
    private void carregarProdutos() {
        try {
            String token = (String) Sessions.getCurrent().getAttribute("token");
            List<ProdutoPAPojo> produtos = service.buscarProdutosPA(token);
            for (ProdutoPAPojo p : produtos) {
                Comboitem item = new Comboitem(p.getValue() + " - " + p.getName());
                item.setValue(p);
                cmbProduto.appendChild(item);
            }
        } catch (Exception ex) {
            Clients.showNotification("Erro ao carregar produtos: " + ex.getMessage(), "error", this, "top_center",
                    4000);
        }
    }

    /**
     * Rebuilds the lot combo for the selected product. It is emptied first, so with no product, or
     * a product without an attribute set, it stays empty. Otherwise the highest id is preselected:
     * ids 10, 42 and 17 select 42.
     */
    private void carregarInstancias() {
        cmbInstancia.getChildren().clear();
        cmbInstancia.setValue("");

        if (cmbProduto.getSelectedItem() == null) {
            return;
        }

        ProdutoPAPojo produto = cmbProduto.getSelectedItem().getValue();
        int attributeSetId = getAttributeSetId(produto);
        if (attributeSetId <= 0) {
            return;
        }

        try {
            String token = (String) Sessions.getCurrent().getAttribute("token");
            List<AttributeSetInstancePojo> instancias = service.buscarInstancias(attributeSetId, token);
            Comboitem maiorItem = null;
            int maiorId = -1;
            for (AttributeSetInstancePojo asi : instancias) {
                Comboitem item = new Comboitem(asi.toString());
                item.setValue(asi);
                cmbInstancia.appendChild(item);
                if (asi.getId() > maiorId) {
                    maiorId = asi.getId();
                    maiorItem = item;
                }
            }
            // Pré-seleciona a instância mais recente; o operador pode trocá-la manualmente
            if (maiorItem != null) {
                cmbInstancia.setSelectedItem(maiorItem);
            }
        } catch (Exception ex) {
            Clients.showNotification("Erro ao carregar instâncias: " + ex.getMessage(), "error", this, "top_center",
                    4000);
        }
    }

    /**
     * Returns 0 when the product has no attribute set reference or that reference has a null id.
     * Callers treat any value of 0 or less as meaning no lot handling.
     */
    private int getAttributeSetId(ProdutoPAPojo produto) {
        return produto.getM_AttributeSet_ID() != null && produto.getM_AttributeSet_ID().getId() != null
                ? produto.getM_AttributeSet_ID().getId().intValue() : 0;
    }

    /**
     * Cria uma nova instância de atributo (lote) para o produto selecionado, de forma independente
     * do botão "Produzir". Não depende de haver peso consumido/produzido nem de matéria-prima
     * carregada. Útil para o operador abrir um novo lote de forma proativa. Em seguida recarrega a
     * lista de lotes e seleciona o recém-criado, de modo que a produção subsequente já parta dele.
     */
    private void criarNovaInstancia() {
        if (cmbProduto.getSelectedItem() == null) {
            Clients.showNotification("Selecione um produto primeiro", "warning", cmbProduto, "end_center", 3000);
            return;
        }

        ProdutoPAPojo produto = cmbProduto.getSelectedItem().getValue();
        if (getAttributeSetId(produto) <= 0) {
            Clients.showNotification("Produto não possui conjunto de atributos", "warning", this, "top_center", 3000);
            return;
        }

        try {
            criarLoteInstanciaESelecionar(produto);
            // The plan may point at the previous instance, so it is dropped after the new lot is
            // selected.
            invalidarPlano();
            Clients.showNotification("Novo lote/instância criado com sucesso!", "info", cmbInstancia, "end_center",
                    3000);
        } catch (Exception ex) {
            Clients.showNotification("Erro ao criar lote/instância: " + ex.getMessage(), "error", this, "top_center",
                    4000);
        }
    }

    /**
     * Gera uma nova instância de atributo (lote) para o produto informado, recarrega a lista de
     * lotes e deixa a mais recente selecionada. Usado tanto pelo botão "+" quanto pela regra
     * automática de troca de bitola. Retorna o id da instância selecionada (0 se nenhuma).
     */
    private int criarLoteInstanciaESelecionar(ProdutoPAPojo produto) throws Exception {
        // Creates the instance remotely, reloads the combo with the highest id selected, and marks
        // the product renewed. That mark keeps precisaNovoLotePorTrocaProduto false for this
        // product until its next finalization. A creation failure throws before the product is
        // marked.
        String token = (String) Sessions.getCurrent().getAttribute("token");
        service.criarLoteInstancia(produto.getId().intValue(), token);

        recarregarInstanciasSelecionandoNova();
        produtosComLoteRenovado.add(produto.getId().intValue());

        Comboitem selecionado = cmbInstancia.getSelectedItem();
        return selecionado != null ? ((AttributeSetInstancePojo) selecionado.getValue()).getId() : 0;
    }

    /**
     * Recarrega o combo de lotes do produto e deixa a instância mais recente selecionada.
     */
    private void recarregarInstanciasSelecionandoNova() {
        // carregarInstancias already preselects the highest id. This pass compares the item values
        // again and selects the item with the largest id, leaving an empty combo as it is.
        carregarInstancias();
        Comboitem maisRecente = null;
        for (Comboitem item : cmbInstancia.getItems()) {
            AttributeSetInstancePojo asi = item.getValue();
            if (maisRecente == null || asi.getId() > ((AttributeSetInstancePojo) maisRecente.getValue()).getId()) {
                maisRecente = item;
            }
        }
        if (maisRecente != null) {
            cmbInstancia.setSelectedItem(maisRecente);
        }
    }

    /**
     * The ERP sync runs first and is best effort. The local flag and save follow either way, and
     * the record returned by the controller is passed back so callers can put it in the list.
     */
    private EtiquetaMP alterarStatusCarregadaMP(EtiquetaMP mp, boolean carregada) throws Exception {
        if (mp == null) {
            throw new IllegalArgumentException("Matéria-prima inválida para alterar status de carregamento.");
        }
        sincronizarAlocacaoMPNoERP(mp, carregada);
        mp.setCarregada(carregada);
        return controller.atualizarEtiquetaMP(mp);
    }

    /**
     * Allocates or releases the roll in the ERP only when online. Errors are printed and ignored,
     * so the local state changes whether or not the sync happened.
     */
    private void sincronizarAlocacaoMPNoERP(EtiquetaMP mp, boolean carregada) {
        if (!WebServiceRest.temInternet()) {
            return;
        }
        try {
            if (carregada) {
                controller.alocarMPNoERP(mp);
            } else {
                controller.desalocarMPNoERP(mp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: label X accepted at t=1000 and read again at 2500 is dropped (1500 ms < 2000)
     * without moving the timestamp. Read at 3100, it is accepted (2100 ms) and becomes the new
     * reference. A different label is always accepted and replaces the stored one.
     */
    private boolean isLeituraDuplicada(String leitura) {
        long agora = System.currentTimeMillis();
        if (leitura != null && leitura.equals(ultimaEtiqueta) && (agora - ultimaLeituraTime) < INTERVALO_BLOQUEIO_MS) {
            return true;
        }
        ultimaEtiqueta = leitura;
        ultimaLeituraTime = agora;
        return false;
    }
}
