/*
 * A ZK window that edits the application's settings: REST login data, production flags for the
 * armado and trefilação modes, a list of machines with their spools, and the serial reader port
 * settings. The constructor builds every row into one two-column grid, then fills the controls
 * from ConfigController.getConfiguration and applies the armado rules that show, hide, enable or
 * disable dependent rows. Saving reads the controls back into a ConfigController.DadosConfigRest
 * and hands it to ConfigController.save. The machine list is a ListModelList shared by the listbox
 * renderer, the add and delete buttons, the spool dialog and the save step. A separate button
 * copies updater scripts into the Tomcat base directory and starts an elevated PowerShell.
 */
package br.com.norderex.view;

import br.com.norderex.controller.ConfigController;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Style;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * The window is its own click listener for the Voltar and Salvar buttons, which it tells apart by
 * component id in onEvent; every other control uses a lambda.
 */
public class ConfigWindow extends Window implements EventListener<Event> {

    private static final long serialVersionUID = 914544161695706045L;

    InputStream in = this.getClass().getResourceAsStream("/scripts/updater.bat");

    private Logger log = LogManager.getLogger(this.getClass());

    Grid grid;
    Rows rows;
    Groupbox loginConfigurationGroupbox;
    Textbox textboxServer;
    Intbox intboxClient ,intboxRole, intboxOrganization,intboxWarehouse;
    Checkbox checkValidarMaquinaDiferente;
    Checkbox checkPermitirEnvioBVBs;
    Checkbox checkTravarSaldoInsuficiente;
    Checkbox checkModoArmado;
    Checkbox checkPermitirBaixaModoArmado;
    Checkbox checkFinalizarArmadoAutomaticamente;
    Checkbox checkModoTrefilacao;
    Checkbox checkManterFioMaquinaConsumidoIgualPesoProduzido;
    Checkbox checkAutoProduzirPosicaoArmado;
    Checkbox checkRastrearMpPorPosicaoCarretelArmado;
    Checkbox checkIncrementarLoteAutomatico;
    Checkbox checkNovoLoteTrocaProduto;
    Checkbox checkGerenciarLotesCertificadosArmado;
    Textbox textboxTipoCorridaCertificadoArmado;
    Row rowGerenciarLotesCertificadosArmado;
    Row rowTipoCorridaCertificadoArmado;
    Row rowRastrearMpPorPosicaoCarretelArmado;
    Row rowFinalizarArmadoAutomaticamente;
    Checkbox checkBloquearBitolasDiferentesEtiquetaMestre;

    Textbox usuario;
    Textbox senha;

    Button buttonSave;
    Button buttonVoltar;
    private Listbox listboxMaquinas;
    /**
     * Backs the machine listbox, so adding or removing items here re-renders the rows at once.
     * Edits made in a rendered row write straight into the MaquinaConfig it holds, so save reads
     * current values from this model and not from the row widgets.
     */
    private ListModelList<MaquinaConfig> modelMaquinas = new ListModelList<>();

    private Checkbox checkUsarLeitorSerial;
    private Textbox txtLeitorPorta;
    private Intbox intLeitorBaudRate, intLeitorDataBits, intLeitorStopBits, intLeitorParity;

    /**
     * init builds the components and loads the stored values, so a new instance is ready to show
     * with no further calls.
     */
    public ConfigWindow() {
        this.init();
    }

    public void init() {

        // The stylesheet is added first so it is in place before the grid rows that use it.
        Style style = new Style("/css/style.css");
        this.appendChild(style);

        this.loginConfigurationGroupbox = new Groupbox();
        this.loginConfigurationGroupbox.setTitle("Configurações de Login REST");

        this.loginConfigurationGroupbox.setHflex("1");
        this.loginConfigurationGroupbox.setClosable(false);
        this.loginConfigurationGroupbox.setParent(this);

        this.grid = new Grid();
        this.grid.setParent(this.loginConfigurationGroupbox);

        Columns columns = new Columns();
        columns.setParent(this.grid);

        Column column = new Column();
        column.setParent(columns);

        column = new Column();
        column.setParent(columns);

        // Every form row, the machine list, the serial reader rows and the action rows go into
        // these same rows, so the order of the calls below is the order on screen.
        this.rows = new Rows();
        this.rows.setParent(this.grid);

        this.textboxServer = new Textbox();
        // The "no empty" constraint makes ZK reject a blank value in the browser. It does not stop
        // save from being called.
        this.textboxServer.setConstraint("no empty");
        this.addFormRow("Servidor", this.textboxServer, "100%");

        this.intboxClient = new Intbox();
        this.intboxClient.setConstraint("no empty");
        this.addFormRow("Empresa (ID)", this.intboxClient, "100%");

        this.intboxOrganization = new Intbox();
        this.intboxOrganization.setConstraint("no empty");
        this.addFormRow("Organização (ID)", this.intboxOrganization, "100%");

        this.intboxRole = new Intbox();
        this.intboxRole.setConstraint("no empty");
        this.addFormRow("Perfil (ID)", this.intboxRole, "100%");

        this.intboxWarehouse = new Intbox();
        this.intboxWarehouse.setConstraint("no empty");
        this.addFormRow("Armazém (ID)", this.intboxWarehouse, "100%");

        this.checkValidarMaquinaDiferente = new Checkbox();
        this.addFormRow("Validar Produção em Máquina diferente", this.checkValidarMaquinaDiferente, "100%");

        this.checkPermitirEnvioBVBs = new Checkbox();
        this.addFormRow("Permitir envio BVBs direto", this.checkPermitirEnvioBVBs, "100%");

        this.checkTravarSaldoInsuficiente = new Checkbox();
        this.addFormRow("Permitir saldo negativo Matéria Prima", this.checkTravarSaldoInsuficiente, "100%");

        this.checkModoArmado = new Checkbox();
        // Each checkbox that the armado rules depend on re-runs atualizarConfiguracoesArmado when
        // toggled, so dependent rows update without a save.
        this.checkModoArmado.addEventListener(Events.ON_CHECK, e -> atualizarConfiguracoesArmado());
        this.addFormRow("Produção Armado", this.checkModoArmado, "100%");

        this.checkPermitirBaixaModoArmado = new Checkbox();
        this.checkPermitirBaixaModoArmado.addEventListener(Events.ON_CHECK, e -> atualizarConfiguracoesArmado());
        this.addFormRow("Baixa Automática Armado", this.checkPermitirBaixaModoArmado, "100%");

        this.checkFinalizarArmadoAutomaticamente = new Checkbox();
        // The returned row is kept so atualizarConfiguracoesArmado can hide it when armado mode is
        // off. The same holds for the other kept Row fields.
        this.rowFinalizarArmadoAutomaticamente = this.addFormRow("Finalizar Armado Automaticamente", this.checkFinalizarArmadoAutomaticamente, "100%");

        this.checkAutoProduzirPosicaoArmado = new Checkbox();
        this.checkAutoProduzirPosicaoArmado.addEventListener(Events.ON_CHECK, e -> atualizarConfiguracoesArmado());
        this.addFormRow("Produzir Posições do Armado Automaticamente", this.checkAutoProduzirPosicaoArmado, "100%");

        this.checkRastrearMpPorPosicaoCarretelArmado = new Checkbox();
        this.rowRastrearMpPorPosicaoCarretelArmado = this.addFormRow("Controlar MP por posição e carretel no Armado", this.checkRastrearMpPorPosicaoCarretelArmado, "100%");

        this.checkGerenciarLotesCertificadosArmado = new Checkbox();
        this.checkGerenciarLotesCertificadosArmado.addEventListener(Events.ON_CHECK, e -> atualizarConfiguracoesArmado());
        this.rowGerenciarLotesCertificadosArmado = this.addFormRow("Gerenciar ASI, Lotes, Certificados e Corridas no Armado", this.checkGerenciarLotesCertificadosArmado, "100%");

        this.textboxTipoCorridaCertificadoArmado = new Textbox();
        this.rowTipoCorridaCertificadoArmado = this.addFormRow("Tipo de Corrida para Certificados de Armado", this.textboxTipoCorridaCertificadoArmado, "100%");

        this.checkModoTrefilacao = new Checkbox();
        this.addFormRow("Produção Trefilação", this.checkModoTrefilacao, "100%");

        this.checkIncrementarLoteAutomatico = new Checkbox();
        this.addFormRow("Incrementar o lote automaticamente", this.checkIncrementarLoteAutomatico, "100%");

        this.checkManterFioMaquinaConsumidoIgualPesoProduzido = new Checkbox();
        this.addFormRow("Manter \"Fio-Máquina Consumido (kg)\" igual ao \"Peso Produzido (kg)\"", this.checkManterFioMaquinaConsumidoIgualPesoProduzido, "100%");

        this.checkNovoLoteTrocaProduto = new Checkbox();
        this.addFormRow("Gerar novo lote ao trocar de bitola/produto na trefilação", this.checkNovoLoteTrocaProduto, "100%");

        this.checkBloquearBitolasDiferentesEtiquetaMestre = new Checkbox();
        this.addFormRow("Impedir bitolas diferentes na Etiqueta Mestre", this.checkBloquearBitolasDiferentesEtiquetaMestre, "100%");

        this.usuario = new Textbox();
        this.addFormRow("Usuário (ERP)", this.usuario, "100%");

        this.senha = new Textbox();
        this.senha.setType("password");
        this.addFormRow("Senha (ERP)", this.senha, "100%");

        // These must run before setLoginConfigurationOnComponents, because that method writes into
        // the machine model and the serial reader controls that they create.
        this.criarListaMaquinas();
        this.criarConfiguracaoLeitorSerial();

        // The action rows are appended after the machine and serial reader rows, so the buttons
        // appear at the bottom of the grid.
        Row rowAcoes = new Row();
        rowAcoes.setStyle("background-color: #FFFFFF");
        rowAcoes.setParent(this.rows);

        this.buttonVoltar = new Button();
        this.buttonVoltar.setLabel("Voltar");
        this.buttonVoltar.setId("buttonVoltar");
        this.buttonVoltar.addEventListener(Events.ON_CLICK, this);
        this.buttonVoltar.setParent(rowAcoes);

        this.buttonSave = new Button();
        this.buttonSave.setLabel("Salvar");
        this.buttonSave.setId("buttonSave");
        this.buttonSave.addEventListener(Events.ON_CLICK, this);
        this.buttonSave.setParent(rowAcoes);

        rowAcoes = new Row();
        rowAcoes.setParent(this.rows);

        Button update = new Button();
        update.setLabel("Atualizar Sistema");
        update.setParent(rowAcoes);

        // Copia os scripts do atualizador para catalina.base e executa-os com privilégios elevados
        update.addEventListener("onClick", e -> {

            // The target folder is atualizador under the directory named by the catalina.base
            // system property, which Tomcat sets to its base directory.
            Path script = Paths.get(
                    System.getProperty("catalina.base"),
                    "atualizador",
                    "updater.ps1"
            );

            // Creating the folder first lets Files.copy succeed on the first run, when atualizador
            // does not yet exist.
            Files.createDirectories(script.getParent());

            try (InputStream in = this.getClass()
                    .getResourceAsStream("/atualizador/updater.ps1")) {

                // REPLACE_EXISTING lets a later click overwrite the copy from an earlier one.
                // Without it, Files.copy would throw once the file exists.
                Files.copy(in, script, StandardCopyOption.REPLACE_EXISTING);
            }

            Path bat = Paths.get(
                    System.getProperty("catalina.base"),
                    "atualizador",
                    "updater.bat"
            );

            // The batch script is copied next to updater.ps1 in the same folder.
            try (InputStream in = this.getClass()
                    .getResourceAsStream("/atualizador/updater.bat")) {

                Files.copy(in, bat, StandardCopyOption.REPLACE_EXISTING);
            }

            // The script passed is updater.ps1, the one -File can run. The outer powershell only
            // launches a second elevated one and returns, so the UI thread does not wait for the
            // update.
            new ProcessBuilder(
                    "powershell.exe",
                    "-Command",
                    "Start-Process powershell -Verb RunAs -ArgumentList '-NoExit -ExecutionPolicy Bypass -File \""
                            + script.toString()
                            + "\"'"
            ).start();
        });

        // Loading runs only after every control exists, since it sets values on all of them.
        this.setLoginConfigurationOnComponents();
        // This call sets the initial visibility and disabled state even when loading fails and the
        // method below returns early.
        this.atualizarConfiguracoesArmado();
    }

    /**
     * Applies the armado dependency rules to the form. It is called on each relevant checkbox
     * change and after loading. When armado is off, four rows are hidden. Finalizar
     * automaticamente needs both armado and baixa automática, and it is also unchecked when not
     * allowed. Rastrear MP needs armado and auto-produce. The corrida type field needs armado and
     * gerenciar lotes.
     */
    private void atualizarConfiguracoesArmado() {
        boolean modoArmado = this.checkModoArmado.isChecked();

        this.rowGerenciarLotesCertificadosArmado.setVisible(modoArmado);
        this.rowTipoCorridaCertificadoArmado.setVisible(modoArmado);
        this.rowRastrearMpPorPosicaoCarretelArmado.setVisible(modoArmado);
        this.rowFinalizarArmadoAutomaticamente.setVisible(modoArmado);

        // Example: armado on and baixa automática off gives false here, so the finalizar checkbox
        // is disabled and cleared.
        boolean permitirFinalizacaoAutomatica = modoArmado && this.checkPermitirBaixaModoArmado.isChecked();
        this.checkFinalizarArmadoAutomaticamente.setDisabled(!permitirFinalizacaoAutomatica);

        if (!permitirFinalizacaoAutomatica) {
            this.checkFinalizarArmadoAutomaticamente.setChecked(false);
        }

        // Unlike finalizar, the rastrear checkbox is only disabled and keeps its checked state.
        // save masks it with the same condition.
        this.checkRastrearMpPorPosicaoCarretelArmado.setDisabled(!modoArmado || !this.checkAutoProduzirPosicaoArmado.isChecked());

        boolean gerenciar = modoArmado && this.checkGerenciarLotesCertificadosArmado.isChecked();
        // Disabling keeps the typed value. save still stores the trimmed text, but it only checks
        // that the text is present when gerenciar is active.
        this.textboxTipoCorridaCertificadoArmado.setDisabled(!gerenciar);
    }


    /**
     * Adds the serial reader section. The title row carries the on/off checkbox instead of a
     * separate form row.
     */
    private void criarConfiguracaoLeitorSerial() {

        Row titulo = new Row();
        titulo.setParent(this.rows);

        Label labelTitulo = new Label("Leitor Serial");
        titulo.appendChild(labelTitulo);

        this.checkUsarLeitorSerial = new Checkbox();
        titulo.appendChild(this.checkUsarLeitorSerial);

        this.txtLeitorPorta = new Textbox();
        this.addFormRow("Porta Serial Leitor", this.txtLeitorPorta, "100%");

        // These defaults, 9600 baud with 8 data bits, 1 stop bit and parity 0, show only when no
        // stored configuration loads. Otherwise setLoginConfigurationOnComponents overwrites them.
        this.intLeitorBaudRate = new Intbox();
        this.intLeitorBaudRate.setValue(9600);
        this.addFormRow("BaudRate Leitor", this.intLeitorBaudRate, "100%");

        this.intLeitorDataBits = new Intbox();
        this.intLeitorDataBits.setValue(8);
        this.addFormRow("DataBits Leitor", this.intLeitorDataBits, "100%");

        this.intLeitorStopBits = new Intbox();
        this.intLeitorStopBits.setValue(1);
        this.addFormRow("StopBits Leitor",this.intLeitorStopBits, "100%");

        this.intLeitorParity = new Intbox();
        this.intLeitorParity.setValue(0);
        this.addFormRow("Paridade Leitor",this.intLeitorParity, "100%");
    }

    /**
     * Appends a label and control row to the shared rows and returns it so callers can toggle its
     * visibility. The control is cast to HtmlBasedComponent to set its width, which holds for the
     * Textbox, Intbox and Checkbox passed here.
     */
    private Row addFormRow(String labelText, Component component, String width) {
        Row row = new Row();
        row.setStyle("background-color: #FFFFFF");
        row.setParent(this.rows);

        Label label = new Label(labelText);
        label.setParent(row);

        ((HtmlBasedComponent) component).setWidth(width);
        component.setParent(row);
        return row;
    }

    @Override
    public void onEvent(Event event) throws Exception {
        // Only the two buttons registered with this listener reach here, and both have ids set in
        // init.
        String targetId = event.getTarget().getId();

        if (targetId.equals(buttonSave.getId())) {

            this.save();

        } else if (targetId.equals(buttonVoltar.getId())) {

            // Voltar leaves without saving. Unsaved edits in the form and the machine model are
            // discarded with the page.
            Executions.sendRedirect("index.zul");
        }
    }

    /**
     * Gathers every control into one DadosConfigRest and saves it. Any exception, including the
     * IllegalArgumentException from the validation steps, lands in the single catch. There the
     * specific message is only logged, and the user sees the generic error box.
     */
    public void save() {

        try {

            // The gerenciar flag counts only in armado mode. This matches the UI, where the row is
            // hidden when armado is off.
            boolean gerenciarLotesCertificadosArmado = this.checkModoArmado.isChecked()
                    && this.checkGerenciarLotesCertificadosArmado.isChecked();

            String tipoCorridaCertificadoArmado = this.textboxTipoCorridaCertificadoArmado.getValue().trim();

            // Example: armado and gerenciar both checked with "   " typed gives an empty string
            // after trim, so the save is refused before anything is sent.
            if (gerenciarLotesCertificadosArmado && tipoCorridaCertificadoArmado.isEmpty()) {
                throw new IllegalArgumentException("Informe o Tipo de Corrida para Certificados de Armado");
            }

            // The constructor arguments are positional and their order differs from the screen
            // order, for example role comes before warehouse and organization. Check the
            // DadosConfigRest constructor before changing this call.
            ConfigController.DadosConfigRest dadosConfigRest = new ConfigController.DadosConfigRest(
                    this.textboxServer.getText(),
                    this.intboxClient.getValue(),
                    this.intboxRole.getValue(),
                    this.intboxWarehouse.getValue(),
                    this.intboxOrganization.getValue(),
                    this.checkValidarMaquinaDiferente.isChecked(),
                    this.usuario.getText(),
                    this.senha.getText(),
                    this.checkPermitirEnvioBVBs.isChecked(),
                    this.checkTravarSaldoInsuficiente.isChecked(),
                    this.checkModoArmado.isChecked(),
                    this.checkPermitirBaixaModoArmado.isChecked(),
                    this.checkAutoProduzirPosicaoArmado.isChecked(),
                    this.checkIncrementarLoteAutomatico.isChecked());

            dadosConfigRest.setModoTrefilacao(this.checkModoTrefilacao.isChecked());
            dadosConfigRest.setManterFioMaquinaConsumidoIgualPesoProduzido(this.checkManterFioMaquinaConsumidoIgualPesoProduzido.isChecked());
            dadosConfigRest.setNovoLoteTrocaProduto(this.checkNovoLoteTrocaProduto.isChecked());
            // Stored as true only if armado and baixa automática are also checked, the same
            // condition atualizarConfiguracoesArmado uses to enable this checkbox.
            dadosConfigRest.setFinalizarArmadoAutomaticamente(this.checkModoArmado.isChecked()
                    && this.checkPermitirBaixaModoArmado.isChecked()
                    && this.checkFinalizarArmadoAutomaticamente.isChecked());
            dadosConfigRest.setGerenciarLotesCertificadosArmado(gerenciarLotesCertificadosArmado);
            dadosConfigRest.setTipoCorridaCertificadoArmado(tipoCorridaCertificadoArmado);
            // Tracking by spool position holds only with armado mode and auto-produce, as in the UI.
            dadosConfigRest.setRastrearMpPorPosicaoCarretelArmado(this.checkModoArmado.isChecked()
                    && this.checkAutoProduzirPosicaoArmado.isChecked()
                    && this.checkRastrearMpPorPosicaoCarretelArmado.isChecked());
            // Validation of machines runs here, after the other fields are read. A bad machine
            // throws and aborts the whole save.
            dadosConfigRest.setMaquinas(this.validarEMontarMaquinas());
            dadosConfigRest.setLeitorAtivo(this.checkUsarLeitorSerial.isChecked());
            dadosConfigRest.setLeitorComPort(this.txtLeitorPorta.getValue());
            dadosConfigRest.setLeitorBaudeRate(this.intLeitorBaudRate.getValue());
            dadosConfigRest.setLeitorDataBits(this.intLeitorDataBits.getValue());
            dadosConfigRest.setLeitorStopBits(this.intLeitorStopBits.getValue());
            dadosConfigRest.setLeitorParity(this.intLeitorParity.getValue());
            dadosConfigRest.setBloquearBitolasDiferentesEtiquetaMestre(this.checkBloquearBitolasDiferentesEtiquetaMestre
                    .isChecked());

            // A false return from the controller and a thrown exception give different messages.
            // Only the exception is logged.
            if (ConfigController.save(dadosConfigRest)) {

                Messagebox.show("Configurações salvas com sucesso!", "Informações", Messagebox.OK, Messagebox.INFORMATION);

            } else {

                Messagebox.show("Não foi possível salvar", "Erro", Messagebox.OK, Messagebox.ERROR);
            }

        } catch (Exception e) {

            log.error("Erro ao salvar", e);
            Messagebox.show("Erro ao salvar configurações", "Erro", Messagebox.OK, Messagebox.ERROR);
        }
    }

    /**
     * Returns the machines in model order after checking each one. The ID must be positive, the
     * name non-blank, and the spool count positive and equal to the spool list size, and every
     * spool must have a non-blank name. The first failure throws with a message naming the rule.
     */
    private List<MaquinaConfig> validarEMontarMaquinas() {

        List<MaquinaConfig> lista = new ArrayList<>();

        // An empty model passes and yields an empty list, so saving with no machines is allowed.
        for (MaquinaConfig m : this.modelMaquinas) {
            if (m.getIdRecurso() == null || m.getIdRecurso() <= 0) {
                throw new IllegalArgumentException("Máquina sem ID");
            }

            if (m.getNome() == null || m.getNome().isBlank()) {
                throw new IllegalArgumentException("Máquina sem nome");
            }

            if (m.getnCarreteis() == null || m.getnCarreteis() <= 0) {
                throw new IllegalArgumentException("Carretéis inválidos");
            }

            // Example: a machine with count 3 but only two spools stored is refused. Normally
            // setnCarreteis keeps the list in step, so this catches a count or list changed by
            // other means.
            if (m.getCarreteis().size() != m.getnCarreteis()) {
                throw new IllegalArgumentException("A quantidade de carretéis da máquina " + m.getNome() + " não corresponde aos carretéis cadastrados");
            }

            for (CarretelConfig carretel : m.getCarreteis()) {
                if (carretel.getNome() == null || carretel.getNome().isBlank()) {
                    throw new IllegalArgumentException("Informe o nome de todos os carretéis da máquina " + m.getNome());
                }
            }

            lista.add(m);
        }

        return lista;
    }

    /**
     * Copies a stored configuration into the controls. If getConfiguration or any setter throws,
     * the remaining controls keep their defaults, those already set keep the loaded values, and
     * only a warning is logged.
     */
    public void setLoginConfigurationOnComponents() {

        try {

            ConfigController.DadosConfigRest dadosConfigRest = ConfigController.getConfiguration();

            this.textboxServer.setValue(dadosConfigRest.getServidor());
            this.intboxClient.setValue(dadosConfigRest.getEmpresa());
            this.intboxOrganization.setValue(dadosConfigRest.getOrganizacao());
            this.intboxRole.setValue(dadosConfigRest.getPerfil());
            this.intboxWarehouse.setValue(dadosConfigRest.getArmazem());
            this.checkValidarMaquinaDiferente.setChecked(dadosConfigRest.isValidarMaquinaDiferente());
            this.usuario.setValue(dadosConfigRest.getUsuario());
            this.senha.setValue(dadosConfigRest.getSenha());
            this.checkPermitirEnvioBVBs.setChecked(dadosConfigRest.isPermitirEnvioBVBSDireto());
            this.checkPermitirBaixaModoArmado.setChecked(dadosConfigRest.isPermitirBaixaAutomaticaPosicaoArmado());
            this.checkFinalizarArmadoAutomaticamente.setChecked(dadosConfigRest.isFinalizarArmadoAutomaticamente());
            this.checkAutoProduzirPosicaoArmado.setChecked(dadosConfigRest.isAutoProduzirPosiaoArmado());
            this.checkRastrearMpPorPosicaoCarretelArmado.setChecked(dadosConfigRest.isRastrearMpPorPosicaoCarretelArmado());
            this.checkIncrementarLoteAutomatico.setChecked(dadosConfigRest.isIncrementarLoteAutomatico());
            this.checkTravarSaldoInsuficiente.setChecked(dadosConfigRest.isTravarSaldoInsuficiente());
            // Armado is set after its dependent checkboxes, and the listeners do not fire on
            // setChecked. The atualizarConfiguracoesArmado call at the end applies the rules to
            // the loaded state.
            this.checkModoArmado.setChecked(dadosConfigRest.isModoArmado());
            this.checkModoTrefilacao.setChecked(dadosConfigRest.isModoTrefilacao());
            this.checkManterFioMaquinaConsumidoIgualPesoProduzido.setChecked(dadosConfigRest.isManterFioMaquinaConsumidoIgualPesoProduzido());
            this.checkNovoLoteTrocaProduto.setChecked(dadosConfigRest.isNovoLoteTrocaProduto());
            this.checkGerenciarLotesCertificadosArmado.setChecked(dadosConfigRest.isGerenciarLotesCertificadosArmado());
            // A null stored corrida type becomes an empty string, so the trim in save has a value
            // to work on.
            this.textboxTipoCorridaCertificadoArmado.setValue(dadosConfigRest.getTipoCorridaCertificadoArmado() == null ? "" : dadosConfigRest.getTipoCorridaCertificadoArmado());
            this.checkBloquearBitolasDiferentesEtiquetaMestre.setChecked(dadosConfigRest.isBloquearBitolasDiferentesEtiquetaMestre());

            // addAll appends to the model, which is empty at this point because this runs once
            // from init. A second call would duplicate every machine.
            this.modelMaquinas.addAll(dadosConfigRest.getMaquinas());

            this.checkUsarLeitorSerial.setChecked(dadosConfigRest.isLeitorAtivo());
            this.txtLeitorPorta.setValue(dadosConfigRest.getLeitorComPort());
            this.intLeitorBaudRate.setValue(dadosConfigRest.getLeitorBaudeRate());
            this.intLeitorDataBits.setValue(dadosConfigRest.getLeitorDataBits());
            this.intLeitorStopBits.setValue(dadosConfigRest.getLeitorStopBits());
            this.intLeitorParity.setValue(dadosConfigRest.getLeitorParity());

            // This call brings disabled, hidden and cleared states in line with the loaded values.
            // It may uncheck finalizar automaticamente when baixa automática is off.
            this.atualizarConfiguracoesArmado();

        } catch (Exception e) {

            // A missing configuration is logged at WARN only, with no exception details, and the
            // form stays usable with its defaults.
            log.atLevel(Level.WARN)
                    .log("Nenhuma configuração encontrada");
        }
    }

    /**
     * Builds the machine table and its add button. Each row edits a MaquinaConfig in place, so
     * changes reach the model without a separate apply step.
     */
    private void criarListaMaquinas() {

        Row rowTitulo = new Row();
        rowTitulo.setParent(this.rows);
        rowTitulo.appendChild(new Label("Máquinas"));

        this.listboxMaquinas = new Listbox();
        this.listboxMaquinas.setHeight("180px");
        // Setting the model makes the listbox render one item per MaquinaConfig through the
        // renderer below, and re-render as the model changes.
        this.listboxMaquinas.setModel(this.modelMaquinas);
        this.listboxMaquinas.setParent(rowTitulo);

        Listhead head = new Listhead();
        head.setParent(this.listboxMaquinas);

        new Listheader("ID").setParent(head);
        new Listheader("Nome").setParent(head);
        new Listheader("Qtd. Carretéis").setParent(head);
        new Listheader("Carretéis").setParent(head);
        new Listheader("").setParent(head);

        // The renderer runs again for each item the model reports as added or changed. The
        // listeners are set up on each new set of row widgets.
        this.listboxMaquinas.setItemRenderer((item, maquina, index) -> {
            MaquinaConfig maquinaConfig = (MaquinaConfig) maquina;

            item.setValue(maquinaConfig);

            Listcell c1 = new Listcell();
            // The ID is written back on blur as a Long. Clearing the box stores null, which
            // validarEMontarMaquinas later refuses.
            Intbox id = new Intbox(maquinaConfig.getIdRecurso().intValue());
            id.addEventListener(Events.ON_BLUR,
                    e -> maquinaConfig.setIdRecurso(id.getValue() == null ? null : id.getValue().longValue()));
            c1.appendChild(id);

            Listcell c2 = new Listcell();
            Textbox nome = new Textbox(maquinaConfig.getNome());
            nome.addEventListener(Events.ON_BLUR,
                    e -> maquinaConfig.setNome(nome.getValue()));
            c2.appendChild(nome);

            Listcell c3 = new Listcell();
            Intbox car = new Intbox(maquinaConfig.getnCarreteis());
            // The constraint rejects zero and negative counts in the browser. A valid value
            // written on blur calls setnCarreteis, which resizes the spool list right away.
            car.setConstraint("no negative,no zero");
            car.addEventListener(Events.ON_BLUR,
                    e -> maquinaConfig.setnCarreteis(car.getValue()));
            c3.appendChild(car);

            Listcell c4 = new Listcell();
            Button configurar = new Button("Configurar");
            configurar.addEventListener(Events.ON_CLICK,
                    e -> abrirConfiguracaoCarreteis(maquinaConfig));
            c4.appendChild(configurar);

            Listcell c5 = new Listcell();
            Button del = new Button("X");

            // Removal uses the model item this row was rendered for, so it deletes that machine
            // whatever its current position.
            del.addEventListener(Events.ON_CLICK,
                    e -> this.modelMaquinas.remove(maquina));

            c5.appendChild(del);

            item.appendChild(c1);
            item.appendChild(c2);
            item.appendChild(c3);
            item.appendChild(c4);
            item.appendChild(c5);
        });

        Row rowBotao = new Row();
        rowBotao.setParent(this.rows);

        Button add = new Button("Adicionar Máquina");
        // A new machine starts with ID 0, an empty name and one spool "C1" named "Carretel 1". The
        // ID and name must be edited, or save refuses it.
        add.addEventListener(Events.ON_CLICK,
                e -> this.modelMaquinas.add(new MaquinaConfig(0L, "", 1)));

        rowBotao.appendChild(new Label(""));
        rowBotao.appendChild(add);
    }

    /**
     * Opens a modal dialog to name one machine's spools. Edits go to copies, so Cancelar or the
     * close button leaves the machine untouched, and only Salvar writes them back.
     */
    private void abrirConfiguracaoCarreteis(MaquinaConfig maquinaConfig) {
        // The count can be null here when the count box was cleared and blurred, since
        // setnCarreteis stores null without resizing.
        if (maquinaConfig.getnCarreteis() == null || maquinaConfig.getnCarreteis() <= 0) {
            Messagebox.show("Informe uma quantidade válida de carretéis", "Configuração", Messagebox.OK, Messagebox.EXCLAMATION);
            return;
        }

        // Resizing first makes the dialog show exactly nCarreteis rows with codes C1 to Cn, even
        // if the list was out of step.
        maquinaConfig.ajustarQuantidadeCarreteis();

        // Copies are edited so that changes in the dialog do not touch the machine until Salvar
        // passes validation.
        List<CarretelConfig> carreteisEdicao = new ArrayList<>();
        for (CarretelConfig carretel : maquinaConfig.getCarreteis()) {
            carreteisEdicao.add(new CarretelConfig(carretel.getCodigo(), carretel.getNome()));
        }

        Window janela = new Window();
        janela.setTitle("Carretéis - " + maquinaConfig.getNome());
        janela.setBorder("normal");
        janela.setClosable(true);
        janela.setWidth("480px");
        // The dialog is attached to this window so doModal can show it. detach removes it again on
        // either button.
        janela.setParent(this);

        Grid gridCarreteis = new Grid();
        gridCarreteis.setHflex("1");
        gridCarreteis.setParent(janela);

        Columns colunas = new Columns();
        colunas.setParent(gridCarreteis);

        new Column("Código").setParent(colunas);
        new Column("Nome").setParent(colunas);

        Rows linhas = new Rows();
        linhas.setParent(gridCarreteis);

        for (CarretelConfig carretel : carreteisEdicao) {
            Row linha = new Row();
            linha.setParent(linhas);

            linha.appendChild(new Label(carretel.getCodigo()));

            // The name is written to the copy on each change event. The code label beside it stays
            // fixed, since codes follow position.
            Textbox nome = new Textbox(carretel.getNome());
            nome.setHflex("1");
            nome.addEventListener(Events.ON_CHANGE,
                    e -> carretel.setNome(nome.getValue()));
            linha.appendChild(nome);
        }

        Hlayout botoes = new Hlayout();
        botoes.setStyle("padding: 10px; justify-content: flex-end;");
        botoes.setParent(janela);

        Button cancelar = new Button("Cancelar");
        cancelar.addEventListener(Events.ON_CLICK,
                e -> janela.detach());
        cancelar.setParent(botoes);

        Button salvar = new Button("Salvar");
        // All names are checked before any is applied. One blank name keeps the dialog open and
        // leaves the machine unchanged.
        salvar.addEventListener(Events.ON_CLICK, e -> {
            for (CarretelConfig carretelVerificado : carreteisEdicao) {
                if (carretelVerificado.getNome() == null || carretelVerificado.getNome().isBlank()) {
                    Messagebox.show("Informe o nome de todos os carretéis", "Configuração", Messagebox.OK, Messagebox.EXCLAMATION);
                    return;
                }
            }

            // setCarreteis copies the list again, so the dialog's objects are not shared with the
            // machine after it closes.
            maquinaConfig.setCarreteis(carreteisEdicao);
            janela.detach();
        });
        salvar.setParent(botoes);

        janela.doModal();
    }

    /**
     * One machine entry: resource ID, name, spool count and spool list. The count setter and
     * constructors keep the list length equal to the count whenever the count is positive.
     */
    public static class MaquinaConfig {
        private Long idRecurso;
        private String nome;
        private Integer nCarreteis;
        private List<CarretelConfig> carreteis = new ArrayList<>();

        /**
         * Passing null spools makes the four-argument constructor generate default spools up to
         * the count.
         */
        public MaquinaConfig(Long idRecurso, String nome, Integer nCarreteis) {
            this(idRecurso, nome, nCarreteis, null);
        }

        public MaquinaConfig(Long idRecurso, String nome, Integer nCarreteis, List<CarretelConfig> carreteis) {
            this.idRecurso = idRecurso;
            this.nome = nome;
            // A null, zero or negative count becomes 1. Example: new MaquinaConfig(5L, "T1", 0)
            // starts with one spool "C1".
            this.nCarreteis = nCarreteis == null || nCarreteis <= 0 ? 1 : nCarreteis;
            // The given spools are copied one by one, then padded, trimmed and recoded to match
            // the count.
            this.setCarreteis(carreteis);
            this.ajustarQuantidadeCarreteis();
        }

        public Long getIdRecurso() {
            return idRecurso;
        }

        public void setIdRecurso(Long idRecurso) {
            this.idRecurso = idRecurso;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public Integer getnCarreteis() {
            return nCarreteis;
        }

        /**
         * Resizes the spool list to the new count straight away. A null or non-positive count is
         * stored as given and leaves the list unchanged.
         */
        public void setnCarreteis(Integer nCarreteis) {
            this.nCarreteis = nCarreteis;
            this.ajustarQuantidadeCarreteis();
        }

        public List<CarretelConfig> getCarreteis() {
            return carreteis;
        }

        /**
         * Replaces the list with fresh CarretelConfig copies. Later edits to the passed objects do
         * not reach this machine. A null argument gives an empty list.
         */
        public void setCarreteis(List<CarretelConfig> carreteis) {
            this.carreteis = new ArrayList<>();

            if (carreteis != null) {
                for (CarretelConfig carretel : carreteis) {
                    this.carreteis.add(new CarretelConfig(carretel.getCodigo(), carretel.getNome()));
                }
            }
        }

        /**
         * Makes the list length equal nCarreteis and renumbers codes by position. New spools get
         * default names, and the ones removed come off the end. Example: count 3 with spools [C1
         * "A"] becomes [C1 "A", C2 "Carretel 2", C3 "Carretel 3"]. Lowering the count to 1 then
         * keeps only C1 "A".
         */
        public void ajustarQuantidadeCarreteis() {
            if (this.nCarreteis == null || this.nCarreteis <= 0) {
                return;
            }

            // The number is taken from the current size before adding, so it follows on from the
            // spools already present.
            while (this.carreteis.size() < this.nCarreteis) {
                int numero = this.carreteis.size() + 1;
                this.carreteis.add(new CarretelConfig("C" + numero, "Carretel " + numero));
            }

            while (this.carreteis.size() > this.nCarreteis) {
                this.carreteis.remove(this.carreteis.size() - 1);
            }

            // Renumbering keeps codes as C1 to Cn in list order even when copied spools carried
            // other codes.
            for (int i = 0; i < this.carreteis.size(); i++) {
                this.carreteis.get(i).setCodigo("C" + (i + 1));
            }
        }
    }

    /**
     * One spool of a machine, with a positional code such as C2 and a name the user edits. Both
     * fields are mutable, so MaquinaConfig copies them to avoid sharing instances.
     */
    public static class CarretelConfig {
        private String codigo;
        private String nome;

        public CarretelConfig(String codigo, String nome) {
            this.codigo = codigo;
            this.nome = nome;
        }

        public String getCodigo() {
            return codigo;
        }

        public void setCodigo(String codigo) {
            this.codigo = codigo;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }
    }
}
