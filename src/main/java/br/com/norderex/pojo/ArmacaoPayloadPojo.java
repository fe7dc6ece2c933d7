/*
 * Payload whose public field names are its keys, carrying ids, a new-lot flag, type, weight,
 * quantity and a production time as Long. It also holds a list of Consumo entries, each a label id
 * with a weight.
 */
package br.com.norderex.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ArmacaoPayloadPojo {
	public int AD_Org_ID;
	public int M_Warehouse_ID;
	public int Z_CED_ProgramacaoProducao_ID;
	public int Z_CED_ElementoPlanilhamento_ID;

	public long COF_Label_ID;
	public long COF_LabelMestre_ID;

	public int Z_CED_AtribuicaoEtiqueta_ID;
	public int M_Product_ID;
	public int M_AttributeSetInstance_ID;
	public int Z_CED_RecursoUtlizado_ID;

	public boolean gerarNovoLote;

	public String CDI_Tipo;
	public BigDecimal Weight;
	public BigDecimal Qty;
	public Long dataProducao;

	public List<Consumo> consumos = new ArrayList<>();

	/**
	 * Always appends a new entry and never merges by label id, so two calls with the same id leave
	 * two entries.
	 */
	public void addConsumo(long COF_Label_ID, BigDecimal peso) {
		consumos.add(new Consumo(COF_Label_ID, peso));
	}

	public static class Consumo {
		public long COF_Label_ID;
		public BigDecimal peso;
		
		/**
		 * Leaves COF_Label_ID at 0 and peso null until the fields are set directly.
		 */
		public Consumo() {
			
		}

		public Consumo(long COF_Label_ID, BigDecimal peso) {
			this.COF_Label_ID = COF_Label_ID;
			this.peso = peso;
		}
	}
}
