/*
 * Records how much raw-material (EtiquetaMP) weight each production label consumes, inside JPA
 * transactions. It writes ProducaoMP or ProducaoArmadoMP rows and registers a PRODUCAO event
 * through EventoService. The private processarProducao does the shared work: it checks the
 * machine, the master label and the bitola, then spreads the weight still to produce over the
 * selected MPs, either evenly or in order, and falls back to a reserve MP for any remainder.
 * processarProducaoArmado locks a parent label, allocates each element's weight over its position
 * labels and can run processarProducao for each allocation on the same EntityManager, so
 * everything commits or rolls back together; only after commit does it sync the position events.
 * simularConsumo repeats the even split without writing anything, and the last* fields hand the
 * event of the latest call back to callers.
 */
package br.com.norderex.service;

import br.com.norderex.controller.ConfigController;
import br.com.norderex.dao.EventoDAO;
import br.com.norderex.dao.ProgramacaoProducaoDAO;
import br.com.norderex.db.EntityManagerProvider;
import br.com.norderex.model.EtiquetaMP;
import br.com.norderex.model.EtiquetaMestre;
import br.com.norderex.model.EtiquetaProducao;
import br.com.norderex.model.Evento;
import br.com.norderex.model.PlanoConsumoMP;
import br.com.norderex.model.ProducaoArmadoMP;
import br.com.norderex.model.ProducaoMP;
import br.com.norderex.model.ProgramacaoProducao;
import br.com.norderex.model.SyncStatus;
import br.com.norderex.pojo.ProcessResponsePojo;
import br.com.norderex.util.EtiquetaSync;
import br.com.norderex.util.SaldoInsuficienteMpException;
import br.com.norderex.util.TipoEvento;
import br.com.norderex.view.ConfigWindow;
import br.com.norderex.view.DevBVBSToolbar;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zkoss.zk.ui.Sessions;

public class ProducaoService {
    /**
     * Set only when processarProducao registers an event. The early return for a label with
     * nothing left to consume leaves the event of an earlier call in place.
     * processarProducaoArmado reads it right after each nested call to collect the position
     * events.
     */
    private Evento lastEvento;
    private Evento lastEventoRemanescente;
    /**
     * Assigned by processarProducaoArmado: either the event it just registered or, when the parent
     * label was already processed, the newest PRODUCAO event found for that label.
     */
    private Evento lastEventoArmado;

    /**
     * Runs the shared flow with its own EntityManager and transaction, an even split across the
     * MPs and the weight derived from the label itself.
     */
    public void processarProducao(EtiquetaProducao producao, Set<EtiquetaMP> mpsSelecionadas, Long idEtiquetaMestre, EtiquetaMP reserva) throws Exception {
        processarProducao(producao, mpsSelecionadas, idEtiquetaMestre, reserva, null, false, null);
    }

    /**
     * The caller owns the transaction: this call neither begins, commits, rolls back nor closes,
     * so the caller's transaction must already be active.
     */
    public void processarProducao(EtiquetaProducao producao, Set<EtiquetaMP> mpsSelecionadas, Long idEtiquetaMestre, EtiquetaMP reserva, EntityManager emExterno) throws Exception {
        processarProducao(producao, mpsSelecionadas, idEtiquetaMestre, reserva, emExterno, false, null);
    }

    /**
     * consumirMpsSequencialmente chooses fill-in-order instead of the even split. A non-null
     * pesoProduzir fixes the weight to produce instead of deriving it from the label. Only
     * processarProducaoArmado passes these two arguments.
     */
    private void processarProducao(EtiquetaProducao producao, Set<EtiquetaMP> mpsSelecionadas, Long idEtiquetaMestre, EtiquetaMP reserva, EntityManager emExterno, boolean consumirMpsSequencialmente, BigDecimal pesoProduzir) throws Exception {
        // implementa a logica da parte que é comum entre os dois fluxos de produção (normal e armado)

        EventoService.validarMaquinaLiberada();

        EntityManager em = emExterno;
        // A null emExterno means this call owns the EntityManager: it begins the transaction
        // below, commits or rolls back, and closes it in finally.
        if (em == null) {
            em = EntityManagerProvider.getEntityManager();
        }
        EntityTransaction tx = em.getTransaction();
        if (emExterno == null) {
            tx.begin();
        }

        try {
            Long recursoProducao = producao.getRecursoId();
            // Both session attributes must be set in the current ZK session. A missing one ends in
            // a NullPointerException, which the catch below wraps like any other failure.
            Long recursoLogado = ((ConfigWindow.MaquinaConfig) Sessions.getCurrent().getAttribute("maquina")).getIdRecurso();
            boolean validaMaquinaDiferente = ((ConfigController.DadosConfigRest) Sessions.getCurrent().getAttribute("configuracao_login")).isValidarMaquinaDiferente();

            if (validaMaquinaDiferente && !recursoProducao.equals(recursoLogado)) {
                throw new Exception("A máquina/recurso iniciado é diferente da máquina/recurso da etiqueta de produção.");
            }

            EtiquetaMestre mestre = null;
            // The master label is looked up by idEtiquetaBr. getSingleResult throws when no row or
            // more than one row matches, which aborts the production.
            if (idEtiquetaMestre != null) {
                mestre = em.createQuery("select m from EtiquetaMestre m where m.idEtiquetaBr = :id", EtiquetaMestre.class)
                        .setParameter("id", idEtiquetaMestre)
                        .getSingleResult();

                Long romaneioProducao = producao.getRomaneioId();
                if (romaneioProducao == null) {
                    throw new Exception("Produção não possui romaneio vinculado");
                }

                // A master with no romaneio adopts the production's, so the first production
                // linked to it fixes the romaneio every later one must match. For example, an
                // empty master linked to a production with romaneio 15 gets 15, and a later
                // production with 16 is rejected.
                if (mestre.getRomaneioId() == null) {
                    mestre.setRomaneioId(romaneioProducao);
                } else if (!mestre.getRomaneioId().equals(romaneioProducao)) {
                    throw new Exception("Romaneio inválido, o romaneio da etiqueta mestre é diferente dessa etiqueta de produção");
                }

                producao.setMestre(mestre);
                em.merge(mestre);
            }
            // merge returns the managed instance, and all later changes go to it. A detached
            // argument stays untouched, so the caller's object does not see processada or
            // dtLeitura change.
            producao = em.merge(producao);
            BigDecimal pesoRestante;
            // An explicit weight skips both the already-consumed lookup and the armado-parent
            // override below; zero or a negative weight is rejected.
            if (pesoProduzir != null) {
                if (pesoProduzir.compareTo(BigDecimal.ZERO) <= 0) {
                    throw new Exception("Peso a produzir deve ser maior que zero");
                }
                pesoRestante = pesoProduzir;
            } else {
                BigDecimal pesoTotal = producao.getPeso();
                // Remaining weight is the label weight minus every ProducaoMP row already written
                // for this label, for example 500 − 320 = 180. coalesce turns "no rows" into 0.
                BigDecimal pesoJaConsumido = em.createQuery("select coalesce(sum(p.pesoUtilizado), 0) from ProducaoMP p where p.producao.id = :id", BigDecimal.class)
                        .setParameter("id", producao.getId())
                        .getSingleResult();

                pesoRestante = pesoTotal.subtract(pesoJaConsumido);
                // Nothing is left to consume. The master and label merges above are still
                // committed, but no event is registered and lastEvento is not changed.
                if (pesoRestante.compareTo(BigDecimal.ZERO) <= 0) {
                    if (emExterno == null) {
                        tx.commit();
                    }
                    return;
                }

                // A label with an armado parent replaces the computed remainder with its
                // qtdProdArmado, without subtracting what was already consumed.
                int idPaiArmado = producao.getArmadoPaiId() == null ? 0 : producao.getArmadoPaiId().intValue();
                if (idPaiArmado > 0) {
                    pesoRestante = producao.getQtdProdArmado();
                }
            }
            // Captured before the loops below reduce pesoRestante. The event therefore reports the
            // full weight requested, including any leftover later dropped through zerarRestante.
            BigDecimal pesoProduzidoEvento = pesoRestante;

            // Validação de bitola
            Integer bitolaProducao = producao.getBitolaId();
            // Bitola is checked on the production and on every selected MP before any consumption,
            // so a mismatch aborts with no ProducaoMP changed.
            if (bitolaProducao == null || bitolaProducao == 0) {
                throw new Exception("Produção não possui bitola definida");
        }

            for (EtiquetaMP mp : mpsSelecionadas) {
                // em.find returns null for an id absent from the local database. The getter call
                // then fails with a NullPointerException, wrapped like other errors.
                EtiquetaMP mpManaged = em.find(EtiquetaMP.class, mp.getId());  // Entidade gerenciada

                if (mpManaged.getBitolaId() == null || mpManaged.getBitolaId() == 0) {
                    throw new Exception("MP sem bitola definida");
                }

                if (!bitolaProducao.equals(mpManaged.getBitolaId())) {
                    throw new Exception("Bitola incompatível");
                }
            }

            // Consumo genérico (todos os fluxos)
            Set<EtiquetaMP> mpsUtilizadas = new LinkedHashSet<>();
            // Per-MP total consumed in this call only, kept in order of first consumption; this is
            // what EventoService records on the event.
            Map<EtiquetaMP, BigDecimal> consumoPorMpEvento = new LinkedHashMap<>();
            // Set when the even split can no longer give each active MP at least one unit at
            // pesoRestante's scale.
            boolean zerarRestante = false;
            // Sequential fill: each MP, in iteration order, gives all of its free balance until
            // the weight is covered. For example, free balances of 30 and 100 against a need of 50
            // give 30 from the first MP, then 20 from the second.
            if (consumirMpsSequencialmente) {
                for (EtiquetaMP mp : mpsSelecionadas) {
                    if (pesoRestante.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }

                    EtiquetaMP managed = em.find(EtiquetaMP.class, mp.getId());
                    // Free balance counts the ProducaoMP rows of every production for this MP,
                    // including rows written earlier in the same transaction. JPA's default AUTO
                    // flush mode makes those rows visible to the query, so consecutive nested
                    // armado calls see each other's consumption.
                    BigDecimal utilizadoAtual = buscarPesoUtilizadoDaMp(em, managed.getId());
                    BigDecimal saldo = managed.getSaldo().subtract(utilizadoAtual);
                    if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    BigDecimal consumo = saldo.min(pesoRestante);
                    // Reuses the existing row for this production and MP, so repeated consumption
                    // of the same MP adds to one row instead of creating another.
                    ProducaoMP rel = obterOuCriarProducaoMp(em, producao, managed);
                    rel.setPesoUtilizado(rel.getPesoUtilizado().add(consumo));
                    consumoPorMpEvento.merge(managed, consumo, BigDecimal::add);
                    pesoRestante = pesoRestante.subtract(consumo);
                    mpsUtilizadas.add(managed);
                }
            } else {
                List<EtiquetaMP> mpsAtivas = new ArrayList<>();
                Map<Long, BigDecimal> pesoUtilizadoPorMp = new HashMap<>();
                Map<Long, ProducaoMP> producaoMpMap = new HashMap<>();
                // Inicializa consumo parcial antes da divisão
                for (EtiquetaMP mp : mpsSelecionadas) {
                    EtiquetaMP managed = em.find(EtiquetaMP.class, mp.getId());
                    // This branch takes the used weight from the MP entity's own pesoUtilizado
                    // field instead of summing ProducaoMP rows as the sequential branch does. MPs
                    // with no free balance never enter the split.
                    BigDecimal utilizadoInicial = managed.getPesoUtilizado();
                    BigDecimal saldo = managed.getSaldo().subtract(utilizadoInicial);

                    if (saldo.compareTo(BigDecimal.ZERO) > 0) {
                        mpsAtivas.add(managed);
                        pesoUtilizadoPorMp.put(managed.getId(), utilizadoInicial);
                    }
                }

                // Divisão por peso escalar
                while (pesoRestante.compareTo(BigDecimal.ZERO) > 0 && !mpsAtivas.isEmpty()) {
                    BigDecimal pesoPorMp = pesoRestante.divide(
                            BigDecimal.valueOf(mpsAtivas.size()),
                            pesoRestante.scale(),
                            RoundingMode.DOWN);

                    // The share truncates to zero once the remainder is smaller than the MP count
                    // in units of its scale. For example, 10 over 3 MPs at scale 0 leaves 1 after
                    // the first round, and 1/3 truncates to 0. The loop then stops, and that
                    // leftover is discarded rather than charged to the reserve.
                    if (pesoPorMp.compareTo(BigDecimal.ZERO) == 0) {
                        zerarRestante = true;
                        break;
                    }

                    Iterator<EtiquetaMP> iterator = mpsAtivas.iterator();
                    while (iterator.hasNext()) {
                        EtiquetaMP mp = iterator.next();
                        BigDecimal utilizadoAtual = pesoUtilizadoPorMp.get(mp.getId());
                        BigDecimal saldo = mp.getSaldo().subtract(utilizadoAtual);

                        if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
                            iterator.remove();
                            continue;
                        }

                        BigDecimal consumo = saldo.min(pesoPorMp);
                        // Cached per MP so the lookup-or-create query runs once per MP rather than
                        // once per round.
                        ProducaoMP rel = producaoMpMap.get(mp.getId());
                        if (rel == null) {
                            rel = obterOuCriarProducaoMp(em, producao, mp);
                            producaoMpMap.put(mp.getId(), rel);
                        }

                        rel.setPesoUtilizado(rel.getPesoUtilizado().add(consumo));
                        consumoPorMpEvento.merge(mp, consumo, BigDecimal::add);
                        BigDecimal novoUtilizado = utilizadoAtual.add(consumo);
                        pesoUtilizadoPorMp.put(mp.getId(), novoUtilizado);
                        pesoRestante = pesoRestante.subtract(consumo);

                        // An MP exhausted by this share is dropped now, so the next round's
                        // division counts only MPs that can still give weight.
                        if (mp.getSaldo().subtract(novoUtilizado).compareTo(BigDecimal.ZERO) <= 0) {
                            iterator.remove();
                        }

                        // Ends the round once the weight is covered; the outer condition then ends
                        // the loop, leaving later MPs untouched.
                        if (pesoRestante.compareTo(BigDecimal.ZERO) <= 0) {
                            break;
                        }
                    }
                }
                mpsUtilizadas.addAll(mpsSelecionadas);
            }
            if (zerarRestante) {
                pesoRestante = BigDecimal.ZERO;
            }
            // Validação de saldo restante
            if (pesoRestante.compareTo(BigDecimal.ZERO) > 0) {
                // Any uncovered remainder must fit in the reserve's free balance, read from the
                // reserve object as passed. With no reserve, as in every nested armado call, the
                // shortfall is thrown as SaldoInsuficienteMpException carrying the missing weight.
                if (reserva == null || reserva.getSaldo().subtract(reserva.getPesoUtilizado()).compareTo(pesoRestante) < 0) {
                    throw new SaldoInsuficienteMpException(pesoRestante);
                }
                // Always a new row, even if this production already has one for the reserve. In
                // consumoPorMpEvento it is keyed by the passed reserve object rather than a
                // managed instance.
                ProducaoMP rel = new ProducaoMP();
                rel.setProducao(producao);
                rel.setMp(reserva);
                rel.setPesoUtilizado(pesoRestante);
                em.merge(rel);
                consumoPorMpEvento.merge(reserva, pesoRestante, BigDecimal::add);
                mpsUtilizadas.add(reserva);
            }

            // The event records this call's per-MP consumption; the produced weight is then set on
            // the returned event.
            lastEvento = EventoService.registrarComConsumoMps(em, TipoEvento.PRODUCAO, producao, "PRODUÇÃO", consumoPorMpEvento, null);
            lastEvento.setPesoProduzido(pesoProduzidoEvento);

            // Atualiza etiqueta
            producao.setProcessada(true);
            // The label is marked processed only after consumption and event registration, so a
            // failure anywhere before leaves it unprocessed once rolled back.
            producao.setDtLeitura(LocalDateTime.now());
            producao.setSyncStatus(SyncStatus.SINCRONIZADAAPI);
            em.merge(producao);

            if (emExterno == null) {
                tx.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (emExterno == null) {
                tx.rollback();
            }
            // SaldoInsuficienteMpException keeps its type and shortage; any other failure is
            // rethrown as a plain Exception carrying only the message. With an external
            // EntityManager nothing is rolled back here; the caller's catch must do it.
            if (e instanceof SaldoInsuficienteMpException) {
                throw e;
            }
            // The new exception keeps only the message, not the cause. In nested armado calls it
            // reaches processarProducaoArmado, which rolls back the whole armado.
            throw new Exception("Falha ao processar produção: " + e.getMessage());
        } finally {
            // Only an EntityManager opened by this call is closed; an external one stays open for
            // the caller.
            if (emExterno == null && em != null) {
                em.close();
            }
        }
    }

    /**
     * Sums the used weight over every production that consumed this MP; coalesce yields 0 when
     * there are none.
     */
    private BigDecimal buscarPesoUtilizadoDaMp(EntityManager em, Long mpId) {
        return em.createQuery(
                        "select coalesce(sum(p.pesoUtilizado), 0) from ProducaoMP p where p.mp.id = :mpId",
                        BigDecimal.class)
                .setParameter("mpId", mpId)
                .getSingleResult();
    }

    /**
     * Returns the single relation for this production and MP. When none exists it persists a new
     * one at zero, so callers can always add to its pesoUtilizado.
     */
    private ProducaoMP obterOuCriarProducaoMp(EntityManager em, EtiquetaProducao producao, EtiquetaMP mp) {
        ProducaoMP rel = em.createQuery(
                        "SELECT p FROM ProducaoMP p WHERE p.producao.id = :producaoId and p.mp.id = :mpId",
                        ProducaoMP.class)
                .setParameter("producaoId", producao.getId())
                .setParameter("mpId", mp.getId())
                .getResultStream()
                .findFirst()
                .orElse(null);

        if (rel == null) {
            rel = new ProducaoMP();
            rel.setProducao(producao);
            rel.setMp(mp);
            rel.setPesoUtilizado(BigDecimal.ZERO);
            em.persist(rel);
        }

        return rel;
    }

    /**
     * Sincroniza com o ERP um evento ja persistido no banco local.
     * Retorna null quando nao ha evento, nao ha internet ou o evento ja
     * esta sincronizado.
     */
    public ProcessResponsePojo sincronizarEventoERP(Evento evento) throws Exception {
        // The event is reloaded by id, so the sincronizado flag reflects the database rather than
        // the caller's copy. The programação for the event's day is read only after
        // garantirProgramacaoSincronizada has run with the session token. The flag is set only
        // after EtiquetaSync returns, so an exception leaves the event unsynced for a later
        // attempt.
        if (evento != null && DevBVBSToolbar.temInternet) {
            EventoDAO eventoDAO = new EventoDAO();
            evento = eventoDAO.findById(evento.getId().intValue());
            if (evento.isSincronizado()) {
                return null;
            }
            ProgramacaoService progService = new ProgramacaoService();
            String token = (String) Sessions.getCurrent().getAttribute("token");
            progService.garantirProgramacaoSincronizada(token);
            ProgramacaoProducaoDAO progDAO = new ProgramacaoProducaoDAO();
            LocalDate dataEvento = evento.getDtEvento().toLocalDate();
            ProgramacaoProducao programacaoAtual = progDAO.findPorDia(dataEvento);
            ProcessResponsePojo resultado = EtiquetaSync.sincronizarEvento(evento, programacaoAtual, token);
            evento.setSincronizado(true);
            eventoDAO.update(evento);
            return resultado;
        }
        return null;
    }

    /**
     * Processes a parent armado label. Each element's need is the first position label's
     * qtdProdArmado times the parent quantity, allocated across that element's position labels as
     * ProducaoArmadoMP rows. With automatic position production on, each allocation also runs the
     * shared flow on this EntityManager. Everything commits together, and the position events are
     * synced afterwards.
     */
    public void processarProducaoArmado(EtiquetaProducao producao, Collection<EtiquetaMP> mpsSelecionadas, Collection<EtiquetaProducao> armados, Long idEtiquetaMestre) throws Exception {
        EventoService.validarMaquinaLiberada();

        // Keeps the caller's object, because producao is rebound to the managed row below and the
        // caller's copy is updated by hand only after commit.
        EtiquetaProducao producaoTela = producao;
        EntityManager em = EntityManagerProvider.getEntityManager();
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        try {
            // The write lock makes a concurrent call for the same parent wait; when that call
            // resumes, it finds processada already true.
            EtiquetaProducao producaoPersistida = em.find(EtiquetaProducao.class, producao.getId(), LockModeType.PESSIMISTIC_WRITE);
            if (producaoPersistida == null) {
                throw new Exception("Produção de armado não encontrada no banco local");
            }
            // A repeated call on an already processed parent is not an error when its PRODUCAO
            // event exists. It exposes that event and commits, which releases the lock.
            if (Boolean.TRUE.equals(producaoPersistida.getProcessada())) {
                lastEventoArmado = buscarUltimoEventoArmado(em, producaoPersistida.getId());
                if (lastEventoArmado == null) {
                    throw new Exception("Produção de armado já processada");
                }
                tx.commit();
                return;
            }
            producao = producaoPersistida;
            // The flags are set first on the managed row; any failure below rolls them back with
            // everything else.
            producao.setProcessada(true);
            producao.setDtLeitura(LocalDateTime.now());
            producao.setSyncStatus(SyncStatus.SINCRONIZADAAPI);
            EtiquetaMestre mestre = null;
            // Same master-label and romaneio check as the shared flow, with a shorter error
            // message.
            if (idEtiquetaMestre != null) {
                mestre = em.createQuery("select m from EtiquetaMestre m where m.idEtiquetaBr = :id", EtiquetaMestre.class)
                        .setParameter("id", idEtiquetaMestre)
                        .getSingleResult();

                Long romaneioProducao = producao.getRomaneioId();
                if (romaneioProducao == null) {
                    throw new Exception("Produção não possui romaneio vinculado");
                }

                if (mestre.getRomaneioId() == null) {
                    mestre.setRomaneioId(romaneioProducao);
                } else if (!mestre.getRomaneioId().equals(romaneioProducao)) {
                    throw new Exception("Romaneio inválido");
                }

                producao.setMestre(mestre);
                em.merge(mestre);
            }
            producao = em.merge(producao);

            // Groups the position labels by elementoId, keeping the order in which elements first
            // appear. A null elementoId makes groupingBy throw a NullPointerException.
            Map<Long, List<EtiquetaProducao>> etiquetasPorElemento = armados.stream()
                    .collect(Collectors.groupingBy(EtiquetaProducao::getElementoId, LinkedHashMap::new, Collectors.toList()));
            // Within an element, labels are consumed in ascending idEtiquetaBr with missing ids
            // last, for example 7, 9, null.
            Comparator<EtiquetaProducao> ordemEtiquetas = Comparator.comparing(
                    EtiquetaProducao::getIdEtiquetaBr,
                    Comparator.nullsLast(Long::compareTo));
            etiquetasPorElemento.values().forEach(etiquetas -> etiquetas.sort(ordemEtiquetas));

            Set<EtiquetaProducao> armadosUtilizados = new LinkedHashSet<>();
            ConfigController.DadosConfigRest configuracao = (ConfigController.DadosConfigRest) Sessions.getCurrent()
                    .getAttribute("configuracao_login");
            boolean isAutoProduzirPosicaoArmado = configuracao.isAutoProduzirPosiaoArmado();
            // Per-position MP tracking applies only when automatic position production is also
            // enabled.
            boolean controlarMpPorPosicaoCarretel = isAutoProduzirPosicaoArmado
                    && configuracao.isRastrearMpPorPosicaoCarretelArmado();
            // Without tracking, the map is empty and never read, since both uses below are guarded
            // by the same flag.
            Map<Long, List<EtiquetaMP>> mpsPorElemento = controlarMpPorPosicaoCarretel
                    ? organizarMpsPorPosicaoCarretel(mpsSelecionadas, etiquetasPorElemento)
                    : Map.of();
            List<Evento> eventosPosicaoDoArmado = new ArrayList<>();
            for (Map.Entry<Long, List<EtiquetaProducao>> entry : etiquetasPorElemento.entrySet()) {
                List<EtiquetaProducao> etiquetasDoElemento = entry.getValue();
                // The whole element uses its first label's qtdProdArmado as the unit weight.
                BigDecimal pesoUnitarioPosicao = etiquetasDoElemento.get(0).getQtdProdArmado();
                BigDecimal quantidadeElementoPai = producao.getQuantidade();

                if (pesoUnitarioPosicao == null || pesoUnitarioPosicao.compareTo(BigDecimal.ZERO) <= 0) {
                    throw new Exception("Peso da posição " + descricaoPosicao(etiquetasDoElemento) + " não informado");
                }

                if (quantidadeElementoPai == null || quantidadeElementoPai.compareTo(BigDecimal.ZERO) <= 0) {
                    throw new Exception("Quantidade do elemento armado não informada");
                }

                // The element's need is unit weight × parent quantity, for example 2.5 × 4 = 10.
                BigDecimal restante = pesoUnitarioPosicao.multiply(quantidadeElementoPai);
                if (controlarMpPorPosicaoCarretel) {
                    // Checked before any allocation, so a short reel fails with a message naming
                    // the position and the missing weight.
                    validarSaldoMpsDaPosicao(
                            em,
                            mpsPorElemento.get(entry.getKey()),
                            restante,
                            descricaoPosicao(etiquetasDoElemento));
                }
                for (EtiquetaProducao etiquetaGrupo : etiquetasDoElemento) {
                    if (restante.compareTo(BigDecimal.ZERO) <= 0) break;

                    EtiquetaProducao armado = em.find(EtiquetaProducao.class, etiquetaGrupo.getId());
                    BigDecimal pesoTotalEtiqueta = armado.getPeso();

                    // Labels without a positive weight are skipped and left unmarked.
                    if (pesoTotalEtiqueta == null || pesoTotalEtiqueta.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    // Available weight excludes every ProducaoArmadoMP row already written for
                    // this label under any parent. A label with nothing left is marked processed
                    // and skipped.
                    BigDecimal pesoConsumido = buscarPesoConsumidoDaEtiquetaArmado(em, armado.getId());
                    BigDecimal disponivel = pesoTotalEtiqueta.subtract(pesoConsumido);
                    if (disponivel.compareTo(BigDecimal.ZERO) <= 0) {
                        armado.setProcessada(true);
                        em.merge(armado);
                        continue;
                    }
                    // Takes the smaller of availability and need. With 6 available and 10 needed,
                    // this label gives 6 and the next one is asked for 4.
                    BigDecimal consumir = disponivel.min(restante);
                    ProducaoArmadoMP rel = new ProducaoArmadoMP();
                    rel.setProducao(producao);
                    rel.setArmado(armado);
                    rel.setPesoUtilizado(consumir);
                    // The quantity recorded is proportional to the consumed weight; see
                    // calcularQuantidadeUtilizada.
                    rel.setQuantidadeUtilizada(calcularQuantidadeUtilizada(armado, consumir));
                    em.persist(rel);

                    restante = restante.subtract(consumir);
                    armadosUtilizados.add(armado);

                    if (isAutoProduzirPosicaoArmado) {
                        if (controlarMpPorPosicaoCarretel) {
                            Set<EtiquetaMP> mpsParaArmado = new LinkedHashSet<>(mpsPorElemento.get(entry.getKey()));
                            // Nested runs share this EntityManager and transaction, with the
                            // consumed weight as pesoProduzir and no reserve, so a missing MP
                            // balance throws and rolls back the whole armado. With tracking, the
                            // position's own MPs are filled in selection order; otherwise all
                            // selected MPs share the weight evenly.
                            processarProducao(armado, mpsParaArmado, null, null, em, true, consumir);
                        } else {
                            Set<EtiquetaMP> mpsParaArmado = new HashSet<>(mpsSelecionadas);
                            processarProducao(armado, mpsParaArmado, null, null, em, false, consumir);
                        }
                        // The nested run marks the label processed. This line resets the flag so
                        // the label stays open while it still has weight not consumed by any
                        // parent.
                        boolean etiquetaEsgotada = disponivel.subtract(consumir).compareTo(BigDecimal.ZERO) <= 0;
                        armado.setProcessada(etiquetaEsgotada);
                        em.merge(armado);
                        // Every nested call with an explicit weight either throws or sets
                        // lastEvento, so this picks up the event just registered for the position.
                        eventosPosicaoDoArmado.add(getLastEvento());
                    }
                }

                // The element's labels could not cover its need, so the whole armado is rejected.
                if (restante.compareTo(BigDecimal.ZERO) > 0) {
                    throw new Exception("Saldo insuficiente para o elemento " + entry.getKey());
                }
            }

            // The parent's event lists the position labels actually used.
            lastEventoArmado = EventoService.registrar(em, TipoEvento.PRODUCAO, producao, "PRODUÇÃO", null, armadosUtilizados);
            // The ERP sync runs after commit. A failed event stays unsynced for the next sync run
            // and does not stop the others or fail the armado already saved.
            tx.commit();
            // The caller's object is updated only after a successful commit.
            producaoTela.setProcessada(true);
            producaoTela.setDtLeitura(producao.getDtLeitura());
            producaoTela.setSyncStatus(producao.getSyncStatus());
            for (Evento evento : eventosPosicaoDoArmado) {
                try {
                    sincronizarEventoERP(evento);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A nested SaldoInsuficienteMpException loses its type here. Every failure reaches the
            // caller as a plain Exception carrying the message, after a rollback if the
            // transaction is still open.
            if (tx.isActive()) tx.rollback();
            throw new Exception("Falha ao processar armado: " + e.getMessage());
        } finally {
            em.close();
        }
    }

    /**
     * Localiza o ultimo evento PRODUCAO desta producao para expor como
     * lastEventoArmado quando a producao ja estava processada.
     */
    private Evento buscarUltimoEventoArmado(EntityManager em, Long producaoId) {
        // Compares tipoOcorrencia with the event type's nomeEvento string and keeps only the
        // newest event by dtEvento.
        return em.createQuery("""
                select e
                from Evento e
                where e.producao.id = :producaoId
                  and e.tipoOcorrencia = :tipoOcorrencia
                order by e.dtEvento desc
                """, Evento.class)
                .setParameter("producaoId", producaoId)
                .setParameter("tipoOcorrencia", TipoEvento.PRODUCAO.nomeEvento)
                .setMaxResults(1)
                .getResultStream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Sums this position label's consumption across all parents; the result is 0 when there are no
     * rows.
     */
    private BigDecimal buscarPesoConsumidoDaEtiquetaArmado(EntityManager em, Long armadoId) {
        return em.createQuery(
                        "select coalesce(sum(p.pesoUtilizado), 0) from ProducaoArmadoMP p where p.armado.id = :armadoId",
                        BigDecimal.class)
                .setParameter("armadoId", armadoId)
                .getSingleResult();
    }

    /**
     * Quantity used = label quantity × weight used ÷ label weight, rounded to 6 decimals HALF_UP.
     * For example, quantity 10, weight 4 and 1.5 used give 3.75. A missing or non-positive
     * quantity or weight yields zero instead of dividing.
     */
    private BigDecimal calcularQuantidadeUtilizada(EtiquetaProducao etiqueta, BigDecimal pesoUtilizado) {
        if (etiqueta.getQuantidade() == null || etiqueta.getPeso() == null
                || etiqueta.getQuantidade().compareTo(BigDecimal.ZERO) <= 0
                || etiqueta.getPeso().compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return etiqueta.getQuantidade()
                .multiply(pesoUtilizado)
                .divide(etiqueta.getPeso(), 6, RoundingMode.HALF_UP);
    }

    private void validarSaldoMpsDaPosicao(
            EntityManager em,
            List<EtiquetaMP> mps,
            BigDecimal pesoNecessario,
            String posicao) throws Exception {
        // Adds only positive free balances, so an over-consumed MP does not reduce what the others
        // offer. Example: a need of 10 with free balances 4, 3 and −1 gives 7 and reports 3 kg
        // missing; stripTrailingZeros prints 3.00 as 3.
        BigDecimal saldoDisponivel = BigDecimal.ZERO;
        for (EtiquetaMP mp : mps) {
            EtiquetaMP managed = em.find(EtiquetaMP.class, mp.getId());
            BigDecimal utilizado = buscarPesoUtilizadoDaMp(em, managed.getId());
            BigDecimal saldo = managed.getSaldo().subtract(utilizado);
            if (saldo.compareTo(BigDecimal.ZERO) > 0) {
                saldoDisponivel = saldoDisponivel.add(saldo);
            }
        }

        if (saldoDisponivel.compareTo(pesoNecessario) < 0) {
            BigDecimal faltante = pesoNecessario.subtract(saldoDisponivel);
            // When called from processarProducaoArmado, mps is never empty, because
            // organizarMpsPorPosicaoCarretel demands at least one MP per element.
            String carretel = mps.isEmpty() ? "não informado" : descricaoCarretel(mps.get(0));
            throw new Exception("As MPs da posição " + posicao
                    + " no carretel " + carretel + " não possuem saldo suficiente. "
                    + "Faltam " + faltante.stripTrailingZeros().toPlainString()
                    + " kg. Bipe e vincule uma nova MP ao carretel.");
        }
    }

    /**
     * Builds an element → MPs map from the position and reel stored on each selected MP. An MP
     * must carry both a position and a reel or neither; MPs with neither are ignored. Each
     * position may use one reel and each reel one position, and every element being produced needs
     * at least one MP. Example: two MPs on reel R1 for element 5 are accepted, but a third MP on
     * R1 for element 6 is rejected.
     */
    private Map<Long, List<EtiquetaMP>> organizarMpsPorPosicaoCarretel(
            Collection<EtiquetaMP> mpsSelecionadas,
            Map<Long, List<EtiquetaProducao>> etiquetasPorElemento) throws Exception {
        Map<Long, List<EtiquetaMP>> mpsPorElemento = new LinkedHashMap<>();
        Map<Long, String> carretelPorElemento = new HashMap<>();
        Map<String, Long> elementoPorCarretel = new HashMap<>();

        for (EtiquetaMP mp : mpsSelecionadas) {
            boolean possuiPosicao = mp.getElementoPlanilhamentoArmadoId() != null;
            boolean possuiCarretel = mp.getCarretelCodigo() != null && !mp.getCarretelCodigo().isBlank();
            if (possuiPosicao != possuiCarretel) {
                throw new Exception("Informe a posição e o carretel da MP " + descricaoMp(mp));
            }
            if (!possuiPosicao) continue;

            Long elementoId = mp.getElementoPlanilhamentoArmadoId();
            if (!etiquetasPorElemento.containsKey(elementoId)) {
                throw new Exception("A posição vinculada à MP " + descricaoMp(mp)
                        + " não pertence ao elemento armado atual");
            }

            // putIfAbsent returns the reel already recorded for this element, or null the first
            // time, so a differing value means a second reel.
            String carretelAnterior = carretelPorElemento.putIfAbsent(elementoId, mp.getCarretelCodigo());
            if (carretelAnterior != null && !carretelAnterior.equals(mp.getCarretelCodigo())) {
                throw new Exception("A posição " + descricaoPosicao(etiquetasPorElemento.get(elementoId))
                        + " foi vinculada a mais de um carretel");
            }

            Long elementoAnterior = elementoPorCarretel.putIfAbsent(mp.getCarretelCodigo(), elementoId);
            if (elementoAnterior != null && !elementoAnterior.equals(elementoId)) {
                throw new Exception("O carretel " + descricaoCarretel(mp)
                        + " foi vinculado a mais de uma posição");
            }

            // MPs keep their selection order, which becomes the fill order of sequential
            // consumption.
            mpsPorElemento.computeIfAbsent(elementoId, id -> new ArrayList<>()).add(mp);
        }

        for (Map.Entry<Long, List<EtiquetaProducao>> entry : etiquetasPorElemento.entrySet()) {
            if (!mpsPorElemento.containsKey(entry.getKey()) || mpsPorElemento.get(entry.getKey()).isEmpty()) {
                throw new Exception("Selecione ao menos uma MP para a posição "
                        + descricaoPosicao(entry.getValue()));
            }
        }

        return mpsPorElemento;
    }

    /**
     * Falls back to idEtiquetaBr when the search key is missing or blank.
     */
    private String descricaoMp(EtiquetaMP mp) {
        if (mp.getChaveBusca() != null && !mp.getChaveBusca().isBlank()) {
            return mp.getChaveBusca();
        }
        return String.valueOf(mp.getIdEtiquetaBr());
    }

    private String descricaoCarretel(EtiquetaMP mp) {
        if (mp.getCarretelNome() != null && !mp.getCarretelNome().isBlank()) {
            return mp.getCarretelNome();
        }
        return mp.getCarretelCodigo();
    }

    /**
     * Describes the element by its first label: the element name, then the position, then the
     * elementoId.
     */
    private String descricaoPosicao(List<EtiquetaProducao> etiquetas) {
        if (etiquetas == null || etiquetas.isEmpty()) return "não identificada";
        EtiquetaProducao etiqueta = etiquetas.get(0);
        if (etiqueta.getNomeElemento() != null && !etiqueta.getNomeElemento().isBlank()) {
            return etiqueta.getNomeElemento();
        }
        if (etiqueta.getPosicao() != null && !etiqueta.getPosicao().isBlank()) {
            return etiqueta.getPosicao();
        }
        return String.valueOf(etiqueta.getElementoId());
    }

    public Evento getLastEvento() {
        return lastEvento;
    }

    public void setLastEvento(Evento lastEvento) {
        this.lastEvento = lastEvento;
    }

    public Evento getLastEventoRemanescente() {
        return lastEventoRemanescente;
    }

    public void setLastEventoRemanescente(Evento lastEventoRemanescente) {
        this.lastEventoRemanescente = lastEventoRemanescente;
    }

    public Evento getLastEventoArmado() {
        return lastEventoArmado;
    }

    public void setLastEventoArmado(Evento lastEventoArmado) {
        this.lastEventoArmado = lastEventoArmado;
    }

    /**
     * A dry run of the even split: nothing is persisted and no transaction is opened. It works on
     * the MP objects as passed, without reloading them, and neither applies the armado override
     * nor plans a reserve.
     */
    public PlanoConsumoMP simularConsumo(EtiquetaProducao producao, Set<EtiquetaMP> mpsSelecionadas) {
        EntityManager em = EntityManagerProvider.getEntityManager();
        try {
            BigDecimal pesoJaConsumido = em.createQuery(
                            "select coalesce(sum(p.pesoUtilizado), 0) from ProducaoMP p where p.producao.id = :id",
                            BigDecimal.class)
                    .setParameter("id", producao.getId())
                    .getSingleResult();

            BigDecimal pesoTotal = producao.getPeso();
            BigDecimal pesoRestante = pesoTotal.subtract(pesoJaConsumido);

            PlanoConsumoMP plano = new PlanoConsumoMP();
            // pesoTotal in the plan is the weight still to produce, not the label's full weight.
            plano.setPesoTotal(pesoRestante);

            boolean zerarRestante = false;
            Map<Long, BigDecimal> utilizado = new HashMap<>();
            // Only MPs with a positive free balance get an entry, so the resulting map omits MPs
            // that can give nothing.
            for (EtiquetaMP mp : mpsSelecionadas) {
                BigDecimal saldo = mp.getSaldo().subtract(mp.getPesoUtilizado());
                if (saldo.compareTo(BigDecimal.ZERO) > 0) {
                    utilizado.put(mp.getId(), BigDecimal.ZERO);
                }
            }
            List<EtiquetaMP> mpsAtivas = mpsSelecionadas.stream()
                    .filter(mp -> utilizado.containsKey(mp.getId()))
                    .collect(Collectors.toList());

            while (pesoRestante.compareTo(BigDecimal.ZERO) > 0 && !mpsAtivas.isEmpty()) {
                BigDecimal porMp = pesoRestante.divide(
                        BigDecimal.valueOf(mpsAtivas.size()),
                        pesoRestante.scale(),
                        RoundingMode.DOWN);
                if (porMp.compareTo(BigDecimal.ZERO) == 0) {
                    zerarRestante = true;
                    break;
                }

                Iterator<EtiquetaMP> it = mpsAtivas.iterator();
                while (it.hasNext()) {
                    EtiquetaMP mp = it.next();
                    // Free balance minus what this plan has already assigned. An exhausted MP is
                    // removed at the start of the next pass rather than right after consuming, so
                    // that round's division still counts it.
                    BigDecimal saldo = mp.getSaldo().subtract(mp.getPesoUtilizado());
                    BigDecimal usado = utilizado.get(mp.getId());
                    BigDecimal disponivel = saldo.subtract(usado);

                    if (disponivel.compareTo(BigDecimal.ZERO) <= 0) {
                        it.remove();
                        continue;
                    }

                    BigDecimal consumo = disponivel.min(porMp);
                    utilizado.put(mp.getId(), usado.add(consumo));
                    pesoRestante = pesoRestante.subtract(consumo);

                    if (pesoRestante.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }
                }
            }
            plano.setConsumoPorMp(utilizado);
            // pesoRestante is the weight the selected MPs cannot cover; a truncation leftover is
            // reported as zero, as in processarProducao.
            plano.setPesoRestante(zerarRestante ? BigDecimal.ZERO : pesoRestante);
            return plano;
        } finally {
            em.close();
        }
    }
}
