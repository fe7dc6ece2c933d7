/*
 * Manages one master label and the production labels linked to it, inside an embedded window split
 * into header, list and footer regions. The constructor builds the layout and then loads the
 * master named in the session attribute "mestre.atual", if there is one. Loading a master calls
 * the controller, refreshes the header status and replaces the list model, and the totals are
 * recomputed from that model. Scans arrive through processarLeituraGlobal, which either loads a
 * master or fills the production box. The include and remove actions call the controller and then
 * reload the whole list from it, always against the shared mestreAtual.
 */
package br.com.norderex.view;

import br.com.norderex.controller.GestaoEtiquetaMestreController;
import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.util.OperadorSession;

import java.math.BigDecimal;
import java.util.List;

import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.South;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class GestaoEtiquetaMestreView extends Window {

	private static final long serialVersionUID = -8606392361004037657L;

	private Borderlayout layout;

	private Textbox txtEtiquetaMestre;
	private Label lblStatus;
	private Button btnReabrir;

	private Listbox listProducoes;
	/**
	 * Bound to listProducoes, so clearing and refilling it re-renders the rows through the item
	 * renderer; atualizarTotais also iterates it.
	 */
	private ListModelList<EtiquetaProducao> modelProducoes = new ListModelList<>();

	private Textbox txtLeituraProducao;
	private Button btnIncluir;

	/**
	 * Stays null until a master loads; reopening, including and listing all act on whatever this
	 * holds.
	 */
	private EtiquetaMestre mestreAtual;

	private GestaoEtiquetaMestreController controller = new GestaoEtiquetaMestreController();

	private Label lblQtdTotal;
	private Label lblQtdTotalPosicoes;
	private Label lblPesoTotal;

	/**
	 * initUI must run first, because carregarMestreDoContexto writes into txtEtiquetaMestre.
	 */
	public GestaoEtiquetaMestreView() {
		initUI();
		carregarMestreDoContexto();

	}

	private void initUI() {

		setWidth("100%");
		setHeight("100%");
		setBorder("normal");
		setMode(Mode.EMBEDDED);

		// Overrides the "normal" border set above, so the window ends up borderless.
		setBorder("none");

		layout = new Borderlayout();
		layout.setHflex("1");
		layout.setVflex("1");
		appendChild(layout);

		initNorth();
		initCenter();
		initSouth();
	}

	private void initNorth() {

		North north = new North();
		north.setHflex("1");
		north.setCollapsible(false);
		layout.appendChild(north);

		Grid grid = new Grid();
		grid.setHflex("1");
		north.appendChild(grid);

		Rows rows = new Rows();
		rows.setParent(grid);
		Row row = new Row();
		rows.appendChild(row);

		row.appendChild(new Label("Etiqueta Mestre"));

		txtEtiquetaMestre = new Textbox();
		// Disabled for typing, so its value comes only from the session context, a scanned master
		// or atualizarHeader.
		txtEtiquetaMestre.setDisabled(true);
		txtEtiquetaMestre.setPlaceholder("Leia ou informe a etiqueta mestre");
		txtEtiquetaMestre.setHflex("1");

		row.appendChild(txtEtiquetaMestre);

		lblStatus = new Label("-");
		row.appendChild(lblStatus);

		btnReabrir = new Button("Reabrir");
		btnReabrir.setIconSclass("z-icon-undo");
		// Hidden until atualizarHeader finds the master processed.
		btnReabrir.setVisible(false);
		btnReabrir.addEventListener("onClick", e -> reabrirMestre());
		row.appendChild(btnReabrir);
	}

	private void initCenter() {

		Center center = new Center();
		center.setHflex("1");
		center.setVflex("1");
		layout.appendChild(center);

		listProducoes = new Listbox();
		listProducoes.setHflex("1");
		listProducoes.setVflex("1");
		listProducoes.setModel(modelProducoes);

		Listhead head = new Listhead();
		head.appendChild(new Listheader("Etiqueta"));
		head.appendChild(new Listheader("Produto"));
		head.appendChild(new Listheader("Ação"));
		listProducoes.appendChild(head);

		// Runs once per model element; each Remover button captures its own row's
		// EtiquetaProducao, so the confirmation acts on that object.
		listProducoes.setItemRenderer((item, prod, index) -> {

			EtiquetaProducao p = (EtiquetaProducao) prod;

			item.appendChild(new Listcell(String.valueOf(p.getIdEtiquetaBr())));
			item.appendChild(new Listcell(p.getProduto()));

			Button btnRemover = new Button("Remover");
			btnRemover.setIconSclass("z-icon-trash");
			btnRemover.addEventListener("onClick", e -> removerProducao(p));

			Listcell cellAcao = new Listcell();
			cellAcao.appendChild(btnRemover);
			item.appendChild(cellAcao);
		});

		center.appendChild(listProducoes);
	}

	private void initSouth() {

		South south = new South();
		south.setSize("120px");
		layout.appendChild(south);

		Grid grid = new Grid();
		grid.setHflex("1");
		south.appendChild(grid);

		Rows rows = new Rows();
		rows.setParent(grid);
		Row row = new Row();
		rows.appendChild(row);

		row.appendChild(new Label("Incluir Produção"));

		txtLeituraProducao = new Textbox();
		txtLeituraProducao.setPlaceholder("Leia a etiqueta de produção");

		// Disabled for typing; processarLeituraGlobal fills it with a scanned production id, and
		// btnIncluir sends that value to the controller.
		txtLeituraProducao.setDisabled(true);
		txtLeituraProducao.setHflex("1");
		row.appendChild(txtLeituraProducao);

		btnIncluir = new Button("Incluir/Remover");
		btnIncluir.setIconSclass("z-icon-plus");
		btnIncluir.addEventListener("onClick", e -> incluirProducao());
		row.appendChild(btnIncluir);

		// rodapé
		Row rowTotais = new Row();
		rows.appendChild(rowTotais);

		rowTotais.appendChild(new Label("Qtd Etiquetas:"));
		lblQtdTotal = new Label("0");
		rowTotais.appendChild(lblQtdTotal);

		rowTotais.appendChild(new Label("Qtd de Posições:"));
		lblQtdTotalPosicoes = new Label("0");
		rowTotais.appendChild(lblQtdTotalPosicoes);

		rowTotais.appendChild(new Label("Peso Total:"));
		lblPesoTotal = new Label("0.00");
		rowTotais.appendChild(lblPesoTotal);
	}

	// ================= CONTEXTO =================

	public void carregarMestreDoContexto() {
		// Only the id of the stored object is used; the master is reloaded through the controller,
		// so the screen reflects its current state rather than the session copy.
		EtiquetaMestre ctx = (EtiquetaMestre) Sessions.getCurrent().getAttribute("mestre.atual");

		if (ctx != null) {
			txtEtiquetaMestre.setValue(ctx.getIdEtiquetaBr().toString());
			carregarMestre(ctx.getIdEtiquetaBr());

		}
	}

	// ================= ETIQUETA MESTRE =================

	private void carregarMestre() {
		// Long.valueOf throws on empty or non-numeric text; this overload is called only after a
		// scanned master's id has been written to the box.
		Long id = Long.valueOf(txtEtiquetaMestre.getValue());
		carregarMestre(id);
	}

	private void carregarMestre(Long id) {
		try {

			// Any exception from the controller or the refresh steps is shown as an error dialog
			// instead of propagating.
			mestreAtual = controller.carregarMestre(id);
			atualizarHeader();
			carregarProducoes();

		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Erro", Messagebox.OK, Messagebox.ERROR);
		}
	}

	private void atualizarHeader() {

		txtEtiquetaMestre.setValue(String.valueOf(mestreAtual.getIdEtiquetaBr()));

		// Boolean.TRUE.equals treats a null processada as open.
		boolean fechada = Boolean.TRUE.equals(mestreAtual.getProcessada());
		lblStatus.setValue(fechada ? "FECHADA" : "ABERTA");
		String style = fechada ? "color:red !important;" : "color: green !important;";
		lblStatus.setStyle(style);
		btnReabrir.setVisible(fechada);
	}

	// ================= GRID =================

	private void carregarProducoes() {

		List<EtiquetaProducao> list = controller.listarProducoesDaMestre(mestreAtual);
		// Clear followed by addAll replaces the contents with the controller's list instead of
		// appending duplicates.
		modelProducoes.clear();
		modelProducoes.addAll(list);

		atualizarTotais();
	}

	// ================= AÇÕES =================

	private void reabrirMestre() {
		try {
			controller.reabrirEtiquetaMestre(mestreAtual);
			// The local flag changes only after the controller call returns, so the header
			// switches to ABERTA without a reload; if the controller throws, the flag is left as
			// it was.
			mestreAtual.setProcessada(false);
			atualizarHeader();
		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Erro", Messagebox.OK, Messagebox.ERROR);
		}
	}

	private void incluirProducao() {
		try {
			String leitura = txtLeituraProducao.getValue();
			// On success the box is cleared and the list reloaded; on failure the text stays and
			// the controller's message is shown.
			controller.vincularProducao(leitura, mestreAtual);
			txtLeituraProducao.setValue("");
			carregarProducoes();
		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Erro", Messagebox.OK, Messagebox.ERROR);
		}
	}

	private void removerProducao(EtiquetaProducao producao) {
		// The dialog is asynchronous: removal runs inside the callback, and only when YES is
		// chosen.
		Messagebox.show("Remover esta produção da etiqueta mestre?", "Confirmação",
				Messagebox.YES | Messagebox.NO, Messagebox.QUESTION, evt -> {
					if (Messagebox.ON_YES.equals(evt.getName())) {
						try {
							controller.removerProducaoDaMestre(producao);
							carregarProducoes();
						} catch (Exception e) {
							Messagebox.show(e.getMessage(), "Erro", Messagebox.OK, Messagebox.ERROR);
						}
					}
				});
	}

	// =================== área global =====================//

	public void processarLeituraGlobal(String leitura) throws Exception {

		// Without an active operator, every scan is rejected with a 3-second notification.
		if (!OperadorSession.get().temOperadorAtivo()) {
			Clients.showNotification("Nenhum operador ativo. Leia um crachá de operador", "error", getRoot(), "top_left",
					3000);
			return;
		}

		// Parsing happens outside the try, so parse errors propagate to the caller through the
		// declared throws.
		LeituraBVBSController.EtiquetaRef ref = LeituraBVBSController.EtiquetaParser.parse(leitura);

		try {

			// Only the ME type loads a master; any other type is cast to EtiquetaProducao, and a
			// failure there is caught below and shown as a notification.
			if (LeituraBVBSController.ME.equals(ref.getTipo())) {

				EtiquetaMestre mestre = (EtiquetaMestre) LeituraBVBSController.buscarEtiqueta(leitura, null);
				if (mestre != null) {
					txtEtiquetaMestre.setValue(mestre.getIdEtiquetaBr().toString());
					carregarMestre();
				}

			} else {

				EtiquetaProducao producao = (EtiquetaProducao) LeituraBVBSController.buscarEtiqueta(leitura, null);
				if (producao != null) {
					// Only fills the box; the link is made when the operator presses btnIncluir.
					txtLeituraProducao.setValue(producao.getIdEtiquetaBr().toString());
				}
			}

		} catch (Exception e) {
			Clients.showNotification("Erro ao buscar etiqueta: " + e.getMessage(), "error", getRoot(), "top_left",
					4000);
		}
	}

	// ========================TOTAIS ========================//

	private void atualizarTotais() {

		// Example: rows with quantidade 2, null, 5 and peso 1.50, 2.25, null give 3 labels, 7
		// positions and weight 3.75; intValue drops any fractional part of a quantity.
		int qtdTotal = 0;
		int qtdTotalPosicoes = 0;
		BigDecimal pesoTotal = BigDecimal.ZERO;

		for (EtiquetaProducao p : modelProducoes) {

			qtdTotal++;

			if (p.getQuantidade() != null) {
				qtdTotalPosicoes += p.getQuantidade().intValue();
			}

			if (p.getPeso() != null) {
				pesoTotal = pesoTotal.add(p.getPeso());
			}
		}

		lblQtdTotal.setValue(String.valueOf(qtdTotal));
		lblQtdTotalPosicoes.setValue(String.valueOf(qtdTotalPosicoes));
		lblPesoTotal.setValue(pesoTotal.toString());
	}

}
