package weaver.monitor.robot.core.watch;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 看守外部进程：超过 timeoutMs 仍未结束时强制结束它（mark 用于日志）。
 */
public class WatchProcessThread {

    private static final Logger logger = LogManager.getLogger(WatchProcessThread.class.getName());

    private WatchProcessThread() {
    }

    public static void watch(Process process, long timeoutMs, String mark) {
        Thread thread = new Thread(() -> {
            try {
                if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    logger.warn("{} timeout after {} ms, destroy process", mark, timeoutMs);
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "watch-process");
        thread.setDaemon(true);
        thread.start();
    }
}
