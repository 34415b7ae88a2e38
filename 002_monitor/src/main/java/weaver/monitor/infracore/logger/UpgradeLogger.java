package weaver.monitor.infracore.logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * 升级日志：按天写入 app/upgradeCenter/uplog/upgrade_yyyy-MM-dd.log（升级中心下载任务日志时按日期收集）
 */
public class UpgradeLogger {

    private static final Logger logger = Logger.getLogger(UpgradeLogger.class);

    private static final Object LOCK = new Object();

    public void info(String msg) {
        info(msg, false);
    }

    /**
     * @param printMonitorLog 是否同时写入监控日志
     */
    public void info(String msg, boolean printMonitorLog) {
        Date now = new Date();
        String line = DateUtil.format(now, "[yyyy-MM-dd HH:mm:ss] ") + msg + System.lineSeparator();
        try {
            synchronized (LOCK) {
                FileUtil.appendString(line, new File(logDir(), "upgrade_" + DateUtil.format(now, "yyyy-MM-dd") + ".log"), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.error("写入升级日志失败", e);
        }
        if (printMonitorLog) {
            logger.info(msg);
        }
    }

    private static String logDir() {
        String root = ConfigPath.EMONITOR_ROOT_PATH;
        root = root.endsWith("/") || root.endsWith(File.separator) ? root : root + File.separator;
        return root + "app" + File.separator + "upgradeCenter" + File.separator + "uplog";
    }
}
