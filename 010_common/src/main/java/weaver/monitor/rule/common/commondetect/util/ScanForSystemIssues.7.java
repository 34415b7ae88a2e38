/*
 * Checks the runtime environment of every normally running monitored machine, and also provides
 * helpers for timezone checks. For encoding, detectServerEncoding reads a switch, skips Windows
 * hosts, then runs processServer once per machine. processServer gathers the available UTF-8
 * locales, permission messages and the configured LANG family, picks a target charset and hands it
 * to detectAndFixLocaleFiles. It joins each machine's messages into one line of the result. For
 * timezones, a command wrapped by captureTimezoneCommandExitCode prints a marker line on a
 * non-zero exit, execCmdSafe runs it locally or remotely, and filterTimezoneCommandOutput turns
 * marker lines into issue strings. An unreachable agent is recorded on the shared TimeZoneInfo, so
 * later remote commands with the same object are skipped.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * @Description: 检测系统环境问题
 */
public class ScanForSystemIssues {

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
                return filterTimezoneCommandOutput(executeRemoteCommand(cmd, ip, 30000, 5000), issues, detectItem);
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

}
