/*
 * Builds a payload whose public fields callers set directly, plus a list of consumption entries,
 * each tying a CDI_Corrida_ID and a COF_Label_ID to a weight. The list starts empty, and
 * addConsumo appends one entry per call without checking for duplicates.
 */
package br.com.norderex.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TrefilacaoPayloadPojo {
    public static final String LOTE_NOVO = "NOVO_LOTE";
    public static final String LOTE_INCREMENTAR = "INCREMENTAR";

    public int AD_Org_ID;
    public int M_Warehouse_ID;
    public int M_Product_ID;
    public int M_AttributeSetInstance_ID;
    public int Z_CED_RecursoUtlizado_ID;

    public BigDecimal WeightConsumido;
    public BigDecimal WeightProduzido;

    public String loteDecisao;
    public boolean usarLoteComoCorrida;

    public String noCorrida;

    public List<Consumo> consumos = new ArrayList<>();

    public Long dataProducao;

    public void addConsumo(long corridaId, long labelId, BigDecimal peso) {
        consumos.add(new Consumo(corridaId, labelId, peso));
    }

    public static class Consumo {
        public long CDI_Corrida_ID;
        public long COF_Label_ID;
        public BigDecimal peso;

        /**
         * The no-argument constructor lets libraries that instantiate by reflection create a
         * Consumo before filling its fields.
         */
        public Consumo() {
        }

        public Consumo(long CDI_Corrida_ID, long COF_Label_ID, BigDecimal peso) {
            this.CDI_Corrida_ID = CDI_Corrida_ID;
            this.COF_Label_ID = COF_Label_ID;
            this.peso = peso;
        }
    }
}
