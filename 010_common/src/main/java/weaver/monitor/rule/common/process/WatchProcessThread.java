package weaver.monitor.rule.common.process;

import java.util.concurrent.TimeUnit;

import weaver.monitor.log.Logger;

/**
 * 进程超时看守：进程在限定时间内未结束则强制结束（含子进程）
 */
public class WatchProcessThread {

    private static final Logger logger = Logger.getLogger(WatchProcessThread.class);

    private WatchProcessThread() {
    }

    public static void watch(Process process, long timeoutMs, String mark) {
        Thread thread = new Thread(() -> {
            try {
                if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    logger.warn("[" + mark + "] 进程超过 " + timeoutMs + "ms 未结束，强制结束");
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "watch-" + mark);
        thread.setDaemon(true);
        thread.start();
    }
}
