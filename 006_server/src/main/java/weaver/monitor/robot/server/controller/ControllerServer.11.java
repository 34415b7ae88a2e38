package weaver.monitor.robot.server.controller;

import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;

public class ControllerServer implements PluginController {
    /**
     * Restore touches exactly these names: each one is rewritten from the snapshot or deleted.
     * Adding a name here means it will be deleted on restore if the snapshot lacks it.
     */
    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES =
            Arrays.asList("Options", "Options9", "JavaHome", "JvmMs", "JvmMx");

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

    /**
     * The type and raw text are written back verbatim through reg.exe /t and /d.
     */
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

        /**
         * Types compare ignoring case, while raw values must match exactly. A null other is never
         * equal.
         */
        boolean sameValue(WindowsRegistryValueSnapshot other) {
            return other != null && type.equalsIgnoreCase(other.type) && rawValue.equals(other.rawValue);
        }
    }

    /**
     * A null or unreadable snapshot leaves the registry untouched.
     */
    private void restoreWindowsServiceRegistrySnapshot(File binDir, WindowsServiceJavaRegistrySnapshot snapshot, String logPrefix) {
        if (snapshot == null || !snapshot.isReadable()) {
            LoggerUtil.writeInfoLog(logPrefix + "无可用的升级前注册表 Java 快照，跳过精确恢复");
            return;
        }
        LoggerUtil.writeInfoLog(logPrefix + "开始精确恢复 Windows 服务注册表 Java 配置: " + snapshot.getRegistryPath());
        // Values absent from the snapshot are deleted; the rest are written back with their original type
        for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            WindowsRegistryValueSnapshot value = snapshot.getValue(valueName);
            if (value == null) {
                // The exit code of delete is not checked, so a value that is already absent does
                // not abort the restore. The add below is checked and throws on failure.
                execWindowsDirectCommand(binDir, "reg.exe", "delete", snapshot.getRegistryPath(), "/v", valueName, "/f");
            } else {
                execWindowsDirectCommandChecked(binDir, "reg.exe", "add", snapshot.getRegistryPath(),
                        "/v", valueName, "/t", value.getType(), "/d", value.getRawValue(), "/f");
            }
        }
        WindowsCommandResult verifyResult = execWindowsDirectCommand(binDir, "reg.exe", "query", snapshot.getRegistryPath());
        if (verifyResult.exitCode != 0) {
            throw new RuntimeException(logPrefix + "恢复后无法读取 Windows 服务注册表 Java 配置: " + String.join(" | ", verifyResult.outputLines));
        }
        WindowsServiceJavaRegistrySnapshot restored = parseWindowsServiceRegistrySnapshot(snapshot.getRegistryPath(), verifyResult.outputLines);
        // The restore only counts as successful once the re-queried key parses back to the same
        // values as the snapshot. Any difference throws.
        if (!snapshot.sameValues(restored)) {
            throw new RuntimeException(logPrefix + "Windows 服务注册表 Java 配置回滚后反查不一致");
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务升级前注册表 Java 配置已精确恢复");
    }

    /**
     * Returns an empty map when the file has no //IS// line. Only keys that
     * canonicalWindowsServiceTemplateSyncKey accepts are kept, under their canonical spelling. A
     * repeated key keeps its last value, and the map keeps file order. The file is read with the
     * platform default charset.
     */
    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat, String serviceName, File binDir, File serviceExecutable) throws IOException {
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable, batConfig);
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
        // Collect the options of the //IS// install command, following "^" line continuations
        for (String line : lines) {
            String trimmed = StrUtil.emptyToDefault(line, "").trim();
            if (!inInstallCommand) {
                // The //IS// line itself is never parsed, so an option written on that same line
                // is not collected.
                if (trimmed.contains("//IS//")) {
                    inInstallCommand = true;
                }
                continue;
            }
            boolean continued = trimmed.endsWith("^");
            String optionLine = stripWindowsBatchContinuation(trimmed);
            if (StrUtil.startWith(optionLine, "--")) {
                Map.Entry<String, String> parameter = parseWindowsServiceParameterLine(optionLine);
                if (parameter != null) {
                    String canonicalKey = canonicalWindowsServiceTemplateSyncKey(parameter.getKey());
                    if (StrUtil.isNotBlank(canonicalKey)) {
                        parameters.put(canonicalKey, expandWindowsServiceVariables(parameter.getValue(), variables));
                    }
                }
            }
            // The first line without a trailing "^" ends the install command, but its own option
            // has already been collected above.
            if (!continued) {
                break;
            }
        }
        return parameters;
    }

    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir, File serviceExecutable, Map<String, String> batConfig) {
        // Keys must be upper case, because expandWindowsServiceVariables upper-cases every %NAME%
        // before looking it up.
        Map<String, String> variables = new HashMap<String, String>();
        // binDir must have a parent directory. CATALINA_HOME falls back to that parent, and
        // CATALINA_BASE falls back to CATALINA_HOME.
        String installPath = binDir.getParentFile().getAbsolutePath();
        String catalinaHome = StrUtil.emptyToDefault(batConfig.get("CATALINA_HOME"), installPath);
        String catalinaBase = StrUtil.emptyToDefault(batConfig.get("CATALINA_BASE"), catalinaHome);
        variables.put("SERVICE_NAME", serviceName);
        variables.put("CATALINA_HOME", catalinaHome);
        variables.put("CATALINA_BASE", catalinaBase);
        variables.put("EXECUTABLE", serviceExecutable.getAbsolutePath());
        variables.put("CLASSPATH", buildWindowsServiceClasspath(catalinaHome, catalinaBase));
        variables.put("SERVICE_STARTUP_MODE", "auto");
        variables.put("JAVA_HOME", StrUtil.emptyToDefault(batConfig.get("JAVA_HOME"), ""));
        variables.put("JVMARGS", StrUtil.emptyToDefault(batConfig.get("JvmArgs"), ""));
        variables.put("JVMMS", StrUtil.emptyToDefault(batConfig.get("JvmMs"), "128"));
        variables.put("JVMMX", StrUtil.emptyToDefault(batConfig.get("JvmMx"), "256"));
        variables.put("ENDORSED_PROP", new File(catalinaHome, "endorsed").isDirectory() ? "java.endorsed.dirs" : "ignore.endorsed.dirs");
        return variables;
    }

    /**
     * With home C:\t and base C:\t the result is
     * "C:\t\bin\bootstrap.jar;C:\t\bin\tomcat-juli.jar". When base differs, home's tomcat-juli.jar
     * is appended as a third entry.
     */
    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar"
                + ";" + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath += ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        }
        return classpath;
    }

    /**
     * Removes one trailing "^" only: "--JvmMs 128 ^" becomes "--JvmMs 128".
     */
    private static String stripWindowsBatchContinuation(String line) {
        String trimmed = StrUtil.emptyToDefault(line, "").trim();
        if (trimmed.endsWith("^")) {
            return trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * "--JvmMs=128" gives (JvmMs, 128), "--StartMode auto" gives (StartMode, auto), and "--Opt"
     * gives (Opt, ""). Returns null when the line lacks "--" or the key is blank.
     */
    private Map.Entry<String, String> parseWindowsServiceParameterLine(String line) {
        String body = StrUtil.emptyToDefault(line, "").trim();
        if (!StrUtil.startWith(body, "--")) {
            return null;
        }
        body = body.substring(2).trim();
        if (StrUtil.isBlank(body)) {
            return null;
        }
        int whitespaceIndex = firstWhitespaceIndex(body);
        int equalsIndex = body.indexOf('=');
        String key;
        String value;
        // Key and value are separated by whichever of "=" or whitespace comes first
        if (equalsIndex >= 0 && (whitespaceIndex < 0 || equalsIndex < whitespaceIndex)) {
            key = body.substring(0, equalsIndex).trim();
            value = body.substring(equalsIndex + 1).trim();
        } else if (whitespaceIndex >= 0) {
            key = body.substring(0, whitespaceIndex).trim();
            value = body.substring(whitespaceIndex + 1).trim();
        } else {
            key = body.trim();
            value = "";
        }
        if (StrUtil.isBlank(key)) {
            return null;
        }
        return new AbstractMap.SimpleEntry<String, String>(key, stripOuterQuotes(value));
    }

    private int firstWhitespaceIndex(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only one enclosing pair is removed, and only when both ends are quotes. A lone quote stays.
     */
    private static String stripOuterQuotes(String value) {
        String trimmed = StrUtil.emptyToDefault(value, "").trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Matching is case-insensitive and returns the list's own spelling. An empty result means the
     * key is not synced, and callers drop it.
     */
    private static String canonicalWindowsServiceTemplateSyncKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String syncKey : WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS) {
            if (syncKey.equalsIgnoreCase(key)) {
                return syncKey;
            }
        }
        return "";
    }

    /**
     * Names match case-insensitively, so "%catalina_home%\lib" with CATALINA_HOME=C:\t gives
     * "C:\t\lib". "%%" is left as written because the pattern needs at least one character between
     * the percent signs.
     */
    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        // Unknown %VARIABLES% are left as written
        Pattern pattern = Pattern.compile("%([^%]+)%");
        Matcher matcher = pattern.matcher(StrUtil.emptyToDefault(value, ""));
        // StringBuffer is needed because the StringBuilder overload of appendReplacement only
        // exists from Java 9.
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String variableName = matcher.group(1).toUpperCase(Locale.ROOT);
            String replacement = variables.get(variableName);
            if (replacement == null) {
                replacement = matcher.group(0);
            }
            // quoteReplacement keeps "\" and "$" in Windows paths from being read as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The executable path is checked only when the template has Install. The description is
     * checked only when it is non-blank.
     */
    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> parameters, String logPrefix) {
        if (parameters.containsKey("Install")) {
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    /**
     * Every expected key except Install must appear in the //PS// output with an equal value.
     * Extra keys in the output are ignored.
     */
    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> expectedParameters, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), "//PS//" + serviceName);
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务 //PS 反查解析完成: service=" + serviceName
                + "，lines=" + outputLines.size()
                + "，parsedKeys=" + String.join(", ", actualParameters.keySet()));
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            if (actualValue == null) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查缺失: " + entry.getKey()
                        + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getKey(), entry.getValue(), actualValue)) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查不匹配: " + entry.getKey()
                        + "，期望: " + entry.getValue()
                        + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    /**
     * Parses lines such as "--StartMode auto --JvmMs=128" into StartMode=auto, JvmMs=128, assuming
     * both are sync keys. Values of unsynced options are still consumed but dropped. A later
     * occurrence of a key overwrites an earlier one.
     */
    static Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String line : outputLines) {
            String optionLine = stripWindowsBatchContinuation(StrUtil.emptyToDefault(line, "").trim());
            int optionStart = findWindowsServiceOptionStart(optionLine);
            if (optionStart < 0) {
                continue;
            }
            List<String> tokens = splitWindowsCommandLine(optionLine.substring(optionStart));
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (!StrUtil.startWith(token, "--")) {
                    continue;
                }
                String body = token.substring(2).trim();
                if (StrUtil.isBlank(body)) {
                    continue;
                }
                String key;
                String value = "";
                int equalsIndex = body.indexOf('=');
                if (equalsIndex >= 0) {
                    key = body.substring(0, equalsIndex).trim();
                    value = body.substring(equalsIndex + 1).trim();
                } else {
                    key = body;
                    // The next token is the value unless it is itself a known option
                    if (i + 1 < tokens.size() && !isWindowsServiceTemplateOptionToken(tokens.get(i + 1))) {
                        value = tokens.get(i + 1);
                        i++;
                    }
                }
                String canonicalKey = canonicalWindowsServiceTemplateSyncKey(key);
                if (StrUtil.isNotBlank(canonicalKey)) {
                    parameters.put(canonicalKey, stripOuterQuotes(value));
                }
            }
        }
        return parameters;
    }

    /**
     * An unknown "--x" token returns false, so it is taken as the value of the preceding option.
     */
    private static boolean isWindowsServiceTemplateOptionToken(String token) {
        if (!StrUtil.startWith(token, "--")) {
            return false;
        }
        String body = token.substring(2).trim();
        int equalsIndex = body.indexOf('=');
        String key = equalsIndex >= 0 ? body.substring(0, equalsIndex).trim() : body;
        return StrUtil.isNotBlank(canonicalWindowsServiceTemplateSyncKey(key));
    }

    /**
     * For "prunsrv //PS//svc --Startup auto" this returns the index of "--Startup". "a--b" and "--
     * x" are not matched. The loop bound keeps i + 2 in range.
     */
    private static int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        // First "--" at a word start that is followed by a letter
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) == '-' && value.charAt(i + 1) == '-') {
                if (i <= 0 || Character.isWhitespace(value.charAt(i - 1))) {
                    if (Character.isLetter(value.charAt(i + 2))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Quotes toggle grouping and are dropped, with no escape handling. `--Classpath "C:\a
     * b\x.jar"` yields ["--Classpath", "C:\a b\x.jar"], and `--Jvm="a b"` yields the single token
     * "--Jvm=a b". An empty "" yields no token.
     */
    private static List<String> splitWindowsCommandLine(String commandLine) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        String value = StrUtil.emptyToDefault(commandLine, "");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (Character.isWhitespace(ch) && !inQuotes) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * JvmOptions lists compare with List.equals, so order after merging matters. Every other key
     * is compared after path normalization.
     */
    static boolean windowsServiceParameterEquals(String key, String expected, String actual) {
        if ("JvmOptions".equals(key) || "JvmOptions9".equals(key)) {
            List<String> expectedOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(expected), Collections.<String>emptyList(), false, false);
            List<String> actualOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(actual), Collections.<String>emptyList(), false, false);
            return expectedOptions.equals(actualOptions);
        }
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    /**
     * Passes when any output line contains the expected text. It is a substring test, not
     * equality.
     */
    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务描述更新后反查不匹配，期望: " + expectedDescription
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * Any nonzero exit throws with the full command line and its output.
     */
    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommand(workDir, executable, args);
        if (result.exitCode != 0) {
            throw new RuntimeException("命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command) + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    private List<String> execWindowsDirectCommandCheckedWithTimeout(File workDir, long timeoutMillis, String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(workDir, timeoutMillis, executable, args);
        if (result.exitCode != 0) {
            throw new RuntimeException("命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command) + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    private WindowsCommandResult execWindowsDirectCommand(File workDir, String executable, String... args) {
        // The default timeout is 30 minutes, which is 1,800,000 ms.
        return execWindowsDirectCommandWithTimeout(workDir, TimeUnit.MINUTES.toMillis(30), executable, args);
    }

}
