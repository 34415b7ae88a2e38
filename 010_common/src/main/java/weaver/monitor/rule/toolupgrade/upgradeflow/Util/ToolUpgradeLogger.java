package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import weaver.monitor.log.Logger;

/**
 * 工具升级、节点复制/迁移流程的日志
 */
public class ToolUpgradeLogger {

    private static final Logger logger = Logger.getLogger(ToolUpgradeLogger.class);

    private ToolUpgradeLogger() {
    }

    public static void info(String msg) {
        logger.info(msg);
    }
}
