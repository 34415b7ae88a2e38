package weaver.monitor.rule.common.ui.httpsConfig;

import weaver.monitor.log.Logger;

/**
 * HTTPS 配置与中间件升级的过程日志
 */
public class BakupSystemLogger {
    private static final Logger logger = Logger.getLogger("bakupSystem");

    public static void info(String msg) {
        logger.info(msg);
    }
}
