/*
 * Records shop-floor events for the machine bound to the current ZK session. Each event is an
 * Evento row with one EventoOperador per active session operator, plus link rows for consumed
 * raw-material labels and assembled labels, all marked unsynchronized. The self-contained
 * registrar overload opens a transaction and delegates through the EntityManager overload to
 * registrarComConsumoMps, which does the persisting. Dynamic events arrive as "id_observation" and
 * stay open when their ERP type requires finalization. While one is open, validarMaquinaLiberada
 * rejects new registrations until finalizarEventoObrigatorio closes it.
 */
package br.com.norderex.service;

import br.com.norderex.dao.EventoDAO;
import br.com.norderex.dao.ProgramacaoProducaoDAO;
import br.com.norderex.dao.TipoEventoERPDAO;
import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Evento;
import br.com.norderex.model.EventoArmado;
import br.com.norderex.model.EventoMP;
import br.com.norderex.model.EventoOperador;
import br.com.norderex.model.Operador;
import br.com.norderex.model.ProgramacaoProducao;
import br.com.norderex.model.TipoEventoERP;
import br.com.norderex.util.OperadorContext;
import br.com.norderex.util.OperadorSession;
import br.com.norderex.util.TipoEvento;
import br.com.norderex.view.ConfigWindow;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zkoss.zk.ui.Sessions;

public class EventoService {

	private static final Logger logger = LogManager.getLogger(EventoService.class);

	/**
	 * Wraps the EntityManager overload in its own transaction. Any failure is rolled back and
	 * rethrown inside a RuntimeException naming the type, including the blocking
	 * IllegalStateException. The EntityManager is closed in every case.
	 */
	public static void registrar(TipoEvento tipo, EtiquetaProducao producao, String observacao, Set<EtiquetaMP> mps,
			Collection<EtiquetaProducao> armados) {

		EntityManager em = EntityManagerProvider.getEntityManager();
		EntityTransaction tx = em.getTransaction();

		try {
			tx.begin();
			registrar(em, tipo, producao, observacao, mps, armados);
			tx.commit();
		} catch (Exception e) {
			if (tx.isActive())
				tx.rollback();
			throw new RuntimeException("Erro ao registrar evento " + tipo, e);
		} finally {
			em.close();
		}
	}

	/**
	 * Adapts a plain label collection to the consumption map with a null weight per label, so the
	 * resulting EventoMP rows carry no pesoUtilizado. LinkedHashMap keeps the caller's iteration
	 * order. A null collection stays null and an empty one gives an empty map; in both cases no
	 * EventoMP row is written.
	 */
	public static Evento registrar(EntityManager em, TipoEvento tipo, EtiquetaProducao producao, String observacao,
			Collection<EtiquetaMP> mps, Collection<EtiquetaProducao> armados) {
		Map<EtiquetaMP, java.math.BigDecimal> consumoPorMp = null;
		if (mps != null) {
			consumoPorMp = new LinkedHashMap<>();
			for (EtiquetaMP mp : mps) {
				consumoPorMp.put(mp, null);
			}
		}
		return registrarComConsumoMps(em, tipo, producao, observacao, consumoPorMp, armados);
	}

	/**
	 * Only persists into the caller's EntityManager and never begins or commits, so the caller
	 * owns the transaction and rollback.
	 */
	public static Evento registrarComConsumoMps(
			EntityManager em,
			TipoEvento tipo,
			EtiquetaProducao producao,
			String observacao,
			Map<EtiquetaMP, java.math.BigDecimal> consumoPorMp,
			Collection<EtiquetaProducao> armados) {

		// Runs before any parsing, so an open mandatory event blocks every new registration
		// through here, dynamic ones included.
		validarMaquinaLiberada();

		Long idEvento = null;
		TipoEventoERP tipoEventoERP = null;
		// For dynamic events the observation carries the ERP type id. For example, "12_parada"
		// gives idEvento 12 and observacao "parada", and "12" alone gives an empty observacao. A
		// null observation becomes "" and, like a non-numeric prefix, makes Long.valueOf throw.
		if (TipoEvento.DINAMICO.nomeEvento.equals(tipo.nomeEvento)) {
			String valorEvento = observacao == null ? "" : observacao;
			String[] partes = valorEvento.split("_", 2);
			idEvento = Long.valueOf(partes[0]);
			observacao = partes.length > 1 ? partes[1] : "";
			tipoEventoERP = new TipoEventoERPDAO().findAtivoPorId(idEvento);
			if (tipoEventoERP == null) {
				throw new IllegalArgumentException("Tipo de evento não encontrado ou inativo: " + idEvento);
			}
		}

		LocalDateTime agora = LocalDateTime.now();

		Evento evento = new Evento();
		// Stores the id in the occurrence type as the dynamic name plus "_12", the form that
		// getTipoEventoIdDinamico parses back.
		if (idEvento != null && TipoEvento.DINAMICO.nomeEvento.equals(tipo.nomeEvento)) {
			evento.setTipoOcorrencia(TipoEvento.DINAMICO.nomeEvento + "_" + idEvento);
		} else {
			evento.setTipoOcorrencia(tipo.nomeEvento);
		}
		evento.setProducao(producao);
		evento.setDtEvento(agora);
		evento.setInicioEvento(agora);
		// A null end marks the event as still running. It is set only when the ERP type demands
		// explicit finalization; every other event starts and ends at the same instant.
		evento.setFimEvento(tipoEventoERP != null && tipoEventoERP.isFinalizacaoObrigatoria() ? null : agora);
		evento.setObservacao(observacao);
		evento.setMaquina(getMaquinaAtual());
		evento.setSincronizado(false);

		// The event is persisted before the child rows that reference it.
		em.persist(evento);

		// Writes one EventoOperador per key of the session operator map, copying its id and name.
		// With no operators the event gets no operator rows.
		OperadorContext ctx = OperadorSession.get();

		for (Operador op : ctx.getOperadores().keySet()) {
			EventoOperador eo = new EventoOperador();
			eo.setEvento(evento);
			eo.setOperadorId(op.getId());
			eo.setOperador(op.getNome());
			eo.setSincronizado(false);
			em.persist(eo);
		}

		if (consumoPorMp != null) {
			for (Map.Entry<EtiquetaMP, java.math.BigDecimal> consumo : consumoPorMp.entrySet()) {
				// Reloads each label by id so the link points at an entity managed by this
				// EntityManager rather than at the instance passed in. An unknown id yields a null
				// mp on the link.
				EtiquetaMP mpManaged = em.find(EtiquetaMP.class, consumo.getKey().getId());
				EventoMP emp = new EventoMP();
				emp.setEvento(evento);
				emp.setMp(mpManaged);
				emp.setPesoUtilizado(consumo.getValue());
				emp.setSincronizado(false);
				em.persist(emp);
			}
		}

		if (armados != null) {
			for (EtiquetaProducao armado : armados) {
				// Uses the same reload-by-id step as the MP links, here for assembled production
				// labels.
				EtiquetaProducao armadoManaged = em.find(EtiquetaProducao.class, armado.getId());
				EventoArmado emp = new EventoArmado();
				emp.setEvento(evento);
				emp.setArmado(armadoManaged);
				emp.setSincronizado(false);
				em.persist(emp);
			}
		}

		return evento;
	}

	/**
	 * Checks run in order: an active type, then at least one active operator, then no open
	 * mandatory event. The type id is then packed into the observation, so id 7 with a null
	 * observacao becomes "7_". registrarComConsumoMps re-fetches the type through findAtivoPorId.
	 */
	public static void registrarEventoDinamico(TipoEventoERP tipoEvento, String observacao) {
		if (tipoEvento == null || !tipoEvento.isActive()) {
			throw new IllegalArgumentException("Tipo de evento não encontrado ou inativo");
		}
		if (!OperadorSession.get().temOperadorAtivo()) {
			throw new IllegalStateException("Não há operador(es) ativo(s) para registrar um evento");
		}

		Evento aberto = buscarEventoObrigatorioAberto();
		if (aberto != null) {
			Long tipoAberto = getTipoEventoIdDinamico(aberto);
			throw new IllegalStateException("O evento " + tipoAberto + " precisa ser finalizado antes de iniciar outro evento");
		}

		String obs = observacao == null ? "" : observacao;
		registrar(TipoEvento.DINAMICO, null, tipoEvento.getId() + "_" + obs, null, null);
	}

	public static Evento buscarEventoObrigatorioAberto() {
		return new EventoDAO().buscarEventoDinamicoAberto(getMaquinaAtual());
	}

	/**
	 * Parses the ERP type id from the occurrence suffix, so "<dynamic name>_12" gives 12. It
	 * returns null for a null event, a missing prefix, or a non-numeric suffix.
	 */
	public static Long getTipoEventoIdDinamico(Evento evento) {
		if (evento == null || evento.getTipoOcorrencia() == null) {
			return null;
		}
		String prefixo = TipoEvento.DINAMICO.nomeEvento + "_";
		if (!evento.getTipoOcorrencia().startsWith(prefixo)) {
			return null;
		}
		try {
			return Long.valueOf(evento.getTipoOcorrencia().substring(prefixo.length()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Succeeds only when the given id equals the open event's id; a mismatch, or a suffix that
	 * fails to parse, throws. It reloads the event in a fresh transaction and, if it has no end
	 * yet, sets the end to now. The event and its operator rows are then marked unsynchronized
	 * again. RuntimeExceptions are rolled back and rethrown unwrapped.
	 */
	public static Evento finalizarEventoObrigatorio(Long tipoEventoId) {
		Evento aberto = buscarEventoObrigatorioAberto();
		if (aberto == null) {
			throw new IllegalStateException("Não há evento obrigatório aguardando finalização");
		}
		Long tipoAberto = getTipoEventoIdDinamico(aberto);
		if (tipoAberto == null || !tipoAberto.equals(tipoEventoId)) {
			throw new IllegalStateException("O evento " + tipoAberto + " precisa ser finalizado antes de continuar");
		}

		EntityManager em = EntityManagerProvider.getEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			Evento managed = em.find(Evento.class, aberto.getId());
			if (managed == null) {
				throw new IllegalStateException("Evento obrigatório não encontrado no banco local");
			}
			if (managed.getFimEvento() == null) {
				managed.setFimEvento(LocalDateTime.now());
				managed.setSincronizado(false);
				for (EventoOperador operador : managed.getOperadores()) {
					operador.setSincronizado(false);
				}
			}
			tx.commit();
			return managed;
		} catch (RuntimeException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * The message tells the operator to scan the same event again, which is the route into
	 * finalizarEventoObrigatorio.
	 */
	public static void validarMaquinaLiberada() {
		Evento aberto = buscarEventoObrigatorioAberto();
		if (aberto != null) {
			Long tipoEventoId = getTipoEventoIdDinamico(aberto);
			throw new IllegalStateException("A máquina está bloqueada pelo evento " + tipoEventoId
					+ ". Bipe o mesmo evento novamente para finalizá-lo.");
		}
	}

	/**
	 * Returns null when called outside a ZK execution or when the session has no "maquina"
	 * attribute. Events then persist with a null machine.
	 */
	private static Long getMaquinaAtual() {
		if (Sessions.getCurrent() == null) {
			return null;
		}
		ConfigWindow.MaquinaConfig maquina = (ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina");
		return maquina == null ? null : maquina.getIdRecurso();
	}

	/**
	 * Records one event for the given operator instead of the session operators. It first
	 * guarantees that today's production schedule row exists.
	 */
	public static void registrarOperadorManual(TipoEvento tipo, Operador operador, EtiquetaProducao producao) {
		validarMaquinaLiberada();
		EntityManager em = EntityManagerProvider.getEntityManager();
		EntityTransaction tx = em.getTransaction();

		try {
			tx.begin();

			ProgramacaoProducaoDAO progDAO = new ProgramacaoProducaoDAO();

			// Creates today's ProgramacaoProducao unsynchronized if none exists.
			// ProgramacaoService.garantirProgramacaoSincronizada later throws when that row is
			// missing.
			if (!progDAO.existeParaData(LocalDate.now())) {
				ProgramacaoProducao p = new ProgramacaoProducao();
				p.setDataProgramacao(LocalDateTime.now());
				p.setSincronizado(false);
				progDAO.save(p);
			}
			LocalDateTime agora = LocalDateTime.now();

			Evento evento = new Evento();
			evento.setTipoOcorrencia(tipo.nomeEvento);
			evento.setProducao(producao);
			evento.setDtEvento(agora);
			evento.setInicioEvento(agora);
			evento.setFimEvento(agora);
			evento.setMaquina(getMaquinaAtual());

			em.persist(evento);

			EventoOperador eo = new EventoOperador();
			eo.setEvento(evento);
			eo.setOperador(operador.getNome());
			eo.setOperadorId(operador.getId());
			em.persist(eo);

			tx.commit();

		} catch (Exception e) {

			if (tx.isActive())
				tx.rollback();
			throw new RuntimeException("Erro ao registrar evento operador", e);

		} finally {
			em.close();
		}
	}

	/**
	 * Writes at most one MAQUINA_START per machine per day and skips it while a mandatory event is
	 * open. Any exception is logged and swallowed, so callers never see a failure.
	 */
	public static void registrarInicioMaquina(Long maquinaId) {
		try {
			EventoDAO eventoDao = new EventoDAO();

			if (eventoDao.buscarEventoDinamicoAberto(maquinaId) != null) {
				logger.warn("Máquina {} permanece bloqueada por evento obrigatório em aberto", maquinaId);
				return;
			}

			if (eventoDao.existeMaquinaStartHoje(maquinaId)) {
				return;
			}

			LocalDateTime agora = LocalDateTime.now();

			Evento evento = new Evento();
			evento.setMaquina(maquinaId);
			evento.setTipoOcorrencia(TipoEvento.MAQUINA_START.nomeEvento);
			evento.setDtEvento(agora);
			evento.setInicioEvento(agora);
			evento.setFimEvento(agora);
			evento.setSincronizado(false);

			eventoDao.save(evento);

		} catch (Exception e) {
			logger.error("Erro inesperado", e);
		}
	}

	/**
	 * True only when the event returned by ultimoEventoMaquinaHoje is MAQUINA_START. Any other
	 * type, or no event today, gives false.
	 */
	public static boolean maquinaAbertaHoje(Long maquinaId) {
		EventoDAO dao = new EventoDAO();

		Evento ultimo = dao.ultimoEventoMaquinaHoje(maquinaId);

		if (ultimo == null)
			return false;

		return TipoEvento.MAQUINA_START.nomeEvento.equals(ultimo.getTipoOcorrencia());
	}
}
