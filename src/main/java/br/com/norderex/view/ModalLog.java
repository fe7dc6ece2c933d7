/*
 * Opens a modal, closable and resizable window under parent that shows a file path in a read-only
 * field and the whole file's text in a read-only area below. An optional caller-supplied button is
 * placed in a footer.
 */
package br.com.norderex.view;

import java.nio.file.Files;
import java.nio.file.Path;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.North;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ModalLog {

	public static void abrir(String titulo, String filePath, Component parent, Button opcaoModal) {

		Window win = new Window(titulo, "normal", true);
		win.setWidth("85%");
		win.setHeight("85%");
		win.setClosable(true);
		win.setSizable(true);
		win.setBorder("normal");

		Borderlayout layout = new Borderlayout();
		layout.setHflex("1");
		layout.setVflex("1");
		layout.setParent(win);

		// NORTH → caminho do arquivo
		North north = new North();
		north.setSize("50px");
		north.setParent(layout);

		Hbox boxPath = new Hbox();
		boxPath.setHflex("1");
		boxPath.setAlign("center");
		boxPath.setSpacing("10px");
		boxPath.setStyle("padding:10px;");
		boxPath.setParent(north);

		boxPath.appendChild(new Label("Arquivo:"));

		// The path is shown exactly as passed, even when the file cannot be read.
		Textbox txtPath = new Textbox(filePath);
		txtPath.setReadonly(true);
		txtPath.setHflex("1");
		boxPath.appendChild(txtPath);

		// CENTER → conteúdo do arquivo
		Center center = new Center();
		center.setParent(layout);

		Textbox txtConteudo = new Textbox();
		txtConteudo.setMultiline(true);
		txtConteudo.setReadonly(true);
		txtConteudo.setHflex("1");
		txtConteudo.setVflex("1");

		// Ler arquivo
		try {
			// The file is read fully into memory and decoded with the platform default charset. A
			// missing file shows a notice; any other failure, including an invalid path, shows the
			// exception message instead of propagating.
			Path path = Path.of(filePath);
			if (Files.exists(path)) {
				byte[] conteudo = Files.readAllBytes(path);
				txtConteudo.setValue(new String(conteudo));
			} else {
				txtConteudo.setValue("Arquivo não encontrado.");
			}
		} catch (Exception e) {
			txtConteudo.setValue("Erro ao ler arquivo:\n" + e.getMessage());
		}

		txtConteudo.setParent(center);

		// Rodapé com o botão opcional

		Hbox footer = new Hbox();
		footer.setStyle("padding:10px; text-align:right;");

		// A null opcaoModal leaves the footer empty. The button is attached as given, so the
		// caller's own listeners handle its clicks.
		if (opcaoModal != null)
			footer.appendChild(opcaoModal);

		footer.setParent(win);
		// The window is parented before doModal, because a modal window must be attached to a
		// page.
		win.setParent(parent);
		win.doModal();
	}
}
