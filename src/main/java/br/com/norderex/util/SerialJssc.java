package br.com.norderex.util;

import java.util.ArrayList;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * jSSC serial port that stores its own line settings and reads framed reader messages terminated
 * by CR.
 */
public class SerialJssc extends SerialPort {

	public static final Logger logger = LogManager.getLogger(SerialJssc.class);

	private String comPort;

	private int baudeRate;

	private int dataBits;

	private int stopBits;

	private int parity;

	/**
	 * This constructor leaves the line settings at zero, so start would pass zeros to setParams.
	 */
	public SerialJssc(String portName) {
		super(portName);
	}

	public SerialJssc(String portNameP, int baudeRateP, int dataBitsP, int stopBitsP, int parityP) {

		super(portNameP);
		comPort = portNameP;
		baudeRate = baudeRateP;
		dataBits = dataBitsP;
		stopBits = stopBitsP;
		parity = parityP;
	}
	
	/**
	 * Esse método faz o start da classe, ou seja, abre a porta serial e seta os
	 * parâmetros.
	 */
	public void start() {
		try {
			this.openPort();
			
			logger.info("Conexão Leitor Serial OK!");
			
			// Set params.
			this.setParams(this.getBaudeRate(), this.getDataBits(), this.getStopBits(), this.getParity());

		} catch (SerialPortException e) {
			// The port stays closed and the caller, which starts it again while it is not open,
			// makes the next attempt after the pause below.
			if (SerialPortException.TYPE_PORT_BUSY.equals(e.getExceptionType())) {
				logger.warn("Porta serial Ocupada: "+this.getComPort()+" O sistema tentará fechar a porta e tentará conectar novamente.");
				try {
					this.close();
				} catch (SerialPortException el) {
					logger.error("Falha ao fechar a porta serial: "+this.getComPort());
					logger.error("Erro: "+el.toString());
				}
			} else {
				logger.error("Falha ao abrir a porta serial: "+this.getComPort()+" Erro: "+e.toString());
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Método que lê os dados recebidos pela porta serial
	 * 
	 * @return dados lidos até o CR, ou null se não houver dados.
	 */
    public String getSerialData() throws SerialPortException {
    	
        // Returns null instead of blocking when the port is closed or nothing is buffered yet.
        if (!this.isOpened() ){ 
           return null;
        }
        
        if (this.getInputBufferBytesCount() <= 0) {
            return null;
        }

        byte[] inputBytes = null;
        
        try {
        	// Waits briefly so more of the message arrives before reading, then tries up to three
        	// reads 100 ms apart. One byte is read at a time, so the bytes after the CR stay
        	// buffered for the next message.
        	Thread.sleep(100);
        	for(int i = 0; i < 3 ; i++) {
        		inputBytes = this.readBytes(1);
        		if(inputBytes != null) {
        			break;
        		}else if(inputBytes == null && i >= 2) {
        			return null;
        		}
        		Thread.sleep(100);
        	}
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        
        
        // Byte 2 starts a message and discards anything collected; byte 13 ends it. Other bytes
        // are always collected, even without a start byte.
        boolean exit = false;
        boolean readingUtilData = false;
        ArrayList<Byte> utilData = new ArrayList<>();
        int retryCount = 0;
        int maxRetries = 100; // Define o número máximo de tentativas
        while (!exit) {
            if (inputBytes != null) {
                retryCount = 0; // Reset retry count if we have valid data
                for (byte b : inputBytes) {
                    switch (b) {
                        case 2:
                            readingUtilData = true;
                            utilData.clear();
                            break;
                        case 13:
                            readingUtilData = false;
                            exit = true;
                            break;
                        default:
                            if (!readingUtilData) {
                                readingUtilData = true;
                            }
                            utilData.add(b);
                            break;
                    }
                }
                // Nothing more is read once the CR has ended the message.
                if (!exit) {
                    inputBytes = this.getInputBufferBytesCount() > 0 ? this.readBytes(1) : null;
                }
            } else {
                // Each retry waits up to 10 ms for the rest of a message that arrives in more than
                // one chunk; a message that never ends is dropped.
                retryCount++;
                if (retryCount > maxRetries) {
                    logger.warn("Excedeu o número máximo de tentativas.");
                    return null;
                }
                try {
                    inputBytes = this.readBytes(1, 10);
                } catch (SerialPortTimeoutException e) {
                    inputBytes = null;
                }
            }
        }

        byte[] byteArray = new byte[utilData.size()];
        for (int i = 0; i < utilData.size(); i++) {
            byteArray[i] = utilData.get(i);
        }
        // Decodes with the platform default charset.
        return new String(byteArray);
    }
	
	/**
	 * Fecha a porta COM
	 * 
	 * @throws SerialPortException
	 */
	public void close() throws SerialPortException {

		if (!this.isOpened()) {
			return;
		}
		this.closePort();
	}
	
	/**
	 * Obtem as portas COM disponiveis.
	 */
	public static String[] getPortNames() {
		return SerialPortList.getPortNames();
	}

	public String getComPort() {
		return comPort;
	}

	public void setComPort(String comPort) {
		this.comPort = comPort;
	}

	public int getBaudeRate() {
		return baudeRate;
	}

	public void setBaudeRate(int baudeRate) {
		this.baudeRate = baudeRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}
}
