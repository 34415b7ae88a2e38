/*
 * Tracks each submitted server start until its status is confirmed, reported as failed, or 60
 * minutes pass, then runs traffic restore and logging on a separate pool. track registers a
 * PendingStartCompletion under the server id and lazily builds the executors. Every 5 seconds the
 * scheduler expires overdue entries and hands due entries to the status pool, where checkOne
 * either finishes the entry or pushes its next check 60 seconds out. All threads share
 * pendingStarts, inFlightChecks and two counters, and each pending object's identity marks whether
 * queued work is still current. When everything is empty and idle, shutdownIfIdle tears the
 * executors down so the next track rebuilds them.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerEventManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.rule.common.entity.event.ServerEventInfo;

/**
 * 服务启动命令的多服务后置协调器。
 *
 * <p>协调器用小固定线程池批量轮询，再把确认完成后的流量恢复和日志写入提交给后置线程池。</p>
 */
final class ServerStartCompletionCoordinator {

    private static final Logger LOGGER = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    /** 待确认启动的服务并发查询数量。 */
    private static final int STATUS_CHECK_CONCURRENCY = 8;

    /** 待确认状态查询的等待队列容量，容量满时延后下一轮再轮询。 */
    private static final int STATUS_CHECK_QUEUE_CAPACITY = 100;

    /** 启动完成后续处理线程数量，不影响批量状态轮询。 */
    private static final int COMPLETION_CONCURRENCY = 2;

    /** 后置处理等待队列容量；容量满时跳过后置记录。 */
    private static final int COMPLETION_QUEUE_CAPACITY = 1000;

    /** 协调器调度周期，决定等待服务的批量查询节奏。 */
    private static final long SCHEDULER_INTERVAL_SECONDS = 5L;

    /** 单服务下一次查询间隔。 */
    private static final long STATUS_CHECK_INTERVAL_SECONDS = 60L;

    /** 线程空闲存活秒数，允许无任务时自动缩容。 */
    private static final long STATUS_WORKER_KEEP_ALIVE_SECONDS = 60L;

    /** 提交启动命令后等待确定结果的上限。 */
    private static final long COMPLETION_TIMEOUT_MINUTES = 60L;

    /**
     * Guards creation and teardown of the three executor fields, so ensureExecutors and
     * shutdownIfIdle never interleave.
     */
    private final Object executorLock = new Object();

    /**
     * One entry per server id; remove(key, value) acts as the single claim on completion, so only
     * the thread whose removal succeeds calls completeDispatchedStart and submits the completion
     * work.
     */
    private final Map<String, PendingStartCompletion> pendingStarts = new ConcurrentHashMap<>();

    /**
     * Server ids whose checkOne is queued or running; add returning false keeps a second check for
     * the same server from being submitted.
     */
    private final Set<String> inFlightChecks = ConcurrentHashMap.newKeySet();

    /**
     * Counts coordinator runs in progress, so shutdownIfIdle called from a worker does not stop
     * the executors underneath a running pass.
     */
    private final AtomicInteger activeCoordinatorRuns = new AtomicInteger();

    /**
     * Counts completion tasks submitted but not finished, so the completion pool is not shut down
     * while records are still queued.
     */
    private final AtomicInteger pendingCompletionTasks = new AtomicInteger();

    /**
     * These three fields are null between an idle shutdown and the next track; readers copy them
     * to a local before use.
     */
    private ScheduledExecutorService scheduler;

    private ThreadPoolExecutor statusCheckExecutor;

    private ThreadPoolExecutor completionExecutor;

    private ServerStartCompletionCoordinator() {
    }

    /**
     * Holder-class idiom: the JVM creates INSTANCE on first access inside getInstance, without
     * explicit locking.
     */
    private static class Holder {
        private static final ServerStartCompletionCoordinator INSTANCE = new ServerStartCompletionCoordinator();
    }

    static ServerStartCompletionCoordinator getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 登记一个启动任务，由协调器单独观察最终状态。
     *
     * <p>超过 60 分钟仍未确认完成时按超时处理；同一服务已有登记时抛出 IllegalStateException。</p>
     */
    void track(ServerInfo serverInfo, ServerEvent serverEvent, Date startTime) {
        String serverId = serverInfo.getId();
        long now = System.currentTimeMillis();
        // The deadline is now plus 3,600,000 ms, and nextCheckMillis starts at now, so the first
        // scheduler pass checks this server immediately.
        PendingStartCompletion pending = new PendingStartCompletion(
                serverInfo,
                serverEvent,
                startTime,
                now + TimeUnit.MINUTES.toMillis(COMPLETION_TIMEOUT_MINUTES),
                now
        );
        // putIfAbsent makes registration atomic: a second track for the same id throws, and the
        // existing entry is left untouched.
        PendingStartCompletion previous = pendingStarts.putIfAbsent(serverId, pending);
        if (previous != null) {
            throw new IllegalStateException("服务启动后置任务已存在：" + serverInfo.getIpPortServerName());
        }
        // If executor setup fails, only this exact entry is removed, so the caller sees the
        // failure and no orphan entry waits without a scheduler.
        try {
            ensureExecutors();
        } catch (RuntimeException | Error throwable) {
            pendingStarts.remove(serverId, pending);
            throw throwable;
        }
    }

    /**
     * Reuses the executors only when all three exist and are live; otherwise it builds a fresh set
     * and replaces the fields.
     */
    private void ensureExecutors() {
        synchronized (executorLock) {
            if (scheduler != null && !scheduler.isShutdown()
                    && statusCheckExecutor != null && !statusCheckExecutor.isShutdown()
                    && completionExecutor != null && !completionExecutor.isShutdown()) {
                return;
            }
            // Eight fixed threads with a queue of 100; AbortPolicy makes overflow throw
            // RejectedExecutionException, which submitDueStatusChecks treats as "try next pass".
            ThreadPoolExecutor newStatusCheckExecutor = new ThreadPoolExecutor(
                    STATUS_CHECK_CONCURRENCY,
                    STATUS_CHECK_CONCURRENCY,
                    STATUS_WORKER_KEEP_ALIVE_SECONDS,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(STATUS_CHECK_QUEUE_CAPACITY),
                    runnable -> {
                        Thread thread = new Thread(runnable, "server-start-status-check-worker");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy()
            );
            // Lets even core threads exit after 60 idle seconds, although core size equals max
            // size.
            newStatusCheckExecutor.allowCoreThreadTimeOut(true);
            ThreadPoolExecutor newCompletionExecutor = new ThreadPoolExecutor(
                    COMPLETION_CONCURRENCY,
                    COMPLETION_CONCURRENCY,
                    STATUS_WORKER_KEEP_ALIVE_SECONDS,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(COMPLETION_QUEUE_CAPACITY),
                    runnable -> {
                        Thread thread = new Thread(runnable, "server-start-completion-worker");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy()
            );
            newCompletionExecutor.allowCoreThreadTimeOut(true);
            ScheduledExecutorService newScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "server-start-completion-coordinator");
                thread.setDaemon(true);
                return thread;
            });
            // If scheduling throws, the finally block clears the fields and stops the new
            // executors, so the next track starts over from nothing.
            boolean scheduled = false;
            try {
                statusCheckExecutor = newStatusCheckExecutor;
                completionExecutor = newCompletionExecutor;
                scheduler = newScheduler;
                // Fixed delay counts 5 seconds from the end of the previous run, so coordinator
                // runs on the single thread never overlap.
                newScheduler.scheduleWithFixedDelay(
                        this::coordinatePendingStarts,
                        0,
                        SCHEDULER_INTERVAL_SECONDS,
                        TimeUnit.SECONDS
                );
                scheduled = true;
            } finally {
                if (!scheduled) {
                    statusCheckExecutor = null;
                    completionExecutor = null;
                    scheduler = null;
                    newScheduler.shutdownNow();
                    newStatusCheckExecutor.shutdownNow();
                    newCompletionExecutor.shutdownNow();
                }
            }
        }
    }

    private void coordinatePendingStarts() {
        // Incremented before any work so a concurrent shutdownIfIdle backs off; the finally block
        // then calls shutdownIfIdle itself, which is what stops the scheduler after the last entry
        // goes.
        activeCoordinatorRuns.incrementAndGet();
        try {
            long now = System.currentTimeMillis();
            expireTimedOutStarts(now);
            submitDueStatusChecks(now);
        } catch (Throwable throwable) {
            // Catching Throwable matters because an exception escaping a scheduleWithFixedDelay
            // task cancels all its later runs.
            LOGGER.error("协调启动命令后置任务异常", throwable);
        } finally {
            activeCoordinatorRuns.decrementAndGet();
            shutdownIfIdle();
        }
    }

    private void expireTimedOutStarts(long now) {
        List<PendingStartCompletion> expiredStarts = new ArrayList<>();
        for (Map.Entry<String, PendingStartCompletion> entry : pendingStarts.entrySet()) {
            PendingStartCompletion pending = entry.getValue();
            // The conditional remove fails when checkOne has already finished this entry, so a
            // server is never completed twice.
            if (now >= pending.deadlineMillis && pendingStarts.remove(entry.getKey(), pending)) {
                ServerAction.getInstance().completeDispatchedStart(entry.getKey());
                expiredStarts.add(pending);
            }
        }
        // Completions are submitted after the scan finishes, once each expired entry has been
        // claimed.
        for (PendingStartCompletion pending : expiredStarts) {
            submitTimedOutCompletion(pending);
        }
    }

    private void submitDueStatusChecks(long now) {
        // Reads the field once into a local, so a concurrent shutdown setting it to null cannot
        // break the loop halfway.
        ThreadPoolExecutor executor = statusCheckExecutor;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        for (Map.Entry<String, PendingStartCompletion> entry : pendingStarts.entrySet()) {
            String serverId = entry.getKey();
            PendingStartCompletion pending = entry.getValue();
            // Skips entries that are not yet due or already have a check in flight; after a check
            // at time t, passes at t+5 s through t+55 s all skip it until t+60 s.
            if (now < pending.nextCheckMillis || !inFlightChecks.add(serverId)) {
                continue;
            }
            try {
                executor.execute(() -> checkOne(serverId, pending));
            } catch (RejectedExecutionException e) {
                inFlightChecks.remove(serverId);
                return;
            } catch (RuntimeException | Error throwable) {
                inFlightChecks.remove(serverId);
                throw throwable;
            }
        }
    }

    private void checkOne(String serverId, PendingStartCompletion pending) {
        try {
            // The entry was removed or replaced since submission, so this check is stale and does
            // nothing.
            if (pendingStarts.get(serverId) != pending) {
                return;
            }
            if (System.currentTimeMillis() >= pending.deadlineMillis) {
                completeTimedOut(serverId, pending);
                return;
            }

            ServerInfo current;
            try {
                // A failing status query is not treated as a start failure; the server is simply
                // checked again 60 seconds later.
                current = ServerAction.getInstance().getStatus(serverId);
            } catch (Throwable throwable) {
                LOGGER.error("检查服务启动状态异常：" + pending.serverInfo.getIpPortServerName(), throwable);
                scheduleNextCheck(serverId, pending);
                return;
            }
            // Checked again after the query, because the coordinator may have expired the entry
            // while the call was running.
            if (pendingStarts.get(serverId) != pending) {
                return;
            }
            if (System.currentTimeMillis() >= pending.deadlineMillis) {
                completeTimedOut(serverId, pending);
            } else if (current != null && current.getServerstatus() == 6) {
                completeStarted(serverId, pending, current);
            } else if (current != null && current.getServerstatus() == 7) {
                completeFailed(serverId, pending, current);
            } else {
                scheduleNextCheck(serverId, pending);
            }
        } catch (Throwable throwable) {
            LOGGER.error("处理服务启动状态异常：" + pending.serverInfo.getIpPortServerName(), throwable);
            scheduleNextCheck(serverId, pending);
        } finally {
            // Always clears the in-flight mark, including on early returns; without this the id
            // would be skipped on every later pass.
            inFlightChecks.remove(serverId);
            shutdownIfIdle();
        }
    }

    private void scheduleNextCheck(String serverId, PendingStartCompletion pending) {
        // Only the still-registered entry is rescheduled; the volatile write makes the new time
        // visible to the scheduler thread.
        if (pendingStarts.get(serverId) == pending) {
            pending.nextCheckMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(STATUS_CHECK_INTERVAL_SECONDS);
        }
    }

    private void completeStarted(String serverId, PendingStartCompletion pending, ServerInfo serverInfo) {
        // Claims the entry by removing it; losing the race to the timeout path means that path
        // already handles completion.
        if (!pendingStarts.remove(serverId, pending)) {
            return;
        }
        ServerAction.getInstance().completeDispatchedStart(serverId);
        submitCompletion(() -> {
            try {
                // A failure here is logged, and finish still records the start as successful.
                ClusterEnvElegantShutdownAction.standAloneOpenNodeAccess(serverInfo);
            } catch (Throwable throwable) {
                LOGGER.error("服务启动后恢复流量异常：" + serverInfo.getIpPortServerName(), throwable);
            }
            finish(pending, serverInfo, true, "启动成功", null);
        }, serverInfo);
    }

    private void completeFailed(String serverId, PendingStartCompletion pending, ServerInfo serverInfo) {
        if (!pendingStarts.remove(serverId, pending)) {
            return;
        }
        ServerAction.getInstance().completeDispatchedStart(serverId);
        submitCompletion(() -> finish(pending, serverInfo, false, "启动失败", null), serverInfo);
    }

    private void completeTimedOut(String serverId, PendingStartCompletion pending) {
        if (pendingStarts.remove(serverId, pending)) {
            ServerAction.getInstance().completeDispatchedStart(serverId);
            submitTimedOutCompletion(pending);
        }
    }

    private void submitTimedOutCompletion(PendingStartCompletion pending) {
        // Logged on the calling thread before submitting, so the timeout is reported even if the
        // completion pool rejects the record.
        LOGGER.error("服务启动命令提交超过60分钟仍未确认完成：" + pending.serverInfo.getIpPortServerName());
        submitCompletion(
                () -> finish(pending, pending.serverInfo, false, "启动状态确认超时", "启动命令已提交，请人工确认服务最终状态"),
                pending.serverInfo
        );
    }

    private void submitCompletion(Runnable completion, ServerInfo serverInfo) {
        ThreadPoolExecutor executor = completionExecutor;
        if (executor == null || executor.isShutdown()) {
            LOGGER.error("启动后置线程池不可用，跳过后置记录：" + serverInfo.getIpPortServerName());
            return;
        }
        // Incremented before execute, so shutdownIfIdle on another thread cannot close the pool
        // between submission and run; each failure path decrements it again.
        pendingCompletionTasks.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    completion.run();
                } catch (Throwable throwable) {
                    LOGGER.error("处理服务启动后置任务异常：" + serverInfo.getIpPortServerName(), throwable);
                } finally {
                    pendingCompletionTasks.decrementAndGet();
                    shutdownIfIdle();
                }
            });
        } catch (RejectedExecutionException e) {
            // With 1000 tasks queued the record is dropped; the entry is already removed, so it is
            // never retried.
            pendingCompletionTasks.decrementAndGet();
            LOGGER.error("启动后置任务队列已满，跳过后置记录：" + serverInfo.getIpPortServerName(), e);
        } catch (RuntimeException | Error throwable) {
            pendingCompletionTasks.decrementAndGet();
            throw throwable;
        }
    }

    private void finish(PendingStartCompletion pending,
                        ServerInfo serverInfo,
                        boolean started,
                        String status,
                        String message) {
        Date finishTime = new Date();
        // Runtime is the gap between the submitted startTime and now; for example a start at
        // 1,000,000 ms finishing at 1,210,000 ms gives 210,000.
        long runtime = finishTime.getTime() - pending.startTime.getTime();
        // The timing log and the event update sit in separate try blocks, so a failure in one
        // still lets the other be written.
        try {
            ServerStartTimeLogManager.getInstance()
                    .putServerStartTimeLog(serverInfo, started, pending.startTime, finishTime, runtime);
        } catch (Throwable throwable) {
            LOGGER.error("记录服务启动耗时异常：" + serverInfo.getIpPortServerName(), throwable);
        }
        try {
            ServerEventInfo.ServerStartStopEventInfo eventInfo =
                    ServerEventInfo.ServerStartStopEventInfo.getNewStartEventInfoBuilder()
                            .opStartTime(pending.startTime)
                            .opEndTime(finishTime)
                            .runTime(runtime)
                            .status(status)
                            .msg(message)
                            .build();
            // The built info is stored as fastjson text on the same ServerEvent passed to track,
            // and that event is then persisted.
            pending.serverEvent.setInfo(JSON.toJSONString(eventInfo));
            ServerEventManager.getInstance().updateEvent(pending.serverEvent);
        } catch (Throwable throwable) {
            LOGGER.error("记录服务启动事件异常：" + serverInfo.getIpPortServerName(), throwable);
        }
    }

    private void shutdownIfIdle() {
        // A cheap check outside the lock, repeated inside it, because work may arrive between the
        // two.
        if (!pendingStarts.isEmpty() || !inFlightChecks.isEmpty()
                || activeCoordinatorRuns.get() != 0 || pendingCompletionTasks.get() != 0) {
            return;
        }
        synchronized (executorLock) {
            if (!pendingStarts.isEmpty() || !inFlightChecks.isEmpty()
                    || activeCoordinatorRuns.get() != 0 || pendingCompletionTasks.get() != 0) {
                return;
            }
            ScheduledExecutorService schedulerToShutdown = scheduler;
            ThreadPoolExecutor statusExecutorToShutdown = statusCheckExecutor;
            ThreadPoolExecutor completionExecutorToShutdown = completionExecutor;
            // Fields are cleared before shutdown, so the next ensureExecutors sees null and builds
            // new executors.
            scheduler = null;
            statusCheckExecutor = null;
            completionExecutor = null;
            if (schedulerToShutdown != null) {
                // shutdown rather than shutdownNow, so already-queued tasks still run to the end.
                schedulerToShutdown.shutdown();
            }
            if (statusExecutorToShutdown != null) {
                statusExecutorToShutdown.shutdown();
            }
            if (completionExecutorToShutdown != null) {
                completionExecutorToShutdown.shutdown();
            }
        }
    }

    /**
     * One object per track call; code compares it by identity to tell the current registration
     * apart from stale work.
     */
    private static class PendingStartCompletion {

        private final ServerInfo serverInfo;

        private final ServerEvent serverEvent;

        private final Date startTime;

        private final long deadlineMillis;

        /**
         * Volatile because a status worker writes it and the scheduler thread reads it.
         */
        private volatile long nextCheckMillis;

        private PendingStartCompletion(ServerInfo serverInfo, ServerEvent serverEvent, Date startTime,
                                       long deadlineMillis, long nextCheckMillis) {
            this.serverInfo = serverInfo;
            this.serverEvent = serverEvent;
            this.startTime = startTime;
            this.deadlineMillis = deadlineMillis;
            this.nextCheckMillis = nextCheckMillis;
        }
    }
}
