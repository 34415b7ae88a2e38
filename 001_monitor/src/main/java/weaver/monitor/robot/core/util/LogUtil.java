package weaver.monitor.robot.core.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 按业务类型记日志：类型 type 的日志写到名为 "robot.&lt;type&gt;" 的 logger。
 */
public class LogUtil {

    private static final Logger ERROR_LOGGER = LogManager.getLogger("robot.error");

    private LogUtil() {
    }

    public static void writeLog(String type, String msg) {
        LogManager.getLogger("robot." + type).info(msg);
    }

    public static void writeLog(String type, String sub, String msg) {
        Logger logger = LogManager.getLogger("robot." + type);
        if (sub == null || sub.isEmpty()) {
            logger.info(msg);
        } else {
            logger.info("[{}] {}", sub, msg);
        }
    }

    public static void writeErrorLog(String msg, Throwable e) {
        ERROR_LOGGER.error(msg, e);
    }

    public static void writeErrorLog(String type, String msg, Throwable e) {
        LogManager.getLogger("robot." + type).error(msg, e);
    }
}
