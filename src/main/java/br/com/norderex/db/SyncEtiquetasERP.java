/*
 * Runs three recurring label jobs on one background thread from web application start until
 * shutdown: sending pending events, downloading labels and event types, and deleting old
 * synchronized events. Because they share a single thread, the jobs never run at the same time.
 * Each job catches its own exceptions, because the executor never runs a periodic task again once
 * it throws.
 */
package br.com.norderex.db;

import br.com.norderex.rest.WebServiceRest;
import br.com.norderex.util.EtiquetaSync;

import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncEtiquetasERP implements ServletContextListener {

	private static final Logger logger = LogManager.getLogger(SyncEtiquetasERP.class);

	/**
	 * Created in contextInitialized and null before that, which is why contextDestroyed checks it.
	 */
	private ScheduledExecutorService executor;

	/**
	 * With a fixed delay, each next run is timed from the end of the previous one, so a slow run
	 * pushes the other jobs back; the cleanup job first runs five hours after start, then every
	 * two hours.
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {

		// Thread única = sem concorrência de dados
		executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "worker-sync-erp"));

		// ============================
		// 1) Sincronização Pendentes
		// A cada 5 minutos
		// ============================
		executor.scheduleWithFixedDelay(this::sincronizarPendentes, 1, 5, TimeUnit.MINUTES);

		// ============================
		// 2) Download Etiquetas
		// A cada 15 minutos
		// ============================
		executor.scheduleWithFixedDelay(this::baixarEtiquetas, 2, 15, TimeUnit.MINUTES);

		// ============================
		// 3) Limpeza de Eventos Antigos
		// A cada 2 horas
		// ============================
		executor.scheduleWithFixedDelay(this::limparEventosAntigos, 5, 2, TimeUnit.HOURS);
	}

	// ============================================================
	// MÉTODO 1 — Sincronizar eventos pendentes
	// ============================================================
	private void sincronizarPendentes() {
		try {
			// Both network jobs skip a run when there is no internet and wait for their next
			// delay; the cleanup job does no such check.
			if (!WebServiceRest.temInternet()) {
				logger.warn("Sem internet — sincronização ignorada");
				return;
			}

			logger.info(" Sincronizando etiquetas pendentes...");
			EtiquetaSync.sincronizarPendentes();

		} catch (Exception e) {
			logger.error("Erro ao sincronizar pendentes", e);
		}
	}

	// ============================================================
	// MÉTODO 2 — Baixar etiquetas e tipos de evento
	// ============================================================
	private void baixarEtiquetas() {
		try {
			if (!WebServiceRest.temInternet()) {
				logger.warn("Sem internet — download ignorado");
				return;
			}

			logger.info(" Baixando novas etiquetas e tipos de evento...");
			EtiquetaSync.baixarPendentes();

		} catch (Exception e) {
			logger.error("Erro ao baixar etiquetas", e);
		}
	}

	// ============================================================
	// MÉTODO 3 — Limpeza automática:
	// Remove apenas eventos:
	// - sincronizado = true
	// - datahoraevento < agora - 7 dias
	// ============================================================
	private void limparEventosAntigos() {
		try {
			logger.info(" Limpando eventos antigos...");

			// The cutoff is local time seven days back from now, so a run at 14:00 removes
			// qualifying events older than 14:00 seven days earlier.
			LocalDateTime limite = LocalDateTime.now().minusDays(7);
			int removidos = EtiquetaSync.deletarEventosSincronizadosAntesDe(limite);

			logger.info(" Limpeza concluída. Eventos removidos: {}", removidos);

		} catch (Exception e) {
			logger.error("Erro ao limpar eventos antigos", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		if (executor != null) {
			// shutdown cancels future periodic runs, does not interrupt a job already running, and
			// returns without waiting for it.
			executor.shutdown();
		}
	}
}
