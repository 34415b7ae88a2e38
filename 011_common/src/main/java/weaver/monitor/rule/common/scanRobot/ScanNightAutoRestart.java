/*
 * Restarts unhealthy E10_MICRO services at night, within limits. Nothing runs unless the
 * nightAutoRestart.enabled setting is "1" and the hour falls in 22:00–07:00. In that case process
 * reads the per-night cap and the minimum interval, then health-checks each listed service over
 * HTTP. For a failing service it either force-deletes its pod with kubectl or stops and restarts
 * it through ServerAction. Restart counts and last restart times are kept per service in instance
 * maps that are cleared when a new night window begins, so both limits apply per night and only
 * while this same instance keeps being called.
 */
package weaver.monitor.rule.common.scanRobot;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ScanNightAutoRestart extends CronScheduleRuleTemplate {
    protected static final Logger logger = Logger.getLogger(ScanNightAutoRestart.class);

    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    private static final int DEFAULT_MAX_RESTART_COUNT = 2;

    private static final int DEFAULT_RESTART_INTERVAL_MIN = 60;

    /**
     * Start date of the night window the counters belong to; it is null until the first run inside
     * a window, so that first run always resets the maps.
     */
    private String lastWindowDate = null;

    /**
     * Restarts done in the current window, keyed by server name in container mode or by server id
     * otherwise.
     */
    private final Map<String, Integer> restartCountMap = new ConcurrentHashMap<>();

    /**
     * Epoch milliseconds of the last successful restart per key, used by the interval check.
     */
    private final Map<String, Long> lastRestartTimeMap = new ConcurrentHashMap<>();

    @Override
    public void process() {
        LogUtil.writeLog("nightRestart", "", "夜间自动重启任务开始执行");

        if (!"1".equals(SystemSetting.getProperty("nightAutoRestart.enabled"))) {
            LogUtil.writeLog("nightRestart", "", "夜间自动重启开关未开启（nightAutoRestart.enabled=1 时启用），跳过执行");
            return;
        }

        LocalDateTime now = LocalDateTime.now();
        int currentHour = now.getHour();
        // Hours 7 through 21 count as daytime; only hours 22, 23 and 0 through 6 get past this
        // check.
        if (currentHour >= 7 && currentHour < 22) {
            LogUtil.writeLog("nightRestart", "", "当前时间 " + currentHour + " 点，不在夜间窗口（22:00-07:00），跳过执行");
            return;
        }

        String windowDate;
        // A night is named by the date on which it started: 23:00 on day D and 03:00 on day D+1
        // both give D, so one night shares one set of counters.
        if (currentHour >= 22) {
            windowDate = now.toLocalDate().toString();
        } else {
            windowDate = now.toLocalDate().minusDays(1).toString();
        }
        // Clearing the maps here is what limits maxRestartCount and the interval to a single
        // night.
        if (!windowDate.equals(lastWindowDate)) {
            restartCountMap.clear();
            lastRestartTimeMap.clear();
            lastWindowDate = windowDate;
            LogUtil.writeLog("nightRestart", "", "进入新的夜间窗口 [" + windowDate + " 22:00 ~ " + LocalDate.parse(windowDate).plusDays(1) + " 07:00]，已重置所有计数器");
        }

        int maxRestartCount = DEFAULT_MAX_RESTART_COUNT;
        String maxCountStr = SystemSetting.getProperty("nightAutoRestart.maxCount");
        // An empty or unparsable value falls back to the default of 2 restarts per window, and
        // only the parse failure is logged.
        if (!StringUtils.isEmpty(maxCountStr)) {
            try {
                maxRestartCount = Integer.parseInt(maxCountStr);
            } catch (NumberFormatException e) {
                LogUtil.writeLog("nightRestart", "", "配置 nightAutoRestart.maxCount 解析失败，使用默认值: " + DEFAULT_MAX_RESTART_COUNT);
            }
        }

        int restartIntervalMin = DEFAULT_RESTART_INTERVAL_MIN;
        String intervalStr = SystemSetting.getProperty("nightAutoRestart.intervalMin");
        if (!StringUtils.isEmpty(intervalStr)) {
            try {
                restartIntervalMin = Integer.parseInt(intervalStr);
            } catch (NumberFormatException e) {
                LogUtil.writeLog("nightRestart", "", "配置 nightAutoRestart.intervalMin 解析失败，使用默认值: " + DEFAULT_RESTART_INTERVAL_MIN);
            }
        }

        // Passed to the health request as its timeout; a value that fails to parse is ignored
        // silently and 300 stays.
        int socketTimeout = 300;
        String socketTimeoutStr = SystemSetting.getProperty("socketTimeOut");
        if (!StringUtils.isEmpty(socketTimeoutStr)) {
            try {
                socketTimeout = Integer.parseInt(socketTimeoutStr);
            } catch (NumberFormatException e) {
            }
        }

        LogUtil.writeLog("nightRestart", "", "配置参数 - maxRestartCount: " + maxRestartCount + ", restartIntervalMin: " + restartIntervalMin + ", socketTimeout: " + socketTimeout);

        List<ServerInfo> serverInfos = serverInfoMapper.getServerInfosByType("E10_MICRO");
        if (CollectionUtils.isEmpty(serverInfos)) {
            LogUtil.writeLog("nightRestart", "", "未获取到E10_MICRO服务列表，任务结束");
            return;
        }

        for (ServerInfo serverInfo : serverInfos) {
            // Checked between services; an interrupt raised during the 90-second wait below ends
            // the loop before the next service, after the current start call has already run.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            String serverName = serverInfo.getServerName();

            // This is a substring match, so any service whose name contains one of these three
            // texts is never restarted here.
            if (serverName.contains("gateway") || serverName.contains("weaver-im") || serverName.contains("im-leveldb")) {
                LogUtil.writeLog("nightRestart", "", "跳过基础设施服务: " + serverName);
                continue;
            }

            String identifier;
            // In new-container deployments a service is identified by its machine (pod) name,
            // otherwise by ip:serverName; this identifier only appears in log lines.
            if (ContainerUtil.isNewContainerDeploy()) {
                identifier = serverInfo.getMachineInfo().getMachineName();
            } else {
                identifier = serverInfo.getMachineInfo().getIp() + ":" + serverName;
            }

            LogUtil.writeLog("nightRestart", "", "开始检测服务: " + identifier);
            Map<String, Object> healthResult = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999", socketTimeout);
            Integer code = (Integer) healthResult.get("code");
            LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 健康检查返回码: " + code);

            // Outcome by code: 200 is healthy; null, 403, 402 or 0 count as failed and go on to
            // restart; any other code, for example 500, is treated as an intermediate state and
            // left alone.
            if (code != null && code == 200) {
                LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 状态正常，跳过");
                continue;
            }

            if (code != null && code != 403 && code != 402 && code != 0) {
                LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 返回中间状态码 " + code + "，跳过重启");
                continue;
            }

            LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 检测到异常（code=" + code + "），准备重启流程");

            String restartKey;
            // The counter key is not the log identifier: it is the server name in container mode
            // and the server id otherwise.
            if (ContainerUtil.isNewContainerDeploy()) {
                restartKey = serverInfo.getServerName();
            } else {
                restartKey = serverInfo.getId();
            }

            // With the default cap of 2, a third failure in the same night is skipped even if the
            // service is still down.
            int currentCount = restartCountMap.getOrDefault(restartKey, 0);
            if (currentCount >= maxRestartCount) {
                LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 当前窗口已重启 " + currentCount + " 次，达到上限 " + maxRestartCount + " 次，跳过");
                continue;
            }

            Long lastRestartTime = lastRestartTimeMap.get(restartKey);
            if (lastRestartTime != null) {
                long elapsed = System.currentTimeMillis() - lastRestartTime;
                // Example with the default 60 minutes: a restart 25 minutes ago gives an elapsed
                // 1,500,000 ms against 3,600,000 ms, so this run skips the service and logs
                // (3,600,000 − 1,500,000) / 60,000 = 35 minutes remaining.
                long minIntervalMs = restartIntervalMin * 60L * 1000;
                if (elapsed < minIntervalMs) {
                    long remainingMin = (minIntervalMs - elapsed) / 1000 / 60;
                    LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 距上次重启不足 " + restartIntervalMin + " 分钟（剩余 " + remainingMin + " 分钟），跳过");
                    continue;
                }
            }

            try {
                LogUtil.writeLog("nightRestart", "", "开始重启服务: " + identifier);

                if (ContainerUtil.isNewContainerDeploy()) {
                    String podName = serverInfo.getMachineInfo().getMachineName();
                    // In container mode this forced pod deletion is the whole restart step, with
                    // the command built from the pod name as stored.
                    String cmd = "kubectl delete pod " + podName + " --force";
                    LogUtil.writeLog("nightRestart", "", "容器重启执行命令: " + cmd);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellAddNByJava(cmd, 0L, null, null);
                } else {
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("id", serverInfo.getId());
                    LogUtil.writeLog("nightRestart", "", "非容器重启 - 停止服务: " + identifier);
                    ServerAction.getInstance().stopServer(param);
                    try {
                        // A fixed 90-second pause between stop and start blocks the whole loop, so
                        // later services wait behind each non-container restart.
                        Thread.sleep(90000);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag; startServer still runs, and the loop exits
                        // at its next check.
                        Thread.currentThread().interrupt();
                    }
                    LogUtil.writeLog("nightRestart", "", "非容器重启 - 启动服务: " + identifier);
                    ServerAction.getInstance().startServer(param);
                }

                // Counters advance only when no exception was thrown, so a failed restart counts
                // against neither the cap nor the interval.
                restartCountMap.put(restartKey, currentCount + 1);
                lastRestartTimeMap.put(restartKey, System.currentTimeMillis());
                LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 重启完成，当前窗口内已重启 " + (currentCount + 1) + " 次");

            } catch (Exception e) {
                logger.error("夜间重启服务异常: " + identifier, e);
                LogUtil.writeLog("nightRestart", "", "服务 " + identifier + " 重启失败: " + e.getMessage());
            }
        }

        LogUtil.writeLog("nightRestart", "", "夜间自动重启任务执行完毕");
    }
}
