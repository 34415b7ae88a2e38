/*
 * Watches servers that were asked to start, and once a server reports status 6 it publishes the
 * data map stored for that server through RabbitMQProducer. monitorService records a task keyed by
 * server id in a concurrent map and, when needed, starts one daemon thread that runs
 * checkAllServices every 10 seconds. Each pass drops tasks older than 600 seconds, sends messages
 * for started servers, and shuts the scheduler down once the map is empty. LOCK guards the
 * scheduler fields, while the map is changed without it, so a later monitorService call creates a
 * new scheduler after an idle shutdown.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

public class ServiceStartupMonitor {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /** 默认轮询间隔：10 秒 */
    private static final long POLL_INTERVAL_MS = 10_000L;

    /** 存储所有待检测的服务 */
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** 调度器（惰性创建） */
    private static ScheduledExecutorService scheduler = null;
    private static ScheduledFuture<?> scheduledFuture = null;
    private static final Object LOCK = new Object();

    public static void monitorService(String serverId,Map<String,Object> datas) {
        // 600 s is 600000 ms, so with the 10 s poll a server gets about 60 checks before it is
        // dropped.
        long timeoutMillis = TimeUnit.SECONDS.toMillis(600);
        TaskInfo info = new TaskInfo(
                serverId,
                System.currentTimeMillis(),
                timeoutMillis,
                id -> logger.info("服务" + serverId + "启动"),
                id -> logger.info("服务" + serverId + "启动超时"),
                datas
        );

        // A second call with the same serverId replaces the pending task, which restarts its
        // timeout and replaces its data.
        TASKS.put(serverId, info);
        startSchedulerIfNeeded();
    }

    public static void cancelMonitor(String serverId) {
        // Only the map entry is removed; the next pass no longer sees it, and if the map is then
        // empty the scheduler stops.
        TASKS.remove(serverId);
    }

    // --- 内部实现 ---

    private static void startSchedulerIfNeeded() {
        synchronized (LOCK) {
            // Both stopSchedulerIfIdle and shutdown set scheduler to null, so a new executor is
            // built here, and its first pass runs at once because the initial delay is 0.
            if (scheduler == null || scheduler.isShutdown()) {
                scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "ServiceStartupMonitor");
                    t.setDaemon(true);
                    return t;
                });
                scheduledFuture = scheduler.scheduleAtFixedRate(
                        ServiceStartupMonitor::checkAllServices,
                        0,
                        POLL_INTERVAL_MS,
                        TimeUnit.MILLISECONDS
                );
            }
        }
    }

    private static void stopSchedulerIfIdle() {
        if (TASKS.isEmpty()) {
            synchronized (LOCK) {
                if (TASKS.isEmpty() && scheduledFuture != null) {
                    // This runs on the scheduler thread itself, from the end of checkAllServices,
                    // so the code uses cancel(false) and shutdown rather than interrupting the
                    // pass that is running.
                    scheduledFuture.cancel(false);
                    scheduledFuture = null;
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }
    }

    private static void checkAllServices() {
        long now = System.currentTimeMillis();

        // ConcurrentHashMap iteration tolerates the removals made inside this loop.
        for (Map.Entry<String, TaskInfo> entry : TASKS.entrySet()) {
            String serverId = entry.getKey();
            TaskInfo info = entry.getValue();

            // 检查是否超时
            if (now - info.startTime > info.timeoutMillis) {
                // remove(key, value) succeeds only if the entry still holds this exact TaskInfo,
                // so a task replaced by a newer monitorService call is neither dropped nor
                // reported. For example, a task started at t with a 600000 ms timeout expires on
                // the first pass after t+600000.
                if (TASKS.remove(serverId, info)) {
                    fireCallback(info.onTimeout, serverId, "timeout");
                }
                continue;
            }

            // 检查是否启动
            try {

                if (isServiceStarted(serverId)) {
                    // The message is sent before the task is removed, so if send throws, the task
                    // stays in the map and later passes retry it until it times out.
                    RabbitMQProducer.send(info.datas, "SECONDEV_UPGRADE_QUEUE");//发送可以升级的消息
                    if (TASKS.remove(serverId, info)) {
                        fireCallback(info.onSuccess, serverId, "success");
                    }
                }
            } catch (Exception e) {
                // Catching here keeps one failing server from stopping the pass, and it keeps the
                // scheduled task alive, because scheduleAtFixedRate never runs a task again after
                // it throws.
                e.printStackTrace();
                logger.info("检查服务 " + serverId + " 状态时发生异常: " + e.getMessage());

            }
        }

        stopSchedulerIfIdle();
    }

    private static void fireCallback(Consumer<String> callback, String serverId, String type) {
        // Callback exceptions are caught and logged for the same reason: an escaping exception
        // would end the periodic checks.
        if (callback != null) {
            try {
                callback.accept(serverId);
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("执行 " + type + " 回调时异常: " + e.getMessage());
            }
        }
    }

    private static boolean isServiceStarted(String serverId) {
        ServerInfo serverInfo = ServerAction.getInstance().getStatus(serverId);
        // Only status 6 counts as started; if getStatus returns null, the resulting
        // NullPointerException is caught in checkAllServices and the task keeps polling.
        if (serverInfo.getServerstatus() == 6) {
            return true;
        }
        return false;
    }

    // --- 内部类 ---

    private static class TaskInfo {
        final String serverId;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis, so a change of the system clock
         * shifts when the timeout fires.
         */
        final long startTime;
        final long timeoutMillis;
        final Consumer<String> onSuccess;
        final Consumer<String> onTimeout;
        final Map<String,Object> datas;

        TaskInfo(String serverId, long startTime, long timeoutMillis,
                 Consumer<String> onSuccess, Consumer<String> onTimeout, Map<String,Object> datas) {
            this.serverId = serverId;
            this.startTime = startTime;
            this.timeoutMillis = timeoutMillis;
            this.onSuccess = onSuccess;
            this.onTimeout = onTimeout;
            this.datas = datas;
        }
    }

    /** 关闭调度器并清空所有待检测任务 */
    public static void shutdown() {
        // Unlike the idle stop, this uses shutdownNow, which interrupts a running pass, and it
        // clears every pending task without firing its callbacks.
        synchronized (LOCK) {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
                scheduledFuture = null;
            }
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            TASKS.clear();
        }
    }

}
