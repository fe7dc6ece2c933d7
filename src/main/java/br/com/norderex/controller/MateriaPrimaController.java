/*
 * Resolves raw-material labels. A scanned reading is parsed and looked up on the server's
 * z_ced_rv_etiquetas view, and the matching label is returned from the local store, or saved there
 * first if it is new. The class also lists active raw-material labels, returns a label's
 * production list and deletes labels through one static DAO. Its own EtiquetaParser accepts MP_
 * plus a value, or the bare value, and tags every result as MP.
 */
package br.com.norderex.controller;

import br.com.norderex.dao.EtiquetaMPDAO;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.ProducaoMP;
import br.com.norderex.pojo.CorridaPojo;
import br.com.norderex.pojo.LabelPojo;
import br.com.norderex.pojo.ModelPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.pojo.DefaultResponseError;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MateriaPrimaController {

	private static EtiquetaMPDAO mpDAO = new EtiquetaMPDAO();

	public List<EtiquetaMP> carregarMPs() throws Exception {
		try {
			return mpDAO.findAtivas();
		} catch (Exception e) {
			throw new Exception("Falha ao carregar matérias-primas ativas: " + e.getMessage());
		}
	}

	/**
	 * The reading is parsed here, and the extracted id is parsed again inside buscarMPPorValor.
	 */
	public static EtiquetaMP buscarMP(String leitura, String token) throws Exception {
		LeituraBVBSController.EtiquetaRef ref = LeituraBVBSController.EtiquetaParser.parse(leitura);

		return buscarMPPorValor(ref.getId(), token);
	}

	public static EtiquetaMP buscarMPPorValor(String leitura, String token) throws Exception {
		LeituraBVBSController.EtiquetaRef ref = null;
		try {
			ref = LeituraBVBSController.EtiquetaParser.parse(leitura);
		} catch (Exception e) {
			e.printStackTrace();
			// When parsing fails, a reading that contains MP rethrows the parse error; any other
			// reading is trimmed and used as the id.
			if (leitura.contains("MP"))
				throw e;
			else
				ref = new LeituraBVBSController.EtiquetaRef("MP", leitura.trim());

		}

		try {
			Type type = new TypeToken<ModelPojo<LabelPojo>>() {
			}.getType();
			// The id is placed in an OData string-literal filter on the value column, escaped by
			// literalOData.
			Object responseLabel = RequestService.doGet(ConfigController.getConfiguration().getServidor() + "/api/v1/views/z_ced_rv_etiquetas?$filter= value eq '" + literalOData(ref.getId()) + "'", type, DefaultResponseError.class, null);
			if (!(responseLabel instanceof ModelPojo)) {

				StringBuilder msg = new StringBuilder();
				msg.append("Falha ao buscar matéria prima ");
				if (responseLabel instanceof DefaultResponseError error) {
					msg.append(error.getDetail());
				}
				throw new Exception(msg.toString());
			}

			@SuppressWarnings("unchecked")
			ModelPojo<LabelPojo> model = (ModelPojo<LabelPojo>) responseLabel;
			// An empty result throws; when several rows match, only the first record is used.
			if (model == null || model.getRowCount() == 0) {
				throw new Exception("Nenhum registro encontrado");
			}
			LabelPojo labelPojo = model.records.get(0);

			CorridaPojo corrida = labelPojo.getCorrida();
			// A label without a corrida returns null instead of throwing, so callers must check
			// for null.
			if (corrida == null)
				return null;

			EtiquetaMP mp =new EtiquetaMP(corrida, labelPojo);
			EtiquetaMP encontrada = null;
			// The server record's id is looked up locally first, so repeated scans return the
			// stored entity and the label is saved only once.
			if ((encontrada=mpDAO.findByEtiquetaBr(labelPojo.getId()))!=null) return encontrada;
			mpDAO.save(mp);
			return  mp;
		} catch (Exception e) {
			throw new Exception("Falha ao buscar etiqueta de matéria prima: " + leitura + " - " + e.getMessage());
		}
	}

	private static String literalOData(String valor) {
		// Doubles single quotes as OData string literals require; for example, A'B becomes A''B.
		return valor == null ? null : valor.replace("'", "''");
	}

	public EtiquetaRef getTipoEtiqueta(String leitura) {
		return EtiquetaParser.parse(leitura);

	}

	/**
	 *  Formato de etiqueta aceito:
	 *  MP_ + número da etiqueta, ou apenas o número
	 * */

	public static class EtiquetaRef {
		private String tipo;
		private String id;

		public EtiquetaRef(String tipo, String id) {
			this.tipo = tipo;
			this.id = id;
		}

		public String getTipo() {
			return tipo;
		}

		public String getId() {
			return id;
		}

	}

	public static class EtiquetaParser {

		/**
		 * Either branch accepts any non-empty text without line breaks. For example, "MP_" alone
		 * fails the first branch and yields the id "MP_" from the second.
		 */
		private static final Pattern PADRAO = Pattern.compile("^(?:MP_(.+)|(.+))$");

		public static EtiquetaRef parse(String leitura) {
			if (leitura == null || leitura.isBlank()) {
				throw new IllegalArgumentException("Etiqueta não informada");
			}
			// Normalizing lets lowercase input work: " mp_42 " becomes "MP_42" and yields the id
			// "42".
			String leituraNormalizada = leitura.trim().toUpperCase();
			Matcher m = PADRAO.matcher(leituraNormalizada);
			if (!m.matches()) {
				throw new IllegalArgumentException("Formato inválido de Etiqueta, apenas aceito etiquetas de Matéria Prima: " + leitura);
			}
			String chaveBusca = m.group(1) != null ? m.group(1) : m.group(2);
			return new EtiquetaRef("MP", chaveBusca);
		}
	}

	public List<ProducaoMP> obterEtiquetasElemento(EtiquetaMP etiquetaMp) {
		return etiquetaMp.getProducoes();
	}

	public void deletarEtiqueta(EtiquetaMP item) throws Exception {
		try {

			mpDAO.delete(item);
		} catch (Exception e) {
			// The thrown exception does not include the message of the original one.
			throw new Exception("Falha ao deletar etiqueta");
		}

	}

	

}
