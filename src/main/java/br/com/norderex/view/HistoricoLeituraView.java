/*
 * Shows a history tree of master labels, each with its child production labels, filtered by a date
 * range and a sync status. The filters are two date boxes that default to today and a radio group
 * whose radio ids hold SyncStatus status strings. The constructor, a radio change, the Buscar
 * button and a confirmed deletion all call carregarTree with the current values of these three
 * filters. carregarTree rebuilds the whole tree from the controller's map and sums weight and
 * quantity over every child shown, writing the results to the footer labels.
 */
package br.com.norderex.view;

import br.com.norderex.controller.HistoricoLeituraController;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.SyncStatus;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.South;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

public class HistoricoLeituraView extends Window {

	private static final long serialVersionUID = 7591945852461017966L;
	private HistoricoLeituraController controller = new HistoricoLeituraController();
	private Datebox dtInicio;
	private Datebox dtFim;
	private Radiogroup filtroStatus;
	private Button btnBuscar;
	private Tree tree;
	private Treechildren root;

	/**
	 * Both fields are overwritten for every row built; deletion does not depend on them, because
	 * each listener captures its own label.
	 */
	private Button btnDeletarMestre;
	private Button btnDeletar;

	private Label lblTotalPeso;
	private Label lblTotalQuantidade;

	public HistoricoLeituraView() {

	    setMode(Mode.EMBEDDED);
	    setBorder("none");
	    setWidth("100%");
	    setHeight("100%");

	    Borderlayout layout = new Borderlayout();
	    layout.setParent(this);

		North north = new North();
		north.setSize("80px");
		north.setParent(layout);

		// NORTH - filtros

		Hbox filtros = new Hbox();
		filtros.setSpacing("10px");
		filtros.setStyle("padding:10px");
		filtros.setParent(north);

		filtros.appendChild(new Label("Período:"));

		dtInicio = new Datebox();
		dtInicio.setPlaceholder("Data inicial");
		dtInicio.setValueInLocalDate(LocalDate.now());

		dtFim = new Datebox();
		dtFim.setPlaceholder("Data final");
		dtFim.setValueInLocalDate(LocalDate.now());

		filtroStatus = new Radiogroup();
		// Reloads immediately with the current dates whenever the status selection changes.
		filtroStatus.addEventListener("onCheck", e -> {
			carregarTree(dtInicio.getValueInLocalDateTime(), dtFim.getValueInLocalDateTime(), SyncStatus.valueOf(filtroStatus.getSelectedItem().getId()));
		});

		Radio opcao = new Radio("Leituras Realizadas");
		opcao.setParent(filtroStatus);
		// The id holds the status string, which is turned back into an enum through
		// SyncStatus.valueOf(getSelectedItem().getId()).
		opcao.setId(SyncStatus.SINCRONIZADAAPI.getStatus());
		
		opcao = new Radio("Etiquetas Baixadas Pendentes"); 
		opcao.setParent(filtroStatus); 
		opcao.setId(SyncStatus.BAIXADA.getStatus());
		
		// Selecting the first radio makes getSelectedItem non-null for the initial load at the end
		// of the constructor.
		filtroStatus.setSelectedIndex(0);
	

		btnBuscar = new Button("Buscar");
		btnBuscar.addEventListener("onClick", e -> {
			carregarTree(dtInicio.getValueInLocalDateTime(), dtFim.getValueInLocalDateTime(), SyncStatus.valueOf(filtroStatus.getSelectedItem().getId()));
		});

		filtros.appendChild(dtInicio);
		filtros.appendChild(dtFim);
		filtros.appendChild(filtroStatus);
		filtros.appendChild(btnBuscar);

		// CENTER - Tree View

		Center center = new Center();
		center.setParent(layout);
		center.setVflex("1");

		tree = new Tree();
		tree.setVflex("1");
		tree.setHflex("1");
		tree.setParent(center);

		Treecols cols = new Treecols();
		cols.setParent(tree);
		cols.appendChild(new Treecol("Tipo"));
		cols.appendChild(new Treecol("Código / Produto"));
		cols.appendChild(new Treecol("Peso"));
		cols.appendChild(new Treecol("Quantidade"));
		cols.appendChild(new Treecol("Ações"));
		
		

		root = new Treechildren();
		root.setParent(tree);

		// SOUTH

		South south = new South();
		south.setVflex("1");
		south.setParent(layout);
		south.setCollapsible(false);
		south.setSplittable(false);

		Hbox totais = new Hbox();
		totais.setSpacing("20px");
		totais.setStyle("padding:10px; font-weight:bold;");
		totais.setParent(south);

		lblTotalPeso = new Label("Peso Total: 0");
		lblTotalQuantidade = new Label("Quantidade Total: 0");

		totais.appendChild(lblTotalPeso);
		totais.appendChild(lblTotalQuantidade);

		
		carregarTree(dtInicio.getValueInLocalDateTime(), dtFim.getValueInLocalDateTime(), SyncStatus.valueOf(filtroStatus.getSelectedItem().getId()));

	}

	private void carregarTree(LocalDateTime dataDe, LocalDateTime dataAte, SyncStatus status) {

		// Removes the previous items before rebuilding; the totals below also restart at zero on
		// each call.
		root.getChildren().clear();

		// Keys are masters and values are their children; rows appear in the iteration order of
		// the returned map.
		Map<EtiquetaMestre, List<EtiquetaProducao>> hierarquia = controller.montarHierarquia(dataDe, dataAte, status);

		BigDecimal somaPesoProduzido = BigDecimal.ZERO;
		BigDecimal qtdProduzida = BigDecimal.ZERO;
		
		for (Map.Entry<EtiquetaMestre, List<EtiquetaProducao>> entry : hierarquia.entrySet()) {
		

			EtiquetaMestre mestre = entry.getKey();

			Treeitem itemMestre = new Treeitem();
			itemMestre.setOpen(true);
			itemMestre.setParent(root);

			Treerow rowMestre = new Treerow();
			rowMestre.setParent(itemMestre);
			rowMestre.setStyle("font-weight:bold; background:#f2f2f2");

			rowMestre.appendChild(new Treecell("MESTRE"));
			// A master whose id is -1 is displayed as "* Avulsas" instead of its number.
			rowMestre.appendChild(new Treecell(mestre.getIdEtiquetaBr().longValue() == -1 ? "* Avulsas" : mestre.getIdEtiquetaBr().toString()));

			// Two empty cells keep the action button under the "Ações" column, since master rows
			// show no weight or quantity.
			rowMestre.appendChild(new Treecell(""));
			rowMestre.appendChild(new Treecell(""));

			Hbox containerAcoes = new Hbox();
			containerAcoes.setHflex("1");
			containerAcoes.setPack("center");

			btnDeletarMestre = new Button();
			btnDeletarMestre.setImage("/images/trash.png");
			// Captures this iteration's mestre, so each button deletes its own master.
			btnDeletarMestre.addEventListener("onClick", event -> {
				deletarEtiqueta(mestre);

			});
			containerAcoes.appendChild(btnDeletarMestre);

			Treecell cell = new Treecell();
			cell.appendChild(containerAcoes);
			rowMestre.appendChild(cell);

			Treechildren filhos = new Treechildren();
			filhos.setParent(itemMestre);

			for (EtiquetaProducao producao : entry.getValue()) {
				// Only children count toward the totals, and null values are skipped; children
				// weighing 2.5, null and 1.25 add up to 3.75.
				if (producao.getPeso() != null)
					somaPesoProduzido = somaPesoProduzido.add(producao.getPeso());
				if (producao.getQuantidade() != null) {
					qtdProduzida = qtdProduzida.add(producao.getQuantidade());
				}
				Treeitem itemFilho = new Treeitem();
				itemFilho.setParent(filhos);

				Treerow rowFilho = new Treerow();
				rowFilho.setParent(itemFilho);
				rowFilho.setStyle("padding-left:15px");

				rowFilho.appendChild(new Treecell("FILHA"));
				rowFilho.appendChild(new Treecell(producao.getIdEtiquetaBr() + " / " + producao.getProduto()));
				rowFilho.appendChild(new Treecell(producao.getPeso() != null ? producao.getPeso().toPlainString() : ""));
				rowFilho.appendChild(new Treecell(producao.getQuantidade() != null ? producao.getQuantidade().toPlainString() : ""));

				Hbox containerAcoesFilho = new Hbox();
				containerAcoesFilho.setHflex("1");
				containerAcoesFilho.setPack("center");

				btnDeletar = new Button();
				btnDeletar.setImage("/images/trash.png");
				btnDeletar.addEventListener("onClick", event -> {
					deletarEtiqueta(producao);

				});
				containerAcoesFilho.appendChild(btnDeletar);

				Treecell cellFilho = new Treecell();
				cellFilho.appendChild(containerAcoesFilho);
				rowFilho.appendChild(cellFilho);
			}
		}
		// toPlainString keeps large or small decimals out of scientific notation.
		lblTotalPeso.setValue("Peso Total: " + somaPesoProduzido.toPlainString());
		lblTotalQuantidade.setValue("Quantidade Total: " + qtdProduzida.toPlainString());
	}

	private void deletarEtiqueta(Object etiqueta) {
		
		String message = null;

		
		// The same text is used for masters and children; the dialog title carries the warning
		// about synchronized labels.
		message = "Essa operação é irreversível, deseja continuar?\n";		
		
		Messagebox.show(message, "ATENÇÃO - ETIQUETAS JÁ SINCRONIZADAS NÃO SERÃO APAGADAS", Messagebox.YES | Messagebox.NO,
				Messagebox.EXCLAMATION, evento -> {
					if (Messagebox.ON_YES.equals(evento.getName())) {
						
						// Not wrapped in a try here; after deletion the tree is reloaded with the
						// filter values current at that moment, which may differ from those used
						// when the tree was built.
						controller.deletarEtiqueta(etiqueta);
						carregarTree(dtInicio.getValueInLocalDateTime(), dtFim.getValueInLocalDateTime(), SyncStatus.valueOf(filtroStatus.getSelectedItem().getId()));
					}

				});

	}

}
