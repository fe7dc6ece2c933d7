/*
 * Gson payload for an operator event with an assignment id, a user id and a production date.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

public class EventoOperadorCreatePojo {
	
	 	@SerializedName("Z_CED_AtribuicaoEtiqueta_ID")
	    private Long atribuicaoEtiqueta;

	    @SerializedName("AD_User_ID")
	    private Long operador;

	    /**
	     * Stored and sent exactly as given, with no conversion or format check, unlike the event
	     * times in EventoOperacaoCreatePojo.
	     */
	    @SerializedName("Z_CED_DataProducao")
	    private String dataProducao;

	    public Long getAtribuicaoEtiqueta() {
	        return atribuicaoEtiqueta;
	    }

	    public void setAtribuicaoEtiqueta(Long atribuicaoEtiqueta) {
	        this.atribuicaoEtiqueta = atribuicaoEtiqueta;
	    }

	    public Long getOperador() {
	        return operador;
	    }

	    public void setOperador(Long operador) {
	        this.operador = operador;
	    }

	    public String getDataProducao() {
	        return dataProducao;
	    }

	    public void setDataProducao(String dataProducao) {
	        this.dataProducao = dataProducao;
	    }
	

}
