/*
 * Turns raw timezone-check warning strings into Chinese, multi-line descriptions for
 * administrators. formatTimezoneWarningMessage guards blank input and tries a JDBC-specific
 * formatter first. It then passes the text and two leading-word flags to formatTimezoneIssueBody,
 * which tries a fixed chain of format-specific formatters and returns the first non-blank result,
 * falling back to cleanupTimezoneText. Every formatter returns "" to mean "not my format", so the
 * chain order decides the winner when a message fits several shapes. The class keeps no mutable
 * state; the two precompiled patterns are the only shared fields.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描系统问题
 */
public class ScanForSystemIssues {

    private static final Pattern DB_IP_MESSAGE_PATTERN = Pattern.compile("数据库IP[:：]\\s*([^）)]*)");
    /**
     * Same shape as DB_IP_MESSAGE_PATTERN, keyed on "连接" instead, so it stops at the same closing
     * parentheses.
     */
    private static final Pattern CONNECTION_LABEL_PATTERN = Pattern.compile("连接[:：]\\s*([^）)]*)");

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
}
