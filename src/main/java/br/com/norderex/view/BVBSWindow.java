/*
 * Builds the main tabbed client window and routes every barcode or serial reading to the right
 * handler. The constructor redirects to index.zul when the session has neither a user nor the
 * OFFLINE flag; otherwise initUI chooses the input source. With the serial reader enabled in the
 * configuration, SerialLeitorThread delivers readings through a desktop event queue. Otherwise,
 * injected JavaScript buffers keystrokes and sends onScannerRead. Both paths end in
 * encaminharParaAbaAtiva, which tries the mandatory-event lock, the interceptor, operator badges,
 * event-type codes and then the selected tab's view, in that order.
 */
package br.com.norderex.view;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.controller.LeituraBVBSController;
import br.com.norderex.dao.TipoEventoERPDAO;
import br.com.norderex.model.Evento;
import br.com.norderex.model.Operador;
import br.com.norderex.model.TipoEventoERP;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.service.EventoService;
import br.com.norderex.service.OperadorService;
import br.com.norderex.util.OperadorContext;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.SerialLeitorThread;
import br.com.norderex.util.TipoEvento;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Style;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Window;

public class BVBSWindow extends Window implements EventListener<Event> {

	/**
	 * Pairs a tab title with the view class that initUI instantiates by reflection through its
	 * no-argument constructor. The titles Leitura BVBS and Trefilação also trigger visibility
	 * rules.
	 */
	public static class AbaDef {
		private final String titulo;
		private final Class<? extends Component> viewClass;

		public AbaDef(String titulo, Class<? extends Component> viewClass) {
			this.titulo = titulo;
			this.viewClass = viewClass;
		}

		public String getTitulo() {
			return titulo;
		}

		public Class<? extends Component> getViewClass() {
			return viewClass;
		}
	}

	private static final long serialVersionUID = 1L;

	private final Tabbox tabbox = new Tabbox();

	/**
	 * Opens the registration modal for event types that need a note; tentarAbrirRegistroEvento
	 * declines event codes while it is null.
	 */
	private DevBVBSToolbar toolbar;

	/**
	 * Holds the lock mask currently shown, or null. mostrarMascaraBloqueio replaces it and
	 * removerMascaraBloqueio clears it, so at most one overlay is attached.
	 */
	private Div bloqueioEventoOverlay;

	/**
	 * Operator badge format: OP_ followed by digits, in any case. The digits become the user id,
	 * so op_42 gives 42.
	 */
	private static final Pattern PADRAO_OPERADOR = Pattern.compile("^OP_(\\d+)$", Pattern.CASE_INSENSITIVE);
	
	private static final String FILA_EVENTO_LEITOR = "filaEventoLeitor";

	/**
	 * Desktop-scoped queue, created if absent. The serial thread is given the same queue name, and
	 * initUI subscribes here.
	 */
	private EventQueue<Event> queue = EventQueues.lookup(FILA_EVENTO_LEITOR, EventQueues.DESKTOP, true);

	/**
	 * The queue subscriber handles only events with this name and ignores any other.
	 */
	public static String EVENTO_LEITURA_SERIAL = "EventLeituraSerial";
	
	/**
	 * Created on the first startSerialThread call and reused on later calls.
	 */
	private SerialLeitorThread threadLeitorSerial = null;	

	/**
	 * While set, every reading of this window is handed to this consumer and no other routing
	 * happens, except when the mandatory-event lock consumes it first.
	 */
	public Consumer<String> scannerInterceptor;

	public static Logger logger = LogManager.getLogger(BVBSWindow.class);

	/**
	 * Each entry becomes one tab and panel, in this order.
	 */
	static List<AbaDef> abasPadrao = List.of(new AbaDef("Leitura BVBS", LeituraBVBSView.class),
			new AbaDef("Trefilação", TrefilacaoView.class), new AbaDef("Operador(es) Ativo(s)", OperadorView.class),
			new AbaDef("Eventos", EventoView.class), new AbaDef("Gestão Etiqueta Mestre", GestaoEtiquetaMestreView.class),
			new AbaDef("Histórico de Leituras", HistoricoLeituraView.class));

	public BVBSWindow() {
		Session session = Sessions.getCurrent();

		Boolean offline = (Boolean) Sessions.getCurrent().getAttribute("OFFLINE");
		boolean isOffline = Boolean.TRUE.equals(offline);

		boolean hasSession = session != null && (session == null || session.getAttribute("user") != null);

		if (!hasSession && !isOffline) {
			Executions.sendRedirect("index.zul");
			return;
		}		

		initUI();
	}

	private void initUI() {

		ConfigController.DadosConfigRest dadosConfig = null;

		try {
			dadosConfig = ConfigController.getConfiguration();
		} catch (Exception e) {
			logger.error("Erro inesperado", e);
		}

		if (dadosConfig != null && dadosConfig.isLeitorAtivo()) {

			// Server push is enabled before the reader thread starts, so events published from
			// that background thread can update this desktop.
			Executions.getCurrent().getDesktop().enableServerPush(true);

			queue.subscribe(new EventListener<Event>() {
				@Override
				public void onEvent(Event event) throws Exception {
					if (event.getName().equals(EVENTO_LEITURA_SERIAL)) {
						// Queue events with null data are dropped and never routed.
						if (event.getData() != null) {
							encaminharParaAbaAtiva((String) event.getData());
						}
					}
				}
			});

			startSerialThread();
		} else {
			// Keyboard-wedge mode: the browser script installed on onCreate sends onScannerRead,
			// which the listener below handles.
			addEventListener("onCreate", e -> instalarScannerGlobal());

			// LISTENER DO SCANNER GLOBAL
			EventListener<Event> scanner = event -> {
				String leitura = (String) event.getData();
				logger.warn("[SERVER] Scanner GLOBAL recebido: " + leitura);
				encaminharParaAbaAtiva(leitura);
			};

			// REGISTRA O SCANNER GLOBAL
			Sessions.getCurrent().setAttribute("scanner", scanner);
			// Besides being kept in the session under "scanner", the same listener is registered
			// on this window.
			this.addEventListener("onScannerRead", scanner);
		}

		Style style = new Style("css/style.css");
		style.setParent(this);

		setWidth("100%");
		setHeight("100%");
		setTitle("Dev&Co BVBS Client");

		toolbar = new DevBVBSToolbar();
		toolbar.setHeight("40px");
		appendChild(toolbar);

		// ===== TABBOX PRINCIPAL =====
		tabbox.setHflex("1");
		tabbox.setVflex("1");

		Tabs tabs = new Tabs();
		tabs.setHflex("1");
		tabs.setVflex("1");

		Tabpanels panels = new Tabpanels();
		panels.setHflex("1");
		panels.setVflex("1");

		tabbox.appendChild(tabs);
		tabbox.appendChild(panels);		 

		for (AbaDef aba : abasPadrao) {
			Tab tab = new Tab();
			tab.setLabel(aba.getTitulo());
			tabs.appendChild(tab);

			Tabpanel panel = new Tabpanel();
			panel.setHflex("1");
			panel.setVflex("1");
			panels.appendChild(panel);

			// Trefilação and Leitura BVBS exclude each other: modoTrefilacao shows the first and
			// hides the second. With no configuration, both are hidden.
			if("Trefilação".equals(aba.getTitulo())) {
				boolean visivel = dadosConfig != null && dadosConfig.isModoTrefilacao();
				tab.setVisible(visivel);
				panel.setVisible(visivel);
				// Scans go to the selected panel, so the visible Trefilação tab is the selected one.
				if (visivel) tab.setSelected(true);
			}

			if("Leitura BVBS".equals(aba.getTitulo())) {
				boolean visivel = dadosConfig != null && !dadosConfig.isModoTrefilacao();
				tab.setVisible(visivel);
				panel.setVisible(visivel);
			}
			
			try {
				// Each view is built by reflection. A failure puts an error label in that panel
				// instead of stopping the remaining tabs.
				Component view = aba.getViewClass().getDeclaredConstructor().newInstance();
				view.setParent(panel);

				// These three views reload their data each time their tab is selected.
				if (view instanceof OperadorView operadorView) {
					tab.addEventListener(Events.ON_SELECT, e -> operadorView.atualizarLista());
				} else if (view instanceof EventoView eventoView) {
					tab.addEventListener(Events.ON_SELECT, e -> eventoView.carregar());
				} else if (view instanceof GestaoEtiquetaMestreView mestreView) {
					tab.addEventListener(Events.ON_SELECT, e -> mestreView.carregarMestreDoContexto());
				}
			} catch (Exception e) {
				panel.appendChild(new Label("Erro ao carregar aba: " + aba.getTitulo()));
			}
		}

		appendChild(tabbox);
		// Runs once after the tabs exist, so an event still open at startup shows its lock
		// immediately.
		atualizarBloqueioEventoObrigatorio();
	}

	@Override
	public void onEvent(Event event) throws Exception {	
	}

	@Override
	public void focus() {
		((HtmlBasedComponent) tabbox.getSelectedPanel().getFirstChild()).focus();
	}

	private void instalarScannerGlobal() {
		// The _scannerGlobalAtivo flag prevents a second keydown listener on the same page.
		// Single-character keys build the buffer. Enter sends the buffer as onScannerRead and
		// clears it, but sends nothing when the buffer is empty. Ctrl+Shift+V sends the trimmed
		// clipboard text instead. Example: keys 1, 2, 3, Enter send "123".
		Clients.evalJavaScript("window.iniciarScannerBVBS = function() {" + "  if (window._scannerGlobalAtivo) {"
				+ "    console.log('[SCANNER] Já ativo');" + "    return;" + "  }" + "  window._scannerGlobalAtivo = true;"
				+ "  var buffer = '';" + "  console.log('[SCANNER] Scanner GLOBAL inicializado');"
				+ "  document.addEventListener('keydown', async function(e) {" + "    console.log('[SCANNER] Key:', e.key);"
				+ "    if (e.ctrlKey && e.shiftKey && e.key.toLowerCase() === 'v') {"
				+ "      try {"
				+ "        const texto = await navigator.clipboard.readText();"
				+ "        console.log('[SCANNER] Ctrl+Shift+V | clipboard:', texto);"
				+ "        if (texto && texto.trim().length > 0) {"
				+ "          zAu.send(new zk.Event(null, 'onScannerRead', texto.trim()));"
				+ "        }"
				+ "      } catch (err) {"
				+ "        console.error('[SCANNER] Erro ao ler clipboard:', err);"
				+ "      }"
				+ "      return;"
				+ "    }"
				+ "    if (e.key === 'Enter') {" + "      console.log('[SCANNER] ENTER | buffer:', buffer);"
				+ "      if (buffer.length > 0) {" + "        console.log('[SCANNER] Enviando evento GLOBAL onScannerRead');"
				+ "        zAu.send(new zk.Event(null, 'onScannerRead', buffer));" + "        buffer = '';" + "      }"
				+ "      return;" + "    }" + "    if (e.key && e.key.length === 1) {" + "      buffer += e.key;"
				+ "      console.log('[SCANNER] Buffer:', buffer);" + "    }" + "  });" + "}; "
				+ "iniciarScannerBVBS();");
	}

	public void startSerialThread() {

		// Repeat calls reuse the same runnable but start a new Thread each time, and they publish
		// the runnable in the session as ActiveThread.
		if (threadLeitorSerial == null) {
			threadLeitorSerial = new SerialLeitorThread(Executions.getCurrent(), FILA_EVENTO_LEITOR);
		}

		Thread thread = new Thread(threadLeitorSerial);
		thread.start();

		Sessions.getCurrent().setAttribute("ActiveThread", threadLeitorSerial);
	}

	/**
	 * The order matters. An open mandatory event consumes every reading first, then the
	 * interceptor, then operator badges, then numeric event codes; only what is left reaches the
	 * selected view.
	 */
	private void encaminharParaAbaAtiva(String leitura) throws Exception {
		try {
			if (processarBloqueioEventoObrigatorio(leitura)) {
				return;
			}

			if (scannerInterceptor != null) {
				// captura a leitura para o popup e não executa mais nada
				scannerInterceptor.accept(leitura);
				return;
			}

			// The view is read before the badge branch, so the operator and event views can
			// refresh after a toggle.
			Component view = tabbox.getSelectedPanel().getFirstChild();			

			Matcher mop = PADRAO_OPERADOR.matcher(leitura);
			if (mop.matches()) {
				Long adUserId = Long.valueOf(mop.group(1));

				OperadorContext ctx = OperadorSession.get();
				Operador operador = null;
				
				try {
					// When offline or when the lookup fails, the operator is built from the id
					// alone, so the toggle still works and the name shown falls back to the id.
					if(WebServiceRest.temInternet()) {
						try {
							operador = OperadorService.getOperador(adUserId);
						} catch (Exception e) {
							logger.error("Erro inesperado", e);
						}						
					}
					if(operador == null) operador = new Operador(adUserId, null);

					// The toggle result decides both the message and the recorded event: true
					// records OPERADOR_ENTRA, false records OPERADOR_SAI.
					boolean entrou = ctx.toggle(operador);

					String nome = (operador.getNome() != null && !operador.getNome().isBlank()) ? operador.getNome()
							: String.valueOf(operador.getId());

					Clients.showNotification(
							entrou ? "Operador " + nome + " ENTROU na produção" : "Operador " + nome + " SAIU da produção",
							"info", this, "top_left", 2500);

					EventoService.registrarOperadorManual(
							entrou ? TipoEvento.OPERADOR_ENTRA : TipoEvento.OPERADOR_SAI,
							operador, null
							);

					if (view instanceof OperadorView ov) 
						ov.atualizarLista();
					if (view instanceof EventoView eventoView)
						eventoView.carregar();

					return;
				} catch (Exception e) {
					// A failed badge does not return. The same reading then goes through
					// event-code parsing, which rejects OP_ text as non-numeric, and on to the
					// selected view.
					Clients.showNotification("Falha ao identificar operador", "error", this.getRoot(), "top_left", 3000);
				}
			}

			if (tentarAbrirRegistroEvento(leitura)) {
				return;
			}

			// Each panel holds one view, so at most one of these checks matches.
			if (view instanceof LeituraBVBSView lv) {
				lv.processarLeituraGlobal(leitura);
			}

			if (view instanceof TrefilacaoView lv) {
				lv.processarLeituraGlobal(leitura);
			}

			if(view instanceof GestaoEtiquetaMestreView gestaoMestreView) {
				gestaoMestreView.processarLeituraGlobal(leitura);
			}

		} finally {
			// Focus returns to the root only when no interceptor is capturing readings, so a
			// capturing popup keeps its focus.
			if (scannerInterceptor == null) {
				((HtmlBasedComponent) this.getRoot()).focus();
			}
		}
	}

	private boolean tentarAbrirRegistroEvento(String leitura) {
		// Readings with an etiqueta prefix are never treated as event codes.
		if (leitura == null || leitura.isBlank() || LeituraBVBSController.EtiquetaParser.possuiPrefixoEtiqueta(leitura)) {
			return false;
		}

		try {
			// Only a whole number after trimming counts as an event code. " 17 " looks up active
			// type 17, while "17A" returns false and goes on to the view.
			Long tipoEventoId = Long.valueOf(leitura.trim());
			TipoEventoERP tipoEvento = new TipoEventoERPDAO().findAtivoPorId(tipoEventoId);
			// An unknown or inactive type returns false, so the reading still reaches the selected
			// view.
			if (tipoEvento == null || toolbar == null) {
				return false;
			}

			// Types that require a note open the toolbar modal. Other types are recorded at once
			// with an empty note, and the lock is refreshed so a newly open mandatory event shows
			// its mask.
			if (tipoEvento.isExigeObservacao()) {
				toolbar.abrirModalRegistroEvento(tipoEvento);
			} else {
				EventoService.registrarEventoDinamico(tipoEvento, "");
				atualizarBloqueioEventoObrigatorio();
				Clients.showNotification("Evento " + tipoEvento.getNome() + " registrado", "info", this.getRoot(),
						"top_left", 2500);
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		} catch (IllegalStateException | IllegalArgumentException e) {
			Clients.showNotification(e.getMessage(), "warning", this.getRoot(), "top_left", 3500);
			return true;
		} catch (Exception e) {
			logger.error("Falha ao verificar leitura como tipo de evento", e);
			Clients.showNotification("Falha ao consultar os tipos de evento locais", "error", this.getRoot(), "top_left", 3000);
			return true;
		}
	}

	/**
	 * Returns true whenever a mandatory event is open, whatever was read, so nothing else handles
	 * readings during a lock. Only the open event's own type id finalizes it: reading 12 while
	 * type 12 is open does so. If the open event cannot be looked up, the method returns false and
	 * does not lock.
	 */
	private boolean processarBloqueioEventoObrigatorio(String leitura) {
		Evento eventoAberto;
		try {
			eventoAberto = EventoService.buscarEventoObrigatorioAberto();
		} catch (Exception e) {
			logger.error("Falha ao consultar evento obrigatório em aberto", e);
			return false;
		}

		if (eventoAberto == null) {
			removerMascaraBloqueio();
			return false;
		}

		mostrarMascaraBloqueio(eventoAberto);

		// tipoLido stays null for blank or non-numeric readings, so these never match tipoAberto.
		Long tipoAberto = EventoService.getTipoEventoIdDinamico(eventoAberto);
		Long tipoLido = null;
		try {
			if (leitura != null && !leitura.isBlank()) {
				tipoLido = Long.valueOf(leitura.trim());
			}
		} catch (NumberFormatException ignored) {
		}

		if (tipoAberto != null && tipoAberto.equals(tipoLido)) {
			try {
				// The mask is removed only after finalization succeeds. On error the overlay
				// stays, and the reading is still consumed.
				EventoService.finalizarEventoObrigatorio(tipoAberto);
				removerMascaraBloqueio();
				TipoEventoERP tipo = new TipoEventoERPDAO().findPorId(tipoAberto);
				String nome = tipo != null ? tipo.getNome() : String.valueOf(tipoAberto);
				Clients.showNotification("Evento " + nome + " finalizado. Máquina liberada.", "info", this.getRoot(),
						"top_left", 3000);
			} catch (Exception e) {
				logger.error("Falha ao finalizar evento obrigatório", e);
				Clients.showNotification("Falha ao finalizar o evento obrigatório: " + e.getMessage(), "error",
						this.getRoot(), "top_left", 4000);
			}
			return true;
		}

		Clients.showNotification("A máquina está bloqueada. Bipe novamente o evento " + tipoAberto
				+ " para finalizá-lo.", "warning", this.getRoot(), "top_left", 3500);
		return true;
	}

	/**
	 * Lookup errors are only logged, leaving whichever mask is currently shown.
	 */
	public void atualizarBloqueioEventoObrigatorio() {
		try {
			Evento eventoAberto = EventoService.buscarEventoObrigatorioAberto();
			if (eventoAberto == null) {
				removerMascaraBloqueio();
			} else {
				mostrarMascaraBloqueio(eventoAberto);
			}
		} catch (Exception e) {
			logger.error("Falha ao atualizar bloqueio visual do evento obrigatório", e);
		}
	}

	private void mostrarMascaraBloqueio(Evento eventoAberto) {
		// Without a stored name, the label falls back to "Evento" plus the id.
		Long tipoEventoId = EventoService.getTipoEventoIdDinamico(eventoAberto);
		TipoEventoERP tipoEvento = new TipoEventoERPDAO().findPorId(tipoEventoId);
		String nome = tipoEvento != null && tipoEvento.getNome() != null ? tipoEvento.getNome()
				: "Evento " + tipoEventoId;

		// Any earlier overlay is removed first, so repeated calls replace the mask instead of
		// stacking new ones.
		removerMascaraBloqueio();

		bloqueioEventoOverlay = new Div();
		// The fixed, full-viewport layer with a high z-index covers the page and blocks clicks,
		// while keydown-based scanner readings still arrive.
		bloqueioEventoOverlay
				.setStyle("position:fixed;left:0;top:0;width:100vw;height:100vh;background:rgba(70,70,70,0.82);"
						+ "z-index:99999;display:flex;align-items:center;justify-content:center;text-align:center;");

		Div aviso = new Div();
		aviso.setStyle("background:#ffffff;border-radius:10px;padding:28px 36px;max-width:620px;"
				+ "box-shadow:0 8px 30px rgba(0,0,0,.35);");

		Label titulo = new Label("OPERAÇÃO BLOQUEADA");
		titulo.setStyle("display:block;font-size:26px;font-weight:bold;margin-bottom:14px;color:#333;");

		Label evento = new Label(nome + " (" + tipoEventoId + ")");
		evento.setStyle("display:block;font-size:20px;font-weight:bold;margin-bottom:12px;color:#555;");

		Label instrucao = new Label("Este evento exige finalização. Bipe novamente o código " + tipoEventoId
				+ " para liberar a operação da máquina.");
		instrucao.setStyle("display:block;font-size:17px;line-height:1.45;color:#555;");

		aviso.appendChild(titulo);
		aviso.appendChild(evento);
		aviso.appendChild(instrucao);
		bloqueioEventoOverlay.appendChild(aviso);
		appendChild(bloqueioEventoOverlay);
	}

	private void removerMascaraBloqueio() {
		// Does nothing when no mask is shown, so it can be called freely before showing or after
		// finalizing.
		if (bloqueioEventoOverlay != null) {
			bloqueioEventoOverlay.detach();
			bloqueioEventoOverlay = null;
		}
	}
}
