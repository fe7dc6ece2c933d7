/*
 * Builds the login screen as a centered ZK window with user, password and machine fields,
 * pre-filling user and password from the stored configuration and the machine list from
 * ConfigController. Pressing Enter in any of the three fields or clicking Login goes through
 * tentarLogin. That method requires a selected machine, then either stores an offline session or
 * hands the credentials to LoginController.loginRest. The configuration button opens
 * AdminPasswordModal and redirects to config.zul only when that modal reports authorization. A
 * session that already holds a user attribute is sent to the main page as soon as the window is
 * constructed.
 */
package br.com.norderex.view;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.controller.LoginController;
import br.com.norderex.model.Usuario;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.util.DevBVBSUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Style;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Acts as the click listener for the two buttons, while Enter in the fields is handled by lambdas
 * registered in init.
 */
public class LoginWindow extends Window implements EventListener<Event> {
	private static final long serialVersionUID = -1936465460869680103L;
	Logger logger = LogManager.getLogger(LoginWindow.class);

	private Combobox textUser;
	private Textbox password;
	private Combobox cbMaquina;

	private Button btnLogin;
	private Button btnConfig;
	private Grid gridLogin;

	public LoginWindow() {
		textUser = new Combobox();
		password = new Textbox();
		cbMaquina = new Combobox();
		btnLogin = new Button("Login");
		btnConfig = new Button("Configuração");

		setHflex("1");
		setStyle("display:flex; align-items:center; justify-content:center;");
		focus();
		// init reads the components created above, so they must be assigned before this call.
		init();

		// The check runs after the UI is built, so an authenticated user still gets the full
		// component tree before the browser follows the redirect.
		if (Sessions.getCurrent() != null) {
			Usuario usuario = (Sessions.getCurrent().getAttribute("user") != null)
					? (Usuario) Sessions.getCurrent().getAttribute("user")
					: null;

			if (usuario != null) {
				logger.warn("Redirecionando usuário já autenticado: " + usuario);
				Executions.sendRedirect("bvbswindow.zul");
			}
		}
	}

	private void init() {
		String usuario = null;
		String senha = null;
		// Configuration failures are printed and ignored; usuario and senha then stay null and
		// both fields start empty.
		try {
			ConfigController.DadosConfigRest configRest = ConfigController.getConfiguration();
			if (configRest != null) {
				usuario = configRest.getUsuario();
				senha = configRest.getSenha();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Style style = new Style("css/style.css");
		style.setParent(this);

		Vbox container = new Vbox();
		container.setHflex("min");
		container.setVflex("min");
		container.setStyle("margin:auto;background-color: transparent;");
		container.setPack("center");
		container.setAlign("center");

		Image image = new Image("images/logo.png");
		container.appendChild(image);

		gridLogin = new Grid();
		gridLogin.setMold("default");
		gridLogin.setHflex("min");
		gridLogin.setVflex("min");
		gridLogin.setStyle("margin:auto;border:none;background-color: transparent;");
		gridLogin.setParent(container);

		Rows rows = new Rows();
		rows.setStyle("background-color: transparent;");
		gridLogin.appendChild(rows);

		Row row = new Row();

		// Usuário
		row.appendChild(new Label("Usuário"));
		textUser.setConstraint("no empty");
		textUser.setAutocomplete(true);
		// Suggestions come from LoginController.cacheLoginUser as it is when the window is built.
		// With autocomplete and autodrop set, the list opens and completes as the user types.
		ListModelList model = new ListModelList(LoginController.cacheLoginUser);
		textUser.setModel(model);
		textUser.setAutodrop(true);
		textUser.setWidth("300px");
		textUser.setSclass("no-arrow-combo");
		if (usuario != null && !usuario.isBlank())
			textUser.setText(usuario);

		textUser.addEventListener("onOK", evt -> {
			tentarLogin();
		});

		row.appendChild(textUser);
		rows.appendChild(row);
		row.setStyle("background-color: transparent;");
		// Senha
		row = new Row();
		row.appendChild(new Label("Senha"));
		password.setType("password");
		password.setConstraint("no empty");
		if (senha != null && !senha.isBlank())
			password.setText(senha);
		row.appendChild(password);
		rows.appendChild(row);

		// Máquina
		row = new Row();
		row.setStyle("background-color: transparent;");
		row.appendChild(new Label("Máquina"));
		cbMaquina.setConstraint("no empty");
		cbMaquina.setReadonly(true);
		cbMaquina.setAutodrop(true);
		cbMaquina.setWidth("300px");
		// If loading machines throws, the combobox keeps no model, so no item can be selected and
		// tentarLogin returns at its first check.
		try {
			cbMaquina.setModel(new ListModelList(ConfigController.carregarMaquinas(null)));
		} catch (Exception ex) {
			logger.warn("Nenhuma máquina configurada", ex);
		}
		// Each model element is cast to ConfigWindow.MaquinaConfig. The item keeps that object as
		// its value, which tentarLogin reads back, and shows only its name.
		cbMaquina.setItemRenderer((item, maquina, index) -> {
			ConfigWindow.MaquinaConfig maquinaConfig = (ConfigWindow.MaquinaConfig) maquina;
			item.setValue(maquina);
			item.setLabel(maquinaConfig.getNome());
		});
		row.appendChild(cbMaquina);
		rows.appendChild(row);
		// Items exist only after rendering, so the default is chosen here rather than right after
		// setModel; with machines A and B loaded, A becomes selected.
		cbMaquina.addEventListener("onAfterRender", (evt) -> {
			if (!cbMaquina.getItems().isEmpty()) {
				cbMaquina.setSelectedIndex(0); // seleciona a primeira opção
			}
		});

		password.addEventListener("onOK", evt -> {
			tentarLogin();
		});

		cbMaquina.addEventListener("onOK", evt -> {
			tentarLogin();
		});

		// Botão Login
		row = new Row();
		row.setStyle("background-color: transparent;");
		row.appendChild(btnLogin);
		btnLogin.addEventListener("onClick", this);
		row.appendChild(btnConfig);
		btnConfig.addEventListener("onClick", this);
		rows.appendChild(row);

		Hbox versionNo = new Hbox();
		Label versionNoLbl = new Label(DevBVBSUtil.VERSION);
		versionNo.appendChild(versionNoLbl);
		versionNo.setAlign("center");
		versionNoLbl.setStyle("opacity:0.5;color:gray !important;");
		container.appendChild(versionNo);

		appendChild(container);
	}

	@Override
	public void onEvent(Event event) throws Exception {
		// Targets are matched against the two button instances; any other target falls through and
		// does nothing.
		if (event.getTarget().equals(btnLogin)) {
			tentarLogin();
		} else if (event.getTarget().equals(btnConfig)) {
			// The callback receives whether the admin password was accepted: true leaves for the
			// configuration page, false keeps the user here with an error dialog.
			new AdminPasswordModal(autorizado -> {
				if (autorizado) {
					Executions.sendRedirect("config.zul");
				} else {
					Messagebox.show("Senha inválida!", "Acesso negado", Messagebox.OK, Messagebox.ERROR);
				}
			}, this, null).doModal();
		}
	}

	private void tentarLogin() {
		// Without a selected machine the attempt ends silently, with no message shown.
		if (cbMaquina.getSelectedItem() == null) {
			return;
		}

		// Offline mode skips credential checking entirely; the session is marked and the user goes
		// straight to the main page.
		if (!WebServiceRest.temInternet()) {
			logger.warn("Login sem internet - entrando em modo OFFLINE");

			try {
				ConfigController.DadosConfigRest dadosConfiguracaoRest = ConfigController.getConfiguration();
				ConfigWindow.MaquinaConfig maquina = cbMaquina.getSelectedItem().getValue();

				// The offline session carries the OFFLINE flag, the chosen MaquinaConfig and the
				// current configuration; OperadorView later reads the maquina attribute.
				Sessions.getCurrent().setAttribute("OFFLINE", true);
				Sessions.getCurrent().setAttribute("maquina", maquina);
				Sessions.getCurrent().setAttribute("configuracao_login", dadosConfiguracaoRest);

				Executions.sendRedirect("bvbswindow.zul");
				return;
			} catch (Exception e) {
				logger.error("Erro inesperado", e);
			}

		}

		// The last argument is passed as true. A null or blank return counts as no error, and any
		// other text is shown as is in a message box.
		String erro = LoginController.loginRest(textUser.getText(), password.getText(),
				(ConfigWindow.MaquinaConfig) cbMaquina.getSelectedItem().getValue(), true);

		if (erro != null && !erro.isBlank()) {
			Messagebox.show(erro);
		}
	}

}
