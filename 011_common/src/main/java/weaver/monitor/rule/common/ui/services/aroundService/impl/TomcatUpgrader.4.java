package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Tomcat中间件升级器
 * 1.启服命令批量提交，提交结果不影响升级结果
 * 2.后台协调任务定期检查目标E10状态，启动成功后自动启动backserver
 */
public class TomcatUpgrader implements MiddlewareUpgrader {

    /** 后台依赖协调任务的检查周期 */
    private static final long DEPENDENT_START_CHECK_INTERVAL_SECONDS = 60L;
    /** 等待依赖的E10启动的最大时长 */
    private static final long DEPENDENT_START_MAX_WAIT_MINUTES = 60L;

    private final Object dependentStartLock = new Object();
    /** 待后台开启的依赖启动，键为Backserver标识 */
    private final Map<String, PendingDependentStart> pendingDependentStarts = new HashMap<>();
    /** 正在提交启动命令的服务，防止重复提交 */
    private final Set<String> activeStartServerKeys = new HashSet<>();
    /** 后台协调定时任务；无待协调任务或调度失败时关闭 */
    private ScheduledExecutorService dependentStartExecutor;
    /**
     * Read under dependentStartLock when deciding whether the upgrade flag can be released.
     */
    private boolean foregroundUpgradeRunning;
    /** Tomcat升级进行中标记 */
    private static final AtomicBoolean TOMCAT_UPGRADE_RUNNING = new AtomicBoolean(false);
    private static final Object TOMCAT_UPGRADE_STATE_LOCK = new Object();

    /**
     * 按启动批次并发提交start命令，命令提交结果只记录日志，不影响Tomcat升级成功率
     */
    private FutureTask<Boolean> submitStartMethod(ServerInfo server, ExecutorService startExecutor) {
        String taskKey = dependentStartKey(server);
        synchronized (dependentStartLock) {
            // One start submission per key at a time; a duplicate returns null, so callers must
            // accept null tasks.
            if (!activeStartServerKeys.add(taskKey)) {
                LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 的启动命令仍在提交，跳过重复提交",
                        new Object[] { ((server == null) ? "unknown" : server.getServerName()) });
                return null;
            }
        }
        AtomicBoolean startTaskStarted = new AtomicBoolean(false);
        FutureTask<Boolean> startTask = new FutureTask<Boolean>(() -> {
            try {
                invokeStartMethod(server);
                return true;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "TomcatUpgrader: 提交服务 {} 启动命令发生异常，不影响Tomcat升级结果: {}",
                        new Object[] { server.getServerName(), e.getMessage() });
                return false;
            } finally {
                markStartTaskExecutionFinished(taskKey);
            }
        }) {
            @Override
            public void run() {
                // Flag and cancel check share one lock with done(), so a task cancelled before it
                // runs never starts the body, and done() can tell whether the body's finally will
                // free the key.
                synchronized (startTaskStarted) {
                    if (isCancelled()) {
                        return;
                    }
                    startTaskStarted.set(true);
                }
                super.run();
            }

            @Override
            protected void done() {
                synchronized (startTaskStarted) {
                    // Only a task whose body never ran frees its key here; otherwise the body's
                    // finally does, so each submission's key leaves the set exactly once on the
                    // normal paths.
                    if (!startTaskStarted.get()) {
                        markStartTaskExecutionFinished(taskKey);
                    }
                }
            }
        };
        boolean taskSubmitted = false;
        try {
            startExecutor.execute(startTask);
            taskSubmitted = true;
            return startTask;
        } catch (RuntimeException e) {
            LoggerUtil.writeErrorLog(e,
                    "TomcatUpgrader: 调度服务 {} 启动命令失败，不影响Tomcat升级结果: {}",
                    new Object[]{(server == null ? "unknown" : server.getServerName()), e.getMessage()});
            return null;
        } finally {
            if (!taskSubmitted) {
                // Cancelling the never-run task fires done(), which frees the key while
                // startTaskStarted is still false.
                startTask.cancel(false);
                markStartTaskExecutionFinished(taskKey);
            }
        }
    }

    /**
     * 只提交start命令并记录返回值，不等待目标服务进入启动状态。
     */
    private void invokeStartMethod(ServerInfo server) {
        LoggerUtil.writeInfoLog("TomcatUpgrader: 正在提交服务启动命令: {} (位于 {})",
                new Object[] { server.getServerName(), server.getMachineInfo().getIp() });
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", server.getId());
        requestBody.put("targetPage", "SystemMaintenance");
        boolean startResult = ServerAction.getInstance().dispatchStartServer(requestBody);
        LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 启动命令提交完成，返回值: {}。返回值不作为Tomcat升级结果",
                new Object[] { server.getServerName(), Boolean.valueOf(startResult) });
    }

    /**
     * 等待启动命令提交结束，最长60分钟；超时或中断时取消未完成的任务
     */
    private void waitStartCommands(List<FutureTask<Boolean>> startTasks, ExecutorService startExecutor,
                                   String targetId) {
        // One deadline is shared by all tasks, not given to each. If the first takes 50 minutes,
        // the rest share the last 10.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(60L);
        int failedCount = 0;
        for (FutureTask<Boolean> startTask : startTasks) {
            try {
                long remainingNanos = deadlineNanos - System.nanoTime();
                // Once the deadline has passed, remaining tasks are cancelled and counted as
                // failed without waiting.
                if (remainingNanos <= 0L) {
                    startTask.cancel(true);
                    failedCount++;
                    continue;
                }
                if (!Boolean.TRUE.equals(startTask.get(remainingNanos, TimeUnit.NANOSECONDS))) {
                    failedCount++;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting. Tasks not yet reached are not
                // counted as failed but are cancelled by the loop below.
                Thread.currentThread().interrupt();
                failedCount++;
                break;
            } catch (ExecutionException | TimeoutException | CancellationException e) {
                startTask.cancel(true);
                failedCount++;
            }
        }
        if (failedCount > 0) {
            String message = failedCount + " 个服务的启动命令未正常提交，请人工确认；不影响Tomcat升级结果";
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + message);
            sendStartCoordinationMessage(targetId, message);
        }
        for (FutureTask<Boolean> startTask : startTasks) {
            if (!startTask.isDone()) {
                startTask.cancel(true);
            }
        }
        // The executor is single-use; shutdownNow interrupts workers still running.
        startExecutor.shutdownNow();
    }

    /**
     * 为关/开服创建有界批处理线程池，不复用页面请求线程
     */
    private ExecutorService createLifecycleExecutor(String phase, int taskCount) {
        int configuredConcurrency = 50;
        try {
            configuredConcurrency = Integer.parseInt(MonitorSettingManager.getInstance().getSetting(
                    MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, String.valueOf(50)));
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 读取批量启停并发数失败，使用默认值 50: " + e.getMessage());
        }
        // Clamped to 1..50 and to the task count. Setting 80 with 12 tasks gives 12; setting 0
        // gives 1; 0 tasks gives 1.
        int concurrency = Math.max(1, Math.min(Math.min(configuredConcurrency, 50), Math.max(1, taskCount)));
        LoggerUtil.writeInfoLog("TomcatUpgrader: {} 阶段使用 {} 个工作线程处理 {} 个服务",
                new Object[] { phase, Integer.valueOf(concurrency), Integer.valueOf(taskCount) });
        return Executors.newFixedThreadPool(concurrency, runnable -> {
            Thread thread = new Thread(runnable, "tomcat-upgrader-" + phase + "-worker");
            // Daemon workers do not hold the JVM open at shutdown.
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * 登记backserver的后台启动，待本轮目标E10启动成功后自动启动
     */
    private void scheduleBackserversAfterE10Started(List<ServerInfo> backservers, List<ServerInfo> e10Servers,
                                                    String targetId) {
        // One deadline for the whole batch. A backserver already pending keeps its earlier entry
        // and deadline.
        long deadlineMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(DEPENDENT_START_MAX_WAIT_MINUTES);
        List<PendingDependentStart> additions = new ArrayList<>();
        synchronized (dependentStartLock) {
            for (ServerInfo backserver : backservers) {
                String key = dependentStartKey(backserver);
                if (pendingDependentStarts.containsKey(key)) {
                    continue;
                }
                // The E10 list is copied so later changes by the caller do not alter what is
                // checked.
                additions.add(new PendingDependentStart(key, backserver, new ArrayList<>(e10Servers), targetId,
                        deadlineMillis));
            }
            if (!additions.isEmpty()) {
                // The coordinator is started before entries are added. If scheduling throws, the
                // map stays unchanged, so no entry is left without a task to check it.
                ensureBackgroundStartExecutorLocked();
                for (PendingDependentStart addition : additions) {
                    pendingDependentStarts.put(addition.key, addition);
                }
            }
        }
        int addedCount = additions.size();
        if (addedCount == 0) {
            return;
        }
        String waitMsg = "weaver-intunifyauth-backserver 将每" + DEPENDENT_START_CHECK_INTERVAL_SECONDS
                + "秒检查本轮目标E10状态，检测到启动成功后自动启动，最长等待" + DEPENDENT_START_MAX_WAIT_MINUTES + "分钟";
        LoggerUtil.writeInfoLog("TomcatUpgrader: " + waitMsg);
        sendStartCoordinationMessage(targetId, waitMsg);
    }

    /**
     * 确保后台单线程协调任务在运行；调用方需持有dependentStartLock
     */
    private void ensureBackgroundStartExecutorLocked() {
        if (dependentStartExecutor != null && !dependentStartExecutor.isShutdown()) {
            return;
        }
        ScheduledExecutorService newExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tomcat-background-start-coordinator");
            thread.setDaemon(true);
            return thread;
        });
        dependentStartExecutor = newExecutor;
        boolean scheduled = false;
        try {
            // The first check runs at once. Later checks are rescheduled one at a time by the
            // check itself, so runs never overlap.
            newExecutor.schedule(this::checkPendingBackgroundStarts, 0L, TimeUnit.SECONDS);
            scheduled = true;
        } finally {
            if (!scheduled) {
                // Clears the field so the next call builds a fresh executor; the exception still
                // propagates.
                dependentStartExecutor = null;
                newExecutor.shutdownNow();
            }
        }
    }

    /**
     * 后台协调检查目标E10是否启动，启动后提交等待中的backserver启动命令
     */
    private void checkPendingBackgroundStarts() {
        List<PendingDependentStart> snapshot;
        synchronized (dependentStartLock) {
            // Status queries and start submissions run outside the lock on this snapshot, so other
            // threads are not blocked by slow calls.
            snapshot = new ArrayList<>(pendingDependentStarts.values());
        }
        // One timestamp serves every entry in this pass.
        long now = System.currentTimeMillis();
        List<PendingDependentStart> completedDependentStarts = new ArrayList<>();
        for (PendingDependentStart pending : snapshot) {
            try {
                if (now >= pending.deadlineMillis) {
                    String timeoutMsg = "等待本轮目标E10启动超过" + DEPENDENT_START_MAX_WAIT_MINUTES
                            + "分钟，已停止自动启动 " + pending.backserver.getServerName() + "，请后续手动确认";
                    completedDependentStarts.add(pending);
                    LoggerUtil.writeInfoLog("TomcatUpgrader: " + timeoutMsg);
                    sendStartCoordinationMessage(pending.targetId, timeoutMsg);
                    continue;
                }
                if (!isAnyTargetE10Started(pending.e10Servers)) {
                    continue;
                }
                if (isServerStartedOrStarting(pending.backserver)) {
                    LoggerUtil.writeInfoLog("TomcatUpgrader: 已检测到本轮目标E10启动成功，但服务 {} 已处于启动中或已启动，跳过重复启动",
                            new Object[] { pending.backserver.getServerName() });
                } else {
                    LoggerUtil.writeInfoLog("TomcatUpgrader: 已检测到本轮目标E10启动成功，开始提交 {} 启动命令",
                            new Object[] { pending.backserver.getServerName() });
                    submitStartMethods(Collections.singletonList(pending.backserver), pending.targetId);
                }
                completedDependentStarts.add(pending);
            } catch (Throwable throwable) {
                logBackgroundStartFailureSafely(throwable, "检查依赖启动状态失败，将在 " + DEPENDENT_START_CHECK_INTERVAL_SECONDS + " 秒后重试");
            }
        }
        ScheduledExecutorService executorToShutdown = null;
        boolean backgroundStartsFinished = false;
        Throwable rescheduleFailure = null;
        List<PendingDependentStart> abandonedDependentStarts = Collections.emptyList();
        synchronized (dependentStartLock) {
            for (PendingDependentStart pending : completedDependentStarts) {
                // Removes only the same instance, so an entry registered again under this key
                // during the pass is kept.
                if (pendingDependentStarts.get(pending.key) == pending) {
                    pendingDependentStarts.remove(pending.key);
                }
            }
            // With nothing pending, the coordinator stops and the upgrade flag may be released.
            if (!hasPendingBackgroundStartsLocked()) {
                executorToShutdown = dependentStartExecutor;
                dependentStartExecutor = null;
                backgroundStartsFinished = true;
            } else if (dependentStartExecutor != null && !dependentStartExecutor.isShutdown()) {
                try {
                    dependentStartExecutor.schedule(
                            this::checkPendingBackgroundStarts, DEPENDENT_START_CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
                } catch (RuntimeException | Error e) {
                    rescheduleFailure = e;
                    abandonedDependentStarts = new ArrayList<>(pendingDependentStarts.values());
                    pendingDependentStarts.clear();
                    executorToShutdown = dependentStartExecutor;
                    dependentStartExecutor = null;
                    backgroundStartsFinished = true;
                }
            } else {
                rescheduleFailure = new IllegalStateException("后台启动调度器已停止");
                abandonedDependentStarts = new ArrayList<>(pendingDependentStarts.values());
                pendingDependentStarts.clear();
                executorToShutdown = dependentStartExecutor;
                dependentStartExecutor = null;
                backgroundStartsFinished = true;
            }
        }
        if (executorToShutdown != null) {
            // shutdown rather than shutdownNow, since this usually runs on the executor's own
            // thread and must not interrupt itself.
            executorToShutdown.shutdown();
        }
        if (backgroundStartsFinished) {
            releaseUpgradeLockIfIdle("后台启动依赖已结束，Tomcat升级锁已释放");
        }
        if (rescheduleFailure != null) {
            String failureMsg = "backserver 后台依赖检查无法继续调度，已取消自动启动并释放Tomcat升级锁，请手动确认服务状态";
            logBackgroundStartFailureSafely(rescheduleFailure, failureMsg);
            // Each abandoned entry's target is notified, so a target with several entries gets
            // several messages.
            for (PendingDependentStart pending : abandonedDependentStarts) {
                sendStartCoordinationMessage(pending.targetId, failureMsg);
            }
        }
    }

    /**
     * 发送协调消息到页面，发送异常只记录日志
     */
    private void sendStartCoordinationMessage(String targetId, String message) {
        try {
            SendWsProcessor.getInstance().sendWebsocket(
                    targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + message);
        } catch (Throwable throwable) {
            logBackgroundStartFailureSafely(throwable, "发送后台启动协调消息失败，不影响Tomcat升级流程");
        }
    }

    /**
     * 记录后台异常，日志写入本身的异常不向外抛出
     */
    private void logBackgroundStartFailureSafely(Throwable throwable, String message) {
        try {
            // writeErrorLog takes an Exception, so other Throwables are logged as text.
            if (throwable instanceof Exception) {
                LoggerUtil.writeErrorLog((Exception) throwable, "TomcatUpgrader: " + message + ": {}",
                        new Object[] { throwable.getMessage() });
            } else {
                LoggerUtil.writeInfoLog("TomcatUpgrader: " + message + ": "
                        + throwable.getClass().getName() + ": " + throwable.getMessage());
            }
        } catch (Throwable ignored) {
            // 日志写入异常不能中断首阶段或后台协调状态收敛
        }
    }

    private boolean hasPendingBackgroundStartsLocked() {
        return !pendingDependentStarts.isEmpty();
    }

    /**
     * Caller must hold dependentStartLock.
     */
    private boolean hasOutstandingUpgradeWorkLocked() {
        return hasPendingBackgroundStartsLocked();
    }

    /**
     * 启动命令结束后移除其执行键
     */
    private void markStartTaskExecutionFinished(String taskKey) {
        synchronized (dependentStartLock) {
            activeStartServerKeys.remove(taskKey);
        }
    }

    /**
     * 首阶段和后台协调均结束时释放Tomcat升级锁。
     */
    private void releaseUpgradeLockIfIdle(String successLog) {
        boolean released = false;
        // Locks are taken in this order, the static state lock before dependentStartLock; other
        // code taking both must use the same order to avoid deadlock.
        synchronized (TOMCAT_UPGRADE_STATE_LOCK) {
            synchronized (dependentStartLock) {
                // The running flag is static and shared by all instances, while the pending map
                // and foreground flag belong to this instance.
                if (!foregroundUpgradeRunning && !hasOutstandingUpgradeWorkLocked() && TOMCAT_UPGRADE_RUNNING.get()) {
                    TOMCAT_UPGRADE_RUNNING.set(false);
                    released = true;
                }
            }
        }
        // Logged after the locks are released.
        if (released) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + successLog);
        }
    }

    private boolean isAnyTargetE10Started(List<ServerInfo> e10Servers) {
        // One target with status 6 is enough. An empty list never qualifies, so the entry waits
        // until its deadline.
        for (ServerInfo e10Server : e10Servers) {
            ServerInfo current = ServerAction.getInstance().getStatus(e10Server.getId());
            // A null status counts as not started.
            if (current != null && Objects.equals(current.getServerstatus(), 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按服务当前状态判断是否已启动或启动中
     */
    private boolean isServerStartedOrStarting(ServerInfo serverInfo) {
        ServerInfo current = ServerAction.getInstance().getStatus(serverInfo.getId());
        if (current == null) {
            return false;
        }
        // Statuses 6, 3 and 5 all block another start submission.
        return Objects.equals(current.getServerstatus(), 6) || Objects.equals(current.getServerstatus(), 3) || Objects.equals(current.getServerstatus(), 5);
    }

    private String dependentStartKey(ServerInfo serverInfo) {
        if (serverInfo != null && StrUtil.isNotBlank(serverInfo.getId())) {
            return serverInfo.getId();
        }
        // Used only when the ID is blank. Null server gives "unknown:unknown"; blank IP and name
        // "E10" give ":E10". Servers without IDs that share IP and name share a key.
        String ip = (serverInfo == null || serverInfo.getMachineInfo() == null) ? "unknown" : StrUtil.nullToEmpty(serverInfo.getMachineInfo().getIp());
        String name = (serverInfo == null) ? "unknown" : StrUtil.nullToEmpty(serverInfo.getServerName());
        return ip + ":" + name;
    }

    private boolean isE10Server(ServerInfo serverInfo) {
        // Exact name match ignoring case; a null name compares as empty.
        return serverInfo != null && "E10".equalsIgnoreCase(StrUtil.nullToEmpty(serverInfo.getServerName()));
    }

    private boolean isIntunifyAuthBackserver(ServerInfo serverInfo) {
        if (serverInfo == null) {
            return false;
        }
        String serverName = StrUtil.nullToEmpty(serverInfo.getServerName());
        // Both names are accepted, ignoring case.
        return "weaver-intunifyauth-backserver".equalsIgnoreCase(serverName)
                || "weaver-intunifyauth-backserver-service".equalsIgnoreCase(serverName);
    }

    private static class PendingDependentStart {
        private final String key;
        private final ServerInfo backserver;
        /** 触发等待时的目标E10快照 */
        private final List<ServerInfo> e10Servers;
        private final String targetId;
        private final long deadlineMillis;

        private PendingDependentStart(String key, ServerInfo backserver, List<ServerInfo> e10Servers, String targetId,
                                      long deadlineMillis) {
            this.key = key;
            this.backserver = backserver;
            this.e10Servers = e10Servers;
            this.targetId = targetId;
            this.deadlineMillis = deadlineMillis;
        }
    }
}
