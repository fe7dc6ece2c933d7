/*
 * Loads and stores the REST login and plant-floor settings kept as a Java properties file named
 * login.properties under the directory given by the catalina.base system property.
 * getConfiguration parses the file into a DadosConfigRest, turning Y/N flags into booleans and
 * serial-reader numbers into Integers. It keeps the result in a static cache keyed by the file's
 * modification time. save merges the object's values into whatever the file already holds,
 * rewrites the file and clears the cache so the next read reparses it. Machine and spool lists are
 * flattened into numbered maquinas.* keys by salvarMaquinas and rebuilt by carregarMaquinas, and
 * validarSenhaAdmin checks an admin password against the file with a built-in fallback.
 */
package br.com.norderex.controller;

import br.com.norderex.view.ConfigWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigController {
	/**
	 * Logs the failures that save, carregarMaquinas and validarSenhaAdmin catch instead of
	 * rethrowing.
	 */
	private static final Logger logger = LogManager.getLogger(ConfigController.class);

	/**
	 * Key holding how many machine blocks are written; carregarMaquinas reads blocks 1 through
	 * that number and treats an absent key as 0.
	 */
	private static final String MAQUINAS_COUNT = "maquinas.count";
	/**
	 * Value that validarSenhaAdmin compares against when no non-blank admin.password can be read
	 * from the file.
	 */
	private static final String ADMIN_PASSWORD = "CHANGE_ME";
	/**
	 * Last successfully parsed configuration, shared across threads; volatile so readers see the
	 * latest reference, and set to null by save to force a reparse.
	 */
	private static volatile DadosConfigRest configCache;
	/**
	 * lastModified of the file when configCache was filled, -1 until the first successful load;
	 * getConfiguration returns the cache only while this still equals the file's current
	 * timestamp.
	 */
	private static volatile long configCacheTimestamp = -1;

	/**
	 * Mutable holder for every setting in the file, with public fields plus getters and setters;
	 * the constants below are the property keys each field is read from and written to.
	 */
	public static class DadosConfigRest {
		/**
		 * Connection keys: the server URL and the numeric client, role, organization and warehouse
		 * ids, each parsed with Integer.valueOf on load.
		 */
		public static final String SERVER = "server";
		public static final String CLIENT = "client";
		public static final String ROLE = "role";
		public static final String ORGANIZATION = "organization";
		public static final String WAREHOUSE = "warehouse";

		public static final String VALIDAMAQUINA = "validarMaquina";

		public static final String USUARIO = "usuario";
		public static final String SENHA = "senha";
		/**
		 * Read on load but never set by save, which keeps it only because it first loads the
		 * existing file into the same Properties.
		 */
		public static final String SENHA_ADMIN = "admin.password";

		/**
		 * Flags below are written as Y or N; getConfiguration reads some of them as "anything but
		 * N" and others as "exactly Y", which only differ for other values.
		 */
		public static final String PERMITIRENVIOBVBSDIRETO = "envioBVBS";
		public static final String PERMITIRBAIXAAUTOMATICAPOSICAOARMADO = "baixaArmado";
		public static final String FINALIZAR_ARMADO_AUTOMATICAMENTE = "finalizarArmadoAutomaticamente";
		public static final String AUTOPRODUZIRPOSICAOARMADO = "autoProduzirPosicaoArmado";
		public static final String TRAVARSALDOINSUFICIENTE = "saldoMP";
		public static final String MODOARMADO = "modoARMADO";
		public static final String MODOTREFILACAO = "modoTREFILACAO";
		public static final String INCREMENTAR_LOTE_AUTOMATICO = "incrementarLoteAutomatico";
		public static final String GERENCIARLOTESCERTIFICADOSARMADO = "gerenciarLotesCertificadosArmado";
		public static final String TIPOCORRIDACERTIFICADOARMADO = "tipoCorridaCertificadoArmado";
		public static final String BLOQUEARBITOLASDIFERENTESETIQUETAMESTRE = "bloquearBitolasDiferentesEtiquetaMestre";
		public static final String RASTREAR_MP_POR_POSICAO_CARRETEL_ARMADO = "rastrearMpPorPosicaoCarretelArmado";
		public static final String MANTERFIOMAQUINACONSUMIDOIGUALPESOPRODUZIDO = "manterFioMaquinaConsumidoIgualPesoProduzido";
		public static final String NOVOLOTETROCAPRODUTO = "novoLoteTrocaProduto";

		// Configurações do Leitor Serial
		public static final String LEITOR_ATIVO = "leitor.ativo";
		/**
		 * When the numeric reader keys are missing, getConfiguration falls back to 9600 baud, 8
		 * data bits, 1 stop bit and parity 0.
		 */
		public static final String LEITOR_COM_PORT = "leitor.comPort";
		public static final String LEITOR_BAUDE_RATE = "leitor.baudeRate";
		public static final String LEITOR_DATA_BITS = "leitor.dataBits";
		public static final String LEITOR_STOP_BITS = "leitor.stopBits";
		public static final String LEITOR_PARITY = "leitor.parity";

		public String servidor;
		public Integer empresa;
		public Integer perfil;
		public Integer armazem;
		public Integer organizacao;
		public boolean validarMaquinaDiferente;
		public boolean permitirEnvioBVBSDireto;
		public boolean permitirBaixaAutomaticaPosicaoArmado;
		public boolean finalizarArmadoAutomaticamente;
		public boolean isAutoProduzirPosiaoArmado;
		public boolean travarSaldoInsuficiente;
		public boolean modoArmado;
		public boolean modoTrefilacao;
		public boolean incrementarLoteAutomatico;
		public boolean gerenciarLotesCertificadosArmado;
		/**
		 * The only setting in this group kept as text; save writes it trimmed and writes an empty
		 * value for null.
		 */
		public String tipoCorridaCertificadoArmado;
		public boolean bloquearBitolasDiferentesEtiquetaMestre;
		public boolean rastrearMpPorPosicaoCarretelArmado;
		public boolean manterFioMaquinaConsumidoIgualPesoProduzido;
		public boolean novoLoteTrocaProduto;
		/**
		 * Machines with their spools, rebuilt from the numbered maquinas.* keys by
		 * carregarMaquinas.
		 */
		public List<ConfigWindow.MaquinaConfig> maquinas;
		public String usuario;
		public String senha;
		public String senhaAdmin;

		// Configuração do Leitor Serial
		public boolean leitorAtivo;
		public String leitorComPort;
		/**
		 * Boxed so these can be null until a load or a setter fills them.
		 */
		public Integer leitorBaudeRate;
		public Integer leitorDataBits;
		public Integer leitorStopBits;
		public Integer leitorParity;

		/**
		 * Used by getConfiguration, which fills every field through the setters.
		 */
		public DadosConfigRest(){}
		/**
		 * Sets only the connection values, credentials and a subset of the flags; modoTrefilacao,
		 * finalizarArmadoAutomaticamente, the certificate, spool and lot-change flags, the machine
		 * list, senhaAdmin and all reader settings stay false or null.
		 */
		public DadosConfigRest(String servidor, Integer empresa, Integer perfil, Integer armazem, Integer organizacao,
							   boolean validarMaquinaDiferente, String usuario, String senha,
							   boolean permitirEnvioBVBSDireto,
							   boolean travarSaldoInsuficiente, boolean modoArmado, boolean permitirBaixaAutomaticaPosicaoArmado,
							   boolean isAutoProduzirPosiaoArmado, boolean isIncrementarLoteAutomatico) {

			this.servidor = servidor;
			this.empresa = empresa;
			this.perfil = perfil;
			this.armazem = armazem;
			this.organizacao = organizacao;
			this.validarMaquinaDiferente = validarMaquinaDiferente;
			this.usuario = usuario;
			this.senha = senha;
			this.permitirEnvioBVBSDireto = permitirEnvioBVBSDireto;
			this.travarSaldoInsuficiente = travarSaldoInsuficiente;
			this.modoArmado = modoArmado;
			this.incrementarLoteAutomatico = isIncrementarLoteAutomatico;
			this.permitirBaixaAutomaticaPosicaoArmado = permitirBaixaAutomaticaPosicaoArmado;
			this.isAutoProduzirPosiaoArmado = isAutoProduzirPosiaoArmado;
		}

		/**
		 * Plain accessors with no validation; save relies on getServidor, getUsuario and getSenha
		 * returning non-null, since Properties.setProperty rejects null values.
		 */
		public String getServidor() { return servidor; }
		public void setServidor(String servidor) { this.servidor = servidor; }
		public Integer getEmpresa() { return empresa; }
		public void setEmpresa(Integer empresa) { this.empresa = empresa; }
		public Integer getPerfil() { return perfil; }
		public void setPerfil(Integer perfil) { this.perfil = perfil; }
		public Integer getArmazem() { return armazem; }
		public void setArmazem(Integer armazem) { this.armazem = armazem; }
		public Integer getOrganizacao() { return organizacao; }
		public void setOrganizacao(Integer organizacao) { this.organizacao = organizacao; }
		public List<ConfigWindow.MaquinaConfig> getMaquinas() { return maquinas; }
		public void setMaquinas(List<ConfigWindow.MaquinaConfig> maquinas) { this.maquinas = maquinas; }
		public boolean isValidarMaquinaDiferente() { return validarMaquinaDiferente;}
		public void setValidarMaquinaDiferente(boolean validarMaquinaDiferente) { this.validarMaquinaDiferente = validarMaquinaDiferente; }
		public String getUsuario() { return usuario; }
		public void setUsuario(String usuario) { this.usuario = usuario; }
		public String getSenha() { return senha; }
		public void setSenha(String senha) { this.senha = senha; }
		public String getSenhaAdmin() { return senhaAdmin; }
		public void setSenhaAdmin(String senhaAdmin) { this.senhaAdmin = senhaAdmin; }
		public boolean isPermitirEnvioBVBSDireto() { return permitirEnvioBVBSDireto; }
		public void setPermitirEnvioBVBSDireto(boolean permitirEnvioBVBSDireto) { this.permitirEnvioBVBSDireto = permitirEnvioBVBSDireto; }
		public boolean isTravarSaldoInsuficiente() { return travarSaldoInsuficiente; }
		public void setTravarSaldoInsuficiente(boolean travarSaldoInsuficiente) { this.travarSaldoInsuficiente = travarSaldoInsuficiente; }
		public boolean isModoArmado() { return modoArmado; }
		public void setModoArmado(boolean modoArmado) { this.modoArmado = modoArmado; }
		public boolean isModoTrefilacao() { return modoTrefilacao; }
		public void setModoTrefilacao(boolean modoTrefilacao) { this.modoTrefilacao = modoTrefilacao; }
		public boolean isBloquearBitolasDiferentesEtiquetaMestre() { return bloquearBitolasDiferentesEtiquetaMestre; }
		public void setBloquearBitolasDiferentesEtiquetaMestre(boolean bloquearBitolasDiferentesEtiquetaMestre) { this.bloquearBitolasDiferentesEtiquetaMestre = bloquearBitolasDiferentesEtiquetaMestre; }
		public boolean isRastrearMpPorPosicaoCarretelArmado() { return rastrearMpPorPosicaoCarretelArmado; }
		public void setRastrearMpPorPosicaoCarretelArmado(boolean rastrearMpPorPosicaoCarretelArmado) { this.rastrearMpPorPosicaoCarretelArmado = rastrearMpPorPosicaoCarretelArmado; }
		public boolean isManterFioMaquinaConsumidoIgualPesoProduzido() { return manterFioMaquinaConsumidoIgualPesoProduzido; }
		public void setManterFioMaquinaConsumidoIgualPesoProduzido(boolean manterFioMaquinaConsumidoIgualPesoProduzido) { this.manterFioMaquinaConsumidoIgualPesoProduzido = manterFioMaquinaConsumidoIgualPesoProduzido; }
		public boolean isNovoLoteTrocaProduto() { return novoLoteTrocaProduto; }
		public void setNovoLoteTrocaProduto(boolean novoLoteTrocaProduto) { this.novoLoteTrocaProduto = novoLoteTrocaProduto; }
		public boolean isLeitorAtivo() { return leitorAtivo; }
		public void setLeitorAtivo(boolean leitorAtivo) { this.leitorAtivo = leitorAtivo; }
		public String getLeitorComPort() { return leitorComPort; }
		public void setLeitorComPort(String leitorComPort) { this.leitorComPort = leitorComPort; }
		public Integer getLeitorBaudeRate() { return leitorBaudeRate; }
		public void setLeitorBaudeRate(Integer leitorBaudeRate) { this.leitorBaudeRate = leitorBaudeRate; }
		public Integer getLeitorDataBits() { return leitorDataBits; }
		public void setLeitorDataBits(Integer leitorDataBits) { this.leitorDataBits = leitorDataBits; }
		public Integer getLeitorStopBits() { return leitorStopBits; }
		public void setLeitorStopBits(Integer leitorStopBits) { this.leitorStopBits = leitorStopBits; }
		public Integer getLeitorParity() { return leitorParity; }
		public void setLeitorParity(Integer leitorParity) { this.leitorParity = leitorParity; }
		public boolean isPermitirBaixaAutomaticaPosicaoArmado() { return permitirBaixaAutomaticaPosicaoArmado; }
		public void setPermitirBaixaAutomaticaPosicaoArmado(boolean permitirBaixaAutomaticaPosicaoArmado) { this.permitirBaixaAutomaticaPosicaoArmado = permitirBaixaAutomaticaPosicaoArmado; }
		public boolean isFinalizarArmadoAutomaticamente() { return finalizarArmadoAutomaticamente; }
		public void setFinalizarArmadoAutomaticamente(boolean finalizarArmadoAutomaticamente) { this.finalizarArmadoAutomaticamente = finalizarArmadoAutomaticamente; }
		public boolean isAutoProduzirPosiaoArmado() { return isAutoProduzirPosiaoArmado; }
		public void setAutoProduzirPosiaoArmado(boolean isAutoProduzirPosiaoArmado) { this.isAutoProduzirPosiaoArmado = isAutoProduzirPosiaoArmado; }
		public boolean isGerenciarLotesCertificadosArmado() { return gerenciarLotesCertificadosArmado; }
		public void setGerenciarLotesCertificadosArmado(boolean gerenciarLotesCertificadosArmado) { this.gerenciarLotesCertificadosArmado = gerenciarLotesCertificadosArmado; }
		public String getTipoCorridaCertificadoArmado() { return tipoCorridaCertificadoArmado; }
		public void setTipoCorridaCertificadoArmado(String tipoCorridaCertificadoArmado) { this.tipoCorridaCertificadoArmado = tipoCorridaCertificadoArmado; }
		public boolean isIncrementarLoteAutomatico() { return incrementarLoteAutomatico; }
		public void setIncrementarLoteAutomatico(boolean incrementarLoteAutomatico) { this.incrementarLoteAutomatico = incrementarLoteAutomatico; }
	}

	/**
	 * Returns the parsed file, rebuilding it only when the file's lastModified differs from the
	 * cached timestamp. A missing file raises an Exception pointing to the REST configuration
	 * panel. A missing or non-numeric client, role, organization, warehouse or reader number
	 * raises NumberFormatException out of the method unchanged, since only IOException is wrapped.
	 */
	public static DadosConfigRest getConfiguration() throws Exception {
		// If catalina.base is unset the parent is null and File resolves the name against the
		// working directory.
		String base = System.getProperty("catalina.base");
		File file = new File(base, "login.properties");

		// Reads the volatile field once into a local so the null check and the return use the same
		// reference even if save clears it meanwhile.
		DadosConfigRest cache = configCache;
		// A deleted file reports lastModified 0, so unless the cached timestamp was also 0 the
		// call falls through to the exists check and throws.
		if (cache != null && file.lastModified() == configCacheTimestamp) {
			return cache;
		}

		DadosConfigRest dadosConfigRest = new DadosConfigRest();
		FileReader reader = null;
		try {
			if (!file.exists()) {
				throw new Exception("Configurações de Login não informadas. Acesse o painel de configuração Rest");
			} else {
				reader = new FileReader(file);
				Properties props = new Properties();
				props.load(reader);

				dadosConfigRest.setServidor(props.getProperty(DadosConfigRest.SERVER));
				// Integer.valueOf(null) throws NumberFormatException, so the client, role,
				// organization and warehouse keys are mandatory.
				dadosConfigRest.setEmpresa(Integer.valueOf(props.getProperty(DadosConfigRest.CLIENT)));
				dadosConfigRest.setPerfil(Integer.valueOf(props.getProperty(DadosConfigRest.ROLE)));
				dadosConfigRest.setOrganizacao(Integer.valueOf(props.getProperty(DadosConfigRest.ORGANIZATION)));
				dadosConfigRest.setArmazem(Integer.valueOf(props.getProperty(DadosConfigRest.WAREHOUSE)));
				dadosConfigRest.setUsuario(props.getProperty(DadosConfigRest.USUARIO));
				dadosConfigRest.setSenha(props.getProperty(DadosConfigRest.SENHA));
				dadosConfigRest.setSenhaAdmin(props.getProperty(DadosConfigRest.SENHA_ADMIN));


				// Passes the already loaded props so carregarMaquinas does not reopen the file.
				dadosConfigRest.setMaquinas(carregarMaquinas(props));

				String validaMaquinaDiferente = props.getProperty(DadosConfigRest.VALIDAMAQUINA);
				String permitirEnvioBVBSDireto = props.getProperty(DadosConfigRest.PERMITIRENVIOBVBSDIRETO);
				String permitirBaixaAutomaticaPosicaoArmado = props.getProperty(DadosConfigRest.PERMITIRBAIXAAUTOMATICAPOSICAOARMADO);
				String finalizarArmadoAutomaticamente = props.getProperty(DadosConfigRest.FINALIZAR_ARMADO_AUTOMATICAMENTE);
				String isAutoProduzirPosicaoArmado = props.getProperty(DadosConfigRest.AUTOPRODUZIRPOSICAOARMADO);
				String travarSaldoInsuficiente = props.getProperty(DadosConfigRest.TRAVARSALDOINSUFICIENTE);
				String modoArmado = props.getProperty(DadosConfigRest.MODOARMADO);
				String modoTrefilacao = props.getProperty(DadosConfigRest.MODOTREFILACAO);
				String incrementarLoteAutomatico = props.getProperty(DadosConfigRest.INCREMENTAR_LOTE_AUTOMATICO);
				String gerenciarLotesCertificadosArmado = props.getProperty(DadosConfigRest.GERENCIARLOTESCERTIFICADOSARMADO);
				String tipoCorridaCertificadoArmado = props.getProperty(DadosConfigRest.TIPOCORRIDACERTIFICADOARMADO);
				String bloquearBitolasDiferentesEtiquetaMestre = props.getProperty(DadosConfigRest.BLOQUEARBITOLASDIFERENTESETIQUETAMESTRE);
				String rastrearMpPorPosicaoCarretelArmado = props.getProperty(DadosConfigRest.RASTREAR_MP_POR_POSICAO_CARRETEL_ARMADO);
				String manterFioMaquinaConsumidoIgualPesoProduzido = props.getProperty(DadosConfigRest.MANTERFIOMAQUINACONSUMIDOIGUALPESOPRODUZIDO);
				String novoLoteTrocaProduto = props.getProperty(DadosConfigRest.NOVOLOTETROCAPRODUTO);

				// These flags treat any present value other than exactly N as true, so y, n or yes
				// turn the flag on, while an absent key gives false.
				dadosConfigRest.setValidarMaquinaDiferente(validaMaquinaDiferente != null && !validaMaquinaDiferente.equals("N"));
				dadosConfigRest.setPermitirEnvioBVBSDireto(permitirEnvioBVBSDireto != null && !permitirEnvioBVBSDireto.equals("N"));
				dadosConfigRest.setTravarSaldoInsuficiente(travarSaldoInsuficiente != null && !travarSaldoInsuficiente.equals("N"));
				dadosConfigRest.setModoArmado(modoArmado != null && !modoArmado.equals("N"));
				dadosConfigRest.setModoTrefilacao(modoTrefilacao != null && !modoTrefilacao.equals("N"));
				dadosConfigRest.setIncrementarLoteAutomatico(incrementarLoteAutomatico != null && !incrementarLoteAutomatico.equals("N"));
				dadosConfigRest.setPermitirBaixaAutomaticaPosicaoArmado(permitirBaixaAutomaticaPosicaoArmado != null && !permitirBaixaAutomaticaPosicaoArmado.equals("N"));
				// This flag and the others tested with equals("Y") are true only for exactly Y; N,
				// y, blank or absent all give false.
				dadosConfigRest.setFinalizarArmadoAutomaticamente("Y".equals(finalizarArmadoAutomaticamente));
				dadosConfigRest.setAutoProduzirPosiaoArmado(isAutoProduzirPosicaoArmado != null && !isAutoProduzirPosicaoArmado.equals("N"));
				dadosConfigRest.setGerenciarLotesCertificadosArmado("Y".equals(gerenciarLotesCertificadosArmado));
				// Stored as read, possibly null; no default is applied.
				dadosConfigRest.setTipoCorridaCertificadoArmado(tipoCorridaCertificadoArmado);
				dadosConfigRest.setBloquearBitolasDiferentesEtiquetaMestre(bloquearBitolasDiferentesEtiquetaMestre != null && bloquearBitolasDiferentesEtiquetaMestre.equals("Y"));
				dadosConfigRest.setRastrearMpPorPosicaoCarretelArmado("Y".equals(rastrearMpPorPosicaoCarretelArmado));
				dadosConfigRest.setManterFioMaquinaConsumidoIgualPesoProduzido(manterFioMaquinaConsumidoIgualPesoProduzido != null && manterFioMaquinaConsumidoIgualPesoProduzido.equals("Y"));
				dadosConfigRest.setNovoLoteTrocaProduto(novoLoteTrocaProduto != null && novoLoteTrocaProduto.equals("Y"));

				dadosConfigRest.setLeitorAtivo("Y".equals(props.getProperty(DadosConfigRest.LEITOR_ATIVO)));
				dadosConfigRest.setLeitorComPort(props.getProperty(DadosConfigRest.LEITOR_COM_PORT));
				// Defaults apply only when the key is absent; a present but blank or non-numeric
				// value throws NumberFormatException.
				dadosConfigRest.setLeitorBaudeRate(Integer.valueOf(props.getProperty(DadosConfigRest.LEITOR_BAUDE_RATE, "9600")));
				dadosConfigRest.setLeitorDataBits(Integer.valueOf(props.getProperty(DadosConfigRest.LEITOR_DATA_BITS, "8")));
				dadosConfigRest.setLeitorStopBits(Integer.valueOf(props.getProperty(DadosConfigRest.LEITOR_STOP_BITS, "1")));
				dadosConfigRest.setLeitorParity(Integer.valueOf(props.getProperty(DadosConfigRest.LEITOR_PARITY, "0")));
			}
		}catch (IOException e) {
			// Only the IOException's message is carried into the new Exception; the cause itself
			// is not attached.
			throw new Exception("Falha ao obter arquivo de configuração REST: " + e.getMessage());
		} finally {
			// Closes the reader on every exit path, including a NumberFormatException mid-parse;
			// on the missing-file path reader is still null and nothing is closed.
			if (reader != null)
				reader.close();
		}

		// Runs only after a full successful parse, so a failed load never publishes a half-filled
		// object.
		configCacheTimestamp = file.lastModified();
		configCache = dadosConfigRest;
		return dadosConfigRest;
	}

	/**
	 * Returns true once the file is rewritten and false when opening, reading or writing it fails.
	 * Existing keys are loaded first so entries this method does not set, such as admin.password,
	 * survive the rewrite. A null servidor, usuario or senha raises NullPointerException, which is
	 * not caught.
	 */
	public static boolean save(DadosConfigRest dadosConfigRest) {
		String base = System.getProperty("catalina.base");
		File file = new File(base, "login.properties");
		try {
			Properties props = new Properties();
			if (file.exists()) {
				try (FileReader reader = new FileReader(file)) {
					props.load(reader);
				}
			}
			// Drops one trailing slash and also updates the caller's object, so a server ending in
			// api/ is stored ending in api; a value ending in two slashes keeps one.
			if (dadosConfigRest.getServidor().endsWith("/"))
				dadosConfigRest.setServidor(dadosConfigRest.getServidor().substring(0, dadosConfigRest.getServidor().length()-1));

			props.setProperty(DadosConfigRest.SERVER, dadosConfigRest.getServidor());
			props.setProperty(DadosConfigRest.CLIENT, String.valueOf(dadosConfigRest.getEmpresa()));
			props.setProperty(DadosConfigRest.ROLE, String.valueOf(dadosConfigRest.getPerfil()));
			props.setProperty(DadosConfigRest.ORGANIZATION, String.valueOf(dadosConfigRest.getOrganizacao()));
			props.setProperty(DadosConfigRest.WAREHOUSE, String.valueOf(dadosConfigRest.getArmazem()));
			// Each boolean is written as Y or N, which both flag readings in getConfiguration map
			// back to the same value.
			props.setProperty(DadosConfigRest.VALIDAMAQUINA, dadosConfigRest.isValidarMaquinaDiferente() ? "Y" : "N");
			props.setProperty(DadosConfigRest.USUARIO, dadosConfigRest.getUsuario());
			props.setProperty(DadosConfigRest.SENHA, dadosConfigRest.getSenha());
			props.setProperty(DadosConfigRest.PERMITIRENVIOBVBSDIRETO, dadosConfigRest.isPermitirEnvioBVBSDireto() ? "Y" : "N");
			props.setProperty(DadosConfigRest.PERMITIRBAIXAAUTOMATICAPOSICAOARMADO, dadosConfigRest.isPermitirBaixaAutomaticaPosicaoArmado() ? "Y" : "N");
			props.setProperty(DadosConfigRest.FINALIZAR_ARMADO_AUTOMATICAMENTE, dadosConfigRest.isFinalizarArmadoAutomaticamente() ? "Y" : "N");
			props.setProperty(DadosConfigRest.AUTOPRODUZIRPOSICAOARMADO, dadosConfigRest.isAutoProduzirPosiaoArmado() ? "Y" : "N");
			props.setProperty(DadosConfigRest.TRAVARSALDOINSUFICIENTE, dadosConfigRest.isTravarSaldoInsuficiente() ? "Y" : "N");
			props.setProperty(DadosConfigRest.MODOARMADO, dadosConfigRest.isModoArmado() ? "Y" : "N");
			props.setProperty(DadosConfigRest.GERENCIARLOTESCERTIFICADOSARMADO, dadosConfigRest.isGerenciarLotesCertificadosArmado() ? "Y" : "N");
			// Null becomes an empty value and other text is trimmed, so a later load returns an
			// empty string rather than null.
			props.setProperty(DadosConfigRest.TIPOCORRIDACERTIFICADOARMADO, dadosConfigRest.getTipoCorridaCertificadoArmado() == null ? "" : dadosConfigRest.getTipoCorridaCertificadoArmado().trim());
			props.setProperty(DadosConfigRest.MODOTREFILACAO, dadosConfigRest.isModoTrefilacao() ? "Y" : "N");
			props.setProperty(DadosConfigRest.BLOQUEARBITOLASDIFERENTESETIQUETAMESTRE, dadosConfigRest.isBloquearBitolasDiferentesEtiquetaMestre() ? "Y" : "N");
			props.setProperty(DadosConfigRest.RASTREAR_MP_POR_POSICAO_CARRETEL_ARMADO, dadosConfigRest.isRastrearMpPorPosicaoCarretelArmado() ? "Y" : "N");
			props.setProperty(DadosConfigRest.MANTERFIOMAQUINACONSUMIDOIGUALPESOPRODUZIDO, dadosConfigRest.isManterFioMaquinaConsumidoIgualPesoProduzido() ? "Y" : "N");
			props.setProperty(DadosConfigRest.INCREMENTAR_LOTE_AUTOMATICO, dadosConfigRest.isIncrementarLoteAutomatico() ? "Y" : "N");
			props.setProperty(DadosConfigRest.NOVOLOTETROCAPRODUTO, dadosConfigRest.isNovoLoteTrocaProduto() ? "Y" : "N");

			// Configurações do Leitor Serial
			props.setProperty(DadosConfigRest.LEITOR_ATIVO, dadosConfigRest.isLeitorAtivo() ? "Y" : "N");
			props.setProperty(DadosConfigRest.LEITOR_COM_PORT, String.valueOf(dadosConfigRest.getLeitorComPort()));
			props.setProperty(DadosConfigRest.LEITOR_BAUDE_RATE, String.valueOf(dadosConfigRest.getLeitorBaudeRate()));
			props.setProperty(DadosConfigRest.LEITOR_DATA_BITS, String.valueOf(dadosConfigRest.getLeitorDataBits()));
			props.setProperty(DadosConfigRest.LEITOR_STOP_BITS, String.valueOf(dadosConfigRest.getLeitorStopBits()));
			props.setProperty(DadosConfigRest.LEITOR_PARITY, String.valueOf(dadosConfigRest.getLeitorParity()));

			// Clears and rewrites every maquinas.* key in the same Properties before the single
			// store.
			salvarMaquinas(props, dadosConfigRest.getMaquinas());

			// FileWriter truncates the file, then store writes all merged keys after a comment
			// line and a timestamp header.
			try(FileWriter writer = new FileWriter(file)) {
				props.store(writer, "Configurações de Login REST");
			}

			// Invalida cache para a próxima leitura capturar os dados atualizados
			configCache = null;

			return true;
		} catch (FileNotFoundException e) {
			logger.error("Erro inesperado", e);
			return false;
		}catch (IOException e) {
			logger.error("Erro inesperado", e);
			return false;
		}
	}

	/**
	 * Replaces the machine section of props: every key starting with maquinas. is removed, then
	 * the count and the 1-based numbered blocks are written. Removing first means that going from
	 * three machines to two leaves no stale maquinas.3 keys behind.
	 */
	private static void salvarMaquinas(Properties props, List<ConfigWindow.MaquinaConfig> maquinas) {
		// Removal goes through the iterator because removing through props while iterating its
		// entry set would throw ConcurrentModificationException.
		Iterator<Map.Entry<Object, Object>> iterator = props.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, Object> entry = iterator.next();
			if (entry.getKey().toString().startsWith("maquinas.")) {
				iterator.remove();
			}
		}

		// An empty or null list is still recorded with count 0, so carregarMaquinas builds an
		// empty list.
		if (maquinas == null || maquinas.isEmpty()) {
			props.setProperty(MAQUINAS_COUNT, "0");
			return;
		}

		props.setProperty(MAQUINAS_COUNT, String.valueOf(maquinas.size()));

		int index = 1;
		for (ConfigWindow.MaquinaConfig m : maquinas) {
			// Keys take the form maquinas.<index>.<field>; for the second machine the name lands
			// in maquinas.2.nome.
			props.setProperty("maquinas." + index + ".idRecurso", String.valueOf(m.getIdRecurso()));
			props.setProperty("maquinas." + index + ".nome", m.getNome());
			// The declared spool number and the size of the spool list are written separately;
			// carregarMaquinas takes the number of spools to read from carreteis.count.
			props.setProperty("maquinas." + index + ".ncarreteis", m.getnCarreteis().toString());
			props.setProperty("maquinas." + index + ".carreteis.count", String.valueOf(m.getCarreteis().size()));

			int indiceCarretel = 1;
			for (ConfigWindow.CarretelConfig carretel : m.getCarreteis()) {
				// Spools are numbered from 1 within each machine, for example
				// maquinas.1.carreteis.2.codigo for the second spool of the first machine.
				props.setProperty("maquinas." + index + ".carreteis." + indiceCarretel + ".codigo", carretel.getCodigo());
				props.setProperty("maquinas." + index + ".carreteis." + indiceCarretel + ".nome", carretel.getNome());
				indiceCarretel++;
			}
			index++;
		}
	}

	/**
	 * Rebuilds the machine list from numbered keys; with null props it loads the file itself and,
	 * if that fails, logs and continues with empty props, yielding an empty list.
	 */
	public static List<ConfigWindow.MaquinaConfig> carregarMaquinas(Properties props) {
		if(props == null) {
			String base = System.getProperty("catalina.base");
			File file = new File(base, "login.properties");

			props = new Properties();
			try (FileReader reader = new FileReader(file)) {
				props.load(reader);
			} catch (Exception e) {
				logger.error("Erro inesperado", e);
			}
		}

		List<ConfigWindow.MaquinaConfig> lista = new ArrayList<>();

		// A missing count means no machines; a non-numeric count throws NumberFormatException to
		// the caller.
		int count = Integer.parseInt(props.getProperty(MAQUINAS_COUNT, "0"));

		for (int i = 1; i <= count; i++) {
			String id = props.getProperty("maquinas." + i + ".idRecurso");
			String nome = props.getProperty("maquinas." + i + ".nome");
			String ncarreteis = props.getProperty("maquinas." + i + ".ncarreteis", "1");
			// Blocks lacking idRecurso or nome are skipped, so the list can be shorter than count;
			// a non-numeric id throws from Long.valueOf.
			if (id != null && nome != null) {
				int quantidadeCarreteis = Integer.parseInt(ncarreteis);
				// The spool count defaults to ncarreteis, which itself defaults to 1; with
				// ncarreteis 2 and no spool keys the machine gets C1/Carretel 1 and C2/Carretel 2.
				int quantidadeConfigurada = Integer.parseInt(props.getProperty("maquinas." + i + ".carreteis.count", String.valueOf(quantidadeCarreteis)));
				List<ConfigWindow.CarretelConfig> carreteis = new ArrayList<>();
				for (int j = 1; j <= quantidadeConfigurada; j++) {
					String codigo = props.getProperty("maquinas." + i + ".carreteis." + j + ".codigo", "C" + j);
					String nomeCarretel = props.getProperty("maquinas." + i + ".carreteis." + j + ".nome", "Carretel " + j);
					carreteis.add(new ConfigWindow.CarretelConfig(codigo, nomeCarretel));
				}
				// quantidadeCarreteis is passed as read, so it can differ from the size of
				// carreteis when both keys are present.
				lista.add(new ConfigWindow.MaquinaConfig(Long.valueOf(id), nome, quantidadeCarreteis, carreteis));
			}
		}

		return lista;
	}

	/**
	 * Compares the given text exactly, case-sensitive, with a non-blank admin.password, and a null
	 * input never matches a configured value. When no non-blank value is configured, it compares
	 * with ADMIN_PASSWORD instead.
	 */
	public static boolean validarSenhaAdmin(String senha) {
		try {
			// getConfiguration can throw even when the file holds an admin password, for example
			// when the client id is missing; the catch below covers that case.
			String configurada = getConfiguration().getSenhaAdmin();
			if (configurada != null && !configurada.isBlank()) {
				return configurada.equals(senha);
			}
		} catch (Exception e) {
			// Sem configuração legível, vale a senha gravada no arquivo, se houver; senão, a padrão
			File file = new File(System.getProperty("catalina.base"), "login.properties");
			// Reads the file directly so the admin password still works when other keys fail to
			// parse; if a file is present but cannot be read, the method returns false instead of
			// falling back.
			if (file.exists()) {
				logger.error("Erro inesperado", e);
				Properties props = new Properties();
				try (FileReader reader = new FileReader(file)) {
					props.load(reader);
				} catch (IOException ex) {
					logger.error("Erro inesperado", ex);
					return false;
				}
				// A blank value here also drops through to the ADMIN_PASSWORD comparison.
				String configurada = props.getProperty(DadosConfigRest.SENHA_ADMIN);
				if (configurada != null && !configurada.isBlank()) {
					return configurada.equals(senha);
				}
			}
		}

		// Reached when no readable file exists or it holds no non-blank admin.password.
		return ADMIN_PASSWORD.equals(senha);
	}
}
