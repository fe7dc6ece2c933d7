/*
 * Gson payload for an operation event with schedule id, user id, event type, description, start
 * and end. The start and end setters take a LocalDateTime and store UTC text built by
 * formatarDataHora, and their getters return that text.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class EventoOperacaoCreatePojo {

	/**
	 * Formats UTC time with a literal Z; formatarDataHora converts the local time to UTC first.
	 */
	private static final DateTimeFormatter IDEMPIERE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @SerializedName("Z_CED_ProgramacaoProducao_ID")
    private Long programacaoProducao;

    @SerializedName("AD_User_ID")
    private Long operador;

    @SerializedName("Z_CED_TipoEvento_ID")
    private Long tipoEvento;

    @SerializedName("Description")
    private String descricao;

    @SerializedName("Z_CED_InicioEvento")
    private String inicioEvento;

    @SerializedName("Z_CED_FimEvento")
    private String fimEvento;

    public Long getProgramacaoProducao() {
        return programacaoProducao;
    }

    public void setProgramacaoProducao(Long programacaoProducao) {
        this.programacaoProducao = programacaoProducao;
    }

    public Long getOperador() {
        return operador;
    }

    public void setOperador(Long operador) {
        this.operador = operador;
    }

    public Long getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(Long tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getInicioEvento() {
        return inicioEvento;
    }

    /**
     * Converts on the way in, so 08:00:00 local time in a UTC-03:00 default zone is stored as
     * 11:00:00Z with its date.
     */
    public void setInicioEvento(LocalDateTime inicioEvento) {

        this.inicioEvento = formatarDataHora(inicioEvento);
    }

    public String getFimEvento() {
        return fimEvento;
    }

    public void setFimEvento(LocalDateTime fimEvento) {
        this.fimEvento = formatarDataHora(fimEvento);
    }

    /**
     * Null gives null, and Gson leaves that key out by default. The local time is read in the JVM
     * default zone, so the same input gives different UTC text on hosts set to different zones.
     */
    private static String formatarDataHora(LocalDateTime dataHora) {
        return dataHora == null ? null
                : dataHora.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(IDEMPIERE_DATE_TIME_FORMATTER);
    }
}
