package weaver.monitor.robot.server.controller;
import cn.hutool.core.util.StrUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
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
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;

public class ControllerServer implements PluginController {

    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES = Arrays.asList(
            "Options",
            "Options9",
            "JavaHome",
            "JvmMs",
            "JvmMx"
    );


    /**
     * 读取 Process 输出并设置最大执行时间，超时后终止进程。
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
            LoggerUtil.writeInfoLog("直接执行命令(检查退出码): " + String.join(" ", command));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (workDir != null) {
                processBuilder.directory(workDir);
            }
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            Process runningProcess = process;
            // Output is drained on its own thread so that a child filling the pipe buffer cannot
            // block waitFor until the timeout. stderr is merged in, so this one reader sees
            // everything.
            outputTask = new FutureTask<>(() -> readProcessOutput(runningProcess.getInputStream()));
            Thread outputThread = new Thread(outputTask, "tomcat-windows-command-output");
            outputThread.setDaemon(true);
            outputThread.start();
            // A zero or negative timeout becomes 1 ms instead of an unbounded or invalid wait.
            if (!process.waitFor(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS)) {
                destroyProcess(process);
                throw new RuntimeException("命令执行超过" + Math.max(1L, timeoutMillis)
                        + "毫秒，已终止进程，cmd=" + String.join(" ", command));
            }
            int exitCode = process.exitValue();
            byte[] outputBytes = outputTask.get(10L, TimeUnit.SECONDS);
            List<String> outputLines = decodeProcessOutput(outputBytes);
            return new WindowsCommandResult(command, exitCode, outputLines);
        } catch (RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("命令执行被中断，cmd=" + String.join(" ", command), e);
        } catch (Exception e) {
            throw new RuntimeException("命令执行异常，cmd=" + String.join(" ", command)
                    + "，原因: " + e.getMessage(), e);
        } finally {
            // Runs on every path. destroyProcess is a no-op once the process has exited, and
            // closing the stream lets a blocked reader thread finish.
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

    private void destroyProcess(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        process.destroy();
        try {
            // Ask politely first, then force after 10 s. An interrupt also forces the kill and
            // restores the interrupt flag.
            if (!process.waitFor(10L, TimeUnit.SECONDS)) {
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
        // The bytes are decoded with the platform default charset, the one Windows console tools
        // write in. Blank output gives an empty list, and split drops trailing empty lines.
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        return Arrays.asList(output.split("\\r?\\n"));
    }

    private long remainingTimeoutMillis(long deadlineNanos) {
        long remainingNanos = deadlineNanos - System.nanoTime();
        if (remainingNanos <= 0L) {
            return 0L;
        }
        // A remainder under one millisecond would truncate to 0 and read as expired. For example,
        // 400 µs left gives toMillis 0, reported as 1.
        return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
    }

    private long serviceQueryTimeoutMillis(long deadlineNanos) {
        return Math.min(requireRemainingTimeoutMillis(deadlineNanos, "Windows 服务操作超过阶段时限"),
                TimeUnit.SECONDS.toMillis(60L));
    }

    private long requireRemainingTimeoutMillis(long deadlineNanos, String timeoutMessage) {
        long remainingMillis = remainingTimeoutMillis(deadlineNanos);
        if (remainingMillis <= 0L) {
            throw new RuntimeException(timeoutMessage);
        }
        return remainingMillis;
    }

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
            // The type is compared case-insensitively, but the raw data must match exactly.
            return other != null && type.equalsIgnoreCase(other.type) && rawValue.equals(other.rawValue);
        }
    }

    static final class WindowsServiceJavaRegistrySnapshot {
        private final String registryPath;
        private final Map<String, WindowsRegistryValueSnapshot> values;

        WindowsServiceJavaRegistrySnapshot(String registryPath, Map<String, WindowsRegistryValueSnapshot> values) {
            // An empty path marks an unreadable snapshot; see isReadable.
            this.registryPath = StrUtil.emptyToDefault(registryPath, "");
            // The map is copied in insertion order, so later changes to the caller's map do not
            // alter the snapshot.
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
            // Lookups use the canonical spelling. Any other name maps to "", which parsing never
            // stores, so the result is null.
            return values.get(canonicalWindowsServiceJavaRegistryValueName(name));
        }

        boolean sameValues(WindowsServiceJavaRegistrySnapshot other) {
            if (other == null) {
                return false;
            }
            for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
                WindowsRegistryValueSnapshot expected = getValue(valueName);
                WindowsRegistryValueSnapshot actual = other.getValue(valueName);
                // Both sides missing counts as equal. Only the five tracked names are compared;
                // other values are ignored.
                if (expected == null ? actual != null : !expected.sameValue(actual)) {
                    return false;
                }
            }
            return true;
        }

        Map<String, Object> toServiceConfig() {
            Map<String, Object> config = new HashMap<>();
            putRegistryValue(config, "javaHome", "JavaHome");
            putRegistryValue(config, "xms", "JvmMs");
            putRegistryValue(config, "xmx", "JvmMx");
            putRegistryOptions(config, "options", "Options");
            putRegistryOptions(config, "options9", "Options9");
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
            // A present but blank value still yields the key, so callers can tell "cleared" from
            // "absent".
            if (StrUtil.isBlank(value.getRawValue())) {
                config.put(configKey, Collections.emptyList());
                return;
            }
            // reg.exe prints REG_MULTI_SZ entries separated by the two characters backslash and
            // zero, which this regex matches literally. A blank value gives an empty list rather
            // than [""].
            config.put(configKey, Arrays.asList(value.getRawValue().split("\\\\0")));
        }
    }

    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        List<String> options9 = (List<String>) registryConfig.get("options9");
        List<String> finalLines = new ArrayList<>();
        boolean replaced = false;
        for (String line : lines) {
            // Only the first line containing --JvmOptions9 is rewritten. If its quoted value
            // cannot be parsed, the template options are treated as empty.
            if (!replaced && line.contains("--JvmOptions9")) {
                Matcher matcher = Pattern.compile("--JvmOptions9\\s+\"([^\"]*)\"").matcher(line);
                List<String> templateOptions9 = matcher.find() ? splitWindowsJvmOptions(matcher.group(1)) : Collections.<String>emptyList();
                List<String> mergedOptions9 = mergeWindowsJvmOptions(templateOptions9, options9, false, false);
                // The procrun option list is '#'-separated, for example [-Da=1, -Db=2] becomes
                // "-Da=1#-Db=2".
                String joinedOptions9 = String.join("#", mergedOptions9);
                // The trailing caret is cmd line continuation; dropping it would detach the
                // following lines of the command.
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

    /**
     * 注册 Windows 服务
     */
    private void registerWindowsService(String serviceName, String installPath,
                                        String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        File serviceBat = new File(binDir, "service.bat");
        // The error is pushed to the websocket client before throwing, so the remote side sees why
        // registration stopped.
        if (!serviceBat.exists()) {
            String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        // One 30-minute budget covers both install and the wait for the service to appear; the
        // startup update afterwards is not bounded by it.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30L);
        try {
            execWindowsDirectCommandCheckedWithTimeout(binDir,
                    requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "注册 Windows 服务超过阶段时限: " + serviceName),
                    "cmd.exe", "/c", "service.bat", "install", serviceName);
            waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix, deadlineNanos);
            updateWindowsServiceStartup(serviceName, binDir, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "注册 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
        int attempt = 0;
        while (remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(logPrefix + "等待 Windows 服务注册时被中断: " + serviceName);
            }
            attempt++;
            // Each query is capped at 60 s and at the time left, so one hung sc.exe call cannot
            // overrun the shared deadline.
            long queryTimeoutMillis = Math.min(remainingTimeoutMillis(deadlineNanos), TimeUnit.SECONDS.toMillis(60L));
            if (windowsServiceExists(serviceName, workDir, queryTimeoutMillis)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + attempt);
            // Polls every 5 s, but never sleeps past the deadline.
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(5L), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new RuntimeException("等待 Windows 服务注册超过30分钟: " + serviceName);
    }

    private WindowsServiceJavaRegistrySnapshot readWindowsServiceRegistrySnapshot(String serviceName, String workDir) {
        List<String> failures = new ArrayList<>();
        List<WindowsServiceJavaRegistrySnapshot> snapshots = new ArrayList<>();
        // Both registry views are queried, and a failing view is only recorded. The call throws
        // only when neither view is readable, which stops the upgrade before the service is
        // stopped.
        for (String registryPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            WindowsCommandResult result = execWindowsDirectCommand(new File(workDir), "reg.exe", "query", registryPath);
            if (result.exitCode == 0) {
                WindowsServiceJavaRegistrySnapshot snapshot = parseWindowsServiceRegistrySnapshot(registryPath, result.outputLines);
                LoggerUtil.writeInfoLog("读取 Windows service 注册表 Java 快照成功: " + registryPath);
                snapshots.add(snapshot);
            } else {
                failures.add(registryPath + " => " + String.join(" | ", result.outputLines));
            }
        }
        if (!snapshots.isEmpty()) {
            return selectWindowsServiceRegistrySnapshot(snapshots,
                    readWindowsServiceExecutableBitness(serviceName, workDir));
        }
        throw new RuntimeException("读取已有 Windows service 注册表 Java 配置失败，已在停服前阻断: "
                + String.join("；", failures));
    }

    static WindowsServiceJavaRegistrySnapshot selectWindowsServiceRegistrySnapshot(
            List<WindowsServiceJavaRegistrySnapshot> snapshots, int executableBitness) {
        if (snapshots == null || snapshots.isEmpty()) {
            throw new RuntimeException("没有可用的 Windows service 注册表 Java 快照");
        }
        // A 32-bit service executable reads the WOW6432Node view and a 64-bit one the plain
        // SOFTWARE view. If no snapshot is in the expected view, the checks below still run.
        if (executableBitness == 32 || executableBitness == 64) {
            boolean expectWow6432Node = executableBitness == 32;
            for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
                boolean wow6432Node = snapshot.getRegistryPath().toUpperCase(java.util.Locale.ROOT)
                        .contains("\\WOW6432NODE\\");
                if (wow6432Node == expectWow6432Node) {
                    return snapshot;
                }
            }
        }
        if (snapshots.size() == 1) {
            return snapshots.get(0);
        }
        List<WindowsServiceJavaRegistrySnapshot> snapshotsWithValues = new ArrayList<>();
        for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
            if (snapshot.hasValues()) {
                snapshotsWithValues.add(snapshot);
            }
        }
        if (snapshotsWithValues.size() == 1) {
            return snapshotsWithValues.get(0);
        }
        // Last resort is used when bitness is unknown and zero or several views hold values. It
        // accepts the first view only if every view agrees on all five tracked values; otherwise
        // it refuses rather than guess.
        WindowsServiceJavaRegistrySnapshot first = snapshots.get(0);
        for (int i = 1; i < snapshots.size(); i++) {
            if (!first.sameValues(snapshots.get(i))) {
                throw new RuntimeException("检测到 32/64 位 Windows service 注册表 Java 配置冲突，且无法确认服务可执行文件位数，已在停服前阻断");
            }
        }
        return first;
    }

    private int readWindowsServiceExecutableBitness(String serviceName, String workDir) {
        try {
            List<String> serviceConfig = execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "qc", serviceName);
            String executablePath = extractWindowsServiceExecutablePath(serviceConfig);
            // A path that cannot be extracted means the bitness is unknown. Any exception below
            // also returns 0.
            if (StrUtil.isBlank(executablePath)) {
                return 0;
            }
            // 按 PE 头中的 Machine 字段判断可执行文件位数
            try (RandomAccessFile executable = new RandomAccessFile(executablePath, "r")) {
                // Offset 0x3C holds the PE header position as a little-endian int;
                // RandomAccessFile reads big-endian, so the bytes are reversed before seeking.
                executable.seek(0x3CL);
                int peHeaderOffset = Integer.reverseBytes(executable.readInt());
                executable.seek(peHeaderOffset);
                // The signature is compared as read, in file byte order, so no reversal is needed
                // here; anything else means the bitness is unknown (0).
                if (executable.readInt() != 0x50450000) {
                    return 0;
                }
                // The Machine field is little-endian and unsigned, so it is byte-reversed and
                // masked to 0..0xFFFF before the comparisons.
                int machine = Short.reverseBytes(executable.readShort()) & 0xFFFF;
                if (machine == 0x014C) {
                    return 32;
                }
                if (machine == 0x8664 || machine == 0x0200 || machine == 0xAA64) {
                    return 64;
                }
                return 0;
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("无法确认 Windows service 可执行文件位数，将按双视图配置一致性选择: " + e.getMessage());
            return 0;
        }
    }

    static WindowsServiceJavaRegistrySnapshot parseWindowsServiceRegistrySnapshot(String registryPath,
                                                                                  List<String> outputLines) {
        Map<String, WindowsRegistryValueSnapshot> values = new LinkedHashMap<>();
        // Matches "name REG_TYPE [data]" rows. The key header and blank lines fail the match and
        // are skipped. Names containing spaces cannot match \S+. Missing data is stored as "".
        Pattern valuePattern = Pattern.compile("^\\s*(\\S+)\\s+(REG_[A-Z0-9_]+)(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = valuePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (!matcher.matches()) {
                continue;
            }
            String valueName = canonicalWindowsServiceJavaRegistryValueName(matcher.group(1));
            if (StrUtil.isBlank(valueName)) {
                continue;
            }
            // A repeated name overwrites the earlier row.
            values.put(valueName, new WindowsRegistryValueSnapshot(matcher.group(2), StrUtil.nullToEmpty(matcher.group(3))));
        }
        return new WindowsServiceJavaRegistrySnapshot(registryPath, values);
    }

    private static String canonicalWindowsServiceJavaRegistryValueName(String valueName) {
        for (String candidate : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            if (candidate.equalsIgnoreCase(StrUtil.emptyToDefault(valueName, ""))) {
                return candidate;
            }
        }
        return "";
    }

    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<>();
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        // The 64-bit view comes first, so when bitness cannot decide, it is snapshots.get(0) in
        // the fallback.
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }

    @FunctionalInterface
    private interface FileDeleteStrategy {
        boolean delete() throws Exception;
    }

}
