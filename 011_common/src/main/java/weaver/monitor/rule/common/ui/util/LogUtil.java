package weaver.monitor.rule.common.ui.util;

import weaver.monitor.log.Logger;

/**
 * 页面操作日志：按类型(type)分组写入运维平台日志，key 为业务标识（可为空）
 */
public class LogUtil {
    private static final Logger logger = Logger.getLogger("uiOperation");

    public static void writeLog(String msg) {
        logger.info(msg);
    }

    public static void writeLog(String type, String key, String msg) {
        logger.info("[" + type + "]" + (key == null || key.isEmpty() ? "" : "[" + key + "]") + " " + msg);
    }
}
