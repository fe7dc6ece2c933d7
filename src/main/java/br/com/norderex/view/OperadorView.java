/*
 * Shows, in an embedded window, the machine chosen at login and a list of the operators currently
 * held in OperadorSession. The constructor builds the widgets, fills the machine field from the
 * session attribute maquina and then loads the list. atualizarLista is public so callers can
 * refresh the list after the session's operators change.
 */
package br.com.norderex.view;

import br.com.norderex.model.Operador;
import br.com.norderex.util.OperadorSession;

import java.util.Set;

import org.zkoss.zk.ui.Sessions;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class OperadorView extends Window {

	private static final long serialVersionUID = 1L;

	private Textbox txtMaquina;
	private Listbox listOperadores;

	/**
	 * A single model bound once to the listbox; refreshes change its contents and the listbox
	 * re-renders from those model changes.
	 */
	private ListModelList<Operador> modelOperadores = new ListModelList<>();

	public OperadorView() {
		// initUI must run first because it creates txtMaquina and listOperadores, which the next
		// two calls use.
		initUI();
		carregarMaquina();
		atualizarLista();
	}

	/* ========================== UI =============================== */

	private void initUI() {

		setMode(Mode.EMBEDDED);
		setBorder("none");
		setHflex("1");
		setVflex("1");

		Vbox root = new Vbox();
		root.setHflex("1");
		root.setVflex("1");
		root.setSpacing("10px");
		root.setStyle("padding:10px");
		root.setParent(this);

		/* ---------- TOPO - MÁQUINA ---------- */

		Grid grid = new Grid();
		grid.setHflex("1");

		Rows rows = new Rows();
		grid.appendChild(rows);

		Row row = new Row();
		row.appendChild(new Label("Máquina"));
		txtMaquina = new Textbox();
		txtMaquina.setReadonly(true);
		txtMaquina.setHflex("1");
		row.appendChild(txtMaquina);
		rows.appendChild(row);

		root.appendChild(grid);

		/* ---------- LISTA DE OPERADORES ---------- */

		listOperadores = new Listbox();
		listOperadores.setHflex("1");
		listOperadores.setVflex("1");
		listOperadores.setModel(modelOperadores);

		Listhead head = new Listhead();
		head.appendChild(new Listheader("Operadores Ativos"));
		head.appendChild(new Listheader("Nome"));
		listOperadores.appendChild(head);

		// Each row shows the operator's id, then its name. The item keeps the Operador itself as
		// its value.
		listOperadores.setItemRenderer((item, op, i) -> {
			Operador operador = (Operador) op;
			item.appendChild(new Listcell(String.valueOf(operador.getId())));
			item.appendChild(new Listcell(operador.getNome()));
			item.setValue(operador);
		});

		root.appendChild(listOperadores);
	}

	/* ========================== LÓGICA =============================== */

	private void carregarMaquina() {
		// Reads the attribute LoginWindow stores in offline mode; when it is absent the field
		// stays blank.
		ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina");

		if (maquina != null) {
			txtMaquina.setValue(maquina.getNome());
		}
	}

	/**
	 * Atualiza a lista visível com os operadores da sessão.
	 */
	public void atualizarLista() {

		// Only the keys of the operator map are listed; its values are not used here.
		Set<Operador> operadores = OperadorSession.get().getOperadores().keySet();

		// Clearing first makes each refresh replace the list, so repeated calls do not duplicate
		// operators. An empty key set leaves the list empty.
		modelOperadores.clear();
		modelOperadores.addAll(operadores);
	}

}
