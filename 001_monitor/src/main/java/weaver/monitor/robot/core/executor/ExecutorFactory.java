package weaver.monitor.robot.core.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称缓存的固定大小线程池（ThreadPoolExecutor，守护线程），同名返回同一个池。
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private ExecutorFactory() {
    }

    public static ExecutorService getFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> {
            AtomicInteger count = new AtomicInteger();
            return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, n + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        });
    }
}
