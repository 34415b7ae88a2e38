package weaver.monitor.netty.util;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件变动监听（JDK WatchService 实现，替代原生 JNotify）的登记处：开启的监听在此登记，closeJNotify 全部关闭。
 */
public class JNotifyCoreService {

    private static final Logger logger = LogManager.getLogger(JNotifyCoreService.class.getName());

    private static final List<Closeable> WATCHES = new ArrayList<>();

    private JNotifyCoreService() {
    }

    public static synchronized void register(Closeable watch) {
        WATCHES.add(watch);
    }

    public static synchronized void closeJNotify() {
        for (Closeable watch : WATCHES) {
            try {
                watch.close();
            } catch (Exception e) {
                logger.error("close file watch error", e);
            }
        }
        WATCHES.clear();
    }
}
