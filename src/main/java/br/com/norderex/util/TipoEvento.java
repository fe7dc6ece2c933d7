package br.com.norderex.util;

/**
 * Event types, each pairing a name used in text with a numeric id. Several constants share id 0,
 * so the id alone does not identify a type.
 */
public enum TipoEvento {
    MAQUINA_START("INICIO_MAQUINA", 1000002),
    MAQUINA_END("ENCERRA_MAQUINA", 1000003),
    OPERADOR_ENTRA("INICIO_OPERADOR", 1000000),
    OPERADOR_SAI("SAIDA_OPERADOR", 1000001),
    PRODUCAO("PRODUCAO", 1000004),
    REALOCACAO_MESTRE("REALOCACAO", 0),
    DINAMICO("DINAMICO", 0),
    TREFILACAO ("TREFILACAO", 100);
    
    
    public String nomeEvento;
    public Integer idEvento;
    
    private TipoEvento(String nomeEvento, Integer idEvento) {
    	this.nomeEvento = nomeEvento;
    	this.idEvento = idEvento;
	}
    
    /**
     * Matching ignores case and accepts either the event name or the constant name. For example,
     * "realocacao" and "REALOCACAO_MESTRE" both give REALOCACAO_MESTRE. A null, blank or unknown
     * value throws IllegalArgumentException.
     */
    public static TipoEvento fromNomeEvento(String valor) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException("Tipo de evento nulo");
        }

        for (TipoEvento t : TipoEvento.values()) {
            if (t.nomeEvento.equalsIgnoreCase(valor)
                || t.name().equalsIgnoreCase(valor)) {
                return t;
            }
        }

        throw new IllegalArgumentException("TipoEvento inválido: " + valor);
    }
}
