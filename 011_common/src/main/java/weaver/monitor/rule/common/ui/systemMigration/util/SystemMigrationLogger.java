package weaver.monitor.rule.common.ui.systemMigration.util;

import weaver.monitor.log.Logger;

/**
 * 系统迁移日志
 */
public class SystemMigrationLogger {
    private static final Logger logger = Logger.getLogger("systemMigration");

    public static void info(String msg) {
        logger.info(msg);
    }

    /**
     * @param msg   错误信息
     * @param where 出错位置（类名.方法名）
     */
    public static void err(String msg, String where) {
        logger.error("[" + where + "] " + msg);
    }
}
