/*
 * Finds out which en_US and zh_CN UTF-8 locales a host offers by running locale-listing commands,
 * either on this machine or through a remote agent's HTTP endpoint, and keeps track of every
 * failure along the way. The two executors never throw. Each wraps either the output lines or a
 * categorized CommandExecutionIssue in a CommandExecutionOutcome.
 * detectAvailableCharsetsWithOriginalFormat filters diagnostic lines, pulls locale names out of
 * the remaining lines and fills a CharsetDetectionResult. Issues are classified by keywords,
 * sanitized and deduplicated, and summarizeIssues reduces them to one message for the most
 * important category. Nested holders carry locale settings, LANG check results and per-path file
 * access results.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Has no static fields; each detection run builds its own CharsetDetectionResult, so results for
 * different hosts are kept apart.
 */
public class ScanForSystemIssues {

    /**
     * Coarse group of a locale value, either the en_US or the zh_CN group; used as the family tag
     * in LocaleKeyValue and LocaleConfig.
     */
    static enum LocaleFamily {
        EN_US,
        ZH_CN
    }

    /**
     * Holder that pairs one locale setting's key with its value as read and after normalization,
     * plus the family of that value; fields are assigned directly with no checks.
     */
    private static final class LocaleKeyValue {

        String key;
        String rawValue;
        String normalizedValue;
        LocaleFamily localeFamily;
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
     * Mutable holder with no logic apart from toString; its fields are package-visible and nothing
     * checks that the raw and processed values agree.
     */
    private static class LocaleConfig {

        // 环境变量
        String lang;
        String langRaw;         //以下3个字段记录LANG,LC_ALL,LANGUAGE环境变量中的原始值
        LocaleFamily langFamily;  // 语言族群
        String lcAll;
        String lcAllRaw;
        String language;
        String languageRaw;

        @Override
        public String toString() {
            // Every field is printed, and null ones appear as the text null, so a logged config
            // shows which variables were absent.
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
     * Status carried by LangCheckResult; SKIPPED is the only state with its own factory, which
     * also reports that no LANG value was readable.
     */
    private enum LangCheckState {
        MATCH,
        MISMATCH,
        UNAVAILABLE,
        SKIPPED
    }

    /**
     * Immutable triple of a state, whether a LANG value could be read, and messages; the of
     * factory ensures messages is never null.
     */
    private static final class LangCheckResult {

        final LangCheckState state;
        final boolean hasReadableLang;
        final List<String> messages;

        private LangCheckResult(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            this.state = state;
            this.hasReadableLang = hasReadableLang;
            this.messages = messages;
        }

        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            // A null message list becomes Collections.emptyList(), which is immutable, so callers
            // must not add to messages on such a result.
            return new LangCheckResult(state, hasReadableLang, messages == null ? Collections.emptyList() : messages);
        }

        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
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
     * A smaller priority value is more important; summarizeIssues reports the category with the
     * smallest value.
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
     * Accumulator for one detection run: a map from a fixed charset key to the name as printed,
     * plus deduplicated issues. getAvailableCharsets returns the map itself, which detection fills
     * directly.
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
         * Issues with a blank detail are dropped. Deduplication compares only category and detail,
         * not the command, so the same error from two commands is kept once, under the first
         * command.
         */
        void addIssue(CommandExecutionIssue issue) {
            if (issue == null || StrUtil.isBlank(issue.getDetail())) {
                return;
            }
            // 同类别且详情相同的问题只记录一次
            for (CommandExecutionIssue existing : issues) {
                if (existing.getCategory() == issue.getCategory() && StrUtil.equals(existing.getDetail(), issue.getDetail())) {
                    return;
                }
            }
            issues.add(issue);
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

}
