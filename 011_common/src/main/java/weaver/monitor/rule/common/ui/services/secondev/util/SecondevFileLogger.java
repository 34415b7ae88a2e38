package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.log.Logger;

/**
 * 二开文件（重启/升级消息）日志
 */
public class SecondevFileLogger {
    private static final SecondevFileLogger INSTANCE = new SecondevFileLogger();
    private final Logger logger = Logger.getLogger("secondevFile");

    public static SecondevFileLogger getInstance() {
        return INSTANCE;
    }

    public void info(String msg) {
        logger.info(msg);
    }
}
