/*
 * Gson payload whose @SerializedName keys map the Java fields to Z_CED_ProgramacaoProducao_ID and
 * Z_CED_RecursoUtlizado_ID. By default Gson leaves a field that is still null out of the JSON.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

public class AtribuicaoEtiquetaCreatePojo {

    @SerializedName("Z_CED_ProgramacaoProducao_ID")
    private Long programacaoProducao;

    @SerializedName("Z_CED_RecursoUtlizado_ID")
    private Long recursoUtilizado;

    public Long getProgramacaoProducao() {
        return programacaoProducao;
    }

    public void setProgramacaoProducao(Long programacaoProducao) {
        this.programacaoProducao = programacaoProducao;
    }

    public Long getRecursoUtilizado() {
        return recursoUtilizado;
    }

    public void setRecursoUtilizado(Long recursoUtilizado) {
        this.recursoUtilizado = recursoUtilizado;
    }
}
