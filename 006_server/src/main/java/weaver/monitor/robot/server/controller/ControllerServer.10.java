package weaver.monitor.robot.server.controller;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.io.IOException;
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
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;

public class ControllerServer implements PluginController {

    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx", "JvmMs", "CATALINA_BASE", "CATALINA_HOME", "JAVA_HOME", "JvmArgs"
    );

    /**
     * For example, " 0x200 " gives "512". Null gives "". Non-hex text is returned trimmed. Hex
     * beyond the long range fails to parse and is returned unchanged.
     */
    static String normalizeWindowsRegistryInteger(String value) {
        String normalized = StrUtil.emptyToDefault(value, "").trim();
        if (!normalized.matches("(?i)0x[0-9a-f]+")) {
            return normalized;
        }
        try {
            return String.valueOf(Long.parseLong(normalized.substring(2), 16));
        } catch (NumberFormatException ignored) {
            return normalized;
        }
    }

    /**
     * Splits on ';' or '#' outside value quotes. For example, -Da="x;y";-Xmx1g gives [-Da="x;y",
     * -Xmx1g]. Empty tokens are kept, so "a;;b" and a trailing separator yield "" entries, which
     * putWindowsJvmOptions later skips.
     */
    static List<String> splitWindowsJvmOptions(String value) {
        String normalized = stripOuterQuotes(StrUtil.emptyToDefault(value, ""));
        if (StrUtil.isBlank(normalized)) {
            return Collections.emptyList();
        }
        List<String> options = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inValueQuotes = false;
        boolean groupWrapperOpen = false;
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == '"') {
                if (inValueQuotes) {
                    inValueQuotes = false;
                    current.append(ch);
                } else if (current.length() == 0 && !groupWrapperOpen) {
                    groupWrapperOpen = true;
                } else if (groupWrapperOpen && i == normalized.length() - 1) {
                    groupWrapperOpen = false;
                } else {
                    inValueQuotes = true;
                    current.append(ch);
                }
                continue;
            }
            // Separators inside value quotes stay part of the option.
            if ((ch == ';' || ch == '#') && !inValueQuotes) {
                options.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        options.add(current.toString());
        return options;
    }

    /**
     * Options are keyed by canonical key, and the overriding list wins. A replaced key keeps its
     * first position in the LinkedHashMap. For example, base [-Xmx1g, -Dfoo=1] with overriding
     * [-Dfoo=2, -Xss1m] gives [-Xmx1g, -Dfoo=2, -Xss1m]. With excludeHeapOptions, -Xmx1g is
     * dropped as well.
     */
    static List<String> mergeWindowsJvmOptions(List<String> baseOptions, List<String> overridingOptions,
                                               boolean excludeTemplateOptions, boolean excludeHeapOptions) {
        Map<String, String> merged = new LinkedHashMap<>();
        putWindowsJvmOptions(merged, baseOptions, excludeTemplateOptions, excludeHeapOptions);
        putWindowsJvmOptions(merged, overridingOptions, excludeTemplateOptions, excludeHeapOptions);
        return new ArrayList<>(merged.values());
    }

    private static void putWindowsJvmOptions(Map<String, String> merged, List<String> options,
                                             boolean excludeTemplateOptions, boolean excludeHeapOptions) {
        if (options == null) {
            return;
        }
        for (String rawOption : options) {
            String option = StrUtil.emptyToDefault(rawOption, "").trim();
            // -noverify is always discarded, whatever its case.
            if (StrUtil.isBlank(option) || "-noverify".equalsIgnoreCase(option)) {
                continue;
            }
            String key = canonicalWindowsJvmOptionKey(option);
            if ((excludeTemplateOptions && WINDOWS_TEMPLATE_JVM_OPTION_KEYS.contains(key))
                    || (excludeHeapOptions && ("-xms".equals(key) || "-xmx".equals(key)))) {
                continue;
            }
            merged.put(key, option);
        }
    }

    /**
     * Examples: -Dfoo=bar gives -dfoo. -XX:+UseG1GC and -XX:-UseG1GC both give -xx:useg1gc, so a
     * later flip replaces the earlier flag. -Xmx512m gives -xmx.
     */
    private static String canonicalWindowsJvmOptionKey(String option) {
        String normalized = StrUtil.emptyToDefault(option, "").trim();
        String lower = normalized.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("-d")) {
            int equalsIndex = lower.indexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        if (lower.startsWith("-xx:+") || lower.startsWith("-xx:-")) {
            int equalsIndex = lower.indexOf('=');
            // 5 is the length of "-xx:+" or "-xx:-", so the sign is dropped from the key.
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
            // lastIndexOf keeps the module/package in the key.
            // --add-opens=java.base/java.lang=ALL-UNNAMED keys as --add-opens=java.base/java.lang,
            // so different packages do not collide.
            int equalsIndex = lower.lastIndexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        int equalsIndex = lower.indexOf('=');
        return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
    }

    /**
     * 解析 service.bat 中 @echo off 之后的头部 set 配置块，缺失的关键项再从全文补读。
     */
    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws IOException {
        Map<String, String> config = new HashMap<>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean headerConfigBlock = false;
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
        for (String line : lines) {
            String key = readBatSetName(line);
            if (isFallbackWindowsServiceBatConfigKey(key)
                    && !containsWindowsServiceBatConfigKey(config, key)) {
                putSetValue(config, line, key);
            }
        }
        return config;
    }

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
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        return StrUtil.isNotBlank(canonicalKey) && config.containsKey(canonicalKey);
    }

    /**
     * Known keys are mapped to their spelling in WINDOWS_SERVICE_BAT_CONFIG_KEYS, which is the map
     * key used by the parser. Unknown keys come back unchanged, and a blank key gives "".
     */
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

    /**
     * 确保 Tomcat Windows 服务存在且可执行路径正确。
     *
     * @return true 表示服务是本次升级中新注册出来的；false 表示复用或更新了原有服务
     */
    private boolean ensureWindowsServiceRegistered(String serviceName, String installPath,
                                                   boolean serviceExisted, String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        if (serviceExisted && windowsServiceExists(serviceName, installPath)) {
            try {
                updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
                syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
                updateWindowsServiceStartup(serviceName, binDir, logPrefix);
                LoggerUtil.writeInfoLog(logPrefix + "保留原 Windows 服务对象和运行账号，已更新可执行路径、模板参数和启动类型: " + serviceName);
                return false;
            } catch (Exception e) {
                String errorMsg = logPrefix + "更新 Windows 服务配置失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg, e);
            }
        }
        if (!serviceExisted && windowsServiceExists(serviceName, installPath)) {
            throw new RuntimeException(logPrefix + "Windows 服务在注册前被其他操作创建，拒绝接管: " + serviceName);
        }
        registerWindowsService(serviceName, installPath, logPrefix, targetId);
        boolean serviceExistsAfterRegistration = windowsServiceExists(serviceName, installPath);
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        // sc.exe qc only runs when the service exists and an executable was found.
        boolean binaryPathMatches = serviceExistsAfterRegistration && serviceExecutable != null
                && windowsServiceExecutablePathMatches(
                execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName),
                serviceExecutable.getAbsolutePath());
        if (!serviceExistsAfterRegistration || !binaryPathMatches) {
            throw new RuntimeException(logPrefix + "Windows 服务注册后路径校验失败，拒绝记录事务所有权: " + serviceName);
        }
        // Reaching here means serviceExisted is false and every check passed, so this returns
        // true.
        return isWindowsServiceCreatedByCurrentUpgrade(serviceExisted, true,
                serviceExistsAfterRegistration, binaryPathMatches);
    }

    static boolean isWindowsServiceCreatedByCurrentUpgrade(boolean serviceExistedBefore,
                                                           boolean registrationCompleted,
                                                           boolean serviceExistsAfter,
                                                           boolean binaryPathMatches) {
        return !serviceExistedBefore
                && registrationCompleted
                && serviceExistsAfter
                && binaryPathMatches;
    }

    /**
     * 保留原服务对象和运行账号的前提下，把可执行路径更新到当前 Tomcat 目录。
     */
    private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        // Gives, for example, "C:\t\bin\tomcat9.exe" //RS//Tomcat9. The quotes keep paths with
        // spaces intact.
        String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
        // sc.exe takes the option name with its trailing '=' as one argument and the value as the
        // next.
        execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "binPath=", imagePath);
        verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
    }

    private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir,
                                                    String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
        if (windowsServiceExecutablePathMatches(outputLines, serviceExecutable.getAbsolutePath())) {
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + serviceExecutable.getAbsolutePath());
            return;
        }
        throw new RuntimeException(logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
                + serviceExecutable.getAbsolutePath() + " //RS//" + serviceName
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * 优先使用和服务名同名的 exe，其次选 tomcat<数字>.exe，再退回到第一个不以 w.exe 结尾的 exe，避免误选 Tomcatw.exe。
     */
    private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
        File serviceNameExecutable = new File(binDir, serviceName + ".exe");
        if (serviceNameExecutable.isFile()) {
            return serviceNameExecutable;
        }
        File[] files = binDir.listFiles();
        if (files == null) {
            return null;
        }
        File fallback = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(java.util.Locale.ROOT);
            // The exact service-name exe above bypasses the w.exe filter. The fallback depends on
            // listFiles order, which is not guaranteed. Null is returned when binDir cannot be
            // listed.
            if (!file.isFile() || !name.endsWith(".exe") || name.endsWith("w.exe")) {
                continue;
            }
            if (name.matches("tomcat\\d+\\.exe")) {
                return file;
            }
            if (fallback == null) {
                fallback = file;
            }
        }
        return fallback;
    }

    /**
     * 把 Windows Tomcat 服务启动类型设为自动，并反查确认。
     */
    private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
        execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "start=", "auto");
        verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
    }

    private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
        for (String line : outputLines) {
            String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(java.util.Locale.ROOT);
            // Accepts either the text AUTO_START or the numeric form START_TYPE : 2.
            if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
                + String.join(" | ", outputLines));
    }

    private void putSetValue(Map<String, String> config, String line, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    /**
     * The caller's name check guarantees an '=' in the body, so eqIndex is never -1 here. The
     * value is everything after the first '='. For example, set "JvmMx=1024" gives 1024.
     */
    private String readBatSetValue(String line, String key) {
        String name = readBatSetName(line);
        if (!key.equalsIgnoreCase(StrUtil.emptyToDefault(name, ""))) {
            return null;
        }
        String body = normalizeBatSetBody(line);
        int eqIndex = body.indexOf('=');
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
        // Only "set " followed by a space is recognised. Surrounding quotes are removed only when
        // both ends carry one.
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        String body = trimmed.substring(3).trim();
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    /**
     * 生成写入新 service.bat 的 Tomcat 配置 set 行。
     */
    static List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        List<String> configLines = new ArrayList<>();
        addBatConfigLine(configLines, "JvmMx", oldConfig.get("JvmMx"));
        addBatConfigLine(configLines, "JvmMs", oldConfig.get("JvmMs"));
        addBatConfigLine(configLines, "CATALINA_BASE", oldConfig.get("CATALINA_BASE"));
        addBatConfigLine(configLines, "CATALINA_HOME", oldConfig.get("CATALINA_HOME"));
        addBatConfigLine(configLines, "JAVA_HOME", oldConfig.get("JAVA_HOME"));
        addBatConfigLine(configLines, "JvmArgs", oldConfig.get("JvmArgs"));
        return configLines;
    }

    /**
     * Null values are skipped, but an empty value is still written as set "Key=". Lines always
     * come out in the fixed order of buildWindowsServiceBatConfigLines.
     */
    private static void addBatConfigLine(List<String> lines, String key, String value) {
        if (value != null) {
            lines.add("set \"" + key + "=" + value + "\"");
        }
    }

    private List<String> insertAfterEchoOff(List<String> originalLines, List<String> configLines) {
        List<String> finalLines = new ArrayList<>();
        Set<String> overrideKeys = collectBatConfigKeys(configLines);
        boolean inserted = false;
        for (String line : originalLines) {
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
            finalLines = new ArrayList<>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    /**
     * Names are lower-cased so matching ignores case.
     */
    private Set<String> collectBatConfigKeys(List<String> configLines) {
        Set<String> keys = new HashSet<>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return keys;
    }

    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            // readBatSetValue compares names case-insensitively, so set "jvmmx=..." is also
            // treated as managed.
            if (overrideKeys.contains(key.toLowerCase(java.util.Locale.ROOT))
                    && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把 service.bat 中解析出的模板参数通过 //US// 写回 Windows 服务对象，再用 //PS 反查确认。
     */
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            throw new RuntimeException("service.bat 不存在，无法同步 Windows 服务模板参数: "
                    + serviceBat.getAbsolutePath());
        }
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName,
                    binDir, serviceExecutable);
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "开始同步 Windows 服务模板参数: service="
                    + serviceName + "，keys=" + String.join(", ", parameters.keySet()));
            List<String> args = new ArrayList<>();
            args.add("//US//" + serviceName);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A blank value is sent as the single argument --Key=. A non-blank value is sent
                // as two arguments.
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                } else {
                    args.add("--" + entry.getKey());
                    args.add(entry.getValue());
                }
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), args.toArray(new String[0]));
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数写入成功，开始 //PS 反查: " + serviceName);
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数同步完成: "
                    + String.join(", ", parameters.keySet()) + "；已保留服务运行账号");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

}
