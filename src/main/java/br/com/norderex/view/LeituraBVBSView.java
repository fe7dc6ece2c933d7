/*
 * Drives a ZK label-reading station that turns scanned strings into production actions.
 * processarLeituraGlobal debounces a scan, checks for an active operator, parses it and branches
 * on its type. Raw-material (MP) labels are checked and added to modelMPs, and the checked rows
 * there are the reels that element production consumes. Master labels are opened or closed through
 * txtEtiquetaMestre and the session key mestre.atual. Production labels either consume the
 * selected MPs through ProducaoService and send their BVBS to the cutting machine, or, in armado
 * mode, build a parent with child position labels that is finalized later, optionally under
 * certified-lot limits. Machine sends run on one shared background thread and report back through
 * server push.
 */
package br.com.norderex.view;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.controller.MateriaPrimaController;
import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.dao.EtiquetaMestreDAO;
import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.dao.ProducaoMPDAO;
import br.com.norderex.integracoes.AbstractMaquinaCorteService;
import br.com.norderex.integracoes.MaquinaFactory;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.PlanoConsumoMP;
import br.com.norderex.pojo.AttributeSetInstancePojo;
import br.com.norderex.pojo.GestaoLoteArmadoPojo;
import br.com.norderex.pojo.LotCtlPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.service.ArmacaoService;
import br.com.norderex.service.EventoService;
import br.com.norderex.service.ProducaoService;
import br.com.norderex.util.Configuracao;
import br.com.norderex.util.DevBVBSUtil;
import br.com.norderex.util.OperadorSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.Notification;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Cell;
import org.zkoss.zul.Center;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Decimalbox;
import org.zkoss.zul.Div;
import org.zkoss.zul.East;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.South;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Embedded window that fills its parent. The constructor fixes every mode flag from the session,
 * so a change in the login configuration only takes effect in a newly built view.
 */
public class LeituraBVBSView extends Window implements EventListener<Event> {
	private static final long serialVersionUID = 8076394669649959249L;

	private static final Logger logger = LogManager.getLogger(LeituraBVBSView.class);

	Borderlayout layout = new Borderlayout();
	Combobox cbMateriaPrima;
	Button btnFecharMestre;
	Button btnLimparMestre;

	// centro
	Textbox txtLeituraEtiqueta;
	/**
	 * Shows the chaveBusca of the last element produced or armado parent loaded; limparCampos
	 * leaves it untouched.
	 */
	Textbox txtUltimaLeituraEtiqueta;
	/**
	 * Holds the open master's idEtiquetaBr as text; a blank value means no master is open.
	 * processarEtiquetaMestre, obterEtiquetaMestreAtual and the master buttons all decide from
	 * this text.
	 */
	Textbox txtEtiquetaMestre;
	Textbox txtElemento;
	Textbox txtPosicao;
	Intbox nFios;
	Decimalbox dQuantidade;
	Decimalbox dPeso;
	Textbox txtComprimento;
	Textbox txtBitola;
	Textbox txtBvbs;
	Grid segmentos;
	LeituraBVBSController controller;
	Html desenho;
	/**
	 * Read once at construction. While it is false, every read that gets past the operator check
	 * registers a machine-start event for the session's machine resource.
	 */
	boolean maquinaIniciada;

	/**
	 * Replaced on every send with a new instance from MaquinaFactory, built from the BVBS text and
	 * wire count of that moment.
	 */
	private AbstractMaquinaCorteService maquinaService = null;

	// grid
	private Listbox listboxMPs;
	/**
	 * Raw materials currently loaded on the machine. Its selection is the set that production
	 * consumes, and nFios is kept equal to the selection size.
	 */
	private ListModelList<EtiquetaMP> modelMPs = new ListModelList<>();

	/**
	 * Taken from the login configuration. When true, production labels are read as armado parent
	 * and child labels instead of single elements to cut, and the MP limit check is skipped.
	 */
	boolean modoArmado;
	/**
	 * Null until a parent label is accepted. While set, further production labels must be children
	 * of it. It is reset by limparArmado, or when loading the parent fails.
	 */
	private EtiquetaProducao elementoPaiArmado;
	List<EtiquetaProducao> armadosFilho;
	private Button btnArmados;

	private Button btnFinalizarArmado;
	private Button btnCancelarArmado;

	/**
	 * Child labels gathered for the current parent. Grouping them by elementoId gives the
	 * positions shown on btnArmados and offered in the MP position combos.
	 */
	private ListModelList<EtiquetaProducao> modelArmadosFilho = new ListModelList<>();

	private Popup popupArmados;

	private final ArmacaoService armacaoService = new ArmacaoService();

	private boolean gerenciarLotesCertificadosArmado;
	/**
	 * Needs armado mode, the permission to close positions automatically, and the auto-finish
	 * option. When true, loading a parent immediately fetches its children and runs
	 * finalizarArmado.
	 */
	private boolean finalizarArmadoAutomaticamente;
	private boolean controlarMpPorPosicaoCarretelArmado;
	private ConfigWindow.MaquinaConfig maquinaConfig;

	private Combobox cmbLoteArmado;
	private Decimalbox decLimiteLoteArmado;
	private Decimalbox decPesoAtualLoteArmado;
	private Decimalbox decPesoProjetadoLoteArmado;
	/**
	 * Lot limit (Z_CED_QtdMax) and current lot weight (Z_CED_Saldo) loaded from the ERP. When
	 * null, no indicators are shown and no limit check is done.
	 */
	private LotCtlPojo controleLoteArmado;

	// ANTI rebote
	private long ultimaLeituraTime = 0;
	/**
	 * Together with ultimaLeituraTime, stores the last accepted scan so that isLeituraDuplicada
	 * can drop the same string inside INTERVALO_BLOQUEIO_MS.
	 */
	private String ultimaEtiqueta = null;

	private static final long INTERVALO_BLOQUEIO_MS = 2000; // intervalo de bloqueio em milisegundos, 2 segundos

	/**
	 * A single worker thread, so machine sends run one at a time in the order they were queued. It
	 * is static, so every view in the JVM shares it. It is a daemon thread, so it does not keep
	 * the JVM alive.
	 */
	private static final ExecutorService ENVIO_MAQUINA_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "envio-maquina-corte");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Requires the session attributes configuracao_login and maquina. A missing configuracao_login
	 * makes the field access below throw, and the window is not built.
	 */
	public LeituraBVBSView() {
		this.controller = new LeituraBVBSController();
		this.maquinaIniciada = controller.possuiEventoMaquinaIniciado();
		ConfigController.DadosConfigRest config = (ConfigController.DadosConfigRest) Sessions.getCurrent()
				.getAttribute("configuracao_login");
		modoArmado = config.modoArmado;
		gerenciarLotesCertificadosArmado = modoArmado && config.isGerenciarLotesCertificadosArmado();
		finalizarArmadoAutomaticamente = modoArmado
				&& config.isPermitirBaixaAutomaticaPosicaoArmado()
				&& config.isFinalizarArmadoAutomaticamente();
		controlarMpPorPosicaoCarretelArmado = modoArmado
				&& config.isRastrearMpPorPosicaoCarretelArmado();
		// maquinaConfig may be null. The reel combos and auto-linking then fall back to an empty
		// reel list.
		maquinaConfig = (ConfigWindow.MaquinaConfig) Sessions.getCurrent()
				.getAttribute("maquina");

		initUI();
	}

	/**
	 * initCenter and initSouth must run before the restore, because the restore writes
	 * txtEtiquetaMestre and fills modelMPs, which the listbox is bound to. A failed restore is
	 * only printed, and the window still opens empty.
	 */
	private void initUI() {
		this.setMode(Mode.EMBEDDED);
		this.setBorder("none");
		this.setWidth("100%");
		this.setHeight("100%");

		this.appendChild(layout);
		layout.setHflex("1");
		layout.setVflex("1");

		// The flags set in the constructor decide which rows and columns these builders create, so
		// they must be set first.
		initCenter();
		initEast();
		initSouth();
		try {
			restaurarEstadoMaquina();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds screen state from what the controller reports as loaded: the master label and the
	 * raw materials. MPs are appended without clearing modelMPs first, so a caller that re-runs
	 * this must clear the model beforehand, as vincularElementoFilhoArmado does.
	 */
	private void restaurarEstadoMaquina() throws Exception {
		EtiquetaMestre mestre = controller.buscarMestreCarregada();
		// A master already on screen stays as it is; processing it again would ask to close it.
		if (mestre != null && txtEtiquetaMestre.getValue().isBlank()) {
			processarEtiquetaMestre(mestre);
		}
		List<EtiquetaMP> mps = controller.buscarMPsCarregadas();

		// The controller's instances go straight into the model, and the position and reel links
		// are then computed on them.
		modelMPs.addAll(mps);
		atualizarVinculosAutomaticosMpPosicaoCarretel();
	}
	// ---------------- CENTRO ----------------

	private void initCenter() {
		// The central form is a four-column grid. addRow places a label and a field, and passing
		// back the row it returned puts a second pair beside the first.
		Center center = new Center();
		center.setHflex("1");
		center.setVflex("1");
		layout.appendChild(center);

		Grid grid = new Grid();
		grid.setHflex("1");
		grid.setVflex("1");
		grid.setParent(center);

		Columns columns = new Columns();
		// Four columns hold two label/field pairs; a colspan of 3 lets a field take the rest of
		// the row.
		for (int i = 0; i < 4; i++) {
			columns.appendChild(new Column());
		}
		grid.appendChild(columns);

		Rows rows = new Rows();
		rows.setParent(grid);

		txtLeituraEtiqueta = new Textbox();
		// Read-only because scans arrive through processarLeituraGlobal, not by typing. The
		// finally block there clears this field after every read.
		txtLeituraEtiqueta.setReadonly(true);
		txtLeituraEtiqueta.setPlaceholder("Leia a etiqueta");
		txtLeituraEtiqueta.setHflex("1");

		Row row = addRow(rows, null, "Leitura Etiqueta", txtLeituraEtiqueta, 0);

		txtUltimaLeituraEtiqueta = new Textbox();
		txtUltimaLeituraEtiqueta.setReadonly(true);
		txtUltimaLeituraEtiqueta.setHflex("1");

		addRow(rows, row, "Última Produção", txtUltimaLeituraEtiqueta, 0);

		txtEtiquetaMestre = new Textbox();
		txtEtiquetaMestre.setReadonly(true);
		txtEtiquetaMestre.setHflex("1");
		// These locals shadow the fields and are copied into them after the row is built.
		// atualizarStatusEtiquetaMestre below uses the fields, so it must stay after that copy.
		Button btnFecharMestre = new Button();
		btnFecharMestre.setIconSclass("z-icon-check");
		btnFecharMestre.setDisabled(true);

		Button btnLimparMestre = new Button();
		btnLimparMestre.setIconSclass("z-icon-times");
		btnLimparMestre.setTooltiptext("Remover etiqueta mestre da tela");
		btnLimparMestre.setDisabled(true);
		btnLimparMestre.addEventListener(Events.ON_CLICK, e -> {
			limparMestre();
		});

		// Reloads the master by the id on screen and hands it to processarEtiquetaMestre. Because
		// the same id is already shown, that call opens the close confirmation. Long.valueOf
		// throws if the text is not numeric.
		btnFecharMestre.addEventListener(Events.ON_CLICK, e -> {
			if (!txtEtiquetaMestre.getValue().isBlank()) {
				EtiquetaMestreDAO dao = new EtiquetaMestreDAO();
				processarEtiquetaMestre(dao.findByEtiquetaBr(Long.valueOf(txtEtiquetaMestre.getValue())));
			}
		});
		row = addRow(rows, null, "Etiqueta Mestre", txtEtiquetaMestre, 0);
		row.appendChild(btnFecharMestre);
		row.appendChild(btnLimparMestre);
		// These assignments must come before any call to atualizarStatusEtiquetaMestre or
		// limparCampos, because both enable and disable these buttons.
		this.btnFecharMestre = btnFecharMestre;
		this.btnLimparMestre = btnLimparMestre;
		atualizarStatusEtiquetaMestre();
		txtElemento = new Textbox();
		txtElemento.setDisabled(true);
		txtElemento.setHflex("1");

		row = addRow(rows, null, "Elemento", txtElemento, 0);

		txtPosicao = new Textbox();
		txtPosicao.setDisabled(true);
		txtPosicao.setHflex("1");

		addRow(rows, row, "Posição", txtPosicao, 0);

		dQuantidade = new Decimalbox();
		dQuantidade.setDisabled(true);
		dQuantidade.setHflex("1");
		row = addRow(rows, null, "Quantidade", dQuantidade, 0);

		dPeso = new Decimalbox();
		dPeso.setDisabled(true);
		dPeso.setHflex("1");

		addRow(rows, row, "Peso", dPeso, 0);

		// These controls exist only when lot management is on. Every later use is behind that flag
		// or, in limparIndicadoresLoteArmado, behind a null check.
		if (modoArmado && gerenciarLotesCertificadosArmado) {
			cmbLoteArmado = new Combobox();
			cmbLoteArmado.setReadonly(true);
			cmbLoteArmado.setHflex("1");
			cmbLoteArmado.setPlaceholder("Selecione o lote...");
			// Persists the picked lot instance on the armado parent. The handler does nothing when
			// no parent is loaded yet.
			cmbLoteArmado.addEventListener("onSelect", e -> {
				try {
					salvarLoteSelecionadoArmado();
				} catch (Exception ex) {
					Clients.showNotification("Erro ao selecionar lote: " + ex.getMessage(), "error", getRoot(),
							"top_left", 4000);
				}
			});

			Button btnNovoLoteArmado = new Button("+");
			btnNovoLoteArmado.setTooltiptext("Criar novo lote e instância de atributo");
			btnNovoLoteArmado.setSclass("btn-success btn-sm");
			btnNovoLoteArmado.setStyle("margin-left:4px;");
			btnNovoLoteArmado.addEventListener("onClick", e -> criarNovoLoteArmado());

			Hbox boxLoteArmado = new Hbox();
			boxLoteArmado.setHflex("1");
			boxLoteArmado.appendChild(cmbLoteArmado);
			boxLoteArmado.appendChild(btnNovoLoteArmado);

			// A colspan of 3 makes the lot box span the three columns after its label.
			addRow(rows, null, "Lote (Instância de Atributo)", boxLoteArmado, 3);

			decLimiteLoteArmado = new Decimalbox();
			decLimiteLoteArmado.setScale(3);
			decLimiteLoteArmado.setDisabled(true);
			decLimiteLoteArmado.setHflex("1");

			decPesoAtualLoteArmado = new Decimalbox();
			decPesoAtualLoteArmado.setScale(3);
			decPesoAtualLoteArmado.setDisabled(true);
			decPesoAtualLoteArmado.setHflex("1");

			row = addRow(rows, null, "Limite do Lote (kg)", decLimiteLoteArmado, 0);
			addRow(rows, row, "Peso Atual do Lote (kg)", decPesoAtualLoteArmado, 0);

			decPesoProjetadoLoteArmado = new Decimalbox();
			decPesoProjetadoLoteArmado.setScale(3);
			decPesoProjetadoLoteArmado.setDisabled(true);
			decPesoProjetadoLoteArmado.setHflex("1");

			addRow(rows, null, "Peso Projetado no Lote (kg)", decPesoProjetadoLoteArmado, 3);

		}

		txtComprimento = new Textbox();
		txtComprimento.setDisabled(true);
		txtComprimento.setHflex("1");
		row = addRow(rows, null, "Comprimento", txtComprimento, 0);

		// Bitola
		txtBitola = new Textbox();
		txtBitola.setDisabled(true);
		txtBitola.setHflex("1");
		addRow(rows, row, "Bitola", txtBitola, 0);

		// BVBS
		txtBvbs = new Textbox();
		txtBvbs.setHflex("1");
		// Editable only when the controller allows direct BVBS sending. enviarParaMaquina sends
		// whatever text this box holds, so a manual edit changes the program sent.
		txtBvbs.setDisabled(!this.controller.permiteEnvioBVBSDireto());
		txtBvbs.setPlaceholder("Visualize o BVBS aqui após a leitura");
		txtBvbs.addEventListener(Events.ON_BLUR, this);

		// Nfios
		nFios = new Intbox(0);
		nFios.setDisabled(true);
		// Armado mode adds no BVBS or wire-count rows. txtBvbs and nFios are still created,
		// because limparCampos, preencherCamposElemento and the read handler write to them in
		// every mode.
		if (modoArmado) {
			btnFinalizarArmado = new Button("Finalizar Armado");
			btnFinalizarArmado.setIconSclass("z-icon-check-circle");
			btnFinalizarArmado.setSclass("btn-primary");
			btnFinalizarArmado.setHflex("1");
			btnFinalizarArmado.addEventListener("onClick", e -> finalizarArmado());

			addRow(rows, null, "", btnFinalizarArmado, 3);
			btnCancelarArmado = new Button("Cancelar");
			btnCancelarArmado.setIconSclass("z-icon-cancel");
			btnCancelarArmado.setStyle("background-color:red !important;");
			btnCancelarArmado.setHflex("1");
			// On confirmation the page is redirected to bvbswindow.zul, which drops the parent and
			// children held in this view. No store or ERP call is made here, and a failing
			// redirect is ignored silently.
			btnCancelarArmado.addEventListener("onClick", e -> Messagebox.show("Cancelar Armação?", "Confirmação",
					Messagebox.YES | Messagebox.NO, Messagebox.QUESTION, evt -> {
						if (Messagebox.ON_YES.equals(evt.getName())) {
							try {
								Executions.sendRedirect("bvbswindow.zul");
							} catch (Exception e1) {
							}
						}
					}));
			addRow(rows, null, "", btnCancelarArmado, 3);
		} else {
			// Botão reenviar
			Button btnReenviar = new Button("Reenviar BVBS");
			btnReenviar.setIconSclass("z-icon-repeat");
			btnReenviar.addEventListener("onClick", e -> reenviarBvbs());

			// Caixa horizontal para BVBS + botão
			Hbox boxBvbs = new Hbox();
			boxBvbs.setHflex("1");
			boxBvbs.setSpacing("5px");
			boxBvbs.appendChild(txtBvbs);
			boxBvbs.appendChild(btnReenviar);

			addRow(rows, null, "BVBS", boxBvbs, 3);
			addRow(rows, null, "Nº FIOS", nFios, 0);
		}
	}

	// ---------------- EAST ----------------
	private void initEast() {
		// A fixed panel taking 35% of the width for the element drawing. Its size cannot be
		// changed and it cannot be collapsed.
		East east = new East();
		east.setTitle("Desenho");
		east.setSize("35%");
		east.setSplittable(false);
		east.setCollapsible(false);

		layout.appendChild(east);

		Div container = new Div();
		container.setHflex("1");
		container.setVflex("1");
		container.setStyle("display:flex;align-items:center;justify-content:center;");

		east.appendChild(container);

		desenho = new Html();
		desenho.setHflex("1");
		desenho.setVflex("1");

		// Placeholder image. Loading an element later replaces the whole content with an img whose
		// src is a base64 SVG data URI.
		desenho.setContent(
				"<img style='width:100%; height:100%; object-fit:contain; border:none;'/>");

		container.appendChild(desenho);

	}

	/**
	 * Sends the text now in txtBvbs again, without consuming any raw material. The finally block
	 * returns focus to the reading field on success and on failure.
	 */
	private void reenviarBvbs() {
		try {
			enviarParaMaquina();
		} catch (Exception e) {
			Clients.showNotification("Erro ao reenviar BVBS: " + e.getMessage(), "error", getRoot(),
					"top_left", 4000);
			return;
		} finally {
			txtLeituraEtiqueta.focus();
		}
	}
	// ---------------- SOUTH ----------------

	private void initSouth() {
		// Starts collapsed. When opened it takes 80% of the height and can be resized.
		South south = new South();
		south.setTitle("Matérias-Primas Lidas");
		south.setSize("80%");
		south.setSplittable(true);
		south.setCollapsible(true);
		south.setOpen(false);

		layout.appendChild(south);

		Borderlayout southLayout = new Borderlayout();
		southLayout.setHflex("1");
		southLayout.setVflex("1");
		south.appendChild(southLayout);

		North north = new North();
		north.setParent(southLayout);
		// The armado positions bar is shown only in armado mode.
		north.setVisible(modoArmado);

		Hbox boxArmados = new Hbox();
		boxArmados.setPack("end");
		boxArmados.setStyle("padding:4px");
		north.appendChild(boxArmados);

		btnArmados = new Button("Posições do Elemento Armado (0)");
		btnArmados.setIconSclass("z-icon-bars");
		btnArmados.setDisabled(true);
		btnArmados.setStyle("font-size:14px;padding:10px 18px;font-weight:bold;");

		popupArmados = new Popup();
		popupArmados.setParent(boxArmados);
		btnArmados.addEventListener("onClick", e -> abrirPopupArmados());

		boxArmados.appendChild(btnArmados);

		Center center = new Center();
		center.setParent(southLayout);

		listboxMPs = new Listbox();
		listboxMPs.setHflex("1");
		listboxMPs.setVflex("1");
		listboxMPs.setSpan(true);
		// Checkmarks with multiple selection let the operator pick which loaded reels a production
		// consumes.
		listboxMPs.setMultiple(true);
		listboxMPs.setCheckmark(true);
		listboxMPs.setModel(modelMPs);

		Listhead head = new Listhead();
		head.appendChild(new Listheader("Etiqueta"));
		head.appendChild(new Listheader("Produto"));
		head.appendChild(new Listheader("Bitola"));
		head.appendChild(new Listheader("Saldo"));
		if (controlarMpPorPosicaoCarretelArmado) {
			head.appendChild(new Listheader("Posição"));
			head.appendChild(new Listheader("Carretel"));
		}
		head.appendChild(new Listheader(""));

		listboxMPs.appendChild(head);

		// Each row shows the usable balance, saldo minus pesoUtilizado. For example, 100.000 minus
		// 37.500 shows 62.500. Both getters must be non-null here.
		listboxMPs.setItemRenderer((item, mp, index) -> {

			EtiquetaMP materiaPrima = (EtiquetaMP) mp;

			item.appendChild(new Listcell(String.valueOf(materiaPrima.getIdEtiquetaBr())));
			item.appendChild(new Listcell(materiaPrima.getProduto()));
			item.appendChild(new Listcell(materiaPrima.getBitola()));
			// This uses the same formula as removerMpsZeradasDoModel, so a row that shows 0 or
			// less is removed after the next production.
			BigDecimal saldo = materiaPrima.getSaldo().subtract(materiaPrima.getPesoUtilizado());
			item.appendChild(new Listcell(saldo.toString()));
			if (controlarMpPorPosicaoCarretelArmado) {
				item.appendChild(criarCelulaPosicaoArmado(materiaPrima));
				item.appendChild(criarCelulaCarretelArmado(materiaPrima));
			}
			Listcell acao = new Listcell();

			Button btnExcluir = new Button();
			btnExcluir.setIconSclass("z-icon-trash");
			btnExcluir.setTooltiptext("Remover matéria-prima");
			btnExcluir.setSclass("btn-danger btn-sm");
			btnExcluir.setStyle("padding:4px;min-height:24px;");

			// The confirmation unloads the MP (ERP deallocation when online, then the local
			// status) and only then drops it from the model. If the status update throws, the row
			// stays and an error is shown.
			btnExcluir.addEventListener(Events.ON_CLICK, e -> {
				e.stopPropagation();

				Messagebox.show("Remover esta matéria-prima da máquina?",
						"Confirmação",
						Messagebox.YES | Messagebox.NO,
						Messagebox.QUESTION,
						evt -> {
							if (Messagebox.ON_YES.equals(evt.getName())) {
								try {
									// The in-list instance is passed, so the stored status is
									// written from the object the operator sees.
									alterarStatusCarregadaMP(materiaPrima, false);
									modelMPs.remove(materiaPrima);
								} catch (Exception ex) {

									Clients.showNotification(
											"Erro ao remover MP: " + ex.getMessage(),
											"error",
											listboxMPs,
											"top_center",
											4000);
								} finally {
									((HtmlBasedComponent) getRoot()).focus();
								}
							}
						});
			});

			acao.appendChild(btnExcluir);
			item.appendChild(acao);
			item.setValue(materiaPrima);
		});
		listboxMPs.addEventListener("onAfterRender", e -> {
			listboxMPs.setMultiple(true);
			listboxMPs.setCheckmark(true);
		});

		// Keeps the wire count equal to the checked rows; checking three reels sets it to 3.
		listboxMPs.addEventListener("onSelect", e -> {
			nFios.setValue(listboxMPs.getSelectedCount());
		});

		center.appendChild(listboxMPs);
	}

	/**
	 * Builds a combo of the distinct child positions and preselects the one whose elementoId
	 * matches the MP's stored position.
	 */
	private Listcell criarCelulaPosicaoArmado(EtiquetaMP materiaPrima) {
		Listcell celula = new Listcell();
		Combobox combo = new Combobox();
		combo.setHflex("1");
		combo.setReadonly(true);
		combo.setPlaceholder("Selecione a posição");

		for (EtiquetaProducao posicao : obterPosicoesArmadoDisponiveis().values()) {
			Comboitem item = new Comboitem(obterNomePosicaoArmado(posicao));
			item.setValue(posicao);
			combo.appendChild(item);

			if (posicao.getElementoId() != null
					&& posicao.getElementoId().equals(materiaPrima.getElementoPlanilhamentoArmadoId())) {
				combo.setSelectedItem(item);
			}
		}

		// Writes the choice onto the EtiquetaMP held by the model; no DAO or controller call is
		// made here. Clearing the choice removes both the id and the name.
		combo.addEventListener("onSelect", e -> {
			Comboitem selecionado = combo.getSelectedItem();
			if (selecionado == null) {
				materiaPrima.setElementoPlanilhamentoArmadoId(null);
				materiaPrima.setNomePosicaoArmado(null);
				return;
			}

			EtiquetaProducao posicao = selecionado.getValue();
			materiaPrima.setElementoPlanilhamentoArmadoId(posicao.getElementoId());
			materiaPrima.setNomePosicaoArmado(obterNomePosicaoArmado(posicao));
		});

		celula.appendChild(combo);
		return celula;
	}

	/**
	 * Reel combo filled from the machine configuration and preselected by matching reel code.
	 * Without a configuration the combo is empty.
	 */
	private Listcell criarCelulaCarretelArmado(EtiquetaMP materiaPrima) {
		Listcell celula = new Listcell();
		Combobox combo = new Combobox();
		combo.setHflex("1");
		combo.setReadonly(true);
		combo.setPlaceholder("Selecione o carretel");

		// Falls back to an empty list so the loop below needs no null checks.
		List<ConfigWindow.CarretelConfig> carreteis = maquinaConfig != null && maquinaConfig.getCarreteis() != null
				? maquinaConfig.getCarreteis()
				: List.of();

		for (ConfigWindow.CarretelConfig carretel : carreteis) {
			Comboitem item = new Comboitem(carretel.getNome());
			item.setValue(carretel);
			combo.appendChild(item);

			if (carretel.getCodigo() != null && carretel.getCodigo().equals(materiaPrima.getCarretelCodigo())) {
				combo.setSelectedItem(item);
			}
		}

		combo.addEventListener("onSelect", e -> {
			Comboitem selecionado = combo.getSelectedItem();
			if (selecionado == null) {
				materiaPrima.setCarretelCodigo(null);
				materiaPrima.setCarretelNome(null);
				return;
			}

			ConfigWindow.CarretelConfig carretel = selecionado.getValue();
			materiaPrima.setCarretelCodigo(carretel.getCodigo());
			materiaPrima.setCarretelNome(carretel.getNome());
		});

		celula.appendChild(combo);
		return celula;
	}

	/**
	 * Returns one entry per distinct child elementoId, in the order the children were read,
	 * keeping the first label of each. Labels without elementoId are skipped. For example,
	 * children A(5), B(5), C(7) give {5:A, 7:C}.
	 */
	private Map<Long, EtiquetaProducao> obterPosicoesArmadoDisponiveis() {
		Map<Long, EtiquetaProducao> posicoes = new LinkedHashMap<>();
		if (modelArmadosFilho == null) {
			return posicoes;
		}

		for (EtiquetaProducao etiqueta : modelArmadosFilho) {
			if (etiqueta.getElementoId() != null) {
				// putIfAbsent keeps the first label for an element, so later duplicates do not
				// change which label names the position.
				posicoes.putIfAbsent(etiqueta.getElementoId(), etiqueta);
			}
		}

		return posicoes;
	}

	/**
	 * Gives unassigned MPs a position and its matching reel, in list order. A reel matches a
	 * position when its trimmed name equals the position's display name, ignoring case. MPs that
	 * already carry a position or a reel are left as they are.
	 */
	private void atualizarVinculosAutomaticosMpPosicaoCarretel() {
		if (!controlarMpPorPosicaoCarretelArmado || modelMPs == null || modelMPs.isEmpty()) {
			return;
		}

		Map<Long, EtiquetaProducao> posicoes = obterPosicoesArmadoDisponiveis();
		if (posicoes.isEmpty()) {
			return;
		}

		List<ConfigWindow.CarretelConfig> carreteis = maquinaConfig != null && maquinaConfig.getCarreteis() != null
				? maquinaConfig.getCarreteis()
				: List.of();

		// Positions with no reel of the same name are left out, so they are never auto-assigned.
		Map<Long, ConfigWindow.CarretelConfig> carretelPorPosicao = new LinkedHashMap<>();
		for (Map.Entry<Long, EtiquetaProducao> entry : posicoes.entrySet()) {
			String nomePosicao = obterNomePosicaoArmado(entry.getValue());
			// When several reels share a name, the first one in configuration order wins.
			ConfigWindow.CarretelConfig carretel = carreteis.stream()
					.filter(c -> c.getNome() != null && nomePosicao != null)
					.filter(c -> c.getNome().trim().equalsIgnoreCase(nomePosicao.trim()))
					.findFirst()
					.orElse(null);
			if (carretel != null) {
				carretelPorPosicao.put(entry.getKey(), carretel);
			}
		}

		if (carretelPorPosicao.isEmpty()) {
			return;
		}

		// Counts the reels with a non-blank name. It is compared with the number of positions that
		// found a reel.
		long quantidadeCarreteisConfigurados = carreteis.stream()
				.filter(c -> c.getNome() != null && !c.getNome().isBlank())
				.count();
		// Reuse of positions is allowed only when the matched positions are at least as many as
		// the named reels. For example, two reels P1 and P2 with positions P1 and P2 allow MPs m1,
		// m2 and m3 to get P1, P2, P1. With only position P1 matched out of two reels, m2 stays
		// unassigned.
		boolean permitirNovoCiclo = quantidadeCarreteisConfigurados > 0
				&& carretelPorPosicao.size() >= quantidadeCarreteisConfigurados;

		Set<Long> posicoesUsadasNoCiclo = new LinkedHashSet<>();
		Set<EtiquetaMP> mpsAtualizadas = new LinkedHashSet<>();

		// The walk follows list order, so the MP read first takes the first free position.
		for (EtiquetaMP materiaPrima : modelMPs) {
			Long posicaoId = materiaPrima.getElementoPlanilhamentoArmadoId();
			boolean possuiPosicao = posicaoId != null;
			boolean possuiCarretel = materiaPrima.getCarretelCodigo() != null
					&& !materiaPrima.getCarretelCodigo().isBlank();

			// MPs already fully linked to a known position mark it as used. They can also close a
			// cycle, so the next unassigned MP starts again from the first position.
			if (possuiPosicao && possuiCarretel && carretelPorPosicao.containsKey(posicaoId)) {
				posicoesUsadasNoCiclo.add(posicaoId);
				if (permitirNovoCiclo && posicoesUsadasNoCiclo.containsAll(carretelPorPosicao.keySet())) {
					posicoesUsadasNoCiclo.clear();
				}
				continue;
			}

			// A half-filled MP, or one linked to a position that no longer matches, is skipped and
			// does not mark any position as used.
			if (possuiPosicao || possuiCarretel) {
				continue;
			}

			// Once every matched position is taken, unassigned MPs stay empty unless reuse is
			// allowed, in which case the used set restarts.
			if (posicoesUsadasNoCiclo.containsAll(carretelPorPosicao.keySet())) {
				if (!permitirNovoCiclo) {
					continue;
				}
				posicoesUsadasNoCiclo.clear();
			}

			// Picks the first matched position, in child read order, that is not yet used in this
			// cycle.
			Map.Entry<Long, ConfigWindow.CarretelConfig> vinculo = carretelPorPosicao.entrySet().stream()
					.filter(entry -> !posicoesUsadasNoCiclo.contains(entry.getKey()))
					.findFirst()
					.orElse(null);

			if (vinculo == null) {
				continue;
			}

			EtiquetaProducao posicao = posicoes.get(vinculo.getKey());
			ConfigWindow.CarretelConfig carretel = vinculo.getValue();

			materiaPrima.setElementoPlanilhamentoArmadoId(posicao.getElementoId());
			materiaPrima.setNomePosicaoArmado(obterNomePosicaoArmado(posicao));
			materiaPrima.setCarretelCodigo(carretel.getCodigo());
			materiaPrima.setCarretelNome(carretel.getNome());
			posicoesUsadasNoCiclo.add(vinculo.getKey());
			mpsAtualizadas.add(materiaPrima);
		}

		// notifyChange re-renders only the rows that changed, so their combos show the new links.
		for (EtiquetaMP materiaPrima : mpsAtualizadas) {
			modelMPs.notifyChange(materiaPrima);
		}
	}

	/**
	 * Display name of a position: nomeElemento if present, otherwise posicao, otherwise the
	 * elementoId as text ("null" when that is also missing).
	 */
	private String obterNomePosicaoArmado(EtiquetaProducao posicao) {
		if (posicao.getNomeElemento() != null && !posicao.getNomeElemento().isBlank()) {
			return posicao.getNomeElemento();
		}
		if (posicao.getPosicao() != null && !posicao.getPosicao().isBlank()) {
			return posicao.getPosicao();
		}
		return String.valueOf(posicao.getElementoId());
	}
	// ---------------- EVENTO ----------------

	@Override
	public void onEvent(Event event) throws Exception {
	}

	// ---------------- AUX ----------------

	private void limparCampos() {
		// Resets the element fields and the master textbox on screen only; the stored master and
		// the session key mestre.atual are handled by the callers. The status refresh then
		// disables the master buttons because the value is blank. The drawing and the
		// last-production field are kept.
		txtElemento.setValue("");
		txtPosicao.setValue("");
		txtComprimento.setValue("");
		txtBitola.setValue("");
		txtEtiquetaMestre.setValue("");
		txtBvbs.setValue("");
		dPeso.setValue(BigDecimal.ZERO);
		dQuantidade.setValue(BigDecimal.ZERO);
		atualizarStatusEtiquetaMestre();
	}

	/**
	 * Null-safe fill. A missing product name shows as ARMADO, and missing weight or quantity show
	 * as zero.
	 */
	private void preencherCamposElemento(EtiquetaProducao producao) {
		txtElemento.setValue(producao.getProduto() != null ? producao.getProduto() : "ARMADO");
		txtPosicao.setValue(producao.getPosicao() != null ? producao.getPosicao() : "");
		txtComprimento.setValue(producao.getComprimento() != null ? producao.getComprimento() : "");
		txtBitola.setValue(producao.getBitola() != null ? producao.getBitola() : "");
		txtBvbs.setValue(producao.getBvbs() != null ? producao.getBvbs() : "");
		dPeso.setValue(producao.getPeso() != null ? producao.getPeso() : BigDecimal.ZERO);
		dQuantidade.setValue(producao.getQuantidade() != null ? producao.getQuantidade() : BigDecimal.ZERO);

	}

	/**
	 * Starts a new row when row is null, then adds a label and the component. A colspan above zero
	 * wraps the component in a Cell. The row is returned so that a second pair can be added to it.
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

	private void enviarParaMaquina() {
		// Line breaks are stripped before sending, so "AB\r\nCD" is sent as "ABCD"; a blank result
		// only shows a warning.
		String bvbs = txtBvbs.getValue();

		// remove quebras de linha
		bvbs = bvbs.replaceAll("[\\r\\n]+", ""); // substitui por vazio

		if (bvbs == null || bvbs.isBlank()) {
			Clients.showNotification("Informe o BVBS primeiro.", "warning", getRoot(),
					"top_left", 3000);
			return;
		}
		try {
			// An absent or incomplete serial configuration stops the send before any machine
			// service is created.
			Configuracao configSerial = Configuracao.getConfiguracaoSerial();
			if (configSerial == null || configSerial.isInvalida()) {
				Notification.show("Configuração serial incompleta", "error", getRoot(), "top_left", 3000);
				return;
			}
			// The service is built with the current wire count and BVBS, so both are captured at
			// call time.
			maquinaService = MaquinaFactory.criar(
					configSerial,
					nFios.getValue() == null ? 0 : nFios.getValue(),
					bvbs);
			// Server push must be on so the background thread can schedule the result notice back
			// onto this desktop.
			final Desktop desktop = Executions.getCurrent().getDesktop();
			if (!desktop.isServerPushEnabled()) {
				desktop.enableServerPush(true);
			}
			// The local copy ties the queued task to this send even if maquinaService is replaced
			// by a later call before the task runs.
			final AbstractMaquinaCorteService servicoEnvio = maquinaService;
			ENVIO_MAQUINA_EXECUTOR.execute(() -> {
				String erro = null;
				try {
					servicoEnvio.enviarBvbs();
				} catch (Exception ex) {
					logger.error("Erro inesperado", ex);
					erro = ex.getMessage();
				}
				final String msgErro = erro;
				try {
					// The outcome is shown through a scheduled desktop event, because the worker
					// thread cannot update components directly. The method has already returned by
					// then, so callers go on without knowing whether the send worked.
					Executions.schedule(desktop, evt -> {
						if (msgErro == null) {
							Clients.showNotification("BVBS enviado para a máquina com sucesso.",
									"info", getRoot(), "top_left", 3000);
						} else {
							Clients.showNotification("Erro ao enviar para a máquina: " + msgErro,
									"error", getRoot(), "top_left", 5000);
						}
					}, new Event("onEnvioMaquinaConcluido"));
				} catch (Exception ex) {
					logger.error("Erro inesperado", ex);
				}
			});
		} catch (Exception ex) {
			logger.error("Erro inesperado", ex);
			Clients.showNotification("Erro ao enviar para a máquina: " + ex.getMessage(), "error", getRoot(),
					"top_left", 5000);
		}

	}

	/**
	 * Colors the master field red when empty and green when set. Both master buttons are enabled
	 * only while a master is shown.
	 */
	private void atualizarStatusEtiquetaMestre() {

		String valor = txtEtiquetaMestre.getValue();

		if (valor == null || valor.isBlank()) {

			txtEtiquetaMestre.setStyle(
					"background-color:#ffe5e5;"
							+ "border:1px solid #ff4d4d;"
							+ "color:#a10000;"
							+ "font-weight:bold;");
			btnFecharMestre.setDisabled(true);
			btnLimparMestre.setDisabled(true);

		} else {

			txtEtiquetaMestre.setStyle(
					"background-color:#e6ffe6;"
							+ "border:1px solid #2ecc71;"
							+ "color:#145a32;"
							+ "font-weight:bold;");
			btnFecharMestre.setDisabled(false);
			btnLimparMestre.setDisabled(false);
		}
	}

	/**
	 * Public entry point for a raw scan. Checks run in this order: blank input, duplicate scan,
	 * parsing, active operator, machine-start registration, and then dispatch by label type. The
	 * finally block updates nFios and clears the reading field after every path, including early
	 * returns and errors.
	 */
	public void processarLeituraGlobal(String leitura) {
		if (leitura == null || leitura.isBlank()) {
			return;
		}
		// Evita leitura duplicada
		if (isLeituraDuplicada(leitura)) {
			return;
		}
		try {

			// Parsing comes before the operator check, so an unreadable label is reported through
			// the catch even with no operator.
			LeituraBVBSController.EtiquetaRef ref = LeituraBVBSController.EtiquetaParser.parse(leitura);
			if (!OperadorSession.get().temOperadorAtivo()) {
				Clients.showNotification(
						"Nenhum operador ativo. Leia um crachá de operador para iniciar a produção.",
						"error",
						getRoot(),
						"top_left",
						3000);
				return;
			}
			// Uses the session machine's resource id. The maquinaIniciada field is not changed
			// here.
			if (!this.maquinaIniciada) {
				ConfigWindow.MaquinaConfig maquinaIniciada = (ConfigWindow.MaquinaConfig) Sessions.getCurrent()
						.getAttribute("maquina");
				EventoService.registrarInicioMaquina(maquinaIniciada.getIdRecurso());
			}
			if (LeituraBVBSController.MP.equals(ref.getTipo())) {
				if (!modoArmado) {
					// The reel limit applies only outside armado mode. For example, with a limit
					// of 4 and four MPs loaded, a fifth MP read is refused.
					int limite = this.controller.getLimiteMateriaPrima();
					int carregadas = modelMPs.size();

					if (carregadas >= limite) {
						Clients.showNotification(
								"Limite de carretéis atingido (" + limite + "). Remova uma matéria-prima antes de ler outra.",
								"warning",
								getRoot(),
								"top_left",
								3000);
						return;
					}
				}
				EtiquetaMP mp = null;
				// If the controller lookup throws, MateriaPrimaController.buscarMP is tried with
				// the same id. A null result from either is reported just below.
				try {
					mp = this.controller.buscarMateriaPrimaPorEtiqueta(ref.getId());
				} catch (Exception e) {
					mp = MateriaPrimaController.buscarMP(ref.getId(), null);
				}

				if (mp == null) {
					Clients.showNotification("Falha ao obter registro de matéria prima",
							"warning", getRoot(), "top_left", 3000);
					return;
				}

				// The duplicate check relies on EtiquetaMP.equals against the MPs already listed.
				if (modelMPs.contains(mp)) {
					Clients.showNotification("Essa matéria-prima já está carregada na máquina.",
							"info",
							getRoot(),
							"top_left",
							3000);
					return;

				}

				// Adding a raw material needs an ERP connection. The release check and the
				// allocation that follow depend on it.
				if (!WebServiceRest.temInternet()) {
					Clients.showNotification(
							"Não é permitido adicionar uma matéria prima sem conexão com o ERP/Internet",
							"warning", getRoot(), "center", 5000);
					return;
				}

				// verifica se matéria prima está liberada ou carregada em outra máquina
				if (!controller.isMateriaPrimaLiberada(mp)) {
					Clients.showNotification(
							"Matéria prima consta carregamento em outra máquina, liberar matéria prima na máquina em que está carregada ou pelo ERP! ",
							"warning",
							getRoot(), "center", 5000);
					return;
				}

				// When consultaSaldo returns true, the MP's ProducaoMP rows are deleted and the MP
				// is reloaded, so the balance checked next comes from the reloaded record.
				if (this.controller.consultaSaldo(mp)) {
					ProducaoMPDAO producaoMPDao = new ProducaoMPDAO();
					producaoMPDao.deletarPorMP(mp);
					mp = new EtiquetaMPDAO().findByEtiquetaBr(mp.getIdEtiquetaBr());
				}
				// This check uses saldo alone. A null or non-positive saldo refuses the MP.
				if (mp.getSaldo() == null
						|| mp.getSaldo().signum() <= 0) {
					Clients.showNotification("Matéria prima sem saldo disponível! ",
							"warning",
							getRoot(), "center", 5000);
					return;
				}

				// The status change allocates in the ERP when online and saves locally. The
				// instance it returns replaces mp and is the one added to the model.
				mp = alterarStatusCarregadaMP(mp, true);
				modelMPs.add(mp);
				atualizarVinculosAutomaticosMpPosicaoCarretel();
				// The new MP is checked at once, so the next production label consumes it with the
				// others already selected.
				modelMPs.addToSelection(mp);
				Clients.showNotification("Matéria prima carregada com sucesso! ", "info",
						getRoot(), "top_left", 3000);

			} else if (LeituraBVBSController.ME.equals(ref.getTipo())) {

				// A master already marked processed is refused. The thrown message reaches the
				// operator through the catch below.
				EtiquetaMestre mestre = (EtiquetaMestre) LeituraBVBSController.buscarEtiqueta(ref.getId(), null);
				if (mestre.getProcessada()) {
					throw new Exception(
							"Etiqueta Mestre já utilizada, gerencie o estado dela na aba 'Gestão Etiqueta Mestre'");
				}
				processarEtiquetaMestre(mestre);

			} else {
				// A production label is handled as a single element to cut outside armado mode,
				// and as a parent or child label inside it.
				EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta(ref.getId(), null);
				if (!modoArmado) {
					// A label that is already produced (status IN) or processed is not consumed
					// again. It can only be resent to the machine after an admin password.
					if ("IN".equals(producao.getStatus()) || producao.getProcessada()) {

						// Etiqueta já validada → tratar como etiqueta lida
						DevBVBSUtil.desinstalarScanner(getRoot());
						AdminPasswordModal modal = new AdminPasswordModal(
								autorizado -> {
									try {
										if (autorizado) {
											// On authorization the drawing, fields and machine
											// send are repeated without any raw-material
											// consumption.
											desenho.setContent(
													"<img src='data:image/svg+xml;base64," + producao.getDesenhoElemento()
															+ "' "
															+ "style='width:100%; height:100%; object-fit:contain; border:1px solid #ccc;'/>");

											preencherCamposElemento(producao);
											enviarParaMaquina();
										} else {
											Messagebox.show("Senha inválida!", "Acesso negado", Messagebox.OK,
													Messagebox.ERROR);
										}
									} finally {
										DevBVBSUtil.instalarScanner(getRoot());
									}
								},
								this,
								"Reenviar Etiqueta Já Lida");
						modal.addEventListener(Events.ON_CLOSE, evt -> {
							DevBVBSUtil.instalarScanner(getRoot());
						});
						modal.doModal();
						// Throwing here makes the catch show the already-read notice and lets the
						// finally block reset the reading field.
						throw new Exception("Etiqueta de produção já foi lida");

					} else {
						processarElemento(producao);

					}
				} else {
					// In armado mode the first label must be a parent (no armadoPaiId). Later
					// labels must be children of that parent, already produced (status IN), and
					// not yet listed.
					if (!producao.getIsArmado()) {
						throw new Exception("MODO ARMADO: Somente permitido ler etiquetas de ARMADO");
					}

					// With no parent loaded, only a label without armadoPaiId can start an armado.
					if (this.elementoPaiArmado == null) {

						if (producao.getArmadoPaiId() != null) {
							throw new Exception(
									"Essa não é uma etiqueta de ARMADO PAI. Leia primeiro a etiqueta do ARMADO PAI.");
						}

						carregarElementoPaiArmado(producao);

					} else {

						if (this.elementoPaiArmado.getIdEtiquetaBr().equals(producao.getIdEtiquetaBr())) {
							throw new Exception("O elemento pai já está carregado em tela");
						}

						if (producao.getArmadoPaiId() == null) {
							throw new Exception("Já há um elemento ARMADO PAI carregado em tela");
						}

						// The child's armadoPaiId must equal the loaded parent's elementoId, not
						// its label id.
						if (producao.getArmadoPaiId().intValue() != this.elementoPaiArmado.getElementoId()
								.longValue()) {
							throw new Exception("Esse armado filho não faz parte do armado pai");
						}

						// Children must already be produced before they can be tied to the parent.
						if (!"IN".equals(producao.getStatus())) {
							throw new Exception("A etiqueta ainda não foi produzida");
						}

						// Duplicates are found by idEtiquetaBr among the children already
						// gathered.
						boolean jaCarregado = modelArmadosFilho.stream()
								.anyMatch(e -> e.getIdEtiquetaBr().equals(producao.getIdEtiquetaBr()));

						if (jaCarregado) {
							throw new Exception(
									"Etiqueta de ARMADO FILHO já carregada. Verifique no botão 'Posições do Elemento Armado'");
						}

						// Adiciona como MP na lista
						modelArmadosFilho.add(producao);
						// Refreshes the positions count and, when reel tracking is on, re-runs the
						// MP position links.
						atualizaArmados();
						Clients.showNotification(
								"Armado adicionado como MATÉRIA PRIMA: " + producao.getIdEtiquetaBr(), "info",
								getRoot(), "top_left", 3000);
					}

				}
			}

		} catch (Exception e) {
			logger.error("Erro inesperado", e);
			Clients.showNotification("Erro: " + e.getMessage(), "error", getRoot(), "top_left", 4000);
		} finally {
			// Resyncs the wire count with the selection after every outcome, since this read may
			// have added or removed selected MPs.
			this.nFios.setValue(modelMPs.getSelection().size());
			txtLeituraEtiqueta.setValue("");
		}
	}

	private void processarElemento(EtiquetaProducao producao) {
		// A copy, so that model changes made during processing do not alter the set being
		// consumed.
		Set<EtiquetaMP> mpsSelecionadas = new HashSet<>(modelMPs.getSelection());

		if (mpsSelecionadas.isEmpty()) {
			Clients.showNotification("Selecione ao menos uma matéria-prima", "warning", getRoot(), "top_left", 3000);
			return;
		}
		try {

			// When a master is open, the element must fit its composition before any consumption.
			EtiquetaMestre mestreAtual = obterEtiquetaMestreAtual();
			Long idMestre = mestreAtual == null ? null : mestreAtual.getIdEtiquetaBr();

			if (mestreAtual != null) {
				this.controller.validarComposicaoEtiquetaMestre(producao, mestreAtual);
			}
			ProducaoService service = new ProducaoService();
			// simula primeiro
			PlanoConsumoMP plano = service.simularConsumo(producao, mpsSelecionadas);

			// The simulation decides the path. With too little balance, a popup asks for one more
			// MP; otherwise the selected MPs are consumed, then the screen and machine are
			// updated.
			if (!plano.temSaldoSuficiente()) {
				abrirPopupComplementarMP(producao, mpsSelecionadas, idMestre);
			} else {
				// consome saldo
				service.processarProducao(producao, mpsSelecionadas, idMestre, null);
				// continua normal
				processarDadosElemento(producao, mpsSelecionadas, service);
			}
			// Set on both paths, including when the complement popup was only opened and nothing
			// has been consumed yet.
			txtUltimaLeituraEtiqueta.setValue(producao.getChaveBusca());
		} catch (Exception e) {
			Clients.showNotification(
					e.getMessage(),
					"error",
					getRoot(),
					"top_left",
					6000);

		}
	}

	/**
	 * Runs after consumption. It syncs the event to the ERP, shows the drawing and fields, queues
	 * the machine send, then merges the reloaded MPs into the list and restores the selection.
	 */
	private void processarDadosElemento(EtiquetaProducao producao, Set<EtiquetaMP> mpsSelecionadas,
			ProducaoService service)
			throws Exception {
		try {
			// sincronizar após consumo correto
			service.sincronizarEventoERP(service.getLastEvento());

			// The drawing is a base64 SVG placed inline in an img data URI.
			desenho.setContent(
					"<img src='data:image/svg+xml;base64," + producao.getDesenhoElemento() + "' "
							+ "style='width:100%; height:100%; object-fit:contain; border:1px solid #ccc;'/>");

			preencherCamposElemento(producao);
			// The send is only queued, so the reload below happens whether or not the machine
			// accepts the program.
			enviarParaMaquina();

			// --- RECARREGAR SALDO ATUALIZADO ---
			List<EtiquetaMP> mpsAtualizadas = this.controller.recarregarMPs(mpsSelecionadas);

			// guarda a seleção atual para refazê-la depois
			Set<EtiquetaMP> selecaoAntiga = new HashSet<>(modelMPs.getSelection());

			// substitui na listbox as MPs recarregadas
			Map<EtiquetaMP, EtiquetaMP> atualizadasMap = new HashMap<>();
			// Keyed by EtiquetaMP.equals, so a reloaded copy finds the list entry it replaces.
			for (EtiquetaMP mp : mpsAtualizadas) {
				atualizadasMap.put(mp, mp);
			}

			// Replaces matching entries in place and appends the rest. For example, list [A,B,C]
			// with reloaded {B',C'} becomes [A,B',C'].
			for (int i = 0; i < modelMPs.size(); i++) {
				EtiquetaMP antiga = modelMPs.get(i);
				EtiquetaMP nova = atualizadasMap.get(antiga);
				if (nova != null) {
					modelMPs.set(i, nova);
					atualizadasMap.remove(antiga);
				}
			}

			// Reloaded MPs not found in the list are appended at the end.
			for (EtiquetaMP nova : atualizadasMap.values()) {
				modelMPs.add(nova);
			}

			// limpa seleção para garantir saldo atualizado visualmente
			modelMPs.clearSelection();

			// remove MPs zeradas
			removerMpsZeradasDoModel();
			// re-seleciona MPs livres e atualizadas
			for (EtiquetaMP mp : selecaoAntiga) {
				// Re-checks the earlier selection that survived the removal of empty MPs. Any of
				// them flagged as not loaded are marked loaded again.
				for (EtiquetaMP atual : modelMPs) {
					if (atual.equals(mp)) {
						if (!atual.isCarregada()) {
							// The status is written through the earlier instance mp, and the list
							// entry atual is flagged separately.
							alterarStatusCarregadaMP(mp, true);
							atual.setCarregada(true);
						}
						modelMPs.addToSelection(atual);
						break;
					}
				}
			}

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * With no master on screen, opens this one. With a different master shown, refuses. With the
	 * same master shown, asks whether to close it.
	 */
	private void processarEtiquetaMestre(EtiquetaMestre mestre) throws Exception {

		String mestreAtual = txtEtiquetaMestre.getValue();

		// The screen text, not the session, decides whether a master is already open.
		if (mestreAtual != null && !mestreAtual.isBlank()) {

			// Ids are compared as text, for example "120" against String.valueOf(120L).
			if (!mestreAtual.equals(String.valueOf(mestre.getIdEtiquetaBr()))) {
				Clients.showNotification(
						"Uma etiqueta Mestre já está aberta. Feche a etiqueta mestre atual:" + mestreAtual,
						"error",
						getRoot(),
						"top_left",
						3000);
				return;
			}

			// On YES the master is marked processed and not loaded, then saved, and the fields and
			// session key are cleared. A processed master is refused if it is read again.
			Messagebox.show(
					"Fechar etiqueta mestre?",
					"Etiqueta Mestre",
					Messagebox.YES | Messagebox.NO,
					Messagebox.QUESTION,
					evento -> {
						try {
							if (!Messagebox.ON_YES.equals(evento.getName())) {
								return;
							}
							mestre.setProcessada(true);
							mestre.setCarregada(false);

							this.controller.atualizarEtiquetaMestre(mestre);

							limparCampos();
							Sessions.getCurrent().removeAttribute("mestre.atual");

						} finally {
							((HtmlBasedComponent) getRoot()).focus();
						}
					});
		}

		// Shows the master, marks it loaded, saves it through the controller, and stores it under
		// mestre.atual, where obterEtiquetaMestreAtual and limparMestre look for it.
		this.txtEtiquetaMestre.setValue(String.valueOf(mestre.getIdEtiquetaBr()));

		atualizarStatusEtiquetaMestre();
		mestre.setCarregada(true);
		this.controller.atualizarEtiquetaMestre(mestre);
		Sessions.getCurrent().setAttribute("mestre.atual", mestre);
	}

	/**
	 * Removes the master from screen after confirmation. It is marked not loaded but not
	 * processed, so reading it again opens it again.
	 */
	private void limparMestre() {
		Messagebox.show(
				"Remover a etiqueta mestre da tela?",
				"Confirmação",
				Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION,
				evt -> {
					try {
						if (Messagebox.ON_YES.equals(evt.getName())) {
							txtEtiquetaMestre.setValue("");
							atualizarStatusEtiquetaMestre();
							// The session object is used because the textbox holds only the id.
							EtiquetaMestre mestre = (EtiquetaMestre) Sessions.getCurrent().getAttribute("mestre.atual");
							if (mestre != null) {
								mestre.setCarregada(false);
								this.controller.atualizarEtiquetaMestre(mestre);
							}
							Sessions.getCurrent().removeAttribute("mestre.atual");
							focus();
						}
					} finally {
						((HtmlBasedComponent) getRoot()).focus();
					}
				});
	}

	/**
	 * Returns null when no master is shown. It prefers the session object when its id matches the
	 * text, and otherwise loads the master by the shown id.
	 */
	private EtiquetaMestre obterEtiquetaMestreAtual() {
		String valorMestre = txtEtiquetaMestre.getValue();
		if (valorMestre == null || valorMestre.isBlank()) {
			return null;
		}

		// A session object left from another master is ignored, and the lookup below is used
		// instead.
		EtiquetaMestre mestre = (EtiquetaMestre) Sessions.getCurrent().getAttribute("mestre.atual");
		if (mestre != null && String.valueOf(mestre.getIdEtiquetaBr()).equals(valorMestre)) {
			return mestre;
		}

		return new EtiquetaMestreDAO().findByEtiquetaBr(Long.valueOf(valorMestre));
	}

	/**
	 * Accepts a parent that is not yet produced and fills the screen with it. Depending on
	 * configuration, it also loads lots, fetches the children and finishes at once. Any failure
	 * unsets the parent and re-throws with only the message.
	 */
	private void carregarElementoPaiArmado(EtiquetaProducao producao) throws Exception {
		try {
			// A parent already at status IN has been armed before, so it is refused and no state
			// changes.
			if ("IN".equals(producao.getStatus())) {
				Clients.showNotification("Armação já realizada", "error", getRoot(), "top_left", 3000);
				return;
			} else {
				// Set before loading lots and children, because lot indicators and finalization
				// read this field. The catch resets it on failure.
				this.elementoPaiArmado = producao;
				if (gerenciarLotesCertificadosArmado) {
					carregarGestaoLoteArmado(producao);
				}

				preencherCamposElemento(producao);
				desenho.setContent(
						"<img src='data:image/svg+xml;base64," + producao.getDesenhoElemento() + "' "
								+ "style='width:100%; height:100%; object-fit:contain; border:1px solid #ccc;'/>");
				txtUltimaLeituraEtiqueta.setValue(producao.getChaveBusca());

				Clients.showNotification("Elemento ARMADO carregado", "info", getRoot(), "top_left", 3000);
				// Read from the session again rather than from a field. When allowed, the children
				// come from the controller instead of being scanned one by one.
				if (((ConfigController.DadosConfigRest) Sessions.getCurrent().getAttribute("configuracao_login"))
						.isPermitirBaixaAutomaticaPosicaoArmado()) {
					this.modelArmadosFilho.addAll(this.controller.buscarArmadosFilho(producao));
					this.atualizaArmados();
					if (finalizarArmadoAutomaticamente) {
						finalizarArmado();
					}
				}
			}
		} catch (Exception e) {
			this.elementoPaiArmado = null;
			// Dropping the parent keeps a failed load from leaving a half-set armado on screen.
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Needs a product id above zero and an ERP connection. It loads the lot control and instances
	 * for that product and refreshes the indicators.
	 */
	private void carregarGestaoLoteArmado(EtiquetaProducao producao) throws Exception {
		if (producao.getProdutoId() == null || producao.getProdutoId() <= 0) {
			throw new Exception("O elemento armado não possui produto configurado");
		}
		if (!WebServiceRest.temInternet()) {
			throw new Exception(
					"É necessário estar conectado ao ERP para carregar os lotes");
		}

		// The ERP session token is read from the session attribute token.
		String token = (String) Sessions.getCurrent().getAttribute("token");
		GestaoLoteArmadoPojo gestao = this.armacaoService.carregarGestaoLote(producao.getProdutoId(), token);
		this.controleLoteArmado = gestao.getControleLote();
		preencherLotesArmado(gestao, producao.getIdASI());
		atualizarIndicadoresLoteArmado();
	}

	/**
	 * Fills the lot combo and selects the instance whose id matches the parent's ASI, falling back
	 * to the highest id. For example, instances 12, 15 and 9 with ASI 0 select 15.
	 */
	private void preencherLotesArmado(GestaoLoteArmadoPojo gestao, int idASISelecionada) {
		this.cmbLoteArmado.getItems().clear();
		this.cmbLoteArmado.setValue("");

		Comboitem itemSelecionado = null;
		Comboitem maiorItem = null;
		int maiorId = -1;

		for (AttributeSetInstancePojo asi : gestao.getInstancias()) {
			Comboitem item = new Comboitem(asi.toString());
			item.setValue(asi);
			this.cmbLoteArmado.appendChild(item);

			// Instances without an id are listed but are never picked automatically.
			if (asi.getId() == null) {
				continue;
			}
			if (asi.getId().intValue() == idASISelecionada) {
				itemSelecionado = item;
			}
			if (asi.getId().intValue() > maiorId) {
				maiorId = asi.getId();
				maiorItem = item;
			}
		}

		// With no instances that have an id, nothing is selected, and validarLoteArmado later asks
		// the operator to choose.
		if (itemSelecionado != null) {
			this.cmbLoteArmado.setSelectedItem(itemSelecionado);
		} else if (maiorItem != null) {
			this.cmbLoteArmado.setSelectedItem(maiorItem);
		}
	}

	/**
	 * Stores the chosen ASI on the parent with gerarLote false, both in memory and through
	 * EtiquetaProducaoDAO, and then refreshes the projection.
	 */
	private void salvarLoteSelecionadoArmado() throws Exception {
		if (this.elementoPaiArmado == null || this.cmbLoteArmado.getSelectedItem() == null) {
			return;
		}

		AttributeSetInstancePojo asi = this.cmbLoteArmado.getSelectedItem().getValue();
		this.elementoPaiArmado.setIdASI(asi.getId());
		this.elementoPaiArmado.setGerarLote(false);
		new EtiquetaProducaoDAO().atualizarDecisaoLoteArmado(this.elementoPaiArmado.getId(),
				this.elementoPaiArmado.getIdASI(), false);
		atualizarIndicadoresLoteArmado();
	}

	/**
	 * Shows the lot limit, the current weight and the projected weight after this parent. It
	 * clears them when no lot control is loaded.
	 */
	private void atualizarIndicadoresLoteArmado() {
		if (this.controleLoteArmado == null) {
			limparIndicadoresLoteArmado();
			return;
		}

		BigDecimal limite = this.controleLoteArmado.getZ_CED_QtdMax() != null
				? this.controleLoteArmado.getZ_CED_QtdMax()
				: BigDecimal.ZERO;
		BigDecimal pesoAtual = this.controleLoteArmado.getZ_CED_Saldo() != null
				? this.controleLoteArmado.getZ_CED_Saldo()
				: BigDecimal.ZERO;
		BigDecimal pesoProducao = this.elementoPaiArmado != null && this.elementoPaiArmado.getPeso() != null
				? this.elementoPaiArmado.getPeso()
				: BigDecimal.ZERO;
		// For example, a limit of 1000, a current weight of 950 and a parent weight of 80 project
		// 1030, which is shown in red.
		BigDecimal pesoProjetado = pesoAtual.add(pesoProducao);

		this.decLimiteLoteArmado.setValue(limite);
		this.decPesoAtualLoteArmado.setValue(pesoAtual);
		this.decPesoProjetadoLoteArmado.setValue(pesoProjetado);

		// A limit of zero or less means no limit, so the projection is never marked.
		if (limite.signum() > 0 && pesoProjetado.compareTo(limite) > 0) {
			this.decPesoProjetadoLoteArmado.setStyle(
					"background-color:#ffe5e5;"
							+ "border:1px solid #ff4d4d;"
							+ "color:#a10000;"
							+ "font-weight:bold;");
		} else {
			this.decPesoProjetadoLoteArmado.setStyle("");
		}
	}

	/**
	 * The null check covers views built without lot management, where these boxes were never
	 * created.
	 */
	private void limparIndicadoresLoteArmado() {
		if (this.decLimiteLoteArmado == null) {
			return;
		}
		this.decLimiteLoteArmado.setRawValue(null);
		this.decPesoAtualLoteArmado.setRawValue(null);
		this.decPesoProjetadoLoteArmado.setRawValue(null);
		this.decPesoProjetadoLoteArmado.setStyle("");
	}

	/**
	 * Creates a new lot instance in the ERP, reloads the lot data, and selects and persists the
	 * newest instance for the parent.
	 */
	private void criarNovoLoteArmado() {
		if (this.elementoPaiArmado == null) {
			Clients.showNotification("Leia primeiro a etiqueta do armado pai", "warning", getRoot(),
					"top_left", 3000);
			return;
		}

		try {
			String token = (String) Sessions.getCurrent().getAttribute("token");
			this.armacaoService.criarLoteInstancia(this.elementoPaiArmado.getProdutoId(), token);
			GestaoLoteArmadoPojo gestao = this.armacaoService.carregarGestaoLote(
					this.elementoPaiArmado.getProdutoId(), token);
			this.controleLoteArmado = gestao.getControleLote();

			// The instance with the highest id is taken as the one just created.
			AttributeSetInstancePojo instanciaMaisRecente = gestao.getInstancias().stream()
					.filter(asi -> asi.getId() != null)
					.max((asi1, asi2) -> asi1.getId().compareTo(asi2.getId()))
					.orElseThrow(() -> new Exception("Nova instância não encontrada"));

			preencherLotesArmado(gestao, instanciaMaisRecente.getId());
			this.elementoPaiArmado.setIdASI(instanciaMaisRecente.getId());
			this.elementoPaiArmado.setGerarLote(false);
			new EtiquetaProducaoDAO().atualizarDecisaoLoteArmado(this.elementoPaiArmado.getId(),
					this.elementoPaiArmado.getIdASI(), false);
			atualizarIndicadoresLoteArmado();

			Clients.showNotification("Novo lote criado com sucesso", "info", getRoot(), "top_left", 3000);
		} catch (Exception e) {
			Clients.showNotification("Erro ao criar lote: " + e.getMessage(), "error", getRoot(),
					"top_left", 5000);
		}
	}

	/**
	 * Without lot management it finishes directly. Otherwise it validates the lot, and when the
	 * projected weight exceeds the limit it asks whether to extend the current lot or start a new
	 * one.
	 */
	private void finalizarArmado() {
		if (!gerenciarLotesCertificadosArmado) {
			executarFinalizacaoArmado(false);
			return;
		}

		try {
			validarLoteArmado();
			// The decision dialog takes over; finalization then runs only from one of its buttons.
			if (ultrapassaLimiteLoteArmado()) {
				abrirDecisaoLoteArmado();
				return;
			}
			executarFinalizacaoArmado(false);
		} catch (Exception e) {
			Clients.showNotification(e.getMessage(), "error", getRoot(), "top_left", 5000);
		}
	}

	/**
	 * Requires a parent and a selected instance with a positive id, and copies that id onto the
	 * parent in memory.
	 */
	private void validarLoteArmado() throws Exception {
		if (this.elementoPaiArmado == null) {
			throw new Exception("Nenhum elemento armado pai carregado");
		}
		if (this.cmbLoteArmado.getSelectedItem() == null) {
			throw new Exception("Selecione o lote da produção");
		}

		AttributeSetInstancePojo asi = this.cmbLoteArmado.getSelectedItem().getValue();
		if (asi == null || asi.getId() == null || asi.getId() <= 0) {
			throw new Exception("Instância de atributo inválida");
		}

		this.elementoPaiArmado.setIdASI(asi.getId());
	}

	/**
	 * Uses the same projection as the indicators. No limit, or a limit of zero or less, never
	 * counts as exceeded.
	 */
	private boolean ultrapassaLimiteLoteArmado() {
		if (this.controleLoteArmado == null
				|| this.controleLoteArmado.getZ_CED_QtdMax() == null
				|| this.controleLoteArmado.getZ_CED_QtdMax().signum() <= 0) {
			return false;
		}

		BigDecimal pesoAtual = this.controleLoteArmado.getZ_CED_Saldo() != null
				? this.controleLoteArmado.getZ_CED_Saldo()
				: BigDecimal.ZERO;
		BigDecimal pesoProduzido = this.elementoPaiArmado.getPeso() != null
				? this.elementoPaiArmado.getPeso()
				: BigDecimal.ZERO;

		return pesoAtual.add(pesoProduzido).compareTo(this.controleLoteArmado.getZ_CED_QtdMax()) > 0;
	}

	/**
	 * Modal dialog with the figures behind the limit breach. Closing it without a choice finishes
	 * nothing.
	 */
	private void abrirDecisaoLoteArmado() {
		BigDecimal limite = this.controleLoteArmado.getZ_CED_QtdMax();
		BigDecimal pesoAtual = this.controleLoteArmado.getZ_CED_Saldo() != null
				? this.controleLoteArmado.getZ_CED_Saldo()
				: BigDecimal.ZERO;
		BigDecimal pesoProduzido = this.elementoPaiArmado.getPeso() != null
				? this.elementoPaiArmado.getPeso()
				: BigDecimal.ZERO;
		BigDecimal pesoProjetado = pesoAtual.add(pesoProduzido);

		// The modal's parent is this view, so it is removed together with it.
		Window dialog = new Window("Limite do Lote Ultrapassado", "normal", true);
		dialog.setWidth("460px");
		dialog.setClosable(true);
		dialog.setParent(this);

		Vbox conteudo = new Vbox();
		conteudo.setHflex("1");
		conteudo.setSpacing("10px");
		dialog.appendChild(conteudo);

		conteudo.appendChild(new Label("O peso desta produção ultrapassa o limite configurado para o lote."));
		conteudo.appendChild(new Label("Limite: " + limite + " kg"));
		conteudo.appendChild(new Label("Peso atual: " + pesoAtual + " kg"));
		conteudo.appendChild(new Label("Peso da produção: " + pesoProduzido + " kg"));
		conteudo.appendChild(new Label("Peso projetado: " + pesoProjetado + " kg"));

		Hbox botoes = new Hbox();
		botoes.setPack("end");
		botoes.setHflex("1");
		botoes.setSpacing("6px");
		conteudo.appendChild(botoes);

		// Keeps the current lot: gerarNovoLote is false even though the limit is exceeded.
		Button btnIncrementar = new Button("Incrementar lote atual");
		btnIncrementar.addEventListener("onClick", e -> {
			dialog.detach();
			executarFinalizacaoArmado(false);
		});

		// Finishes with gerarNovoLote true, which is saved on the parent before the link runs.
		Button btnGerarNovoLote = new Button("Gerar novo lote");
		btnGerarNovoLote.setSclass("btn-primary");
		btnGerarNovoLote.addEventListener("onClick", e -> {
			dialog.detach();
			executarFinalizacaoArmado(true);
		});

		botoes.appendChild(btnIncrementar);
		botoes.appendChild(btnGerarNovoLote);
		dialog.doModal();
	}

	/**
	 * Saves the lot decision when lot management is on, then links the parent. The armado is
	 * cleared only when linking reports success.
	 */
	private void executarFinalizacaoArmado(boolean gerarNovoLote) {
		try {
			if (gerenciarLotesCertificadosArmado) {
				this.elementoPaiArmado.setGerarLote(gerarNovoLote);
				new EtiquetaProducaoDAO().atualizarDecisaoLoteArmado(this.elementoPaiArmado.getId(),
						this.elementoPaiArmado.getIdASI(), gerarNovoLote);
			}
			// On failure the parent, children and lot stay on screen so the operator can try
			// again.
			if (vincularElementoFilhoArmado()) {
				limparArmado();
			}
		} catch (Exception e) {
			Clients.showNotification("Erro ao finalizar armado: " + e.getMessage(), "error", getRoot(),
					"top_left", 5000);
		}
	}

	/**
	 * Refreshes the positions button from the children grouped by element. It then re-runs MP
	 * allocation when reel tracking is on.
	 */
	private void atualizaArmados() {

		if (this.modelArmadosFilho == null || modelArmadosFilho.isEmpty()) {

			// An empty or missing model is replaced with a new empty list.
			this.modelArmadosFilho = new ListModelList<>();
			btnArmados.setLabel("Posições do Elemento Armado (0)");
			btnArmados.setDisabled(true);

		} else {

			// The count is of positions, not labels. For example, three labels over two
			// elementoIds show (2).
			int quantidadePosicoes = agruparEtiquetasPorElementoId().size();
			btnArmados.setLabel("Posições do Elemento Armado (" + quantidadePosicoes + ")");
			btnArmados.setDisabled(false);
		}

		// Allocations to positions no longer present are cleared before auto-linking. Every row is
		// then re-rendered so its combos list the current positions.
		if (controlarMpPorPosicaoCarretelArmado && listboxMPs != null) {
			limparAlocacoesDePosicoesIndisponiveis();
			atualizarVinculosAutomaticosMpPosicaoCarretel();
			for (EtiquetaMP mp : modelMPs) {
				modelMPs.notifyChange(mp);
			}
		}
	}

	/**
	 * Clears the armado allocation of any MP whose position is no longer among the children.
	 */
	private void limparAlocacoesDePosicoesIndisponiveis() {
		Set<Long> posicoesDisponiveis = obterPosicoesArmadoDisponiveis().keySet();
		for (EtiquetaMP mp : modelMPs) {
			Long posicaoSelecionada = mp.getElementoPlanilhamentoArmadoId();
			if (posicaoSelecionada != null && !posicoesDisponiveis.contains(posicaoSelecionada)) {
				mp.limparAlocacaoArmado();
			}
		}
	}

	/**
	 * Groups children by element, keyed ELEMENTO:id. Labels without an element id each form their
	 * own ETIQUETA:id group. Read order is kept.
	 */
	private Map<String, List<EtiquetaProducao>> agruparEtiquetasPorElementoId() {

		Map<String, List<EtiquetaProducao>> etiquetasPorPosicao = new LinkedHashMap<>();

		if (modelArmadosFilho == null) {
			return etiquetasPorPosicao;
		}

		for (EtiquetaProducao etiqueta : modelArmadosFilho) {

			Long elementoId = etiqueta.getElementoId();
			// The prefixes stop an element id and a label id with the same number from merging.
			String chaveAgrupamento = elementoId != null
					? "ELEMENTO:" + elementoId
					: "ETIQUETA:" + etiqueta.getIdEtiquetaBr();

			etiquetasPorPosicao
					.computeIfAbsent(chaveAgrupamento, chave -> new ArrayList<>())
					.add(etiqueta);
		}

		return etiquetasPorPosicao;
	}

	/**
	 * The selection set has no list order, so it is rebuilt in list order. For example, list
	 * [A,B,C] with {C,A} selected gives [A,C].
	 */
	private Set<EtiquetaMP> obterMpsSelecionadasNaOrdemDaLista() {
		Set<EtiquetaMP> selecionadas = modelMPs.getSelection();
		Set<EtiquetaMP> ordenadas = new LinkedHashSet<>();

		for (EtiquetaMP mp : modelMPs) {
			if (selecionadas.contains(mp)) {
				ordenadas.add(mp);
			}
		}

		return ordenadas;
	}

	/**
	 * Sends the parent, children and selected MPs to the controller. It then rebuilds the MP list
	 * from the store, keeping earlier allocations and selection. Returns true on success. On
	 * failure it shows the error, removes exhausted MPs and returns false.
	 */
	private boolean vincularElementoFilhoArmado() {
		try {

			if (elementoPaiArmado == null) {
				throw new IllegalStateException("Nenhum elemento ARMADO PAI carregado.");
			}

			Set<EtiquetaMP> mpsSelecionadas = obterMpsSelecionadasNaOrdemDaLista();

			// Keyed by idEtiquetaBr because the reloaded MPs are new objects, which cannot be
			// matched to the old ones by identity.
			Map<Long, EtiquetaMP> estadoAnteriorMps = new HashMap<>();
			Set<Long> etiquetasSelecionadas = new LinkedHashSet<>();

			for (EtiquetaMP mp : modelMPs) {
				if (mp.getIdEtiquetaBr() != null) {
					estadoAnteriorMps.put(mp.getIdEtiquetaBr(), mp);
				}
			}

			for (EtiquetaMP mp : mpsSelecionadas) {
				if (mp.getIdEtiquetaBr() != null) {
					etiquetasSelecionadas.add(mp.getIdEtiquetaBr());
				}
			}

			// The MPs are passed in list order; the report returned may carry a base64 PDF.
			ProcessResponsePojo resultado = controller.vincularElementoArmado(
					elementoPaiArmado,
					modelArmadosFilho,
					mpsSelecionadas,
					null);
			String reportBase64 = resultado != null ? resultado.getReportContent() : null;

			// limpa selecionados que ficaram com 0 de saldo
			removerMpsZeradasDoModel();

			// Emptying the model first keeps restaurarEstadoMaquina, which only appends, from
			// duplicating entries.
			modelMPs.clear();

			// This keeps the master label on screen, and reruns the automatic reel linking. The copy
			// loop below then overwrites those links with the earlier allocation.
			restaurarEstadoMaquina();

			// limpa seleção antes de re-add
			modelMPs.clearSelection();

			// Restores the position and reel links and re-checks the earlier selection by label
			// id, then re-renders each row.
			for (EtiquetaMP mpAtual : modelMPs) {

				EtiquetaMP mpAnterior = estadoAnteriorMps.get(mpAtual.getIdEtiquetaBr());
				if (mpAnterior != null) {
					copiarAlocacaoArmado(mpAnterior, mpAtual);
				}

				// seleciona apenas o que antes estava selecionado
				if (etiquetasSelecionadas.contains(mpAtual.getIdEtiquetaBr())) {
					modelMPs.addToSelection(mpAtual);
				}
				modelMPs.notifyChange(mpAtual);
			}

			// The report is shown only when the controller returned non-blank content.
			if (reportBase64 != null && !reportBase64.isBlank()) {
				exibirRelatorioArmadoPDF(reportBase64);
			}
			Clients.showNotification("Armado Finalizado", "info", getRoot(), "top_left", 3000);
			return true;

		} catch (Exception e) {
			// Exhausted MPs are dropped even after a failure, and an error during that cleanup is
			// only logged.
			try {
				removerMpsZeradasDoModel();
			} catch (Exception limpezaException) {
				logger.error("Erro ao remover MPs esgotadas após falha na finalização do armado", limpezaException);
			}
			Clients.showNotification(
					"Erro ao finalizar armado:" + e.getMessage(),
					"error",
					getRoot(),
					"top_left",
					5000);
			logger.error("Erro inesperado", e);
			return false;
		}
	}

	/**
	 * Copies the four allocation fields: position id and name, reel code and name.
	 */
	private void copiarAlocacaoArmado(EtiquetaMP origem, EtiquetaMP destino) {
		destino.setElementoPlanilhamentoArmadoId(origem.getElementoPlanilhamentoArmadoId());
		destino.setNomePosicaoArmado(origem.getNomePosicaoArmado());
		destino.setCarretelCodigo(origem.getCarretelCodigo());
		destino.setCarretelNome(origem.getCarretelNome());
	}

	/**
	 * Decodes the base64 PDF and shows it in a resizable overlapped window inside this view.
	 */
	private void exibirRelatorioArmadoPDF(String base64Pdf) {

		byte[] pdfBytes = Base64.getDecoder().decode(base64Pdf);

		AMedia media = new AMedia(
				"EtiquetaArmado.pdf",
				"pdf",
				"application/pdf",
				pdfBytes);

		Window pdfWindow = new Window("Etiqueta - Elemento Armado", "normal", true);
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
	 * Clears the parent, the fields, the children and the lot state so the next scan can start a
	 * new armado.
	 */
	private void limparArmado() {

		elementoPaiArmado = null;

		limparCampos();

		modelArmadosFilho.clear();
		btnArmados.setDisabled(true);
		btnArmados.setLabel("Posições do Elemento Armado (0)");
		if (gerenciarLotesCertificadosArmado) {
			this.cmbLoteArmado.getItems().clear();
			this.cmbLoteArmado.setValue("");
			this.controleLoteArmado = null;
			limparIndicadoresLoteArmado();
		}

		Clients.showNotification("Elemento ARMADO finalizado.", "warning", getRoot(), "top_left", 3000);
	}

	/**
	 * Asks for one more MP when the selected ones cannot cover the production. Scans are taken
	 * through the root BVBSWindow's scannerInterceptor while the popup is open. The root must be a
	 * BVBSWindow, because the casts here depend on it.
	 */
	private void abrirPopupComplementarMP(EtiquetaProducao producao,
			Set<EtiquetaMP> mps, Long idMestre) {
		try {
			// The normal scanner is removed so that scans go only to the interceptor while the
			// popup is open.
			DevBVBSUtil.desinstalarScanner(getRoot());

			Window popup = new Window("Saldo insuficiente", "normal", true);
			popup.setWidth("400px");
			popup.setClosable(true);
			popup.setParent(this);
			// Closing the popup restores normal scanning and the root focus.
			popup.addEventListener(Events.ON_CLOSE, evt -> {
				((BVBSWindow) getRoot()).scannerInterceptor = null;
				DevBVBSUtil.instalarScanner(getRoot());
				((HtmlBasedComponent) getRoot()).focus();
			});

			Vbox box = new Vbox();
			box.setSpacing("10px");
			box.setHflex("1");

			popup.appendChild(box);

			box.appendChild(new Label(
					"Saldo de MP insuficiente para produzir essa etiqueta. Leia uma nova etiqueta de Matéria Prima para complementar a produção!"));

			Textbox leituraMp = new Textbox();
			leituraMp.setHflex("1");
			leituraMp.setPlaceholder("Leia a nova MP");

			box.appendChild(leituraMp);

			((BVBSWindow) getRoot()).scannerInterceptor = leitura -> {
				// The interceptor ignores scans whose upper-cased text lacks MP and forwards the
				// rest as an onOK on the popup field.
				if (leitura == null || !leitura.toUpperCase().contains("MP")) {
					return;
				}
				leituraMp.setValue(leitura);
				Events.postEvent("onOK", leituraMp, null);
			};

			// Restores normal scanning first, then looks up the MP, checks it, recomputes and
			// consumes. The popup is closed after success and after any error.
			leituraMp.addEventListener("onOK", e1 -> {
				try {
					((BVBSWindow) getRoot()).scannerInterceptor = null;
					DevBVBSUtil.instalarScanner(getRoot());
					String leitura = leituraMp.getValue();

					EtiquetaMP novaMp = null;
					try {
						novaMp = this.controller.buscarMateriaPrimaPorEtiqueta(leitura);
					} catch (Exception ex) {
						// This fallback lookup runs only when the text contains MP in upper case,
						// while the interceptor also accepts lower case.
						if (leitura.contains("MP")) {
							novaMp = MateriaPrimaController.buscarMP(leitura, null);
						}
					}
					// The same reload as in the read path: a true consultaSaldo deletes the MP's
					// ProducaoMP rows and reloads it.
					if (this.controller.consultaSaldo(novaMp)) {
						ProducaoMPDAO producaoMPDao = new ProducaoMPDAO();
						producaoMPDao.deletarPorMP(novaMp);
						novaMp = new EtiquetaMPDAO().findByEtiquetaBr(novaMp.getIdEtiquetaBr());
					}
					// An MP already listed must be checked there rather than read here, because
					// the consumption below treats the new MP separately.
					if (modelMPs.getInnerList().contains(novaMp)) {
						throw new Exception(
								"Essa MP já está carregada em tela, para utilizar ela selecione ela na aba 'Matérias-Primas Lidas'");
					}

					if (novaMp != null) {

						// The new MP must have the same bitola id as the element being produced.
						if (!novaMp.getBitolaId().equals(producao.getBitolaId())) {
							throw new Exception("Bitola incompatível");
						}

						ProducaoService service = new ProducaoService();

						// calcula novamente
						Set<EtiquetaMP> mpsCalculo = new HashSet<>(mps);
						mpsCalculo.add(novaMp);

						// Simulates again with the new MP added to the original set. Consumption
						// goes ahead only if that combination covers the production.
						PlanoConsumoMP novoPlano = service.simularConsumo(producao, mpsCalculo);

						if (!novoPlano.temSaldoSuficiente()) {
							// ainda não tem saldo
							throw new Exception("Saldo ainda insuficiente");
						}

						// The master seen when the production was read must still be the one open,
						// and its composition is checked again.
						EtiquetaMestre mestreAtual = obterEtiquetaMestreAtual();
						if (idMestre != null) {
							if (mestreAtual == null || !idMestre.equals(mestreAtual.getIdEtiquetaBr())) {
								throw new Exception(
										"A etiqueta mestre foi alterada durante a leitura. Leia a produção novamente.");
							}
							this.controller.validarComposicaoEtiquetaMestre(producao, mestreAtual);
						}
						// consome
						service.processarProducao(producao, mps, idMestre, novaMp);

						// adiciona MP limpa
						modelMPs.add(novaMp);
						// Added and checked on screen so processarDadosElemento reloads and keeps
						// it like the others.
						modelMPs.addToSelection(novaMp);

						// adiciona também na seleção atual
						mps.add(novaMp);

						// mps is processarElemento's copy, now including the new MP, so the reload
						// covers every MP consumed.
						processarDadosElemento(producao, mps,
								service);

						popup.detach();

					}
				} catch (Exception ex) {
					// Any error closes the popup and restores scanning, so the production label
					// must be read again.
					popup.detach();
					Clients.showNotification(ex.getMessage(), "error", getRoot(), "top_left", 4000);
					DevBVBSUtil.instalarScanner(getRoot());
					((BVBSWindow) getRoot()).scannerInterceptor = null;
				}
			});

			popup.doModal();
		} catch (Exception e) {
			((BVBSWindow) getRoot()).scannerInterceptor = null;
			DevBVBSUtil.instalarScanner(getRoot());
			logger.error("Erro inesperado", e);
		}

	}

	/**
	 * Reloads each listed MP from the DAO and removes those with no balance left. They are marked
	 * not loaded in the ERP, in the store and in the model. If any are removed, the whole
	 * selection is cleared and the operator is warned.
	 */
	private void removerMpsZeradasDoModel() {
		EtiquetaMPDAO mpDAO = new EtiquetaMPDAO();
		List<EtiquetaMP> zeradas = modelMPs.stream().filter(mp -> {
			// The check uses stored values, so consumption recorded elsewhere is seen even when
			// the listed object is out of date.
			EtiquetaMP mpBanco = mpDAO.findByEtiquetaBr(mp.getIdEtiquetaBr());
			BigDecimal saldo = mpBanco.getSaldo().subtract(mpBanco.getPesoUtilizado());
			if (saldo.compareTo(BigDecimal.ZERO) <= 0) {

				try {
					alterarStatusCarregadaMP(mpBanco, false);
				} catch (Exception e) {
					// Wrapped because the lambda cannot throw checked exceptions. It stops the
					// scan, and MPs already updated keep their new status.
					throw new RuntimeException("Falha ao atualizar status carregada da MP: " + e.getMessage(), e);
				}

				// atualiza o modelo atual
				mp.setCarregada(false);
				return true;
			}
			return false;
		}).collect(Collectors.toList());

		if (zeradas.isEmpty()) {
			return;
		}

		// Every check is cleared, not just the removed ones, so the operator must pick reels
		// again.
		modelMPs.removeAll(zeradas);
		modelMPs.clearSelection();

		Clients.showNotification(
				"As matérias primas esgotadas foram removidas da seleção. REVISE AS MATÉRIAS PRIMAS",
				"warning",
				getRoot(),
				"top_center",
				-1, true);
	}

	/**
	 * Rebuilt on every open from the current children, one row per position group with its label
	 * count. Deleting a row removes every label of that group.
	 */
	private void abrirPopupArmados() {

		popupArmados.getChildren().clear();

		Listbox list = new Listbox();
		list.setWidth("520px");
		list.setHeight("250px");

		Listhead head = new Listhead();
		head.appendChild(new Listheader("Posição"));
		head.appendChild(new Listheader("Elemento"));
		head.appendChild(new Listheader("Etiquetas"));
		head.appendChild(new Listheader(""));

		list.appendChild(head);

		// The first label of each group names the position.
		for (List<EtiquetaProducao> etiquetasDaPosicao : agruparEtiquetasPorElementoId().values()) {

			EtiquetaProducao posicao = etiquetasDaPosicao.get(0);

			Listitem item = new Listitem();

			String nomePosicao = posicao.getNomeElemento();
			if (nomePosicao == null || nomePosicao.isBlank()) {
				nomePosicao = posicao.getPosicao();
			}

			item.appendChild(new Listcell(nomePosicao));
			item.appendChild(new Listcell(posicao.getProduto()));
			item.appendChild(new Listcell(String.valueOf(etiquetasDaPosicao.size())));

			Listcell acao = new Listcell();

			Button btnExcluir = new Button();
			btnExcluir.setIconSclass("z-icon-trash");
			btnExcluir.setTooltiptext("Remover posição do elemento armado");
			btnExcluir.setSclass("btn-danger btn-sm");
			btnExcluir.setStyle("padding:4px; min-height:24px;");

			// After a removal the popup reopens with the rest, or closes when no children remain.
			btnExcluir.addEventListener(Events.ON_CLICK, e -> {
				modelArmadosFilho.removeAll(etiquetasDaPosicao);
				atualizaArmados();

				if (!modelArmadosFilho.isEmpty()) {
					abrirPopupArmados();
				} else {
					popupArmados.close();
				}
			});

			acao.appendChild(btnExcluir);
			item.appendChild(acao);

			list.appendChild(item);
		}

		popupArmados.appendChild(list);
		popupArmados.open(btnArmados, "after_end");
	}

	/**
	 * Drops the same scan repeated within two seconds. A different string is accepted at once and
	 * becomes the new reference. A dropped read does not move the reference time. For example,
	 * reads at 0 and 1500 ms reject the second, and one at 2500 ms is accepted.
	 */
	private boolean isLeituraDuplicada(String leitura) {

		long agora = System.currentTimeMillis();

		if (leitura != null && leitura.equals(ultimaEtiqueta)) {

			// The window is measured from the last accepted read, not from the last attempt.
			if (agora - ultimaLeituraTime < INTERVALO_BLOQUEIO_MS) {
				return true;
			}
		}

		// Only accepted reads reach this point and update the reference.
		ultimaEtiqueta = leitura;
		ultimaLeituraTime = agora;
		return false;
	}

	/**
	 * Syncs the ERP allocation first, then sets the flag and saves through the controller. Callers
	 * use the returned instance in place of the argument.
	 */
	private EtiquetaMP alterarStatusCarregadaMP(EtiquetaMP mp, boolean carregada) throws Exception {
		if (mp == null) {
			throw new IllegalArgumentException("Matéria-prima inválida para alterar status de carregamento.");
		}

		// ERP sync problems do not stop the local update; they are skipped offline and only logged
		// on error.
		sincronizarAlocacaoMPNoERP(mp, carregada);
		mp.setCarregada(carregada);
		return this.controller.atualizarEtiquetaMP(mp);
	}

	/**
	 * Allocates or releases the MP in the ERP depending on carregada. Nothing happens without a
	 * connection, and errors are only logged.
	 */
	private void sincronizarAlocacaoMPNoERP(EtiquetaMP mp, boolean carregada) {
		if (!WebServiceRest.temInternet()) {
			return;
		}

		try {
			if (carregada) {
				this.controller.alocarMPNoERP(mp);
			} else {
				this.controller.desalocarMPNoERP(mp);
			}
		} catch (Exception e) {
			logger.error("Erro inesperado", e);
		}
	}

}
