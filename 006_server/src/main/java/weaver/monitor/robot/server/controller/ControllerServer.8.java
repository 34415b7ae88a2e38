package weaver.monitor.robot.server.controller;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.ZipUtils;

public class ControllerServer implements PluginController {

    /**
     * Whole-string, case-insensitive match: "Tomcat9" and "tomcat85" pass; "Tomcat", "Tomcat9x"
     * and null do not.
     */
    private boolean isDefaultTomcatServiceName(String serviceName) {
        return StrUtil.emptyToDefault(serviceName, "")
                .matches("(?i)tomcat\\d+");
    }

    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath) {
        List<String> outputLines = execWindowsDirectCommandChecked(
                new File(installPath),
                "sc.exe",
                "qc",
                serviceName
        );
        return windowsServiceBinaryPathMatches(outputLines, installPath);
    }

    static boolean windowsServiceBinaryPathMatches(List<String> outputLines, String installPath) {
        String executablePath = extractWindowsServiceExecutablePath(outputLines);
        String normalizedExecutable = normalizeWindowsPathForCompare(executablePath);
        String normalizedInstallPath = trimTrailingWindowsSeparators(normalizeWindowsPathForCompare(installPath));
        int binIndex = normalizedExecutable.lastIndexOf("\\bin\\");
        // A "\bin\" at index 0 leaves no root to compare, and a blank install path would otherwise
        // match an empty root, so both give false.
        if (binIndex <= 0 || StrUtil.isBlank(normalizedInstallPath)) {
            return false;
        }
        // With "D:\Tomcat\bin\tomcat9.exe" the last "\bin\" gives the root "d:\tomcat", which must
        // equal the install path after the same lowercasing and trailing-separator trimming. The
        // last "\bin\" is used so a "bin" folder higher up the path doesn't cut the root short.
        String serviceTomcatRoot = trimTrailingWindowsSeparators(normalizedExecutable.substring(0, binIndex));
        return serviceTomcatRoot.equals(normalizedInstallPath);
    }

    static boolean windowsServiceExecutablePathMatches(List<String> outputLines, String expectedExecutablePath) {
        String actualExecutable = normalizeWindowsPathForCompare(extractWindowsServiceExecutablePath(outputLines));
        String expectedExecutable = normalizeWindowsPathForCompare(expectedExecutablePath);
        // Compares the full executable path, not just its root; an empty actual path never
        // matches, even an empty expected one.
        return StrUtil.isNotBlank(actualExecutable) && actualExecutable.equals(expectedExecutable);
    }

    private static String extractWindowsServiceExecutablePath(List<String> outputLines) {
        if (outputLines == null) {
            return "";
        }
        for (String line : outputLines) {
            String value = StrUtil.emptyToDefault(line, "").trim();
            // Only the first BINARY_PATH_NAME line counts; a later one is never read.
            if (!value.toUpperCase(Locale.ROOT).startsWith("BINARY_PATH_NAME")) {
                continue;
            }
            int colonIndex = value.indexOf(':');
            if (colonIndex < 0) {
                return "";
            }
            String imagePath = value.substring(colonIndex + 1).trim();
            if (imagePath.startsWith("\"")) {
                int closingQuote = imagePath.indexOf('"', 1);
                // A missing closing quote (-1) or an empty pair of quotes (1) both give "".
                return closingQuote > 1 ? imagePath.substring(1, closingQuote) : "";
            }
            // Unquoted image paths are cut right after the first ".exe", matched in any case, so
            // spaces inside the directory part survive. Only a path with no ".exe" is cut at its
            // first space.
            int executableEnd = imagePath.toLowerCase(Locale.ROOT).indexOf(".exe");
            if (executableEnd >= 0) {
                return imagePath.substring(0, executableEnd + 4).trim();
            }
            int whitespace = imagePath.indexOf(' ');
            return whitespace < 0 ? imagePath : imagePath.substring(0, whitespace);
        }
        return "";
    }

    private static String trimTrailingWindowsSeparators(String value) {
        String normalized = StrUtil.emptyToDefault(value, "");
        // The length check keeps a drive root such as "c:\" intact, while "d:\tomcat9\\" becomes
        // "d:\tomcat9".
        while (normalized.endsWith("\\") && normalized.length() > 3) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Null becomes "". All quotes are removed and '/' becomes '\', so "C:/A/B.exe" and
     * "\"c:\a\b.exe\"" compare equal.
     */
    private static String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .trim()
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Holds the command, its exit code and its output lines, so callers can tell "not found" apart
     * from other failures.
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

    private boolean windowsServiceExists(String serviceName, String workDir) {
        return windowsServiceExists(serviceName, workDir, TimeUnit.SECONDS.toMillis(60L));
    }

    /**
     * Exit 0 means the service exists and 1060 means it does not. Any other result throws rather
     * than guessing, and a blank name is false without running sc.exe.
     */
    private boolean windowsServiceExists(String serviceName, String workDir, long timeoutMillis) {
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(
                new File(workDir),
                timeoutMillis,
                "sc.exe",
                "query",
                serviceName
        );
        if (result.exitCode == 0) {
            return true;
        }
        if (isWindowsServiceNotFound(result.exitCode, result.outputLines)) {
            return false;
        }
        throw new RuntimeException("查询 Windows 服务失败，exit=" + result.exitCode
                + "，service=" + serviceName + "，输出: " + String.join(" | ", result.outputLines));
    }

    static boolean isWindowsServiceNotFound(int exitCode, List<String> outputLines) {
        if (exitCode == 1060) {
            return true;
        }
        if (outputLines == null) {
            return false;
        }
        for (String line : outputLines) {
            // The lookarounds keep 1060 from matching inside longer numbers such as 10601, so a
            // free-standing 1060 anywhere in the output also counts as not found.
            if (StrUtil.emptyToDefault(line, "").matches(
                    ".*(?<!\\d)1060(?!\\d).*$"
            )) {
                return true;
            }
        }
        return false;
    }

    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        // One 30-minute deadline covers every step of the stop: existence check, queries, the stop
        // command and the waits.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30L);
        if (!windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
            return;
        }

        try {
            List<String> queryResult = execWindowsDirectCommandCheckedWithTimeout(
                    new File(workDir),
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }

            int serviceState = parseWindowsServiceState(queryResult);
            // 3 = STOP_PENDING
            if (serviceState == 3) {
                waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                return;
            }

            // 2 = START_PENDING
            if (serviceState == 2) {
                queryResult = waitWindowsServiceLeavesState(
                        serviceName,
                        new File(workDir),
                        logPrefix,
                        deadlineNanos,
                        2,
                        "START_PENDING"
                );
                if (isWindowsServiceStopped(queryResult)) {
                    return;
                }
            }

            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            execWindowsDirectCommandCheckedWithTimeout(
                    new File(workDir),
                    requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "停止 Windows 服务超过阶段时限: " + serviceName),
                    "sc.exe",
                    "stop",
                    serviceName
            );
            waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
        } catch (Exception e) {
            // A failure is forgiven only when time remains and the service no longer exists.
            // Otherwise the error is rethrown, wrapping RuntimeExceptions too.
            if (remainingTimeoutMillis(deadlineNanos) > 0
                    && !windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            throw new RuntimeException(logPrefix + "停止 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(logPrefix + "等待 Windows 服务停止时被中断: " + serviceName);
            }
            try {
                // Each query is capped at 60 seconds and at the time left, so one slow sc.exe call
                // cannot overrun the deadline.
                long queryTimeoutMillis = Math.min(
                        remainingTimeoutMillis(deadlineNanos),
                        TimeUnit.SECONDS.toMillis(60L)
                );
                List<String> outputLines = execWindowsDirectCommandCheckedWithTimeout(
                        new File(workDir),
                        queryTimeoutMillis,
                        "sc.exe",
                        "query",
                        serviceName
                );
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: " + serviceName
                        + ", " + e.getMessage());
            }
            sleepQuietly(Math.min(
                    TimeUnit.SECONDS.toMillis(5L),
                    remainingTimeoutMillis(deadlineNanos)
            ));
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务停止超过"
                + 30L + "分钟: " + serviceName);
    }

    private static boolean isWindowsServiceStopped(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 1;
    }

    static boolean isWindowsServiceRunning(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 4;
    }

    /**
     * Reads the numeric STATE from sc.exe query output
     * (1 STOPPED, 2 START_PENDING, 3 STOP_PENDING, 4 RUNNING); -1 when absent.
     */
    static int parseWindowsServiceState(List<String> outputLines) {
        if (outputLines == null) {
            return -1;
        }
        // The first STATE line wins, and a number too large for int gives -1. The \b stops the
        // digits from running into following text.
        Pattern statePattern = Pattern.compile("^\\s*STATE\\s*:\\s*(\\d+)\\b.*$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = statePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (!matcher.matches()) {
                continue;
            }
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    private void startWindowsServiceAndWaitRunning(String serviceName, String workDir, String logPrefix) {
        // This 120-second deadline also bounds the wait for a STOP_PENDING service, so a slow stop
        // leaves less time for the start.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(120L);
        File workDirFile = new File(workDir);
        try {
            List<String> state = execWindowsDirectCommandCheckedWithTimeout(
                    workDirFile,
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            int serviceState = parseWindowsServiceState(state);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动检查: service=" + serviceName
                    + "，initialState=" + serviceState);
            if (serviceState == 3) {
                waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                serviceState = 1;
            }

            if (serviceState == 1) {
                LoggerUtil.writeInfoLog(logPrefix + "启动 Windows 服务: " + serviceName);
                execWindowsDirectCommandCheckedWithTimeout(
                        workDirFile,
                        requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "启动 Windows 服务超过阶段时限: " + serviceName),
                        "sc.exe",
                        "start",
                        serviceName
                );
            } else if (serviceState != 2 && serviceState != 4) {
                throw new RuntimeException(logPrefix + "Windows 服务处于无法启动的状态 " + serviceState
                        + ": " + serviceName + "，状态: " + String.join(" | ", state));
            }

            LoggerUtil.writeInfoLog(logPrefix + "开始等待 Windows 服务进入 RUNNING: " + serviceName);
            List<String> runningState = waitWindowsServiceRunning(serviceName, workDirFile, logPrefix, deadlineNanos);
            // After RUNNING is seen, the service is re-queried every 5 seconds for 10 seconds and
            // fails if it leaves RUNNING. These queries use a fixed 60-second timeout, not the
            // 120-second deadline.
            long stabilityDeadlineNanos = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(10L);
            while (remainingTimeoutMillis(stabilityDeadlineNanos) > 0) {
                sleepQuietly(Math.min(
                        TimeUnit.SECONDS.toMillis(5L),
                        remainingTimeoutMillis(stabilityDeadlineNanos)
                ));
                runningState = execWindowsDirectCommandCheckedWithTimeout(
                        workDirFile,
                        TimeUnit.SECONDS.toMillis(60L),
                        "sc.exe",
                        "query",
                        serviceName
                );
                if (!isWindowsServiceRunning(runningState)) {
                    throw new RuntimeException(logPrefix + "Windows 服务进入 RUNNING 后又退出: " + serviceName
                            + "，状态: " + String.join(" | ", runningState));
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已进入 RUNNING 并稳定 "
                    + 10L + " 秒: " + serviceName);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "启动 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private List<String> waitWindowsServiceRunning(String serviceName, File workDir, String logPrefix, long deadlineNanos) {
        List<String> lastState = Collections.emptyList();
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(logPrefix + "等待 Windows 服务进入 RUNNING 时被中断: " + serviceName);
            }
            lastState = execWindowsDirectCommandCheckedWithTimeout(
                    workDir,
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            if (isWindowsServiceRunning(lastState)) {
                return lastState;
            }
            // STOPPED ends the wait at once as a failure instead of polling until timeout. Query
            // failures are not caught here and end the wait too.
            if (isWindowsServiceStopped(lastState)) {
                throw new RuntimeException(logPrefix + "Windows 服务启动后处于 STOPPED: " + serviceName
                        + "，状态: " + String.join(" | ", lastState));
            }
            sleepQuietly(Math.min(
                    TimeUnit.SECONDS.toMillis(5L),
                    remainingTimeoutMillis(deadlineNanos)
            ));
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务进入 RUNNING 超过 "
                + 120L + " 秒: " + serviceName
                + "，最后状态: " + String.join(" | ", lastState));
    }

    private List<String> waitWindowsServiceLeavesState(String serviceName, File workDir, String logPrefix,
                                                       long deadlineNanos, int pendingState, String pendingStateName) {
        List<String> lastState = Collections.emptyList();
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            lastState = execWindowsDirectCommandCheckedWithTimeout(
                    workDir,
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            // The first output in any other state is returned, including -1 when STATE could not
            // be read. Callers must check which state it is.
            if (parseWindowsServiceState(lastState) != pendingState) {
                return lastState;
            }
            sleepQuietly(Math.min(
                    TimeUnit.SECONDS.toMillis(5L),
                    remainingTimeoutMillis(deadlineNanos)
            ));
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务离开 " + pendingStateName + " 超时: "
                + serviceName + "，最后状态: " + String.join(" | ", lastState));
    }

    private void terminateWindowsSofficeProcesses(String workDir, String logPrefix) {
        try {
            WindowsCommandResult result = execWindowsDirectCommand(
                    new File(workDir),
                    "taskkill",
                    "/F",
                    "/IM",
                    "soffice.exe"
            );
            // A non-zero taskkill exit is read as "no soffice.exe running", not as an error.
            if (result.exitCode == 0) {
                LoggerUtil.writeInfoLog(logPrefix + "已强制停止 soffice.exe 进程");
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "未发现需要停止的 soffice.exe 进程");
            }
            // The 2-second pause follows every taskkill, whether or not a process was killed.
            sleepQuietly(2000L);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            // The whole work directory is deleted before unpacking, so it must hold nothing else
            // worth keeping.
            cn.hutool.core.io.FileUtil.del(workDirFile);
            cn.hutool.core.io.FileUtil.mkdir(packageRoot);
            ZipUtils.unpack(new File(tomcatFile), packageRoot);
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private File resolveWindowsTomcatSource(File packageRoot, String logPrefix, String targetId) {
        File tomcatHome = findWindowsTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    /**
     * Search order: the root itself, then direct children named apache-tomcat* (any case), then
     * depth-first into every child. Recursion follows listFiles order, which is not sorted.
     */
    private File findWindowsTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }
        if (isWindowsTomcatHome(root)) {
            return root;
        }
        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && isWindowsTomcatHome(child)) {
                return child;
            }
        }
        for (File child : children) {
            File found = findWindowsTomcatHome(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * All three markers are required: bin\service.bat, conf\server.xml and a lib directory.
     */
    private boolean isWindowsTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
                && new File(dir, "conf" + File.separator + "server.xml").exists()
                && new File(dir, "lib").isDirectory();
    }

}
