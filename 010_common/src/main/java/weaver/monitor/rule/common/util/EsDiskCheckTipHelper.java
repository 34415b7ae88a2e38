/*
 * Builds an HTML hint about disk write speed for Elasticsearch, written to be appended to another
 * message, which is why each text opens with a full-width comma. buildDiskCheckTip loads the saved
 * disk check result for an ip and compares its write speed with two configurable thresholds.
 * buildLink builds an anchor to the disk-check page, prefixed by an enabled second path and
 * carrying URL-encoded parameters. Every failure collapses to an empty string, so callers never
 * see an exception.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mapper.MonitorSecondPathMapper;
import weaver.monitor.rule.common.service.MonitorSecondPathCoreService;

public class EsDiskCheckTipHelper {
    private static final Logger logger = Logger.getLogger(EsDiskCheckTipHelper.class);
    private static final String DISK_CHECK_URL = "/#/emonitor/dailyMaintenance/sysConfig/diskCheck";

    /**
     * Example with the default thresholds 7.0 and 20.0: a speed of 5.3 gives the critical text
     * "5.3MB/s … 7MB/s", 12 gives the warning text with 20, and 25 gives "". With no saved result,
     * the hint asks the user to run a check.
     */
    public static String buildDiskCheckTip(String ip, String installPath) {
        //Windows 系统不判断磁盘IO
        if (SystemUtils.IS_OS_WINDOWS) {
            return "";
        }
        try {
            DiskCheckUtil.DiskCheckResult savedResult = DiskCheckUtil.loadSavedResult(ip);
            // A non-numeric property value throws NumberFormatException here, which the catch
            // below turns into "".
            double criticalThreshold = Double.parseDouble(SystemSetting.getProperty("disk.check.threshold.critical", "7.0"));
            double warnThreshold = Double.parseDouble(SystemSetting.getProperty("disk.check.threshold.warn", "20.0"));
            String link = buildLink(ip, installPath);
            if (savedResult == null) {
                return "，您还未检测过磁盘性能，请点击" + link + "检测";
            }
            double speed = savedResult.getWriteSpeedMBps();
            // The critical threshold is tested first. If it is configured at or above the warn
            // threshold, the warning branch can never be taken.
            if (speed < criticalThreshold) {
                return String.format("，该服务器磁盘写入速度仅%.1fMB/s，严重低于ES要求最低%.0fMB/s，强烈建议检查或更换磁盘（点击%s重新检测）",
                        speed, criticalThreshold, link);
            } else if (speed < warnThreshold) {
                return String.format("，该服务器磁盘写入速度%.1fMB/s，低于ES建议%.0fMB/s，可能影响ES运行性能（点击%s重新检测）",
                        speed, warnThreshold, link);
            }
            return "";
        } catch (Throwable t) {
            logger.error("构建磁盘检测提示异常, ip:" + ip, t);
            return "";
        }
    }

    /**
     * Example: second path "ops", ip "h1" and path "/opt/app" give
     * "/ops/#/emonitor/dailyMaintenance/sysConfig/diskCheck?ip=h1&path=%2Fopt%2Fapp", wrapped in
     * an anchor that opens a new tab. The path parameter is added only when it is non-empty.
     */
    private static String buildLink(String ip, String installPath) {
        StringBuilder url = new StringBuilder();
        String secondPath = getEnabledSecondPath();
        if (!secondPath.isEmpty()) {
            url.append("/").append(secondPath);
        }
        url.append(DISK_CHECK_URL);
        url.append("?ip=").append(urlEncode(ip));
        if (installPath != null && !installPath.isEmpty()) {
            url.append("&path=").append(urlEncode(installPath));
        }
        return "<a href=\"" + url + "\" target=\"_blank\">前往</a>";
    }

    /**
     * Returns a non-empty value only when a secondPath is configured and the service status is
     * exactly "1". One leading slash is removed because buildLink adds its own. Any exception
     * yields "".
     */
    private static String getEnabledSecondPath() {
        try {
            JSONObject secondPathJson = new MonitorSecondPathMapper().acquireEnableSecondPath();
            String secondPath = secondPathJson == null ? null : secondPathJson.getString("secondPath");
            if (secondPath == null || secondPath.isEmpty()) {
                return "";
            }
            String status = new MonitorSecondPathCoreService().querySecondPathStatus();
            if (!"1".equals(status)) {
                return "";
            }
            if (secondPath.startsWith("/")) {
                secondPath = secondPath.substring(1);
            }
            return secondPath;
        } catch (Throwable t) {
            logger.error("获取二级路径信息异常", t);
            return "";
        }
    }

    /**
     * Uses form encoding, so a space becomes "+" and "/" becomes "%2F". A null value gives "", and
     * if encoding throws, the raw value is used.
     */
    private static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
}
