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
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;
import cn.hutool.core.util.StrUtil;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import com.ibm.icu.util.TimeZone;
import java.sql.DriverManager;
import java.time.ZoneOffset;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.Arrays;
import java.util.Set;
import org.apache.commons.lang3.StringEscapeUtils;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import cn.hutool.core.text.CharSequenceUtil;
import java.nio.file.Path;
import java.nio.file.Paths;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import java.util.TreeMap;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.net.URLDecoder;

/*
 * Checks the hosts of specific microservices for external tools (LibreOffice, wkhtmltopdf, Chrome)
 * and collects server timezone problems. Each tool check resolves the deployed service name and
 * keeps only the server records with exactly that name. It then runs a list of version commands on
 * each host: locally when the host is the master monitor machine, otherwise through the robot
 * agent over HTTP. A host gets one result entry only when no command's output matches. Timezone
 * checks build a database context first, run detection against its connection candidates, and
 * always close the context's owned connections afterwards.
 */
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
                // An unusable agent reply is recorded as a failed check for this host, and the
                // remaining servers are still checked.
                if (StringUtils.isBlank(resp)) {
                    serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("检测失败: " + ip + "代理连通异常").build());
                    break;
                }
                JSONObject result = JSON.parseObject(resp);
                if (result == null || !(result.get("data") instanceof List)) {
                    serverDetInfos.add(ServerDetInfo.builder().serverName(serverName).ip(ip).msg("检测失败: " + ip + "代理返回数据格式错误").build());
                    break;
                }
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

    /**
     * Entry point; a null options argument falls back to the defaults. Skipped environments return
     * an empty list, indistinguishable from a clean result.
     */
    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType, TimezoneDetectionOptions options) {
        TimezoneDetectionOptions effectiveOptions = options == null ? TimezoneDetectionOptions.defaultOptions() : options;
        // 如果是windows环境或者是容器环境，跳过时区检测
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        List<String> errorInfos = new ArrayList<>();
        // With no machines there is nothing to compare, so a single message is returned and the
        // later stages never run.
        if (CollUtil.isEmpty(machineInfos)) {
            errorInfos.add("未找到可用的机器进行时区检测");
            return errorInfos;
        }

        // A null database type becomes an empty string, so later stages never receive null for it.
        String callerDbType = dbType == null ? "" : dbType.trim();
        LoggerUtil.writeInfoLog("TimezoneCheck: 调用方提供的数据库类型=" + callerDbType);
        // Insertion order is kept so candidate order, tie-breaking and the baseline's firstIp
        // follow the machine list. Because the map is keyed by IP, a later machine with the same
        // IP replaces an earlier one.
        Map<String, TimeZoneInfo> machineTz = new LinkedHashMap<>();
        LoggerUtil.writeInfoLog("TimezoneCheck: 开始时区检测，目标机器数量=" + machineInfos.size());
        for (MachineInfo machineInfo : machineInfos) {
            // Failures are caught per machine so one bad host does not stop the scan. A failed
            // machine gets no map entry and is therefore not counted when the baseline is chosen.
            try {
                boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
                TimeZoneInfo info = detectTimeZoneForMachine(isMaster, machineInfo.getIp());
                machineTz.put(machineInfo.getIp(), info);
                LoggerUtil.writeInfoLog("TimezoneCheck: 机器=" + machineInfo.getIp()
                        + ", zoneName=" + (info == null ? "" : info.zoneName)
                        + ", offset=" + (info == null ? "" : info.offset)
                        + ", abbr=" + (info == null ? "" : info.abbr)
                        + ", dstActive=" + (info == null ? "" : String.valueOf(info.dstActive)));
            } catch (Exception e) {
                errorInfos.add(machineInfo.getIp() + " 时区检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "时区检测失败：" + machineInfo.getIp());
            }

        }

        // 校验服务器时区是否符合要求（优先使用IANA region ID，退化到offset）
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null) {
                errorInfos.add(ip + " 时区检测失败: 未返回检测结果");
                continue;
            }
            // When the command channel was down and nothing was detected, only this "cannot check"
            // message is reported and the other checks are skipped for that IP.
            if (tz.commandChannelUnavailable && !tz.isDetected()) {
                String reason = StrUtil.emptyToDefault(tz.commandChannelUnavailableReason, "未知原因");
                errorInfos.add(ip + " 无法检测时区: 代理链路不可用，原因=" + reason);
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " 代理链路不可用，时区状态标记为未检查，reason=" + reason);
                continue;
            }
            // Configuration issues are reported before the detection check, so they appear even
            // when no zone was detected.
            if (CollUtil.isNotEmpty(tz.configIssues)) {
                for (String issue : tz.configIssues) {
                    if (StrUtil.isNotBlank(issue)) {
                        errorInfos.add(ip + " " + issue);
                    }
                }
            }
            if (!tz.isDetected()) {
                errorInfos.add(ip + " 无法检测到有效时区信息，请检查timedatectl、date配置文件");
                continue;
            }
            validateOsTimezoneInfo(errorInfos, ip, tz);
        }

        // A null baseline means no strict majority exists, nothing valid was detected, or the
        // leading offset-only group conflicts with differently named regions.
        BaselineTimezone baseline = resolveBaselineTimezone(machineTz);
        if (baseline == null) {
            // If every machine failed only because of the channel, the run counts as unchecked and
            // gets no extra baseline message.
            if (isOnlyCommandChannelUnavailable(machineTz)) {
                LoggerUtil.writeInfoLog("TimezoneCheck: 所有机器均因代理链路不可用未采集到时区，本次结果为未检查");
                return errorInfos;
            }
            if (hasDetectedTimezone(machineTz)) {
                errorInfos.add("无法确定服务器基准时区（检测结果未形成严格多数，请统一各节点时区）");
            } else {
                LoggerUtil.writeInfoLog("TimezoneCheck: 未能获取到任何有效时区或偏移，本次结果为未检查");
            }
            return errorInfos;
        }
        String baselineZoneKey = baseline.zoneKey;
        String baselineOffset = baseline.offset;
        LoggerUtil.writeInfoLog("TimezoneCheck: 已按严格多数派确定基线，baselineZone="
                + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : "") + ", baselineOffset="
                + (StrUtil.isNotBlank(baselineOffset) ? baselineOffset : "") + ", count=" + baseline.count
                + ", totalDetected=" + baseline.totalDetected + ", firstIp=" + baseline.firstIp);
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            // Entries that fail normalization are skipped here because validateOsTimezoneInfo
            // already reported them, which avoids a duplicate message.
            if (tz != null && tz.isDetected() && !normalizeTimeZoneInfo(tz).hasError()
                    && !matchesBaseline(tz, baselineZoneKey, baselineOffset)) {
                errorInfos.add(ip + " 服务器时区与基线不一致: 当前=" + tz.humanReadable()
                        + ", 基线=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
            }
        }

        LoggerUtil.writeInfoLog("TimezoneCheck: OS时区一致性检查完成，开始校验应用与数据库时区");
        // 应用与数据库连接时区一致性检查
        List<DbConnContext> dbConnContexts = resolveDbConnections(eteamsConnections);
        validateAppAndDbTimezone(errorInfos, baselineZoneKey, baselineOffset, callerDbType, dbConnContexts, effectiveOptions);
        LoggerUtil.writeInfoLog("TimezoneCheck: 完成，errorCount=" + errorInfos.size());

        return errorInfos;
    }

    /**
     * Returns true only when the map is non-empty and every entry is non-null, undetected and
     * marked channel-unavailable. A single detected or otherwise failed entry returns false.
     */
    private static boolean isOnlyCommandChannelUnavailable(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return false;
        }
        boolean hasUnavailable = false;
        for (TimeZoneInfo tz : machineTz.values()) {
            if (tz == null) {
                return false;
            }
            if (tz.isDetected()) {
                return false;
            }
            if (!tz.commandChannelUnavailable) {
                return false;
            }
            hasUnavailable = true;
        }
        return hasUnavailable;
    }

    /**
     * True as soon as one non-null entry reports a detected zone; a null map yields false.
     */
    private static boolean hasDetectedTimezone(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null) {
            return false;
        }
        for (TimeZoneInfo timeZoneInfo : machineTz.values()) {
            if (timeZoneInfo != null && timeZoneInfo.isDetected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups detected results by normalized region, or by offset when no region exists, then folds
     * offset-only groups into their single matching named group. Example: A and B report
     * Asia/Shanghai, C reports only Shanghai's offset, and D reports Europe/London, so
     * totalDetected is 4. C merges into Shanghai, giving count 3, and 3*2 > 4 selects Shanghai.
     */
    private static BaselineTimezone resolveBaselineTimezone(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return null;
        }
        Map<String, BaselineTimezone> candidates = new LinkedHashMap<>();
        // Counts every detected entry, including those that fail normalization or are blank.
        // Invalid results still enlarge the denominator and can prevent a majority.
        int totalDetected = 0;
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            totalDetected++;
            NormalizedTz normalized = normalizeTimeZoneInfo(tz);
            if (normalized.hasError()) {
                continue;
            }
            String zoneKey = normalized.region;
            String offset = normalized.offset;
            if (StrUtil.isBlank(zoneKey) && StrUtil.isBlank(offset)) {
                continue;
            }
            // Region keys are lower-cased so names differing only in case share one candidate;
            // offsets are used exactly as normalized.
            String key = StrUtil.isNotBlank(zoneKey)
                    ? "zone:" + zoneKey.toLowerCase(Locale.ROOT)
                    : "offset:" + offset;
            BaselineTimezone candidate = candidates.get(key);
            if (candidate == null) {
                // The constructor leaves count at zero; the include call below counts the first
                // machine as well.
                candidate = new BaselineTimezone(zoneKey, offset, ip, tz.detectedAt);
                candidates.put(key, candidate);
            }
            candidate.include(offset, tz.detectedAt);
        }
        mergeCompatibleOffsetCandidates(candidates);
        BaselineTimezone selected = null;
        for (BaselineTimezone candidate : candidates.values()) {
            candidate.totalDetected = totalDetected;
            // Strict greater-than means a tie keeps the earlier candidate in insertion order.
            if (selected == null || candidate.count > selected.count) {
                selected = candidate;
            }
        }
        if (selected != null && StrUtil.isBlank(selected.zoneKey)
                && hasConflictingNamedCandidates(candidates.values())) {
            return null;
        }
        // Strict majority: 2 of 4 fails because 4 > 4 is false, while 3 of 4 passes.
        return selected != null && selected.count * 2 > totalDetected ? selected : null;
    }

    /**
     * Each named candidate is compared only with the first named one, and the first region
     * mismatch reports a conflict.
     */
    private static boolean hasConflictingNamedCandidates(Collection<BaselineTimezone> candidates) {
        String referenceZone = null;
        for (BaselineTimezone candidate : candidates) {
            if (candidate == null || StrUtil.isBlank(candidate.zoneKey)) {
                continue;
            }
            if (referenceZone == null) {
                referenceZone = candidate.zoneKey;
                continue;
            }
            if (!sameRegionTimezone(referenceZone, candidate.zoneKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An offset-only candidate is merged only when exactly one named candidate has the same
     * offset. With two or more matches it is ambiguous and stays separate.
     */
    private static void mergeCompatibleOffsetCandidates(Map<String, BaselineTimezone> candidates) {
        List<String> mergedKeys = new ArrayList<>();
        for (Map.Entry<String, BaselineTimezone> entry : candidates.entrySet()) {
            BaselineTimezone offsetCandidate = entry.getValue();
            if (StrUtil.isNotBlank(offsetCandidate.zoneKey) || StrUtil.isBlank(offsetCandidate.offset)) {
                continue;
            }
            BaselineTimezone compatibleNamedCandidate = null;
            for (BaselineTimezone candidate : candidates.values()) {
                if (StrUtil.isBlank(candidate.zoneKey) || !Objects.equals(offsetCandidate.offset, candidate.offset)) {
                    continue;
                }
                // A second match cancels the first, so the offset group is left unmerged.
                if (compatibleNamedCandidate != null) {
                    compatibleNamedCandidate = null;
                    break;
                }
                compatibleNamedCandidate = candidate;
            }
            if (compatibleNamedCandidate != null) {
                compatibleNamedCandidate.count += offsetCandidate.count;
                mergedKeys.add(entry.getKey());
            }
        }
        // Keys are removed after the loop because removing them while iterating entrySet would
        // throw ConcurrentModificationException.
        for (String key : mergedKeys) {
            candidates.remove(key);
        }
    }

    /**
     * When both the baseline and the machine have a region, the regions are compared. Otherwise
     * the offsets must both be present and equal; any normalization error means no match.
     */
    private static boolean matchesBaseline(TimeZoneInfo tz, String baselineZoneKey, String baselineOffset) {
        if (tz == null) {
            return false;
        }
        NormalizedTz normalized = normalizeTimeZoneInfo(tz);
        if (normalized.hasError()) {
            return false;
        }
        String zoneKey = normalized.region;
        String offset = normalized.offset;
        if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(zoneKey)) {
            return sameRegionTimezone(baselineZoneKey, zoneKey);
        }
        return StrUtil.isNotBlank(baselineOffset)
                && StrUtil.isNotBlank(offset)
                && Objects.equals(baselineOffset, offset);
    }

    /**
     * A forbidden name takes precedence over the generic invalid message, so each machine gets at
     * most one naming or validity message.
     */
    private static void validateOsTimezoneInfo(List<String> errorInfos, String ip, TimeZoneInfo tz) {
        NormalizedTz normalizedOsTimezone = normalizeTimeZoneInfo(tz);
        boolean forbiddenName = isForbiddenTimezoneName(tz.zoneName);
        if (forbiddenName) {
            errorInfos.add(ip + " 服务器时区命名不合规: " + tz.zoneName + "，"
                    + normalizeTzString(tz.zoneName).errorMsg + "，请使用标准地区名或GMT±H格式");
        } else if (normalizedOsTimezone.hasError()) {
            errorInfos.add(ip + " 服务器时区信息非法: " + normalizedOsTimezone.errorMsg + "，当前="
                    + tz.humanReadable());
        }
        // An active DST is always reported. An unknown DST state is reported only when
        // normalization succeeded, since a failed normalization was already reported above.
        if (Boolean.TRUE.equals(tz.dstActive)) {
            errorInfos.add(ip + " 检测到启用夏令时(DST): " + tz.humanReadable() + "，请使用非DST的标准时区");
        } else if (tz.dstActive == null && !normalizedOsTimezone.hasError()) {
            errorInfos.add(ip + " 无法确认是否启用夏令时(DST): " + tz.humanReadable() + "，请配置可识别的地区时区");
        }
        if (StrUtil.isNotBlank(tz.abbr)) {
            String ab = tz.abbr.trim();
            // The ambiguous CST warning fires only when the name is allowed and no recognizable
            // region could be derived from it.
            if (!forbiddenName && "CST".equalsIgnoreCase(ab) && StrUtil.isBlank(normalizeZoneKey(tz.zoneName))) {
                errorInfos.add(ip + " 服务器时区缩写含糊不清: " + ab + ", 请显式设置地区名（如 Asia/Shanghai）");
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure returns with only errorMsg set. A blank
     * zone name or offset is not an error by itself. Only a present value that cannot be
     * normalized is.
     */
    private static NormalizedTz normalizeTimeZoneInfo(TimeZoneInfo tz) {
        NormalizedTz normalized = new NormalizedTz();
        if (tz == null) {
            normalized.errorMsg = "检测结果为空";
            return normalized;
        }
        String zoneKey = normalizeZoneKey(tz.zoneName);
        if (StrUtil.isNotBlank(tz.zoneName) && StrUtil.isBlank(zoneKey)) {
            normalized.errorMsg = "无法识别的地区时区: " + tz.zoneName.trim();
            return normalized;
        }
        String offset = normalizeOffset(tz.offset);
        if (StrUtil.isNotBlank(tz.offset) && StrUtil.isBlank(offset)) {
            normalized.errorMsg = "无法识别的时区偏移: " + tz.offset.trim();
            return normalized;
        }
        String regionEvidenceOffset = normalizeOffset(tz.regionEvidenceOffset);
        // This comparison runs only when the region evidence came from timedatectl and both
        // offsets normalized.
        if (RegionEvidenceSource.TIMEDATECTL.equals(tz.regionEvidenceSource)
                && StrUtil.isNotBlank(regionEvidenceOffset)
                && StrUtil.isNotBlank(offset)
                && !Objects.equals(regionEvidenceOffset, offset)) {
            normalized.errorMsg = "timedatectl 与 date 的时区偏移不一致: timedatectl="
                    + regionEvidenceOffset + ", date=" + offset;
            return normalized;
        }
        if (StrUtil.isNotBlank(zoneKey)) {
            // The expected offset is computed at the detection instant, so DST-dependent regions
            // are judged by when the sample was taken.
            String expectedOffset = currentOffsetForZone(zoneKey, tz.detectedAt);
            if (StrUtil.isBlank(offset) && StrUtil.isBlank(expectedOffset)) {
                normalized.errorMsg = "无法获取地区时区当前偏移: " + zoneKey;
                return normalized;
            }
            // A remotely verified region and offset pair bypasses the local rules comparison.
            if (StrUtil.isNotBlank(offset)
                    && !isRemoteRegionOffsetPairVerified(tz)
                    && !Objects.equals(expectedOffset, offset)) {
                normalized.errorMsg = "地区时区与当前偏移不一致: region=" + zoneKey
                        + ", expected=" + expectedOffset + ", actual=" + offset;
                return normalized;
            }
            normalized.region = zoneKey;
            // With no detected offset, the offset derived from the region's rules is used instead.
            normalized.offset = StrUtil.isNotBlank(offset) ? offset : expectedOffset;
            return normalized;
        }
        normalized.offset = offset;
        return normalized;
    }

    private static boolean isRemoteRegionOffsetPairVerified(TimeZoneInfo tz) {
        return tz != null && tz.remoteRegionOffsetPairVerified;
    }

    /**
     * A null instant means now. Any exception, such as an unknown zone ID, yields null, which
     * becomes an error upstream when no detected offset exists.
     */
    private static String currentOffsetForZone(String zoneKey, Instant instant) {
        if (StrUtil.isBlank(zoneKey)) {
            return null;
        }
        try {
            ZoneId zoneId = ZoneId.of(zoneKey);
            return formatZoneOffset(zoneId.getRules().getOffset(instant == null ? Instant.now() : instant));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * In the code shown, only TIMEDATECTL changes behavior: it enables the timedatectl versus date
     * offset comparison.
     */
    private enum RegionEvidenceSource {
        TIMEDATECTL,
        LOCALTIME,
        ENVIRONMENT,
        CONFIG_FILE
    }

    /**
     * A result with a non-blank errorMsg has neither region nor offset set. display prefers the
     * region, then the offset, then an empty string.
     */
    private static class NormalizedTz {
        String region;
        String offset;
        String errorMsg;

        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        String display() {
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
        }
    }

    /**
     * One majority candidate. zoneKey and firstIp are fixed, count is the number of machines
     * grouped in, and totalDetected is filled in during selection.
     */
    private static class BaselineTimezone {
        final String zoneKey;
        String offset;
        final String firstIp;
        Instant latestDetectedAt;
        int count;
        int totalDetected;

        BaselineTimezone(String zoneKey, String offset, String firstIp, Instant detectedAt) {
            this.zoneKey = zoneKey;
            this.offset = offset;
            this.firstIp = firstIp;
            this.latestDetectedAt = detectedAt;
        }

        /**
         * Offset-only candidates keep their first offset, which matches every member because the
         * offset is their key. Named candidates take the offset of the most recent detection. A
         * null latestDetectedAt is replaced by the incoming value even when that value is also
         * null.
         */
        void include(String detectedOffset, Instant detectedAt) {
            count++;
            if (StrUtil.isNotBlank(zoneKey) && StrUtil.isNotBlank(detectedOffset)) {
                if (latestDetectedAt == null || (detectedAt != null && detectedAt.isAfter(latestDetectedAt))) {
                    offset = detectedOffset;
                    latestDetectedAt = detectedAt;
                }
            }
        }
    }

    /**
     * Holds one database connection to check. A null hosts list becomes an empty list, and a
     * non-null one is copied, so later changes by the caller are not seen.
     */
    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        /**
         * Usable here means only that a connection object is present; its open state is not
         * checked.
         */
        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Falls back from label to address, then to the fixed text "未知" when both are blank.
         */
        String displayLabel() {
            if (StrUtil.isNotBlank(label)) {
                return label;
            }
            if (StrUtil.isNotBlank(address)) {
                return address;
            }
            return "未知";
        }

        String displayDbHosts() {
            return ScanForSystemIssues.displayDbHosts(hosts);
        }
    }

    /**
     * Each *Key field holds the property name that was actually read, so an issue message names
     * the key the user must set, such as the commondb prefix or the ".driver" fallback.
     */
    private static class RuntimeDbConfig {
        String dbType;
        String url;
        String urlKey;
        String driver;
        String driverKey;
        String username;
        String usernameKey;
        String password;
        String passwordKey;
    }

    /**
     * Returns a region id only when the name is neither ambiguous nor a bare offset.
     * ":/usr/share/zoneinfo/Asia/Harbin" loses its prefix, maps to "Asia/Shanghai" and is
     * returned. "CST" and "UTC+8" give null, and so does any id that ZoneId.of parses as a
     * ZoneOffset or cannot parse at all.
     */
    private static String normalizeZoneKey(String zoneName) {
        if (StrUtil.isBlank(zoneName)) {
            return null;
        }
        String canonical = canonicalRegionId(zoneName);
        if (StrUtil.isBlank(canonical) || isAmbiguousOrOffsetZoneId(canonical)) {
            return null;
        }
        try {
            if (!(ZoneId.of(canonical) instanceof ZoneOffset)) {
                return canonical;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Two names count as the same when their canonical forms match without regard to case; for
     * example "PRC" and "Asia/Chongqing" both become "Asia/Shanghai". A blank side always gives
     * false.
     */
    private static boolean sameRegionTimezone(String left, String right) {
        if (StrUtil.isBlank(left) || StrUtil.isBlank(right)) {
            return false;
        }
        String canonicalLeft = canonicalRegionId(left);
        String canonicalRight = canonicalRegionId(right);
        return canonicalLeft.equalsIgnoreCase(canonicalRight);
    }

    /**
     * Fixed aliases are handled before the ICU lookup so that legacy names end up on one modern
     * id. "UTC" and "GMT" both become "Etc/UTC". "CST" and the utc±/gmt± forms come back unchanged
     * so that isAmbiguousOrOffsetZoneId can still spot them. When ICU gives a blank result or
     * "Etc/Unknown", the cleaned input is returned, so the result is never null.
     */
    private static String canonicalRegionId(String zoneName) {
        String value = normalizeOsZoneSyntax(zoneName);
        if ("prc".equalsIgnoreCase(value)
                || "asia/chongqing".equalsIgnoreCase(value)
                || "asia/chungking".equalsIgnoreCase(value)
                || "asia/harbin".equalsIgnoreCase(value)) {
            return "Asia/Shanghai";
        }
        if ("asia/calcutta".equalsIgnoreCase(value)) {
            return "Asia/Kolkata";
        }
        if ("hongkong".equalsIgnoreCase(value)) {
            return "Asia/Hong_Kong";
        }
        if ("roc".equalsIgnoreCase(value)) {
            return "Asia/Taipei";
        }
        if ("japan".equalsIgnoreCase(value)) {
            return "Asia/Tokyo";
        }
        if ("us/eastern".equalsIgnoreCase(value)) {
            return "America/New_York";
        }
        if ("utc".equalsIgnoreCase(value) || "gmt".equalsIgnoreCase(value)) {
            return "Etc/UTC";
        }
        if ("cst".equalsIgnoreCase(value)
                || value.toLowerCase(Locale.ROOT).startsWith("utc+")
                || value.toLowerCase(Locale.ROOT).startsWith("utc-")
                || value.toLowerCase(Locale.ROOT).startsWith("gmt+")
                || value.toLowerCase(Locale.ROOT).startsWith("gmt-")) {
            return value;
        }
        String canonical = TimeZone.getCanonicalID(value);
        if (StrUtil.isNotBlank(canonical) && !"Etc/Unknown".equals(canonical)) {
            return canonical;
        }
        return value;
    }

    /**
     * A blank id counts as ambiguous, so callers treat it as unusable.
     */
    private static boolean isAmbiguousOrOffsetZoneId(String zoneId) {
        if (StrUtil.isBlank(zoneId)) {
            return true;
        }
        String lower = zoneId.trim().toLowerCase(Locale.ROOT);
        return "cst".equals(lower)
                || lower.startsWith("utc+")
                || lower.startsWith("utc-")
                || lower.startsWith("gmt+")
                || lower.startsWith("gmt-");
    }

    /**
     * Strips the ":" prefix used in the TZ environment variable and the zoneinfo directory path,
     * so ":/usr/share/zoneinfo/Asia/Tokyo" becomes "Asia/Tokyo". A null input becomes "".
     */
    private static String normalizeOsZoneSyntax(String zoneName) {
        String value = zoneName == null ? "" : zoneName.trim();
        if (value.startsWith(":")) {
            value = value.substring(1).trim();
        }
        if (value.startsWith("/usr/share/zoneinfo/")) {
            value = value.substring("/usr/share/zoneinfo/".length()).trim();
        }
        return value;
    }

    /**
     * Always returns a non-null context. A missing or unreadable configuration gives an empty
     * context with no issue. An unsupported database type is only logged. A missing URL or
     * username, an unknown driver, or a failed driver load or connection adds an issue and stops.
     */
    private static RuntimeTimezoneDbContext resolveRuntimeTimezoneDbContext() {
        RuntimeTimezoneDbContext context = new RuntimeTimezoneDbContext();
        RuntimeDbConfig config = readRuntimeDbConfig();
        if (config == null) {
            return context;
        }

        context.dbType = resolveDbTypeForTimezone(config.dbType, config.url, config.driver);
        if (StrUtil.isBlank(context.dbType)) {
            context.issues.add("无法识别数据库类型，无法检测数据库全局/会话时区");
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 无法识别数据库类型"
                    + "，dbType=" + config.dbType
                    + ", url.present=" + StrUtil.isNotBlank(config.url)
                    + ", driver=" + config.driver);
            return context;
        }
        if (!isSupportedDbTimezoneType(context.dbType)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 数据库类型不支持全局/会话时区检测"
                    + "，dbType=" + context.dbType);
            return context;
        }

        // The URL and username are checked before the driver so that the first missing setting is
        // the one reported.
        if (StrUtil.isBlank(config.url)) {
            context.issues.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法检测数据库全局/会话时区");
            return context;
        }
        if (StrUtil.isBlank(config.username)) {
            context.issues.add("weaver.properties 中缺少 " + config.usernameKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }

        // A configured driver wins. Otherwise a driver is inferred from the resolved type, for
        // example "pg" looked up through DBTypeEnum.
        String driver = StrUtil.isNotBlank(config.driver) ? config.driver.trim() : inferDriverForTimezoneDb(context.dbType);
        if (StrUtil.isBlank(driver)) {
            context.issues.add("weaver.properties 中缺少 " + config.driverKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }

        List<String> dbHosts = parseJdbcHosts(config.url);
        try {
            // The driver class is loaded before DriverManager is asked, so a missing driver jar is
            // reported as a driver failure, not as a connection failure.
            Class.forName(driver);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            context.issues.add("数据库驱动加载失败: " + driver + ", " + StrUtil.emptyToDefault(detail, "未知错误"));
            LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 加载数据库驱动失败，driver=" + driver);
            return context;
        }

        try {
            Connection connection = DriverManager.getConnection(
                    config.url,
                    config.username,
                    StrUtil.emptyToDefault(config.password, "")
            );
            // The connection is registered as owned before the candidate map is built, so close()
            // releases it even if later steps fail.
            context.ownedConnections.add(connection);
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("connection", connection);
            candidate.put("address", CollUtil.isEmpty(dbHosts) ? "" : CollUtil.join(dbHosts, ","));
            candidate.put("hosts", dbHosts);
            // The label is the property key, not the URL, so appendConnLabel never shows
            // credentials that may sit in the URL.
            candidate.put("label", config.urlKey);
            context.connectionCandidates.add(candidate);
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 已基于 weaver.properties 建立数据库连接"
                    + "，dbType=" + context.dbType
                    + ", urlKey=" + config.urlKey
                    + ", address=" + formatAddressForLog((String) candidate.get("address")));
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            context.issues.add(appendDbHosts("数据库连接建立失败，无法检测数据库全局/会话时区: "
                    + StrUtil.emptyToDefault(detail, "未知错误"), dbHosts));
            LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 建立数据库连接失败，urlKey=" + config.urlKey);
        }
        return context;
    }

    /**
     * Returns null, which skips the check, when any fetch reports the configuration unavailable or
     * when the type key and both URL keys are all missing.
     */
    private static RuntimeDbConfig readRuntimeDbConfig() {
        RuntimeDbConfig config = new RuntimeDbConfig();
        ConfigFetchResult dbTypeRes = fetchConfigValue("weaver.properties", "spring.datasource.dbType");
        ConfigFetchResult primaryUrlRes = fetchConfigValue("weaver.properties", "spring.datasource.url");
        ConfigFetchResult secondaryUrlRes = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");

        if (hasConfigUnavailable(dbTypeRes, primaryUrlRes, secondaryUrlRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        if (dbTypeRes.missing && primaryUrlRes.missing && secondaryUrlRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未读取到 weaver.properties 数据库基础配置，跳过运行期数据库连接预检测");
            return null;
        }

        config.dbType = dbTypeRes.value;
        // The secondary prefix is used only when the primary URL is blank and the secondary URL is
        // set. The username, password and driver keys then follow the same prefix, so the
        // credentials match the chosen URL.
        boolean useSecondary = StrUtil.isBlank(primaryUrlRes.value) && StrUtil.isNotBlank(secondaryUrlRes.value);
        config.url = selectEffectiveJdbcUrl(primaryUrlRes.value, secondaryUrlRes.value);
        String prefix = useSecondary ? "commondb.spring.datasource" : "spring.datasource";
        config.urlKey = prefix + ".url";
        config.usernameKey = prefix + ".username";
        config.passwordKey = prefix + ".password";
        config.driverKey = prefix + ".driver-class-name";
        ConfigFetchResult usernameRes = fetchConfigValue("weaver.properties", config.usernameKey);
        ConfigFetchResult passwordRes = fetchConfigValue("weaver.properties", config.passwordKey);
        ConfigFetchResult driverRes = fetchConfigValue("weaver.properties", config.driverKey);
        // Falls back to ".driver" only when ".driver-class-name" is truly absent. A failed fetch
        // keeps the original key so that the check below can report the failure.
        if (driverRes.missing && !driverRes.fetchFailed()) {
            config.driverKey = prefix + ".driver";
            driverRes = fetchConfigValue("weaver.properties", config.driverKey);
        }
        // The second availability check covers the credential keys, which are read only after the
        // prefix is known.
        if (hasConfigUnavailable(usernameRes, passwordRes, driverRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 数据库连接配置暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        config.username = usernameRes.value;
        config.password = passwordRes.value;
        config.driver = driverRes.value;
        return config;
    }

    private static String selectEffectiveJdbcUrl(String primaryUrl, String secondaryUrl) {
        return StrUtil.isNotBlank(primaryUrl) ? primaryUrl : secondaryUrl;
    }

    /**
     * A null array or null entries count as available.
     */
    private static boolean hasConfigUnavailable(ConfigFetchResult... results) {
        if (results == null) {
            return false;
        }
        for (ConfigFetchResult result : results) {
            if (result != null && result.configUnavailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The configured type comes first, then the URL scheme, then the driver class name. Because
     * any non-blank configured value is returned, "Oracle" becomes "oracle" and stops inference;
     * isSupportedDbTimezoneType later rejects it.
     */
    private static String resolveDbTypeForTimezone(String dbType, String jdbcUrl, String driver) {
        String normalized = normalizeDbTypeForTimezone(dbType);
        if (StrUtil.isNotBlank(normalized)) {
            return normalized;
        }

        normalized = inferDbTypeFromJdbcUrl(jdbcUrl);
        if (StrUtil.isNotBlank(normalized)) {
            return normalized;
        }

        return inferDbTypeFromDriver(driver);
    }

    /**
     * Only the PostgreSQL and OceanBase spellings are renamed. Any other value comes back trimmed
     * and in lower case.
     */
    private static String normalizeDbTypeForTimezone(String dbType) {
        if (StrUtil.isBlank(dbType)) {
            return "";
        }
        String lower = dbType.trim().toLowerCase();
        if ("postgresql".equals(lower) || "postgres".equals(lower)) {
            return "pg";
        }
        if ("oceanbase".equals(lower)) {
            return "ob";
        }
        return lower;
    }

    private static String inferDbTypeFromJdbcUrl(String jdbcUrl) {
        if (StrUtil.isBlank(jdbcUrl)) {
            return "";
        }
        String lower = jdbcUrl.trim().toLowerCase();
        if (lower.startsWith("jdbc:mysql:")) {
            return "mysql";
        }
        if (lower.startsWith("jdbc:oceanbase:")) {
            return "ob";
        }
        if (lower.startsWith("jdbc:postgresql:")) {
            return "pg";
        }
        return "";
    }

    /**
     * Matches substrings in the class name without regard to case, so "org.postgresql.Driver"
     * gives "pg". Unknown names give "".
     */
    private static String inferDbTypeFromDriver(String driver) {
        if (StrUtil.isBlank(driver)) {
            return "";
        }
        String lower = driver.trim().toLowerCase();
        if (lower.contains("mysql")) {
            return "mysql";
        }
        if (lower.contains("oceanbase")) {
            return "ob";
        }
        if (lower.contains("postgresql")) {
            return "pg";
        }
        return "";
    }

    /**
     * "postgre" is accepted because a configured "postgre" passes through normalisation unchanged.
     */
    private static boolean isSupportedDbTimezoneType(String dbTypeLower) {
        return "mysql".equals(dbTypeLower)
                || "ob".equals(dbTypeLower)
                || "pg".equals(dbTypeLower)
                || "postgre".equals(dbTypeLower);
    }

    /**
     * DBTypeEnum is asked first. "postgre" falls back to the PG driver, and anything else gives
     * "", which the caller reports as a missing driver setting.
     */
    private static String inferDriverForTimezoneDb(String dbTypeLower) {
        DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbTypeLower);
        if (dbTypeEnum != null && StrUtil.isNotBlank(dbTypeEnum.driver())) {
            return dbTypeEnum.driver();
        }
        if ("postgre".equals(dbTypeLower)) {
            return DBTypeEnum.PG.driver();
        }
        return "";
    }

    /**
     * Returns one context for each open connection. If candidates were given but none can be used,
     * it returns a single placeholder with a null connection that carries the last non-blank host
     * display, so callers can still name the database in messages.
     */
    private static List<DbConnContext> resolveDbConnections(List<Map<String, Object>> connectionCandidates) {
        if (CollUtil.isEmpty(connectionCandidates)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未提供数据库连接，安装阶段跳过数据库时区检测");
            return Collections.emptyList();
        }

        List<DbConnContext> contexts = new ArrayList<>();
        boolean candidateProvided = false;
        String lastAddress = null;
        int index = 0;
        for (Map<String, Object> candidate : connectionCandidates) {
            // index counts every entry, nulls included, so "candidate#N" labels match positions in
            // the input list.
            index++;
            candidateProvided = true;
            if (candidate == null) {
                continue;
            }
            Object connObj = candidate.get("connection");
            Object addrObj = candidate.get("address");
            Object labelObj = candidate.get("label");
            Object dbNameObj = candidate.get("dbName");
            Object hostsObj = candidate.get("hosts");
            Connection connection = connObj instanceof Connection ? (Connection) connObj : null;
            String address = addrObj instanceof String ? (String) addrObj : null;
            String label = labelObj instanceof String ? (String) labelObj : null;
            // "dbName" serves as the label only when no label is given; maps built in this class
            // never set it.
            if (StrUtil.isBlank(label) && dbNameObj instanceof String) {
                label = (String) dbNameObj;
            }
            List<String> hosts = resolveCandidateHosts(address, hostsObj);
            String hostDisplay = displayDbHosts(hosts);
            // Keeps the most recent non-blank host display across entries, so the placeholder
            // names the last address that was seen.
            lastAddress = StrUtil.isNotBlank(hostDisplay) ? hostDisplay : lastAddress;
            if (connection == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过无效的数据库连接，address=" + formatAddressForLog(hostDisplay));
                continue;
            }
            try {
                // Closed connections and connections whose state check fails are logged and
                // dropped, never added as contexts.
                if (connection.isClosed()) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 传入的数据库连接已关闭，address=" + formatAddressForLog(hostDisplay));
                } else {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 使用调用方提供的数据库连接，address=" + formatAddressForLog(hostDisplay));
                    contexts.add(new DbConnContext(
                            connection,
                            address,
                            StrUtil.isNotBlank(label) ? label : resolveCandidateLabel(hostDisplay, index),
                            hosts
                    ));
                }
            } catch (SQLException e) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 检测数据库连接状态失败，address=" + formatAddressForLog(hostDisplay) + ", err=" + e.getMessage());
            }
        }
        if (CollUtil.isNotEmpty(contexts)) {
            return contexts;
        }

        if (candidateProvided) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未找到可用数据库连接，安装阶段跳过数据库时区检测");
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 提供的连接列表为空，安装阶段跳过数据库时区检测");
        }
        if (!candidateProvided) {
            return Collections.emptyList();
        }
        // hasUsableConnection() is false for this placeholder, and its hosts come only from
        // lastAddress.
        return Collections.singletonList(new DbConnContext(
                null,
                lastAddress,
                resolveCandidateLabel(lastAddress, index),
                resolveCandidateHosts(lastAddress, null)
        ));
    }

    /**
     * A non-blank address wins; otherwise the position gives, for example, "candidate#2".
     */
    private static String resolveCandidateLabel(String address, int index) {
        if (StrUtil.isNotBlank(address)) {
            return address;
        }
        return "candidate#" + index;
    }

    /**
     * With host display "db1" and label "spring.datasource.url", the result is message plus
     * "（数据库IP: db1）（连接: spring.datasource.url）". The label is left out when it equals the host
     * display or is a JDBC URL, and the message is returned unchanged when nothing is added.
     */
    private static String appendConnLabel(String message, DbConnContext context) {
        if (context == null) {
            return message;
        }
        String label = context.displayLabel();
        String dbHosts = context.displayDbHosts();
        StringBuilder suffix = new StringBuilder();
        if (StrUtil.isNotBlank(dbHosts)) {
            suffix.append("（数据库IP: ").append(dbHosts).append("）");
        }
        if (StrUtil.isNotBlank(label) && !label.equals(dbHosts) && !isJdbcUrl(label)) {
            suffix.append("（连接: ").append(label).append("）");
        }
        if (suffix.length() == 0) {
            return message;
        }
        return message + suffix;
    }

    /**
     * Adds the same host suffix as appendConnLabel when only a host list is at hand. A blank host
     * display leaves the message unchanged.
     */
    private static String appendDbHosts(String message, List<String> hosts) {
        String dbHosts = displayDbHosts(hosts);
        if (StrUtil.isBlank(dbHosts)) {
            return message;
        }
        return message + "（数据库IP: " + dbHosts + "）";
    }

    /** Accepted remote-to-controller clock delta. */
    private static final long REMOTE_EPOCH_MAX_CLOCK_SKEW_SECONDS = 300L;

    /** Ubuntu-only config readings, reconciled later with timedatectl output. */
    private static class UbuntuTimezoneConfig {
        /**
         * Zone read from /etc/localtime; when timedatectl gave nothing, detectTimeZoneForMachine
         * prefers it over timezoneFileZone.
         */
        String localtimeZone;
        String timezoneFileZone;
        /**
         * Messages the caller copies into info.configIssues.
         */
        List<String> issues = new ArrayList<>();
    }

    /**
     * Merges hosts from {@code hostsObj} and {@code address} into an ordered, de-duplicated list.
     */
    private static List<String> resolveCandidateHosts(String address, Object hostsObj) {
        // LinkedHashSet keeps first-seen order and drops repeats, so hosts from hostsObj come
        // before those from address, e.g. hostsObj ["db1"] plus address "db1:3306,db2" gives [db1,
        // db2].
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        // Each collection element is normalized on its own, so an element holding a JDBC URL
        // contributes only that URL's first host; a null element is skipped by addHostCandidate.
        if (hostsObj instanceof Collection) {
            for (Object hostObj : (Collection<?>) hostsObj) {
                addHostCandidate(hosts, hostObj == null ? null : String.valueOf(hostObj));
            }
        } else if (hostsObj instanceof String) {
            for (String host : parseAddressHosts((String) hostsObj)) {
                addHostCandidate(hosts, host);
            }
        }
        for (String host : parseAddressHosts(address)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

    /** Parses a JDBC URL or comma-separated host list. */
    private static List<String> parseAddressHosts(String address) {
        if (StrUtil.isBlank(address)) {
            return Collections.emptyList();
        }
        // Unlike the caller's set, the list built here keeps duplicates, and blank segments such
        // as in "a,,b" are dropped.
        String trimmed = address.trim();
        if (isJdbcUrl(trimmed)) {
            return parseJdbcHosts(trimmed);
        }
        List<String> hosts = new ArrayList<>();
        String[] parts = trimmed.split(",");
        for (String part : parts) {
            addHostCandidate(hosts, part);
        }
        return hosts;
    }

    /** Normalizes and appends one host token. */
    private static void addHostCandidate(Collection<String> hosts, String rawHost) {
        // A null target collection is a silent no-op rather than an error.
        if (hosts == null || StrUtil.isBlank(rawHost)) {
            return;
        }
        String host = normalizeDbHost(rawHost);
        // Tokens that normalize to blank, such as "/db" or ":3306", are never added.
        if (StrUtil.isNotBlank(host)) {
            hosts.add(host);
        }
    }

    /** Strips JDBC wrapping, path, IPv6 brackets and port from a host-like string. */
    private static String normalizeDbHost(String rawHost) {
        if (StrUtil.isBlank(rawHost)) {
            return "";
        }
        String host = rawHost.trim();
        // For a JDBC URL only the first parsed host is returned, or "" when none is found.
        if (isJdbcUrl(host)) {
            List<String> hosts = parseJdbcHosts(host);
            return CollUtil.isEmpty(hosts) ? "" : hosts.get(0);
        }
        // Everything from the first slash on is dropped, so "db1:3306/app" becomes "db1:3306"
        // before the port is stripped.
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        // Bracketed IPv6 keeps only the bracket contents, e.g. "[::1]:5432" gives "::1".
        if (host.startsWith("[") && host.contains("]")) {
            return host.substring(1, host.indexOf(']')).trim();
        }
        int colon = host.indexOf(':');
        int lastColon = host.lastIndexOf(':');
        // The port is cut only when there is exactly one colon past position 0, so bare IPv6 such
        // as "fe80::1" is kept whole, and ":3306" keeps its colon because colon is 0.
        if (colon > 0 && colon == lastColon) {
            host = host.substring(0, colon);
        }
        return host.trim();
    }

    /**
     * Joins hosts with the ideographic comma "、"; an empty or null list gives "".
     */
    private static String displayDbHosts(List<String> hosts) {
        if (CollUtil.isEmpty(hosts)) {
            return "";
        }
        return CollUtil.join(hosts, "、");
    }

    private static boolean isJdbcUrl(String value) {
        return StrUtil.isNotBlank(value) && value.trim().toLowerCase().startsWith("jdbc:");
    }

    private static String formatAddressForLog(String address) {
        // Blank addresses are logged as the placeholder "未知".
        return StrUtil.isNotBlank(address) ? address : "未知";
    }

    /**
     * 获取系统时区信息（Linux）
     * 
     * 获取时区相关信息（以机器的相关信息为准，不能仅通过数据库返回！！！）：
     * 时区名（Asia/Shanghai），时区缩写（CST），时区偏移（UTC+8:00/GMT+08:00）是否启用了夏令时
     * 
     * @param isMaster 是否为本机
     * @param ip 操作系统IP地址
     */
    private static TimeZoneInfo detectTimeZoneForMachine(boolean isMaster, String ip) {
        // isUbuntuServer runs first because its answer decides whether Ubuntu config files or the
        // generic /etc/localtime probe are used below.
        TimeZoneInfo info = new TimeZoneInfo();
        boolean ubuntuServer = isUbuntuServer(isMaster, ip, info);

        // 读取timedatectl 输出
        List<String> timedateOut = execCmdSafe(
                isMaster,
                ip,
                "timedatectl 2>/dev/null || timedatectl status 2>/dev/null || true",
                info.configIssues,
                "timedatectl 时区读取",
                info);
        // parseTimedatectlOutput may set zoneName; every later step checks for a blank zoneName,
        // so timedatectl takes precedence.
        if (CollUtil.isNotEmpty(timedateOut)) {
            parseTimedatectlOutput(timedateOut, info);
            if (info.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " source=timedatectl zone=" + (info.zoneName == null ? "" : info.zoneName)
                        + " abbr=" + (info.abbr == null ? "" : info.abbr)
                        + " offset=" + (info.offset == null ? "" : info.offset));
            }
        }

        if (ubuntuServer) {
            // The timedatectl zone is passed in so the Ubuntu reader can compare it with the file
            // contents; the file issues are kept even when timedatectl already set the zone.
            UbuntuTimezoneConfig ubuntuTimezoneConfig = detectUbuntuTimezoneConfig(isMaster, ip, info.zoneName, info);
            info.configIssues.addAll(ubuntuTimezoneConfig.issues);
            // Active timedatectl output has priority; these files may be stale.
            if (StrUtil.isBlank(info.zoneName)) {
                if (StrUtil.isNotBlank(ubuntuTimezoneConfig.localtimeZone)) {
                    info.zoneName = ubuntuTimezoneConfig.localtimeZone;
                    info.source = "/etc/localtime";
                    info.regionEvidenceSource = RegionEvidenceSource.LOCALTIME;
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                            + " source=/etc/localtime zone=" + info.zoneName);
                } else if (StrUtil.isNotBlank(ubuntuTimezoneConfig.timezoneFileZone)) {
                    info.zoneName = ubuntuTimezoneConfig.timezoneFileZone;
                    info.source = "/etc/timezone";
                    info.regionEvidenceSource = RegionEvidenceSource.CONFIG_FILE;
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                            + " source=/etc/timezone zone=" + info.zoneName);
                }
            }
        }

        // On Ubuntu this generic readlink probe is skipped, since the Ubuntu reader already
        // handled /etc/localtime.
        if (!ubuntuServer && StrUtil.isBlank(info.zoneName)) {
            List<String> link = execCmdSafe(
                    isMaster,
                    ip,
                    "readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null || true",
                    info.configIssues,
                    "/etc/localtime 时区读取",
                    info);
            String z = parseZoneFromLocaltime(link);
            if (StrUtil.isNotBlank(z)) {
                info.zoneName = z;
                info.source = "/etc/localtime";
                info.regionEvidenceSource = RegionEvidenceSource.LOCALTIME;
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " source=/etc/localtime zone=" + info.zoneName);
            }
        }

        if (StrUtil.isBlank(info.zoneName)) {
            // Legacy fallback for CentOS/RHEL-style hosts.
            List<String> clock = execCmdSafe(
                    isMaster,
                    ip,
                    "test -f /etc/sysconfig/clock && grep -E '^ZONE=' /etc/sysconfig/clock | cut -d= -f2 | tr -d '\"' 2>/dev/null || true",
                    info.configIssues,
                    "/etc/sysconfig/clock 时区读取",
                    info);
            if (CollUtil.isNotEmpty(clock)) {
                // Only the first output line is used, normalized by normalizeZoneKey; a blank
                // result leaves zoneName empty.
                String z = clock.get(0).trim();
                String normalizedZone = normalizeZoneKey(z);
                if (StrUtil.isNotBlank(normalizedZone)) {
                    info.zoneName = normalizedZone;
                    info.source = "/etc/sysconfig/clock";
                    info.regionEvidenceSource = RegionEvidenceSource.CONFIG_FILE;
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                            + " source=/etc/sysconfig/clock zone=" + info.zoneName);
                }
            }
        }

        // Stays false unless applyEnvironmentTimezone adopts TZ, which it does only when no system
        // zone was found above.
        boolean useEnvironmentTimezone = false;
        // TZ is sampled defensively but is not trusted when it contradicts an active system source.
        List<String> envTz = execCmdSafe(
                isMaster,
                ip,
                "printenv TZ 2>/dev/null || true",
                info.configIssues,
                "TZ 环境变量读取",
                info);
        if (CollUtil.isNotEmpty(envTz)) {
            useEnvironmentTimezone = applyEnvironmentTimezone(info, envTz.get(0));
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                    + " source=env.TZ raw=" + envTz.get(0).trim()
                    + ", usedAsPrimary=" + useEnvironmentTimezone);
        }

        // Unless TZ was adopted, date runs with TZ unset so it reports the system zone.
        List<String> dateOut = execCmdSafe(
                isMaster,
                ip,
                buildTimezoneDateCommand(useEnvironmentTimezone),
                info.configIssues,
                "date 时区读取",
                info);
        if (CollUtil.isNotEmpty(dateOut)) {
            // All output lines are joined with spaces so applyDateTimezoneOutput sees one "epoch
            // abbr offset" line even if the output was split.
            String line = ArrayUtil.join(dateOut.toArray(), " ").trim();
            applyDateTimezoneOutput(line, info);
            if (StrUtil.isNotBlank(info.abbr) || StrUtil.isNotBlank(info.offset)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " source=date abbr=" + (info.abbr == null ? "" : info.abbr)
                        + " offset=" + (info.offset == null ? "" : info.offset));
            }
        }

        // applyDateTimezoneOutput sets detectedAt from the remote epoch or the controller clock;
        // the fallback covers a failed or empty date probe.
        if (info.detectedAt == null) {
            info.detectedAt = Instant.now();
        }
        // DST is resolved last because it needs the final abbreviation, offset and detection
        // instant.
        info.dstActive = isDstActive(info.zoneName, info.dstActive, info.abbr, info.offset, info.detectedAt);
        return info;
    }

    /**
     * Promotes TZ only when no system zone was found; otherwise reports a TZ that does not match it.
     */
    private static boolean applyEnvironmentTimezone(TimeZoneInfo info, String rawTimezone) {
        if (info == null || StrUtil.isBlank(rawTimezone)) {
            return false;
        }
        // "/etc/localtime" and fixed POSIX forms are kept out of normalizeZoneKey, so only
        // region-style values become normalizedEnvironmentZone.
        boolean localtimeReference = isSystemLocaltimeReference(rawTimezone);
        Matcher fixedPosixMatcher = matchFixedPosixTimezone(rawTimezone);
        String normalizedEnvironmentZone = localtimeReference || fixedPosixMatcher != null
                ? null
                : normalizeZoneKey(rawTimezone);

        // With a system zone already known, TZ is only checked for agreement and is never adopted,
        // so the method returns false on this branch.
        if (StrUtil.isNotBlank(info.zoneName)) {
            // A TZ naming /etc/localtime counts as matching unless it is overridden below.
            boolean matchesSystemTimezone = localtimeReference;
            if (StrUtil.isNotBlank(normalizedEnvironmentZone)) {
                matchesSystemTimezone = sameRegionTimezone(info.zoneName, normalizedEnvironmentZone);
            } else if (fixedPosixMatcher != null) {
                // Fixed POSIX TZ is compared by offset, e.g. TZ "GMT-8" against a system offset of
                // +08:00 matches; seconds other than zero make environmentOffset null and so a
                // mismatch.
                String environmentOffset = fixedPosixUtcOffset(fixedPosixMatcher);
                String systemOffset = normalizeOffset(info.offset);
                if (StrUtil.isBlank(systemOffset)) {
                    systemOffset = currentOffsetForZone(normalizeZoneKey(info.zoneName), info.detectedAt);
                }
                matchesSystemTimezone = StrUtil.isNotBlank(environmentOffset)
                        && Objects.equals(environmentOffset, systemOffset);
            }
            if (!matchesSystemTimezone) {
                addIssue(info.configIssues,
                        "TZ 环境变量与系统时区不一致: system=" + info.zoneName + ", env=" + rawTimezone.trim());
            }
            return false;
        }
        // With no system zone, a region-style TZ becomes the zone and is marked ENVIRONMENT
        // evidence, which isRegionOffsetPairVerified accepts.
        if (StrUtil.isNotBlank(normalizedEnvironmentZone)) {
            info.zoneName = normalizedEnvironmentZone;
            info.source = "env.TZ";
            info.regionEvidenceSource = RegionEvidenceSource.ENVIRONMENT;
            return true;
        }
        // A fixed POSIX TZ sets no zoneName or evidence source; date, which then runs with TZ
        // kept, supplies abbreviation and offset.
        if (fixedPosixMatcher != null) {
            // A fixed POSIX zone has no DST.
            info.dstActive = false;
            info.source = "env.TZ";
            return true;
        }
        if (localtimeReference) {
            // TZ points at /etc/localtime, i.e. the system zone.
            info.source = "env.TZ";
            return true;
        }
        addIssue(info.configIssues, "TZ 环境变量不是可识别的地区时区或固定POSIX时区: " + rawTimezone.trim());
        return false;
    }

    private static boolean isFixedPosixTimezone(String timezone) {
        return matchFixedPosixTimezone(timezone) != null;
    }

    /** Validates POSIX {@code std[offset]} syntax, including name and offset range constraints. */
    private static Matcher matchFixedPosixTimezone(String timezone) {
        if (StrUtil.isBlank(timezone)) {
            return null;
        }
        Matcher matcher = FIXED_POSIX_TIMEZONE_PATTERN.matcher(timezone.trim());
        if (!matcher.matches()) {
            return null;
        }
        // The 0* in the pattern strips leading zeros, so "GMT-008" yields hour group "8"; the
        // pattern allows up to 99, so the range check here rejects values like "GMT-25".
        int hour = Integer.parseInt(matcher.group(2));
        int minute = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        int second = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
        return hour <= 24 && minute <= 59 && second <= 59 ? matcher : null;
    }

    /** Converts POSIX sign convention into ISO display sign ({@code GMT-8} means {@code +08:00}). */
    private static String fixedPosixUtcOffset(Matcher matcher) {
        // Offsets with nonzero seconds cannot be written as hh:mm and give null, e.g.
        // "GMT+5:30:15".
        if (matcher == null || (matcher.group(4) != null
                && Integer.parseInt(matcher.group(4)) != 0)) {
            return null;
        }
        // POSIX counts west as positive, so the sign is flipped: "GMT-8" passes "+", "8", "00" on.
        String isoSign = "-".equals(matcher.group(1)) ? "+" : "-";
        // A zero offset always gets "+", so "UTC-0" and "UTC+0" compare equal.
        if (Integer.parseInt(matcher.group(2)) == 0
                && (matcher.group(3) == null || Integer.parseInt(matcher.group(3)) == 0)) {
            isoSign = "+";
        }
        return normalizeOffsetParts(isoSign, matcher.group(2),
                matcher.group(3) == null ? "00" : matcher.group(3));
    }

    private static boolean isSystemLocaltimeReference(String timezone) {
        return "/etc/localtime".equals(normalizeOsZoneSyntax(timezone));
    }

    /**
     * Builds the {@code date} probe printing epoch, zone abbreviation and offset in one line.
     *
     * <p>TZ is unset unless it was adopted as the primary zone.</p>
     */
    private static String buildTimezoneDateCommand(boolean useEnvironmentTimezone) {
        // %s, %Z and %z print epoch seconds, zone abbreviation and numeric offset, the three-field
        // form applyDateTimezoneOutput expects.
        String dateCommand = "date +\"%s %Z %z\" 2>/dev/null";
        return captureTimezoneCommandExitCode(useEnvironmentTimezone
                ? dateCommand
                : "unset TZ; " + dateCommand);
    }

    /** Applies one {@code epoch zone offset} line emitted by the standard probe. */
    private static void applyDateTimezoneOutput(String line, TimeZoneInfo info) {
        // Uses the current controller time as the reference for the epoch freshness check.
        applyDateTimezoneOutput(line, info, Instant.now());
    }

    /**
     * Parses the three-field form or the older {@code zone offset} form.
     *
     * <p>The remote epoch is used as the detection time only when it is close to the controller's
     * clock.</p>
     */
    private static void applyDateTimezoneOutput(String line, TimeZoneInfo info, Instant controllerObservedAt) {
        if (info == null || StrUtil.isBlank(line)) {
            return;
        }
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) {
            return;
        }
        // In the three-field form the abbreviation is field 1, e.g. "1700000000 CST +0800"; with
        // two fields such as "CST +0800" it is field 0.
        int abbreviationIndex = parts.length >= 3 ? 1 : 0;
        boolean remoteTimestampFresh = false;
        Instant observedAt = controllerObservedAt == null ? Instant.now() : controllerObservedAt;
        if (parts.length >= 3) {
            try {
                // A non-numeric first field jumps to the catch, which uses the last two fields as
                // abbreviation and offset.
                Instant remoteDetectedAt = Instant.ofEpochSecond(Long.parseLong(parts[0]));
                if (isRemoteTimestampFresh(remoteDetectedAt, observedAt)) {
                    info.detectedAt = remoteDetectedAt;
                    remoteTimestampFresh = true;
                } else {
                    info.detectedAt = observedAt;
                    addIssue(info.configIssues,
                            "date 返回的epoch与控制端采样时间偏差过大: "
                                    + "remote=" + remoteDetectedAt + ", controller=" + observedAt);
                }
            } catch (Exception ignore) {
                abbreviationIndex = parts.length - 2;
            }
        }
        info.abbr = parts[abbreviationIndex].trim();
        info.offset = parts[abbreviationIndex + 1].trim();
        String normalizedOffset = normalizeOffset(info.offset);
        // The region/offset pair is verified only when the remote epoch was fresh, the offset
        // normalizes and the evidence source supports it.
        info.remoteRegionOffsetPairVerified = remoteTimestampFresh
                && StrUtil.isNotBlank(normalizedOffset)
                && isRegionOffsetPairVerified(info, normalizedOffset);
        if (StrUtil.isBlank(info.source)) {
            info.source = "date";
        } else if (!"date".equals(info.source) && !info.source.endsWith("+date")) {
            info.source = info.source + "+date";
        }
    }

    /** Checks that the remote epoch lies within the allowed skew of the controller's clock. */
    private static boolean isRemoteTimestampFresh(Instant remoteDetectedAt, Instant controllerObservedAt) {
        if (remoteDetectedAt == null || controllerObservedAt == null) {
            return false;
        }
        try {
            // Both bounds are inclusive: with the 300 s limit, a remote epoch 300 s ahead passes
            // and 301 s ahead fails.
            Instant earliest = controllerObservedAt
                    .minusSeconds(REMOTE_EPOCH_MAX_CLOCK_SKEW_SECONDS);
            Instant latest = controllerObservedAt
                    .plusSeconds(REMOTE_EPOCH_MAX_CLOCK_SKEW_SECONDS);
            return !remoteDetectedAt.isBefore(earliest) && !remoteDetectedAt.isAfter(latest);
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks whether the zone's evidence source supports pairing it with the observed offset. */
    private static boolean isRegionOffsetPairVerified(TimeZoneInfo info, String normalizedOffset) {
        if (info == null || StrUtil.isBlank(info.zoneName) || StrUtil.isBlank(normalizedOffset)) {
            return false;
        }
        if (RegionEvidenceSource.TIMEDATECTL.equals(info.regionEvidenceSource)) {
            // timedatectl evidence must report the same offset.
            String evidenceOffset = normalizeOffset(info.regionEvidenceOffset);
            return StrUtil.isNotBlank(evidenceOffset)
                    && Objects.equals(evidenceOffset, normalizedOffset);
        }
        // Evidence from /etc/timezone or /etc/sysconfig/clock (CONFIG_FILE), or with no source, is
        // never counted as verified.
        return RegionEvidenceSource.LOCALTIME.equals(info.regionEvidenceSource)
                || RegionEvidenceSource.ENVIRONMENT.equals(info.regionEvidenceSource);
    }

    /**
     * Resolves DST from the detected flag, unambiguous abbreviation/offset pairs or IANA rules;
     * {@code null} when unknown.
     */
    private static Boolean isDstActive(String zoneName,
                                       Boolean detectedDst,
                                       String abbreviation,
                                       String offset,
                                       Instant instant) {
        // Order matters: an explicit true wins, then abbreviation rules, then an explicit false,
        // then IANA rules. E.g. detectedDst false with abbr "EDT" still yields true.
        if (Boolean.TRUE.equals(detectedDst)) {
            return true;
        }
        if (isDaylightSavingAbbreviation(abbreviation, offset)) {
            return true;
        }
        if (isKnownStandardTimeAbbreviation(abbreviation, offset)) {
            return false;
        }
        // Reached only when the abbreviation decides nothing, so a detected false is kept only
        // then.
        if (detectedDst != null) {
            return detectedDst;
        }
        if (StrUtil.isNotBlank(zoneName)) {
            try {
                // Zone names that canonicalRegionId or ZoneId.of cannot resolve are logged and the
                // result stays null (unknown).
                ZoneId zoneId = ZoneId.of(canonicalRegionId(zoneName));
                return zoneId.getRules().isDaylightSavings(instant == null ? Instant.now() : instant);
            } catch (Exception e) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: 无法按IANA规则解析DST，zone=" + zoneName);
            }
        }
        return null;
    }

    private static boolean isDaylightSavingAbbreviation(String abbreviation, String offset) {
        if (StrUtil.isBlank(abbreviation)) {
            return false;
        }
        String normalized = abbreviation.trim().toUpperCase(Locale.ROOT);
        // North American daylight abbreviations count as DST whatever the offset.
        if ("EDT".equals(normalized) || "CDT".equals(normalized) || "MDT".equals(normalized)
                || "PDT".equals(normalized) || "AKDT".equals(normalized) || "ADT".equals(normalized)
                || "NDT".equals(normalized)) {
            return true;
        }
        String normalizedOffset = normalizeOffset(offset);
        // Ambiguous abbreviations need their daylight offset, e.g. "IST" at +01:00 is DST while
        // "IST" at +05:30 falls to the standard-time check.
        return ("CEST".equals(normalized) && "+02:00".equals(normalizedOffset))
                || ("EEST".equals(normalized) && "+03:00".equals(normalizedOffset))
                || (("WEST".equals(normalized) || "BST".equals(normalized) || "IST".equals(normalized))
                && "+01:00".equals(normalizedOffset));
    }

    /** Accepts known standard-time abbreviations and abbreviation/offset pairs. */
    private static boolean isKnownStandardTimeAbbreviation(String abbreviation, String offset) {
        if (StrUtil.isBlank(abbreviation)) {
            return false;
        }
        String normalized = abbreviation.trim().toUpperCase(Locale.ROOT);
        String normalizedOffset = normalizeOffset(offset);
        // UTC, GMT and CST are standard time at any offset.
        if ("UTC".equals(normalized) || "GMT".equals(normalized) || "CST".equals(normalized)) {
            return true;
        }
        if ("IST".equals(normalized)) {
            return "+05:30".equals(normalizedOffset) || "+02:00".equals(normalizedOffset);
        }
        // "BST" is standard only at +06:00 or +11:00; at +01:00 the daylight check already
        // returned true.
        return ("BST".equals(normalized) && ("+06:00".equals(normalizedOffset) || "+11:00".equals(normalizedOffset)))
                || ("CET".equals(normalized) && "+01:00".equals(normalizedOffset))
                || ("EET".equals(normalized) && "+02:00".equals(normalizedOffset))
                || ("WET".equals(normalized) && "+00:00".equals(normalizedOffset));
    }

    /** Detects Ubuntu by stable os-release keys before applying Ubuntu-specific file priority. */
    private static boolean isUbuntuServer(boolean isMaster, String ip, TimeZoneInfo info) {
        // A missing os-release simply means the host is not treated as Ubuntu.
        List<String> osRelease = execCmdSafe(
                isMaster,
                ip,
                "if [ -f /etc/os-release ]; then "
                        + captureTimezoneCommandExitCode("cat /etc/os-release 2>/dev/null")
                        + "; fi",
                info.configIssues,
                "/etc/os-release 读取",
                info);
        if (CollUtil.isEmpty(osRelease)) {
            return false;
        }
        for (String raw : osRelease) {
            String line = raw == null ? "" : raw.trim();
            if (StrUtil.isBlank(line) || !line.contains("=")) {
                continue;
            }
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = unquoteOsReleaseValue(line.substring(line.indexOf('=') + 1));
            // Only the exact ID key counts, so ID_LIKE=ubuntu alone is ignored unless NAME
            // mentions ubuntu; the first matching line returns.
            if ("ID".equals(key) && "ubuntu".equalsIgnoreCase(value)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " detected Ubuntu by /etc/os-release");
                return true;
            }
            if ("NAME".equals(key) && StrUtil.isNotBlank(value)
                    && value.toLowerCase().contains("ubuntu")) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " detected Ubuntu by /etc/os-release NAME");
                return true;
            }
        }
        return false;
    }

    /** Normalizes optional shell quotes around an os-release value. */
    private static String unquoteOsReleaseValue(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        if (v.length() >= 2) {
            char first = v.charAt(0);
            char last = v.charAt(v.length() - 1);
            // Only matching quote pairs are stripped; a value such as "ubuntu' keeps its quotes.
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return v.substring(1, v.length() - 1).trim();
            }
        }
        return v;
    }

    /**
     * Removes the internal {@code /etc/timezone} readability marker from command output.
     *
     * <p>The marker distinguishes an empty file from an unreadable one; returns whether it was present.</p>
     */
    private static boolean consumeTimezoneFileReadMarker(List<String> output) {
        // List.remove(Object) drops only the first occurrence of the marker and reports whether
        // one was found.
        return output != null && output.remove("__TIMEZONE_FILE_READ_OK__");
    }

    /** 读取 Ubuntu 的 /etc/localtime 与 /etc/timezone，并与 timedatectl 结果做一致性校验。 */
    private static UbuntuTimezoneConfig detectUbuntuTimezoneConfig(boolean isMaster, String ip,
                                                                   String detectedZone, TimeZoneInfo info) {
        UbuntuTimezoneConfig result = new UbuntuTimezoneConfig();
        // /etc/localtime 读取失败需要进入基线 issues；空白链接才按读取成功但未确认标准时区处理。
        List<String> localtimeOut = execCmdSafe(isMaster, ip,
                "if [ -e /etc/localtime ]; then " + captureTimezoneCommandExitCode(
                        "readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null") + "; fi",
                result.issues, "Ubuntu /etc/localtime 读取", info);
        // Stays null when no output line holds a /usr/share/zoneinfo/ path, for example when
        // /etc/localtime is a plain copied file rather than a link.
        result.localtimeZone = parseZoneFromLocaltime(localtimeOut);

        // 读取成功标记用于区分 /etc/timezone 成功读取空内容与命令失败。
        List<String> timezoneOut = execCmdSafe(isMaster, ip,
                "if [ -f /etc/timezone ]; then " + captureTimezoneCommandExitCode(
                        "cat /etc/timezone 2>/dev/null && printf '\n__TIMEZONE_FILE_READ_OK__\n'") + "; fi",
                result.issues, "Ubuntu /etc/timezone 读取", info);
        // Without the marker, the zone is left null and the read counts as not done, so a missing
        // file or a failed cat never produces a "bad content" issue.
        boolean timezoneFileRead = consumeTimezoneFileReadMarker(timezoneOut);
        result.timezoneFileZone = timezoneFileRead ? parseTimezoneFileZone(timezoneOut) : null;
        boolean timezoneFileValid = timezoneFileRead && isValidRegionTimezone(result.timezoneFileZone);
        // The file was read but its value did not normalize to a zone; an empty value is reported
        // as "空" so the message never ends with a blank.
        if (timezoneFileRead && !timezoneFileValid) {
            result.issues.add(new StringBuilder()
                    .append("Ubuntu /etc/timezone 内容不是正确的时区配置，当前值=")
                    .append(StrUtil.emptyToDefault(result.timezoneFileZone, "空"))
                    .append("，请配置为 ").append("/usr/share/zoneinfo/")
                    .append(" 下对应的 Region/City 名称").toString());
        } else if (timezoneFileValid) {
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-timezone zone="
                    + result.timezoneFileZone);
        }

        // /etc/localtime 不是符号链接时，按文件内容与 /etc/timezone 指向的 zoneinfo 文件比对。
        if (StrUtil.isBlank(result.localtimeZone) && timezoneFileValid
                && localtimeMatchesZoneFile(isMaster, ip, result.timezoneFileZone, result.issues, info)) {
            // Because of short-circuiting, the cmp command only runs when the link could not be
            // parsed and /etc/timezone holds a valid zone; a byte-for-byte match lets the file's
            // zone stand in for the link target.
            result.localtimeZone = result.timezoneFileZone;
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-localtime-content zone="
                    + result.localtimeZone);
        }

        // An unconfirmed /etc/localtime is only logged here, never added to issues, and even the
        // log is skipped when timedatectl and /etc/timezone already agree.
        if (StrUtil.isBlank(result.localtimeZone)) {
            boolean hasTimedatectlTimezoneAgreement = StrUtil.isNotBlank(detectedZone) && timezoneFileValid
                    && sameTimezoneValue(detectedZone, result.timezoneFileZone);
            if (!hasTimedatectlTimezoneAgreement) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " Ubuntu /etc/localtime 未确认标准时区");
            }
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=ubuntu-localtime zone="
                    + result.localtimeZone);
        }

        // Both sides must be known before they are compared, so a missing value on either side
        // never counts as a mismatch.
        if (StrUtil.isNotBlank(result.localtimeZone) && timezoneFileValid
                && !sameTimezoneValue(result.localtimeZone, result.timezoneFileZone)) {
            result.issues.add("Ubuntu /etc/localtime 与 /etc/timezone 不一致: localtime="
                    + result.localtimeZone + ", timezone=" + result.timezoneFileZone);
        }

        // With no timedatectl zone, neither cross-check runs; each check below also needs its own
        // file value to be present.
        if (StrUtil.isNotBlank(detectedZone)) {
            if (StrUtil.isNotBlank(result.localtimeZone) && !sameTimezoneValue(detectedZone, result.localtimeZone)) {
                result.issues.add("Ubuntu timedatectl 时区与 /etc/localtime 不一致: timedatectl=" + detectedZone
                        + ", localtime=" + result.localtimeZone);
            }
            if (isValidRegionTimezone(result.timezoneFileZone)
                    && !sameTimezoneValue(detectedZone, result.timezoneFileZone)) {
                result.issues.add("Ubuntu timedatectl 时区与 /etc/timezone 不一致: timedatectl=" + detectedZone
                        + ", timezone=" + result.timezoneFileZone);
            }
        }

        return result;
    }

    /** 比较 /etc/localtime 与 /usr/share/zoneinfo 下对应时区文件的内容是否一致。 */
    private static boolean localtimeMatchesZoneFile(boolean isMaster, String ip, String timezone,
                                                    List<String> issues, TimeZoneInfo info) {
        // Returns false without any remote call for a blank or unnormalizable zone, so zonePath is
        // always built from a usable name.
        if (!isValidRegionTimezone(timezone)) {
            return false;
        }
        String zonePath = "/usr/share/zoneinfo/" + timezone.trim();
        // The zone name is echoed only when the zoneinfo file exists and cmp finds the files
        // identical; "|| true" turns a mismatch into empty output with exit status 0 instead of a
        // command failure.
        List<String> output = execCmdSafe(isMaster, ip,
                "if [ -f " + quoteShellArg(zonePath) + " ] && cmp -s /etc/localtime " + quoteShellArg(zonePath)
                        + "; then echo " + quoteShellArg(timezone.trim()) + "; fi || true",
                issues, "Ubuntu /etc/localtime 内容校验", info);
        // The echoed first line is compared again through sameTimezoneValue, so unrelated output
        // cannot pass as a match.
        return CollUtil.isNotEmpty(output) && sameTimezoneValue(output.get(0), timezone);
    }

    /** 用单引号包裹 shell 参数，内部单引号按 '"'"' 转义。 */
    private static String quoteShellArg(String value) {
        if (value == null) {
            return "''";
        }
        // Each embedded quote closes the single-quoted string, adds a double-quoted quote, then
        // reopens it, so "O'Brien" becomes 'O'"'"'Brien'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /** 解析 timedatectl 输出，提取时区与夏令时（DST）信息 */
    private static void parseTimedatectlOutput(List<String> lines, TimeZoneInfo info) {
        if (CollUtil.isEmpty(lines)) return;
        // Patterns are compiled on every call; the English and Chinese zone lines share one
        // capture set of word characters and _./+-.
        Pattern pZoneEn = Pattern.compile("^\\s*Time\\s*zone:\\s*([\\w_./+-]+)");
        Pattern pZoneZh = Pattern.compile("^\\s*时区[:：]\\s*([\\w_./+-]+)");
        Pattern pDstEn = Pattern.compile("\\bDST\\s*(active|enabled)[:：]?\\s*(yes|no)", Pattern.CASE_INSENSITIVE);
        Pattern pDstLongEn = Pattern.compile("Daylight saving time[:：]?\\s*(yes|no)", Pattern.CASE_INSENSITIVE);
        Pattern pOffsetInParen = Pattern.compile("\\(([^)]+)\\)");
        for (String raw : lines) {
            String line = raw.trim();
            Matcher m1 = pZoneEn.matcher(line);
            Matcher m1z = pZoneZh.matcher(line);
            // A later matching line overwrites earlier values, so the last zone line wins. For
            // example, "Time zone: Asia/Shanghai (CST, +0800)" sets zoneName Asia/Shanghai, abbr
            // CST, and both offset and regionEvidenceOffset to +0800.
            if (m1.find()) {
                info.zoneName = m1.group(1);
                info.regionEvidenceSource = RegionEvidenceSource.TIMEDATECTL;
                // Cleared first so that a parenthesis with no comma leaves no evidence offset,
                // even though info.offset keeps whatever value it had before.
                info.regionEvidenceOffset = null;
                Matcher offM = pOffsetInParen.matcher(line);
                if (offM.find()) {
                    String inner = offM.group(1);
                    String[] parts = inner.split(",");
                    if (parts.length >= 1) info.abbr = parts[0].trim();
                    if (parts.length >= 2) {
                        info.offset = parts[1].trim();
                        info.regionEvidenceOffset = info.offset;
                    }
                }
                info.source = "timedatectl";
                continue;
            }
            // Same handling for localized output, for example "时区: Asia/Shanghai (CST, +0800)".
            if (m1z.find()) {
                info.zoneName = m1z.group(1);
                info.regionEvidenceSource = RegionEvidenceSource.TIMEDATECTL;
                info.regionEvidenceOffset = null;
                Matcher offM = pOffsetInParen.matcher(line);
                if (offM.find()) {
                    String inner = offM.group(1);
                    String[] parts = inner.split(",");
                    if (parts.length >= 1) info.abbr = parts[0].trim();
                    if (parts.length >= 2) {
                        info.offset = parts[1].trim();
                        info.regionEvidenceOffset = info.offset;
                    }
                }
                info.source = "timedatectl";
                continue;
            }
            // DST lines are tested only when the line is not a zone line; "DST active: yes" sets
            // dstActive true, and "no" sets it false.
            Matcher d1 = pDstEn.matcher(line);
            if (d1.find()) {
                info.dstActive = "yes".equalsIgnoreCase(d1.group(2));
                continue;
            }
            Matcher d2 = pDstLongEn.matcher(line);
            if (d2.find()) {
                info.dstActive = "yes".equalsIgnoreCase(d2.group(1));
            }
        }
    }

    /** 从 readlink -f 或 ls -l /etc/localtime 的输出解析链接目标，提取如 Asia/Shanghai */
    private static String parseZoneFromLocaltime(List<String> linkLines) {
        // For example, "/usr/share/zoneinfo/Asia/Shanghai" yields the suffix "Asia/Shanghai"
        // before normalization; the first line with a usable suffix wins.
        if (CollUtil.isEmpty(linkLines)) return null;
        for (String l : linkLines) {
            String line = l.trim();
            int idx = line.indexOf("/usr/share/zoneinfo/");
            if (idx >= 0) {
                String suffix = line.substring(idx + "/usr/share/zoneinfo/".length());
                String normalizedZone = normalizeZoneKey(suffix);
                if (StrUtil.isNotBlank(normalizedZone)) return normalizedZone;
            }
            // Second attempt for "ls -l" output, taking only the text after "->"; a target without
            // the absolute /usr/share/zoneinfo/ prefix still yields nothing.
            if (line.contains("zoneinfo/")) {
                String[] parts = line.split("\\s+->\\s+");
                if (parts.length == 2) {
                    String target = parts[1].trim();
                    int i = target.indexOf("/usr/share/zoneinfo/");
                    if (i >= 0) {
                        String suffix = target.substring(i + "/usr/share/zoneinfo/".length());
                        String normalizedZone = normalizeZoneKey(suffix);
                        if (StrUtil.isNotBlank(normalizedZone)) return normalizedZone;
                    }
                }
            }
        }
        return null;
    }

    /** 解析 Ubuntu /etc/timezone，取首个非空非注释行，并去掉行尾注释。 */
    private static String parseTimezoneFileZone(List<String> lines) {
        if (CollUtil.isEmpty(lines)) {
            return null;
        }
        for (String raw : lines) {
            // Null entries count as blank, so they are skipped rather than throwing.
            String line = raw == null ? "" : raw.trim();
            if (!StrUtil.isBlank(line) && !line.startsWith("#")) {
                int commentIndex = line.indexOf('#');
                // The index is always above zero here because lines starting with '#' were
                // skipped, so "Asia/Shanghai # local" becomes "Asia/Shanghai".
                if (commentIndex > 0) {
                    line = line.substring(0, commentIndex).trim();
                }
                return line;
            }
        }
        return null;
    }

    /**
     * Validity rests entirely on normalizeZoneKey returning a non-blank key.
     */
    private static boolean isValidRegionTimezone(String timezone) {
        return StrUtil.isNotBlank(normalizeZoneKey(timezone));
    }

    private static boolean sameTimezoneValue(String left, String right) {
        // Blank on either side is never equal, so two missing values cannot pass as agreement.
        if (StrUtil.isBlank(left) || StrUtil.isBlank(right)) {
            return false;
        }
        return normalizedEquals(normalizeTzString(left), normalizeTzString(right));
    }

    /** 提取消息开头的 IPv4 地址，没有时返回空串。 */
    private static String extractLeadingIp(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        // The message is trimmed first, so leading whitespace does not hide the IP.
        Matcher matcher = LEADING_IPV4_MESSAGE_PATTERN.matcher(message.trim());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Matched as plain substrings anywhere in the message, so any message that contains
     * "Exception" or "exception" is classed as incomplete.
     */
    private static final List<String> INCOMPLETE_TIMEZONE_MESSAGES = Arrays.asList(
            "检测结果为空","未确认","未检查","未完成","无法读取","无法检测","无法确认",
            "未找到可用的机器", "代理链路不可用",
            "时区检测失败", "检测执行失败", "任务提交失败", "命令退出码", "读取失败",
            "数据库连接建立失败", "数据库驱动加载失败",
            "无法识别数据库类型", "缺少数据库连接配置", "无法建立数据库连接", "检测异常", "内部错误",
            "未能获取到任何有效时区或偏移", "未能解析或确认标准时区",
            "采样时间偏差过大", "Exception", "exception");

    private static boolean isIncompleteTimezoneMessage(String message) {
        // A blank message cannot be shown as a configuration error, so it is put with the
        // incomplete results.
        if (StrUtil.isBlank(message)) {
            return true;
        }
        // 必须优先于下方关键词匹配：这些明确的配置错误消息始终不算检测未完成。
        if (message.contains(" 非法: ") || message.contains("时区信息非法: ")
                || message.contains("时区命名不合规: ")
                || message.contains("时区与服务器时区偏移不一致: ")
                || message.contains("时区地区标识与服务器不一致: ")) {
            return false;
        }
        for (String keyword : INCOMPLETE_TIMEZONE_MESSAGES) {
            if (message.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** 汇总时区检测结果，分“配置错误”和“检测未完成”两部分输出。 */
    public static String formatTimezoneInstallationResult(List<String> issues) {
        // The header is always present, even when both sections are empty; configuration errors
        // come before incomplete checks.
        StringBuilder result = new StringBuilder("时区检测未通过");
        appendTimezoneResultSection(result, "配置错误", groupTimezoneMessages(issues, false));
        appendTimezoneResultSection(result, "检测未完成", groupTimezoneMessages(issues, true));
        return result.toString();
    }

    private static void appendTimezoneResultSection(StringBuilder result, String title,
                                                    List<TimezoneMessageGroup> groups) {
        if (groups.isEmpty()) {
            return;
        }
        // Items are numbered from 1, and each embedded newline is indented three spaces so
        // continuation lines sit under the text after "1. ".
        result.append("\n\n").append(title).append("：");
        for (int i = 0; i < groups.size(); i++) {
            result.append("\n").append(i + 1).append(". ")
                    .append(groups.get(i).message().replace("\n", "\n   "));
        }
    }

    /**
     * 时区异常按服务器展示告警，数据库链路问题使用所连数据库 IP 作为标识。
     */
    private static List<ServerDetInfo> formatTimezoneWarnings(List<String> issues) {
        // Only configuration-error groups become warnings, so incomplete checks never reach this
        // list; serverName is always empty and ip may be empty.
        List<ServerDetInfo> warnings = new ArrayList<>();
        for (TimezoneMessageGroup group : groupTimezoneMessages(issues, false)) {
            warnings.add(ServerDetInfo.builder()
                    .ip(group.ip)
                    .serverName("")
                    .msg(group.message())
                    .build());
        }
        return warnings;
    }

    private static List<TimezoneMessageGroup> groupTimezoneMessages(List<String> issues, boolean incomplete) {
        // The linked map keeps groups in the order their first issue appeared.
        Map<String, TimezoneMessageGroup> groups = new LinkedHashMap<>();
        if (issues == null) return new ArrayList<>();
        for (String issue : issues) {
            if (StrUtil.isBlank(issue) || isIncompleteTimezoneMessage(issue) != incomplete) {
                continue;
            }
            // A database host takes precedence over the leading server IP as the identity, and
            // only one of them is used.
            String hosts = extractDbHostsFromMessage(issue);
            String ip = extractLeadingIp(issue);
            String connection = extractConnectionLabel(issue);
            List<String> identity = new ArrayList<>();
            if (StrUtil.isNotBlank(hosts)) {
                identity.add("数据库IP：" + hosts);
            } else if (StrUtil.isNotBlank(ip)) {
                identity.add("服务器IP：" + ip);
            }
            // Connection labels that are JDBC URLs or property names ending in ".url" are kept out
            // of the identity line.
            if (StrUtil.isNotBlank(connection) && !isJdbcUrl(connection) && !connection.endsWith(".url")) {
                identity.add("连接：" + connection);
            }
            String body = removeTimezoneWarningMeta(issue);
            // Strips the leading IP from the body, because the identity line already shows it.
            Matcher leadingIp = LEADING_IPV4_MESSAGE_PATTERN.matcher(body);
            if (leadingIp.find()) {
                body = leadingIp.group(2).trim();
            }
            // Issues with the same identity merge into one group, so several findings for one
            // server appear under a single heading.
            String key = String.join("\n", identity);
            if (key.isEmpty()) {
                String configItem = extractTimezoneConfigItem(body);
                // With no identity, the key falls back to the properties file and item, for
                // example "weaver.properties [ds1]: ..." gives "weaver.properties:ds1", then to
                // the config item, and last to the body itself.
                Matcher selected = Pattern.compile("^(weaver(?:-env)?\\.properties) \\[([^]]+)]").matcher(body);
                if (selected.find()) {
                    key = selected.group(1) + ":" + selected.group(2);
                } else {
                    key = StrUtil.isNotBlank(configItem) ? "config:" + configItem : body;
                }
            }
            TimezoneMessageGroup group = groups.get(key);
            if (group == null) {
                // The group's ip follows the same precedence as the identity, preferring hosts and
                // otherwise the possibly empty leading IP.
                group = new TimezoneMessageGroup(StrUtil.isNotBlank(hosts) ? hosts : ip, String.join("\n", identity));
                groups.put(key, group);
            }
            // details is a LinkedHashSet, so identical formatted bodies within a group are shown
            // once, in first-seen order.
            group.details.add(formatTimezoneWarningMessage(body));
        }
        return new ArrayList<>(groups.values());
    }

    private static class TimezoneMessageGroup {
        final String ip;
        final String identity;
        final Set<String> details = new LinkedHashSet<>();

        TimezoneMessageGroup(String ip, String identity) {
            this.ip = StrUtil.nullToEmpty(ip);
            this.identity = identity;
        }

        String message() {
            // The identity comes on its own line, followed by the details separated by blank
            // lines; with no identity the message starts directly with the details.
            return (identity.isEmpty() ? "" : identity + "\n") + String.join("\n\n", details);
        }
    }

    /** 将告警文本转义为 HTML，换行转为 <br/>，并追加时区配置说明链接。 */
    public static String formatTimezoneWarningDescription(String message) {
        // HTML is escaped before newlines become <br/>, so the inserted tags stay unescaped; CRLF
        // is folded first so a Windows line break does not produce two breaks.
        String body = StringEscapeUtils.escapeHtml4(StrUtil.nullToEmpty(message))
                .replace("\r\n", "\n").replace("\n", "<br/>");
        String guideUrl = "https://docs.example/timezone-guide";
        String guide = "<a href=\"" + guideUrl + "\" target=\"_blank\" rel=\"noopener noreferrer\">"
                + "查看时区配置说明</a>";
        // A blank line separates the message from the guide anchor, which opens in a new tab.
        return body + "<br/><br/>" + guide;
    }

    /**
     * 选中的 weaver(-env).properties 数据库连接时区问题，按可读文本分段返回。
     * 消息格式不匹配时返回空串。
     */
    private static String formatSelectedJdbcTimezoneIssue(String message) {
        // matches() requires the whole message to fit the pattern, and DOTALL lets the detail in
        // group(3) span several lines.
        Matcher selected = Pattern.compile("^(weaver(?:-env)?\\.properties) \\[([^]]+)]: (.*)$",
                Pattern.DOTALL).matcher(message);
        if (!selected.matches()) return "";

        String detail = selected.group(3);
        String fields = "\n配置文件：" + selected.group(1) + "\n配置项：" + selected.group(2);
        Matcher parameter = Pattern.compile("spring\\.datasource\\.url\\.(serverTimezone|connectionTimeZone)")
                .matcher(detail);
        if (parameter.find()) {
            fields += "\n参数：" + parameter.group(1);
        }
        // For example, a detail containing " 非法: 格式错误, 原始值=UTC+8" gives the reason "格式错误" and the
        // current value "UTC+8"; with no ", 原始值=" the whole tail becomes the reason and no value
        // line is added.
        if (detail.contains(" 非法: ")) {
            int reasonStart = detail.indexOf(" 非法: ") + " 非法: ".length();
            int valueStart = detail.indexOf(", 原始值=", reasonStart);
            String reason = valueStart < 0 ? detail.substring(reasonStart) : detail.substring(reasonStart, valueStart);
            String value = valueStart < 0 ? ""
                    : "\n当前值：" + detail.substring(valueStart + ", 原始值=".length());
            return "数据库连接时区配置不合法" + fields + value + "\n原因：" + cleanupTimezoneText(reason);
        } else if (detail.contains("缺少 serverTimezone/connectionTimeZone 参数")) {
            return "数据库连接缺少时区参数" + fields
                    + "\n要求：MySQL 必须配置 serverTimezone 或 connectionTimeZone";
        }

        // For example, "当前=+08:00, 基线=+09:00" gives the current value +08:00 and the baseline
        // +09:00; the baseline is searched only after "当前=", and a missing "当前=" falls through to
        // the generic text.
        int currentStart = detail.indexOf("当前=");
        int baselineStart = detail.indexOf(", 基线=", currentStart);
        if (currentStart >= 0 && baselineStart > currentStart) {
            return "数据库连接时区与服务器基准不一致" + fields
                    + "\n当前值：" + detail.substring(currentStart + "当前=".length(), baselineStart)
                    + "\n服务器基准：" + detail.substring(baselineStart + ", 基线=".length());
        }
        // Fallback for any other detail: a generic heading, the file fields, then the cleaned
        // detail.
        return "数据库连接时区检查" + fields + "\n" + cleanupTimezoneText(detail);
    }

    /**
     * 将原始检测信息转换为中文说明
     */
    private static String formatTimezoneWarningMessage(String warningText) {
        // Null becomes "" before trimming, so the blank check and every later formatter never see
        // null.
        String message = StrUtil.emptyToDefault(warningText, "").trim();
        if (StrUtil.isBlank(message)) {
            return "检测结果为空";
        }

        // The JDBC-specific result is checked before the generic chain, so it wins even when a
        // generic formatter would also match.
        String selectedJdbcIssue = formatSelectedJdbcTimezoneIssue(message);
        if (StrUtil.isNotBlank(selectedJdbcIssue)) {
            return selectedJdbcIssue;
        }

        // Both flags test only the leading word of the trimmed text, and they only steer the title
        // chosen for comparison messages.
        boolean databaseIssue = message.startsWith("数据库");
        boolean serverIssue = message.startsWith("服务器");
        return formatTimezoneIssueBody(message, databaseIssue, serverIssue);
    }

    /**
     * 从消息文本中提取 "数据库IP:" 后面的内容（到右括号为止）
     */
    private static String extractDbHostsFromMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        Matcher matcher = DB_IP_MESSAGE_PATTERN.matcher(message);
        // find() stops at the first occurrence, so any later "数据库IP" fragment is ignored.
        if (matcher.find()) {
            return StrUtil.emptyToDefault(matcher.group(1), "").trim();
        }
        return "";
    }

    /**
     * 从消息文本中提取 "连接:" 后面的内容（到右括号为止）
     */
    private static String extractConnectionLabel(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        Matcher matcher = CONNECTION_LABEL_PATTERN.matcher(message);
        if (matcher.find()) {
            return StrUtil.emptyToDefault(matcher.group(1), "").trim();
        }
        return "";
    }

    /**
     * 从消息中删除数据库IP与连接标签信息
     */
    private static String removeTimezoneWarningMeta(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        String result = message;
        // 删除 "数据库IP:..." 片段
        java.util.regex.Matcher m1 = DB_IP_MESSAGE_PATTERN.matcher(result);
        // replaceAll drops every occurrence, unlike the extract helpers. Because the match stops
        // before the closing bracket, "（数据库IP: x）" leaves an empty "（）" behind.
        result = m1.replaceAll("");
        // 删除 "连接:..." 片段
        java.util.regex.Matcher m2 = CONNECTION_LABEL_PATTERN.matcher(result);
        result = m2.replaceAll("");
        // 清理残留空括号
        result = result.replace("（）", "");
        // Collapses the gaps left by the removals into single spaces.
        result = result.replaceAll("\\s+", " ").trim();
        return result;
    }

    /**
     * 将时区原始信息转换为管理员可读的中文描述
     */
    private static String formatTimezoneIssueBody(String warningText, boolean databaseIssue, boolean serverIssue) {
        // 第一步：格式化观测型问题（含值对比）
        String observationIssue = formatDatabaseTimezoneObservation(warningText);
        // Observation patterns run first because a region-code message such as
        // "数据库全局时区地区标识与服务器不一致: 当前=A, 基线=B，实际偏移=C" also contains "当前=" and "基线=". If the baseline
        // formatter ran first, it would swallow that message.
        if (StrUtil.isNotBlank(observationIssue)) {
            return observationIssue;
        }

        // 第二步：格式化基线比较问题（当前=...，基线=...）
        String baselineIssue = formatCurrentBaselineIssue(warningText, databaseIssue, serverIssue);
        // This step runs before the database and server fallbacks, so a "数据库… 当前=… 基线=…" message
        // gets the comparison layout instead of a single-line summary.
        if (StrUtil.isNotBlank(baselineIssue)) {
            return baselineIssue;
        }

        // 第三步：格式化特殊格式问题
        String dbGlobalIssue = formatDbGlobalSessionIssue(warningText);
        if (StrUtil.isNotBlank(dbGlobalIssue)) {
            return dbGlobalIssue;
        }

        String multiDbHostIssue = formatMultiDbHostIssue(warningText);
        if (StrUtil.isNotBlank(multiDbHostIssue)) {
            return multiDbHostIssue;
        }

        String configIssue = formatConfigTimezoneIssue(warningText);
        if (StrUtil.isNotBlank(configIssue)) {
            return configIssue;
        }

        // Any text starting with "数据库" ends in cleanupTimezoneText here, so such messages usually
        // never reach the server formatter below.
        String databaseIssueText = formatDatabaseTimezoneIssue(warningText);
        if (StrUtil.isNotBlank(databaseIssueText)) {
            return databaseIssueText;
        }

        String serverIssueText = formatServerTimezoneIssue(warningText);
        if (StrUtil.isNotBlank(serverIssueText)) {
            return serverIssueText;
        }

        // 兜底：清理文本
        return cleanupTimezoneText(warningText);
    }

    /**
     * 格式化 "当前=...，基线=..." 格式的时区比较消息为易读格式（动态识别键名）
     */
    private static String formatCurrentBaselineIssue(String warningText, boolean databaseIssue, boolean serverIssue) {
        // If there is no current key, or the baseline key does not come after it, the text is not
        // a comparison and "" is returned.
        int currentIndex = findFirstIndex(warningText, "当前=", "当前偏移=");
        int baselineIndex = findFirstIndex(warningText, "基线=", "基准=");
        if (currentIndex < 0 || baselineIndex <= currentIndex) {
            return "";
        }
        // 动态提取实际的键名
        String keyCurrent = warningText.startsWith("当前偏移=", currentIndex) ? "当前偏移=" : "当前=";
        String keyBaseline = warningText.startsWith("基准=", baselineIndex) ? "基准=" : "基线=";
        // The subject is the text before the current key; only it, never the values, is searched
        // for a config item or scope words.
        String subject = stripTrailingSeparators(warningText.substring(0, currentIndex));
        String valueA = stripTrailingSeparators(warningText.substring(currentIndex + keyCurrent.length(), baselineIndex));
        String valueB = stripTrailingSeparators(warningText.substring(baselineIndex + keyBaseline.length()));
        String configItem = extractTimezoneConfigItem(subject);

        String title = resolveTimezoneComparisonTitle(subject, databaseIssue, serverIssue, configItem);
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        sb.append("\n");
        // 配置项信息
        if (StrUtil.isNotBlank(configItem)) {
            // weaver.time-zone always implies weaver.properties, so the file line is added only
            // for that item.
            if ("weaver.time-zone".equals(configItem)) {
                sb.append("配置文件：weaver.properties\n");
            }
            sb.append("配置项：").append(configItem).append("\n");
        }
        // 当前值与服务器基准值
        sb.append("当前：").append(formatTimezoneValue(valueA));
        // The second value is always labelled as the server baseline, whichever title was chosen.
        sb.append("\n服务器基准：").append(formatTimezoneValue(valueB));
        return sb.toString();
    }

    /**
     * 根据 subject 内容动态决定比较型时区告警的标题（不将未知场景误判为服务器时区）
     */
    private static String resolveTimezoneComparisonTitle(String subject, boolean databaseIssue, boolean serverIssue, String configItem) {
        // 配置项比较
        if (StrUtil.isNotBlank(configItem) || isConfigTimezoneMessage(subject)) {
            // The config check runs before the database check, so a subject naming both a config
            // item and "数据库" gets the application-timezone title.
            return "应用时区与服务器基准不一致";
        }
        // 数据库 vs 服务器时区比较
        if (databaseIssue || subject.contains("数据库")) {
            // The "无法识别" variant applies only inside the database branch.
            if (subject.contains("无法识别")) {
                return "数据库时区无法识别，且与基准时区不一致";
            }
            return "数据库时区与基准时区不一致";
        }
        // 服务器时区比较
        if (serverIssue || subject.contains("服务器时区")) {
            return "服务器时区与基准不一致";
        }
        // 未知场景：不假设具体对象
        return cleanupTimezoneText(subject.replace("与服务器时区不一致", "与基准时区不一致"));
    }

    /**
     * 格式化 "全局=value1, 会话=value2" 格式的消息为中文
     */
    private static String formatDbGlobalSessionIssue(String warningText) {
        int globalIndex = warningText.indexOf("全局=");
        int sessionIndex = warningText.indexOf("会话=");
        // This needs the exact mismatch phrase plus "会话=" after "全局=". For example,
        // "数据库全局时区与会话时区不一致: 全局=SYSTEM, 会话=+08:00" gives the default value "SYSTEM" and the
        // current-connection value "+08:00".
        if (!warningText.contains("数据库全局时区与会话时区不一致")
                || globalIndex < 0
                || sessionIndex <= globalIndex) {
            return "";
        }
        String globalValue = stripTrailingSeparators(warningText.substring(globalIndex + "全局=".length(), sessionIndex));
        String sessionValue = stripTrailingSeparators(warningText.substring(sessionIndex + "会话=".length()));
        return "数据库默认时区与当前连接时区不一致\n默认：" + formatTimezoneValue(globalValue)
                + "，当前连接：" + formatTimezoneValue(sessionValue);
    }

    /**
     * 格式化 "多个数据库服务器的系统时区不一致:IP1=tz1, IP2=tz2, ..." 格式的消息为中文
     */
    private static String formatMultiDbHostIssue(String warningText) {
        String prefix = "多个数据库服务器的系统时区不一致";
        if (!warningText.startsWith(prefix)) {
            return "";
        }
        String hostDetail = "";
        // The detail is taken after the first colon of either width; a colon at the very end
        // leaves it blank, and the bare prefix is returned.
        int colonIndex = findFirstIndex(warningText, ":", "：");
        if (colonIndex >= 0 && colonIndex + 1 < warningText.length()) {
            hostDetail = warningText.substring(colonIndex + 1).trim();
        }
        if (StrUtil.isBlank(hostDetail)) {
            return prefix;
        }
        return prefix + "\n当前：" + formatDbHostTimezonePairs(hostDetail);
    }

    /**
     * 格式化配置文件相关的时区问题
     */
    private static String formatConfigTimezoneIssue(String warningText) {
        if (!isConfigTimezoneMessage(warningText)) {
            return "";
        }
        String configItem = extractTimezoneConfigItem(warningText);
        String configFileName = extractConfigFileName(warningText);
        // 如果配置项是 weaver.time-zone，强制配置文件为 weaver.properties
        if ("weaver.time-zone".equals(configItem)) {
            configFileName = "weaver.properties";
        }

        // "缺少" is tested before "非法", so a text containing both is treated as a missing-config
        // case.
        if (warningText.contains("缺少")) {
            return formatMissingConfigTimezoneIssue(warningText, configFileName, configItem);
        }
        if (warningText.contains("非法")) {
            String detail = detailAfterSeparator(warningText);
            return "应用时区配置不合法\n"
                    + formatConfigPrefix(configFileName, configItem)
                    + "原因：" + cleanupTimezoneText(detail)
                    .replace("，原始值=", "\n当前值：");
        }
        if (warningText.contains("配置读取失败") || warningText.contains("引用配置读取失败")) {
            return formatConfigPrefix(configFileName, configItem) + cleanupTimezoneText(warningText);
        }
        return formatConfigPrefix(configFileName, configItem) + cleanupTimezoneText(warningText);
    }

    /**
     * 格式化配置缺失类型的时区问题
     */
    private static String formatMissingConfigTimezoneIssue(String warningText, String configFileName, String configItem) {
        String prefix = formatConfigPrefix(configFileName, configItem);
        // 更具体的子类型优先匹配：找不到 serverTimezone/connectionTimeZone
        if (warningText.contains("serverTimezone 参数")
                || warningText.contains("serverTimezone/connectionTimeZone 参数")) {
            return prefix + "缺少 serverTimezone/connectionTimeZone 参数（MySQL 必须配置）";
        }
        // spring.datasource.url 未找到
        if (warningText.contains("spring.datasource.url/commondb.spring.datasource.url")) {
            String suffix = warningText.contains("无法检测数据库全局/会话时区")
                    ? "缺少数据库连接配置，无法检测数据库时区"
                    : "缺少数据库连接配置，无法校验 serverTimezone";
            // The config item is dropped on purpose: extractTimezoneConfigItem would return
            // "commondb.spring.datasource.url" for this text, because that name comes earlier in
            // its list, so only one of the two alternatives would be shown.
            return formatConfigPrefix(configFileName, "") + suffix;
        }
        // 指定配置项获取为空
        if (StrUtil.isNotBlank(configItem)) {
            // For a named config item, the reason suffix is chosen by whether the text says a
            // database connection could not be made.
            String suffix = warningText.contains("无法建立数据库连接进行时区检测")
                    ? "缺少配置，无法检测数据库时区"
                    : "缺少配置";
            return prefix + suffix;
        }
        // 其他配置项缺失
        return prefix + cleanupTimezoneText(warningText);
    }

    /**
     * 将数据库时区范围标识转为可读名称
     */
    private static String formatDatabaseScopeName(String scope) {
        // For example, "全局及会话" becomes "全局、当前连接".
        return scope.replace("会话", "当前连接").replace("及", "、");
    }

    /**
     * 格式化数据库时区观测型消息（偏移不一致、地区标识、命名等，带结构化信息）
     */
    private static String formatDatabaseTimezoneObservation(String warningText) {
        // Each pattern is compiled on every call and must match the whole text. For example,
        // "数据库全局及会话时区与服务器时区偏移不一致: 原始值=SYSTEM, 实际偏移=+00:00, 基线偏移=+08:00" gives the scope "全局、当前连接",
        // the value "SYSTEM" and the two offsets.
        Matcher observation = Pattern.compile(
                "^数据库(.+?)时区与服务器时区偏移不一致: 原始值=(.*), 实际偏移=([^,]+), 基线偏移=(.+)$").matcher(warningText);
        if (observation.matches()) {
            String scope = formatDatabaseScopeName(observation.group(1));
            return "数据库时区与服务器基准不一致\n"
                    + "检查范围：" + scope
                    + "\n配置值：" + observation.group(2)
                    + "\n实际偏移：" + observation.group(3)
                    + "\n服务器基准偏移：" + observation.group(4);
        }

        // The separators must match exactly: ASCII ", " between the first values, but a full-width
        // "，" before "实际偏移".
        Matcher shortCodeObservation = Pattern.compile(
                "^数据库(.+?)时区地区标识与服务器不一致: 当前=(.*), 基线=(.*)，实际偏移=(.*)$")
                .matcher(warningText);
        if (shortCodeObservation.matches()) {
            String scope = formatDatabaseScopeName(shortCodeObservation.group(1));
            return "数据库时区地区标识与服务器基准不一致\n"
                    + "检查范围：" + scope
                    + "\n当前地区：" + shortCodeObservation.group(2)
                    + "\n服务器基准：" + shortCodeObservation.group(3)
                    + "\n实际偏移：" + shortCodeObservation.group(4);
        }

        Matcher invalidObservation = Pattern.compile(
                "^数据库(.+?)时区命名不合规: (.*), 原始值=(.*)$").matcher(warningText);
        if (invalidObservation.matches()) {
            String scope = formatDatabaseScopeName(invalidObservation.group(1));
            return "数据库时区名称不合法\n"
                    + "检查范围：" + scope
                    + "\n配置值：" + invalidObservation.group(3)
                    + "\n原因：" + cleanupTimezoneText(invalidObservation.group(2));
        }

        Matcher scopeObservation = Pattern.compile(
                "^数据库全局时区与会话时区实际偏移不一致: 全局=(.*), 会话=(.*)$").matcher(warningText);
        if (scopeObservation.matches()) {
            return "数据库全局与当前连接时区不一致\n"
                    + "全局实际偏移：" + scopeObservation.group(1)
                    + "\n当前连接实际偏移：" + scopeObservation.group(2);
        }
        return "";
    }

    /**
     * 格式化 "数据库XXX时区..." 格式的数据库时区问题（排除已被 formatDatabaseTimezoneObservation 处理的观测型消息）
     */
    private static String formatDatabaseTimezoneIssue(String warningText) {
        // From here on, any text starting with "数据库" gets a non-empty result, at worst its cleaned
        // wording.
        if (!warningText.startsWith("数据库")) {
            return "";
        }

        // The checks run in a fixed order, so a text containing both "为SYSTEM" and "非法" is
        // reported as the SYSTEM case.
        if (warningText.contains("为SYSTEM")) {
            return "数据库时区使用 SYSTEM，无法确认数据库服务器系统时区";
        }
        if (warningText.contains("获取为空")) {
            return "数据库时区获取为空";
        }
        if (warningText.contains("非法")) {
            String detail = detailAfterSeparator(warningText);
            return "数据库时区不合法" + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        if (warningText.contains("无法识别")) {
            String detail = detailAfterSeparator(warningText);
            return "数据库时区无法识别" + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        if (warningText.contains("检测异常")) {
            String detail = detailAfterSeparator(warningText);
            return "数据库时区检测异常" + (StrUtil.isBlank(detail) ? "" : "：" + cleanupTimezoneText(detail));
        }
        return cleanupTimezoneText(warningText);
    }

    /**
     * 格式化 "服务器时区..." 格式的服务器时区问题
     * 注意：已被 formatCurrentBaselineIssue 处理的"当前=...基线=..."消息不会到达此处
     */
    private static String formatServerTimezoneIssue(String warningText) {
        // Only these three phrases are recognised; anything else returns "", so the caller's final
        // cleanup step handles it.
        if (warningText.contains("检测到启用夏令时")) {
            String detail = detailAfterSeparator(warningText);
            return "服务器启用了夏令时(DST)"
                    + (StrUtil.isBlank(detail) ? "" : "\n当前：" + formatTimezoneValue(detail));
        }
        if (warningText.contains("服务器时区命名不合规")) {
            String detail = detailAfterSeparator(warningText);
            return "服务器时区命名不合规"
                    + (StrUtil.isBlank(detail) ? "" : "\n当前：" + cleanupTimezoneText(detail));
        }
        if (warningText.contains("服务器时区缩写含糊不清")) {
            String detail = detailAfterSeparator(warningText);
            return "服务器时区缩写不明确"
                    + (StrUtil.isBlank(detail) ? "" : "\n当前：" + cleanupTimezoneText(detail));
        }
        return "";
    }

    /**
     * 格式化配置项描述（"配置文件：xxx.properties\n配置项：xxx\n"）
     */
    private static String formatConfigPrefix(String configFileName, String configItem) {
        // This returns "" when both inputs are blank. Otherwise every line ends with a newline, so
        // callers can append the body directly.
        List<String> parts = new ArrayList<>();
        if (StrUtil.isNotBlank(configFileName)) {
            parts.add("配置文件：" + configFileName);
        }
        if (StrUtil.isNotBlank(configItem)) {
            parts.add("配置项：" + configItem);
        }
        if (CollUtil.isEmpty(parts)) {
            return "";
        }
        return CollUtil.join(parts, "\n") + "\n";
    }

    /**
     * 判断是否是配置文件时区相关消息
     */
    private static boolean isConfigTimezoneMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return false;
        }
        return message.contains("weaver.properties 中")
                || message.contains("weaver.time-zone")
                || message.contains("spring.jackson.time-zone")
                || message.contains("weaver.datasearch.serverTimezone")
                || message.contains("spring.datasource.url")
                || message.contains("serverTimezone 参数")
                || message.contains("配置读取失败")
                || message.contains("引用配置读取失败");
    }

    /**
     * 从消息中提取时区配置项名称
     */
    private static String extractTimezoneConfigItem(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        // Longer names come first and the first contained name wins, so a text holding
        // "spring.datasource.url.serverTimezone" is not reported as plain "spring.datasource.url".
        List<String> configItems = Arrays.asList(
                "spring.datasource.url.connectionTimeZone",
                "spring.datasource.url.serverTimezone",
                "commondb.spring.datasource.url",
                "spring.datasource.url",
                "weaver.datasearch.serverTimezone",
                "spring.jackson.time-zone",
                "weaver.time-zone",
                "spring.datasource.username",
                "spring.datasource.driver-class-name",
                "spring.datasource.driver",
                "commondb.spring.datasource.username",
                "commondb.spring.datasource.driver-class-name",
                "commondb.spring.datasource.driver");
        for (String configItem : configItems) {
            if (message.contains(configItem)) {
                return configItem;
            }
        }
        return "";
    }

    /**
     * 从消息中提取配置文件名
     */
    private static String extractConfigFileName(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        // This takes the first run of word characters, dots or hyphens that ends in ".properties".
        // For example, "weaver.properties 中缺少…" yields "weaver.properties".
        Pattern pattern = Pattern.compile("([\\w.-]+\\.properties)");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * The two locale families that a configured LANG and an available charset are compared by;
     * resolveLocaleFamily maps a name to one of them, and selectCharsetForFamily uses it to match
     * the configured LANG to an installed charset.
     */
    enum LocaleFamily {
        EN_US,
        ZH_CN
    }

    /**
     * Values parsed from a locale file, each kept as a processed form and a raw form; when the
     * configured locale is reported, langRaw is shown if it is non-blank and lang otherwise.
     */
    private static class LocaleConfig {
        String lang;
        String langRaw;
        LocaleFamily langFamily;
        String lcAll;
        String lcAllRaw;
        String language;
        String languageRaw;

        @Override
        public String toString() {
            return "LocaleConfig{" +
                    "lang='" + lang + '\'' +
                    ", langRaw='" + langRaw + '\'' +
                    ", langFamily=" + langFamily +
                    ", lcAll='" + lcAll + '\'' +
                    ", lcAllRaw='" + lcAllRaw + '\'' +
                    ", language='" + language + '\'' +
                    ", languageRaw='" + languageRaw + '\'' +
                    '}';
        }
    }

    /**
     * Kinds of command failure, each with a fixed ordering value from 0 (AGENT_UNREACHABLE) to 3
     * (UNKNOWN); execCmdSafe treats AGENT_UNREACHABLE on a non-master node as a closed channel
     * rather than as a reported issue.
     */
    private enum IssueCategory {
        AGENT_UNREACHABLE(0),
        PERMISSION_DENIED(1),
        COMMAND_ERROR(2),
        UNKNOWN(3);

        private final int priority;

        IssueCategory(int priority) {
            this.priority = priority;
        }

        int priority() {
            return priority;
        }
    }

    /**
     * Holds the outcome of one charset detection pass; the getters return the live collections, so
     * callers read and may change the same map and list. When a map value is non-empty it is used
     * as the charset name instead of its key.
     */
    private static final class CharsetDetectionResult {
        private final Map<String, String> availableCharsets = new HashMap<>();
        private final List<CommandExecutionIssue> issues = new ArrayList<>();

        Map<String, String> getAvailableCharsets() {
            return availableCharsets;
        }

        List<CommandExecutionIssue> getIssues() {
            return issues;
        }

        /**
         * Drops null issues and issues with a blank detail, and keeps only one issue per pair of
         * category and detail; the linear scan keeps the insertion order of the first occurrence.
         */
        void addIssue(CommandExecutionIssue issue) {
            if (issue == null || StrUtil.isBlank(issue.getDetail())) {
                return;
            }
            for (CommandExecutionIssue existing : issues) {
                if (existing.getCategory() == issue.getCategory()
                        && StrUtil.equals(existing.getDetail(), issue.getDetail())) {
                    return;
                }
            }
            issues.add(issue);
        }
    }

    /**
     * Normalises one timezone value. For example, "+08：00," loses its trailing comma and has the
     * full-width colon between digits turned into ":", giving "+08:00". A value that matches the
     * Region/City shape after the "src=" tokens are removed goes to canonicalRegionId, and any
     * casing of "utc" becomes "UTC".
     */
    private static String formatTimezoneValue(String value) {
        if (StrUtil.isBlank(value)) {
            return "";
        }
        String result = stripTrailingSeparators(value);
        result = result.replaceAll("(?<=\\d)：(?=\\d)", ":");
        result = result.replaceAll("\\s*src=[^\\s，,]+", "");
        result = result.trim();
        if (result.matches("(?i)^[a-z_]+/[a-z0-9_+\\-]+(?:/[a-z0-9_+\\-]+)?$")) {
            return canonicalRegionId(result);
        }
        if ("utc".equalsIgnoreCase(result)) {
            return "UTC";
        }
        return result;
    }

    /**
     * Splits on ASCII or full-width commas and formats each "key=value" item. "db1=utc,
     * db2=+08：00" becomes "db1=UTC，db2=+08:00". An item with no '=', or with '=' as its first
     * character, is treated as free text and cleaned instead. Results are joined with a full-width
     * comma.
     */
    private static String formatDbHostTimezonePairs(String detail) {
        if (StrUtil.isBlank(detail)) {
            return "";
        }
        String[] pairs = detail.split("[,，]");
        List<String> formatted = new ArrayList<>();
        for (String pair : pairs) {
            String item = pair.trim();
            if (StrUtil.isBlank(item)) {
                continue;
            }
            int equalIndex = item.indexOf('=');
            if (equalIndex <= 0) {
                formatted.add(cleanupTimezoneText(item));
                continue;
            }
            formatted.add(item.substring(0, equalIndex).trim()
                    + "=" + formatTimezoneValue(item.substring(equalIndex + 1)));
        }
        return CollUtil.join(formatted, "，");
    }

    /**
     * Rewrites internal labels into the wording shown to users and removes "src=" tokens. ": " is
     * replaced first so that its space goes too. Any other colon turns full-width only when it has
     * no digit on either side, so clock values survive: "DB主机OS时区: +08:00" becomes
     * "数据库服务器时区：+08:00".
     */
    private static String cleanupTimezoneText(String message) {
        if (StrUtil.isBlank(message)) {
            return "";
        }
        String result = message.trim();
        result = result.replace("DB主机OS时区", "数据库服务器时区");
        result = result.replace("数据库会话时区", "数据库当前连接时区");
        result = result.replace("服务器时区与基线不一致", "服务器时区与基准时区不一致");
        result = result.replace("基线=", "服务器基准=");
        result = result.replace("基线偏移=", "服务器基准偏移=");
        result = result.replaceAll("\\s*src=[^\\s，,]+", "");
        result = result.replace(": ", "：");
        result = result.replaceAll("(?<!\\d):(?!\\d)", "：");
        result = result.replace(", ", "，");
        return result;
    }

    /**
     * Returns the trimmed text after the earliest ASCII or full-width colon, so "失败: timeout"
     * gives "timeout". A null message, a message with no colon, or a colon at the very end gives
     * "".
     */
    private static String detailAfterSeparator(String message) {
        int index = findFirstIndex(message, ":", "：");
        if (index >= 0 && index + 1 < message.length()) {
            return message.substring(index + 1).trim();
        }
        return "";
    }

    /**
     * Returns the smallest index at which any needle occurs, or -1 when none occurs or the inputs
     * are null; each needle must itself be non-null because indexOf is called on it.
     */
    private static int findFirstIndex(String value, String... needles) {
        if (value == null || needles == null) {
            return -1;
        }
        int result = -1;
        for (String needle : needles) {
            int index = value.indexOf(needle);
            if (index >= 0 && (result < 0 || index < result)) {
                result = index;
            }
        }
        return result;
    }

    /**
     * Repeatedly trims and removes one trailing comma or colon in either width, so "UTC ,："
     * becomes "UTC ," and then "UTC"; null gives "".
     */
    private static String stripTrailingSeparators(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        while (result.endsWith(",")
                || result.endsWith("，")
                || result.endsWith(":")
                || result.endsWith("：")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    /**
     * Appends shell code that saves $? from the wrapped command (for a pipeline, its last stage).
     * Only when that value is non-zero does it print "__TIMEZONE_CMD_FAILED__:" followed by the
     * code, for example "__TIMEZONE_CMD_FAILED__:127". filterTimezoneCommandOutput depends on this
     * exact prefix.
     */
    private static String captureTimezoneCommandExitCode(String cmd) {
        return cmd + "; _timezone_cmd_code=$?; if [ $_timezone_cmd_code -ne 0 ]; then echo \""
                + "__TIMEZONE_CMD_FAILED__:" + "\"$_timezone_cmd_code; fi";
    }

    /**
     * Never throws: a skipped or failed command yields an empty list. The master runs the command
     * through CommandUtil, and any other node uses executeRemoteCommand. Output always passes
     * through filterTimezoneCommandOutput, so callers see only real output lines, and exit-code
     * failures appear in issues.
     */
    private static List<String> execCmdSafe(boolean isMaster, String ip, String cmd,
                                            List<String> issues, String detectItem,
                                            TimeZoneInfo info) {
        // Only a non-master node with a non-null info already flagged as having no command channel
        // is skipped; the master always runs.
        if (shouldSkipTimezoneCommand(isMaster, info != null && info.commandChannelUnavailable)) {
            return new ArrayList<>();
        }
        try {
            if (isMaster) {
                return filterTimezoneCommandOutput(CommandUtil.execSystemCommand(cmd, true), issues, detectItem);
            } else {
                return filterTimezoneCommandOutput(executeRemoteCommand(cmd, ip, TIMEZONE_COMMAND_SOCKET_TIMEOUT_MS, TIMEZONE_COMMAND_CONNECT_TIMEOUT_MS), issues, detectItem);
            }
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            // An unreachable agent on a non-master node is not added to issues; it flags info so
            // that later calls sharing it return at once, and it is only logged.
            if (!isMaster && category == IssueCategory.AGENT_UNREACHABLE) {
                if (info != null) {
                    info.markCommandChannelUnavailable(detail);
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + ", item=" + StrUtil.emptyToDefault(detectItem, "")
                        + ", cmd=" + cmd
                        + ", commandChannelUnavailable=" + StrUtil.emptyToDefault(detail, "未知错误"));
                return new ArrayList<>();
            }
            // Other failures are reported as "<item>失败: <detail>", defaulting the item to "时区命令"
            // and the detail to "未知错误"; addIssue drops exact duplicates.
            String issue = StrUtil.emptyToDefault(detectItem, "时区命令")
                    + "失败: " + StrUtil.emptyToDefault(detail, "未知错误");
            addIssue(issues, issue);
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                    + ", item=" + StrUtil.emptyToDefault(detectItem, "")
                    + ", cmd=" + cmd
                    + ", failed=" + StrUtil.emptyToDefault(detail, "未知错误"));
            return new ArrayList<>();
        }
    }

    private static boolean shouldSkipTimezoneCommand(boolean isMaster, boolean commandChannelUnavailable) {
        return !isMaster && commandChannelUnavailable;
    }

    /**
     * A null or empty input is returned unchanged, so null stays null. Marker lines become an
     * issue such as "时区命令失败: 命令退出码=127" and are removed. All other lines, null ones included, are
     * kept untrimmed in their original order.
     */
    private static List<String> filterTimezoneCommandOutput(List<String> lines,
                                                            List<String> issues,
                                                            String detectItem) {
        if (CollUtil.isEmpty(lines)) {
            return lines;
        }
        List<String> filtered = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.startsWith("__TIMEZONE_CMD_FAILED__:")) {
                String code = trimmed.substring("__TIMEZONE_CMD_FAILED__:".length()).trim();
                addIssue(issues, StrUtil.emptyToDefault(detectItem, "时区命令") + "失败: 命令退出码=" + StrUtil.emptyToDefault(code, "未知"));
                continue;
            }
            filtered.add(line);
        }
        return filtered;
    }

    /**
     * Ignores a null list or a blank issue, and adds a string only if an equal one is not already
     * present, so repeated failures are reported once.
     */
    private static void addIssue(List<String> issues, String issue) {
        if (issues == null || StrUtil.isBlank(issue)) {
            return;
        }
        if (!issues.contains(issue)) {
            issues.add(issue);
        }
    }

    /**
     * Walks every normal machine, checking the master locally and other nodes remotely; the check
     * methods append their findings to the shared result list. An exception on one machine becomes
     * that machine's "检测<tool>失败" entry, and the loop goes on to the rest.
     */
    private static List<ServerDetInfo> detectSystemToolInstallation(List<String> cmdList, String toolName, String errorMsg) {
        // 获取所有监控节点
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();

        // 检测结果列表
        List<ServerDetInfo> serverDetInfos = new ArrayList<>();

        for (MachineInfo machineInfo : machineInfos) {
            String ip = machineInfo.getIp();
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());

            try {
                if (isMaster) {
                    // 主节点：本地命令检测
                    checkLocalToolInstallation(cmdList, toolName, errorMsg, ip, serverDetInfos);
                } else {
                    // 从节点：远程检测
                    checkRemoteToolInstallation(cmdList, toolName, errorMsg, ip, serverDetInfos);
                }
            } catch (Exception e) {
                // 检测过程中出错，将错误信息加入结果
                serverDetInfos.add(ServerDetInfo.builder()
                        .ip(ip)
                        .msg(String.format("检测%s失败: %s", toolName, e.getMessage()))
                        .build());
            }
        }

        return serverDetInfos;
    }

    /**
     * Returns one line per machine with problems, so an empty list means no problems or a skipped
     * check. The setting value "1" turns the check off, and an empty setting counts as "0". The
     * Windows test looks at the OS this code runs on, so a Windows host skips remote machines as
     * well.
     */
    public static List<String> detectServerEncoding() {
        String closeServerEncodingCheck = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "closeServerEncodingCheck"), "0");
        if ("1".equals(closeServerEncodingCheck)) {
            LoggerUtil.writeInfoLog("关闭编码检测");
            return new ArrayList<>();
        }

        // windows系统不检测
        if (SystemUtil.getOsInfo().isWindows()) {
            LoggerUtil.writeInfoLog("检测到Windows系统，跳过编码检测");
            return new ArrayList<>();
        }

        // 定义期望的编码列表（带.UTF-8格式和不带.UTF-8格式）
        List<String> priorityCharsetList = CollUtil.newArrayList("en_US.UTF-8", "en_US.utf8", "zh_CN.UTF-8", "zh_CN.utf8");
        // The priority list is ordered en_US before zh_CN, and UTF-8 before utf8, within each
        // family; selectCharsetForFamily and findBestCharset walk it in this order.
        List<String> cmdList = CollUtil.newArrayList(
                "locale -a | grep -i utf",      // 先过滤所有UTF-8相关字符集（不区分大小写）
                "locale -a | grep zh_CN",       // 再过滤中文字符集
                "locale -a | grep en_US"        // 再过滤英文字符集
        );
        // 存储返回的错误信息
        List<String> errorInfos = new ArrayList<>();

        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        if (CollUtil.isEmpty(machineInfos)) {
            LoggerUtil.writeInfoLog("未找到可用的机器进行编码检测");
            return Collections.singletonList("未找到可用的机器进行编码检测");
        }

        for (MachineInfo machineInfo : machineInfos) {
            // A machine without an ip or id cannot be addressed, so a generic message is recorded
            // and the machine is skipped.
            if (StrUtil.isEmpty(machineInfo.getIp()) || StrUtil.isEmpty(machineInfo.getId())) {
                errorInfos.add("MachineInfo 信息不完整");
                continue;
            }

            boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();

            try {
                // 处理服务器开启字符集检测
                processServer(machineId, ip, cmdList, errorInfos, priorityCharsetList, isMaster);
            } catch (Exception e) {
                // One machine's failure is recorded with its ip and logged, and the loop continues
                // with the next machine.
                errorInfos.add(ip + " 编码检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "编码检测失败：" + ip);
            }
        }

        // 返回错误信息列表
        return errorInfos;
    }

    /**
     * 处理服务器开启字符集检测
     */
    private static void processServer(String machineId, String ip, List<String> cmdList, 
                                      List<String> errorInfos, List<String> priorityCharsetList, 
                                      boolean isMaster) {
        // Messages from the permission context come first, followed by the charset result and then
        // any summary of command issues, all joined into one line for this ip.
        LoggerUtil.writeInfoLog(String.format("LocaleCheck: 开始检测主机 %s (isMaster=%s)", ip, String.valueOf(isMaster)));

        CharsetDetectionResult detectionResult = detectAvailableCharsetsWithOriginalFormat(cmdList, isMaster, ip);
        Map<String, String> availableCharsets = detectionResult.getAvailableCharsets();
        List<String> machineMessages = new ArrayList<>();
        LocalePermissionContext permissionContext = collectLocalePermissionContext(machineId, isMaster);
        if (permissionContext != null) {
            machineMessages.addAll(permissionContext.getMessages());
        }

        // A non-empty map means at least one candidate charset was found; a configured LANG family
        // is then preferred over the generic best match.
        if (CollUtil.isNotEmpty(availableCharsets)) {
            ConfiguredLocaleInfo configuredLocale = detectConfiguredLocaleInfo(machineId, permissionContext);
            LocaleFamily configuredFamily = configuredLocale == null ? null : configuredLocale.family;
            String configuredFamilyCharset = selectCharsetForFamily(configuredFamily, availableCharsets, priorityCharsetList);
            // A configured family without a matching installed charset produces an install
            // message, and no locale file fix is attempted.
            if (configuredFamily != null && StrUtil.isBlank(configuredFamilyCharset)) {
                String displayLang = configuredLocale == null ? "" : StrUtil.emptyToDefault(configuredLocale.displayLang, "");
                if (StrUtil.isBlank(displayLang)) {
                    displayLang = configuredFamily.name();
                }
                machineMessages.add("系统未检测到与当前 LANG 匹配的UTF-8字符集（当前 LANG=" + displayLang + "），请安装对应字符集");
            } else {
                // With no configured family, findBestCharset picks a key from the priority list,
                // and the map value is used instead of that key when it is non-empty.
                String targetCharset;
                if (StrUtil.isNotBlank(configuredFamilyCharset)) {
                    targetCharset = configuredFamilyCharset;
                } else {
                    // 查找最佳的匹配字符集
                    String bestCharsetKey = findBestCharset(availableCharsets.keySet(), priorityCharsetList);
                    targetCharset = StrUtil.isBlank(bestCharsetKey)
                            ? null
                            : StrUtil.emptyToDefault(availableCharsets.get(bestCharsetKey), bestCharsetKey);
                }

                if (StrUtil.isBlank(targetCharset)) {
                    machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
                } else {
                    String fixResult = detectAndFixLocaleFiles(targetCharset, ip, machineId, permissionContext);
                    if (StrUtil.isNotEmpty(fixResult)) {
                        machineMessages.add(fixResult);
                    }
                }
            }
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            }
        } else {
            // When no charsets were found, the issue summary takes the place of the
            // missing-charset message, because failed commands can also leave the map empty.
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            } else {
                machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
            }
        }

        if (CollUtil.isNotEmpty(machineMessages)) {
            errorInfos.add(ip + " " + String.join("；", machineMessages));
        }
    }

    /**
     * Tries /etc/locale.conf first and then /etc/default/locale, returning the first result that
     * has a family. If neither has one, it returns whichever file produced info, preferring
     * locale.conf, so the path is kept while family stays null. It returns null when machineId is
     * blank or neither file exists.
     */
    private static ConfiguredLocaleInfo detectConfiguredLocaleInfo(String machineId,
                                                                   LocalePermissionContext permissionContext) {
        if (StrUtil.isBlank(machineId)) {
            return null;
        }
        String localeConfPath = "/etc/locale.conf";
        String defaultLocalePath = "/etc/default/locale";
        ConfiguredLocaleInfo fromLocaleConf = detectConfiguredLocaleInfoFromFile(localeConfPath, machineId, permissionContext, true);
        if (fromLocaleConf != null && fromLocaleConf.family != null) {
            return fromLocaleConf;
        }
        ConfiguredLocaleInfo fromDefaultLocale = detectConfiguredLocaleInfoFromFile(defaultLocalePath, machineId, permissionContext, false);
        if (fromDefaultLocale != null && fromDefaultLocale.family != null) {
            return fromDefaultLocale;
        }
        return fromLocaleConf != null ? fromLocaleConf : fromDefaultLocale;
    }

    /**
     * Returns null only when the file does not exist. An unreadable, blank or unparsable file, or
     * an exception, gives info with a null family and this path, so callers can tell an existing
     * file from an absent one. isLocaleConf selects which parser reads the content.
     */
    private static ConfiguredLocaleInfo detectConfiguredLocaleInfoFromFile(String path,
                                                                           String machineId,
                                                                           LocalePermissionContext permissionContext,
                                                                           boolean isLocaleConf) {
        try {
            boolean exists = existsLocaleFile(path, machineId, permissionContext);
            if (!exists) {
                return null;
            }
            if (permissionContext != null && !permissionContext.canRead(path)) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            String content = readLocaleFile(path, machineId, permissionContext);
            if (StrUtil.isBlank(content)) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            LocaleConfig config = isLocaleConf ? parseLocaleConfFile(content) : parseDefaultLocaleFile(content);
            if (config == null) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
            return new ConfiguredLocaleInfo(config.langFamily, path, displayLang);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("LocaleCheck: 读取 %s 失败: %s", path, sanitizeDetail(e.getMessage())));
            return new ConfiguredLocaleInfo(null, path, null);
        }
    }

    /**
     * Picks an installed charset of the given family. For example, with family ZH_CN and only
     * "zh_CN.utf8" available, the en_US entries are skipped, "zh_CN.UTF-8" is absent, and
     * "zh_CN.utf8" matches. Names outside the priority list are tried afterwards in map iteration
     * order. A null family or an empty map gives null.
     */
    private static String selectCharsetForFamily(LocaleFamily family,
                                                 Map<String, String> availableCharsets,
                                                 List<String> priorityCharsetList) {
        if (family == null || CollUtil.isEmpty(availableCharsets)) {
            return null;
        }
        if (CollUtil.isEmpty(priorityCharsetList)) {
            for (Map.Entry<String, String> entry : availableCharsets.entrySet()) {
                if (family == resolveLocaleFamily(entry.getKey())) {
                    return StrUtil.emptyToDefault(entry.getValue(), entry.getKey());
                }
            }
            return null;
        }
        for (String key : priorityCharsetList) {
            if (family != resolveLocaleFamily(key)) {
                continue;
            }
            if (availableCharsets.containsKey(key)) {
                return StrUtil.emptyToDefault(availableCharsets.get(key), key);
            }
        }
        for (Map.Entry<String, String> entry : availableCharsets.entrySet()) {
            if (family == resolveLocaleFamily(entry.getKey())) {
                return StrUtil.emptyToDefault(entry.getValue(), entry.getKey());
            }
        }
        return null;
    }

    /**
     * Outcome of reading one locale file: a null family means no usable LANG was found, sourcePath
     * names the file read, and displayLang is the text shown in the missing-charset message.
     */
    private static final class ConfiguredLocaleInfo {
        final LocaleFamily family;
        final String sourcePath;
        final String displayLang;

        private ConfiguredLocaleInfo(LocaleFamily family, String sourcePath, String displayLang) {
            this.family = family;
            this.sourcePath = sourcePath;
            this.displayLang = displayLang;
        }

    }

    /**
     * One parsed KEY=value line; the key is upper-cased, and the family is derived from the
     * normalized value.
     */
    private static final class LocaleKeyValue {
        String key;
        String rawValue;
        String normalizedValue;
        LocaleFamily localeFamily;
    }

    /**
     * MATCH and SKIPPED mean no issue in summarizeLangCheckResults, while MISMATCH and UNAVAILABLE
     * both produce a message.
     */
    private enum LangCheckState {
        MATCH,
        MISMATCH,
        UNAVAILABLE,
        SKIPPED
    }

    private static final class LangCheckResult {
        final LangCheckState state;
        final boolean hasReadableLang;
        final List<String> messages;

        private LangCheckResult(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            this.state = state;
            this.hasReadableLang = hasReadableLang;
            this.messages = messages;
        }

        /**
         * Replaces null messages with an empty list, so readers of messages never see null.
         */
        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            return new LangCheckResult(state, hasReadableLang, messages == null ? Collections.emptyList() : messages);
        }

        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
    }

    /**
     * Returns "" when both files are absent, when everything matches, or when rewrites succeeded
     * and the recheck passes; otherwise it returns a message, and it never throws. An empty
     * actualCharset is rejected before any remote access.
     */
    private static String detectAndFixLocaleFiles(String actualCharset, String ip, String machineId,
                                                  LocalePermissionContext permissionContext) {
        if (StrUtil.isEmpty(actualCharset)) return "无效的字符集配置";
        String localeConfPath = "/etc/locale.conf";
        String defaultLocalePath = "/etc/default/locale";

        try {
            boolean localeConfExists = existsLocaleFile(localeConfPath, machineId, permissionContext);
            boolean defaultLocaleExists = existsLocaleFile(defaultLocalePath, machineId, permissionContext);

            // With neither file present, nothing is checked or created; the skip is only logged.
            if (!localeConfExists && !defaultLocaleExists) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 未发现 %s 或 %s，检测已跳过",
                        ip, localeConfPath, defaultLocalePath));
                return "";
            }

            logMissingLocaleFile(localeConfExists, localeConfPath, ip);
            logMissingLocaleFile(defaultLocaleExists, defaultLocalePath, ip);

            // A file that exists but cannot be read yields null content, which parses to a null
            // config, so it is judged invalid below and a write is attempted.
            LocaleConfig localeConfConfig = localeConfExists
                    ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
            LocaleConfig defaultLocaleConfig = defaultLocaleExists
                    ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;

            boolean fixed = false;

            // actualCharset is written verbatim into the new content. When it resolves to no
            // family, isValidCharsetConfig is false for every config, so each existing file is
            // rewritten on every run.
            if (localeConfExists && !isValidCharsetConfig(localeConfConfig, actualCharset)) {
                String content = generateLocaleConfContent(actualCharset);
                // A refused or failed write leaves fixed false; the mismatch then surfaces from
                // the validation step, with a write hint attached.
                if (writeLocaleFile(localeConfPath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, localeConfPath));
                    localeConfConfig = parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext));
                    fixed = true;
                }
            }

            if (defaultLocaleExists && !isValidCharsetConfig(defaultLocaleConfig, actualCharset)) {
                String content = generateDefaultLocaleContent(actualCharset);
                if (writeLocaleFile(defaultLocalePath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, defaultLocalePath));
                    defaultLocaleConfig = parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext));
                    fixed = true;
                }
            }

            // Validation rereads both files from the machine instead of reusing the configs above,
            // so the result reflects what was actually written.
            String validationMessage = validateLocaleLangConfig(actualCharset, localeConfPath, defaultLocalePath, machineId, permissionContext);
            if (StrUtil.isNotBlank(validationMessage)) {
                return validationMessage;
            }

            if (fixed) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 编码配置已同步为 %s", ip, actualCharset));
            }
            return "";
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            String errorMsg = String.format("编码配置修复失败：%s", StrUtil.isNotBlank(detail) ? detail : "未知错误");
            LoggerUtil.writeErrorLog(e, errorMsg);
            return errorMsg;
        }
    }

    /**
     * A cached permission result for the path takes precedence; the remote existence check is used
     * only without a context or when the path has no entry.
     */
    private static boolean existsLocaleFile(String path, String machineId, LocalePermissionContext context) {
        if (context != null) {
            RemoteFileUtil.FileAccessCheckResult result = context.get(path);
            if (result != null) {
                return result.isExists();
            }
        }
        return RemoteFileUtil.existsForMachineId(path, machineId);
    }

    /**
     * Returns null without a remote call when the context denies read; with no context, the read
     * is always attempted.
     */
    private static String readLocaleFile(String path, String machineId, LocalePermissionContext context) {
        if (context != null && !context.canRead(path)) {
            return null;
        }
        return RemoteFileUtil.read(path, machineId);
    }

    /**
     * Returns false without writing when the context denies write; otherwise the remote write
     * reports success.
     */
    private static boolean writeLocaleFile(String path, String content, String machineId, LocalePermissionContext context) {
        if (context != null && !context.canWrite(path)) {
            return false;
        }
        return RemoteFileUtil.writeToFilePreservePermissions(path, content, machineId);
    }

    private static void logMissingLocaleFile(boolean exists, String path, String ip) {
        if (exists) {
            return;
        }
        LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s %s 不存在，已跳过", ip, path));
    }

    /**
     * Runs the same existence, read and parse steps as the driver, then classifies each file
     * independently.
     */
    private static String validateLocaleLangConfig(String actualCharset, String localeConfPath, String defaultLocalePath,
                                                   String machineId, LocalePermissionContext permissionContext) {
        boolean localeConfExists = existsLocaleFile(localeConfPath, machineId, permissionContext);
        boolean defaultLocaleExists = existsLocaleFile(defaultLocalePath, machineId, permissionContext);

        LocaleConfig localeConfConfig = localeConfExists
                ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
        LocaleConfig defaultLocaleConfig = defaultLocaleExists
                ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;

        LangCheckResult localeConfResult = evaluateLangConfig(localeConfPath, localeConfExists, localeConfConfig, actualCharset, permissionContext);
        LangCheckResult defaultLocaleResult = evaluateLangConfig(defaultLocalePath, defaultLocaleExists, defaultLocaleConfig, actualCharset, permissionContext);

        return summarizeLangCheckResults(actualCharset, localeConfResult, defaultLocaleResult);
    }

    /**
     * Builds summary plus details, joined with "；". For example, locale.conf MISMATCH and
     * default/locale UNAVAILABLE give "LANG 未配置为 X" followed by both file messages. MISMATCH takes
     * precedence over UNAVAILABLE for the summary line.
     */
    private static String summarizeLangCheckResults(String actualCharset,
                                                    LangCheckResult localeConfResult,
                                                    LangCheckResult defaultLocaleResult) {
        boolean localeIssue = localeConfResult != null
                && localeConfResult.state != LangCheckState.MATCH
                && localeConfResult.state != LangCheckState.SKIPPED;
        boolean defaultIssue = defaultLocaleResult != null
                && defaultLocaleResult.state != LangCheckState.MATCH
                && defaultLocaleResult.state != LangCheckState.SKIPPED;
        if (!localeIssue && !defaultIssue) {
            return "";
        }

        List<String> details = new ArrayList<>();
        if (localeIssue && CollUtil.isNotEmpty(localeConfResult.messages)) {
            details.addAll(localeConfResult.messages);
        }
        if (defaultIssue && CollUtil.isNotEmpty(defaultLocaleResult.messages)) {
            details.addAll(defaultLocaleResult.messages);
        }

        boolean mismatch = (localeIssue && localeConfResult.state == LangCheckState.MISMATCH)
                || (defaultIssue && defaultLocaleResult.state == LangCheckState.MISMATCH);
        boolean unavailable = (localeIssue && localeConfResult.state == LangCheckState.UNAVAILABLE)
                || (defaultIssue && defaultLocaleResult.state == LangCheckState.UNAVAILABLE);

        String summary;
        if (mismatch) {
            summary = "LANG 未配置为 " + actualCharset;
        } else if (unavailable) {
            summary = "无法验证 LANG 是否为 " + actualCharset;
        } else {
            summary = "LANG 校验未通过";
        }

        // Reached when the issue results carry no messages; evaluateLangConfig always attaches
        // one, so this is for results built elsewhere.
        if (details.isEmpty()) {
            return summary;
        }

        // The summary is placed first, and blank entries are dropped before joining.
        details.add(0, summary);
        return details.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .collect(Collectors.joining("；"));
    }

    /**
     * Adds the context's specific write-issue text, or a generic permission note, only when the
     * context says the path cannot be written.
     */
    private static String appendWriteHint(String base, String path, LocalePermissionContext permissionContext) {
        if (permissionContext != null && !permissionContext.canWrite(path)) {
            String writeIssue = permissionContext.getWriteIssueMessage(path);
            if (StrUtil.isNotBlank(writeIssue)) {
                return base + "；" + writeIssue;
            }
            return base + "；无法写入（权限不足）";
        }
        return base;
    }

    /**
     * Order matters: absence gives SKIPPED, then a denied read or an unparsable file gives
     * UNAVAILABLE, then an empty LANG or a family mismatch gives MISMATCH. hasReadableLang is true
     * only when a non-empty normalized LANG was found.
     */
    private static LangCheckResult evaluateLangConfig(String path, boolean exists, LocaleConfig config,
                                                      String actualCharset, LocalePermissionContext permissionContext) {
        if (!exists) {
            return LangCheckResult.skipped();
        }
        boolean canRead = permissionContext == null || permissionContext.canRead(path);
        if (!canRead) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false,
                    Collections.singletonList(path + " 无法读取"));
        }
        if (config == null) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false,
                    Collections.singletonList(path + " 内容解析失败"));
        }
        // An empty normalized value counts as unset. For example, LANG="" normalizes to "" while
        // its raw form is the two quote characters, so the message shows it as an invalid value
        // instead of saying LANG is unset.
        String langValue = StrUtil.emptyToNull(config.lang);
        String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
        if (langValue == null) {
            String message;
            if (StrUtil.isNotBlank(displayLang)) {
                message = path + " 当前 LANG=" + displayLang + "（无效值）";
            } else {
                message = path + " 未设置 LANG";
            }
            message += "（目标 " + actualCharset + "）";
            message = appendWriteHint(message, path, permissionContext);
            return LangCheckResult.of(LangCheckState.MISMATCH, false, Collections.singletonList(message));
        }
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        LocaleFamily configFamily = config.langFamily;
        // A null family on either side never matches, so a LANG such as "C.UTF-8" or
        // "zh_CN.GB18030" is always a mismatch.
        if (actualFamily != null && configFamily != null && actualFamily == configFamily) {
            return LangCheckResult.of(LangCheckState.MATCH, true, Collections.emptyList());
        }
        String message = path + " 当前 LANG=" + StrUtil.nullToEmpty(displayLang) + "（目标 " + actualCharset + "）";
        message = appendWriteHint(message, path, permissionContext);
        return LangCheckResult.of(LangCheckState.MISMATCH, true, Collections.singletonList(message));
    }

    /**
     * Maps a permission check outcome to a readable message, or null when there is no issue.
     * NOT_FOUND names the parent directory instead of the file.
     */
    private static String buildPermissionMessage(String path, RemoteFileUtil.FileAccessCheckResult result) {
        if (result == null || result.getIssueType() == null || !result.hasIssue()) {
            return null;
        }
        String detail = StrUtil.emptyToDefault(result.getDetail(), "");
        switch (result.getIssueType()) {
            case NO_READ:
                return String.format("无法读取 %s%s", path, formatPermissionDetail("权限不足", detail));
            case NO_WRITE:
                return String.format("无法写入 %s%s", path, formatPermissionDetail("权限不足", detail));
            case NO_PARENT_WRITE:
                return String.format("无法在 %s 创建 %s%s", resolveParentPath(path), path,
                        formatPermissionDetail("缺少写权限", detail));
            case NOT_FOUND:
                return String.format("目录 %s 不存在", resolveParentPath(path));
            case AGENT_ERROR:
                return String.format("%s 权限检测失败%s", path, formatPermissionDetail("未知原因", detail));
            case UNKNOWN:
                return String.format("%s 权限检测未知异常%s", path, formatPermissionDetail("未知原因", detail));
            default:
                return null;
        }
    }

    /**
     * Wraps the detail, or the fallback when the detail is blank, in full-width parentheses, for
     * example "（权限不足）". It returns "" only if both are blank.
     */
    private static String formatPermissionDetail(String fallback, String detail) {
        String content = StrUtil.isNotBlank(detail) ? detail : fallback;
        if (StrUtil.isBlank(content)) {
            return "";
        }
        return "（" + content + "）";
    }

    /**
     * "/etc/locale.conf" gives "/etc"; a path without a parent, or one Paths.get rejects, comes
     * back unchanged.
     */
    private static String resolveParentPath(String path) {
        try {
            Path parent = Paths.get(path).getParent();
            return parent != null ? parent.toString() : path;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Runs one remote access check per locale file up front, so the later exists, read and write
     * calls use cached results. Without a machineId it returns null, and every helper then falls
     * back to direct RemoteFileUtil calls.
     */
    private static LocalePermissionContext collectLocalePermissionContext(String machineId, boolean isMaster) {
        if (StrUtil.isEmpty(machineId)) return null;

        final LocalePermissionContext context = new LocalePermissionContext();
        context.add("/etc/locale.conf", RemoteFileUtil.checkFileReadWriteAccess("/etc/locale.conf", machineId));
        context.add("/etc/default/locale", RemoteFileUtil.checkFileReadWriteAccess("/etc/default/locale", machineId));
        return context;
    }

    /**
     * Returns null for null or empty content; otherwise it returns a config whose fields stay null
     * for missing keys. Lines split on "\n", and trim removes any trailing "\r". When a key
     * repeats, the last occurrence wins, and keys other than LANG, LC_ALL and LANGUAGE are
     * ignored.
     */
    private static LocaleConfig parseLocaleConfFile(String content) {
        if (StrUtil.isEmpty(content)) return null;

        LocaleConfig config = new LocaleConfig();
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) continue;

            LocaleKeyValue keyValue = parseLocaleLine(line);
            if (keyValue != null) {
                if ("LANG".equals(keyValue.key)) {
                    config.lang = keyValue.normalizedValue;
                    config.langRaw = keyValue.rawValue;
                    config.langFamily = keyValue.localeFamily;
                } else if ("LC_ALL".equals(keyValue.key)) {
                    config.lcAll = keyValue.normalizedValue;
                    config.lcAllRaw = keyValue.rawValue;
                } else if ("LANGUAGE".equals(keyValue.key)) {
                    config.language = keyValue.normalizedValue;
                    config.languageRaw = keyValue.rawValue;
                }
            }
        }
        return config;
    }

    /**
     * Same parsing rules as parseLocaleConfFile; the quoted values this file usually holds are
     * unwrapped by normalizeLocaleValue.
     */
    private static LocaleConfig parseDefaultLocaleFile(String content) {
        if (StrUtil.isEmpty(content)) return null;

        LocaleConfig config = new LocaleConfig();
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) continue;

            LocaleKeyValue keyValue = parseLocaleLine(line);
            if (keyValue != null) {
                if ("LANG".equals(keyValue.key)) {
                    config.lang = keyValue.normalizedValue;
                    config.langRaw = keyValue.rawValue;
                    config.langFamily = keyValue.localeFamily;
                } else if ("LC_ALL".equals(keyValue.key)) {
                    config.lcAll = keyValue.normalizedValue;
                    config.lcAllRaw = keyValue.rawValue;
                } else if ("LANGUAGE".equals(keyValue.key)) {
                    config.language = keyValue.normalizedValue;
                    config.languageRaw = keyValue.rawValue;
                }
            }
        }
        return config;
    }

    /**
     * Splits at the first '=', so "lang = en_US.UTF-8 # note" gives key "LANG", raw value
     * "en_US.UTF-8", and normalized value "en_us.utf-8". Lines without '=' or with an empty key
     * yield null.
     */
    private static LocaleKeyValue parseLocaleLine(String line) {
        if (StrUtil.isBlank(line) || line.startsWith("#")) {
            return null;
        }
        int equalsIndex = line.indexOf('=');
        if (equalsIndex < 0) {
            return null;
        }
        String key = line.substring(0, equalsIndex).trim();
        if (StrUtil.isEmpty(key)) {
            return null;
        }
        String valuePart = line.substring(equalsIndex + 1);
        String sanitizedValue = stripInlineComment(valuePart);
        String trimmedValue = sanitizedValue == null ? "" : sanitizedValue.trim();

        LocaleKeyValue keyValue = new LocaleKeyValue();
        keyValue.key = key.toUpperCase();
        keyValue.rawValue = trimmedValue;
        keyValue.normalizedValue = normalizeLocaleValue(trimmedValue);
        keyValue.localeFamily = resolveLocaleFamily(keyValue.normalizedValue);

        return keyValue;
    }

    /**
     * Trims the value, removes one pair of matching outer quotes, deletes all inner whitespace,
     * and canonicalizes matching names. For example, "\"EN-us.UTF8\"" becomes "en_us.utf-8".
     * Non-matching values such as "zh_CN.GB18030" are returned with their case unchanged, and null
     * stays null.
     */
    static String normalizeLocaleValue(String value) {
        if (value == null) {
            return null;
        }
        String candidate = value.trim();
        if (candidate.isEmpty()) {
            return "";
        }

        if ((candidate.startsWith("\"") && candidate.endsWith("\"") && candidate.length() > 1)
                || (candidate.startsWith("'") && candidate.endsWith("'") && candidate.length() > 1)) {
            candidate = candidate.substring(1, candidate.length() - 1);
        }

        candidate = candidate.trim();
        if (candidate.isEmpty()) {
            return "";
        }

        candidate = candidate.replaceAll("\\s+", "");

        Matcher matcher = LOCALE_NAME_PATTERN.matcher(candidate);
        if (matcher.matches()) {
            String lang = matcher.group(1).toLowerCase(Locale.ROOT);
            String region = matcher.group(2).toLowerCase(Locale.ROOT);
            return lang + "_" + region + ".utf-8";
        }

        return candidate;
    }

    /**
     * Normalizes again, so raw or already normalized input gives the same result. Anything not
     * ending in ".utf-8" after normalization yields null, so "C.UTF-8" yields null despite its
     * suffix.
     */
    static LocaleFamily resolveLocaleFamily(String value) {
        if (StrUtil.isBlank(value)) {
            return null;
        }
        String normalized = normalizeLocaleValue(value);
        if (StrUtil.isBlank(normalized)) {
            return null;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".utf-8")) {
            return null;
        }
        if (lower.startsWith("en_us.")) {
            return LocaleFamily.EN_US;
        }
        if (lower.startsWith("zh_cn.")) {
            return LocaleFamily.ZH_CN;
        }
        return null;
    }

    // 去掉引号外 '#' 之后的行内注释
    private static String stripInlineComment(String value) {
        if (value == null) {
            return null;
        }
        // Quote state is tracked so that '#' inside quotes is kept. For example, `"en_US.UTF-8" #
        // default` becomes `"en_US.UTF-8"`, while `'a#b'` is returned whole.
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == '#' && !inSingle && !inDouble) {
                return value.substring(0, i).trim();
            }
        }
        return value.trim();
    }

    /**
     * Writes unquoted LANG and LC_ALL lines; the whole file is replaced, so any other settings in
     * it are dropped.
     */
    private static String generateLocaleConfContent(String actualCharset) {
        StringBuilder content = new StringBuilder();
        content.append("LANG=").append(actualCharset).append("\n");
        content.append("LC_ALL=").append(actualCharset).append("\n");
        return content.toString();
    }

    /**
     * Writes quoted LANG, LANGUAGE and LC_ALL lines, replacing the whole file; parsing strips the
     * quotes again, so a rewritten file reads back with the same family.
     */
    private static String generateDefaultLocaleContent(String actualCharset) {
        StringBuilder content = new StringBuilder();
        content.append("LANG=\"").append(actualCharset).append("\"\n");
        content.append("LANGUAGE=\"").append(actualCharset).append("\"\n");
        content.append("LC_ALL=\"").append(actualCharset).append("\"\n");
        return content.toString();
    }

    // ================ 辅助方法 ================
    private static boolean isValidCharsetConfig(LocaleConfig config, String actualCharset) {
        if (config == null || StrUtil.isBlank(config.lang)) {
            return false;
        }
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
        return config.langFamily != null && config.langFamily == actualFamily;
    }

    /**
     * Requires both configs to be present and both LANG families to equal the target family; a
     * null family never equals the non-null target family.
     */
    private static boolean isCharsetConsistent(LocaleConfig config1, LocaleConfig config2, String actualCharset) {
        if (config1 == null || config2 == null) {
            return false;
        }
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
        return config1.langFamily == actualFamily && config2.langFamily == actualFamily;
    }

    /**
     * env -u LOCPATH locale -a 输出案例：
     * C
     * C.UTF-8
     * en_US.utf8
     * POSIX
     * zh_CN.utf8
     * <p>
     * 解析可用的字符集
     *
     * @return 可用字符集及执行过程中发现的问题
     */
    private static CharsetDetectionResult detectAvailableCharsetsWithOriginalFormat(List<String> cmdList, boolean isMaster, String ip) {
        // Charsets and issues from every command go into this single result, so a failing command
        // does not discard what another command found.
        CharsetDetectionResult result = new CharsetDetectionResult();
        Map<String, String> availableCharsets = result.getAvailableCharsets();
        for (String cmd : cmdList) {
            // Each command runs with LOCPATH removed from its environment by env -u, so locale
            // looks up locale data in its default location; extractCommandName strips this same
            // prefix when issues are summarized.
            cmd = "env -u LOCPATH " + cmd;
            // isMaster selects local execution; otherwise the command goes to the agent at ip.
            // Neither path throws: a failure comes back as an outcome carrying an issue.
            CommandExecutionOutcome outcome = isMaster ? executeLocalCommand(cmd) : executeRemoteCommandWithCapture(cmd, ip);
            // Failure outcomes always carry an empty line list, so after the issue is recorded the
            // empty check below moves on to the next command.
            if (outcome.hasIssue()) {
                result.addIssue(outcome.getIssue());
            }
            List<String> lines = outcome.getLines();
            if (CollUtil.isEmpty(lines)) {
                continue;
            }
            for (String line : lines) {
                // Output lines may carry padding, so matching uses the trimmed form and blank
                // lines are dropped.
                String trimmedLine = line.trim();
                if (StrUtil.isEmpty(trimmedLine)) {
                    continue;
                }
                // Keyword checks use the lowercase copy, while trimmedLine keeps its original
                // case, so the stored name keeps the case that locale printed.
                String lowerLine = trimmedLine.toLowerCase();
                // Diagnostic lines such as locale or shell warnings become issues tagged with the
                // command and are never parsed as charsets, even when they mention a locale name.
                if (isErrorOrWarningLine(lowerLine)) {
                    CommandExecutionIssue issueFromOutput = CommandExecutionIssue.of(cmd, classifyIssueByMessage(trimmedLine), trimmedLine);
                    result.addIssue(issueFromOutput);
                    continue;
                }

                // 提取en_us.utf-8 字符集，存入 availableCharsets
                if (lowerLine.contains("en_us.utf-8")) {
                    // The four checks are independent, and the map key is a fixed spelling while
                    // the value is the name as printed. Example: line "en_US.UTF-8" passes this
                    // check and stores en_US.UTF-8 -> en_US.UTF-8; line "en_US.utf8" fails it but
                    // passes the next one and stores en_US.utf8 -> en_US.utf8.
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "en_us.utf-8");
                    if (extractedCharset != null) {
                        // A later line with the same spelling overwrites this entry, so across
                        // several commands the last match wins.
                        availableCharsets.put("en_US.UTF-8", extractedCharset);
                    }
                }
                // 提取en_us.utf8 字符集，存入 availableCharsets
                if (lowerLine.contains("en_us.utf8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "en_us.utf8");
                    if (extractedCharset != null) {
                        availableCharsets.put("en_US.utf8", extractedCharset);
                    }
                }

                // 提取zh_cn.utf-8 字符集，存入 availableCharsets
                if (lowerLine.contains("zh_cn.utf-8")) {
                    // The Chinese checks mirror the English ones: "zh_CN.UTF-8" lands under key
                    // zh_CN.UTF-8 and "zh_CN.utf8" under zh_CN.utf8.
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "zh_cn.utf-8");
                    if (extractedCharset != null) {
                        availableCharsets.put("zh_CN.UTF-8", extractedCharset);
                    }
                }
                // 提取zh_cn.utf8 字符集，存入 availableCharsets
                if (lowerLine.contains("zh_cn.utf8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "zh_cn.utf8");
                    if (extractedCharset != null) {
                        availableCharsets.put("zh_CN.utf8", extractedCharset);
                    }
                }
            }
        }
        // The map can be empty even when no issue was recorded, for example when the output lists
        // only C, C.UTF-8 and POSIX.
        return result;
    }


    /**
     * Expects an already lowercased line, since the keywords are lowercase and matched with
     * contains. Example: "locale: cannot set lc_ctype ..." matches on "locale:", while
     * "zh_cn.utf8" matches none of them.
     */
    private static boolean isErrorOrWarningLine(String lowerLine) {
        String[] errorKeywords = {
                "warning:", "error:", "cannot change locale", "cannot set lc_",
                "no such file or directory", "/bin/bash:", "locale:", "perl:",
                "failed to set locale"
        };

        for (String keyword : errorKeywords) {
            if (lowerLine.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the locale name as written in line when it equals targetPattern apart from case and
     * hyphens, otherwise null. Lines that contain '/' or ':' or are longer than 50 characters are
     * rejected first, because plain locale -a entries have neither.
     */
    private static String extractCharsetFromLine(String line, String targetPattern) {
        String lowerLine = line.toLowerCase();
        String lowerTarget = targetPattern.toLowerCase();

        // 检查这行是否确实是字符集列表行
        // 字符集列表行的特征：包含语言代码，但不包含文件路径、错误信息等
        if (line.contains("/") || line.contains(":") || line.length() > 50) {
            // 包含路径、错误信息或太长的行，不是正常的字符集列表
            return null;
        }

        // 如果行长度合理且包含我们要找的模式，尝试提取字符集名称
        String[] patterns = {
            "\\ben_US\\.utf-?8\\b",  // en_US.utf-8 或 en_US.utf8
            "\\ben_US\\.UTF-?8\\b",  // en_US.UTF-8 或 en_US.UTF8
            "\\bzh_CN\\.utf-?8\\b",  // zh_CN.utf-8 或 zh_CN.utf8
            "\\bzh_CN\\.UTF-?8\\b"   // zh_CN.UTF-8 或 zh_CN.UTF8
        };

        // The patterns are compiled case-insensitively, so together they accept any casing of an
        // en_US or zh_CN UTF-8 name, with or without the hyphen. A match is kept only if it equals
        // the target after lowercasing and dropping hyphens. Example: line "zh_CN.UTF-8" with
        // target zh_cn.utf8: patterns 1 and 2 find nothing, pattern 3 finds zh_CN.UTF-8, both
        // sides normalize to zh_cn.utf8, so zh_CN.UTF-8 is returned.
        for (String pattern : patterns) {
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = regex.matcher(line);  // 使用原始行进行匹配
            if (matcher.find()) {
                String found = matcher.group();
                // 标准化：去掉横线后比较
                String normalizedFound = found.toLowerCase().replace("-", "");
                String normalizedTarget = lowerTarget.replace("-", "");

                if (normalizedFound.equals(normalizedTarget)) {
                    return found;
                }
            }
        }

        // 如果正则表达式没匹配到，尝试更精确的匹配
        if (lowerLine.contains(lowerTarget)) {
            // 检查是否是独立的token（被空格或行尾包围）
            String[] parts = line.split("\\s+");
            // Fallback: a whitespace-separated token is returned only if it equals the target, or
            // the target without its hyphen, ignoring case; a longer token that merely contains
            // the target is not accepted.
            for (String part : parts) {
                String cleanPart = part.trim();
                if (cleanPart.toLowerCase().equals(lowerTarget) ||
                    cleanPart.toLowerCase().equals(lowerTarget.replace("-", ""))) {
                    return cleanPart;
                }
            }
        }

        // null tells the caller to store nothing for this spelling.
        return null;
    }

    /**
     * 根据优先级选择最佳字符集
     */
    private static String findBestCharset(Set<String> availableCharsetKeys, List<String> priorityCharsetList) {
        // Walks priorityCharsetList in order and returns the first entry found among the keys, or
        // null if none is present; entries must use the same spellings as the detection map keys.
        // Example: list [zh_CN.UTF-8, en_US.UTF-8] with keys {en_US.UTF-8, en_US.utf8} returns
        // en_US.UTF-8.
        for (String charset : priorityCharsetList) {
            if (availableCharsetKeys.contains(charset)) {
                return charset;
            }
        }
        return null;
    }

    /**
     * Collects file access results per path and turns their problems into messages. canRead and
     * canWrite answer from the stored results.
     */
    private static final class LocalePermissionContext {

        /**
         * Holds the last result per path; a second add for the same path replaces the first.
         */
        private final Map<String, RemoteFileUtil.FileAccessCheckResult> accessMap = new HashMap<>();
        private final List<String> immediateMessages = new ArrayList<>();
        private final Map<String, String> deferredWriteMessages = new HashMap<>();

        void add(String path, RemoteFileUtil.FileAccessCheckResult result) {
            // A null result is ignored entirely, so the path stays unknown and canRead and
            // canWrite keep answering true for it.
            if (result == null) {
                return;
            }
            accessMap.put(path, result);
            RemoteFileUtil.FileAccessIssueType issueType = result.getIssueType();
            // A result with no issue, null or NONE, is stored but produces no message.
            if (issueType == null || issueType == RemoteFileUtil.FileAccessIssueType.NONE) {
                return;
            }
            // A missing file is remembered, which makes canRead and canWrite false for it, but it
            // gets no message here.
            if (issueType == RemoteFileUtil.FileAccessIssueType.NOT_FOUND) {
                return;
            }
            String message = buildPermissionMessage(path, result);
            // If buildPermissionMessage yields blank text, the result stays stored but no message
            // is queued.
            if (StrUtil.isBlank(message)) {
                return;
            }
            // 写权限问题延后提示，其余问题立即提示
            if (issueType == RemoteFileUtil.FileAccessIssueType.NO_WRITE
                    || issueType == RemoteFileUtil.FileAccessIssueType.NO_PARENT_WRITE) {
                // Only the first write message for a path is kept, even if later adds replace the
                // stored result; getWriteIssueMessage returns it on request.
                deferredWriteMessages.putIfAbsent(path, message);
            } else {
                // Non-write messages are appended without deduplication, so adding the same
                // failing path twice lists its message twice.
                immediateMessages.add(message);
            }
        }

        RemoteFileUtil.FileAccessCheckResult get(String path) {
            return accessMap.get(path);
        }

        /**
         * A path never added, or a result with no issue type, counts as readable. NO_READ,
         * NOT_FOUND, AGENT_ERROR and UNKNOWN deny reading; every other type, including the
         * write-only problems, allows it.
         */
        boolean canRead(String path) {
            RemoteFileUtil.FileAccessCheckResult result = accessMap.get(path);
            if (result == null || result.getIssueType() == null) {
                return true;
            }
            switch (result.getIssueType()) {
                case NO_READ:
                case NOT_FOUND:
                case AGENT_ERROR:
                case UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Unknown paths count as writable. NO_WRITE, NO_PARENT_WRITE, NOT_FOUND, AGENT_ERROR and
         * UNKNOWN deny writing, while NO_READ alone still allows it.
         */
        boolean canWrite(String path) {
            RemoteFileUtil.FileAccessCheckResult result = accessMap.get(path);
            if (result == null || result.getIssueType() == null) {
                return true;
            }
            switch (result.getIssueType()) {
                case NO_WRITE:
                case NO_PARENT_WRITE:
                case NOT_FOUND:
                case AGENT_ERROR:
                case UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Returns the internal list itself, so later add calls also show up in a list already
         * handed out.
         */
        List<String> getMessages() {
            return immediateMessages;
        }

        /**
         * Returns null when the path had no write-type problem or was never added.
         */
        String getWriteIssueMessage(String path) {
            return deferredWriteMessages.get(path);
        }
    }

    /**
     * Throwing form of remote execution: posts the command to the agent's execSystemCommand
     * endpoint and returns the data array as strings. It raises RuntimeException on a blank
     * response or on a body without data, and unlike executeRemoteCommandWithCapture it never
     * reads the success flag.
     */
    private static List<String> executeRemoteCommand(String cmd, String ip, int socketTime, int connectTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        String resp = HttpClient.doPostSecurity("execSystemCommand",
                "e-monitor-robot-server", ip, params, socketTime, connectTime);
        if (StringUtils.isBlank(resp)) {
            throw new RuntimeException(ip + " 代理响应为空");
        }
        JSONObject result = JSON.parseObject(resp);
        if (result != null && result.getJSONArray("data") != null) {
            return result.getJSONArray("data").toJavaList(String.class);
        }
        // When the agent sent a message, it is appended to the exception text.
        String message = result == null ? "" : result.getString("message");
        throw new RuntimeException(ip + " 代理返回数据格式错误"
                + (StrUtil.isBlank(message) ? "" : ": " + message));
    }

    /**
     * Runs cmd on this machine through CommandUtil. Any exception becomes a failure outcome whose
     * category is taken from the exception message, and the failure is logged at info level.
     */
    private static CommandExecutionOutcome executeLocalCommand(String cmd) {
        try {
            return CommandExecutionOutcome.success(CommandUtil.execSystemCommand(cmd, true));
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(本地) %s: %s", cmd, detail));
            return CommandExecutionOutcome.failure(CommandExecutionIssue.of(cmd, category, detail));
        }
    }

    /**
     * Remote execution that never lets an exception escape: each failure becomes a logged failure
     * outcome with a category. Checks run in order: blank response, null JSON, success explicitly
     * false, missing data array. Only a response that passes all four yields its data lines.
     */
    private static CommandExecutionOutcome executeRemoteCommandWithCapture(String cmd, String ip) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        int socketTime = 889032704;
        int connectTime = 864000000;
        try {
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTime, connectTime);
            if (StringUtils.isBlank(resp)) {
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, "代理响应为空");
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            JSONObject result = JSON.parseObject(resp);
            if (result == null) {
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, "代理返回空JSON");
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            Boolean successFlag = result.getBoolean("success");
            // Only an explicit false counts as failure, and a body with no success field falls
            // through to the data check. The category comes from the agent's message, so for
            // example "Permission denied" yields PERMISSION_DENIED.
            if (successFlag != null && !successFlag) {
                String message = sanitizeDetail(result.getString("message"));
                IssueCategory category = classifyIssueByMessage(message);
                String summary = StrUtil.isNotBlank(message) ? message : "远程命令执行失败";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            // A missing data array is always classed as an agent problem, whatever the message
            // says.
            if (result.getJSONArray("data") == null) {
                String message = sanitizeDetail(result.getString("message"));
                String summary = StrUtil.isNotBlank(message) ? message : "代理返回数据格式错误";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            List<String> lines = result.getJSONArray("data").toJavaList(String.class);
            return CommandExecutionOutcome.success(lines);
        } catch (Exception e) {
            // Exceptions thrown while posting or parsing are classified by their message, so a
            // message containing "timed out" maps to AGENT_UNREACHABLE.
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            String summary = StrUtil.isNotBlank(detail) ? detail : "远程命令执行异常";
            CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
            LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
            return CommandExecutionOutcome.failure(issue);
        }
    }

    /**
     * Keyword groups are tried on the lowercased message in a fixed order (agent, then permission,
     * then command) and the first hit decides; a blank message is UNKNOWN. Example: "locale:
     * Cannot set LC_ALL: Permission denied" contains no agent keyword and hits "permission
     * denied", so the result is PERMISSION_DENIED even though "locale:" would also match the
     * command group.
     */
    private static IssueCategory classifyIssueByMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return IssueCategory.UNKNOWN;
        }
        String lower = message.toLowerCase();
        // "http" matches anywhere, so any message mentioning http, including a URL, is classed as
        // an agent problem.
        String[] agentKeywords = new String[]{"代理", "timeout", "time out", "timed out", "连接超时", "connection reset", "http"};
        for (String keyword : agentKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.AGENT_UNREACHABLE;
            }
        }
        String[] permissionKeywords = new String[]{"permission denied", "operation not permitted", "errno 13", "access denied", "权限不足", "权限不够"};
        for (String keyword : permissionKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.PERMISSION_DENIED;
            }
        }
        // "not found" also covers "command not found"; a message that matches no group is UNKNOWN.
        String[] commandKeywords = new String[]{"command not found", "locale:", "no such file", "not found", "找不到", "不存在"};
        for (String keyword : commandKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.COMMAND_ERROR;
            }
        }
        return IssueCategory.UNKNOWN;
    }

    /**
     * Picks an issue whose category has the smallest priority number, so any agent failure
     * outranks permission, command and unknown issues, and returns an empty string when there are
     * no issues. Example: issues [COMMAND_ERROR, PERMISSION_DENIED] produce the permission
     * message, naming the command of the second issue.
     */
    private static String summarizeIssues(List<CommandExecutionIssue> issues) {
        if (CollUtil.isEmpty(issues)) {
            return "";
        }
        CommandExecutionIssue top = issues.stream()
                .min((o1, o2) -> Integer.compare(o1.getCategory().priority(), o2.getCategory().priority()))
                .orElse(null);
        if (top == null) {
            return "";
        }
        // The reported name drops the env prefix and any arguments, so "env -u LOCPATH locale -a"
        // is reported as locale.
        String commandName = extractCommandName(top.getCommand());
        // When the detail is empty, each branch substitutes its own fallback text.
        String detail = sanitizeDetail(top.getDetail());
        switch (top.getCategory()) {
            case AGENT_UNREACHABLE:
                return String.format("编码检测失败：代理连通异常（%s）", StrUtil.isNotBlank(detail) ? detail : "未知原因");
            case PERMISSION_DENIED:
                return String.format("编码检测失败：%s 命令无执行权限（%s）", commandName, StrUtil.isNotBlank(detail) ? detail : "权限不足");
            case COMMAND_ERROR:
                return String.format("编码检测失败：%s 命令执行错误（%s）", commandName, StrUtil.isNotBlank(detail) ? detail : "命令异常");
            default:
                return String.format("编码检测失败：%s", StrUtil.isNotBlank(detail) ? detail : "出现未知错误");
        }
    }

    /**
     * Returns the first word of the command after removing a leading env -u LOCPATH, returns a
     * placeholder word when the command is blank, and returns a command with no space whole.
     */
    private static String extractCommandName(String command) {
        if (StrUtil.isBlank(command)) {
            return "命令";
        }
        String trimmed = command.trim();
        if (trimmed.startsWith("env -u LOCPATH")) {
            trimmed = trimmed.substring("env -u LOCPATH".length()).trim();
        }
        int spaceIdx = trimmed.indexOf(' ');
        if (spaceIdx > 0) {
            return trimmed.substring(0, spaceIdx);
        }
        return trimmed;
    }

    /**
     * Turns each run of line breaks into one space, trims, and caps the text at 180 characters: a
     * longer text keeps its first 177 characters plus three dots, so a 250-character message
     * becomes exactly 180. Null becomes the empty string.
     */
    private static String sanitizeDetail(String detail) {
        if (detail == null) {
            return "";
        }
        String sanitized = detail.replaceAll("[\\r\\n]+", " ").trim();
        if (sanitized.length() > 180) {
            return sanitized.substring(0, 177) + "...";
        }
        return sanitized;
    }

    /**
     * Either a success with output lines and no issue, or a failure with an issue and an empty
     * list. lines is never null, because the constructor replaces null with an empty list.
     */
    private static final class CommandExecutionOutcome {

        private final List<String> lines;
        private final CommandExecutionIssue issue;

        private CommandExecutionOutcome(List<String> lines, CommandExecutionIssue issue) {
            this.lines = lines == null ? new ArrayList<>() : lines;
            this.issue = issue;
        }

        static CommandExecutionOutcome success(List<String> lines) {
            return new CommandExecutionOutcome(lines, null);
        }

        static CommandExecutionOutcome failure(CommandExecutionIssue issue) {
            return new CommandExecutionOutcome(new ArrayList<>(), issue);
        }

        List<String> getLines() {
            return lines;
        }

        CommandExecutionIssue getIssue() {
            return issue;
        }

        boolean hasIssue() {
            return issue != null;
        }
    }

    /**
     * Immutable record of one failure: the command that ran, a category that is never null and
     * defaults to UNKNOWN, and a detail that is never null.
     */
    private static final class CommandExecutionIssue {

        private final String command;
        private final IssueCategory category;
        private final String detail;

        private CommandExecutionIssue(String command, IssueCategory category, String detail) {
            this.command = command;
            this.category = category == null ? IssueCategory.UNKNOWN : category;
            this.detail = detail == null ? "" : detail;
        }

        /**
         * The factory sanitizes the detail, so a stored detail is a single line of at most 180
         * characters.
         */
        static CommandExecutionIssue of(String command, IssueCategory category, String detail) {
            return new CommandExecutionIssue(command, category, sanitizeDetail(detail));
        }

        String getCommand() {
            return command;
        }

        IssueCategory getCategory() {
            return category;
        }

        String getDetail() {
            return detail;
        }
    }

    /**
     * 验证命令输出是否有效（不包含错误信息）
     *
     * @param output  命令输出
     * @param keyword 期望关键词
     * @return 是否有效
     */
    private static boolean isValidCommandOutput(String output, String keyword) {
        // 检查是否包含已知的错误模式
        List<String> errorPatterns = Arrays.asList(
                "not found", "no such", "is a directory", "找不到", "不存在",
                "没有那个文件或目录", "权限不足", "权限不够", "permission denied",
                "command not found", "无法找到", "错误", "error", "failed",
                "no unzip", "no tar"
        );
        
        // Any error pattern outweighs the keyword: output containing both the keyword and "error"
        // is invalid. Matching is a case-insensitive substring test, so words such as "errors" or
        // "failed" in normal output also invalidate it. Only error-free output is then checked for
        // the keyword, for example output "tar (GNU tar)" with keyword "TAR" is valid.
        boolean hasError = errorPatterns.stream()
                .anyMatch(pattern -> output.toLowerCase().contains(pattern.toLowerCase()));
        
        // 如果包含错误模式，判定为无效
        if (hasError) {
            return false;
        }
        
        // 检查是否包含预期的关键词
        return output.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * 检查unzip安装情况
     *
     * @return 异常信息列表
     */
    public static List<ServerDetInfo> unzipDet(){
        // Windows hosts and container deployments skip the probe and get an empty list, which
        // callers cannot tell apart from a passing check.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()){
            return new ArrayList<>();
        }
        // The probes are tried in this order, and the first one whose output names the tool ends
        // the check.
        List<String> cmdList = CollUtil.newArrayList("unzip -v","which unzip","command -v unzip");
        return detectSystemToolInstallation(cmdList, "unzip", "未检测到unzip安装");
    }

    /**
     * 检查tar安装情况
     *
     * @return 异常信息列表
     */
    public static List<ServerDetInfo> tarDet(){
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()){
            return new ArrayList<>();
        }
        List<String> cmdList = CollUtil.newArrayList("tar --version", "which tar", "command -v tar");
        return detectSystemToolInstallation(cmdList, "tar", "未检测到tar安装");
    }

    /**
     * 检查本地系统工具安装情况
     *
     * @param cmdList     命令列表
     * @param toolName    工具名称
     * @param errorMsg    错误提示信息
     * @param ip          本机IP（用于构建异常信息）
     * @param serverDetInfos  异常信息集合（输出参数）
     */
    private static void checkLocalToolInstallation(List<String> cmdList, String toolName, String errorMsg,
                                                   String ip, List<ServerDetInfo> serverDetInfos) {
        // Every probe that fails or throws increments count, and any success returns at once. So
        // reaching the final check always means every probe failed. With an empty cmdList, count 0
        // equals size 0, and the tool is reported as missing.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                List<String> strings = CommandUtil.execSystemCommand(cmd, true);
                // The output lines are joined with spaces and lower-cased, so isValidCommandOutput
                // sees one lower-case string, whatever case the command prints.
                String str = ArrayUtil.join(strings.toArray(), " ").trim().toLowerCase();
                // 检测输出是否包含工具信息，判断安装成功
                if (isValidCommandOutput(str, toolName)) {
                    return;
                }
            } catch (Exception ignored) {
            }
            count++;
        }
        // 所有命令均失败，记录未安装
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder().ip(ip).msg(errorMsg).build());
        }
    }

    /**
     * Mirrors checkLocalToolInstallation, but each probe runs on the host at ip through the
     * agent's execSystemCommand endpoint. The reply is expected to be JSON whose data array holds
     * the output lines.
     */
    private static void checkRemoteToolInstallation(List<String> cmdList, String toolName, String errorMsg,
                                                    String ip, List<ServerDetInfo> serverDetInfos) {
        int count = 0;
        for (String cmd : cmdList) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);
                // A blank reply, a parse error or a reply without a data array is an agent failure;
                // it leaves this method so the caller reports the host as a failed detection.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }
                JSONObject result = JSON.parseObject(resp);
                if (result == null || !(result.get("data") instanceof List)) {
                    throw new RuntimeException(ip + "代理返回数据格式错误");
                }
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                String str = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(str, toolName)) {
                    return;
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
            count++;
        }
        if (count == cmdList.size()) {
            serverDetInfos.add(ServerDetInfo.builder().ip(ip).msg(errorMsg).build());
        }
    }

    /**
     * Reads a required setting. It differs from fetchOptionalConfigValue only in the log wording
     * used when the config file cannot be found.
     */
    private static ConfigFetchResult fetchConfigValue(String dataId, String key) {
        return fetchConfigValue(dataId, key, false);
    }

    private static ConfigFetchResult fetchOptionalConfigValue(String dataId, String key) {
        return fetchConfigValue(dataId, key, true);
    }

    /**
     * There are three outcomes. A thrown exception gives failed, a null value gives missing, and
     * anything else gives the value. Exceptions whose message looks like an absent file or service
     * are logged as info; all other exceptions are logged as errors. The result is failed in both
     * cases.
     */
    private static ConfigFetchResult fetchConfigValue(String dataId, String key, boolean optionalConfigFile) {
        String value = null;
        try {
            value = NacosUtil.getSingleConfigByDataIdOrThrow(dataId, key);
        } catch (Exception e) {
            // The exception message is sanitized before it is logged or stored, and it may be
            // blank, in which case the log shows the default text instead.
            String detail = sanitizeDetail(e.getMessage());
            if (isMissingConfigException(detail)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: dataId=" + dataId + ", key=" + key
                        + (optionalConfigFile ? " 可选配置文件未找到，跳过该项检测，detail=" : " 配置文件未生成或暂不可用，跳过该项检测，detail=")
                        + StrUtil.emptyToDefault(detail, "未知错误"));
            } else {
                LoggerUtil.writeErrorLog(e, "TimezoneCheck.Config: 读取Nacos配置失败，dataId=" + dataId + ", key=" + key);
            }
            return ConfigFetchResult.failed(dataId, key, detail);
        }
        if (value == null) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: dataId=" + dataId + ", key=" + key + " 未找到，跳过该项检测");
            return ConfigFetchResult.missing(dataId, key);
        }
        return ConfigFetchResult.of(dataId, key, value);
    }

    /**
     * Matches the lower-cased message against a fixed list of phrases. A blank message never
     * counts as missing, so it is logged as an error instead.
     */
    private static boolean isMissingConfigException(String detail) {
        if (StrUtil.isBlank(detail)) {
            return false;
        }
        String lower = detail.toLowerCase();
        return lower.contains("不存在")
                || lower.contains("not found")
                || lower.contains("file not found")
                || lower.contains("无法获取服务");
    }

    /**
     * An unreadable config takes precedence over a missing one. Returns true only when the value
     * was read and is not blank, so callers validate the content only after this check passes.
     */
    private static boolean validateRequiredConfigValue(List<String> errorInfos, String configItem, String value, boolean missing, boolean configUnavailable) {
        if (configUnavailable) {
            errorInfos.add("无法读取 " + configItem + " 配置，无法完成时区校验");
            return false;
        }
        if (missing || StrUtil.isBlank(value)) {
            errorInfos.add("weaver.properties 中缺少 " + configItem + " 配置");
            return false;
        }
        return true;
    }

    /**
     * 校验应用与数据库时区
     * @param errorInfos 错误信息集合
     * @param baselineZoneKey baseline时区key
     * @param baselineOffset  baseline偏移量
     * @param dbType 数据库类型
     * @param dbConnContexts 数据库连接上下文集合
     * @param options 检测选项
     */
    private static void validateAppAndDbTimezone(List<String> errorInfos, String baselineZoneKey, String baselineOffset,
                                                 String dbType, List<DbConnContext> dbConnContexts,
                                                 TimezoneDetectionOptions options) {
        // When application config checks are off, only live connections are checked, and the raw
        // dbType is passed on because validateDbConnections normalizes it itself.
        if (!options.checkApplicationConfig()) {
            validateDbConnections(errorInfos, baselineZoneKey, baselineOffset, dbType, dbConnContexts, options);
            return;
        }
        ConfigFetchResult weaverTzRes = fetchConfigValue("weaver.properties", "weaver.time-zone");
        String weaverTz = weaverTzRes.value;
        String dbTypeLower = normalizeDbTypeForTimezone(dbType);

        if (validateRequiredConfigValue(errorInfos, "weaver.time-zone", weaverTz, weaverTzRes.missing, weaverTzRes.configUnavailable())) {
            validateApplicationTimezone(errorInfos, weaverTz, baselineZoneKey, baselineOffset);
        }
        // JDBC URLs are only checked for MySQL. Env-referenced datasource URLs are preferred. The
        // commondb URL in weaver.properties is the fallback only when no reference was found and
        // every raw config was read.
        if ("mysql".equals(dbTypeLower)) {
            try {
                List<String> unavailableConfigs = new ArrayList<>();
                Map<String, String> urls = selectReferencedTimezoneUrls(NacosUtil.getRawTimezoneConfigs(unavailableConfigs));
                if (!unavailableConfigs.isEmpty()) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.Config: "
                            + "部分配置未读取，已确认的env引用继续检查，files=" + unavailableConfigs);
                }
                // If some files were unreadable and no reference was found, neither branch checks
                // a URL. The loop below runs over an empty map, and only the log line above
                // records it.
                if (urls.isEmpty() && unavailableConfigs.isEmpty()) {
                    ConfigFetchResult fallback = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");
                    validateSelectedJdbcUrl(errorInfos, baselineZoneKey, baselineOffset,
                            "weaver.properties", "commondb.spring.datasource.url", fallback.value, fallback.configUnavailable());
                } else {
                    // The env entries are passed with unavailable=false, so a null value here is
                    // reported as a missing setting, not as an unreadable file.
                    for (Map.Entry<String, String> entry : urls.entrySet()) {
                        validateSelectedJdbcUrl(errorInfos, baselineZoneKey, baselineOffset,
                                "weaver-env.properties", entry.getKey(), entry.getValue(), false);
                    }
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "TimezoneCheck.Config: 读取原始配置与env引用失败");
                errorInfos.add("JDBC时区检测未完成：无法读取配置文件或确认weaver-env.properties引用关系");
            }
        }
        // Connection checks run even after a config failure, and they use the normalized dbType.
        validateDbConnections(errorInfos, baselineZoneKey, baselineOffset, dbTypeLower, dbConnContexts, options);
    }

    private static void validateApplicationTimezone(List<String> errorInfos,
                                                    String weaverTz,
                                                    String baselineZoneKey,
                                                    String baselineOffset) {
        NormalizedTz n = normalizeTzString(weaverTz);
        LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.time-zone raw=" + weaverTz + ", norm=" + n.display());
        if (n.hasError()) {
            errorInfos.add("weaver.time-zone 非法: " + n.errorMsg + ", 原始值=" + weaverTz);
        } else if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
            errorInfos.add("weaver.time-zone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
        }
    }

    /**
     * Collects env datasource URLs that other files actually reference. Given a value containing
     * ${env.db1.spring.datasource.url:x}, group 1 is env.db1.spring.datasource.url with the
     * default stripped, and it is kept if weaver-env.properties defines that key. The TreeMap
     * removes duplicate references across files and reports keys in sorted order.
     */
    private static Map<String, String> selectReferencedTimezoneUrls(Map<String, Map<String, String>> configs) {
        Map<String, String> selected = new TreeMap<>();
        Map<String, String> env = configs.get("weaver-env.properties");
        if (env == null || env.isEmpty()) {
            return selected;
        }
        // Group 1 captures env.… up to a closing brace or a colon, and any :default part is
        // matched but not captured.
        Pattern reference = Pattern.compile("\\$\\{(env\\.[^}:]+)(?::[^}]*)?}");
        for (Map.Entry<String, Map<String, String>> file : configs.entrySet()) {
            if ("weaver-env.properties".equals(file.getKey()) || file.getValue() == null) {
                continue;
            }
            for (String value : file.getValue().values()) {
                if (value == null) {
                    continue;
                }
                Matcher matcher = reference.matcher(value);
                while (matcher.find()) {
                    String key = matcher.group(1);
                    // The length test rejects a key with no middle segment. For example,
                    // env.spring.datasource.url passes the prefix and suffix tests, but it is
                    // shorter than env..spring.datasource.url.
                    if (key.startsWith("env.") && key.endsWith(".spring.datasource.url")
                            && key.length() > "env..spring.datasource.url".length()
                            && env.containsKey(key)) {
                        selected.put(key, env.get(key));
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Runs the MySQL URL check into a private list and prefixes each message with the file and
     * key, so that several URLs can be told apart in one report. Missing is always false here.
     */
    private static void validateSelectedJdbcUrl(List<String> issues, String baselineZone, String baselineOffset,
                                                String file, String key, String url, boolean unavailable) {
        List<String> results = new ArrayList<>();
        validateJdbcUrlTimezone(results, baselineZone, baselineOffset, "mysql", url, unavailable, false);
        for (String result : results) {
            issues.add(file + " [" + key + "]: " + result);
        }
    }

    private static void validateJdbcUrlTimezone(List<String> errorInfos,
                                                String baselineZoneKey,
                                                String baselineOffset,
                                                String dbTypeLower,
                                                String jdbcUrl,
                                                boolean jdbcConfigUnavailable,
                                                boolean jdbcConfigMissing) {
        // Only the presence of the URL is logged, not its text.
        LoggerUtil.writeInfoLog("TimezoneCheck.Config: dbType=" + dbTypeLower + ", jdbcUrl.present=" + (jdbcUrl != null));

        if (!"mysql".equals(normalizeDbTypeForTimezone(dbTypeLower))) {
            return;
        }

        // For a null URL, unavailable outranks missing. A missing URL is only logged, and an
        // absent URL that is neither unavailable nor missing is reported as an error.
        if (jdbcUrl == null) {
            if (jdbcConfigUnavailable) {
                errorInfos.add("无法读取 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 配置暂不可用，serverTimezone 状态标记为未检查");
            } else if (jdbcConfigMissing) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 配置尚未生成，跳过 serverTimezone 校验");
            } else {
                errorInfos.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: 缺少 JDBC URL");
            }
        } else if (StrUtil.isNotBlank(jdbcUrl)) {
            JdbcTimezoneParameter parameter = extractJdbcTimezoneParameter(jdbcUrl);
            // When no parameter is found, a generic name is used, and the blank value leads to the
            // required-parameter error just below.
            String stz = parameter == null ? null : parameter.value;
            String parameterName = parameter == null ? "serverTimezone/connectionTimeZone" : parameter.name;
            if (StrUtil.isBlank(stz)) {
                errorInfos.add("spring.datasource.url 缺少 serverTimezone/connectionTimeZone 参数（MySQL 必须配置）");
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: serverTimezone 缺失（MySQL 必填）");
            } else if ("SERVER".equalsIgnoreCase(stz)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: connectionTimeZone=SERVER，由数据库实际会话偏移校验");
            } else if ("LOCAL".equalsIgnoreCase(stz)) {
                errorInfos.add("JDBC时区未确认：connectionTimeZone=LOCAL依赖业务服务JVM时区，需核实业务连接");
            } else {
                NormalizedTz n = normalizeTzString(stz);
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: serverTimezone raw=" + stz + ", norm=" + n.display());
                if (n.hasError()) {
                    errorInfos.add("spring.datasource.url." + parameterName + " 非法: " + n.errorMsg + ", 原始值=" + stz);
                } else if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                    errorInfos.add("spring.datasource.url." + parameterName
                            + " 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
                }
            }
        } else {
            // 配置为空白
            errorInfos.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 为空");
        }
    }

    /**
     * Nothing is reported for unsupported database types or for a null or empty context list.
     * Otherwise each context either gets a "no usable connection" message or a full session
     * timezone check using its address.
     */
    private static void validateDbConnections(List<String> issues,
                                              String baselineZone,
                                              String baselineOffset,
                                              String dbType,
                                              List<DbConnContext> contexts,
                                              TimezoneDetectionOptions options) {
        if (!isSupportedDbTimezoneType(normalizeDbTypeForTimezone(dbType))) {
            return;
        }
        if (CollUtil.isEmpty(contexts)) {
            return;
        }
        for (DbConnContext context : contexts) {
            // A null context is still reported, and appendConnLabel receives that null.
            if (context == null || !context.hasUsableConnection()) {
                issues.add(appendConnLabel("数据库时区未检查：没有可用连接", context));
                continue;
            }
            validateDatabaseTimezone(issues, baselineZone, baselineOffset, normalizeDbTypeForTimezone(dbType), context.address, context, options);
        }
    }

    /**
     * Keeps the URL parameter name that was found, so that messages say whether serverTimezone or
     * connectionTimeZone held the bad value.
     */
    private static class JdbcTimezoneParameter {
        final String name;
        final String value;

        JdbcTimezoneParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * One timezone reading. Offsets are seconds east of UTC, and null means unknown or outside ±18
     * hours. For PostgreSQL the global fields stay null unless the setting comes from a
     * server-level source.
     */
    private static class DatabaseTimezoneSample {
        String sessionZone;
        String globalZone;
        Long sessionOffsetSeconds;
        Long globalOffsetSeconds;
        Instant sampledAt;
    }

    /**
     * Holds one resolved host. zoneKey is the normalized region and may be blank, in which case
     * offset is what comparisons and messages use.
     */
    private static class DbHostTz {
        String host;
        String zoneKey;
        String offset;
    }

    /**
     * 解析数据库主机 IP，并通过 MACHINE_INFO 中登记的机器探测其时区。
     */
    private static DbHostTz resolveDbHostTimezone(String jdbcUrl, DbConnContext dbConnContext,
                                                  List<String> errorInfos, boolean ignoreMissingHosts) {
        MachineInfoManager manager = MachineInfoManager.getInstance();
        List<String> hosts = resolveDbHostCandidates(jdbcUrl, dbConnContext);
        LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: parsedHosts=" + JSON.toJSONString(hosts));
        // With no candidates the method returns null without adding any issue, so the caller
        // cannot tell this case from a disagreement.
        if (CollUtil.isEmpty(hosts)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 未解析到数据库主机");
            return null;
        }
        List<DbHostTz> resolvedHosts = new ArrayList<>();
        for (String host : hosts) {
            if (StrUtil.isBlank(host)) {
                continue;
            }
            // Hostnames are skipped and never counted as resolved, so any non-IP candidate makes
            // the size check below report incomplete resolution.
            if (!looksLikeIp(host)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: skip non-ip host=" + host);
                continue;
            }

            MachineInfo mi = manager.getMachineInfoByIp(host);
            if (mi == null) {
                // 不是本系统机器/未纳管，直接跳过
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + host + " not found in MACHINE_INFO");
                continue;
            }

            boolean isMaster = manager.isMasterMonitor(mi.getId());
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: resolve ip=" + host
                    + " machineId=" + mi.getId() + " isMaster=" + isMaster);
            // The master-monitor flag is passed along so detection can choose how to reach that
            // machine.
            TimeZoneInfo tz = detectTimeZoneForMachine(isMaster, host);
            if (tz != null && tz.isDetected()) {
                NormalizedTz normalizedTz = normalizeTimeZoneInfo(tz);
                // An invalid normalized timezone adds an issue and leaves the host out of the
                // resolved list, which also makes the resolution incomplete.
                if (normalizedTz.hasError()) {
                    addIssue(errorInfos, "数据库服务器 " + host + " 时区信息非法: "
                            + normalizedTz.errorMsg + "，当前=" + tz.humanReadable());
                    continue;
                }
                // DST being on and DST being unknown are both reported, but the host is still kept
                // for the consistency comparison.
                if (Boolean.TRUE.equals(tz.dstActive)) {
                    addIssue(errorInfos, "数据库服务器 " + host + " 检测到启用夏令时(DST): " + tz.humanReadable());
                } else if (tz.dstActive == null) {
                    addIssue(errorInfos, "数据库服务器 " + host + " 无法确认是否启用夏令时(DST): " + tz.humanReadable());
                }
                DbHostTz hostTz = new DbHostTz();
                hostTz.host = host;
                hostTz.zoneKey = normalizedTz.region;
                hostTz.offset = normalizedTz.offset;
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: tzResolved zoneKey="
                        + (hostTz.zoneKey == null ? "" : hostTz.zoneKey)
                        + " offset=" + (hostTz.offset == null ? "" : hostTz.offset)
                        + " src=" + (tz.source == null ? "" : tz.source));
                resolvedHosts.add(hostTz);
            }
            // 未拿到时区就不纳入一致性比较
        }
        // The return value is chosen before issues are reported. It is non-null only when every
        // candidate resolved and all agree, and is then the first resolved host.
        DbHostTz selected = selectCompleteDbHostTimezone(hosts, resolvedHosts);
        if (resolvedHosts.size() != hosts.size()) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: incomplete resolution, candidates="
                    + JSON.toJSONString(hosts) + ", resolved=" + JSON.toJSONString(resolvedHosts));
            if (!ignoreMissingHosts) {
                addIssue(errorInfos, appendConnLabel("数据库服务器时区未完整解析: 候选主机="
                        + displayDbHosts(hosts) + "，已解析=" + resolvedHosts.size() + "/" + hosts.size(), dbConnContext));
            }
        } else if (!isSameDbHostTimezone(resolvedHosts)) {
            addIssue(errorInfos, appendConnLabel("多个数据库服务器的系统时区不一致: "
                    + formatDbHostTimezones(resolvedHosts), dbConnContext));
        }
        return selected;
    }

    private static List<String> resolveDbHostCandidates(String jdbcUrl, DbConnContext dbConnContext) {
        // LinkedHashSet drops duplicates but keeps first-seen order, so [a, b, a] becomes [a, b].
        // Hosts from the context win outright, and the URL is not consulted.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (dbConnContext != null && CollUtil.isNotEmpty(dbConnContext.hosts)) {
            hosts.addAll(dbConnContext.hosts);
            return new ArrayList<>(hosts);
        }
        for (String host : parseAddressHosts(jdbcUrl)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

    private static boolean isSameDbHostTimezone(List<DbHostTz> resolvedHosts) {
        // Zero or one resolved host counts as consistent by definition.
        if (CollUtil.isEmpty(resolvedHosts) || resolvedHosts.size() == 1) {
            return true;
        }
        // Every pair is compared because the pair test can mix region and offset comparison. Hosts
        // with regions X and Y and a blank-region host with the same offset would each match the
        // blank one, yet differ from each other.
        for (int i = 0; i < resolvedHosts.size(); i++) {
            for (int j = i + 1; j < resolvedHosts.size(); j++) {
                if (!sameDbHostTimezone(resolvedHosts.get(i), resolvedHosts.get(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static DbHostTz selectCompleteDbHostTimezone(List<String> candidateHosts, List<DbHostTz> resolvedHosts) {
        if (CollUtil.isEmpty(candidateHosts) || CollUtil.isEmpty(resolvedHosts)) {
            return null;
        }
        if (candidateHosts.size() != resolvedHosts.size() || !isSameDbHostTimezone(resolvedHosts)) {
            return null;
        }
        return resolvedHosts.get(0);
    }

    private static boolean sameDbHostTimezone(DbHostTz left, DbHostTz right) {
        if (left == null || right == null) {
            return false;
        }
        // The region comparison is used only when both sides have a region. Otherwise offsets are
        // compared with Objects.equals, so two null offsets count as equal.
        if (StrUtil.isNotBlank(left.zoneKey) && StrUtil.isNotBlank(right.zoneKey)) {
            return sameRegionTimezone(left.zoneKey, right.zoneKey);
        }
        return Objects.equals(left.offset, right.offset);
    }

    private static String formatDbHostTimezones(List<DbHostTz> resolvedHosts) {
        if (CollUtil.isEmpty(resolvedHosts)) {
            return "";
        }
        List<String> values = new ArrayList<>();
        for (DbHostTz hostTz : resolvedHosts) {
            // Null entries and entries without a host are left out, and each remaining entry
            // prints as host=zone, falling back to the offset and then "未知".
            if (hostTz == null || StrUtil.isBlank(hostTz.host)) {
                continue;
            }
            String timezone = StrUtil.isNotBlank(hostTz.zoneKey) ? hostTz.zoneKey : hostTz.offset;
            values.add(hostTz.host + "=" + StrUtil.emptyToDefault(timezone, "未知"));
        }
        return CollUtil.join(values, ", ");
    }

    private static String concatBaseline(String baselineZoneKey, String baselineOffset) {
        // The zone key is preferred and the offset is used only when the zone key is blank.
        String baseline = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
        return ", 基线=" + baseline;
    }

    private static List<String> parseJdbcHosts(String url) {
        try {
            // 例：jdbc:mysql://a:3306,b:3306/db?x=y
            String trimmed = url.trim();
            int idx = trimmed.indexOf("://");
            if (idx < 0) {
                return new ArrayList<>();
            }
            String rest = trimmed.substring(idx + 3);
            int slash = rest.indexOf('/');
            int q = rest.indexOf('?');
            // The host section ends at whichever of '/' or '?' comes first, or at the end of the
            // string if neither appears.
            int end = -1;
            if (slash >= 0 && q >= 0) {
                end = Math.min(slash, q);
            } else if (slash >= 0) {
                end = slash;
            } else if (q >= 0) {
                end = q;
            } else {
                end = rest.length();
            }
            String hostPorts = rest.substring(0, end);
            // 去掉 user:pass@ 前缀
            int at = hostPorts.lastIndexOf('@');
            if (at >= 0) {
                hostPorts = hostPorts.substring(at + 1);
            }
            String[] parts = hostPorts.split(",");
            List<String> hosts = new ArrayList<>();
            for (String p : parts) {
                String hp = p.trim();
                if (hp.isEmpty()) {
                    continue;
                }
                // IPv6 例：[2001:db8::1]:3306
                if (hp.startsWith("[")) {
                    int bracket = hp.indexOf(']');
                    // bracket > 1 requires at least one character between the brackets, so "[]" or
                    // an unclosed "[" adds nothing.
                    if (bracket > 1) {
                        hosts.add(hp.substring(1, bracket));
                    }
                } else {
                    int colon = hp.indexOf(':');
                    // colon > 0 means a part that starts with ':' is kept whole rather than cut to
                    // an empty host.
                    hosts.add(colon > 0 ? hp.substring(0, colon) : hp);
                }
            }
            return hosts;
        } catch (Exception ignore) {
            return new ArrayList<>();
        }
    }

    private static boolean looksLikeIp(String host) {
        if (StrUtil.isBlank(host)) {
            return false;
        }
        String h = host.trim();
        // IPv6 含 ':'；IPv4 仅数字和'.'
        if (h.contains(":")) {
            return h.contains(":");
        }
        return h.matches("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$");
    }

    private static void validateDatabaseTimezone(List<String> issues, String baselineZone, String baselineOffset,
                                                 String dbType, String jdbcUrl, DbConnContext context,
                                                 TimezoneDetectionOptions options) {
        // Without a connection the method records that the check did not run and returns; no query
        // is attempted.
        if (context == null || !context.hasUsableConnection()) {
            issues.add(appendConnLabel("数据库时区未检查：没有可用连接", context));
            return;
        }
        // Only the exact strings "pg" and "postgre" select the PostgreSQL query; every other type
        // gets the MySQL-style query.
        boolean postgres = "pg".equals(dbType) || "postgre".equals(dbType);
        // Any failure while reading or validating, such as a SQL error, an empty result or an
        // unparsable epoch, is logged and turned into one generic issue.
        try {
            DatabaseTimezoneSample sample = readDatabaseTimezoneSample(context.connection, postgres);
            validateDatabaseTimezoneSample(issues, baselineZone, baselineOffset, context, sample, postgres,
                    options.checkApplicationConfig());
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库时区采集失败");
            issues.add(appendConnLabel("数据库时区未检查：无法取得实际时区偏移，请检查连接与查询权限", context));
        }
    }

    private static DatabaseTimezoneSample readDatabaseTimezoneSample(Connection connection, boolean postgres)
            throws SQLException {
        DatabaseTimezoneSample sample = new DatabaseTimezoneSample();
        // The PostgreSQL query reads the TimeZone setting and its source from pg_settings. The
        // MySQL query computes the session offset as the difference between NOW() and
        // UTC_TIMESTAMP() in seconds.
        String sql = postgres
                ? "SELECT setting AS session_zone, source AS setting_source, "
                + "EXTRACT(EPOCH FROM statement_timestamp()) AS sampled_epoch, "
                + "EXTRACT(TIMEZONE FROM statement_timestamp()) AS offset_seconds "
                + "FROM pg_settings WHERE name='TimeZone'"
                : "SELECT @@global.time_zone AS global_zone, @@session.time_zone AS session_zone, "
                + "UNIX_TIMESTAMP() AS sampled_epoch, "
                + "TIMESTAMPDIFF(SECOND, UTC_TIMESTAMP(), NOW()) AS offset_seconds";
        try (Statement statement = connection.createStatement()) {
            // Limits each timezone query to 5 seconds so a stalled database does not block the
            // check.
            statement.setQueryTimeout(5);
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                // An empty result is turned into an SQLException so it reaches the caller's
                // generic failure path.
                if (!resultSet.next()) {
                    throw new SQLException("时区查询没有返回结果");
                }
                sample.sessionZone = resultSet.getString("session_zone");
                sample.sessionOffsetSeconds = parseOffsetSeconds(resultSet.getString("offset_seconds"));
                String epoch = resultSet.getString("sampled_epoch");
                // The PostgreSQL epoch can have a fractional part, and BigDecimal.longValue
                // truncates it to whole seconds. A null epoch throws and fails the whole sample.
                sample.sampledAt = Instant.ofEpochSecond(new BigDecimal(epoch).longValue());
                if (postgres) {
                    String source = resultSet.getString("setting_source");
                    // When the setting comes from a server-level source, the session value is the
                    // server default, so it is copied into the global fields. Otherwise they stay
                    // null and the global scope cannot be compared.
                    boolean serverDefault = Arrays.asList(
                            "default", "environment variable", "configuration file", "command line")
                            .contains(source);
                    if (serverDefault) {
                        sample.globalZone = sample.sessionZone;
                        sample.globalOffsetSeconds = sample.sessionOffsetSeconds;
                    }
                } else {
                    sample.globalZone = resultSet.getString("global_zone");
                }
            }
        }
        if (!postgres) {
            // Zones that match ignoring case reuse the session offset and skip a second query. For
            // example, global "SYSTEM" with session "+08:00" triggers the CONVERT_TZ lookup.
            if (StrUtil.equalsIgnoreCase(sample.globalZone, sample.sessionZone)) {
                sample.globalOffsetSeconds = sample.sessionOffsetSeconds;
            } else {
                sample.globalOffsetSeconds = queryMysqlGlobalOffset(connection, sample.globalZone, sample.sampledAt);
            }
        }
        return sample;
    }

    private static Long queryMysqlGlobalOffset(Connection connection, String zone, Instant sampledAt) {
        // The sample instant is rendered as UTC wall time, so a zone with DST gets the offset that
        // was in effect when the sample was taken.
        String utcTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneOffset.UTC)
                .format(sampledAt);
        // The UTC time is converted into the zone, and the difference from the original time is
        // the offset; for zone "+08:00" it is 28800. An unknown zone makes CONVERT_TZ return NULL,
        // and parsing then yields null.
        String sql = "SELECT TIMESTAMPDIFF(SECOND, ?, CONVERT_TZ(?, '+00:00', ?))";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(5);
            statement.setString(1, utcTime);
            statement.setString(2, utcTime);
            statement.setString(3, zone);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? parseOffsetSeconds(resultSet.getString(1)) : null;
            }
        } catch (SQLException e) {
            LoggerUtil.writeErrorLog(e, "数据库全局时区偏移采集失败");
            return null;
        }
    }

    private static Long parseOffsetSeconds(String value) {
        try {
            // longValueExact rejects fractional values such as "3600.5", and null input also
            // fails, so both give null. Values outside ±64800 seconds (±18 hours) are also treated
            // as unknown.
            long seconds = new BigDecimal(value).longValueExact();
            return seconds >= -18 * 3600 && seconds <= 18 * 3600 ? seconds : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void validateDatabaseTimezoneSample(List<String> issues, String baselineZone, String baselineOffset,
                                                       DbConnContext context, DatabaseTimezoneSample sample,
                                                       boolean postgres, boolean checkServerDefault) {
        // A stale or skewed sample time is only logged; the offset check still goes ahead.
        if (!isRemoteTimestampFresh(sample.sampledAt, Instant.now())) {
            LoggerUtil.writeInfoLog(appendConnLabel("TimezoneCheck.DB: 数据库采样时间与控制端偏差过大，继续检查实际时区偏移",
                    context));
        }

        // MySQL always checks the global scope, while PostgreSQL checks it only when
        // checkServerDefault is set.
        boolean checkGlobal = !postgres || checkServerDefault;
        // When both scopes have the same known offset and a case-insensitive equal zone name, they
        // are checked once under a combined label, which avoids duplicate issues.
        boolean sameScopes = checkGlobal
                && sample.sessionOffsetSeconds != null
                && Objects.equals(sample.sessionOffsetSeconds, sample.globalOffsetSeconds)
                && StrUtil.equalsIgnoreCase(sample.sessionZone, sample.globalZone);
        if (sameScopes) {
            validateDatabaseScope(issues, postgres ? "服务器默认及当前连接" : "全局及当前连接",
                    sample.sessionZone, sample.sessionOffsetSeconds, baselineZone, baselineOffset, context);
        } else {
            validateDatabaseScope(issues, "会话", sample.sessionZone, sample.sessionOffsetSeconds,
                    baselineZone, baselineOffset, context);
            if (checkGlobal) {
                validateDatabaseScope(issues, postgres ? "服务器默认" : "全局", sample.globalZone,
                        sample.globalOffsetSeconds, baselineZone, baselineOffset, context);
            }
        }
        // Offsets are compared separately from names. For example, global 0 and session 28800 adds
        // an issue even after the scope checks, and nothing is compared when either offset is
        // unknown.
        if (sample.globalOffsetSeconds != null && sample.sessionOffsetSeconds != null
                && !sample.globalOffsetSeconds.equals(sample.sessionOffsetSeconds)) {
            issues.add(appendConnLabel("数据库全局时区与会话时区实际偏移不一致: 全局="
                            + displayOffsetSeconds(sample.globalOffsetSeconds)
                            + ", 会话=" + displayOffsetSeconds(sample.sessionOffsetSeconds),
                    context));
        }
    }

    /**
     * Runs the checks in a fixed order. Missing input ends the check at once with an "unconfirmed"
     * message. A naming error is recorded but does not stop the offset and region comparisons, so
     * one call can add up to three messages. For example, offset 28800 with systemOffset "+08:00"
     * gives equal 28800-second values and no offset message.
     */
    private static void validateDatabaseScope(List<String> systemIssues, String scopeName,
                                              String dbTimezoneValue, Long dbTimezoneOffsetSeconds,
                                              String systemZoneId, String systemOffset,
                                              DbConnContext ctx) {
        String checkScopeName = "数据库" + scopeName + "时区";
        if (StrUtil.isBlank(dbTimezoneValue) || dbTimezoneOffsetSeconds == null) {
            systemIssues.add(appendConnLabel(checkScopeName + "未确认：无法取得独立的配置值或实际偏移", ctx));
            return;
        }
        // 28800 seconds becomes "+08:00". Passing this measured offset lets
        // normalizeComparableDatabaseTimezone clear errors for names that are unrecognized but not
        // forbidden.
        String actualOffset = displayOffsetSeconds(dbTimezoneOffsetSeconds);
        NormalizedTz normalizedTz = normalizeComparableDatabaseTimezone(dbTimezoneValue, actualOffset);
        if (normalizedTz.hasError()) {
            systemIssues.add(appendConnLabel(checkScopeName + "命名不合规: " + normalizedTz.errorMsg
                    + ", 原始值=" + dbTimezoneValue, ctx));
        }
        Long baseOffsetSeconds = null;
        try {
            // ZoneOffset.of throws on an unparseable baseline such as a blank string. The
            // exception is swallowed, so baseOffsetSeconds stays null and the "baseline
            // unavailable" branch reports it.
            baseOffsetSeconds = (long) ZoneOffset.of(systemOffset).getTotalSeconds();
        } catch (Exception ignored) {
        }
        if (baseOffsetSeconds == null) {
            systemIssues.add(appendConnLabel(checkScopeName + "未确认：服务器基线偏移不可用", ctx));
        } else if (!dbTimezoneOffsetSeconds.equals(baseOffsetSeconds)) {
            systemIssues.add(appendConnLabel(checkScopeName + "与服务器时区偏移不一致: 原始值="
                    + dbTimezoneValue + ", 实际偏移=" + actualOffset + ", 基线偏移=" + systemOffset, ctx));
        }
        // Runs independently of the offset check, so a value can have matching offsets yet still
        // be reported for a different region. It only applies when normalization produced a
        // region.
        if (StrUtil.isNotBlank(normalizedTz.region)
                && StrUtil.isNotBlank(systemZoneId)
                && !sameRegionTimezone(normalizedTz.region, systemZoneId)) {
            systemIssues.add(appendConnLabel(checkScopeName + "地区标识与服务器不一致: 当前="
                + normalizedTz.region + ", 基线=" + systemZoneId
                + "，实际偏移=" + actualOffset, ctx));
        }
    }

    private static String displayOffsetSeconds(long offsetSeconds) {
        // ZoneOffset.ofTotalSeconds throws DateTimeException outside ±18 hours, and nothing here
        // catches it.
        ZoneOffset offset = ZoneOffset.ofTotalSeconds((int) offsetSeconds);
        return formatZoneOffset(offset);
    }

    /**
     * Returns a NormalizedTz holding a region with its current offset, an offset alone, or an
     * errorMsg. Steps run in order: URL-decode, alias mapping, canonicalRegionId, rejection of
     * forbidden forms, region lookup, then the GMT-prefixed, bare-offset, UTC and SYSTEM cases.
     */
    private static NormalizedTz normalizeTzString(String tzRaw) {
        NormalizedTz n = new NormalizedTz();
        if (StrUtil.isBlank(tzRaw)) {
            n.errorMsg = "值为空";
            return n;
        }
        String v = tzRaw.trim();
        // If decoding throws, for example on a malformed escape like "%zz", v keeps the trimmed,
        // undecoded input.
        try {
            // 兼容已被URL编码的输入，同时保留+号不被解码为空格
            v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignore) {

        }
        String vLower = v.toLowerCase();
        // Keys are lowercase and are looked up with vLower, so "PRC" and "prc" both map to
        // "Asia/Shanghai".
        Map<String, String> tzAlias = new HashMap<>();
        tzAlias.put("prc", "Asia/Shanghai");
        tzAlias.put("hongkong", "Asia/Hong_Kong");
        tzAlias.put("roc", "Asia/Taipei");
        tzAlias.put("japan", "Asia/Tokyo");
        tzAlias.put("zulu", "UTC");
        tzAlias.put("uct", "UTC");
        tzAlias.put("gmt0", "UTC");
        tzAlias.put("greenwich", "UTC");
        tzAlias.put("universal", "UTC");
        if (tzAlias.containsKey(vLower)) {
            String mapped = tzAlias.get(vLower);
            LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias '" + v + "' -> '" + mapped + "'");
            v = mapped;
            vLower = v.toLowerCase();
        }
        if ("asia/calcutta".equals(vLower)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias 'Asia/Calcutta' -> 'Asia/Kolkata'");
            v = "Asia/Kolkata";
            vLower = v.toLowerCase();
        }
        // vLower is recomputed after each step because v may have been replaced by an alias or
        // canonical id.
        v = canonicalRegionId(v);
        vLower = v.toLowerCase();
        // The forbidden forms are rejected before region lookup, so "Etc/GMT-8" fails here even
        // though ZoneId.of would accept it.
        if (vLower.startsWith("utc+") || vLower.startsWith("utc-")) {
            n.errorMsg = "不允许UTC±H格式";
            return n;
        }
        if (vLower.startsWith("etc/gmt-") || vLower.startsWith("etc/gmt+")) {
            n.errorMsg = "不允许Etc/GMT±N形式（IANA符号方向与直觉相反）";
            return n;
        }
        if ("cst".equalsIgnoreCase(v)) {
            n.errorMsg = "不允许使用歧义缩写CST";
            return n;
        }
        String regionZone = normalizeZoneKey(v);
        if (StrUtil.isNotBlank(regionZone)) {
            try {
                ZoneId zoneId = ZoneId.of(regionZone);
                n.region = zoneId.getId();
                // The offset is taken at Instant.now(), so for a zone with daylight saving it
                // reflects the offset on the current date.
                n.offset = formatZoneOffset(zoneId.getRules().getOffset(Instant.now()));
            } catch (Exception e) {
                n.errorMsg = "无法识别的地区时区: " + regionZone;
            }
            // Returns whether or not ZoneId parsing succeeded, so a value that normalizeZoneKey
            // treats as a region never falls through to offset parsing.
            return n;
        }
        // "GMT+8" leaves remain "+8", which normalizeOffset turns into "+08:00". A bare "GMT"
        // returns "+00:00" before any parsing.
        if (vLower.startsWith("gmt")) {
            String remain = v.substring(3);
            if ("gmt".equalsIgnoreCase(v)) {
                n.offset = "+00:00";
                return n;
            }
            String off = normalizeOffset(remain);
            if (off == null) {
                n.errorMsg = "GMT偏移解析失败: " + v;
                return n;
            }
            n.offset = off;
            return n;
        }
        // Bare offsets such as "+0800" or "-5" become "+08:00" and "-05:00".
        String off = normalizeOffset(v);
        if (off != null) {
            n.offset = off;
            return n;
        }
        // Reached only when normalizeZoneKey gave a blank key for the value.
        if ("utc".equalsIgnoreCase(v)) {
            n.offset = "+00:00";
            return n;
        }
        if ("system".equalsIgnoreCase(v)) {
            n.errorMsg = "SYSTEM 值不可直接比对，请改为明确时区";
            return n;
        }
        n.errorMsg = "无法识别的时区值: " + v;
        return n;
    }

    private static String formatZoneOffset(ZoneOffset offset) {
        // ZoneOffset.UTC has id "Z". Returning "+00:00" for it, and for null, keeps every offset
        // string in `±HH:MM` form so that string comparisons line up.
        if (offset == null || ZoneOffset.UTC.equals(offset)) {
            return "+00:00";
        }
        return offset.getId();
    }

    /**
     * The measured offset always replaces the parsed one when it is valid. If displayOffset does
     * not parse, the name-only result is returned unchanged. For example, "SYSTEM" with "+08:00"
     * loses its error and gets offset "+08:00", while "CST" keeps its error.
     */
    private static NormalizedTz normalizeComparableDatabaseTimezone(String tzRaw, String displayOffset) {
        NormalizedTz normalized = normalizeTzString(tzRaw);
        String offset = normalizeOffset(displayOffset);
        if (offset == null) {
            return normalized;
        }
        normalized.offset = offset;
        if (normalized.hasError() && !isForbiddenTimezoneName(tzRaw)) {
            // Names rejected by ZoneId parsing but not explicitly forbidden are accepted;
            // the measured offset decides consistency.
            normalized.errorMsg = null;
        }
        return normalized;
    }

    private static boolean isForbiddenTimezoneName(String tzRaw) {
        // Checks the raw value after trim and lowercase, without URL decoding or alias mapping. A
        // null value becomes "" and is never forbidden.
        String tz = tzRaw == null ? "" : tzRaw.trim().toLowerCase(Locale.ROOT);
        return "cst".equals(tz) || tz.startsWith("utc+") || tz.startsWith("utc-")
                || tz.startsWith("etc/gmt+") || tz.startsWith("etc/gmt-");
    }

    private static boolean normalizedEquals(NormalizedTz a, NormalizedTz b) {
        // Any error on either side means "not equal". Regions are compared when both sides have
        // one; otherwise the comparison falls back to offset strings.
        if (a == null || b == null || a.hasError() || b.hasError()) {
            return false;
        }
        if (StrUtil.isNotBlank(a.region) && StrUtil.isNotBlank(b.region)) {
            return sameRegionTimezone(a.region, b.region);
        }
        return StrUtil.isNotBlank(a.offset)
                && StrUtil.isNotBlank(b.offset)
                && Objects.equals(a.offset, b.offset);
    }

    /**
     * Compares regions when both the baseline key and the candidate region are present; otherwise
     * it compares offsets after normalizing both. For example, "+8" and "+08:00" both normalize to
     * "+08:00" and match. The candidate's errorMsg is not consulted.
     */
    private static boolean matchesBaseline(NormalizedTz candidate, String baseZoneKey, String baseOffset) {
        if (candidate == null) {
            return false;
        }
        if (StrUtil.isNotBlank(baseZoneKey) && StrUtil.isNotBlank(candidate.region)) {
            return sameRegionTimezone(baseZoneKey, candidate.region);
        }
        return StrUtil.isNotBlank(baseOffset)
                && StrUtil.isNotBlank(candidate.offset)
                && Objects.equals(normalizeOffset(baseOffset), normalizeOffset(candidate.offset));
    }

    /**
     * The patterns are tried in order: "H:MM" or "HH:MM", then four digits "HHMM", then one or two
     * hour digits. For example, "8:00" gives "+08:00", "-0530" gives "-05:30" and "+8" gives
     * "+08:00". A three-digit value like "123" matches none and yields null. A missing sign is
     * read as positive.
     */
    private static String normalizeOffset(String s) {
        if (StrUtil.isBlank(s)) {
            return null;
        }
        String v = s.trim();
        Matcher m1 = Pattern.compile("^([+-]?)(\\d{1,2}):(\\d{2})$").matcher(v);
        if (m1.matches()) {
            String sign = m1.group(1);
            String h = m1.group(2);
            String mm = m1.group(3);
            return normalizeOffsetParts(sign, h, mm);
        }
        Matcher m2 = Pattern.compile("^([+-]?)(\\d{2})(\\d{2})$").matcher(v);
        if (m2.matches()) {
            String sign = m2.group(1);
            String h = m2.group(2);
            String mm = m2.group(3);
            return normalizeOffsetParts(sign, h, mm);
        }
        Matcher m3 = Pattern.compile("^([+-]?)(\\d{1,2})$").matcher(v);
        if (m3.matches()) {
            String sign = m3.group(1);
            String h = m3.group(2);
            return normalizeOffsetParts(sign, h, "00");
        }
        return null;
    }

    private static String normalizeOffsetParts(String sign, String h, String mm) {
        // Pads a single hour digit and maps any sign other than "-" to "+", so "7" and "30" become
        // "+07:30".
        String hh = h.length() == 1 ? ("0" + h) : h;
        String result = (("-".equals(sign)) ? "-" : "+") + hh + ":" + mm;
        return validateNormalizedOffset(result);
    }

    private static String validateNormalizedOffset(String offset) {
        try {
            // ZoneOffset.of rejects minutes above 59 and magnitudes beyond ±18:00, so a value such
            // as "+24:00" becomes null. "+00:00" parses to UTC and is reformatted back to
            // "+00:00".
            return formatZoneOffset(ZoneOffset.of(offset));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 仅从 JDBC URL 提取显式配置的时区参数，connectionTimeZone 优先于 serverTimezone。
     */
    private static String extractServerTimezone(String jdbcUrl) {
        // Returns null when the URL has no query string or neither parameter is present.
        JdbcTimezoneParameter parameter = extractJdbcTimezoneParameter(jdbcUrl);
        return parameter == null ? null : parameter.value;
    }

    /**
     * Parameters may be separated by '&' or ';' and keys match case-insensitively. Values are
     * trimmed but not decoded, and the split limit of 2 keeps any '=' inside a value. A later
     * duplicate of the same key overwrites the earlier one. For
     * "?serverTimezone=UTC&connectionTimeZone=Asia/Shanghai", the result is connectionTimeZone
     * with value "Asia/Shanghai".
     */
    private static JdbcTimezoneParameter extractJdbcTimezoneParameter(String jdbcUrl) {
        if (StrUtil.isBlank(jdbcUrl)) {
            return null;
        }
        int qIdx = jdbcUrl.indexOf('?');
        if (qIdx < 0) {
            return null;
        }
        String query = jdbcUrl.substring(qIdx + 1);
        JdbcTimezoneParameter legacy = null;
        JdbcTimezoneParameter connection = null;
        for (String part : query.split("[&;]")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            if ("serverTimezone".equalsIgnoreCase(kv[0].trim())) {
                legacy = new JdbcTimezoneParameter("serverTimezone", kv[1].trim());
            } else if ("connectionTimeZone".equalsIgnoreCase(kv[0].trim())) {
                connection = new JdbcTimezoneParameter("connectionTimeZone", kv[1].trim());
            }
        }
        return connection != null ? connection : legacy;
    }

    /**
     * Only a value wrapped entirely in "${...}" is resolved, and "${env.…}" values are returned
     * unchanged. Text after the first colon is dropped, so "${tz:UTC}" looks up key "tz" in
     * contextDataId. A blank lookup result returns the original raw string. A lookup exception
     * returns null, which lets callers tell a failed lookup apart from an unresolved value.
     */
    private static String resolveInnerRef(String contextDataId, String raw) {
        if (StrUtil.isBlank(raw)) {
            return raw;
        }
        String val = raw.trim();
        if (val.startsWith("${") && val.endsWith("}")) {
            if (val.startsWith("${env.")) {
                return raw;
            }
            try {
                String inner = val.substring(2, val.length() - 1);
                String keyName = inner.split(":", 2)[0];
                if (StrUtil.isBlank(keyName)) {
                    return raw;
                }
                String resolved = NacosUtil.getSingleConfigByDataIdOrThrow(contextDataId, keyName);
                return StrUtil.isBlank(resolved) ? raw : resolved;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "TimezoneCheck.Config: 读取Nacos引用配置失败，dataId=" + contextDataId + ", raw=" + raw);
                return null;
            }
        }
        return raw;
    }

    /**
     * Describes one host's detected zone along with where the region evidence came from and any
     * configuration issues found.
     */
    private static class TimeZoneInfo {
        String zoneName;
        String offset;
        String abbr;
        Boolean dstActive;
        Instant detectedAt;
        RegionEvidenceSource regionEvidenceSource;
        String regionEvidenceOffset;
        boolean remoteRegionOffsetPairVerified;
        String source;
        List<String> configIssues = new ArrayList<>();
        boolean commandChannelUnavailable;
        String commandChannelUnavailableReason;

        boolean isDetected() {
            // Only zoneName, offset or abbr count as a detection. A source or a list of issues on
            // its own does not.
            return StrUtil.isNotBlank(zoneName)
                    || StrUtil.isNotBlank(offset)
                    || StrUtil.isNotBlank(abbr);
        }

        /**
         * The flag is set on every call, but only the first non-blank reason is kept.
         */
        void markCommandChannelUnavailable(String reason) {
            commandChannelUnavailable = true;
            if (StrUtil.isBlank(commandChannelUnavailableReason)) {
                commandChannelUnavailableReason = sanitizeDetail(reason);
            }
        }

        /**
         * Joins the non-blank parts with spaces, for example "Asia/Shanghai +08:00 src=x".
         */
        String humanReadable() {
            List<String> parts = new ArrayList<>();
            if (StrUtil.isNotBlank(zoneName)) {
                parts.add(zoneName);
            }
            if (StrUtil.isNotBlank(abbr)) {
                parts.add(abbr);
            }
            if (StrUtil.isNotBlank(offset)) {
                parts.add(offset);
            }
            if (StrUtil.isNotBlank(source)) {
                parts.add("src=" + source);
            }
            return CollUtil.join(parts, " ");
        }

        /**
         * 一致性比较键：优先使用规范化后的地区标识（小写），否则回退到偏移量。
         */
        String getConsistencyKey() {
            String zoneKey = normalizeZoneKey(zoneName);
            if (StrUtil.isNotBlank(zoneKey)) {
                return zoneKey.toLowerCase(Locale.ROOT);
            }
            if (StrUtil.isNotBlank(offset)) {
                return offset;
            }
            return null;
        }
    }

    /**
     * missing() and failed() both set missing to true. Only failed() sets configUnavailable and an
     * error message. fetchFailed depends on that message being non-blank, so failed() with a blank
     * message still reports configUnavailable but not fetchFailed.
     */
    private static class ConfigFetchResult {
        final String dataId;
        final String key;
        final String value;
        final boolean missing;
        final String errorMsg;
        final boolean configUnavailable;

        private ConfigFetchResult(String dataId, String key, String value, boolean missing,
                                  String errorMsg, boolean configUnavailable) {
            this.dataId = dataId;
            this.key = key;
            this.value = value;
            this.missing = missing;
            this.errorMsg = errorMsg;
            this.configUnavailable = configUnavailable;
        }

        static ConfigFetchResult missing(String dataId, String key) {
            return new ConfigFetchResult(dataId, key, null, true, null, false);
        }

        static ConfigFetchResult failed(String dataId, String key, String errorMsg) {
            return new ConfigFetchResult(dataId, key, null, true, errorMsg, true);
        }

        static ConfigFetchResult of(String dataId, String key, String value) {
            return new ConfigFetchResult(dataId, key, value, false, null, false);
        }

        boolean fetchFailed() {
            return StrUtil.isNotBlank(errorMsg);
        }

        boolean configUnavailable() {
            return configUnavailable;
        }
    }

    /**
     * installationOptions ignores the system zone when the host is missing and skips application
     * config. defaultOptions does neither. create sets only the first flag and always checks
     * application config.
     */
    public static class TimezoneDetectionOptions {
        private final boolean ignoreSystemTimezoneWhenHostMissing;
        private final boolean checkApplicationConfig;

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing) {
            this(ignoreSystemTimezoneWhenHostMissing, true);
        }

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing,
                                         boolean checkApplicationConfig) {
            this.ignoreSystemTimezoneWhenHostMissing = ignoreSystemTimezoneWhenHostMissing;
            this.checkApplicationConfig = checkApplicationConfig;
        }

        public static TimezoneDetectionOptions installationOptions() {
            return new TimezoneDetectionOptions(true, false);
        }

        public boolean checkApplicationConfig() {
            return checkApplicationConfig;
        }

        public static TimezoneDetectionOptions defaultOptions() {
            return new TimezoneDetectionOptions(false);
        }

        public static TimezoneDetectionOptions create(boolean ignoreSystemTimezoneWhenHostMissing) {
            return new TimezoneDetectionOptions(ignoreSystemTimezoneWhenHostMissing);
        }

        public boolean ignoreSystemTimezoneWhenHostMissing() {
            return ignoreSystemTimezoneWhenHostMissing;
        }
    }
}
