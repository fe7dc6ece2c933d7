/*
 * Calls the ERP to finish an armação, to create a lot instance for a product, and to gather what a
 * product's lot management needs. carregarGestaoLote chains the lookups in order: the product,
 * then its attribute set, then that set's lot control, then the set's instances that have a lot.
 * It packs the results into one GestaoLoteArmadoPojo. Each lookup sends a GET to the model
 * endpoint with $filter and $select in the query and reads records from a ModelPojo. A
 * DefaultResponseError becomes an Exception carrying its detail, and a 404 escapes as
 * RequestService.ExceptionResourceNotFound.
 */
package br.com.norderex.service;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.pojo.ArmacaoPayloadPojo;
import br.com.norderex.pojo.AttributeSetInstancePojo;
import br.com.norderex.pojo.AttributeSetPojo;
import br.com.norderex.pojo.GestaoLoteArmadoPojo;
import br.com.norderex.pojo.LotCtlPojo;
import br.com.norderex.pojo.ModelPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.pojo.ProdutoPAPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.rest.pojo.DefaultResponseError;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArmacaoService {

	public ProcessResponsePojo finalizarArmacao(ArmacaoPayloadPojo payload, String token) throws Exception {

		// Checked before anything else, so an unreachable server gives this message instead of a
		// wrapped request failure.
		if (!WebServiceRest.temInternet()) {
			throw new Exception("Não foi possível finalizar a armação porque o ERP está indisponível");
		}

		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		String url = config.getServidor() + WebServiceRest.PROCESS + WebServiceRest.PROCESS_FINALIZAR_ARMACAO;

		Map<String, Object> body = new HashMap<>();
		// The payload is turned into JSON text with a plain Gson and sent as a string value, so
		// the process receives JSON nested inside the outer JSON body.
		body.put("Z_CED_Payload", new Gson().toJson(payload));

		Object response = RequestService.doPost(url, body, ProcessResponsePojo.class, DefaultResponseError.class, token);

		// A reply that parsed as ProcessResponsePojo can still report failure through isError, and
		// its summary then becomes the exception message.
		if (response instanceof ProcessResponsePojo resultado) {
			if (resultado.isError()) {
				throw new Exception(resultado.getSummary());
			}
			return resultado;
		}

		if (response instanceof DefaultResponseError erro) {
			throw new Exception(erro.getDetail());
		}

		// Reached when the reply is neither type, for example an empty body that parses to null.
		throw new Exception("Falha ao executar o processo de finalização da armação");
	}

	public GestaoLoteArmadoPojo carregarGestaoLote(long produtoId, String token) throws Exception {
		ProdutoPAPojo produto = buscarProduto(produtoId, token);

		// A missing or non-positive attribute set ID means the product has no attribute set; this
		// check runs before the ID is unboxed into an int below.
		if (produto.getM_AttributeSet_ID() == null || produto.getM_AttributeSet_ID().getId() == null
				|| produto.getM_AttributeSet_ID().getId() <= 0) {
			throw new Exception("O produto " + produto.getValue() + " - " + produto.getName()
					+ " não possui Conjunto de Atributos");
		}

		int attributeSetId = produto.getM_AttributeSet_ID().getId();

		AttributeSetPojo conjuntoAtributos = buscarConjuntoAtributos(attributeSetId, token);

		if (!conjuntoAtributos.temControleLote()) {
			throw new Exception("O Conjunto de Atributos do produto " + produto.getValue() + " - " + produto.getName()
					+ " não possui Controle de Lote");
		}

		int lotCtlId = conjuntoAtributos.getM_LotCtl_ID().getId();

		LotCtlPojo controleLote = buscarControleLote(lotCtlId, token);

		if (controleLote == null) {
			throw new Exception("Não foi possível carregar o Controle de Lote do produto " + produto.getValue() + " - "
					+ produto.getName());
		}

		// An empty list is accepted here; only the product, attribute set and lot control are
		// required.
		List<AttributeSetInstancePojo> instancias = buscarInstancias(attributeSetId, token);

		// Copies the lot control ID onto the product, so the returned product carries it too.
		produto.setLotCtlId(lotCtlId);

		GestaoLoteArmadoPojo gestao = new GestaoLoteArmadoPojo();
		gestao.setProduto(produto);
		gestao.setConjuntoAtributos(conjuntoAtributos);
		gestao.setControleLote(controleLote);
		gestao.setInstancias(instancias);

		return gestao;
	}

	public ProdutoPAPojo buscarProduto(long produtoId, String token) throws Exception {
		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		String url = config.getServidor() + WebServiceRest.MODEL + WebServiceRest.PRODUCT
				+ "?$filter=M_Product_ID eq " + produtoId + "&$select=M_Product_ID,Name,Value,M_AttributeSet_ID";

		Object response = RequestService.doGet(url, new TypeToken<ModelPojo<ProdutoPAPojo>>() {
		}.getType(), DefaultResponseError.class, token);

		if (response instanceof DefaultResponseError erro) {
			throw new Exception(erro.getDetail());
		}

		if (response instanceof ModelPojo<?> model && model.getRecords() != null && !model.getRecords().isEmpty()) {
			@SuppressWarnings("unchecked")
			ModelPojo<ProdutoPAPojo> m = (ModelPojo<ProdutoPAPojo>) model;
			// With the filter on the ID, the first record is returned and any others are ignored.
			return m.getRecords().get(0);
		}

		// An empty or missing record list means the product was not found.
		throw new Exception("Produto não encontrado no ERP: " + produtoId);
	}

	public AttributeSetPojo buscarConjuntoAtributos(int attributeSetId, String token) throws Exception {
		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		String url = config.getServidor() + WebServiceRest.MODEL + WebServiceRest.ATTRIBUTE_SET
				+ "?$filter=M_AttributeSet_ID eq " + attributeSetId + "&$select=M_AttributeSet_ID,M_LotCtl_ID";

		Object response = RequestService.doGet(url, new TypeToken<ModelPojo<AttributeSetPojo>>() {
		}.getType(), DefaultResponseError.class, token);

		if (response instanceof DefaultResponseError erro) {
			throw new Exception(erro.getDetail());
		}

		if (response instanceof ModelPojo<?> model && model.getRecords() != null && !model.getRecords().isEmpty()) {
			@SuppressWarnings("unchecked")
			ModelPojo<AttributeSetPojo> m = (ModelPojo<AttributeSetPojo>) model;
			return m.getRecords().get(0);
		}

		throw new Exception("Conjunto de Atributos não encontrado no ERP: " + attributeSetId);
	}

	public LotCtlPojo buscarControleLote(int lotCtlId, String token) throws Exception {
		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		String url = config.getServidor() + WebServiceRest.MODEL + WebServiceRest.LOT_CTL
				+ "?$filter=M_LotCtl_ID eq " + lotCtlId + "&$select=M_LotCtl_ID,Z_CED_QtdMax,Z_CED_Saldo";

		Object response = RequestService.doGet(url, new TypeToken<ModelPojo<LotCtlPojo>>() {
		}.getType(), DefaultResponseError.class, token);

		if (response instanceof DefaultResponseError erro) {
			throw new Exception(erro.getDetail());
		}

		if (response instanceof ModelPojo<?> model && model.getRecords() != null && !model.getRecords().isEmpty()) {
			@SuppressWarnings("unchecked")
			ModelPojo<LotCtlPojo> m = (ModelPojo<LotCtlPojo>) model;
			return m.getRecords().get(0);
		}

		// Unlike the other lookups, no matching record gives null rather than an exception;
		// carregarGestaoLote turns that into its own message.
		return null;
	}

	public List<AttributeSetInstancePojo> buscarInstancias(int attributeSetId, String token) throws Exception {
		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		// The server filter asks for instances with a lot ID, and the loop below also drops
		// records whose temLote is false.
		String url = config.getServidor() + WebServiceRest.MODEL + WebServiceRest.ATTRIBUTE_SET_INSTANCE
				+ "?$filter=M_AttributeSet_ID eq " + attributeSetId + " and M_Lot_ID neq null"
				+ "&$select=M_AttributeSetInstance_ID,Description,Lot,M_Lot_ID";

		Object response = RequestService.doGet(url, new TypeToken<ModelPojo<AttributeSetInstancePojo>>() {
		}.getType(), DefaultResponseError.class, token);

		if (response instanceof DefaultResponseError erro) {
			throw new Exception(erro.getDetail());
		}

		if (response instanceof ModelPojo<?> model && model.getRecords() != null) {
			@SuppressWarnings("unchecked")
			ModelPojo<AttributeSetInstancePojo> m = (ModelPojo<AttributeSetInstancePojo>) model;
			List<AttributeSetInstancePojo> instancias = new ArrayList<>();
			for (AttributeSetInstancePojo instancia : m.getRecords()) {
				// Somente registros com lote definido
				if (instancia.temLote()) {
					instancias.add(instancia);
				}
			}

			// Ordenar do maior para o menor ID, nulos por último
			instancias.sort((asi1, asi2) -> {
				Integer id1 = asi1.getId();
				Integer id2 = asi2.getId();

				if (id1 == null && id2 == null) {
					return 0;
				}

				if (id1 == null) {
					return 1;
				}

				if (id2 == null) {
					return -1;
				}

				// Comparing id2 to id1 reverses natural order; for example, IDs 5, null, 12 come
				// out as 12, 5, null.
				return id2.compareTo(id1);
			});

			return instancias;
		}

		// Reached when the reply is not a ModelPojo or has no record list. The returned list is
		// immutable, unlike the ArrayList built above.
		return Collections.emptyList();
	}

	/**
	 * Posts only the product ID to the lot creation process and treats the reply the same way
	 * finalizarArmacao does.
	 */
	public ProcessResponsePojo criarLoteInstancia(long produtoId, String token) throws Exception {
		ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
		String url = config.getServidor() + WebServiceRest.PROCESS + WebServiceRest.PROCESS_CRIAR_LOTE;

		Map<String, Object> body = new HashMap<>();
		body.put("M_Product_ID", produtoId);

		Object response = RequestService.doPost(url, body, ProcessResponsePojo.class, DefaultResponseError.class,
				token);

		if (response instanceof ProcessResponsePojo resultado) {
			if (resultado.isError()) {
				throw new Exception(resultado.getSummary());
			}
			return resultado;
		}

		if (response instanceof DefaultResponseError erro) {
			throw new Exception(erro.getDetail());
		}

		throw new Exception("Falha ao criar lote e instância de atributo");
	}
}
