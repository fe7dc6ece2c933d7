/*
 * Attaches the scanner listener stored in the current ZK session under "scanner" to a component
 * for the onScannerRead event, or detaches it. Both happen only when the configuration's
 * leitorAtivo flag is false.
 */
package br.com.norderex.util;

import br.com.norderex.controller.ConfigController;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class DevBVBSUtil {
	
	public static final String EVNT_SCANNER_NAME = "onScannerRead";
	public static final String VERSION = "1.0.16 Stable";
	
	/**
	 * A failure reading the configuration silently skips installation.
	 */
	public static void instalarScanner(Component comp) {
		ConfigController.DadosConfigRest config = null;
		
		try {
			config = ConfigController.getConfiguration();
			
		} catch (Exception ex) {
			return;
		}
		
        if (!config.leitorAtivo) {
        	@SuppressWarnings("unchecked")
			EventListener<Event> scanner = (EventListener<Event>) Sessions.getCurrent().getAttribute("scanner");
        	
            comp.addEventListener(EVNT_SCANNER_NAME, scanner);
        }
	}
	
	/**
	 * Removal only succeeds if the session attribute still holds the same listener instance that
	 * instalarScanner added.
	 */
	public static void desinstalarScanner(Component comp) {
		ConfigController.DadosConfigRest config = null;
		
		try {
			config = ConfigController.getConfiguration();
			
		} catch (Exception ex) {
			return;
		}
        
        if (!config.leitorAtivo) {
        	@SuppressWarnings("unchecked")
			EventListener<Event> scanner = (EventListener<Event>) Sessions.getCurrent().getAttribute("scanner");
        	
            comp.removeEventListener(EVNT_SCANNER_NAME, scanner);
        }
	}

}
