/*
 * Detects server environment problems and returns them as lists rather than throwing. Tool checks
 * run several probe commands, either on this host or through a remote agent over HTTP, and record
 * a ServerDetInfo only when none of the probes shows the tool. Timezone checks read settings
 * through NacosUtil and compare them with a baseline zone key and offset: first the application
 * timezone, then MySQL JDBC URL parameters, then each database connection. Each timezone step
 * appends messages to a shared errorInfos list, and a config read that fails becomes a log line
 * and a message, so the remaining checks still run.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {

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
                // A blank reply is turned into an exception so that it falls into the catch below
                // and counts as a failed probe, the same as a parse error or a reply without a
                // data array.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }
                JSONObject result = JSON.parseObject(resp);
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                String str = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                if (isValidCommandOutput(str, toolName)) {
                    return;
                }
            } catch (Exception ignored) {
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
     * Holds one database connection with its address, label and host list. The host list is copied
     * so that later changes to the caller's list do not affect it, and null becomes an empty list.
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

        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Falls back from label to address, then to a fixed unknown marker, so messages always
         * name something.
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
     * Holds the result of normalizing a timezone string, which is either a region or an offset, or
     * an error message when parsing failed.
     */
    private static class NormalizedTz {

        String region;   // e.g. Asia/Shanghai
        String offset;   // e.g. +08:00
        String errorMsg; // 标准化失败原因

        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        /**
         * Prefers the region, then the offset, and returns an empty string instead of null when
         * neither is set.
         */
        String display() {
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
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

}
