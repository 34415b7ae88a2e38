package weaver.monitor.robot.e10.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTPS 配置与中间件升级的过程日志（代理节点）
 */
public class BakupSystemLogger {
    private static final Logger logger = LogManager.getLogger("bakupSystem");

    public static void info(String msg) {
        logger.info(msg);
    }
}
