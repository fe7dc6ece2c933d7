/*
 * Wraps REST calls to the configured server for a wire-drawing flow. It reads manufactured
 * products, attribute sets, lot controls and attribute set instances, and runs two server
 * processes. Each request builds its URL from the server base returned by
 * ConfigController.getConfiguration() at call time and passes the caller's token to
 * RequestService. buscarProdutosPA joins products with attribute sets locally and stores a
 * lot-control id on each kept product, the kind of id buscarControleLote takes. Read methods turn
 * an error or unexpected response into an empty list or null, while process methods throw an
 * Exception instead.
 */
package br.com.norderex.service;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.pojo.AttributeSetInstancePojo;
import br.com.norderex.pojo.AttributeSetPojo;
import br.com.norderex.pojo.LotCtlPojo;
import br.com.norderex.pojo.ModelPojo;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.pojo.ProdutoPAPojo;
import br.com.norderex.pojo.TrefilacaoPayloadPojo;
import br.com.norderex.rest.RequestService;
import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.rest.pojo.DefaultResponseError;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrefilacaoService {
    
    /**
     * Serializes the payload with Gson and delegates, so this overload gets the same machine
     * check, internet check and error handling as the JSON one.
     */
    public ProcessResponsePojo executarTrefilacao(TrefilacaoPayloadPojo payload, String token) throws Exception {
        String payloadJson = new Gson().toJson(payload);
        return executarTrefilacaoJson(payloadJson, token);
    }
    
    /**
     * The machine check runs first, so any exception it throws propagates before any network use.
     * With no internet the method returns null rather than throwing, so callers must handle both a
     * null result and an Exception.
     */
    public ProcessResponsePojo executarTrefilacaoJson(String payloadJson, String token) throws Exception {
        EventoService.validarMaquinaLiberada();
        
        if (!WebServiceRest.temInternet())
            return null;

        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        String url = config.getServidor() + "/api/v1/processes/proczcedgeraretiquetatrefilacao";

        Map<String, Object> body = new HashMap<>();
        // The whole payload travels as one string parameter holding JSON, not as separate process
        // fields.
        body.put("Z_CED_Payload", payloadJson); // JSON completo

        Object response = RequestService.doPost(url, body, ProcessResponsePojo.class, DefaultResponseError.class, token);
        
        // instanceof is false for null, so a null response skips both branches and ends in the
        // generic exception below.
        if (response instanceof ProcessResponsePojo) {
            return (ProcessResponsePojo) response;
        } else if (response instanceof DefaultResponseError) {
            throw new Exception(((DefaultResponseError) response).getDetail());
        }
        
        throw new Exception("Falha ao executar processo de trefilação");
    }
    
    /**
     * The server filter keeps manufactured products flagged for steel heats. The method then keeps
     * only those whose attribute set has lot control. Example: products A (set 5), B (set 7) and C
     * (no set) with the map {5→12} give [A], with lotCtlId 12.
     */
    public List<ProdutoPAPojo> buscarProdutosPA(String token) throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        
        String url = config.getServidor() + "/api/v1/models/M_Product?" +
                     "$filter=IsManufactured eq Y and Z_CED_IsUsadoCorridaAco eq Y" +
                     "&$select=M_Product_ID,Name,Value,M_AttributeSet_ID,Z_CED_Bitola_ID";

        Object response = RequestService.doGet(url, 
            new TypeToken<ModelPojo<ProdutoPAPojo>>(){}.getType(), 
            DefaultResponseError.class, token);

        // An error or null response yields an empty list instead of an exception.
        if (!(response instanceof ModelPojo))
            return Collections.emptyList();

        @SuppressWarnings("unchecked")
        ModelPojo<ProdutoPAPojo> model = (ModelPojo<ProdutoPAPojo>) response;
        List<ProdutoPAPojo> produtos = model.getRecords() != null ? model.getRecords() : Collections.emptyList();
        
        // The attribute-set request is made even when no products came back.
        Map<Integer, Integer> lotCtlPorAttributeSet = buscarAttributeSetsComLote(token);
        
        List<ProdutoPAPojo> comControleLote = new ArrayList<>();
        for (ProdutoPAPojo p : produtos) {
            Integer attributeSetId = p.getM_AttributeSet_ID() != null ? p.getM_AttributeSet_ID().getId() : null;
            if (attributeSetId == null)
                continue;
            
            Integer lotCtlId = lotCtlPorAttributeSet.get(attributeSetId);
            if (lotCtlId == null)
                continue;
            
            p.setLotCtlId(lotCtlId);
            comControleLote.add(p);
        }
        
        return comControleLote;
    }
    
    /**
     * Builds a map from attribute set id to lot-control id for the sets where temControleLote() is
     * true. An error response gives an empty map, which makes buscarProdutosPA return an empty
     * list. If an id repeats, the later record overwrites the earlier one.
     */
    private Map<Integer, Integer> buscarAttributeSetsComLote(String token) throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        
        String url = config.getServidor() + "/api/v1/models/M_AttributeSet?" +
                     "$select=M_AttributeSet_ID,M_LotCtl_ID";

        Object response = RequestService.doGet(url, 
            new TypeToken<ModelPojo<AttributeSetPojo>>(){}.getType(), 
            DefaultResponseError.class, token);

        Map<Integer, Integer> mapa = new HashMap<>();
        
        if (response instanceof ModelPojo) {
            @SuppressWarnings("unchecked")
            ModelPojo<AttributeSetPojo> model = (ModelPojo<AttributeSetPojo>) response;
            if (model.getRecords() != null) {
                for (AttributeSetPojo aset : model.getRecords()) {
                    if (aset.getId() != null && aset.temControleLote()) {
                        mapa.put(aset.getId(), aset.getM_LotCtl_ID().getId());
                    }
                }
            }
        }
        
        return mapa;
    }
    
    /**
     * Looks up one lot control by id and returns the first matching record. It returns null when
     * nothing matches or the response is not a ModelPojo.
     */
    public LotCtlPojo buscarControleLote(int lotCtlId, String token) throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        
        String url = config.getServidor() + "/api/v1/models/M_LotCtl?" +
                     "$filter=M_LotCtl_ID eq " + lotCtlId +
                     "&$select=M_LotCtl_ID,Z_CED_QtdMax,Z_CED_Saldo";

        Object response = RequestService.doGet(url, 
            new TypeToken<ModelPojo<LotCtlPojo>>(){}.getType(), 
            DefaultResponseError.class, token);

        if (response instanceof ModelPojo) {
            @SuppressWarnings("unchecked")
            ModelPojo<LotCtlPojo> model = (ModelPojo<LotCtlPojo>) response;
            if (model.getRecords() != null && !model.getRecords().isEmpty()) {
                return model.getRecords().get(0);
            }
        }
        
        return null;
    }
    
    /**
     * The server filter already excludes instances with a null M_Lot_ID. The temLote() check below
     * filters again on the client, and an error response gives an empty list.
     */
    public List<AttributeSetInstancePojo> buscarInstancias(int attributeSetId, String token) throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        
        String url = config.getServidor() + "/api/v1/models/M_AttributeSetInstance?" +
                     "$filter=M_AttributeSet_ID eq " + attributeSetId + " and M_Lot_ID neq null" +
                     "&$select=M_AttributeSetInstance_ID,Description,Lot,M_Lot_ID";

        Object response = RequestService.doGet(url, 
            new TypeToken<ModelPojo<AttributeSetInstancePojo>>(){}.getType(), 
            DefaultResponseError.class, token);

        if (!(response instanceof ModelPojo))
            return Collections.emptyList();

        @SuppressWarnings("unchecked")
        ModelPojo<AttributeSetInstancePojo> model = (ModelPojo<AttributeSetInstancePojo>) response;
        List<AttributeSetInstancePojo> instancias = model.getRecords() != null ? model.getRecords() : Collections.emptyList();
        
        List<AttributeSetInstancePojo> comLote = new ArrayList<>();
        for (AttributeSetInstancePojo asi : instancias) {
            if (asi.temLote()) {
                comLote.add(asi);
            }
        }
        
        return comLote;
    }
    
    /**
     * Unlike the trefilação calls, this also throws when the server returns a ProcessResponsePojo
     * flagged with isError(), using its summary as the message.
     */
    public ProcessResponsePojo criarLoteInstancia(int productId, String token) throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        String url = config.getServidor() + "/api/v1/processes/proczcedcriarloteinstancia";

        Map<String, Object> body = new HashMap<>();
        body.put("M_Product_ID", productId);

        Object response = RequestService.doPost(url, body, ProcessResponsePojo.class, DefaultResponseError.class, token);
        
        if (response instanceof ProcessResponsePojo) {
            ProcessResponsePojo result = (ProcessResponsePojo) response;
            if (result.isError()) {
                throw new Exception(result.getSummary());
            }
            return result;
        } else if (response instanceof DefaultResponseError) {
            throw new Exception(((DefaultResponseError) response).getDetail());
        }
        
        throw new Exception("Falha ao criar lote/instância");
    }
    
    /**
     * Field-based variant of the same process: Qty is fixed at 1, warehouse and organization come
     * from the configuration, and the heat ids are passed as one string. This variant performs no
     * machine or internet check before posting.
     */
    public ProcessResponsePojo executarTrefilacao(int productId, BigDecimal weight, int attributeSetInstanceId, String corridaIds, String token) throws Exception {
        ConfigController.DadosConfigRest config = ConfigController.getConfiguration();
        String url = config.getServidor() + "/api/v1/processes/proczcedgeraretiquetatrefilacao";

        Map<String, Object> body = new HashMap<>();
        body.put("M_Product_ID", productId);
        body.put("Weight", weight);
        body.put("Qty", 1);
        body.put("M_AttributeSetInstance_ID", attributeSetInstanceId);
        body.put("CDI_Corrida_ID", corridaIds);
        body.put("M_Warehouse_ID", config.getArmazem());
        body.put("AD_Org_ID", config.getOrganizacao());

        Object response = RequestService.doPost(url, body, ProcessResponsePojo.class, DefaultResponseError.class, token);
        
        if (response instanceof ProcessResponsePojo) {
            return (ProcessResponsePojo) response;
        } else if (response instanceof DefaultResponseError) {
            throw new Exception(((DefaultResponseError) response).getDetail());
        }
        
        throw new Exception("Falha ao executar processo de trefilação");
    }
}
