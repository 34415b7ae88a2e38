package weaver.monitor.log;

/**
 * 按日志类型创建日志
 */
public class LoggerUtil {

    public static Logger createNewTypeLog(LoggerType type) {
        return Logger.getLogger(type);
    }
}
