package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.WindowsHandleUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {

    private void rollbackLinuxTomcatUpgrade(String installPath, File backupDir, String logPrefix, String targetId, Exception upgradeException) {
        // With no backup directory (failure before the backup was made) there is nothing to
        // restore, so the method returns silently.
        if (backupDir == null || !backupDir.isDirectory()) {
            return;
        }
        String rollbackMsg = logPrefix + "升级失败，开始按四目录备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + rollbackMsg);
        try {
            restoreLinuxTomcatDirs(installPath, backupDir, logPrefix);
            String successMsg = logPrefix + "回滚完成";
            LoggerUtil.writeInfoLog(successMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + successMsg);
        } catch (Exception rollbackException) {
            String errorMsg = logPrefix + "回滚失败: " + rollbackException.getMessage();
            LoggerUtil.writeErrorLog(rollbackException, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            // Only a failed restore throws, combining both messages. After a successful restore
            // the method returns without rethrowing the upgrade exception.
            throw new BaseException("500", upgradeException.getMessage() + "；" + errorMsg);
        }
    }

    /**
     * The work directory is deleted, then its parent only if it is left empty. Errors are logged
     * and never thrown.
     */
    private void cleanLinuxUpgradeWorkDir(String workDir, String logPrefix) {
        try {
            File workDirFile = new File(workDir);
            File workRoot = workDirFile.getParentFile();
            deleteTomcatEntry(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Linux Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Linux Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    private void handleLocalWindowsUpgrade(String tomcatFile, String targetId, ServerInfo serverInfo,
                                           String backupTimestamp, String logPrefix, String installPath,
                                           String parentPath, String dirName) {
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始执行 Windows Tomcat 升级 " + dirName);
        if (!FileUtil.exist(installPath)) {
            String errorMsg = logPrefix + "安装路径不存在: " + installPath;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        String serviceName = resolveWindowsServiceName(serverInfo, installPath, logPrefix);
        boolean serviceExisted = windowsServiceExists(serviceName, installPath);
        // The registry snapshot is taken before anything is stopped or replaced. This lets
        // rollback and the service bat rewrite use the original Java settings. An empty snapshot
        // is used when no service exists.
        WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot = serviceExisted
                ? readWindowsServiceRegistrySnapshot(serviceName, installPath)
                : WindowsServiceJavaRegistrySnapshot.empty();
        String workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
        File backupDir = null;
        boolean serviceCreatedByCurrentUpgrade = false;
        try {
            // Stopping the service, ending soffice and releasing handles all happen before the
            // backup, so files under installPath are not held open. A failed handle release is
            // only logged and does not abort.
            stopWindowsService(serviceName, installPath, logPrefix);
            terminateSofficeProcesses(installPath, logPrefix);
            try {
                boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
                LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", new Object[]{e.getMessage()});
            }
            backupDir = backupWindowsTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);
            File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
            File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, workDir, logPrefix, targetId);
            replaceWindowsTomcatDirs(tomcatSourceDir, new File(installPath), logPrefix, targetId);
            // The port is read from the backup's conf because conf under installPath has already
            // been replaced by the package copy. If none is found, the ServerInfo port is used, or
            // "" when that is empty.
            String port = readWindowsServerPort(new File(backupDir, "conf"));
            if (StrUtil.isBlank(port)) {
                port = StrUtil.emptyToDefault(serverInfo.getServerport(), "");
            }
            replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
            updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"),
                    originalRegistrySnapshot.toServiceConfig(), logPrefix, targetId);
            // This records whether the service was registered by this run, so rollback can tell a
            // new service from a pre-existing one.
            serviceCreatedByCurrentUpgrade = ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);
            startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
        } catch (Exception e) {
            // Rollback runs before rethrowing. BaseException passes through unchanged and anything
            // else is wrapped with its cause.
            rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, serviceExisted,
                    serviceCreatedByCurrentUpgrade, originalRegistrySnapshot, logPrefix, targetId, e);
            if (e instanceof BaseException) {
                throw (BaseException) e;
            }
            throw new BaseException("500", e.getMessage(), e);
        } finally {
            // The work directory is removed on both success and failure.
            cleanWindowsUpgradeWorkDir(workDir, logPrefix);
        }
    }

    private String resolveWindowsServiceName(ServerInfo serverInfo, String installPath, String logPrefix) {
        List<String> candidates = buildWindowsServiceNameCandidates(serverInfo, installPath);
        List<String> mismatchedNamedServices = new ArrayList<String>();
        for (String candidate : candidates) {
            if (windowsServiceExists(candidate, installPath)) {
                if (!windowsServiceBinaryPathMatches(candidate, installPath)) {
                    LoggerUtil.writeInfoLog(logPrefix + "跳过 Windows 服务名，服务路径不匹配: " + candidate);
                    // Mismatched default TomcatN services are skipped quietly and the search goes
                    // on. A mismatched named service is recorded and blocks the upgrade after the
                    // loop.
                    if (!isDefaultTomcatServiceName(candidate)) {
                        mismatchedNamedServices.add(candidate);
                    }
                    continue;
                }
                LoggerUtil.writeInfoLog(logPrefix + "识别到 Windows 服务名: " + candidate);
                return candidate;
            }
        }
        if (!mismatchedNamedServices.isEmpty()) {
            throw new BaseException("500", logPrefix + "发现同名 Windows 服务但安装路径不匹配，拒绝修改: "
                    + String.join(", ", mismatchedNamedServices));
        }
        // Tomcat10, Tomcat9 and Tomcat8 are always added, so the fallback is the highest-priority
        // candidate. For server "E10-service" that is "weaver_E10". If both server name and
        // directory name are blank, it is "Tomcat10".
        String fallback = candidates.isEmpty()
                ? "weaver_" + normalizeWindowsServerName(serverInfo.getServerName())
                : candidates.get(0);
        LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
        return fallback;
    }

    private List<String> buildWindowsServiceNameCandidates(ServerInfo serverInfo, String installPath) {
        // Insertion order is the lookup priority, and duplicate names collapse to their first
        // position.
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        String serverName = serverInfo == null ? "" : serverInfo.getServerName();
        String dirName = new File(StrUtil.emptyToDefault(installPath, "")).getName();

        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(serverName));
        addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(dirName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(serverName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(dirName));
        addWindowsServiceNameCandidate(candidates, "weaver_" + StrUtil.emptyToDefault(serverName, ""));
        addWindowsServiceNameCandidate(candidates, "Tomcat10");
        addWindowsServiceNameCandidate(candidates, "Tomcat9");
        addWindowsServiceNameCandidate(candidates, "Tomcat8");
        return new ArrayList<String>(candidates);
    }

    private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
        // This drops empty results from mapKnownWindowsServiceName and bare "weaver_" prefixes
        // built from a blank name.
        if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
            candidates.add(serviceName);
        }
    }

    private String mapKnownWindowsServiceName(String name) {
        String normalized = normalizeWindowsServerName(name);
        if ("e10".equals(normalized)) {
            return "weaver_E10";
        }
        if ("weaver-secondev".equals(normalized)) {
            return "weaver_weaver-secondev";
        }
        if ("weaver-intunifyauth-backserver".equals(normalized)) {
            return "weaver_weaver-intunifyauth-backserver";
        }
        return "";
    }

    private String normalizeWindowsServerName(String name) {
        String normalized = StrUtil.emptyToDefault(name, "").trim();
        // The suffix is removed case-insensitively before lowercasing, so "E10-Service" becomes
        // "e10".
        if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
            normalized = normalized.substring(0, normalized.length() - "-service".length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private boolean isDefaultTomcatServiceName(String serviceName) {
        return StrUtil.emptyToDefault(serviceName, "").matches("(?i)tomcat\\d+");
    }

    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath) {
        List<String> outputLines = execWindowsDirectCommandChecked(new File(installPath), "sc.exe", "qc", serviceName);
        return windowsServiceBinaryPathMatches(outputLines, installPath);
    }

    static boolean windowsServiceBinaryPathMatches(List<String> outputLines, String installPath) {
        String executablePath = extractWindowsServiceExecutablePath(outputLines);
        String normalizedExecutable = normalizeWindowsPathForCompare(executablePath);
        String normalizedInstallPath = trimTrailingWindowsSeparators(normalizeWindowsPathForCompare(installPath));
        // The service's Tomcat root is everything before the last "\bin\". For example,
        // "c:\weaver\tomcat\bin\tomcat9.exe" gives "c:\weaver\tomcat". An executable that is not
        // under a bin directory never matches.
        int binIndex = normalizedExecutable.lastIndexOf("\\bin\\");
        if (binIndex <= 0 || StrUtil.isBlank(normalizedInstallPath)) {
            return false;
        }
        String serviceTomcatRoot = trimTrailingWindowsSeparators(normalizedExecutable.substring(0, binIndex));
        return serviceTomcatRoot.equals(normalizedInstallPath);
    }

    /**
     * A blank actual path never matches, even against a blank expected path.
     */
    static boolean windowsServiceExecutablePathMatches(List<String> outputLines, String expectedExecutablePath) {
        String actualExecutable = normalizeWindowsPathForCompare(extractWindowsServiceExecutablePath(outputLines));
        String expectedExecutable = normalizeWindowsPathForCompare(expectedExecutablePath);
        return StrUtil.isNotBlank(actualExecutable) && actualExecutable.equals(expectedExecutable);
    }

    private static String extractWindowsServiceExecutablePath(List<String> outputLines) {
        if (outputLines == null) {
            return "";
        }
        for (String line : outputLines) {
            String value = StrUtil.emptyToDefault(line, "").trim();
            // Only the first BINARY_PATH_NAME line is used. If that line has no colon, the result
            // is "" and later lines are not searched.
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
                // A quoted path ends at the next quote, and an empty pair of quotes yields "". An
                // unquoted path is cut just after ".exe", so "C:\Program Files\T\bin\t.exe
                // //RS//T" gives "C:\Program Files\T\bin\t.exe". Without ".exe" it is cut at the
                // first space.
                return closingQuote > 1 ? imagePath.substring(1, closingQuote) : "";
            }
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
        // The length check stops at three characters so a drive root such as "c:\" keeps its
        // separator, while "c:\tomcat\\" becomes "c:\tomcat".
        while (normalized.endsWith("\\") && normalized.length() > 3) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .trim()
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Single existence checks get a 60-second timeout.
     */
    private boolean windowsServiceExists(String serviceName, String workDir) {
        return windowsServiceExists(serviceName, workDir, TimeUnit.SECONDS.toMillis(60L));
    }

    private boolean windowsServiceExists(String serviceName, String workDir, long timeoutMillis) {
        // A blank name is reported as absent without running sc.exe.
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(
                new File(workDir), timeoutMillis, "sc.exe", "query", serviceName);
        if (result.exitCode == 0) {
            return true;
        }
        if (isWindowsServiceNotFound(result.exitCode, result.outputLines)) {
            return false;
        }
        // Any other non-zero exit throws, so a failed query is never read as "service absent".
        throw new BaseException("500", "查询 Windows 服务失败，exit=" + result.exitCode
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
            // The lookarounds accept 1060 only when no digit touches it, so "FAILED 1060:" counts
            // as not found but "10600" does not.
            if (StrUtil.emptyToDefault(line, "").matches(".*(?<!\\d)1060(?!\\d).*$")) {
                return true;
            }
        }
        return false;
    }

    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        // One 30-minute budget covers the existence query, the state query, the stop command and
        // the wait for state 1.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30L);
        try {
            if (!windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            List<String> queryResult = execWindowsDirectCommandCheckedWithTimeout(new File(workDir),
                    serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }
            int serviceState = parseWindowsServiceState(queryResult);
            // For state 3 no stop command is sent; the code only waits for state 1.
            if (serviceState == 3) {
                waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                return;
            }
            // After state 2 is left, a stopped service needs nothing more. Any other state falls
            // through to the stop command.
            if (serviceState == 2) {
                queryResult = waitWindowsServiceLeavesState(serviceName, new File(workDir), logPrefix,
                        deadlineNanos, 2, "START_PENDING");
                if (isWindowsServiceStopped(queryResult)) {
                    return;
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            File workDirFile = new File(workDir);
            // 停止命令的超时取 30 分钟总预算的剩余时间
            execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                    requireRemainingTimeoutMillis(deadlineNanos,
                            logPrefix + "停止 Windows 服务超过阶段时限: " + serviceName),
                    "sc.exe", "stop", serviceName);
            waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
        } catch (Exception e) {
            String errorMsg = logPrefix + "停止 Windows 服务失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            // Timeouts and query errors all surface as one BaseException. The original exception
            // is only logged here.
            throw new BaseException("500", errorMsg);
        }
    }

    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
        // 轮询服务状态直到停止，整段等待复用 30 分钟预算
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new BaseException("500", logPrefix + "等待 Windows 服务停止时被中断: " + serviceName);
            }
            try {
                // Each query is capped at 60 seconds and by what remains of the budget.
                long queryTimeoutMillis = Math.min(remainingTimeoutMillis(deadlineNanos), TimeUnit.SECONDS.toMillis(60L));
                List<String> outputLines = execWindowsDirectCommandCheckedWithTimeout(new File(workDir),
                        queryTimeoutMillis, "sc.exe", "query", serviceName);
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: "
                        + serviceName + ", " + e.getMessage());
            }
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(5L), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务停止超过" + 30L + "分钟: " + serviceName);
    }

    private static boolean isWindowsServiceStopped(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 1;
    }

    static boolean isWindowsServiceRunning(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 4;
    }

    static int parseWindowsServiceState(List<String> outputLines) {
        if (outputLines == null) {
            return -1;
        }
        // This matches sc.exe lines such as "STATE : 4 RUNNING". It returns -1 when no line
        // matches or the number does not fit an int.
        Pattern statePattern = Pattern.compile("^\\s*STATE\\s*:\\s*(\\d+)\\b.*$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = statePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (matcher.matches()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * This holds the command run, its exit code and its captured output lines.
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
}
