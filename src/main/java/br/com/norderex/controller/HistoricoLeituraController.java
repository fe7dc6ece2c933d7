package br.com.norderex.controller;

import br.com.norderex.dao.EtiquetaProducaoDAO;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.SyncStatus;
import br.com.norderex.service.HistoricoService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller para a tela de Histórico de Leitura.
 * Gerencia a lógica de negócio para consultar, agrupar e deletar registros de etiquetas.
 */
public class HistoricoLeituraController {

	EtiquetaProducaoDAO producaoDAO = new EtiquetaProducaoDAO();

	/**
	 * Monta a hierarquia de Etiqueta Mestre -> Etiquetas Produção.
	 * Etiquetas sem mestre são agrupadas em uma entrada especial com idEtiquetaBr -1.
	 */
	public Map<EtiquetaMestre, List<EtiquetaProducao>> montarHierarquia(LocalDateTime dataDe, LocalDateTime dataAte,SyncStatus status) {
		Map<EtiquetaMestre, List<EtiquetaProducao>> hierarquia = new LinkedHashMap<>();

		List<EtiquetaProducao> producoes = producaoDAO.buscarEtiquetasAtivas(dataDe, dataAte,status);
		// When the DAO returns null the map is empty, without even the placeholder entry.
		if (producoes != null) {
			// The placeholder master with idEtiquetaBr -1 is inserted first, so with LinkedHashMap
			// the unlinked group always comes first, even when it stays empty.
			EtiquetaMestre mestreSemVinculo = new EtiquetaMestre();
			mestreSemVinculo.setIdEtiquetaBr(-1L);
			hierarquia.put(mestreSemVinculo, new ArrayList<>());
			for (EtiquetaProducao producao : producoes) {
				EtiquetaMestre mestre = producao.getMestre();
				// Masters with id 0 or less fall into the unlinked group; getId() is unboxed, so a
				// null id would throw here.
				if (mestre != null && mestre.getId() > 0L) {
					List<EtiquetaProducao> produzido = hierarquia.get(mestre);
					// An existing but empty list is replaced by a new one; since lists are only
					// created with one element, this branch only ever appends to a non-empty list.
					if (produzido != null && produzido.size() != 0) {
						produzido.add(producao);
					} else {
						produzido = new ArrayList<>();
						produzido.add(producao);
						hierarquia.put(mestre, produzido);
					}
				} else {
					hierarquia.get(mestreSemVinculo).add(producao);
				}
			}
		}

		return hierarquia;
	}

	/**
	 * Delega o deletamento transacional para o Service.
	 */
	public boolean deletarEtiqueta(Object etiqueta) {
		return HistoricoService.deletarEtiquetaTransacional(etiqueta);
	}
}
