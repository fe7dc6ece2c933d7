/*
 * Reads Evento rows, many of them per machine and per calendar day, each call with its own
 * EntityManager from EntityManagerProvider closed in finally. "Today" means LocalDate.now() in the
 * JVM's default zone, bounded by the start of the day and LocalTime.MAX in an inclusive between.
 * Failure handling varies: several methods let JPA exceptions escape, buscarEventoInicioMaquina
 * returns null, and existeMaquinaStartHoje rethrows a checked Exception. Start, end and dynamic
 * events are told apart by tipoOcorrencia strings taken from TipoEvento.nomeEvento.
 */
package br.com.norderex.dao;

import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.Evento;
import br.com.norderex.util.TipoEvento;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

public class EventoDAO extends AbstractDAO<Evento> {    
    public EventoDAO() {
        super(Evento.class);
    }
    
    /**
     * Loads one machine's events for today together with their operadores in a single query.
     * distinct removes the repeated Evento rows that the collection join produces, so each event
     * appears once, newest first.
     */
    public List<Evento> buscarEventosDoDia(Long maquinaId) {

        EntityManager em = EntityManagerProvider.getEntityManager();

        LocalDate hoje = LocalDate.now();

        LocalDateTime ini = hoje.atStartOfDay();
        LocalDateTime fim = hoje.atTime(LocalTime.MAX);

        try {
            return em.createQuery("""
                    select distinct e
                    from Evento e
                    left join fetch e.operadores o
                    where e.maquina = :maquina
                      and e.dtEvento between :ini and :fim
                    order by e.dtEvento desc
                """, Evento.class)
                    .setParameter("maquina", maquinaId)
                    .setParameter("ini", ini)
                    .setParameter("fim", fim)
                    .getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * The latest MAQUINA_START row of today; any failure, including no row, yields null.
     */
    public Evento buscarEventoInicioMaquina(Long maquinaId) {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            LocalDate hoje = LocalDate.now();

            LocalDateTime ini = hoje.atStartOfDay();
            LocalDateTime fim = hoje.atTime(LocalTime.MAX);

            // setMaxResults(1) keeps several same-day starts from causing
            // NonUniqueResultException; when there is no row, NoResultException is thrown and the
            // catch below turns it into null.
            return em.createQuery("""
                select e
                from Evento e
                where e.maquina = :maquina
                  and e.dtEvento between :ini and :fim and e.tipoOcorrencia = :tipoOcorrencia
                order by e.dtEvento desc
            """, Evento.class)
                    .setParameter("maquina", maquinaId)
                    .setParameter("ini", ini)
                    .setParameter("fim", fim)
                    .setParameter("tipoOcorrencia", TipoEvento.MAQUINA_START.nomeEvento)
                    .setMaxResults(1)
                    .getSingleResult();

        } catch (Exception e) {
            return null;
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Counts today's MAQUINA_START events for the machine; returns true when there is at least
     * one.
     */
    public boolean existeMaquinaStartHoje(Long maquinaId) throws Exception {
        EntityManager em = null;
        try {
            em = EntityManagerProvider.getEntityManager();

            LocalDate hoje = LocalDate.now();
            LocalDateTime ini = hoje.atStartOfDay();
            LocalDateTime fim = hoje.atTime(LocalTime.MAX);

            Long total = em.createQuery("""
                            select count(e)
                            from Evento e
                            where e.maquina = :maquina
                              and e.tipoOcorrencia = :tipo
                              and e.dtEvento between :ini and :fim
                        """, Long.class)
                    .setParameter("maquina", maquinaId)
                    .setParameter("tipo", TipoEvento.MAQUINA_START.nomeEvento)
                    .setParameter("ini", ini)
                    .setParameter("fim", fim)
                    .getSingleResult();

            return total > 0;

        } catch (Exception e) {
            // Any failure becomes a checked Exception that carries only the cause's message text,
            // not the cause object.
            throw new Exception("Falha ao buscar programacao de produção: " + e.getMessage());
        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    /**
     * Returns the events tied to one production through the producao association's id, oldest
     * first.
     */
    public List<Evento> buscarPorProducao(Long producaoId) {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            return em.createQuery("""
                select e
                from Evento e
                where e.producao.id = :pid
                order by e.dtEvento
            """, Evento.class)
                    .setParameter("pid", producaoId)
                    .getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Returns the events not yet linked to any production, across all dates and machines, oldest
     * first.
     */
    public List<Evento> buscarSemProducao() {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            return em.createQuery("""
                select e
                from Evento e
                where e.producao is null
                order by e.dtEvento
            """, Evento.class)
                    .getResultList();
        } finally {
            em.close();
        }
    }

    public List<Evento> buscarSemProducao(LocalDateTime data) {
        EntityManager em = EntityManagerProvider.getEntityManager();
        LocalDate dia = data.toLocalDate();
        LocalDateTime inicio = dia.atStartOfDay();
        // Uses a half-open range from the start of the day up to the next midnight. For example, a
        // data at 15:00 selects events from 00:00 of that day up to, but not including, 00:00 of
        // the next day.
        LocalDateTime fim = dia.plusDays(1).atStartOfDay();
        try {
            return em.createQuery("""
                select e
                from Evento e
                where e.producao is null
                  and e.dtEvento >= :inicio
                  and e.dtEvento < :fim
                order by e.dtEvento
            """, Evento.class)
                    .setParameter("inicio", inicio)
                    .setParameter("fim", fim)
                    .getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Returns the unsynchronised events of all machines, ordered oldest first.
     */
    public List<Evento> buscarEventosNaoSincronizados() {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            return em.createQuery("""
                select e
                from Evento e
                where e.sincronizado = false
                order by e.dtEvento ASC
            """, Evento.class)
                    .getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Returns the newest of today's MAQUINA_START and MAQUINA_END events for the machine, or null
     * when neither exists; reading a list avoids the exception getSingleResult would throw on no
     * rows.
     */
    public Evento ultimoEventoMaquinaHoje(Long maquinaId) {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            LocalDate hoje = LocalDate.now();
            LocalDateTime inicioDia = hoje.atStartOfDay();
            LocalDateTime fimDia = hoje.atTime(LocalTime.MAX);

            List<Evento> eventos = em.createQuery("""
                                select e
                                from Evento e
                                where e.maquina = :maquina
                                  and e.tipoOcorrencia in (:start, :end)
                                  and e.dtEvento between :inicio and :fim
                                order by e.dtEvento desc
                            """, Evento.class)
                    .setParameter("maquina", maquinaId)
                    .setParameter("start", TipoEvento.MAQUINA_START.nomeEvento)
                    .setParameter("end", TipoEvento.MAQUINA_END.nomeEvento)
                    .setParameter("inicio", inicioDia)
                    .setParameter("fim", fimDia)
                    .setMaxResults(1)
                    .getResultList();

            return eventos.isEmpty() ? null : eventos.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Finds the most recently started dynamic event that is still open, meaning inicioEvento is
     * set and fimEvento is null.
     */
    public Evento buscarEventoDinamicoAberto(Long maquinaId) {
        // A null machine id returns null before any EntityManager is opened.
        if (maquinaId == null) return null;

        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            return em.createQuery("""
                            select e
                            from Evento e
                            where e.maquina = :maquina
                              and e.tipoOcorrencia like :tipo
                              and e.inicioEvento is not null
                              and e.fimEvento is null
                            order by e.inicioEvento desc
                            """, Evento.class)
                    .setParameter("maquina", maquinaId)
                    .setParameter("tipo", TipoEvento.DINAMICO.nomeEvento + "_%")
                    .setMaxResults(1)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
        } finally {
            em.close();
        }
    }

}
