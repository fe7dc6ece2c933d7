/*
 * Reads an event type from JSON through Gson and exposes it read-only, since only getters are
 * defined. Reference fields are parsed into a private nested type holding just an id, and the
 * getters flatten each to that id or null. The two flag fields are kept as Object so they accept
 * either JSON booleans or strings, and their getters convert them to Boolean.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

public class TipoEventoPojo {

    /**
     * Gson accepts either id or Z_CED_TipoEvento_ID when reading this field, but always writes it
     * back as id; uid and Z_CED_TipoEvento_UU work the same way for uuid.
     */
    @SerializedName(value = "id", alternate = "Z_CED_TipoEvento_ID")
    private Long id;

    @SerializedName("AD_Client_ID")
    private ReferenciaPojo adClient;

    @SerializedName("AD_Org_ID")
    private ReferenciaPojo adOrg;

    @SerializedName("Created")
    private String created;

    @SerializedName("CreatedBy")
    private ReferenciaPojo createdBy;

    @SerializedName("IsActive")
    private Boolean active;

    @SerializedName("Name")
    private String nome;

    @SerializedName("Z_CED_IsFinalizacaoObrigatoria")
    private Object finalizacaoObrigatoria;

    @SerializedName("Z_CED_IsExigeObservacao")
    private Object exigeObservacao;

    @SerializedName("Updated")
    private String updated;

    @SerializedName("UpdatedBy")
    private ReferenciaPojo updatedBy;

    @SerializedName(value = "uid", alternate = "Z_CED_TipoEvento_UU")
    private String uuid;

    public Long getId() {
        return id;
    }

    public Long getAdClientId() {
        return obterId(adClient);
    }

    public Long getAdOrgId() {
        return obterId(adOrg);
    }

    public String getCreated() {
        return created;
    }

    public Long getCreatedBy() {
        return obterId(createdBy);
    }

    public Boolean getActive() {
        return active;
    }

    public String getNome() {
        return nome;
    }

    public Boolean getFinalizacaoObrigatoria() {
        return obterBoolean(finalizacaoObrigatoria);
    }

    public Boolean getExigeObservacao() {
        return obterBoolean(exigeObservacao);
    }

    public String getUpdated() {
        return updated;
    }

    public Long getUpdatedBy() {
        return obterId(updatedBy);
    }

    public String getUuid() {
        return uuid;
    }

    private static Long obterId(ReferenciaPojo referencia) {
        return referencia == null ? null : referencia.getId();
    }

    /**
     * Returns null for null or unrecognised input; strings are trimmed and matched
     * case-insensitively, so " y " and "TRUE" give true, "n" gives false, and a number such as 1
     * gives null.
     */
    private static Boolean obterBoolean(Object valor) {
        if (valor == null) {
            return null;
        }
        if (valor instanceof Boolean booleano) {
            return booleano;
        }
        String texto = String.valueOf(valor).trim();
        if ("Y".equalsIgnoreCase(texto) || "true".equalsIgnoreCase(texto)) {
            return true;
        }
        if ("N".equalsIgnoreCase(texto) || "false".equalsIgnoreCase(texto)) {
            return false;
        }
        return null;
    }

    /**
     * Matches a JSON object that has an id member; Gson ignores any other members of that object.
     */
    private static class ReferenciaPojo {
        private Long id;

        public Long getId() {
            return id;
        }
    }
}
