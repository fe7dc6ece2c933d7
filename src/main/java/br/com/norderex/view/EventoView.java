/*
 * Embedded window that fills its parent with a single list of today's events, loaded from
 * EventoController. The Listbox is bound to a ListModelList, so carregar only replaces the model
 * contents, and the item renderer builds each row from an Evento: time, type, production label id,
 * operators and observation.
 */
package br.com.norderex.view;

import br.com.norderex.controller.EventoController;
import br.com.norderex.model.Evento;

import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;

import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Center;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Window;

public class EventoView extends Window {

    private static final long serialVersionUID = 162415863597476613L;
    private final EventoController controller = new EventoController();

    /**
     * Bound to the Listbox; changes made here reach the list without touching the Listbox again.
     */
    private final ListModelList<Evento> model = new ListModelList<>();

    public EventoView() {
        initUI();
        carregar();
    }

    private void initUI() {
        this.setMode(Mode.EMBEDDED);
        this.setBorder("none");
        this.setHflex("1");
        this.setVflex("1");

        Borderlayout layout = new Borderlayout();
        layout.setHflex("1");
        layout.setVflex("1");
        this.appendChild(layout);

        Center center = new Center();
        center.setHflex("1");
        center.setVflex("1");
        layout.appendChild(center);

        Listbox list = new Listbox();
        list.setHflex("1");
        list.setVflex("1");
        list.setModel(model);

        Listhead head = new Listhead();
        head.appendChild(new Listheader("Hora"));
        head.appendChild(new Listheader("Tipo"));
        head.appendChild(new Listheader("Produção"));
        head.appendChild(new Listheader("Operadores"));
        head.appendChild(new Listheader("Obs"));
        list.appendChild(head);

        // Called once per model entry. It must add exactly five cells, one per Listheader, in
        // header order.
        list.setItemRenderer((item, data, index) -> {
            Evento e = (Evento) data;

            item.appendChild(
                new Listcell(
                    e
                        .getDtEvento()
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))
                )
            );

            item.appendChild(new Listcell(e.getTipoOcorrencia()));

            // Events without a production show "-".
            item.appendChild(
                new Listcell(
                    e.getProducao() != null
                        ? String.valueOf(e.getProducao().getIdEtiquetaBr())
                        : "-"
                )
            );

            // Nome do operador, ou o id quando não houver nome
            String operadores = e
                .getOperadores()
                .stream()
                .map(eo -> {
                    // A null or blank operator name falls back to the id; for example, a blank
                    // name with id 42 shows "42".
                    if (eo.getOperador() != null && !eo.getOperador().isBlank()) {
                        return eo.getOperador();
                    }
                    return String.valueOf(eo.getOperadorId());
                })
                .collect(Collectors.joining(", "));

            // An event with no operators shows "-".
            item.appendChild(new Listcell(operadores.isEmpty() ? "-" : operadores));

            item.appendChild(
                new Listcell(e.getObservacao() != null ? e.getObservacao() : "")
            );
        });

        center.appendChild(list);
        carregar();
    }

    /**
     * Clearing first makes each call replace the list instead of appending the same events again.
     */
    public void carregar() {
        model.clear();
        model.addAll(controller.carregarEventosHoje());
    }
}
