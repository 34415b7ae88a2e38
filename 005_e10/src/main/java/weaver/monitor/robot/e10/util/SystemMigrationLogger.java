package weaver.monitor.robot.e10.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 系统迁移过程日志（代理节点）
 */
public class SystemMigrationLogger {
    private static final Logger logger = LogManager.getLogger("systemMigration");

    public static void info(String msg) {
        logger.info(msg);
    }
}
