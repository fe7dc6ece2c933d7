/*
 * Toolbar of the main working screen, with buttons to register an event, synchronise labels with
 * the ERP, open the serial configuration popup and log out, plus a bold status label. A ZK timer
 * calls WebServiceRest.temInternet every ten seconds and stores the result in the static
 * temInternet flag. The toolbar switches between its offline and online looks only when that state
 * changes, tracked by offlineAtivo. While the event modal is open it takes over the scanner of the
 * root BVBSWindow, sending readings to the event type field, and one Runnable gives the scanner
 * back however the modal closes. Logout goes ahead only when the machine is not open today and no
 * operator is active.
 */
package br.com.norderex.view;

import br.com.norderex.dao.TipoEventoERPDAO;
import br.com.norderex.model.TipoEventoERP;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.service.EventoService;
import br.com.norderex.util.DevBVBSUtil;
import br.com.norderex.util.EtiquetaSync;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class DevBVBSToolbar extends Toolbar {

    private static final long serialVersionUID = 1132644157846375206L;

    private static final Logger logger = LogManager.getLogger(
        DevBVBSToolbar.class
    );

    private Button btnConfig = new Button();
    private Button btnSinc = new Button();
    private Button btnRegistrarEvento = new Button();
    private Button btnLogout = new Button("Sair do Sistema");

    /**
     * Created and started by iniciarMonitorInternet; pararMonitor stops it and sets it to null
     * during logout.
     */
    private Timer internetMonitor;
    /**
     * True while the offline look is applied, so the timer does not reapply a look that is already
     * shown.
     */
    private boolean offlineAtivo = false;

    private Label lblStatusInternet;
    private Hbox hbox;
    /**
     * Static, so every toolbar in the JVM shares one value: the result of whichever timer ticked
     * last.
     */
    public static boolean temInternet = true;

    public DevBVBSToolbar() {
        init();
    }

    private void init() {
        hbox = new Hbox();
        hbox.setWidth("100%");
        hbox.setAlign("start");
        hbox.setPack("end");

        // The order of appends sets the order in the box: status label first, then the buttons.
        initStatusInternetLabel(); // Indicador da internet (esquerda)

        initBotoes(); // Botões

        iniciarMonitorInternet(); // Timer

        appendChild(hbox);
    }

    private void initStatusInternetLabel() {
        lblStatusInternet = new Label();
        lblStatusInternet.setStyle(
            "font-weight:bold;font-size:14px;margin-right:15px;"
        );

        hbox.appendChild(lblStatusInternet);
    }

    /**
     * A red bar, a warning text and a disabled sync button mark the lost connection;
     * restaurarModoOnline undoes each of these.
     */
    private void ativarModoOffline() {
        offlineAtivo = true;

        setStyle(
            "background-color:#b71c1c;color:white;border-bottom:3px solid #7f0000;"
        );

        lblStatusInternet.setValue("⚠ SEM INTERNET");

        btnSinc.setDisabled(true);
        btnSinc.setTooltip("Sem internet");
    }

    /**
     * Once back online, a session without a "user" attribute is invalidated and redirected to
     * index.zul instead of having the toolbar restored.
     */
    private void restaurarModoOnline() {
        offlineAtivo = false;
        boolean temUsuario = Sessions.getCurrent().getAttribute("user") != null;

        if (!temUsuario) {
            Sessions.getCurrent().invalidate();
            Executions.sendRedirect("index.zul");
            return;
        }

        setStyle(null);
        lblStatusInternet.setValue("");

        btnSinc.setDisabled(false);
        btnSinc.setTooltip("Sincroniza etiquetas com ERP");
    }

    private void iniciarMonitorInternet() {
        internetMonitor = new Timer();
        // The delay is in milliseconds. With repeats on, onTimer fires every 10 seconds until the
        // timer is stopped.
        internetMonitor.setDelay(10000); // 10 segundos
        internetMonitor.setRepeats(true);

        internetMonitor.addEventListener("onTimer", evt -> {
            temInternet = WebServiceRest.temInternet();

            // Only transitions act. Offline while the offline look is already on, or online while
            // it is off, does nothing.
            if (!temInternet && !offlineAtivo) {
                ativarModoOffline();
            } else if (temInternet && offlineAtivo) {
                restaurarModoOnline();
            }
        });

        appendChild(internetMonitor);
        internetMonitor.start();
    }

    private void initBotoes() {
        btnRegistrarEvento.setIconSclass("z-icon-flag");
        btnRegistrarEvento.addEventListener("onClick", e ->
            abrirModalRegistroEvento(null)
        );
        hbox.appendChild(btnRegistrarEvento);

        btnSinc.setIconSclass("z-icon-sync");
        btnSinc.setTooltip("Sincroniza etiquetas com ERP");

        // Pending labels are sent before downloads are fetched, and both counts go into the
        // message. For example, 3 sent and 0 downloaded gives "Enviados ao ERP: 3 | Baixados do
        // ERP: 0". The finally block returns focus to the root even if a sync call throws.
        btnSinc.addEventListener("onClick", e -> {
            try {
                int qtdEnviados = EtiquetaSync.sincronizarPendentes();
                int qtdBaixados = EtiquetaSync.baixarPendentes();

                String msg =
                    (qtdEnviados == 0 && qtdBaixados == 0)
                        ? "Não há dados para sincronizar com o ERP"
                        : "Enviados ao ERP: " +
                        qtdEnviados +
                        " | Baixados do ERP: " +
                        qtdBaixados;

                Clients.showNotification(
                    msg,
                    "info",
                    this.getRoot(),
                    "top_left",
                    3000
                );

                ((HtmlBasedComponent) this.getRoot()).focus();
            } finally {
                ((HtmlBasedComponent) this.getRoot()).focus();
            }
        });

        hbox.appendChild(btnSinc);

        // One popup instance is built with the toolbar and reused. Each click opens it below the
        // button and then reloads the stored settings into its fields.
        ConfiguracaoComunicacaoPoup pop = new ConfiguracaoComunicacaoPoup();

        btnConfig.setImage("images/settings.png");
        btnConfig.addEventListener("onClick", e -> {
            pop.open(btnConfig, "after_start");
            pop.carregarConfiguracao();
        });
        hbox.appendChild(btnConfig);
        this.appendChild(pop);

        btnLogout.setStyle("background-color:red !important;");
        btnLogout.addEventListener("onClick", e -> {
            logout();
            ((HtmlBasedComponent) this.getRoot()).focus();
        });
        hbox.appendChild(btnLogout);
    }

    /**
     * Three cases are checked in order, using the machine read from the "maquina" session
     * attribute. If the machine is open today, a Yes/No dialog asks whether to close it, and that
     * path never ends the session. If the machine is closed but operators are active, the user is
     * only warned. Otherwise the timer is stopped, pending labels are sent, the session is
     * invalidated and the browser goes to index.zul.
     */
    private void logout() {
        try {
            ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute(
                "maquina"
            );
            Long maquinaId = maquina.getIdRecurso();

            // 1) Se a máquina estiver aberta hoje
            if (EventoService.maquinaAbertaHoje(maquinaId)) {
                // The answer is handled only in the listener. The return after this call ends the
                // current logout attempt whatever the user chooses.
                Messagebox.show(
                    "A máquina ainda está aberta.\nDeseja encerrar a máquina antes de sair?",
                    "Encerramento de Máquina",
                    Messagebox.YES | Messagebox.NO,
                    Messagebox.EXCLAMATION,
                    evt -> {
                        try {
                            if (!"onYes".equals(evt.getName())) {
                                return; // usuário não confirmou
                            }

                            ((HtmlBasedComponent) this.getRoot()).focus();

                            // Closing the machine needs at least one active operator. Even when it
                            // succeeds, the user is told to finish the operators and must log out
                            // again.
                            if (OperadorSession.get().temOperadorAtivo()) {
                                // Registra evento de MAQUINA_END
                                EventoService.registrar(
                                    TipoEvento.MAQUINA_END,
                                    null,
                                    "Encerramento no logout",
                                    null,
                                    null
                                );

                                Clients.showNotification(
                                    "Máquina encerrada. Agora finalize os operadores para sair.",
                                    Clients.NOTIFICATION_TYPE_INFO,
                                    this.getRoot(),
                                    "top_left",
                                    3000
                                );

                                return;
                            }

                            Clients.showNotification(
                                "Para encerrar a máquina é necessário ao menos um operador ativo.",
                                Clients.NOTIFICATION_TYPE_ERROR,
                                this.getRoot(),
                                "top_left",
                                4000
                            );
                        } finally {
                            ((HtmlBasedComponent) this.getRoot()).focus();
                        }
                    }
                );

                return;
            }

            // 2) Máquina fechada → ainda pode ter operadores abertos
            if (OperadorSession.get().temOperadorAtivo()) {
                Clients.showNotification(
                    "Finalize os operadores antes de sair.",
                    Clients.NOTIFICATION_TYPE_WARNING,
                    this.getRoot(),
                    "top_left",
                    4000
                );
                return;
            }
        } catch (Exception e) {
            logger.error("Erro inesperado", e);
        }

        // Stops and detaches the timer and sends any pending labels before the session is
        // invalidated.
        pararMonitor();
        EtiquetaSync.sincronizarPendentes();

        // 3) Se chegou aqui → OK, podemos sair
        Sessions.getCurrent().invalidate();
        Executions.sendRedirect("index.zul");
    }

    /**
     * The null check makes a second call harmless.
     */
    private void pararMonitor() {
        if (internetMonitor != null) {
            internetMonitor.stop();
            internetMonitor.detach();
            internetMonitor = null;
        }
    }

    /**
     * Returns false without opening anything when no operator is active, and true once the modal
     * is shown. A non-null tipoEventoInicial prefills the type and moves focus to the observation
     * field. The root component must be a BVBSWindow, because it is cast to set the scanner
     * interceptor.
     */
    public boolean abrirModalRegistroEvento(TipoEventoERP tipoEventoInicial) {
        if (!OperadorSession.get().temOperadorAtivo()) {
            Clients.showNotification(
                "Não há operador(es) ativo(s) para registrar um evento",
                Clients.NOTIFICATION_TYPE_WARNING,
                this.getRoot(),
                "top_left",
                3000
            );
            return false;
        }

        // Desinstala o scanner do BVBS enquanto o modal está aberto
        DevBVBSUtil.desinstalarScanner(this.getRoot());

        Window win = new Window("Registrar Evento", "normal", true);
        win.setClosable(true);
        win.setWidth("400px");
        win.setPosition("center");

        // Ao fechar o modal, reinstala o scanner do BVBS
        Runnable restaurarLeitura = () -> {
            ((BVBSWindow) this.getRoot()).scannerInterceptor = null;
            DevBVBSUtil.instalarScanner(this.getRoot());
            ((HtmlBasedComponent) this.getRoot()).focus();
        };

        // detach does not fire onClose, so the save and cancel buttons call restaurarLeitura
        // themselves; this listener covers the window's own close icon.
        win.addEventListener("onClose", evt -> restaurarLeitura.run());

        Vlayout layout = new Vlayout();
        layout.setSpacing("10px");
        layout.setHflex("1");
        layout.setStyle("padding:15px");

        Textbox txtIdEvento = new Textbox();
        txtIdEvento.setHflex("1");
        txtIdEvento.setConstraint("no empty");
        txtIdEvento.setPlaceholder("ID do tipo de evento");
        Label lblTipoEvento = new Label();
        lblTipoEvento.setStyle("font-weight:bold;color:#145a32;");

        ((BVBSWindow) this.getRoot()).scannerInterceptor = leitura ->
            preencherTipoEvento(leitura, txtIdEvento, lblTipoEvento);
        // A scanned reading and a typed value go through the same lookup. restaurarLeitura clears
        // the interceptor set just above when the modal closes.
        txtIdEvento.addEventListener("onChange", e ->
            preencherTipoEvento(txtIdEvento.getValue(), txtIdEvento, lblTipoEvento)
        );
        if (tipoEventoInicial != null) {
            preencherTipoEvento(tipoEventoInicial, txtIdEvento, lblTipoEvento);
        }

        Textbox txtObs = new Textbox();
        txtObs.setHflex("1");
        txtObs.setMultiline(true);
        txtObs.setRows(4);
        txtObs.setPlaceholder("Observações");

        Button btnSalvar = new Button("Salvar");

        btnSalvar.addEventListener("onClick", e -> {
            try {
                // The type is looked up again from the field text at save time, so a typed value
                // that never resolved must still match an active type.
                TipoEventoERP tipoEvento = buscarTipoEventoAtivo(txtIdEvento.getValue());
                if (tipoEvento == null) {
                    Clients.showNotification(
                        "Tipo de evento não encontrado ou inativo",
                        Clients.NOTIFICATION_TYPE_WARNING,
                        win,
                        "top_left",
                        3000
                    );
                    return;
                }

                // isBlank counts whitespace as empty, so an observation made only of spaces is
                // rejected for types that require one.
                if (
                    tipoEvento.isExigeObservacao() &&
                        (txtObs.getValue() == null || txtObs.getValue().isBlank())
                ) {
                    Clients.showNotification(
                        "Este tipo de evento exige uma observação",
                        Clients.NOTIFICATION_TYPE_WARNING,
                        win,
                        "top_left",
                        3000
                    );
                    txtObs.focus();
                    return;
                }

                EventoService.registrarEventoDinamico(
                    tipoEvento,
                    txtObs.getValue()
                );

                // Detaches the modal, gives the scanner back, then lets a BVBSWindow root recheck
                // its mandatory-event lock now that an event exists.
                win.detach();
                restaurarLeitura.run(); // ✅ libera o scanner

                Component rootComponent = this.getRoot();
                if (rootComponent instanceof BVBSWindow bvbsWindow) {
                    bvbsWindow.atualizarBloqueioEventoObrigatorio();
                }
            } catch (Exception ex) {
                // On failure the modal stays open, so the user can correct and save again.
                logger.error("Falha ao registrar evento", ex);
                Clients.showNotification(
                    "Falha ao registrar evento: " + ex.getMessage(),
                    Clients.NOTIFICATION_TYPE_ERROR,
                    win,
                    "top_left",
                    4000
                );
            }
        });

        Button btnCancelar = new Button("Cancelar");
        btnCancelar.addEventListener("onClick", e -> {
            win.detach();
            restaurarLeitura.run();
        });

        layout.appendChild(new Label("Tipo de Evento"));
        layout.appendChild(txtIdEvento);
        layout.appendChild(lblTipoEvento);
        layout.appendChild(new Label("Observação"));
        layout.appendChild(txtObs);

        Hbox hbox = new Hbox();
        hbox.appendChild(btnSalvar);
        hbox.appendChild(btnCancelar);

        layout.appendChild(hbox);
        win.appendChild(layout);
        win.setParent(this.getRoot());
        win.doModal();
        // Focus goes to the field the user still has to fill: the type when none was given,
        // otherwise the observation.
        if (tipoEventoInicial == null) {
            txtIdEvento.focus();
        } else {
            txtObs.focus();
        }
        return true;
    }

    /**
     * Looks the reading up and, when it matches an active type, shows that type's id and name.
     * Otherwise it keeps the trimmed text and clears the name; for example, " 12 " with no active
     * type 12 leaves "12" in the field and an empty label.
     */
    private void preencherTipoEvento(
        String leitura,
        Textbox txtIdEvento,
        Label lblTipoEvento
    ) {
        TipoEventoERP tipoEvento = buscarTipoEventoAtivo(leitura);
        if (tipoEvento == null) {
            txtIdEvento.setValue(leitura == null ? "" : leitura.trim());
            lblTipoEvento.setValue("");
            return;
        }

        preencherTipoEvento(tipoEvento, txtIdEvento, lblTipoEvento);
    }

    /**
     * Writes the type's own id back into the field, so a reading like "007" that matches is shown
     * as "7".
     */
    private void preencherTipoEvento(
        TipoEventoERP tipoEvento,
        Textbox txtIdEvento,
        Label lblTipoEvento
    ) {
        txtIdEvento.setValue(String.valueOf(tipoEvento.getId()));
        lblTipoEvento.setValue(tipoEvento.getNome());
    }

    /**
     * Null, blank or non-numeric readings return null without a database lookup. For example, "A1"
     * fails Long.valueOf and gives null, while " 15 " is trimmed and looked up as 15. A number
     * beyond the long range also throws NumberFormatException and gives null.
     */
    private TipoEventoERP buscarTipoEventoAtivo(String leitura) {
        if (leitura == null || leitura.isBlank()) {
            return null;
        }

        try {
            return new TipoEventoERPDAO().findAtivoPorId(Long.valueOf(leitura.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
