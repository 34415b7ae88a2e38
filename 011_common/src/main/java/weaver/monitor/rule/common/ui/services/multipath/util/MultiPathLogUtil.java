package weaver.monitor.rule.common.ui.services.multipath.util;

import weaver.monitor.log.Logger;

/**
 * 多路径(global_config)操作日志
 */
public class MultiPathLogUtil {
    private static final MultiPathLogUtil INSTANCE = new MultiPathLogUtil();
    private final Logger logger = Logger.getLogger("multiPath");

    public static MultiPathLogUtil getInstance() {
        return INSTANCE;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }
}
