package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileCopier;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {
    /**
     * Only these four directories are restored during rollback; anything else under the install
     * path is left as it is. "work" is the one entry allowed to be missing from a backup.
     */
    private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");

    /**
     * Holds a finished command's exit code and output lines. A non-zero exit is kept as data
     * rather than thrown, so callers like terminateSofficeProcesses decide what it means.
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
     * One 120-second deadline covers the first query, any wait for STOP_PENDING to clear, "sc
     * start" and the wait for RUNNING. Only the 10-second stability check afterwards runs outside
     * it.
     */
    private void startWindowsServiceAndWaitRunning(String serviceName, String workDir, String logPrefix) {
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(120L);
        File workDirFile = new File(workDir);
        try {
            List<String> state = this.execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                    this.serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            // sc query state codes: 1 STOPPED, 2 START_PENDING, 3 STOP_PENDING, 4 RUNNING
            int serviceState = this.parseWindowsServiceState(state);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动检查: service=" + serviceName + "，initialState=" +
                    serviceState);
            // After the stop wait the state is treated as STOPPED, so the start branch below runs
            // without a second query.
            if (serviceState == 3) {
                this.waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                serviceState = 1;
            }

            if (serviceState == 1) {
                LoggerUtil.writeInfoLog(logPrefix + "启动 Windows 服务: " + serviceName);
                this.execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                        this.requireRemainingTimeoutMillis(deadlineNanos,
                                logPrefix + "启动 Windows 服务超过阶段时限: " + serviceName), "sc.exe", "start",
                        serviceName);
            } else if (serviceState != 2 && serviceState != 4) {
                throw new BaseException("500", logPrefix + "Windows 服务处于无法启动的状态 " + serviceState + ": " + serviceName +
                        "，状态: " + String.join(" | ", state));
            }

            LoggerUtil.writeInfoLog(logPrefix + "开始等待 Windows 服务进入 RUNNING: " + serviceName);
            List<String> runningState = this.waitWindowsServiceRunning(serviceName, workDirFile, logPrefix, deadlineNanos);
            // the service must stay RUNNING for a short stability window
            long stabilityDeadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
            // Each round sleeps min(5 s, remaining) and then queries, so the 10-second window
            // gives about two checks. Each query has its own fixed 60-second timeout, so this
            // phase can run past the 120-second deadline.
            while (this.remainingTimeoutMillis(stabilityDeadlineNanos) > 0L) {
                this.sleepQuietly(Math.min(java.util.concurrent.TimeUnit.SECONDS.toMillis(5L),
                        this.remainingTimeoutMillis(stabilityDeadlineNanos)));
                runningState = this.execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                        TimeUnit.SECONDS.toMillis(60L), "sc.exe", "query", serviceName);
                if (!isWindowsServiceRunning(runningState)) {
                    throw new BaseException("500", logPrefix + "Windows 服务进入 RUNNING 后又退出: " + serviceName +
                            "，状态: " + String.join(" | ", runningState));
                }
            }

            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已进入 RUNNING 并稳定 " +
                    10L + " 秒: " + serviceName);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("500", logPrefix + "启动 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    /**
     * Polls every 5 seconds or less until RUNNING, which is returned. It fails at once on STOPPED
     * or thread interrupt. The timeout message says 120 seconds, which matches only the deadline
     * set by startWindowsServiceAndWaitRunning.
     */
    private List<String> waitWindowsServiceRunning(String serviceName, File workDir, String logPrefix,
                                                   long deadlineNanos) {
        // If the deadline has already passed, no query runs and the timeout message ends with an
        // empty state.
        List<String> lastState = Collections.emptyList();
        while (this.remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (Thread.currentThread().isInterrupted()) {
                throw new BaseException("500", logPrefix + "等待 Windows 服务进入 RUNNING 时被中断: " + serviceName);
            }
            lastState = this.execWindowsDirectCommandCheckedWithTimeout(workDir,
                    this.serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            if (isWindowsServiceRunning(lastState)) {
                return lastState;
            }
            if (isWindowsServiceStopped(lastState)) {
                throw new BaseException("500", logPrefix + "Windows 服务启动后处于 STOPPED: " + serviceName +
                        "，状态: " + String.join(" | ", lastState));
            }
            this.sleepQuietly(Math.min(java.util.concurrent.TimeUnit.SECONDS.toMillis(5L),
                    this.remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务进入 RUNNING 超过 " +
                120L + " 秒: " + serviceName +
                "，最后状态: " + String.join(" | ", lastState));
    }

    /**
     * Returns the first state that differs from pendingState, whatever that state is. Callers must
     * check the result themselves. Unlike the RUNNING wait, this loop does not check for
     * interruption.
     */
    private List<String> waitWindowsServiceLeavesState(String serviceName, File workDir, String logPrefix,
                                                       long deadlineNanos, int pendingState,
                                                       String pendingStateName) {
        List<String> lastState = Collections.emptyList();
        while (this.remainingTimeoutMillis(deadlineNanos) > 0L) {
            lastState = this.execWindowsDirectCommandCheckedWithTimeout(workDir,
                    this.serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            if (this.parseWindowsServiceState(lastState) != pendingState) {
                return lastState;
            }
            this.sleepQuietly(Math.min(java.util.concurrent.TimeUnit.SECONDS.toMillis(5L),
                    this.remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务离开 " + pendingStateName + " 超时: "
                + serviceName + "，最后状态: " + String.join(" | ", lastState));
    }

    /**
     * A non-zero taskkill exit is always logged as "no process found", whatever the real cause.
     * Errors are only logged and never stop the upgrade. The 2-second pause runs even when nothing
     * was killed.
     */
    private void terminateSofficeProcesses(String workDir, String logPrefix) {
        try {
            WindowsCommandResult result = this.execWindowsDirectCommand(new File(workDir), "taskkill", "/F", "/IM", "soffice.exe");
            if (result.exitCode == 0) {
                LoggerUtil.writeInfoLog(logPrefix + "已强制停止 soffice.exe 进程");
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "未发现需要停止的 soffice.exe 进程");
            }
            this.sleepQuietly(2000L);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");

        try {
            // The whole work directory is deleted before unpacking, so nothing from an earlier run
            // mixes into "package". Callers must pass a directory used only for this.
            FileUtil.del(workDirFile);
            FileUtil.mkdir(packageRoot);
            ZipUtil.unzip(tomcatFile, packageRoot.getAbsolutePath());
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    private File resolveWindowsTomcatSource(File packageRoot, String workDir, String logPrefix, String targetId) {
        File tomcatHome = findTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    /**
     * Depth-first search. The root itself is checked first, then direct children whose names start
     * with "apache-tomcat". After that it returns the first match in listFiles order, which the
     * platform does not fix. An unreadable directory yields null.
     */
    private File findTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }

        if (this.isTomcatHome(root)) {
            return root;
        }

        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }

        // prefer direct children named apache-tomcat* before searching deeper
        for (File child : children) {
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && this.isTomcatHome(child)) {
                return child;
            }
        }

        for (File child : children) {
            File found = this.findTomcatHome(child);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Requires bin/service.bat, conf/server.xml and a lib directory. A package without service.bat
     * is never accepted as a Tomcat home.
     */
    private boolean isTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
                && new File(dir, "conf" + File.separator + "server.xml").exists()
                && new File(dir, "lib").isDirectory();
    }

    /**
     * With no usable backup, files cannot be restored, so only the service is handled. A service
     * created by this upgrade is deleted, and a service that existed before is restarted if it is
     * still registered. This path returns normally, so the caller must still report
     * upgradeException.
     */
    private void rollbackWindowsTomcatUpgrade(String installPath, File backupDir, String serviceName,
                                              boolean serviceExisted, boolean serviceCreatedByCurrentUpgrade,
                                              WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                              String logPrefix,
                                              String targetId, Exception upgradeException) {
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(logPrefix + "未生成有效备份，无法执行回滚: " +
                    (upgradeException == null ? "" : upgradeException.getMessage()));
            if (!serviceExisted) {
                if (serviceCreatedByCurrentUpgrade) {
                    this.deleteWindowsServiceIfPresent(serviceName, installPath, logPrefix);
                }
            } else if (this.windowsServiceExists(serviceName, installPath)) {
                this.startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
            }
            return;
        }

        String rollbackMsg = logPrefix + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + rollbackMsg);

        try {
            // The service is stopped before its directories are deleted and replaced.
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[停止服务]开始: " + serviceName);
            this.stopWindowsService(serviceName, installPath, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复 Tomcat 目录]开始");
            this.restoreWindowsTomcatDirs(installPath, backupDir, logPrefix);
            if (!serviceExisted) {
                if (serviceCreatedByCurrentUpgrade) {
                    this.deleteWindowsServiceIfPresent(serviceName, installPath, logPrefix);
                    LoggerUtil.writeInfoLog(logPrefix + "升级前 Windows 服务不存在，已删除本次新建服务: " + serviceName);
                }
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复 Windows 服务配置]开始: " + serviceName);
                this.restoreWindowsServiceIfNeeded(serviceName, installPath, originalRegistrySnapshot, logPrefix, targetId);
                LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[启动旧服务]开始: " + serviceName);
                this.startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
            }

            String successMsg = logPrefix + "回滚完成";
            LoggerUtil.writeInfoLog(successMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + successMsg);
        } catch (Exception rollbackException) {
            String errorMsg = logPrefix + "回滚失败: " + rollbackException.getMessage();
            LoggerUtil.writeErrorLog(rollbackException, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            // Rollback failure is reported together with the upgrade error. A successful rollback
            // returns normally.
            throw new BaseException("500",
                    (upgradeException == null ? "升级失败" : upgradeException.getMessage()) + "；" + errorMsg);
        }
    }

    /**
     * All required entries are validated before anything is deleted. This way a backup missing
     * bin, conf or lib fails before the install is touched. Existence checks do not follow links,
     * so a symlink counts as present.
     */
    private void restoreLinuxTomcatDirs(String installPath, File backupDir, String logPrefix) throws IOException {
        this.validateLinuxBackupEntries(backupDir, logPrefix + "回滚备份");
        File installDir = new File(installPath);
        FileUtil.mkdir(installDir);

        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            // The target is always removed first. When the backup has no work directory, the
            // install ends up without one, matching the state before the upgrade.
            this.deleteTomcatEntry(targetItem);
            if (!this.pathExistsWithoutFollowingLinks(backupItem)) {
                if ("work".equals(dirName)) {
                    LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，回滚后保持不存在");
                    continue;
                }
                throw new IOException(logPrefix + "回滚备份缺少目录: " + backupItem.getAbsolutePath());
            }
            this.moveTomcatEntry(backupItem, targetItem);
            if (!this.pathExistsWithoutFollowingLinks(targetItem)) {
                throw new IOException(logPrefix + "回滚目录后校验失败: " + dirName);
            }
            LoggerUtil.writeInfoLog(logPrefix + "回滚 Linux Tomcat 目录完成: " + dirName);
        }
    }

    private void validateLinuxBackupEntries(File backupDir, String description) throws IOException {
        if (backupDir == null || !backupDir.isDirectory()) {
            throw new IOException(description + "目录不存在");
        }
        // work is optional in the backup
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            if (!this.pathExistsWithoutFollowingLinks(backupItem) && !"work".equals(dirName)) {
                throw new IOException(description + "缺少目录: " + backupItem.getAbsolutePath());
            }
        }
    }

    /**
     * Copies rather than moves, so the backup stays intact if rollback is retried.
     */
    private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
        this.validateTomcatReplaceDirectories(backupDir, logPrefix + "回滚备份", false);
        File installDir = new File(installPath);
        FileUtil.mkdir(installDir);
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            FileUtil.del(targetItem);
            // The delete result is checked on disk because leftover files would be merged with the
            // copied backup.
            if (targetItem.exists()) {
                throw new BaseException("500", logPrefix + "回滚时无法删除目录: " + targetItem.getAbsolutePath());
            }
            if (!backupItem.isDirectory()) {
                if ("work".equals(dirName)) {
                    LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，Windows 回滚后保持不存在");
                    continue;
                }
            }
            // FileCopier copies the source directory into installDir as installDir/<dirName>,
            // which is what the check below looks for.
            this.copyTomcatDirWithAttributes(backupItem, installDir);
            if (!targetItem.isDirectory()) {
                throw new BaseException("500", logPrefix + "回滚目录后校验失败: " + dirName);
            }
            LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
        }
    }

    private void copyTomcatDirWithAttributes(File sourceDir, File targetParentDir) {
        FileCopier.create(sourceDir, targetParentDir)
                .setOverride(true)
                .setCopyAttributes(true)
                .copy();
    }

    /**
     * A missing service is registered again. An existing one gets its executable path and template
     * parameters reset. A template sync failure is tolerated only when a readable registry
     * snapshot exists, because the snapshot restore below reapplies the JVM options. The snapshot
     * restore and the startup type update run in both cases.
     */
    private void restoreWindowsServiceIfNeeded(String serviceName, String installPath,
                                               WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                               String logPrefix,
                                               String targetId) {
        File binDir = new File(installPath, "bin");

        if (!this.windowsServiceExists(serviceName, installPath)) {
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[重新注册服务]开始: " + serviceName);
            this.registerWindowsService(serviceName, installPath, logPrefix, targetId);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务缺失，已重新注册: " + serviceName);
        } else {
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复服务可执行路径]开始: " + serviceName);
            this.updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
            try {
                LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[同步旧服务模板]开始: " + serviceName);
                this.syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
            } catch (Exception e) {
                // a readable registry snapshot can still restore the JVM options
                if (originalRegistrySnapshot != null && originalRegistrySnapshot.isReadable()) {
                    LoggerUtil.writeErrorLog(e, logPrefix + "回滚步骤[同步旧服务模板]失败，将继续按升级前注册表快照恢复 JVM 参数: " + e.getMessage());
                } else {
                    throw new BaseException("500", logPrefix + "回滚时旧服务模板同步失败，且无升级前注册表快照可兜底: " + e.getMessage(), e);
                }
            }
        }

        LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复注册表快照]开始: " + serviceName);
        this.restoreWindowsServiceRegistrySnapshot(binDir, originalRegistrySnapshot, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复服务启动类型]开始: " + serviceName);
        this.updateWindowsServiceStartup(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务配置回滚完成: " + serviceName);
    }
}
