/*
 * Checks a host's timezone setup and turns the collected issue strings into grouped reports. On
 * Ubuntu it runs remote shell commands to read /etc/localtime and /etc/timezone, checks them
 * against each other and against a caller-supplied detectedZone, and adds any mismatch to an
 * issues list that execCmdSafe also writes to. parseTimedatectlOutput fills a TimeZoneInfo that is
 * shared with the command helpers. On the reporting side, issue strings are split into
 * configuration errors and incomplete checks. They are then grouped by database host, leading
 * server IPv4 or config item, and rendered as numbered text, ServerDetInfo warnings or HTML.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {

    /** 以 IPv4 地址开头的消息：group(1) 为 IP，group(2) 为其后的正文。 */
    private static final Pattern LEADING_IPV4_MESSAGE_PATTERN = Pattern.compile("^((?:\\d{1,3}\\.){3}\\d{1,3})\\b\\s*(.*)$");

    /**
     * Records which kind of evidence supplied the region zone; the code shown only ever sets
     * TIMEDATECTL.
     */
    private enum RegionEvidenceSource {
        TIMEDATECTL,
        LOCALTIME,
        ENVIRONMENT,
        CONFIG_FILE
    }

    /**
     * Per-call result; either zone stays null when it could not be confirmed, and issues collects
     * the findings for this host only.
     */
    private static class UbuntuTimezoneConfig {
        String localtimeZone;
        String timezoneFileZone;
        List<String> issues = new ArrayList<>();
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
}
