/*
 * Shows a modal ZK window that asks for the administrator password and reports the result through
 * a Boolean callback. The constructor attaches the window to the given parent, stores the callback
 * and optional message, then builds the layout. Confirm or Enter checks the typed text with
 * ConfigController.validarSenhaAdmin, and Cancel reports false. Both paths detach the window
 * before calling back.
 */
package br.com.norderex.view;

import br.com.norderex.controller.ConfigController;

import java.util.function.Consumer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class AdminPasswordModal extends Window {

	private static final long serialVersionUID = 1L;

	private final Consumer<Boolean> callback;
	private final Textbox txtSenha = new Textbox();

	String mensagem = null;

	/**
	 * @param callback ação após validação (true = sucesso)
	 * @param parent componente pai (View atual)
	 */
	public AdminPasswordModal(Consumer<Boolean> callback, Component parent, String mensagem) {
		// The parent is set first, so the window is already in the parent's component tree when
		// montar() switches it to modal mode.
		this.setParent(parent);

		this.callback = callback;
		this.mensagem = mensagem;
		montar();
	}

	private void montar() {

		String title = "Acesso Administrativo";

		setTitle(title);
		setWidth("350px");
		setHeight("220px");
		setClosable(true);
		setSizable(false);
		setBorder("normal");
		setMode(Mode.MODAL);

		Vbox layout = new Vbox();
		layout.setSpacing("10px");
		layout.setStyle("padding:20px;");
		layout.setHflex("1");
		layout.setVflex("1");
		layout.setParent(this);
		
		// A null message adds no red warning line; any other value, even an empty one, is shown
		// above the prompt.
		if(mensagem != null) {
			Label lblMensagem = new Label(mensagem);
			lblMensagem.setStyle("color: red !important");
			layout.appendChild(lblMensagem);
		}
		
		layout.appendChild(new Label("Informe a senha de administrador"));

		txtSenha.setType("password");
		txtSenha.setHflex("1");
		layout.appendChild(txtSenha);

		Hbox botoes = new Hbox();
		botoes.setSpacing("10px");
		botoes.setPack("center");
		layout.appendChild(botoes);

		Button btnOk = new Button("Confirmar");
		Button btnCancel = new Button("Cancelar");

		botoes.appendChild(btnOk);
		botoes.appendChild(btnCancel);

		// Only these two buttons and Enter reach fechar. The title-bar close button enabled by
		// setClosable has no listener here, so closing that way never invokes the callback.
		btnOk.addEventListener(Events.ON_CLICK, e -> validar());

		btnCancel.addEventListener(Events.ON_CLICK, e -> fechar(false));

		// ENTER confirma
		txtSenha.addEventListener(Events.ON_OK, e -> validar());
	}

	// ========================= VALIDAÇÃO =========================

	private void validar() {

		// A wrong password closes the modal with false; the user gets no second attempt inside
		// this window.
		boolean ok = ConfigController.validarSenhaAdmin(txtSenha.getValue());

		fechar(ok);
	}

	// ========================= CONTROLE =========================

	private void fechar(boolean resultado) {
		// The window leaves the page before the callback runs. With a null callback it just
		// closes.
		this.detach();
		if (callback != null)
			callback.accept(resultado);
	}
}
