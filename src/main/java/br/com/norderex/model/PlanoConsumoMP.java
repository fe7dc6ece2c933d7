/*
 * In-memory plan, not a JPA entity, for covering a total weight from several raw-material labels.
 * It holds pesoTotal, the weight still uncovered in pesoRestante, and the weight taken from each
 * raw material, keyed by its id. getMps turns those keys back into EtiquetaMP objects.
 */
package br.com.norderex.model;

import br.com.norderex.dao.EtiquetaMPDAO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlanoConsumoMP {
    private BigDecimal pesoTotal;
    private BigDecimal pesoRestante;
    private Map<Long, BigDecimal> consumoPorMp; // ID da MP, Peso Consumido

    public PlanoConsumoMP() {
        this.consumoPorMp = new HashMap<>();
    }

    /**
     * True once nothing is left to cover: a pesoRestante of 0 or below gives true, 5 gives false.
     * pesoRestante has no default, so calling this before setPesoRestante throws
     * NullPointerException.
     */
    public boolean temSaldoSuficiente() {
        return this.pesoRestante.compareTo(BigDecimal.ZERO) <= 0;
    }

    // Getters e Setters
	public BigDecimal getPesoTotal() {
		return pesoTotal;
	}

	public void setPesoTotal(BigDecimal pesoTotal) {
		this.pesoTotal = pesoTotal;
	}

	public BigDecimal getPesoRestante() {
		return pesoRestante;
	}

	public void setPesoRestante(BigDecimal pesoRestante) {
		this.pesoRestante = pesoRestante;
	}

	public Map<Long, BigDecimal> getConsumoPorMp() {
		return consumoPorMp;
	}

	public void setConsumoPorMp(Map<Long, BigDecimal> consumoPorMp) {
		this.consumoPorMp = consumoPorMp;
	}
	
	/**
	 * Looks up each key, narrowed to int, through a new EtiquetaMPDAO on every call. Ids that are
	 * not found are skipped, so the set can be smaller than the map.
	 */
	public Set<EtiquetaMP> getMps() throws Exception{
		Set<EtiquetaMP> mps = new HashSet<EtiquetaMP>();
		EtiquetaMPDAO mpsDAO = new EtiquetaMPDAO(); 

		for(Map.Entry<Long, BigDecimal> mp: consumoPorMp.entrySet()) {
			EtiquetaMP mpEncontrada = mpsDAO.findById(mp.getKey().intValue());
			if(mpEncontrada != null) {
				mps.add(mpEncontrada);				
			}
		}
		return mps;
	}
}
