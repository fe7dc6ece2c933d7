/*
 * A Runnable that reads text messages from the serial reader and pushes each one to the ZK view.
 * It takes the port settings from ConfigController and polls SerialJssc, reopening the port
 * whenever it is closed. Each non-null message is published on the named event queue as
 * BVBSWindow.EVENTO_LEITURA_SERIAL, with the message as the event data. The loop ends when the
 * desktop dies, when setReadingSerial(false) is called, or when a read throws SerialPortException,
 * and the port is closed on the way out.
 */
package br.com.norderex.util;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.view.BVBSWindow;

import jssc.SerialPortException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;

public class SerialLeitorThread implements Runnable{
	
	public static final Logger logger = LogManager.getLogger(SerialLeitorThread.class);
	
	private volatile boolean readingSerial = true;
	/**
	 * Only its desktop is used: for the liveness check and to gain access to the UI from this
	 * thread.
	 */
	private Execution execution;
	private String selectedEventQueue;

	public SerialLeitorThread(Execution execution, String selectedEventQueue){
		this.execution = execution;
		this.selectedEventQueue = selectedEventQueue;
	}

	@Override
	public void run() {
		 /******Configurações da Conexão do Leitor Serial******/
		 ConfigController.DadosConfigRest dadosConfig;
		 try {
			// Without configuration no port is opened and the thread ends at once.
			dadosConfig = ConfigController.getConfiguration();
		} catch (Exception e) {
			logger.error("Erro inesperado", e);
			return;
		} 
		final SerialJssc serialJssc = new SerialJssc(dadosConfig.getLeitorComPort(),
													dadosConfig.getLeitorBaudeRate(),
													dadosConfig.getLeitorDataBits(), 
													dadosConfig.getLeitorStopBits(), 
													dadosConfig.getLeitorParity());
		
		serialJssc.start();

		String returnedData = null;

		try {
			// The flag is volatile, so setReadingSerial(false) from another thread is seen here.
			while (readingSerial) {
				Desktop d = execution.getDesktop();
				// A dead desktop means the page is gone, so the loop stops rather than publish to
				// nothing.
				if (!d.isAlive()) {
					readingSerial = false;
					continue;
				}

				// Start the connection
				if (!serialJssc.isOpened()) {
					// When opening fails, start pauses a second, so a missing or busy port is
					// retried about once a second.
					serialJssc.start();
				}

				returnedData = serialJssc.getSerialData();
				if (returnedData != null) {
					publishEvent(returnedData);
				}
			}
		} catch (SerialPortException e) {
			logger.error("Falha na leitura dos dados na porta serial: "+e);
		}finally {
			try {
				if(serialJssc != null && serialJssc.isOpened()) { 
					serialJssc.close();
				}
			} catch (SerialPortException e) {
				logger.error("Erro inesperado", e);
			}
		}
		logger.info("SerialThread Finalizada!");
	}
	
	private void publishEvent(String serialData) {
		try {
			logger.info("Enviando Serial Data coletada da porta serial para a View");
			logger.info("SerialData: "+serialData);
			// Activation gives this non-request thread access to the desktop so the queue can be
			// used, and it must be paired with the deactivate below.
			Executions.activate(execution.getDesktop()); 
		 	EventQueue<Event> eq = EventQueues.lookup(selectedEventQueue); 
		 	eq.publish(new Event(BVBSWindow.EVENTO_LEITURA_SERIAL, null, serialData)); 
			Executions.deactivate(execution.getDesktop());
		} catch (DesktopUnavailableException e) {
			logger.error("Erro inesperado", e);	
		} catch (InterruptedException e) {
			logger.error("Erro inesperado", e);
		}
	}
	
	public boolean isReadingSerial() {return readingSerial;}
	public void setReadingSerial(boolean readingSerial) {this.readingSerial = readingSerial;}
	
}
