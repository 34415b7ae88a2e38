package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称缓存线程池，同名多次取到同一个池
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ExecutorService getFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> Executors.newFixedThreadPool(size, threadFactory(n)));
    }

    public static ExecutorService getSingleThreadExecutor(String name) {
        return POOLS.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor(threadFactory(n)));
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger index = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
