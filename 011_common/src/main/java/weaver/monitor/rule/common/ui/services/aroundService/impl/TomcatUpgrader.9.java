package weaver.monitor.rule.common.ui.services.aroundService.impl;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Upgrade helper for Tomcat run as a Windows service. It reads and rewrites the set block and JVM
 * options in service.bat, merges the Procrun Java values from the registry, and restores those
 * values from a snapshot.
 */
public class TomcatUpgrader implements MiddlewareUpgrader {
    // service.bat 中受管理的 set 配置项。
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
                    "JvmMx",
                    "JvmMs",
                    "CATALINA_BASE",
                    "CATALINA_HOME",
                    "JAVA_HOME",
                    "JvmArgs"
    );

    // 升级前快照和回滚时纳管的 Procrun Java 注册表值。
    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES = Arrays.asList(
                    "Options",
                    "Options9",
                    "JavaHome",
                    "JvmMs",
                    "JvmMx"
    );

    private static class WindowsCommandResult {
        private final List<String> command;
        private final int exitCode;
        private final List<String> outputLines;

        private WindowsCommandResult(List<String> command, int exitCode, List<String> outputLines) {
            this.command = command;
            this.exitCode = exitCode;
            this.outputLines = outputLines;
        }
    }

    // 注册表项不存在和值为空是两种状态，升级前快照需要保留这个差异，回滚时据此决定删除还是回写。
    static final class WindowsRegistryValueSnapshot {
        private final String type;
        private final String rawValue;

        WindowsRegistryValueSnapshot(String type, String rawValue) {
            this.type = type;
            this.rawValue = rawValue;
        }

        String getType() {
            return type;
        }

        String getRawValue() {
            return rawValue;
        }

        boolean sameValue(WindowsRegistryValueSnapshot other) {
            // Types compare case-insensitively and raw values exactly; a null other never matches.
            return other != null
                    && this.type.equalsIgnoreCase(other.type)
                    && this.rawValue.equals(other.rawValue);
        }
    }

    /**
     * This returns the list's spelling for a case-insensitive match, and "" for null or unknown
     * names.
     */
    private static String canonicalWindowsServiceJavaRegistryValueName(String valueName) {
        for (String candidate : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            if (candidate.equalsIgnoreCase(StrUtil.emptyToDefault(valueName, ""))) {
                return candidate;
            }
        }
        return "";
    }

    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<String>();
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        // Both the native view and the 32-bit WOW6432Node view are listed, native first, since the
        // Procrun keys can sit under either.
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }

    // 注册表中的 Java 配置覆盖 service.bat 旧配置；注册表含 Options 时整体替换 JvmArgs，合并时排除模板项和堆参数。
    static void mergeWindowsRegistryConfig(Map<String, String> oldConfig, Map<String, Object> registryConfig) {
        overrideConfigIfPresent(oldConfig, registryConfig, "JAVA_HOME", "JAVA_HOME", false);
        overrideConfigIfPresent(oldConfig, registryConfig, "JvmMs", "JvmMs", true);
        overrideConfigIfPresent(oldConfig, registryConfig, "JvmMx", "JvmMx", true);
        // If the registry has an Options key, even one mapped to null, the old JvmArgs are
        // discarded and the registry list alone is used. Otherwise the old JvmArgs pass through
        // the same filtering.
        List<String> oldOptions = registryConfig.containsKey("Options")
                ? Collections.<String>emptyList()
                : splitWindowsJvmOptions(oldConfig.get("JvmArgs"));
        @SuppressWarnings("unchecked")
        List<String> options = (List<String>) registryConfig.get("Options");
        // Heap options are excluded because JvmMs and JvmMx travel as separate keys.
        List<String> mergedOptions = mergeWindowsJvmOptions(oldOptions, options, true, true);
        // An empty result is stored as "" rather than removed, so the rebuilt block still writes
        // set "JvmArgs=" and the old value is cleared.
        if (mergedOptions.isEmpty()) {
            oldConfig.put("JvmArgs", "");
        } else {
            oldConfig.put("JvmArgs", String.join(";", mergedOptions));
        }
    }

    private static void overrideConfigIfPresent(Map<String, String> config,
                                                Map<String, Object> registryConfig,
                                                String configKey,
                                                String registryKey,
                                                boolean integerValue) {
        if (!registryConfig.containsKey(registryKey)) {
            return;
        }
        // The cast requires these registry values to be strings. A blank value, including
        // whitespace only, is stored as "", so the key still overrides.
        String value = (String) registryConfig.get(registryKey);
        if (integerValue) {
            value = normalizeWindowsRegistryInteger(value);
        }
        if (StrUtil.isBlank(value)) {
            config.put(configKey, "");
        } else {
            config.put(configKey, value);
        }
    }

    static String normalizeWindowsRegistryInteger(String value) {
        String normalized = StrUtil.emptyToDefault(value, "").trim();
        // Only a 0x-prefixed hex literal is converted. Any other value is returned trimmed, and
        // null becomes "".
        if (!normalized.matches("(?i)0x[0-9a-f]+")) {
            return normalized;
        }
        try {
            // "0x200" gives "512". A value above Long.MAX_VALUE fails to parse and is returned
            // unconverted.
            return String.valueOf(Long.parseLong(normalized.substring(2), 16));
        } catch (NumberFormatException ignored) {
            return normalized;
        }
    }

    // 按 ; 或 # 拆分 JVM 参数，保留引号内的分隔符，避免误拆。
    static List<String> splitWindowsJvmOptions(String value) {
        String normalized = stripOuterQuotes(StrUtil.emptyToDefault(value, ""));
        if (StrUtil.isBlank(normalized)) {
            return Collections.emptyList();
        }
        List<String> options = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inValueQuotes = false;
        boolean groupWrapperOpen = false;
        // Quote rules: a quote that starts a segment while no wrapper is open opens an outer group
        // wrapper and is dropped. While the wrapper is open, a quote at the last character closes
        // it and is dropped too. Any other quote toggles value quoting and is kept, so ; and #
        // inside it do not split. Example: -Da=1;-Db="x;y" gives [-Da=1, -Db="x;y"].
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == '"') {
                if (inValueQuotes) {
                    inValueQuotes = false;
                    current.append(ch);
                } else if (current.length() == 0 && !groupWrapperOpen) {
                    // 首个引号视为外层分组引号，不计入参数
                    groupWrapperOpen = true;
                } else if (groupWrapperOpen && i == normalized.length() - 1) {
                    // 整行被外层 "..." 包裹时，吞掉仅用于分组的尾引号
                    groupWrapperOpen = false;
                } else {
                    inValueQuotes = true;
                    current.append(ch);
                }
            } else if ((ch == ';' || ch == '#') && !inValueQuotes) {
                options.add(current.toString());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        // The last segment is always added, so a trailing separator or ";;" yields empty entries;
        // putWindowsJvmOptions drops them later.
        options.add(current.toString());
        return options;
    }

    /**
     * The later list wins per key, and the result keeps the order of first appearance. Blank
     * entries and -noverify are always dropped.
     */
    static List<String> mergeWindowsJvmOptions(List<String> baseOptions,
                                               List<String> overridingOptions,
                                               boolean excludeTemplateOptions,
                                               boolean excludeHeapOptions) {
        Map<String, String> merged = new LinkedHashMap<String, String>();
        putWindowsJvmOptions(merged, baseOptions, excludeTemplateOptions, excludeHeapOptions);
        putWindowsJvmOptions(merged, overridingOptions, excludeTemplateOptions, excludeHeapOptions);
        return new ArrayList<String>(merged.values());
    }

    private static void putWindowsJvmOptions(Map<String, String> merged,
                                             List<String> options,
                                             boolean excludeTemplateOptions,
                                             boolean excludeHeapOptions) {
        if (options == null) {
            return;
        }
        for (String rawOption : options) {
            String option = StrUtil.emptyToDefault(rawOption, "").trim();
            if (StrUtil.isBlank(option) || "-noverify".equalsIgnoreCase(option)) {
                continue;
            }
            String key = canonicalWindowsJvmOptionKey(option);
            if ((excludeTemplateOptions && WINDOWS_TEMPLATE_JVM_OPTION_KEYS.contains(key))
                    || (excludeHeapOptions && ("-xms".equals(key) || "-xmx".equals(key)))) {
                continue;
            }
            // LinkedHashMap keeps the position of the first option with this key but stores the
            // value of the last one, so an overriding option replaces the base option in place.
            // Example: base [-Da=1, -Db=2] and override [-Da=3] give [-Da=3, -Db=2].
            merged.put(key, option);
        }
    }

    /**
     * Builds the lower-cased dedup key: "-Dfoo=bar" becomes "-dfoo", "-Xmx2g" becomes "-xmx", and
     * "-XX:MaxMetaspaceSize=256m" becomes "-xx:maxmetaspacesize". The -xx:+/- check must stay
     * before the plain -xx: check.
     */
    private static String canonicalWindowsJvmOptionKey(String option) {
        String normalized = StrUtil.emptyToDefault(option, "").trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.startsWith("-d")) {
            int equalsIndex = lower.indexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        // The plus and minus forms share one key, so "-XX:-UseG1GC" replaces "-XX:+UseG1GC"
        // instead of both being kept; both map to "-xx:useg1gc".
        if (lower.startsWith("-xx:+") || lower.startsWith("-xx:-")) {
            int equalsIndex = lower.indexOf('=');
            String suffix = equalsIndex > 0 ? lower.substring(5, equalsIndex) : lower.substring(5);
            return "-xx:" + suffix;
        }
        if (lower.startsWith("-xx:")) {
            int equalsIndex = lower.indexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        if (lower.startsWith("-xms")) {
            return "-xms";
        }
        if (lower.startsWith("-xmx")) {
            return "-xmx";
        }
        if (lower.startsWith("--add-opens=") || lower.startsWith("--add-exports=")) {
            // lastIndexOf keeps the module/package part in the key, so each target stays a
            // separate option. Example: "--add-opens=java.base/java.lang=ALL-UNNAMED" gives
            // "--add-opens=java.base/java.lang".
            int equalsIndex = lower.lastIndexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        int equalsIndex = lower.indexOf('=');
        return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
    }

    // 把注册表中的 Options9 合并进 service.bat 首个 --JvmOptions9 参数：以 # 分隔，同名参数以注册表为准。
    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        @SuppressWarnings("unchecked")
        List<String> options9 = (List<String>) registryConfig.get("Options9");
        List<String> finalLines = new ArrayList<String>();
        boolean replaced = false;
        for (String line : lines) {
            // Only the first line containing --JvmOptions9 is rewritten; any later ones are copied
            // unchanged.
            if (!replaced && line.contains("--JvmOptions9")) {
                Matcher matcher = Pattern.compile("--JvmOptions9\\s+\"([^\"]*)\"").matcher(line);
                // If the value is not in double quotes, the template side is empty and the line is
                // rebuilt from the registry options only.
                List<String> templateOptions9 = matcher.find() ? splitWindowsJvmOptions(matcher.group(1))
                        : Collections.<String>emptyList();
                List<String> mergedOptions9 = mergeWindowsJvmOptions(templateOptions9, options9, false, false);
                String joinedOptions9 = String.join("#", mergedOptions9);
                // Text after the quoted value is not kept, except a trailing ^, which is re-added
                // so the next line stays part of the command. The prefix before --JvmOptions9 is
                // kept.
                String suffix = line.trim().endsWith("^") ? " ^" : "";
                String prefix = line.substring(0, line.indexOf("--JvmOptions9"));
                finalLines.add(prefix + "--JvmOptions9 \"" + joinedOptions9 + "\"" + suffix);
                replaced = true;
            } else {
                finalLines.add(line);
            }
        }
        return finalLines;
    }

    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws Exception {
        // 先读取 "@echo off" 之后紧邻的 set 配置块，遇到非配置项即停止；再在全文件中为 JvmMx/JvmMs/JAVA_HOME/JvmArgs
        // 补齐缺失的值。值原样保留（含 %VAR%），不在此展开。
        Map<String, String> config = new HashMap<String, String>();
        // The file is read with the platform default charset, so non-ASCII values depend on the
        // machine's locale.
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean headerConfigBlock = false;
        // First pass: lines before @echo off are ignored. After it, blank lines are skipped and
        // the first line that is not a managed set ends the pass. A later duplicate in the block
        // overwrites an earlier one. Without @echo off this pass reads nothing.
        for (String line : lines) {
            if (!headerConfigBlock) {
                if (line.trim().matches("(?i)@echo\\s+off")) {
                    headerConfigBlock = true;
                }
                continue;
            }
            if (StrUtil.isBlank(line)) {
                continue;
            }
            String key = readBatSetName(line);
            if (!isWindowsServiceBatConfigKey(key)) {
                break;
            }
            putSetValue(config, line, key);
        }
        // Second pass: the whole file is scanned, including lines before @echo off, and only
        // missing keys are filled; the first match wins. CATALINA_BASE and CATALINA_HOME are never
        // filled this way.
        for (String line : lines) {
            String key = readBatSetName(line);
            if (isFallbackWindowsServiceBatConfigKey(key) && !containsWindowsServiceBatConfigKey(config, key)) {
                putSetValue(config, line, key);
            }
        }
        return config;
    }

    /**
     * The match is case-insensitive. A blank or null name never matches, which is what ends the
     * header block in the first pass.
     */
    private boolean isWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return false;
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFallbackWindowsServiceBatConfigKey(String key) {
        return "JvmMx".equalsIgnoreCase(key)
                || "JvmMs".equalsIgnoreCase(key)
                || "JAVA_HOME".equalsIgnoreCase(key)
                || "JvmArgs".equalsIgnoreCase(key);
    }

    private boolean containsWindowsServiceBatConfigKey(Map<String, String> config, String key) {
        // Canonicalising makes the lookup case-insensitive, so a "jvmmx" line finds the stored
        // "JvmMx".
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        return StrUtil.isNotBlank(canonicalKey) && config.containsKey(canonicalKey);
    }

    private String canonicalWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return configKey;
            }
        }
        return key;
    }

    private void putSetValue(Map<String, String> config, String line, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    private String readBatSetValue(String line, String key) {
        String name = readBatSetName(line);
        if (!key.equalsIgnoreCase(StrUtil.emptyToDefault(name, ""))) {
            return null;
        }
        String body = normalizeBatSetBody(line);
        int eqIndex = body.indexOf('=');
        // eqIndex cannot be negative here, because a matching name means '=' was found. The value
        // is everything after the first '=', trimmed: set "JvmArgs=-Da=b" gives "-Da=b".
        return body.substring(eqIndex + 1).trim();
    }

    private String readBatSetName(String line) {
        String body = normalizeBatSetBody(line);
        if (body == null) {
            return null;
        }
        int eqIndex = body.indexOf('=');
        if (eqIndex < 0) {
            return null;
        }
        return body.substring(0, eqIndex).trim();
    }

    private String normalizeBatSetBody(String line) {
        String trimmed = line == null ? "" : line.trim();
        // This requires "set" followed by a space, in any case; "set/a" or set followed by a tab
        // is not recognised.
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        String body = trimmed.substring(3).trim();
        // 去掉 set "K=V" 写法的外层引号
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    // 固定渲染为 set "K=V" 六条：值为 null 跳过，非 null（含空串）一律写成 set "K=<v>"。
    static List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        List<String> configLines = new ArrayList<String>();
        addBatConfigLine(configLines, "JvmMx", oldConfig.get("JvmMx"));
        addBatConfigLine(configLines, "JvmMs", oldConfig.get("JvmMs"));
        addBatConfigLine(configLines, "CATALINA_BASE", oldConfig.get("CATALINA_BASE"));
        addBatConfigLine(configLines, "CATALINA_HOME", oldConfig.get("CATALINA_HOME"));
        addBatConfigLine(configLines, "JAVA_HOME", oldConfig.get("JAVA_HOME"));
        addBatConfigLine(configLines, "JvmArgs", oldConfig.get("JvmArgs"));
        return configLines;
    }

    private static void addBatConfigLine(List<String> lines, String key, String value) {
        // A null value writes no line, so the old line for that key also survives the rewrite. ""
        // writes set "K=", which clears the key.
        if (value != null) {
            lines.add("set \"" + key + "=" + value + "\"");
        }
    }

    private List<String> insertAfterEchoOff(List<String> originalLines, List<String> configLines) {
        List<String> finalLines = new ArrayList<String>();
        // Only keys that get a new line are removed elsewhere.
        Set<String> overrideKeys = collectBatConfigKeys(configLines);
        boolean inserted = false;
        for (String line : originalLines) {
            // The block goes after the first @echo off only. Old set lines for keys in the block
            // are removed everywhere, including before @echo off, so each key is defined once.
            if (!inserted && line.trim().matches("(?i)@echo\\s+off")) {
                finalLines.add(line);
                finalLines.addAll(configLines);
                inserted = true;
                continue;
            }
            if (isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                continue;
            }
            finalLines.add(line);
        }
        if (!inserted) {
            // 没找到 @echo off：仍删除旧的同名定义，并把新块前置。
            finalLines = new ArrayList<String>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    private Set<String> collectBatConfigKeys(List<String> configLines) {
        Set<String> keys = new HashSet<String>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return keys;
    }

    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (overrideKeys.contains(key.toLowerCase(Locale.ROOT)) && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    // 把 service.bat 安装命令中的模板参数通过 //US// 同步到已安装的 Windows 服务，并用 //PS 反查校验。
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        File serviceBat = new File(binDir, "service.bat");
        // These two checks throw before the try, so they are not logged here.
        if (!serviceBat.exists()) {
            throw new BaseException("500", "service.bat 不存在，无法同步 Windows 服务模板参数: " + serviceBat.getAbsolutePath());
        }

        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new BaseException("500",
                    "未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }

        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName, binDir, serviceExecutable);
            // When nothing is found, no //US// call is made and the installed service is left as
            // it is.
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }

            LoggerUtil.writeInfoLog(logPrefix
                    + "开始同步 Windows 服务模板参数: service=" + serviceName
                    + "，keys=" + String.join(", ", parameters.keySet()));

            List<String> args = new ArrayList<String>();
            args.add("//US//" + serviceName);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A blank value is passed as one "--Key=" argument to clear it. A non-blank value
                // is passed as two arguments, name then value.
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                } else {
                    args.add("--" + entry.getKey());
                    args.add(entry.getValue());
                }
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(),
                    args.toArray(new String[0]));
            LoggerUtil.writeInfoLog(logPrefix
                    + "Windows 服务模板参数写入成功，开始 //PS 反查: " + serviceName);
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix
                    + "Windows 服务模板参数同步完成: " + String.join(", ", parameters.keySet())
                    + "；已保留服务运行账号");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    private void restoreWindowsServiceRegistrySnapshot(File binDir,
                                                       WindowsServiceJavaRegistrySnapshot snapshot,
                                                       String logPrefix) {
        // A missing or unreadable snapshot leaves the registry unchanged.
        if (snapshot == null || !snapshot.isReadable()) {
            LoggerUtil.writeInfoLog(logPrefix + "无可用的升级前注册表 Java 快照，跳过精确恢复");
            return;
        }
        LoggerUtil.writeInfoLog(logPrefix + "开始精确恢复 Windows 服务注册表 Java 配置: " + snapshot.getRegistryPath());
        for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            WindowsRegistryValueSnapshot value = snapshot.getValue(valueName);
            // A value absent before the upgrade is deleted. This uses the unchecked call, so a
            // value that is already absent does not stop the rollback.
            if (value == null) {
                execWindowsDirectCommand(binDir, "reg.exe", "delete", snapshot.getRegistryPath(), "/v", valueName, "/f");
                continue;
            }
            // /f overwrites without a prompt, rewriting the original type and raw value.
            execWindowsDirectCommandChecked(binDir,
                    "reg.exe",
                    "add",
                    snapshot.getRegistryPath(),
                    "/v", valueName,
                    "/t", value.getType(),
                    "/d", value.getRawValue(),
                    "/f");
        }
        // After all writes, the whole key is read back and must match the snapshot value by value,
        // or the rollback fails.
        WindowsCommandResult verifyResult = execWindowsDirectCommand(binDir,
                "reg.exe",
                "query",
                snapshot.getRegistryPath());
        if (verifyResult.exitCode != 0) {
            throw new BaseException("500", logPrefix + "恢复后无法读取 Windows 服务注册表 Java 配置: "
                    + String.join(" | ", verifyResult.outputLines));
        }
        WindowsServiceJavaRegistrySnapshot restored = parseWindowsServiceRegistrySnapshot(snapshot.getRegistryPath(), verifyResult.outputLines);
        if (!snapshot.sameValues(restored)) {
            throw new BaseException("500", logPrefix + "Windows 服务注册表 Java 配置回滚后反查不一致");
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务升级前注册表 Java 配置已精确恢复");
    }

    // 解析 service.bat 中 //IS// 安装命令后续行的 Procrun 参数：只保留可同步的 key 并展开其中的变量，
    // 遇到不以 ^ 续行的行即结束。
    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat,
                                                                     String serviceName,
                                                                     File binDir,
                                                                     File serviceExecutable) throws Exception {
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable, batConfig);
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
        for (String line : lines) {
            String trimmed = StrUtil.emptyToDefault(line, "").trim();
            if (!inInstallCommand) {
                // The //IS// line itself is not parsed. Parameters come only from the lines that
                // follow it, and only the first install command is read.
                if (trimmed.contains("//IS//")) {
                    inInstallCommand = true;
                }
                continue;
            }

            // A line without a trailing ^ is still parsed and then ends the command. A blank line
            // or a non "--" line also ends it unless it ends with ^.
            boolean continued = trimmed.endsWith("^");
            String optionLine = stripWindowsBatchContinuation(trimmed);
            if (StrUtil.startWith(optionLine, "--")) {
                Map.Entry<String, String> parameter = parseWindowsServiceParameterLine(optionLine);
                if (parameter != null) {
                    String canonicalKey = canonicalWindowsServiceTemplateSyncKey(parameter.getKey());
                    if (StrUtil.isNotBlank(canonicalKey)) {
                        // A repeated key keeps its first position but takes the last value.
                        parameters.put(canonicalKey, expandWindowsServiceVariables(parameter.getValue(), variables));
                    }
                }
            }
            if (!continued) {
                break;
            }
        }
        return parameters;
    }

}
