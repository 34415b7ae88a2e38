package weaver.monitor.rule.common.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * 运行/错误/业务日志的静态入口，监控端与 robot 端共用。消息里的 {} 按顺序由参数替换。
 * writeBizLog 按业务类型写到名为 "biz.&lt;类型&gt;" 的日志。
 */
public class LoggerUtil {

    private static final Logger INFO_LOGGER = LogManager.getLogger("weaver.monitor.info");
    private static final Logger ERROR_LOGGER = LogManager.getLogger("weaver.monitor.error");

    private LoggerUtil() {
    }

    public static void writeInfoLog(String msg, Object... args) {
        INFO_LOGGER.info(new ParameterizedMessage(msg, args));
    }

    public static void writeErrorLog(Throwable e, String msg, Object... args) {
        ERROR_LOGGER.error(new ParameterizedMessage(msg, args), e);
    }

    public static void writeBizLog(Object type, String msg, Object... args) {
        LogManager.getLogger("biz." + type).info(new ParameterizedMessage(msg, args));
    }
}
