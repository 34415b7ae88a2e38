package weaver.monitor.rule.common.ui.services.aroundService.impl;
import cn.hutool.core.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;

public class TomcatUpgrader implements MiddlewareUpgrader {

    /**
     * These are the registry values compared by sameValues when deciding whether two snapshots
     * match.
     */
    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES = Arrays.asList(
            "Options",
            "Options9",
            "JavaHome",
            "JvmMs",
            "JvmMx"
    );

    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir, File serviceExecutable,
                                                                     Map<String, String> batConfig) {
        Map<String, String> variables = new HashMap<>();
        // binDir must have a parent directory. The install path is the directory above bin.
        String installPath = binDir.getParentFile().getAbsolutePath();
        // CATALINA_HOME falls back to the install path. CATALINA_BASE then falls back to
        // CATALINA_HOME.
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
        // Heap values fall back to 128 and 256 when the batch config lacks them or has them empty.
        variables.put("JVMMS", StrUtil.emptyToDefault(batConfig.get("JvmMs"), "128"));
        variables.put("JVMMX", StrUtil.emptyToDefault(batConfig.get("JvmMx"), "256"));
        // The endorsed property name depends on whether CATALINA_HOME contains an endorsed
        // directory.
        variables.put("ENDORSED_PROP", new File(catalinaHome, "endorsed").isDirectory()
                ? "java.endorsed.dirs"
                : "ignore.endorsed.dirs");
        return variables;
    }

    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        // With home C:\t and base C:\b this gives
        // "C:\t\bin\bootstrap.jar;C:\b\bin\tomcat-juli.jar;C:\t\bin\tomcat-juli.jar". When both
        // are the same, only the first two entries remain.
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar" + ";"
                + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath = classpath + ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        }
        return classpath;
    }

    /**
     * Trims the line and drops one trailing '^' continuation marker.
     */
    private static String stripWindowsBatchContinuation(String line) {
        String trimmed = StrUtil.emptyToDefault(line, "").trim();
        if (trimmed.endsWith("^")) {
            return trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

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
        // The first '=' wins when it comes before any whitespace. "--Classpath=a b" gives key
        // Classpath and value "a b". "--JvmMs 128" splits on the space. A lone "--Install" gets an
        // empty value.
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
        return new AbstractMap.SimpleEntry<>(key, stripOuterQuotes(value));
    }

    /**
     * Returns -1 when the value has no whitespace.
     */
    private int firstWhitespaceIndex(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only a matching pair of outer quotes is removed. A lone '"' is returned as is.
     */
    private static String stripOuterQuotes(String value) {
        String trimmed = StrUtil.emptyToDefault(value, "").trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Returns the sync-key spelling, matched case-insensitively. An empty result means the key is
     * not synced and should be ignored.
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

    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        // Variable names are upper-cased with Locale.ROOT before lookup, so the variables map must
        // use upper-case keys. Unknown names such as "%FOO%" are written back unchanged.
        Matcher matcher = Pattern.compile("%([^%]+)%").matcher(StrUtil.emptyToDefault(value, ""));
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String variableName = matcher.group(1).toUpperCase(Locale.ROOT);
            String replacement = variables.get(variableName);
            if (replacement == null) {
                replacement = matcher.group(0);
            }
            // Windows paths contain backslashes, and appendReplacement treats '\' and '$'
            // specially, so the replacement text must be quoted.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir,
                                                        Map<String, String> parameters, String logPrefix) {
        // The executable path is checked only when the template installs the service.
        if (parameters.containsKey("Install")) {
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir,
                                                     Map<String, String> expectedParameters, String logPrefix) {
        // Prints the service's stored parameters. A non-zero exit throws before anything is
        // compared.
        List<String> outputLines = execWindowsDirectCommandChecked(
                binDir,
                serviceExecutable.getAbsolutePath(),
                "//PS//" + serviceName
        );
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务 //PS 反查解析完成: service=" + serviceName
                + "，lines=" + outputLines.size() + "，parsedKeys=" + String.join(", ", actualParameters.keySet()));
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            // Install is an action, not a parameter echoed by //PS, so it is skipped here.
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            // A key expected by the template but absent from the //PS output is an error. The full
            // output is included for diagnosis.
            if (actualValue == null) {
                throw new BaseException("500", logPrefix + "Windows 服务模板参数反查缺失: " + entry.getKey()
                        + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getKey(), entry.getValue(), actualValue)) {
                throw new BaseException("500", logPrefix + "Windows 服务模板参数反查不匹配: " + entry.getKey()
                        + "，期望: " + entry.getValue()
                        + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    /**
     * Only keys that map to a sync key are kept, stored under the sync-key spelling. A later
     * duplicate overwrites an earlier one.
     */
    static Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String line : outputLines) {
            // A trailing '^' batch continuation is removed so that multi-line //PS output parses
            // line by line.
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
                    // A bare key takes the next token as its value only when that token is not
                    // itself a recognized option. For example, "--JvmMs 128 --JvmMx 256" gives
                    // JvmMs=128 and JvmMx=256, while "--StartMode --JvmMs 128" leaves StartMode
                    // empty. An unrecognized "--x" token that follows is still consumed as a
                    // value.
                    if (i + 1 < tokens.size() && !isWindowsServiceTemplateOptionToken(tokens.get(i + 1))) {
                        value = tokens.get(++i);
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
     * An option starts at "--" that is at the line start or after whitespace and is followed by a
     * letter. This skips any leading executable path. The loop stops at length-2 so that i+2 stays
     * in range, and a bare "--" never matches.
     */
    private static int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) == '-' && value.charAt(i + 1) == '-'
                    && (i <= 0 || Character.isWhitespace(value.charAt(i - 1)))
                    && Character.isLetter(value.charAt(i + 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Quotes only toggle grouping and are dropped. There are no escapes, and an unbalanced quote
     * runs to the end. An empty "" pair produces no token.
     */
    private static List<String> splitWindowsCommandLine(String commandLine) {
        List<String> tokens = new ArrayList<>();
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

    static boolean windowsServiceParameterEquals(String key, String expected, String actual) {
        // JVM option keys are compared as ordered lists after the same split and merge on both
        // sides. All other keys are compared with Windows path normalization.
        if ("JvmOptions".equals(key) || "JvmOptions9".equals(key)) {
            List<String> expectedOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(expected), Collections.emptyList(), false, false);
            List<String> actualOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(actual), Collections.emptyList(), false, false);
            return expectedOptions.equals(actualOptions);
        }
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            // Any output line that contains the expected text passes, since sc.exe wraps the
            // description in other lines.
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new BaseException("500", logPrefix + "Windows 服务描述更新后反查不匹配，期望: " + expectedDescription
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * 检查退出码的直接命令执行，退出码非 0 时抛出异常。
     */
    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommand(workDir, executable, args);
        if (result.exitCode != 0) {
            throw new BaseException("500", "命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command)
                    + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    /**
     * 带超时的直接命令执行，退出码非 0 时抛出异常。
     */
    private List<String> execWindowsDirectCommandCheckedWithTimeout(File workDir, long timeoutMillis,
                                                                    String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(workDir, timeoutMillis, executable, args);
        if (result.exitCode != 0) {
            throw new BaseException("500", "命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command)
                    + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    /**
     * 直接命令执行（默认超时 30 分钟），不检查退出码，由调用方决定如何处理。
     */
    private WindowsCommandResult execWindowsDirectCommand(File workDir, String executable, String... args) {
        return execWindowsDirectCommandWithTimeout(workDir, TimeUnit.MINUTES.toMillis(30), executable, args);
    }

    /**
     * 直接命令执行，带超时保护，标准错误合并到标准输出。
     */
    private WindowsCommandResult execWindowsDirectCommandWithTimeout(File workDir, long timeoutMillis,
                                                                     String executable, String... args) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        Process process = null;
        FutureTask<byte[]> outputTask = null;
        try {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 直接执行命令(检查退出码): " + String.join(" ", command));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (workDir != null) {
                processBuilder.directory(workDir);
            }
            // Stderr is merged into stdout so that a single reader drains everything and error
            // text appears in the result lines.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            Process runningProcess = process;
            // Output is drained on a separate thread so that waitFor can enforce the timeout.
            // Without this, a child that fills the pipe buffer would block forever.
            outputTask = new FutureTask<>(() -> readProcessOutput(runningProcess.getInputStream()));
            Thread outputThread = new Thread(outputTask, "tomcat-windows-command-output");
            // A daemon thread, so a stuck reader cannot keep the JVM alive.
            outputThread.setDaemon(true);
            outputThread.start();

            // The timeout is clamped to at least 1 ms, so a zero or negative value still waits
            // briefly instead of failing at once.
            if (!process.waitFor(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS)) {
                destroyProcess(process);
                throw new BaseException("500", "命令执行超过" + Math.max(1L, timeoutMillis)
                        + "毫秒，已终止进程，cmd=" + String.join(" ", command));
            }
            int exitCode = process.exitValue();
            // Output is collected only after the process exits, with at most 10 more seconds. A
            // TimeoutException here is reported through the generic catch.
            byte[] outputBytes = outputTask.get(10, TimeUnit.SECONDS);
            List<String> outputLines = decodeProcessOutput(outputBytes);
            return new WindowsCommandResult(command, exitCode, outputLines);
        } catch (BaseException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers.
            Thread.currentThread().interrupt();
            throw new BaseException("500", "命令执行被中断，cmd=" + String.join(" ", command));
        } catch (Exception e) {
            throw new BaseException("500", "命令执行异常，cmd=" + String.join(" ", command)
                    + "，原因: " + e.getMessage());
        } finally {
            // Destroying the process is a no-op if it already exited. Closing its stream unblocks
            // a reader still stuck in read.
            if (process != null) {
                destroyProcess(process);
                try {
                    process.getInputStream().close();
                } catch (IOException ignored) {
                }
            }
            if (outputTask != null && !outputTask.isDone()) {
                outputTask.cancel(true);
            }
        }
    }

    /**
     * 终止命令进程：先正常结束，10 秒内未退出则强制结束。
     */
    private void destroyProcess(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        process.destroy();
        try {
            // Stops the process gracefully first, then forcibly after 10 seconds.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private byte[] readProcessOutput(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private List<String> decodeProcessOutput(byte[] bytes) {
        // Output is decoded with the platform default charset and split on CRLF or LF. Blank
        // output yields an empty list.
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        return Arrays.asList(output.split("\\r?\\n"));
    }

    /**
     * Holds the command, exit code and decoded output lines for the checked callers.
     */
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
     * Windows 服务 Java 配置注册表值快照。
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
         * The registry type is compared ignoring case, but the raw value must match exactly.
         */
        boolean sameValue(WindowsRegistryValueSnapshot other) {
            return other != null
                    && type.equalsIgnoreCase(other.type)
                    && rawValue.equals(other.rawValue);
        }
    }

    /**
     * Windows 服务 Java 配置注册表快照。
     */
    static final class WindowsServiceJavaRegistrySnapshot {

        private final String registryPath;

        private final Map<String, WindowsRegistryValueSnapshot> values;

        WindowsServiceJavaRegistrySnapshot(String registryPath, Map<String, WindowsRegistryValueSnapshot> values) {
            // A null path becomes "", which makes the snapshot report not readable, as empty()
            // does.
            this.registryPath = StrUtil.emptyToDefault(registryPath, "");
            // The map is copied, so later changes to the caller's map do not affect this snapshot.
            this.values = new LinkedHashMap<>(values);
        }

        static WindowsServiceJavaRegistrySnapshot empty() {
            return new WindowsServiceJavaRegistrySnapshot("", Collections.emptyMap());
        }

        boolean isReadable() {
            return StrUtil.isNotBlank(registryPath);
        }

        boolean hasValues() {
            return !values.isEmpty();
        }

        String getRegistryPath() {
            return registryPath;
        }

        WindowsRegistryValueSnapshot getValue(String name) {
            return values.get(canonicalWindowsServiceJavaRegistryValueName(name));
        }

        boolean sameValues(WindowsServiceJavaRegistrySnapshot other) {
            if (other == null) {
                return false;
            }
            for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
                WindowsRegistryValueSnapshot expected = getValue(valueName);
                WindowsRegistryValueSnapshot actual = other.getValue(valueName);
                // Only the listed value names are compared. A name absent from both snapshots
                // counts as equal.
                if (expected == null ? actual != null : !expected.sameValue(actual)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Maps registry value names to config keys, for example JavaHome to JAVA_HOME. Values that
         * are absent are left out of the map.
         */
        Map<String, Object> toServiceConfig() {
            Map<String, Object> config = new HashMap<>();
            putRegistryValue(config, "JAVA_HOME", "JavaHome");
            putRegistryValue(config, "JvmMs", "JvmMs");
            putRegistryValue(config, "JvmMx", "JvmMx");
            putRegistryOptions(config, "Options", "Options");
            putRegistryOptions(config, "Options9", "Options9");
            return config;
        }

        private void putRegistryValue(Map<String, Object> config, String configKey, String valueName) {
            WindowsRegistryValueSnapshot value = getValue(valueName);
            if (value != null) {
                config.put(configKey, value.getRawValue());
            }
        }

        private void putRegistryOptions(Map<String, Object> config, String configKey, String valueName) {
            WindowsRegistryValueSnapshot value = getValue(valueName);
            if (value == null) {
                return;
            }
            // A blank multi-string becomes an empty list rather than a list holding one empty
            // string.
            if (StrUtil.isBlank(value.getRawValue())) {
                config.put(configKey, Collections.emptyList());
                return;
            }
            // 多字符串值中以字面 "\0" 分隔各项
            config.put(configKey, Arrays.asList(value.getRawValue().split("\\\\0")));
        }
    }

}
