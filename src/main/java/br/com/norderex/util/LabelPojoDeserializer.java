/*
 * Turns one flat JSON object into a LabelPojo by hand. Each known key is copied only when it is
 * present and not JSON null, so keys that are missing leave the pojo's defaults in place. From the
 * same flat object it may also build a nested ElementoPlanilhadoPojo and a CorridaPojo, when any
 * of their trigger keys is present. Each of these can carry its own Produto built from
 * M_Product_ID and productName. Some id keys accept either a plain number or an object with an id
 * member.
 */
package br.com.norderex.util;

import br.com.norderex.pojo.CorridaPojo;
import br.com.norderex.pojo.ElementoPlanilhadoPojo;
import br.com.norderex.pojo.LabelPojo;
import br.com.norderex.pojo.Produto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LabelPojoDeserializer implements JsonDeserializer<LabelPojo>{

	@Override
	public LabelPojo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		
		// Gson's getAsJsonObject throws IllegalStateException when the root element is not an
		// object, so arrays and primitives are rejected before any field is read.
		final JsonObject jsonObject = json.getAsJsonObject();
		
		final LabelPojo labelPojo = new LabelPojo();
		
		JsonElement id = jsonObject.get("id");
		// A missing key makes get return null, and an explicit JSON null gives a JsonNull; both
		// are skipped. A value of the wrong shape makes the getter throw, and that aborts the
		// whole label.
		if(id != null && !id.isJsonNull()) {
			labelPojo.setId( id.getAsLong());
		}
		
		JsonElement qty = jsonObject.get("qty");
		if(qty != null && !qty.isJsonNull()) {
			labelPojo.setQty( qty.getAsBigDecimal());
		}
		
		JsonElement value = jsonObject.get("value");
		if(value != null && !value.isJsonNull()) {
			labelPojo.setValue( value.getAsString());
		}
		
		JsonElement cofIsEtiquetaMestre =  jsonObject.get("COF_IsEtiquetaMestre");
		if(cofIsEtiquetaMestre!= null && !cofIsEtiquetaMestre.isJsonNull()) {
			labelPojo.setCOFIsEtiquetaMestre( cofIsEtiquetaMestre.getAsBoolean());
		}
		
		JsonElement qtdElemento = jsonObject.get("Z_CED_QtdElemento");
		if(qtdElemento != null && !qtdElemento.isJsonNull()) {
			labelPojo.setZ_CED_QtdElemento(qtdElemento.getAsBigDecimal());
		}
		
		JsonElement bvbs = jsonObject.get("Z_CED_Bvbs");
		if(bvbs != null && !bvbs.isJsonNull()) {
			labelPojo.setBvbs(bvbs.getAsString());
		}
		
		JsonElement comprimento = jsonObject.get("Z_CED_Comprimento");
		if(comprimento != null && !comprimento.isJsonNull()) {
			labelPojo.setComprimento(comprimento.getAsString());
		}
		
		JsonElement created = jsonObject.get("created");
		if(created != null && !created.isJsonNull()) {
			labelPojo.setCreated(created.getAsString());
		}
		
		JsonElement recordId = jsonObject.get("Record_ID");
		if(recordId != null && !recordId.isJsonNull()) {
			labelPojo.setRecord_id(recordId.getAsLong());
		}
		
		JsonElement status = jsonObject.get("status");
		if(status != null && !status.isJsonNull()) {
			labelPojo.setStatus(status.getAsString());
		}
		
		//Recurso: id direto ou objeto com id
		JsonElement recursosId = jsonObject.get("COF_PP_Recursos_ID");
		if(recursosId != null && !recursosId.isJsonNull()) {
			// Both 15 and {"id":15} set 15, and a numeric string such as "15" is parsed as well.
			// An array matches neither branch and is ignored.
			if(recursosId.isJsonPrimitive()) {
				labelPojo.setCOF_PP_Recursos_ID(recursosId.getAsLong());
			}else if(recursosId.isJsonObject()) {
				final JsonObject recursosIdObj = recursosId.getAsJsonObject();
				// The object must have an id member; without one, get returns null and the call
				// throws NullPointerException.
				labelPojo.setCOF_PP_Recursos_ID(recursosIdObj.get("id").getAsLong());
			}
		}
		
		//Criando o Pojo de Elemento Planilhamento Etiqueta
		
		JsonElement atribuicaoEtiquetaId = jsonObject.get("Z_CED_AtribuicaoEtiqueta_ID");
		if(atribuicaoEtiquetaId != null && !atribuicaoEtiquetaId.isJsonNull()) {
			labelPojo.setZ_CED_AtribuicaoEtiqueta_ID(atribuicaoEtiquetaId.getAsLong());
		}
		
		// These keys are read up front because the bitola and product values feed both the element
		// and the corrida built below.
		JsonElement elementoId = jsonObject.get("Z_CED_ElementoPlanilhamento_ID");
		JsonElement posicao = jsonObject.get("Z_CED_Posicao");
		JsonElement elementoNome = jsonObject.get("Z_CED_ElementoName");
		
		// The lowercase key is tried only when the mixed-case key is absent. An explicit null
		// under Z_CED_ElementoName does not trigger the fallback.
		if(elementoNome == null) {
			elementoNome = jsonObject.get("z_ced_elementoname");
		}
		
		JsonElement bitolaId = jsonObject.get("Z_CED_Bitola_ID");
		JsonElement bitola = jsonObject.get("Z_CED_Bitola");
		JsonElement romaneioId = jsonObject.get("Z_CED_Romaneio_ID");
		JsonElement morfologia = jsonObject.get("Z_Morfologia");
		
		JsonElement elementoPaiId = jsonObject.get("Z_CED_ElementoPai_ID");
		
		JsonElement qtyElementoPlanilhado = jsonObject.get("z_ced_qtyelemento");
		JsonElement peso = jsonObject.get("Z_CED_Peso");
		
		JsonElement romaneioValue = jsonObject.get("z_ced_romaneiovalue");
		
		JsonElement productId = jsonObject.get("M_Product_ID");
		JsonElement productName = jsonObject.get("productName");
		
		// The element is created only when at least one of these five keys has a value. Romaneio,
		// morfologia, quantity, peso, parent id and product are attached only then. For example,
		// an object whose only element key is Z_CED_Peso produces no element at all.
		if((elementoId != null && !elementoId.isJsonNull())
			|| (posicao != null && !posicao.isJsonNull())
			|| (elementoNome != null && !elementoNome.isJsonNull())
			|| (bitolaId != null && !bitolaId.isJsonNull())
			|| (bitola != null && !bitola.isJsonNull())) {
			
			final ElementoPlanilhadoPojo elemento = new ElementoPlanilhadoPojo();
			if(elementoId != null && !elementoId.isJsonNull()) {
				elemento.setId(elementoId.getAsLong());
			}
			
			if(posicao != null && !posicao.isJsonNull()) {
				elemento.setPosicao(posicao.getAsString());
			}
			
			if(elementoNome != null && !elementoNome.isJsonNull()) {
				elemento.setNome(elementoNome.getAsString());
			}
			
			if(bitolaId != null && !bitolaId.isJsonNull()) {
				// Bitola id accepts the same two shapes as the resource id: a number, or an object
				// whose id member is read.
				if(bitolaId.isJsonPrimitive()) {
					elemento.setZ_CED_Bitola_ID(bitolaId.getAsLong());
				}else if(bitolaId.isJsonObject()) {
					final JsonObject bitolaIdObj = bitolaId.getAsJsonObject();
					elemento.setZ_CED_Bitola_ID(bitolaIdObj.get("id").getAsLong());
				}
			}
			
			if(bitola != null && !bitola.isJsonNull()) {
				elemento.setZ_CED_Bitola(bitola.getAsString());
			}
			
			if(romaneioId != null && !romaneioId.isJsonNull()) {
				elemento.setZ_CED_Romaneio_ID(romaneioId.getAsLong());
			}
			
			if(morfologia != null && !morfologia.isJsonNull()) {
				elemento.setMorfologia(morfologia.getAsString());
			}
			
			if(qtyElementoPlanilhado != null && !qtyElementoPlanilhado.isJsonNull()) {
				// The lowercase z_ced_qtyelemento feeds the armed-product quantity, while
				// Z_CED_Peso feeds its weight.
				elemento.setQtdProdElementoArmado(qtyElementoPlanilhado.getAsBigDecimal());
			}
			
			if(peso != null && !peso.isJsonNull()) {
				elemento.setPesoProdElementoArmado(peso.getAsBigDecimal());
			}
			
			if(romaneioValue != null && !romaneioValue.isJsonNull()) {
				elemento.setZ_CED_RomaneioValue(romaneioValue.getAsString());
			}
			
			if(elementoPaiId != null && !elementoPaiId.isJsonNull()) {
				elemento.setElementoPaiId(elementoPaiId.getAsLong());
			}
			
			// A Produto is attached only when an id or a name is available; otherwise the element
			// keeps no product.
			if((productId != null && !productId.isJsonNull())
					|| (productName != null && !productName.isJsonNull())) {
				final Produto produto = new Produto();
				
				if(productId != null && !productId.isJsonNull()) {
					
					if(productId.isJsonPrimitive()) {
						produto.setId(productId.getAsLong());
					}else if(productId.isJsonObject()) {
						// In the object form both id and identifier are required members; a
						// missing identifier makes get return null and the call throws.
						final JsonObject productIdObj = productId.getAsJsonObject();
						produto.setId(productIdObj.get("id").getAsLong());
						produto.setIdentifier(productIdObj.get("identifier").getAsString());
					}
					
					
				}
				
				// productName is applied after the id object, so it wins when both are given. For
				// example, {"id":7,"identifier":"A"} together with productName "B" leaves
				// identifier "B".
				if(productName != null && !productName.isJsonNull()) {
					produto.setIdentifier(productName.getAsString());
				}
				
				elemento.setProduto(produto);
			}
			labelPojo.setElementoPlanilhado(elemento);
		}
		
		//Criando o pojo de Corrida
		
		JsonElement cdiNoCorrida = jsonObject.get("CDI_NoCorrida");
		JsonElement tipo = jsonObject.get("cdi_tipo");
		JsonElement qtyCorrida = jsonObject.get("z_ced_qtycorrida");
		JsonElement weight = jsonObject.get("weight");
		JsonElement saldoCorrida = jsonObject.get("cdi_saldocorrida");
		JsonElement cdiCorridaId = jsonObject.get("CDI_Corrida_ID");
		
		
		// The corrida is created only when the heat number, tipo, quantity, weight or balance is
		// present. CDI_Corrida_ID, bitola and product are copied only inside it, so a lone
		// CDI_Corrida_ID yields no corrida.
		if((cdiNoCorrida != null && !cdiNoCorrida.isJsonNull())
			|| (tipo != null && !tipo.isJsonNull())
			|| (qtyCorrida != null && !qtyCorrida.isJsonNull())
			|| (qtyCorrida != null && !qtyCorrida.isJsonNull())
			|| (weight != null && !weight.isJsonNull())
			|| (saldoCorrida != null && !saldoCorrida.isJsonNull())) {
			final CorridaPojo corrida = new CorridaPojo();
			
			if(cdiNoCorrida != null && !cdiNoCorrida.isJsonNull()) {
				
				corrida.setCDI_NoCorrida(cdiNoCorrida.getAsString());
				
			}
			
			if(tipo != null && !tipo.isJsonNull()) {
				corrida.setCDI_Tipo(tipo.getAsString());
			}
			
			if(qtyCorrida != null && !qtyCorrida.isJsonNull()) {
				// Quantity is read as an int here, unlike the BigDecimal quantities elsewhere in
				// this method.
				corrida.setQty(qtyCorrida.getAsInt());
			}
			
			if(weight != null && !weight.isJsonNull()) {
				corrida.setWeight(weight.getAsBigDecimal());
			}
			
			if(saldoCorrida != null && !saldoCorrida.isJsonNull()) {
				corrida.setCDI_SaldoCorrida(saldoCorrida.getAsBigDecimal());
			}
			
			if(bitolaId != null && !bitolaId.isJsonNull()) {
				if(bitolaId.isJsonPrimitive()) {
					corrida.setZ_CED_Bitola_ID(bitolaId.getAsLong());
				}else if(bitolaId.isJsonObject()) {
					corrida.setZ_CED_Bitola_ID(bitolaId.getAsJsonObject().get("id").getAsLong());
				}
			}
			
			if(bitola != null && !bitola.isJsonNull()) {
				corrida.setZ_CED_Bitola(bitola.getAsString());
			}
			
			if(cdiCorridaId != null && !cdiCorridaId.isJsonNull()) {
				corrida.setId(cdiCorridaId.getAsLong());
			}
			
			if((productId != null && !productId.isJsonNull())
					|| (productName != null && !productName.isJsonNull())) {
				// A separate Produto instance is built, so the element and the corrida never share
				// one object.
				final Produto produto = new Produto();
				
				if(productId != null && !productId.isJsonNull()) {
					if(productId.isJsonPrimitive()) {
						produto.setId(productId.getAsLong());
					}else if(productId.isJsonObject()) {
						// Here the object form sets only the id; the identifier comes only from
						// productName.
						produto.setId(productId.getAsJsonObject().get("id").getAsLong());
					}
				}
				
				if(productName != null && !productName.isJsonNull()) {
					produto.setIdentifier(productName.getAsString());
				}
				
				corrida.setM_Product_ID(produto);
			}
			
			labelPojo.setCorrida(corrida);
		}
		
		
		// When no key matched, the result is a LabelPojo with no fields set and no nested objects.
		return labelPojo;
	}

}
