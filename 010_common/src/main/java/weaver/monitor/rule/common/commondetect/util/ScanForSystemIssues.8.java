/*
 * Checks and repairs the system locale files /etc/locale.conf and /etc/default/locale on a machine
 * reached through RemoteFileUtil, so that their LANG agrees with a target charset.
 * detectAndFixLocaleFiles drives the work: it checks which files exist, parses each into a
 * LocaleConfig, and rewrites any file whose LANG is outside the target's locale family. It then
 * rereads both files and folds the per-file LangCheckResults into one message. An optional
 * LocalePermissionContext, filled in advance by collectLocalePermissionContext, supplies cached
 * existence and read/write permission, so unreadable or unwritable files are reported instead of
 * touched.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class ScanForSystemIssues {

    /**
     * Matches a two-letter language, '_' or '-', a two-letter region and a utf8 or utf-8 suffix in
     * any case, for example "EN-us.UTF8"; matches() requires the whole value to fit.
     */
    private static final java.util.regex.Pattern LOCALE_NAME_PATTERN =
            Pattern.compile("([a-z]{2})[_-]([a-z]{2})\\.(utf-?8)", Pattern.CASE_INSENSITIVE);

    /**
     * The only families resolveLocaleFamily can return; checks compare families, not exact
     * strings, so "en_US.utf8" and "en_US.UTF-8" count as equal.
     */
    enum LocaleFamily {EN_US, ZH_CN}

    /**
     * Parsed view of one locale file; each raw field keeps the value after inline comment
     * stripping and trimming, but with quotes kept. Only LANG gets a family.
     */
    private static class LocaleConfig {
        String lang;             // 标准化后的 LANG 值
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

}
