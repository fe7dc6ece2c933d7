/*
 * Holds serial-port settings and a mandrel diameter, stored as a properties file in the directory
 * named by the catalina.base system property. salvarConfiguracaoSerial writes the values under the
 * CONEXAO_SERIAL names as keys, and getConfiguracaoSerial reads them back into a new instance.
 * isInvalida checks that the loaded text fields are present. recalcularChecksum is a separate
 * static helper that rebuilds the trailing checksum of a BVBS string.
 */
package br.com.norderex.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Configuracao {
	private static final Logger log = LogManager.getLogger(Configuracao.class);
	
	private static String CONFIG_FILE = "configSerial.properties";

	/**
	 * Constant names are used verbatim as property keys, so renaming one orphans values already
	 * saved under the old name.
	 */
	public enum CONEXAO_SERIAL {PORTACOM, BAUDINGRATE, DATABITS, STOPBITS, PARIDADE, MODELO, RECALCULAR_CHECKSUM, VALIDAR_MAQUINA_DIFERENTE, NUMERO_FIOS, DIAMETRO_MANDRINO}

	private String	portaSerial;
	private String	baudingRate;
	private String	dataBits;
	private String	stopBits;
	private String	paridade;
	private String	modelo;
	private boolean	recalcularCheckSum;

	private Integer diametroMandrino;

	public String getPortaSerial() {
		return portaSerial;
	}
	public void setPortaSerial(String portaSerial) {
		this.portaSerial = portaSerial;
	}
	public String getBaudingRate() {
		return baudingRate;
	}
	public void setBaudingRate(String baudingRate) {
		this.baudingRate = baudingRate;
	}
	public String getDataBits() {
		return dataBits;
	}
	public void setDataBits(String dataBits) {
		this.dataBits = dataBits;
	}
	public String getStopBits() {
		return stopBits;
	}
	public void setStopBits(String stopBits) {
		this.stopBits = stopBits;
	}
	public String getParidade() {
		return paridade;
	}
	public void setParidade(String paridade) {
		this.paridade = paridade;
	}
	public String getModelo() {
		return modelo;
	}
	public void setModelo(String modelo) {
		this.modelo = modelo;
	}
	public boolean isRecalcularCheckSum() {
		return recalcularCheckSum;
	}
	public void setRecalcularCheckSum(boolean recalcularCheckSum) {
		this.recalcularCheckSum = recalcularCheckSum;
	}

	public Integer getDiametroMandrino() {
		return diametroMandrino;
	}
	public void setDiametroMandrino(Integer diametroMandrino) {
		this.diametroMandrino = diametroMandrino;
	}


	/**
	 * Overwrites the whole file on each save. Properties rejects null values, so a null text
	 * argument throws inside the try, which is logged before the method returns false. The
	 * checksum flag is stored as "Y"/"N", and a null diameter as "0".
	 */
	public static boolean salvarConfiguracaoSerial(String portaCom, String baudingRate, String dataBits, String stopBits, String paridade, String modelo, boolean recalcularCheckSum, Integer diametroMandrino) {
		String base = System.getProperty("catalina.base");
		File configSerial = new File(base, CONFIG_FILE);

		try (FileWriter fw = new FileWriter(configSerial)) {
			Properties p = new Properties();
			p.setProperty(CONEXAO_SERIAL.PORTACOM.name(), portaCom);
			p.setProperty(CONEXAO_SERIAL.BAUDINGRATE.name(), baudingRate);
			p.setProperty(CONEXAO_SERIAL.DATABITS.name(), dataBits);
			p.setProperty(CONEXAO_SERIAL.STOPBITS.name(), stopBits);
			p.setProperty(CONEXAO_SERIAL.PARIDADE.name(), paridade);
			p.setProperty(CONEXAO_SERIAL.MODELO.name(), modelo);
			p.setProperty(CONEXAO_SERIAL.RECALCULAR_CHECKSUM.name(), recalcularCheckSum?"Y":"N");
			p.setProperty(CONEXAO_SERIAL.DIAMETRO_MANDRINO.name(), diametroMandrino == null ? "0" : diametroMandrino.toString());
			p.store(fw, "Configuração Serial");
			
			return true;
		}
		catch (Exception e) {
			log.error("Erro inesperado", e);
		}
		
		return false;
	}

	public static String recalcularChecksum(String bvbs) {
		log.warn("Recalculando CHECKSUM do BVBS:" + bvbs);
		if (bvbs.contains("@C")) {
			bvbs = bvbs.substring(0, bvbs.indexOf("@C")+2); //Garantindo fim do BVBS
		}
		
		int sum = 0;
		for (byte b : bvbs.getBytes(StandardCharsets.US_ASCII)) {
			sum += (b & 0xFF);
		}
		int checksum = (96 - (sum % 32));
		String newBvbs = bvbs + checksum + "@";
		log.warn("Novo BVBS com CHECKSUM recalculado: " + newBvbs);
		
		return newBvbs;
	}

	/**
	 * Returns null when the file is missing or reading fails. A non-numeric diameter throws
	 * NumberFormatException, which the catch turns into null as well.
	 */
	public static Configuracao getConfiguracaoSerial() {
		String base = System.getProperty("catalina.base");
		File configSerial = new File(base, CONFIG_FILE);
		
		if (!configSerial.exists())
			return null;
		
		try (FileReader fr = new FileReader(configSerial);) {
			
			Properties p = new Properties();
			p.load(fr);
			
			Configuracao config = new Configuracao();
			config.setPortaSerial(p.getProperty(CONEXAO_SERIAL.PORTACOM.name()));
			config.setBaudingRate(p.getProperty(CONEXAO_SERIAL.BAUDINGRATE.name()));
			config.setDataBits(p.getProperty(CONEXAO_SERIAL.DATABITS.name()));
			config.setStopBits(p.getProperty(CONEXAO_SERIAL.STOPBITS.name()));
			config.setParidade(p.getProperty(CONEXAO_SERIAL.PARIDADE.name()));
			config.setModelo(p.getProperty(CONEXAO_SERIAL.MODELO.name()));
			// Only the exact value "Y" enables recalculation; a missing key or any other text
			// leaves it false.
			config.setRecalcularCheckSum((p.getProperty(CONEXAO_SERIAL.RECALCULAR_CHECKSUM.name())!=null) && p.getProperty(CONEXAO_SERIAL.RECALCULAR_CHECKSUM.name()).equals("Y"));
			config.setDiametroMandrino(p.getProperty(CONEXAO_SERIAL.DIAMETRO_MANDRINO.name()) != null ? Integer.valueOf(p.getProperty(CONEXAO_SERIAL.DIAMETRO_MANDRINO.name())):0);
			return config;
			
		}
		catch (Exception e) {
			log.error("Erro inesperado", e);
		}
		
		return null;
	}

	/**
	 * True if any of port, baud rate, data bits, parity or model is null or blank. Stop bits and
	 * the diameter are not checked.
	 */
	public boolean isInvalida() {
		return portaSerial == null || portaSerial.isBlank() || 
			   baudingRate == null || baudingRate.isBlank() ||
			   dataBits == null || dataBits.isBlank() ||
			   paridade == null || paridade.isBlank() ||
			   modelo == null || modelo.isBlank();
	}
	
	@Override
	public String toString() {
		return "Configuracao [portaSerial=" + portaSerial + ", baudingRate=" + baudingRate + ", dataBits=" + dataBits + ", stopBits=" + stopBits + ", paridade=" + paridade + ", modelo=" + modelo + ", recalcularCheckSum=" + recalcularCheckSum + "]";
	}
	
}
