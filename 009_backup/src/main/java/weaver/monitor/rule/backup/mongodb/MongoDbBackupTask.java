/*
 * Runs a cron-scheduled MongoDB backup for one server found under the service name "mongodb".
 * Before dumping, it matches backups already on disk against the schedule kept in
 * MongoDbBackupConfig, then pre-cleans the directory for space. The dump is written to a
 * ".inprogress" staging directory, validated, published under its final name, and followed by
 * retention. process picks the server and executeBackupForServer drives each step. The two
 * reconciliation methods write backups found on disk into the config so a finished dump is not
 * repeated. Retention after a new dump runs only once the config has been persisted, and a
 * retryable failure re-enters the same flow after five minutes.
 */
package weaver.monitor.rule.backup.mongodb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.backup.mongodb.config.MongoDbBackupConfig;
import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.backup.mongodb.entity.MongoDbBackupResult;
import weaver.monitor.rule.backup.mongodb.executor.MongoDbBackupExecutor;
import weaver.monitor.rule.backup.mongodb.manager.BackupFileManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * The template calls process on each cron tick. The three helper fields belong to the task
 * instance, so scheduled runs and retry threads use the same objects.
 */
public class MongoDbBackupTask extends CronScheduledExecutableTemplate {

    /**
     * Passed as the last argument to preCleanupForBackup, as the count of valid backups that the
     * space-freeing pre-cleanup is asked to keep.
     */
    private static final int MIN_RETAINED_VALID_BACKUPS = 1;
    /**
     * mongodump writes to "<name>.inprogress". In this class the bare final name is reached only
     * through publishCompletedBackup after a VALID check, so an interrupted dump never carries a
     * final name.
     */
    private static final String STAGING_SUFFIX = ".inprogress";

    private final MongoDbDeploymentDetector deploymentDetector = new MongoDbDeploymentDetector();
    private final BackupFileManager backupFileManager = new BackupFileManager();
    private final MongoDbBackupExecutor backupExecutor = new MongoDbBackupExecutor();

    @Override
    public void process() {
        LoggerUtil.writeInfoLog("[MongoDB备份] 开始执行MongoDB备份定时任务");

        // Any exception from discovery or the backup flow is logged and swallowed here, so the
        // completion log below still runs and no exception reaches the scheduler.
        try {
            List<ServerInfo> mongodbServers = getMongoDbServers();
            // getMongoDbServers returns an empty list rather than null in every branch, so this
            // check covers no services, a null lookup and a failed lookup alike.
            if (mongodbServers.isEmpty()) {
                LoggerUtil.writeInfoLog("[MongoDB备份] 未找到MongoDB服务，跳过备份");
                return;
            }

            // Only the first server in the list is backed up. With three nodes, for example, the
            // other two appear only in the node count of the log line.
            ServerInfo targetServer = mongodbServers.get(0);
            if (mongodbServers.size() > 1) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 检测到MongoDB集群[%d个节点]，选择服务器[%s]进行备份",
                        mongodbServers.size(),
                        targetServer.getMachineInfo().getIp()));
            }
            executeBackupForServer(targetServer);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 备份任务执行异常：%s", e.getMessage()));
            e.printStackTrace();
        }

        LoggerUtil.writeInfoLog("[MongoDB备份] MongoDB备份定时任务执行完成");
    }

    private List<ServerInfo> getMongoDbServers() {
        try {
            // A lookup that throws is treated the same as finding nothing: the caller gets an
            // empty list and skips the run.
            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
            List<ServerInfo> mongodbInfos = serverInfoManager.getServerInfosByServerName("mongodb");

            if (mongodbInfos != null && !mongodbInfos.isEmpty()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 找到%d个MongoDB服务", mongodbInfos.size()));
                return mongodbInfos;
            } else {
                LoggerUtil.writeInfoLog("[MongoDB备份] 未找到名称为'mongodb'的服务");
                return new ArrayList<>();
            }

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 获取MongoDB服务信息失败：%s", e.getMessage()));
            return new ArrayList<>();
        }
    }

    private void executeBackupForServer(ServerInfo serverInfo) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始为服务器[%s]执行备份流程",
                serverInfo.getMachineInfo().getIp()));

        try {
            String mongoInstallPath = serverInfo.getInstallPath();
            // The config derives the backup directory from the install path, so a blank path stops
            // the run before any remote directory is created.
            if (StringUtils.isBlank(mongoInstallPath)) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份目录，终止备份",
                        serverInfo.getMachineInfo().getIp()));
                return;
            }

            MongoDbBackupConfig config = new MongoDbBackupConfig(
                    serverInfo.getMachineInfo().getIp(),
                    mongoInstallPath);

            String configBackupDirectory = config.getBackupDirectory();
            // Every later path, including staging, final, retention and cleanup, is built from
            // this resolved directory, not from the configured one.
            String actualBackupDirectory = backupFileManager.resolveActualBackupDirectory(
                    serverInfo,
                    configBackupDirectory);
            // The directory is created before any scan, so reconciliation, detection, the dump and
            // cleanup all work against a directory that exists.
            RemoteFileUtil.createDir(serverInfo.getMachineInfo().getId(), actualBackupDirectory);

            // This snapshot decides which branch runs. config.shouldBackup() is asked again later
            // because reconciliation can move the recorded backup time.
            boolean shouldBackup = config.shouldBackup();

            // When a backup is due, a verified final backup the config has not recorded is looked
            // for first. If recording it says to skip, no dump is taken.
            if (shouldBackup && reconcileUnrecordedFormalBackup(serverInfo, config, actualBackupDirectory)) {
                return;
            }

            // When no backup is due, retention still runs as routine maintenance. If it recovers a
            // completed staging directory, that backup is recorded. The return value of the update
            // is ignored here; the re-check of shouldBackup alone decides whether an old recovered
            // backup lets the run continue to a dump.
            if (!shouldBackup) {
                BackupFileManager.CleanupSummary maintenanceSummary = backupFileManager.enforceRetentionAfterSuccess(
                        serverInfo,
                        actualBackupDirectory,
                        config.getMaxBackupCount());
                updateConfigForRecoveredBackup(serverInfo, config, maintenanceSummary);
                if (!config.shouldBackup()) {
                    LoggerUtil.writeInfoLog(String.format(
                            "[MongoDB备份] 服务器[%s]当前无需备份，执行例行清理：完成=%s，恢复staging=%d，删除失败=%d，下次备份时间=%s",
                            serverInfo.getMachineInfo().getIp(),
                            maintenanceSummary.isCleanupComplete() ? "是" : "否",
                            maintenanceSummary.getRecoveredStagingCount(),
                            maintenanceSummary.getFailedDeleteCount(),
                            config.getNextBackupTime()));
                    return;
                }
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]例行清理恢复的备份已经到期，继续执行本轮备份",
                        serverInfo.getMachineInfo().getIp()));
            }

            // The space needed is derived from the configured minimum and the last recorded backup
            // size. The exact formula lives in BackupFileManager.
            double requiredSpaceGB = BackupFileManager.calculateRequiredSpaceGB(
                    config.getMinDiskSpaceGB(),
                    config.getLastBackupSizeGB());
            // The returned summary drives the next three checks, in this order: a recovered backup
            // path, whether enough space was found, and whether every deletion succeeded.
            BackupFileManager.CleanupSummary preCleanupSummary = backupFileManager.preCleanupForBackup(
                    serverInfo,
                    actualBackupDirectory,
                    config.getMaxBackupCount(),
                    requiredSpaceGB,
                    MIN_RETAINED_VALID_BACKUPS);
            // A staging directory recovered during pre-cleanup is a dump that had already
            // completed. If recording it calls for a skip, mongodump is not run again.
            if (updateConfigForRecoveredBackup(serverInfo, config, preCleanupSummary)) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]已恢复上次完成的备份，本轮不再重复执行mongodump",
                        serverInfo.getMachineInfo().getIp()));
                return;
            }

            // Lack of space aborts the run. Failed deletions alone do not, as long as the space is
            // sufficient, and are only logged below.
            if (!preCleanupSummary.hasEnoughSpaceForBackup()) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]预清理后磁盘空间仍不足，需要至少%.1fGB，终止备份。删除无效备份=%d，删除有效备份=%d，剩余有效备份=%d",
                        serverInfo.getMachineInfo().getIp(),
                        requiredSpaceGB,
                        preCleanupSummary.getInvalidDeletedCount(),
                        preCleanupSummary.getValidDeletedCount(),
                        preCleanupSummary.getValidBackupsRemaining()));
                return;
            }

            if (!preCleanupSummary.isCleanupComplete()) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]预清理存在未删除目录，但当前空间充足，继续备份。删除失败=%d",
                        serverInfo.getMachineInfo().getIp(),
                        preCleanupSummary.getFailedDeleteCount()));
            }

            // The staging name and the final name differ only by STAGING_SUFFIX, and both sit in
            // the resolved directory.
            String backupFileName = config.generateBackupFileName();
            String stagingBackupFileName = backupFileName + STAGING_SUFFIX;
            String stagingBackupPath = buildBackupPath(actualBackupDirectory, stagingBackupFileName);
            String finalBackupPath = buildBackupPath(actualBackupDirectory, backupFileName);

            // The command is built for the staging name, so the dump lands in the staging path
            // that is validated and published later.
            MongoDbDeploymentDetector.BackupCommand backupCommand = deploymentDetector
                    .detectAndGenerateBackupCommand(
                            serverInfo,
                            stagingBackupFileName,
                            actualBackupDirectory);

            // An UNKNOWN deployment stops the run before any command executes, so no staging
            // directory is left to clean.
            if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.UNKNOWN) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]无法检测到有效的MongoDB部署，终止备份",
                        serverInfo.getMachineInfo().getIp()));
                return;
            }

            MongoDbBackupResult result = backupExecutor.executeBackup(
                    serverInfo,
                    backupCommand,
                    stagingBackupFileName);

            handleBackupResult(serverInfo, config, result, stagingBackupPath, finalBackupPath, actualBackupDirectory);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份流程异常：%s",
                    serverInfo.getMachineInfo().getIp(),
                    e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Returns true when this run should not dump. If no verified backup exists, or its timestamp
     * is already recorded, it returns false and the normal flow continues. Otherwise it records
     * the backup's size and timestamp, and runs retention only if that write persisted. The final
     * decision comes from shouldSkipBackupAfterReconciliation, given whether the write succeeded
     * and whether a backup is still due.
     */
    private boolean reconcileUnrecordedFormalBackup(ServerInfo serverInfo,
                                                    MongoDbBackupConfig config,
                                                    String actualBackupDirectory) {
        BackupFileManager.BackupFileInfo latestBackup = backupFileManager.findLatestVerifiedBackup(
                serverInfo,
                actualBackupDirectory);
        if (latestBackup == null || config.isBackupRecorded(latestBackup.getTimestamp())) {
            return false;
        }

        double backupSizeGB = backupFileManager.calculateBackupSize(serverInfo, latestBackup.getFilePath());
        boolean configUpdated = config.updateBackupInfo(backupSizeGB, latestBackup.getTimestamp());
        // Stays false when persistence fails, so a failed write is never reported as a backup that
        // is still due.
        boolean backupStillDue = false;
        if (configUpdated) {
            // Retention runs only after the found backup is persisted in the config, so no backups
            // are deleted while the config still lacks a record of the newest one.
            backupFileManager.enforceRetentionAfterSuccess(
                    serverInfo,
                    actualBackupDirectory,
                    config.getMaxBackupCount());
            backupStillDue = config.shouldBackup();
            LoggerUtil.writeInfoLog(String.format(
                    backupStillDue
                            ? "[MongoDB备份] 服务器[%s]发现未入账的可信正式备份，已补写配置但该备份已经到期，继续执行本轮备份：%s"
                            : "[MongoDB备份] 服务器[%s]发现未入账的可信正式备份，已补写配置并跳过重复备份：%s",
                    serverInfo.getMachineInfo().getIp(),
                    latestBackup.getFilePath()));
        } else {
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份配置失败] 服务器[%s]发现未入账的可信正式备份，但配置仍无法持久化；跳过重复备份：%s",
                    serverInfo.getMachineInfo().getIp(),
                    latestBackup.getFilePath()));
        }

        return MongoDbBackupConfig.shouldSkipBackupAfterReconciliation(configUpdated, backupStillDue);
    }

    /**
     * Returns true when the dump should be skipped. A blank recovered path means nothing was
     * recovered, so it returns false. An unreadable timestamp returns true, so no dump runs this
     * round. A timestamp already recorded returns false without writing, which keeps the schedule
     * from moving back to an older backup. Otherwise it records the backup and decides as the
     * reconciliation above does, but without running retention.
     */
    private boolean updateConfigForRecoveredBackup(ServerInfo serverInfo,
                                                   MongoDbBackupConfig config,
                                                   BackupFileManager.CleanupSummary cleanupSummary) {
        String recoveredBackupPath = cleanupSummary.getLatestRecoveredBackupPath();
        if (StringUtils.isBlank(recoveredBackupPath)) {
            return false;
        }

        double backupSizeGB = backupFileManager.calculateBackupSize(serverInfo, recoveredBackupPath);
        String recoveredBackupTimestamp = backupFileManager.extractBackupTimestamp(recoveredBackupPath);
        if (StringUtils.isBlank(recoveredBackupTimestamp)) {
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份配置失败] 服务器[%s]无法从恢复备份路径提取时间戳；本轮不重复备份：%s",
                    serverInfo.getMachineInfo().getIp(),
                    recoveredBackupPath));
            return true;
        }

        if (config.isBackupRecorded(recoveredBackupTimestamp)) {
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]恢复备份不晚于当前配置，不回退备份时间：%s",
                    serverInfo.getMachineInfo().getIp(),
                    recoveredBackupPath));
            return false;
        }

        boolean configUpdated = config.updateBackupInfo(backupSizeGB, recoveredBackupTimestamp);
        // Like the reconciliation above, this is left false when persistence fails, so the skip
        // decision sees a failed write as not due.
        boolean backupStillDue = false;
        if (configUpdated) {
            backupStillDue = config.shouldBackup();
            if (backupStillDue) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]已将恢复备份回写配置，但该备份已经到期，继续执行本轮备份：路径=%s，大小=%.2fGB",
                        serverInfo.getMachineInfo().getIp(),
                        recoveredBackupPath,
                        backupSizeGB));
            } else {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]已将恢复备份回写配置：路径=%s，大小=%.2fGB，下次备份时间=%s",
                        serverInfo.getMachineInfo().getIp(),
                        recoveredBackupPath,
                        backupSizeGB,
                        config.getNextBackupTime()));
            }
        } else {
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份配置失败] 服务器[%s]恢复备份已发布，但配置持久化失败；本轮不重复备份，下一轮将重新核对正式备份：%s",
                    serverInfo.getMachineInfo().getIp(),
                    recoveredBackupPath));
        }

        return MongoDbBackupConfig.shouldSkipBackupAfterReconciliation(configUpdated, backupStillDue);
    }

    /**
     * Validation always uses the staging path built on the host, even when the command reports
     * another path. The three-way status decides what happens: VALID publishes and runs retention,
     * INVALID deletes the staging directory, and any other status leaves it untouched. Publishing
     * or config failures return before retention, so existing backups are not deleted.
     */
    private void handleBackupResult(ServerInfo serverInfo,
                                    MongoDbBackupConfig config,
                                    MongoDbBackupResult result,
                                    String stagingBackupPath,
                                    String finalBackupPath,
                                    String actualBackupDirectory) {
        if (result.isSuccess()) {
            String commandBackupPath = result.getBackupPath();
            if (StringUtils.isNotBlank(commandBackupPath)
                    && !StringUtils.equals(commandBackupPath, stagingBackupPath)) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]备份命令返回路径[%s]，校验与清理统一使用宿主机实际路径[%s]",
                        serverInfo.getMachineInfo().getIp(),
                        commandBackupPath,
                        stagingBackupPath));
            }

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始验证备份文件，路径：%s",
                    serverInfo.getMachineInfo().getIp(),
                    stagingBackupPath));

            // Validation happens before the rename, so a dump that fails the check never appears
            // under a final name.
            BackupFileManager.BackupValidationStatus validationStatus = backupFileManager.verifyBackupFileStatus(
                    serverInfo,
                    stagingBackupPath);
            if (validationStatus == BackupFileManager.BackupValidationStatus.VALID) {
                if (!backupFileManager.publishCompletedBackup(serverInfo, stagingBackupPath, finalBackupPath)) {
                    LoggerUtil.writeInfoLog(String.format(
                            "[MongoDB备份] 服务器[%s]备份发布失败，保留staging目录且不执行retention：%s",
                            serverInfo.getMachineInfo().getIp(),
                            stagingBackupPath));
                    return;
                }

                // Size is measured at the final path, because the staging path no longer holds the
                // data after publishing.
                double backupSizeGB = backupFileManager.calculateBackupSize(serverInfo, finalBackupPath);
                result.setBackupSizeGB(backupSizeGB);
                // The result now carries the final path and size before its summary is put into
                // the retention log.
                result.setBackupPath(finalBackupPath);

                // The one-argument overload passes no timestamp, unlike the reconciliation paths,
                // which pass the timestamp taken from the backup found on disk.
                if (!config.updateBackupInfo(backupSizeGB)) {
                    LoggerUtil.writeInfoLog(String.format(
                            "[MongoDB备份配置失败] 服务器[%s]备份已发布但配置持久化失败，停止 retention 以保护现有备份：%s",
                            serverInfo.getMachineInfo().getIp(),
                            finalBackupPath));
                    return;
                }

                BackupFileManager.CleanupSummary retentionSummary = backupFileManager.enforceRetentionAfterSuccess(
                        serverInfo,
                        actualBackupDirectory,
                        config.getMaxBackupCount());

                String retentionLog = String.format(
                        "路径：%s，%s，%s。恢复staging=%d，删除无效备份=%d，执行 retention 删除=%d，删除失败=%d，最终保留备份=%d",
                        finalBackupPath,
                        result.getSummary(),
                        config.getBackupFrequencyDescription(backupSizeGB),
                        retentionSummary.getRecoveredStagingCount(),
                        retentionSummary.getInvalidDeletedCount(),
                        retentionSummary.getValidDeletedCount(),
                        retentionSummary.getFailedDeleteCount(),
                        retentionSummary.getValidBackupsRemaining());

                // The backup is already published when this check runs, so a cleanup that did not
                // complete changes only the log message. Leftover directories are handled by the
                // next run's cleanup.
                if (retentionSummary.isCleanupComplete()) {
                    LoggerUtil.writeInfoLog(String.format(
                            "[MongoDB备份] 服务器[%s]备份及生命周期清理成功！%s",
                            serverInfo.getMachineInfo().getIp(),
                            retentionLog));
                } else {
                    LoggerUtil.writeInfoLog(String.format(
                            "[MongoDB备份清理失败] 服务器[%s]备份文件已成功发布，但生命周期清理未完成；保留未确认目录并将在下次定时任务重试。%s",
                            serverInfo.getMachineInfo().getIp(),
                            retentionLog));
                }
            } else if (validationStatus == BackupFileManager.BackupValidationStatus.INVALID) {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]备份命令执行成功，但文件验证失败。可能原因：1.容器路径映射问题 2.备份目录权限问题 3.备份内容为空。验证路径：%s",
                        serverInfo.getMachineInfo().getIp(),
                        stagingBackupPath));

                // Only the staging directory of this run is deleted, and the dump that failed
                // validation is never published.
                boolean cleanupSuccess = backupFileManager.cleanupFailedBackup(serverInfo, stagingBackupPath);
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]验证失败备份目录清理结果：%s，路径：%s",
                        serverInfo.getMachineInfo().getIp(),
                        cleanupSuccess ? "成功" : "失败",
                        stagingBackupPath));
            } else {
                LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]备份验证状态不可判定，禁止删除并保留现场：%s",
                        serverInfo.getMachineInfo().getIp(),
                        stagingBackupPath));
            }
        } else {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份失败：%s",
                    serverInfo.getMachineInfo().getIp(),
                    result.getMessage()));

            // The staging directory is removed even though the dump failed, because a failed dump
            // may still have left partial output there.
            boolean cleanupSuccess = backupFileManager.cleanupFailedBackup(serverInfo, stagingBackupPath);
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]失败备份目录清理结果：%s，路径：%s",
                    serverInfo.getMachineInfo().getIp(),
                    cleanupSuccess ? "成功" : "保留",
                    stagingBackupPath));

            handleBackupFailure(serverInfo, result);
        }
    }

    private void handleBackupFailure(ServerInfo serverInfo, MongoDbBackupResult result) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份失败详情] 服务器[%s]：",
                serverInfo.getMachineInfo().getIp()));
        LoggerUtil.writeInfoLog(String.format("  - 部署类型：%s", result.getDeploymentType()));
        LoggerUtil.writeInfoLog(String.format("  - 错误信息：%s", result.getErrorDetail()));
        LoggerUtil.writeInfoLog(String.format("  - 执行时间：%d秒", result.getExecutionTimeSeconds()));

        // Only failures whose error text matches isRetryableError are retried. All other failures
        // end with the detail log.
        if (isRetryableError(result)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到可重试错误，5分钟后重试",
                    serverInfo.getMachineInfo().getIp()));
            scheduleRetry(serverInfo);
        }
    }

    /**
     * This is a case-insensitive substring test. For example, "Connection refused" becomes
     * "connection refused", which contains "connection" and is retryable, while "auth failed"
     * matches none of the four words and is not.
     */
    private boolean isRetryableError(MongoDbBackupResult result) {
        String errorMessage = result.getErrorDetail().toLowerCase();
        return errorMessage.contains("timeout") ||
                errorMessage.contains("connection") ||
                errorMessage.contains("network") ||
                errorMessage.contains("temporary");
    }

    /**
     * The daemon thread does not keep the JVM alive. After five minutes it reruns
     * executeBackupForServer for the same server, skipping discovery in process. A rerun that
     * fails with a retryable error again schedules another thread. An interrupt during the sleep
     * restores the flag and logs, and no backup runs.
     */
    private void scheduleRetry(ServerInfo serverInfo) {
        Thread retryThread = new Thread(() -> {
            try {
                TimeUnit.MINUTES.sleep(5);
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始重试服务器[%s]的备份",
                        serverInfo.getMachineInfo().getIp()));
                executeBackupForServer(serverInfo);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]重试备份被中断",
                        serverInfo.getMachineInfo().getIp()));
            }
        });
        retryThread.setDaemon(true);
        retryThread.setName("MongoDB-Backup-Retry-" + serverInfo.getMachineInfo().getIp());
        retryThread.start();
    }

    /**
     * Joins the remote directory and the child name. A blank parent returns the child alone.
     * "D:\bak" + "x" gives "D:\bak\x". A parent with no trailing separator and any "/" uses
     * "/", matching the remote host rather than the local JVM.
     */
    private String buildBackupPath(String parentPath, String childPath) {
        if (StringUtils.isBlank(parentPath)) {
            return childPath;
        }
        if (parentPath.endsWith("/") || parentPath.endsWith("\\")) {
            return parentPath + childPath;
        }
        // A parent with neither separator also ends up here: "bak" plus "x" gives "bak/x".
        if (parentPath.contains("\\") && !parentPath.contains("/")) {
            return parentPath + "\\" + childPath;
        }
        return parentPath + "/" + childPath;
    }
}
