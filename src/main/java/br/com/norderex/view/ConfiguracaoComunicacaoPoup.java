/*
 * Popup that edits the serial link settings, the machine model, the mandrel diameter and the
 * checksum option, with extra buttons that open the machine command file and the application log.
 * Values are read from Configuracao.getConfiguracaoSerial into the combobox, spinner and checkbox
 * fields. They are edited in a four-column grid and written back in one call to
 * Configuracao.salvarConfiguracaoSerial. From the log viewer the log file can also be emptied and
 * the Log4j configuration reloaded. carregarConfiguracao can be called again after construction to
 * refresh the fields from the stored settings.
 */
package br.com.norderex.view;

import br.com.norderex.util.Configuracao;

import jssc.SerialPortList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.util.Notification;
import org.zkoss.zul.Button;
import org.zkoss.zul.Cell;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Spinner;
import org.zkoss.zul.Style;

public class ConfiguracaoComunicacaoPoup extends Popup {

    private static final Logger log = LogManager.getLogger(
        ConfiguracaoComunicacaoPoup.class
    );

    private static final long serialVersionUID = 1967144116697724291L;

    /**
     * These fields are created with the popup and kept for its lifetime, so carregarConfiguracao
     * and the save handler read and write the same instances.
     */
    Combobox cbPortaSerial = new Combobox();
    Combobox cbBaudingRate = new Combobox();
    Combobox cbDataBits = new Combobox();
    Combobox cbStopBits = new Combobox();
    Combobox cbParidade = new Combobox();
    Combobox modelo = new Combobox();

    Spinner diametroMandrino = new Spinner();
    Checkbox recalcCheckSum = new Checkbox("Recalcular checksum");

    /**
     * Copies the stored settings into the fields before init builds the grid; DevBVBSToolbar calls
     * carregarConfiguracao again each time it opens the popup.
     */
    public ConfiguracaoComunicacaoPoup() {
        carregarConfiguracao();
        init();
    }

    /**
     * When getConfiguracaoSerial returns null, every field is left untouched.
     */
    public void carregarConfiguracao() {
        Configuracao config = Configuracao.getConfiguracaoSerial();
        if (config != null) {
            cbPortaSerial.setValue(config.getPortaSerial());
            cbBaudingRate.setValue(config.getBaudingRate());
            cbDataBits.setValue(config.getDataBits());
            cbStopBits.setValue(config.getStopBits());
            cbParidade.setValue(config.getParidade());
            modelo.setValue(config.getModelo());
            recalcCheckSum.setChecked(config.isRecalcularCheckSum());
            diametroMandrino.setValue(config.getDiametroMandrino());
        }
    }

    private void init() {
        this.setWidth("70%");

        // ===== LINK ÚNICO PARA O CSS =====
        Style style = new Style();
        style.setSrc("css/style.css");
        this.appendChild(style);

        // ===== CLASSE RAIZ =====
        this.setSclass("serial-popup");

        // The four columns match the label, field, label, field layout that row4 builds for every
        // settings row.
        Grid grid = new Grid();
        grid.setWidth("100%");

        Columns cols = new Columns();
        cols.appendChild(new Column());
        cols.appendChild(new Column());
        cols.appendChild(new Column());
        cols.appendChild(new Column());
        grid.appendChild(cols);

        Rows rows = new Rows();
        grid.appendChild(rows);

        // The port list is read only here, when the popup is built, so a port connected later
        // appears only in a newly created popup.
        addItens(cbPortaSerial, SerialPortList.getPortNames());
        addItens(cbBaudingRate, "9600", "19200", "38400", "57600", "115200");
        addItens(cbDataBits, "5", "6", "7", "8");
        addItens(cbStopBits, "1", "1.5", "2");
        // The three parity codes are listed in this order, and addItens preselects the first one,
        // "0".
        addItens(cbParidade, "0", "2", "1");

        // Unlike the other comboboxes, modelo is filled here and not through addItens, so no item
        // is preselected and the value set by carregarConfiguracao is kept. The save handler reads
        // modelo.getValue(), which is the combobox text, so a label such as "PADRÃO" is saved, not
        // the item value "P".
        Comboitem padrao = new Comboitem("PADRÃO");
        padrao.setValue("P");

        Comboitem schnell = new Comboitem("SCHNELL");
        schnell.setValue("S");

        Comboitem mep = new Comboitem("MEP");
        mep.setValue("M");

        Comboitem mep2 = new Comboitem("MEP 2");
        mep2.setValue("M2");

        Comboitem wrpg = new Comboitem("WRPG");
        wrpg.setValue("W");

        modelo.appendChild(padrao);
        modelo.appendChild(schnell);
        modelo.appendChild(mep);
        modelo.appendChild(mep2);
        modelo.appendChild(wrpg);

        // Read-only with "no empty", so the model can only come from the five items above.
        modelo.setConstraint("no empty");
        modelo.setReadonly(true);

        rows.appendChild(row4("Porta Serial:", cbPortaSerial, "Bauding Rate:", cbBaudingRate));
        rows.appendChild(row4("Data Bits:", cbDataBits, "Stop Bits:", cbStopBits));
        rows.appendChild(row4("Paridade:", cbParidade, "Modelo:", modelo));

        // The empty label keeps the checkbox in the fourth column.
        rows.appendChild(row4("Diâmetro Mandril", diametroMandrino, "", recalcCheckSum));

        Button salvar = new Button("Salvar");

        // All eight values are passed in one call. A notification appears only when
        // salvarConfiguracaoSerial returns true; a false result shows nothing.
        salvar.addEventListener(
            "onClick",
            e -> {
                if (
                    Configuracao.salvarConfiguracaoSerial(
                        cbPortaSerial.getValue(),
                        cbBaudingRate.getValue(),
                        cbDataBits.getValue(),
                        cbStopBits.getValue(),
                        cbParidade.getValue(),
                        modelo.getValue(),
                        recalcCheckSum.isChecked(),
                        diametroMandrino.getValue()
                    )
                ) {
                    Notification.show(
                        "Configurações salvas",
                        "info",
                        this.getRoot(),
                        "top_left",
                        3000
                    );
                }
            }
        );

        Button arquivoConfig = new Button();
        arquivoConfig.setImage("images/document.png");
        arquivoConfig.addEventListener("onClick", e -> {
            try {
                // getRealPath maps a path inside the deployed web application to a file system
                // path. The log button instead uses a path relative to the process working
                // directory.
                String filePath =
                    Executions
                        .getCurrent()
                        .getDesktop()
                        .getWebApp()
                        .getRealPath("/config/comandosmep.properties");
                // Passing null as the last argument opens the viewer without an extra action
                // button.
                ModalLog.abrir(
                    "Arquivo de Configuração Máquina",
                    filePath,
                    this.getRoot(),
                    null
                );
            } catch (Exception ex) {
                log.error("Falha ao abrir arquivo de configuração", ex);
            }
        });

        Button logBtn = new Button();
        logBtn.setImage("images/error.png");

        logBtn.addEventListener("onClick", e -> {
            try {
                String filePath = "logs/application.log";

                // Extra action button handed to ModalLog, used only in the log viewer.
                Button cleanLog = new Button("Limpar LOG");

                cleanLog.addEventListener("onClick", ev -> {
                    limparLog();

                    Button btn = (Button) ev.getTarget();
                    // Closing works only if ModalLog places this button exactly two levels below
                    // the component to remove.
                    btn.getParent().getParent().detach(); // fecha o modal
                });

                ModalLog.abrir(
                    "Log Aplicação",
                    filePath,
                    this.getRoot(),
                    cleanLog
                );
            } catch (Exception ex) {
                log.error("Falha ao abrir log", ex);
            }
        });

        Hbox opcoes = new Hbox();
        opcoes.setPack("end");
        opcoes.setHflex("1");

        opcoes.appendChild(salvar);
        opcoes.appendChild(arquivoConfig);
        opcoes.appendChild(logBtn);

        Row row = new Row();
        Cell cell = new Cell();
        cell.setColspan(4);
        cell.appendChild(opcoes);

        row.appendChild(cell);
        rows.appendChild(row);

        this.appendChild(grid);
    }

    /**
     * Builds one grid row as label, component, label, component. An empty label string gives a
     * blank cell, which keeps the next component in its column.
     */
    private Row row4(
        String label1,
        Component comp1,
        String label2,
        Component comp2
    ) {
        Row r = new Row();
        r.appendChild(new Label(label1));
        r.appendChild(comp1);
        r.appendChild(new Label(label2));
        r.appendChild(comp2);
        return r;
    }

    /**
     * Opening with TRUNCATE_EXISTING and without CREATE empties the file in place. If the file
     * does not exist, the call throws and the catch shows an error. The path is relative to the
     * process working directory.
     */
    private void limparLog() {
        try {
            java.nio.file.Path logPath = java.nio.file.Path.of(
                "logs/application.log"
            );

            // apaga o conteúdo respeitando UTF-8
            java.nio.file.Files
                .newBufferedWriter(
                    logPath,
                    java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
                )
                .close();

            // recria o appender (vai recriar o arquivo de forma limpa)
            org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(
                false
            );
            // The cast requires Log4j Core as the logging implementation; otherwise the
            // ClassCastException is logged and shown through the catch below.
            ctx.reconfigure();

            Notification.show(
                "Log limpo com sucesso",
                "info",
                this.getRoot(),
                "top_left",
                2000
            );
        } catch (Exception e) {
            log.error("Erro ao limpar log", e);
            Notification.show(
                "Erro ao limpar log: " + e.getMessage(),
                "error",
                this,
                "top_left",
                3000
            );
        }
    }

    /**
     * Makes the combobox read-only, non-empty and flexible in width, then replaces any existing
     * items with one item per string, using the string as both label and value. It then selects
     * the first item. With no strings, for example when no serial port is found, the list stays
     * empty and nothing is selected, which the "no empty" constraint rejects on validation.
     */
    private void addItens(
        Combobox combo,
        String... valores
    ) {
        combo.setReadonly(true);
        combo.setConstraint("no empty");
        combo.setHflex("1");

        combo.getItems().clear();
        for (String valor : valores) {
            Comboitem item = new Comboitem(valor);
            item.setValue(valor);
            combo.appendChild(item);
        }

        if (!combo.getItems().isEmpty()) {
            combo.setSelectedIndex(0);
        }
    }
}
