/*
 * Checks the hosts of specific microservices for external tools (LibreOffice, wkhtmltopdf, Chrome)
 * and collects server timezone problems. Each tool check resolves the deployed service name and
 * keeps only the server records with exactly that name. It then runs a list of version commands on
 * each host: locally when the host is the master monitor machine, otherwise through the robot
 * agent over HTTP. A host gets one result entry only when no command's output matches. Timezone
 * checks build a database context first, run detection against its connection candidates, and
 * always close the context's owned connections afterwards.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;

public class ScanForSystemIssues {
    /**
     * Base directory prefixed to the soffice binary path in the libreoffice5.4 install command.
     */
    private static final String LIBREOFFICE_DEPLOY_BASE_PATH = "/usr/bin/";

    /**
     * 运行期时区检测所用的数据库上下文，持有的连接在检测结束后关闭
     */
    private static class RuntimeTimezoneDbContext {
        String dbType = "";
        /**
         * Handed to detectServerTimezone as its eteamsConnections argument; close() never touches
         * these.
         */
        final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
        /**
         * Only these connections are closed by close(), so connections added here are owned by the
         * context.
         */
        final List<Connection> ownedConnections = new ArrayList<>();
        /**
         * Problems found while building the context; timezoneDet puts them before the detection
         * results.
         */
        final List<String> issues = new ArrayList<>();

        /**
         * A null entry is skipped, and a failing close is logged so the remaining connections
         * still get closed; the list is not cleared, so a second call closes them again.
         */
        void close() {
            for (Connection connection : ownedConnections) {
                if (connection == null) {
                    continue;
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 关闭运行期数据库连接失败");
                }
            }
        }
    }

    /**
     * 检测libreoffice
     */
    public static List<ServerDetInfo> libreofficeDet() {
        // An empty list means "nothing to report", so these environments never produce a warning.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            return new ArrayList<>();
        }
        MicroServerManager microServerManager = MicroServerManager.getInstance();
        String finalServiceName = microServerManager.getFinalServiceName("weaver-prints-service");
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        // Exact match on the resolved name; if no server record matches, the method returns an
        // empty list.
        List<ServerInfo> collect =
                serverInfos.stream().filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName())).collect(Collectors.toList());

        // 设置命令
        List<String> cmdList = CollUtil.newArrayList("libreoffice --version",
                "libreoffice5.3 --version",
                "libreoffice5.4 --version",
                LIBREOFFICE_DEPLOY_BASE_PATH + "libreoffice5.4/program/soffice --version",
                "docker exec libreoffice /opt/libreoffice5.4/program/soffice --version");
        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        for (ServerInfo serverInfo : collect) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            // Master hosts run the commands locally in the service install path; other hosts are
            // asked through the agent.
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            if (isMaster) {
                // 主服务
                int count = 0;
                for (String cmd : cmdList) {
                    List<String> strings = CommandUtil.execSystemCommand(cmd, installPath, true);
                    String str = ArrayUtil.join(strings.toArray(), " ").trim();
                    if (str.contains("LibreOffice")) {
                        break;
                    } else {
                        // 未检测到libreoffice安装
                        count++;
                    }
                    if (cmdList.size() == count) {
                        serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("未检测到libreoffice安装").build());
                    }
                }
                // Skips the agent branch below, which applies only to non-master hosts.
                continue;

            }
            // 远程机器走代理
            int count = 0;
            for (String cmd : cmdList) {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                // Asks the e-monitor-robot-server agent at the host's IP to run the command.
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params,
                        889032704, 889032704);
                // libreofficeDet catches nothing, so this exception leaves the method and drops
                // results for all remaining servers.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }
                JSONObject result = JSON.parseObject(resp);
                // The agent's "data" array holds the output lines, which are joined with spaces
                // before matching.
                List<String> strings = result.getJSONArray("data").toJavaList(String.class);
                String str = ArrayUtil.join(strings.toArray(), " ").trim();
                if (str.contains("LibreOffice")) {
                    break;
                } else {
                    // 未检测到libreoffice安装
                    count++;
                }
                if (cmdList.size() == count) {
                    serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("未检测到libreoffice安装").build());
                }
            }
        }
        return serverDetInfos;
    }

    /**
     * 通用的软件检测方法
     * @param serviceName 服务名称
     * @param cmdList 命令列表
     * @param keyword 软件关键字（用于判断命令返回结果）
     * @param errorMsg 错误信息
     * @param skipWindows 是否在Windows环境下跳过检测
     * @return 检测结果列表
     */
    private static List<ServerDetInfo> detectSoftware(String serviceName, List<String> cmdList,
                                                       String keyword, String errorMsg, boolean skipWindows) {
        // Container deployments always return empty; Windows returns empty only when skipWindows
        // is set (chromeDet sets it, pdfDet does not).
        if (ContainerUtil.isContainerDeploy() || (skipWindows && SystemUtil.getOsInfo().isWindows())) {
            return new ArrayList<>();
        }

        MicroServerManager microServerManager = MicroServerManager.getInstance();
        String finalServiceName = microServerManager.getFinalServiceName(serviceName);
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        List<ServerInfo> collect = serverInfos.stream()
                .filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName()))
                .collect(Collectors.toList());

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        for (ServerInfo serverInfo : collect) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());

            // Any exception escaping the check methods becomes a "检测失败" entry for this host, so
            // the remaining servers are still checked.
            try {
                if (isMaster) {
                    // 主服务本地检测
                    checkLocalInstallation(cmdList, keyword, errorMsg, serverName, ip,
                        installPath, serverDetInfos);
                } else {
                    // 远程服务代理检测
                    checkRemoteInstallation(cmdList, keyword, errorMsg, serverName, ip,
                        serverDetInfos);
                }
            } catch (Exception e) {
                serverDetInfos.add(ServerDetInfo.builder()
                    .serverName(serverName)
                    .ip(ip)
                    .msg("检测失败: " + e.getMessage())
                    .build());
            }
        }
        return serverDetInfos;
    }

    /**
     * 本地检测安装
     */
    private static void checkLocalInstallation(List<String> cmdList, String keyword,
                                               String errorMsg, String serverName, String ip,
                                               String installPath, List<ServerDetInfo> serverDetInfos) {
        // Unlike libreofficeDet, an exception from a single command counts as a miss and the next
        // command is tried.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                List<String> strings = CommandUtil.execSystemCommand(cmd, installPath, true);
                // Output is lowercased before matching, which is why callers pass lowercase
                // keywords such as "wkhtmltopdf" and "chrome".
                String str = ArrayUtil.join(strings.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(str, keyword)) {
                    // Returning on the first hit means a detected host adds nothing to the
                    // results.
                    return; // 检测到安装
                }
            } catch (Exception ex) {
                // 命令执行失败视为未检测到
            }

            count++;
        }
        // The loop ends here only after every command missed, so one errorMsg entry is added per
        // undetected host.
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder()
                .serverName(serverName)
                .ip(ip)
                .msg(errorMsg)
                .build());
        }
    }

    /**
     * 远程检测安装
     */
    private static void checkRemoteInstallation(List<String> cmdList, String keyword,
                                                String errorMsg, String serverName, String ip,
                                                List<ServerDetInfo> serverDetInfos) {
        int count = 0;
        for (String cmd : cmdList) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                // Same agent call as libreofficeDet but with 3600000 for both timeout arguments.
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);

                // Thrown inside the try, so an unreachable agent counts as a miss for this command
                // rather than aborting the host.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }

                JSONObject result = JSON.parseObject(resp);
                List<String> strings = result.getJSONArray("data").toJavaList(String.class);
                String str = ArrayUtil.join(strings.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(str, keyword)) {
                    return; // 检测到安装
                }
            } catch (Exception ex) {
                // 代理请求失败视为未检测到
            }

            count++;
        }
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder()
                .serverName(serverName)
                .ip(ip)
                .msg(errorMsg)
                .build());
        }
    }

    /**
     * pdf组件检测
     */
    public static List<ServerDetInfo> pdfDet() throws Exception {
        // Both property sets are read from the DEFAULT_GROUP Nacos group; the wk path comes from
        // the convert service's own file.
        String serverProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-convert-topdf-service.properties");
        // 转pdf服务配置里的wk路径
        String localPath = PropUtil.getProperties(serverProp, "weaver.convert.topdf.wkpath");
        // 公共配置
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        String imageId = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.imageId");
        String dockerPath = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.containerDeployPath");
        List<String> cmdList = new ArrayList<>();
        // Windows gets only the local .exe command; other systems also try the configured docker
        // image and container path.
        if (SystemUtil.getOsInfo().isWindows()) {
            cmdList.add(String.format("%s\\bin\\wkhtmltopdf.exe --version", localPath));
        } else {
            cmdList.add(String.format("%s/bin/wkhtmltopdf --version", localPath));
            cmdList.add(String.format("docker exec %s %s --version", imageId, dockerPath));
        }
        // skipWindows is false, so the Windows command above actually runs.
        return detectSoftware("weaver-convert-topdf-service", cmdList, "wkhtmltopdf",
            "未检测到wkhtmltopdf安装", false);
    }

    /**
     * 引擎组件chrome检测
     */
    public static List<ServerDetInfo> chromeDet() throws Exception {
        String serverProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-ebatch-service.properties");
        // Local Chrome binary path; the version command runs it directly, with no bin/
        // subdirectory appended.
        String localPath = PropUtil.getProperties(serverProp, "weaver.ebatch.chromePath");
        // 公共配置
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        String imageId = PropUtil.getProperties(commonProp, "weaver.chrome.imageId");
        String dockerPath = PropUtil.getProperties(commonProp, "weaver.chrome.containerDeployPath");
        List<String> cmdList = CollUtil.newArrayList(
            String.format("%s --version", localPath),
            String.format("docker exec %s %s --version", imageId, dockerPath)
        );
        // skipWindows is true, so on Windows no command runs and the result is empty.
        return detectSoftware("weaver-ebatch-service", cmdList, "chrome",
            "未检测到Chrome浏览器安装", true);
    }

    /**
     * Matches names like "zh_CN.UTF-8" in any case, capturing "zh", "CN" and "UTF-8"; a hyphen
     * separator or "utf8" also matches.
     */
    private static final Pattern LOCALE_NAME_PATTERN = Pattern.compile("([a-z]{2})[_-]([a-z]{2})\\.(utf-?8)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEADING_IPV4_MESSAGE_PATTERN = Pattern.compile("^((?:\\d{1,3}\\.){3}\\d{1,3})\\b\\s*(.*)$");
    /**
     * Captures the text after "数据库IP:" or the full-width colon, up to a closing parenthesis of
     * either width.
     */
    private static final Pattern DB_IP_MESSAGE_PATTERN = Pattern.compile("数据库IP[:：]\\s*([^）)]*)");
    /**
     * Same capture rule as the database IP pattern, applied to a "连接:" label.
     */
    private static final Pattern CONNECTION_LABEL_PATTERN = Pattern.compile("连接[:：]\\s*([^）)]*)");
    private static final String ZONEINFO_PREFIX = "/usr/share/zoneinfo/";
    private static final String TIMEZONE_COMMAND_FAILED_PREFIX = "__TIMEZONE_CMD_FAILED__:";
    private static final int TIMEZONE_COMMAND_SOCKET_TIMEOUT_MS = 30000;
    private static final int TIMEZONE_COMMAND_CONNECT_TIMEOUT_MS = 5000;
    /**
     * 300 seconds, the largest clock difference allowed between timezone samples.
     */
    private static final long TIMEZONE_SAMPLE_MAX_CLOCK_SKEW_SECONDS = 300L;
    /**
     * Matches fixed-offset POSIX zones: "UTC-8" gives sign "-" and hours "8"; "<+08>-8:30" gives
     * "-", "8" and "30".
     */
    private static final Pattern FIXED_POSIX_TIMEZONE_PATTERN = Pattern.compile("^(?:[A-Za-z]{3,}|<[A-Za-z0-9+-]{3,}>)([-+]?)0*(\\d{1,2})(?::(\\d{2})(?::(\\d{2}))?)?$");

    public static List<String> detectServerTimezone() {
        // No connection candidates, an empty dbType and default options.
        return detectServerTimezone(Collections.emptyList(), "", TimezoneDetectionOptions.defaultOptions());
    }

    /**
     * 服务器时区检测
     */
    public static List<ServerDetInfo> timezoneDet() {
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }
        // Resolved before the try, so if this call throws there is nothing to close yet.
        RuntimeTimezoneDbContext runtimeDbContext = resolveRuntimeTimezoneDbContext();
        List<String> timezoneIssues = new ArrayList<>();
        timezoneIssues.addAll(runtimeDbContext.issues);
        try {

            // Runs inside try so finally closes the owned connections even when detection throws.
            timezoneIssues.addAll(detectServerTimezone(runtimeDbContext.connectionCandidates, runtimeDbContext.dbType));
        } finally {
            runtimeDbContext.close();
        }
        return formatTimezoneWarnings(timezoneIssues);
    }

    /**
     * Applies default detection options; timezoneDet calls this overload with the runtime
     * context's candidates and type.
     */
    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType) {
        return detectServerTimezone(eteamsConnections, dbType, TimezoneDetectionOptions.defaultOptions());
    }
}
