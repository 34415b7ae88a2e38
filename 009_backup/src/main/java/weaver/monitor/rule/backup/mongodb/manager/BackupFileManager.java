/*
 * Manages MongoDB backup directories on a remote machine. It finds entries named with the backup
 * prefix and a trailing digits timestamp, and sorts each into VALID, LEGACY_UNVERIFIED, INVALID or
 * UNREADABLE using a completion marker and a content check that looks one level down. The
 * pre-backup and post-backup cleanups follow the same order: reconcile leftover staging
 * directories, scan, delete INVALID entries, rescan, evict the oldest legacy backups before the
 * oldest verified ones, then rescan for the summary. Staging directories become final backups only
 * through publishCompletedBackup. Deletion is judged by whether the path still exists. All remote
 * work passes through protected hooks at the end of the class.
 */
package weaver.monitor.rule.backup.mongodb.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * MongoDB 备份文件管理器
 */
public class BackupFileManager {

    /**
     * Scan and staging reconcile skip any name without this prefix. A prefixed name that still
     * fails the full pattern is dropped later, without being counted or deleted.
     */
    private static final String BACKUP_PREFIX = "mongodb_backup_";
    /**
     * Group 1 captures the trailing eight-digit and six-digit groups, so
     * "mongodb_backup_a_12345678_000001" yields "12345678_000001". Both groups have a fixed width,
     * so comparing these strings gives numeric order; the newest-first sort relies on this. The
     * end anchor means a name that still carries the staging suffix does not match.
     */
    private static final Pattern BACKUP_FILE_PATTERN = Pattern.compile("^mongodb_backup_.*_(\\d{8}_\\d{6})$");
    /**
     * A staging directory is named as its final backup plus this suffix. Stripping the suffix
     * gives the target name, and publishing moves the staging directory onto that name.
     */
    private static final String STAGING_SUFFIX = ".inprogress";

    /**
     * A marker file inside a backup directory. Its presence is what separates VALID from
     * LEGACY_UNVERIFIED in classifyBackupStatus. publishCompletedBackup refuses to publish without
     * it and checks for it again at the destination after the move.
     */
    public static final String COMPLETION_MARKER_FILE = ".backup-complete";
    /**
     * Inside a staging directory, this marker allows deletion without probing for a running dump.
     * If it appears together with the completion marker, the staging directory is contradictory
     * and is kept.
     */
    public static final String FAILURE_MARKER_FILE = ".backup-failed";
    /**
     * Multiplier applied to the last backup size to estimate the next one; see
     * calculateRequiredSpaceGB.
     */
    private static final double BACKUP_SIZE_GROWTH_FACTOR = 1.2;
    /**
     * The path as seen inside the container. resolveActualBackupDirectory maps it to a host path
     * through the container's mount list.
     */
    private static final String CONTAINER_BACKUP_DIR = "/data/db/backup";

    /**
     * One detector per manager instance, reached only through detectBackupCommand so that a
     * subclass can replace it.
     */
    private final MongoDbDeploymentDetector deploymentDetector =
            new MongoDbDeploymentDetector();

    /**
     * Status of a finalized backup directory, set by classifyBackupStatus. VALID has the
     * completion marker and passes the content check. LEGACY_UNVERIFIED passes the content check
     * without the marker. INVALID is missing or fails the check. UNREADABLE means a remote call
     * threw. VALID and LEGACY_UNVERIFIED together count as restorable.
     */
    public enum BackupStatus {
        VALID("可信有效"),
        LEGACY_UNVERIFIED("历史未验证"),
        INVALID("无效"),
        UNREADABLE("不可判定");

        private final String description;

        BackupStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Three-way result of verifyBackupFileStatus. That method checks existence and content but,
     * unlike the BackupStatus path, ignores the completion marker.
     */
    public enum BackupValidationStatus {
        VALID("有效"),
        INVALID("无效"),
        UNREADABLE("不可判定");

        private final String description;

        BackupValidationStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Immutable record of one scanned backup. sizeGB stays 0 when the size could not be read.
     * lastModified holds the scan time taken in createBackupFileInfo, not a time read from the
     * remote file.
     */
    public static class BackupFileInfo {
        private final String filePath;
        private final String fileName;
        private final double sizeGB;
        private final String timestamp;
        private final long lastModified;
        private final BackupStatus backupStatus;

        public BackupFileInfo(String filePath, String fileName, double sizeGB,
                              String timestamp, long lastModified, BackupStatus backupStatus) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.sizeGB = sizeGB;
            this.timestamp = timestamp;
            this.lastModified = lastModified;
            this.backupStatus = backupStatus;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public double getSizeGB() {
            return sizeGB;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public long getLastModified() {
            return lastModified;
        }

        public BackupStatus getBackupStatus() {
            return backupStatus;
        }

        @Override
        public String toString() {
            return String.format("备份文件[%s]: 大小=%.2fGB, 时间=%s, 状态=%s",
                fileName, sizeGB, timestamp, backupStatus.getDescription());
        }
    }

    /**
     * 清理汇总信息。
     */
    public static class CleanupSummary {
        private final int invalidDeletedCount;
        /**
         * Counts deletions of both LEGACY_UNVERIFIED and VALID backups made for space or
         * retention, not only VALID ones.
         */
        private final int validDeletedCount;
        private final int unreadableSkippedCount;
        /**
         * Number of restorable backups left: VALID plus LEGACY_UNVERIFIED.
         */
        private final int validBackupsRemaining;
        /**
         * In the retention path this is set to the same value as cleanupComplete.
         */
        private final boolean enoughSpaceForBackup;
        private final boolean cleanupComplete;
        private final int failedDeleteCount;
        /**
         * Staging directories that ended up as a published final backup, including duplicates
         * resolved in favour of an existing VALID backup.
         */
        private final int recoveredStagingCount;
        /**
         * The greatest recovered final path as chosen by selectLatestPath, or null when nothing
         * was recovered.
         */
        private final String latestRecoveredBackupPath;

        /**
         * Convenience form that records a clean run: cleanup complete, no failed deletions, no
         * staging recoveries.
         */
        public CleanupSummary(int invalidDeletedCount, int validDeletedCount,
                              int unreadableSkippedCount, int validBackupsRemaining,
                              boolean enoughSpaceForBackup) {
            this(invalidDeletedCount, validDeletedCount, unreadableSkippedCount, validBackupsRemaining,
                enoughSpaceForBackup, true, 0, 0, null);
        }

        public CleanupSummary(int invalidDeletedCount, int validDeletedCount,
                              int unreadableSkippedCount, int validBackupsRemaining,
                              boolean enoughSpaceForBackup, boolean cleanupComplete,
                              int failedDeleteCount, int recoveredStagingCount) {
            this(invalidDeletedCount, validDeletedCount, unreadableSkippedCount, validBackupsRemaining,
                enoughSpaceForBackup, cleanupComplete, failedDeleteCount, recoveredStagingCount, null);
        }

        public CleanupSummary(int invalidDeletedCount, int validDeletedCount,
                              int unreadableSkippedCount, int validBackupsRemaining,
                              boolean enoughSpaceForBackup, boolean cleanupComplete,
                              int failedDeleteCount, int recoveredStagingCount,
                              String latestRecoveredBackupPath) {
            this.invalidDeletedCount = invalidDeletedCount;
            this.validDeletedCount = validDeletedCount;
            this.unreadableSkippedCount = unreadableSkippedCount;
            this.validBackupsRemaining = validBackupsRemaining;
            this.enoughSpaceForBackup = enoughSpaceForBackup;
            this.cleanupComplete = cleanupComplete;
            this.failedDeleteCount = failedDeleteCount;
            this.recoveredStagingCount = recoveredStagingCount;
            this.latestRecoveredBackupPath = latestRecoveredBackupPath;
        }

        /**
         * Builds a summary with both enoughSpaceForBackup and cleanupComplete false, whatever the
         * counts are, so a caller checking either flag sees the run as unusable.
         */
        static CleanupSummary failed(int invalidDeletedCount, int validDeletedCount,
                                     int unreadableSkippedCount, int validBackupsRemaining,
                                     int failedDeleteCount, int recoveredStagingCount) {
            return new CleanupSummary(invalidDeletedCount, validDeletedCount, unreadableSkippedCount,
                validBackupsRemaining, false, false, failedDeleteCount, recoveredStagingCount);
        }

        /**
         * Same as the other failed form, but keeps the recovery count and latest recovered path
         * from staging reconcile. A backup published during reconcile is therefore still reported
         * when a later step aborts.
         */
        static CleanupSummary failed(int invalidDeletedCount, int validDeletedCount,
                                     int unreadableSkippedCount, int validBackupsRemaining,
                                     int failedDeleteCount, StagingReconcileResult stagingResult) {
            return new CleanupSummary(invalidDeletedCount, validDeletedCount, unreadableSkippedCount,
                validBackupsRemaining, false, false, failedDeleteCount,
                stagingResult.getRecoveredCount(), stagingResult.getLatestRecoveredBackupPath());
        }

        public int getInvalidDeletedCount() {
            return invalidDeletedCount;
        }

        public int getValidDeletedCount() {
            return validDeletedCount;
        }

        public int getUnreadableSkippedCount() {
            return unreadableSkippedCount;
        }

        public int getValidBackupsRemaining() {
            return validBackupsRemaining;
        }

        public boolean hasEnoughSpaceForBackup() {
            return enoughSpaceForBackup;
        }

        public boolean isCleanupComplete() {
            return cleanupComplete;
        }

        public int getFailedDeleteCount() {
            return failedDeleteCount;
        }

        public int getRecoveredStagingCount() {
            return recoveredStagingCount;
        }

        public String getLatestRecoveredBackupPath() {
            return latestRecoveredBackupPath;
        }
    }

    /**
     * Separates a failed listing from an empty directory. A failure carries an empty list, so
     * callers check isSuccessful before trusting any counts taken from it.
     */
    private static class ScanResult {
        private final boolean successful;
        private final List<BackupFileInfo> backupFiles;
        private final String errorMessage;

        private ScanResult(boolean successful, List<BackupFileInfo> backupFiles, String errorMessage) {
            this.successful = successful;
            this.backupFiles = backupFiles;
            this.errorMessage = errorMessage;
        }

        static ScanResult success(List<BackupFileInfo> backupFiles) {
            return new ScanResult(true, backupFiles, null);
        }

        static ScanResult failure(String errorMessage) {
            return new ScanResult(false, new ArrayList<BackupFileInfo>(), errorMessage);
        }

        boolean isSuccessful() {
            return successful;
        }

        List<BackupFileInfo> getBackupFiles() {
            return backupFiles;
        }

        String getErrorMessage() {
            return errorMessage;
        }
    }

    private static class DeleteBatchResult {
        private final int deletedCount;
        private final int failedCount;

        DeleteBatchResult(int deletedCount, int failedCount) {
            this.deletedCount = deletedCount;
            this.failedCount = failedCount;
        }

        int getDeletedCount() {
            return deletedCount;
        }

        int getFailedCount() {
            return failedCount;
        }
    }

    /**
     * Outcome of reconcileStagingDirectories. Every increment of unreadableCount in that method
     * comes with an increment of failedCount. isComplete is therefore false whenever a staging
     * directory was unreadable, still active, or could not be deleted or published.
     */
    private static class StagingReconcileResult {
        private final int recoveredCount;
        private final int deletedCount;
        private final int unreadableCount;
        private final int failedCount;
        private final String latestRecoveredBackupPath;

        StagingReconcileResult(int recoveredCount, int deletedCount,
                               int unreadableCount, int failedCount,
                               String latestRecoveredBackupPath) {
            this.recoveredCount = recoveredCount;
            this.deletedCount = deletedCount;
            this.unreadableCount = unreadableCount;
            this.failedCount = failedCount;
            this.latestRecoveredBackupPath = latestRecoveredBackupPath;
        }

        boolean isComplete() {
            return failedCount == 0;
        }

        int getRecoveredCount() {
            return recoveredCount;
        }

        int getDeletedCount() {
            return deletedCount;
        }

        int getUnreadableCount() {
            return unreadableCount;
        }

        int getFailedCount() {
            return failedCount;
        }

        String getLatestRecoveredBackupPath() {
            return latestRecoveredBackupPath;
        }
    }

    /**
     * The reason is recorded in the delete log lines; it does not change how deletion is done.
     */
    private enum CleanupReason {
        INVALID("INVALID"),
        SPACE_PRESSURE("SPACE_PRESSURE"),
        RETENTION("RETENTION"),
        DUPLICATE_STAGING("DUPLICATE_STAGING"),
        INCOMPLETE_STAGING("INCOMPLETE_STAGING"),
        FAILED_STAGING("FAILED_STAGING");

        private final String description;

        CleanupReason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Turns a scan failure into an IllegalStateException, so a caller cannot mistake an unreadable
     * directory for an empty one. The list comes back sorted newest first by timestamp.
     */
    public List<BackupFileInfo> listBackupFiles(ServerInfo serverInfo, String backupDirectory) {
        ScanResult scanResult = scanBackupFiles(serverInfo, backupDirectory);
        if (!scanResult.isSuccessful()) {
            throw new IllegalStateException("扫描备份目录失败：" + scanResult.getErrorMessage());
        }
        return scanResult.getBackupFiles();
    }

    /**
     * Relies on the newest-first order of listBackupFiles, so the first VALID entry is the newest
     * verified backup. LEGACY_UNVERIFIED entries are skipped. Returns null when there is no VALID
     * entry, and lets the scan exception propagate.
     */
    public BackupFileInfo findLatestVerifiedBackup(ServerInfo serverInfo, String backupDirectory) {
        for (BackupFileInfo backupFile : listBackupFiles(serverInfo, backupDirectory)) {
            if (backupFile.getBackupStatus() == BackupStatus.VALID) {
                return backupFile;
            }
        }
        return null;
    }

    /**
     * A negative last size is clamped to zero before scaling; the reserve is added without
     * clamping. Example: a reserve of 10 and a last backup of 5 give 10 + 5 × 1.2 = 16 GB.
     */
    public static double calculateRequiredSpaceGB(double safetyReserveGB, double lastBackupSizeGB) {
        double estimatedBackupSizeGB = Math.max(0.0d, lastBackupSizeGB) * BACKUP_SIZE_GROWTH_FACTOR;
        return safetyReserveGB + estimatedBackupSizeGB;
    }

    /**
     * Converts bytes using 1024³, so 2147483648 bytes gives 2.00 GB. A null, zero or negative size
     * and any exception all yield 0.0, so callers cannot tell an empty result from a failed read.
     */
    public double calculateBackupSize(ServerInfo serverInfo, String backupPath) {
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]计算备份文件大小：%s",
            serverInfo.getMachineInfo().getIp(), backupPath));

        try {
            Long fileSizeBytes = getRemoteFileSize(serverInfo, backupPath);
            if (fileSizeBytes == null || fileSizeBytes <= 0) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]无法获取备份文件大小",
                    serverInfo.getMachineInfo().getIp()));
                return 0.0;
            }

            double sizeGB = fileSizeBytes / (1024.0 * 1024.0 * 1024.0);
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份文件大小：%.2fGB (%d字节)",
                serverInfo.getMachineInfo().getIp(), sizeGB, fileSizeBytes));
            return sizeGB;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]计算备份文件大小失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return 0.0;
        }
    }

    /**
     * Uses the detector only for its deployment type; the placeholder file name is passed only
     * because detection needs one. A container deployment gets the host path behind the container
     * backup directory from the mount list, falling back to the configured path. Other deployments
     * use the configured path, or "" when it is blank. Any exception also falls back to the
     * configured path unchanged, which may itself be blank.
     */
    public String resolveActualBackupDirectory(ServerInfo serverInfo, String configBackupDirectory) {
        try {
            MongoDbDeploymentDetector.BackupCommand backupCommand =
                detectBackupCommand(serverInfo, "temp_detection");
            MongoDbDeploymentDetector.DeploymentType deploymentType =
                backupCommand.getDeploymentType();

            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]检测到部署类型：%s",
                serverInfo.getMachineInfo().getIp(), deploymentType.getDescription()));

            if (deploymentType == MongoDbDeploymentDetector.DeploymentType.CONTAINER) {
                String mountedBackupDirectory =
                    resolveContainerMountedBackupDirectory(serverInfo, CONTAINER_BACKUP_DIR);
                if (StringUtils.isNotBlank(mountedBackupDirectory)) {
                    LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]容器化部署，使用Docker挂载解析出的宿主机备份路径：%s",
                        serverInfo.getMachineInfo().getIp(), mountedBackupDirectory));
                    return mountedBackupDirectory;
                }
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]容器化部署无法从Docker挂载解析宿主机备份路径，降级使用配置备份路径：%s",
                    serverInfo.getMachineInfo().getIp(), configBackupDirectory));
                return configBackupDirectory;
            }

            if (StringUtils.isBlank(configBackupDirectory)) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份目录",
                    serverInfo.getMachineInfo().getIp()));
                return "";
            }

            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]使用配置备份路径：%s",
                serverInfo.getMachineInfo().getIp(), configBackupDirectory));
            return configBackupDirectory;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]部署类型检测异常，降级使用配置路径：%s。异常详情：%s",
                serverInfo.getMachineInfo().getIp(), configBackupDirectory, e.getMessage()));
            return configBackupDirectory;
        }
    }

    public CleanupSummary preCleanupForBackup(ServerInfo serverInfo,
                                              String backupDirectory,
                                              int maxBackupCount,
                                              double requiredSpaceGB,
                                              int minRetainedValidBackups) {
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]开始执行备份前清理，目录=%s，保留上限=%d，最小可用空间=%.2fGB，最少保留有效备份=%d",
            serverInfo.getMachineInfo().getIp(), backupDirectory, maxBackupCount, requiredSpaceGB,
            minRetainedValidBackups));

        // Disk space is read before anything is touched. If it cannot be read, no staging
        // reconcile and no deletion happens at all.
        Double beforeSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
        if (beforeSpaceGB == null) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]无法可靠获取磁盘空间，跳过全部预清理并终止本次备份",
                serverInfo.getMachineInfo().getIp()));
            return CleanupSummary.failed(0, 0, 0, 0, 0, 0);
        }

        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]备份前清理开始时可用空间：%.2fGB",
            serverInfo.getMachineInfo().getIp(), beforeSpaceGB));

        // Reconcile runs before the scan, so staging directories published here appear as
        // finalized backups in the counts below.
        StagingReconcileResult stagingResult =
            reconcileStagingDirectories(serverInfo, backupDirectory);
        // Cleanup of finalized backups still goes ahead, but enoughSpaceForBackup is computed with
        // stagingResult.isComplete() further down, so this run never clears a new backup to start.
        if (!stagingResult.isComplete()) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]存在状态不明确的staging，继续清理正式备份，但禁止启动新备份",
                serverInfo.getMachineInfo().getIp()));
        }

        ScanResult scanResult = scanBackupFiles(serverInfo, backupDirectory);
        // A scan failure is reported as one extra entry in the failed-delete count, with staging
        // results kept.
        if (!scanResult.isSuccessful()) {
            return CleanupSummary.failed(stagingResult.getDeletedCount(), 0, 0, 0, 1,
                stagingResult);
        }

        List<BackupFileInfo> backupFiles = scanResult.getBackupFiles();
        logScanSummary(serverInfo, "备份前扫描", backupFiles);

        // INVALID backups are removed regardless of space. Their count is merged with the staging
        // directories that reconcile deleted.
        DeleteBatchResult invalidDeleteResult = deleteBackupsByStatus(
            serverInfo, backupFiles, BackupStatus.INVALID, CleanupReason.INVALID);
        int invalidDeletedCount = stagingResult.getDeletedCount()
            + invalidDeleteResult.getDeletedCount();
        int failedDeleteCount = stagingResult.getFailedCount()
            + invalidDeleteResult.getFailedCount();

        // Rescanning after the deletions means the eviction choices below are based on what
        // actually remains, not on the first listing.
        ScanResult refreshedScanResult = scanBackupFiles(serverInfo, backupDirectory);
        if (!refreshedScanResult.isSuccessful()) {
            return CleanupSummary.failed(invalidDeletedCount, 0, 0, 0, failedDeleteCount + 1,
                stagingResult);
        }

        List<BackupFileInfo> refreshedFiles = refreshedScanResult.getBackupFiles();
        Double currentSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
        // Without a fresh space figure, the method stops before any restorable backup could be
        // deleted.
        if (currentSpaceGB == null) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]删除无效备份后无法可靠获取磁盘空间，禁止删除有效备份",
                serverInfo.getMachineInfo().getIp()));
            return CleanupSummary.failed(invalidDeletedCount, 0,
                countBackupsByStatus(refreshedFiles, BackupStatus.UNREADABLE),
                countRestorableBackups(refreshedFiles), failedDeleteCount, stagingResult);
        }

        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]删除无效备份后可用空间：%.2fGB",
            serverInfo.getMachineInfo().getIp(), currentSpaceGB));

        // Counts legacy and verified deletions together.
        int validDeletedForSpaceCount = 0;
        // filterBackupsByStatus keeps the newest-first order, so the last index of each list holds
        // the oldest backup.
        List<BackupFileInfo> validBackups =
            filterBackupsByStatus(refreshedFiles, BackupStatus.VALID);
        List<BackupFileInfo> legacyBackups =
            filterBackupsByStatus(refreshedFiles, BackupStatus.LEGACY_UNVERIFIED);
        int legacyBackupsRemaining = legacyBackups.size();
        int restorableBackupsRemaining = countRestorableBackups(refreshedFiles);

        // Deletes LEGACY_UNVERIFIED backups, oldest first, while space is short and restorable
        // backups exceed the minimum. Example: a minimum of 2 with one VALID and two legacy
        // backups; the oldest legacy backup is removed, restorable drops to 2, and the loop stops
        // even if space is still short.
        for (int index = legacyBackups.size() - 1;
             index >= 0 && currentSpaceGB < requiredSpaceGB
                 && restorableBackupsRemaining > minRetainedValidBackups;
             index--) {
            BackupFileInfo legacyBackup = legacyBackups.get(index);
            // A failed delete stops the loop instead of moving on to a newer backup, so the order
            // of removal stays strictly oldest first.
            if (!deleteBackupFile(serverInfo, legacyBackup, CleanupReason.SPACE_PRESSURE)) {
                failedDeleteCount++;
                break;
            }
            validDeletedForSpaceCount++;
            legacyBackupsRemaining--;
            restorableBackupsRemaining--;

            // Space is measured again after each deletion, so the loop stops as soon as enough is
            // free.
            currentSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
            if (currentSpaceGB == null) {
                // The remaining count is derived from the refreshed scan minus the deletions made
                // here, because no further scan is attempted on this path.
                return CleanupSummary.failed(invalidDeletedCount, validDeletedForSpaceCount,
                    countBackupsByStatus(refreshedFiles, BackupStatus.UNREADABLE),
                    countRestorableBackups(refreshedFiles) - validDeletedForSpaceCount,
                    failedDeleteCount, stagingResult);
            }
        }

        // This loop runs only once no legacy backups remain, so this method does not remove a
        // verified backup while an unverified one is still present. Its floor counts verified
        // backups alone. Example: a minimum of 1 with two VALID and no legacy backups, space
        // short; the older one is deleted and the loop stops with one left.
        int verifiedBackupsRemaining = validBackups.size();
        for (int index = validBackups.size() - 1;
             index >= 0 && currentSpaceGB < requiredSpaceGB
                 && legacyBackupsRemaining == 0
                 && verifiedBackupsRemaining > minRetainedValidBackups;
             index--) {
            BackupFileInfo oldestValidBackup = validBackups.get(index);
            if (!deleteBackupFile(serverInfo, oldestValidBackup, CleanupReason.SPACE_PRESSURE)) {
                failedDeleteCount++;
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]为腾挪空间删除最老有效备份失败，停止有序淘汰以保护更新备份：%s",
                    serverInfo.getMachineInfo().getIp(), oldestValidBackup.getFileName()));
                break;
            }
            validDeletedForSpaceCount++;
            verifiedBackupsRemaining--;

            currentSpaceGB = getAvailableDiskSpaceGB(serverInfo, backupDirectory);
            if (currentSpaceGB == null) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]删除后磁盘空间变为不可判定，立即停止继续删除",
                    serverInfo.getMachineInfo().getIp()));
                return CleanupSummary.failed(invalidDeletedCount, validDeletedForSpaceCount,
                    countBackupsByStatus(refreshedFiles, BackupStatus.UNREADABLE),
                    countRestorableBackups(refreshedFiles) - validDeletedForSpaceCount,
                    failedDeleteCount, stagingResult);
            }
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]删除有效备份后可用空间：%.2fGB",
                serverInfo.getMachineInfo().getIp(), currentSpaceGB));
        }

        // The final figures come from a new scan rather than from the loop counters. If that scan
        // fails, the unreadable count is reported as 0 and the remaining count falls back to the
        // refreshed estimate.
        ScanResult finalScanResult = scanBackupFiles(serverInfo, backupDirectory);
        if (!finalScanResult.isSuccessful()) {
            return CleanupSummary.failed(invalidDeletedCount, validDeletedForSpaceCount, 0,
                countRestorableBackups(refreshedFiles) - validDeletedForSpaceCount,
                failedDeleteCount + 1, stagingResult);
        }

        List<BackupFileInfo> finalFiles = finalScanResult.getBackupFiles();
        int unreadableSkippedCount = countBackupsByStatus(finalFiles, BackupStatus.UNREADABLE);
        int validBackupsRemaining = countRestorableBackups(finalFiles);
        // Enough space alone does not clear a backup: unresolved staging also blocks it.
        // cleanupComplete additionally needs no failed deletions and no unreadable directories.
        boolean enoughSpaceForBackup = stagingResult.isComplete() && currentSpaceGB >= requiredSpaceGB;
        boolean cleanupComplete = stagingResult.isComplete() && failedDeleteCount == 0
            && unreadableSkippedCount == 0;

        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]备份前清理完成：删除无效备份=%d，删除有效备份=%d，跳过不可判定目录=%d，剩余有效备份=%d，可继续备份=%s",
            serverInfo.getMachineInfo().getIp(), invalidDeletedCount, validDeletedForSpaceCount,
            unreadableSkippedCount, validBackupsRemaining, enoughSpaceForBackup ? "是" : "否"));

        return new CleanupSummary(invalidDeletedCount, validDeletedForSpaceCount,
            unreadableSkippedCount, validBackupsRemaining, enoughSpaceForBackup,
            cleanupComplete, failedDeleteCount, stagingResult.getRecoveredCount(),
            stagingResult.getLatestRecoveredBackupPath());
    }

    /**
     * Runs after a successful backup. Unlike the pre-backup path, it ignores disk space and trims
     * restorable backups down to the retention limit. The order otherwise matches: reconcile
     * staging, scan, delete INVALID, rescan, evict the oldest legacy then the oldest verified
     * backups, final scan.
     */
    public CleanupSummary enforceRetentionAfterSuccess(ServerInfo serverInfo,
                                                       String backupDirectory,
                                                       int maxBackupCount) {
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]开始执行备份后收敛清理，目录=%s，保留上限=%d",
            serverInfo.getMachineInfo().getIp(), backupDirectory, maxBackupCount));

        StagingReconcileResult stagingResult =
            reconcileStagingDirectories(serverInfo, backupDirectory);
        if (!stagingResult.isComplete()) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]存在状态不明确的staging，保留现场并继续收敛正式备份",
                serverInfo.getMachineInfo().getIp()));
        }

        ScanResult scanResult = scanBackupFiles(serverInfo, backupDirectory);
        if (!scanResult.isSuccessful()) {
            return CleanupSummary.failed(stagingResult.getDeletedCount(), 0, 0, 0, 1,
                stagingResult);
        }

        List<BackupFileInfo> backupFiles = scanResult.getBackupFiles();
        logScanSummary(serverInfo, "备份后扫描", backupFiles);

        DeleteBatchResult invalidDeleteResult = deleteBackupsByStatus(
            serverInfo, backupFiles, BackupStatus.INVALID, CleanupReason.INVALID);
        int invalidDeletedCount = stagingResult.getDeletedCount()
            + invalidDeleteResult.getDeletedCount();
        int failedDeleteCount = stagingResult.getFailedCount()
            + invalidDeleteResult.getFailedCount();

        ScanResult refreshedScanResult = scanBackupFiles(serverInfo, backupDirectory);
        if (!refreshedScanResult.isSuccessful()) {
            return CleanupSummary.failed(invalidDeletedCount, 0, 0, 0, failedDeleteCount + 1,
                stagingResult);
        }

        List<BackupFileInfo> refreshedFiles = refreshedScanResult.getBackupFiles();
        List<BackupFileInfo> validBackups =
            filterBackupsByStatus(refreshedFiles, BackupStatus.VALID);
        List<BackupFileInfo> legacyBackups =
            filterBackupsByStatus(refreshedFiles, BackupStatus.LEGACY_UNVERIFIED);
        int validDeletedForSpaceCount = 0;
        // Legacy backups count against the limit as well as verified ones.
        int validBackupsRemaining = validBackups.size() + legacyBackups.size();
        int legacyBackupsRemaining = legacyBackups.size();
        // A zero or negative limit still keeps one restorable backup.
        int retentionFloor = Math.max(1, maxBackupCount);

        // Example: a limit of 3 with two VALID and three legacy backups, five restorable in all.
        // The two oldest legacy backups are removed, leaving three, and the verified loop below
        // does not run because one legacy backup remains.
        for (int index = legacyBackups.size() - 1;
             index >= 0 && validBackupsRemaining > retentionFloor;
             index--) {
            BackupFileInfo legacyBackup = legacyBackups.get(index);
            if (!deleteBackupFile(serverInfo, legacyBackup, CleanupReason.RETENTION)) {
                failedDeleteCount++;
                break;
            }
            validDeletedForSpaceCount++;
            validBackupsRemaining--;
            legacyBackupsRemaining--;
        }

        // Verified backups are trimmed only after every legacy backup has been removed; the oldest
        // go first.
        for (int index = validBackups.size() - 1;
             index >= 0 && legacyBackupsRemaining == 0
                 && validBackupsRemaining > retentionFloor;
             index--) {
            BackupFileInfo oldestValidBackup = validBackups.get(index);

            // As in the pre-backup path, a failed delete ends trimming instead of skipping ahead
            // to a newer backup.
            if (!deleteBackupFile(serverInfo, oldestValidBackup, CleanupReason.RETENTION)) {
                failedDeleteCount++;
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]删除最老备份失败，停止 retention 以保护更新备份：%s",
                    serverInfo.getMachineInfo().getIp(), oldestValidBackup.getFileName()));
                break;
            }
            validDeletedForSpaceCount++;
            validBackupsRemaining--;
        }

        ScanResult finalScanResult = scanBackupFiles(serverInfo, backupDirectory);
        if (!finalScanResult.isSuccessful()) {
            return CleanupSummary.failed(invalidDeletedCount, validDeletedForSpaceCount, 0,
                validBackupsRemaining, failedDeleteCount + 1, stagingResult);
        }

        List<BackupFileInfo> finalFiles = finalScanResult.getBackupFiles();
        int unreadableSkippedCount = countBackupsByStatus(finalFiles, BackupStatus.UNREADABLE);
        // The local counter is replaced by the final scan's count of restorable backups.
        validBackupsRemaining = countRestorableBackups(finalFiles);
        // With a limit of 0 the floor keeps one backup, so this comparison reports the cleanup as
        // incomplete while any backup remains.
        boolean cleanupComplete = stagingResult.isComplete() && failedDeleteCount == 0
            && unreadableSkippedCount == 0 && validBackupsRemaining <= maxBackupCount;

        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]备份后收敛完成：删除无效备份=%d，执行 retention 删除=%d，跳过不可判定目录=%d，最终有效备份=%d",
            serverInfo.getMachineInfo().getIp(), invalidDeletedCount,
            validDeletedForSpaceCount, unreadableSkippedCount, validBackupsRemaining));

        // cleanupComplete fills both flags, so an incomplete retention run also reports that there
        // is no room for a backup.
        return new CleanupSummary(invalidDeletedCount, validDeletedForSpaceCount,
            unreadableSkippedCount, validBackupsRemaining, cleanupComplete,
            cleanupComplete, failedDeleteCount, stagingResult.getRecoveredCount(),
            stagingResult.getLatestRecoveredBackupPath());
    }

    /**
     * Returns true when the path is absent or has been removed, and false whenever it is kept. The
     * checks run in this order: existence, staging name, completion marker (kept as ambiguous),
     * failure marker (deleted), running-dump probe, then content. In the last step, only an
     * INACTIVE process combined with INVALID content leads to deletion. An absent path returns
     * true before its name is checked.
     */
    public boolean cleanupFailedBackup(ServerInfo serverInfo, String backupPath) {
        if (StringUtils.isBlank(backupPath)) {
            return false;
        }
        try {
            if (!remotePathExists(serverInfo, backupPath)) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]验证失败的备份目录不存在，无需清理：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
                return true;
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]检测失败备份目录状态异常，禁止删除：%s，异常=%s",
                serverInfo.getMachineInfo().getIp(), backupPath, e.getMessage()));
            return false;
        }

        String fileName = extractRemoteFileName(backupPath);
        // Only names of the form mongodb_backup_..._digits_digits.inprogress pass, so this method
        // does not delete finalized backups or unrelated paths.
        if (!isManagedStagingFileName(fileName)) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]拒绝清理不符合命名规则的staging：%s",
                serverInfo.getMachineInfo().getIp(), backupPath));
            return false;
        }

        try {
            // A completion marker on a reportedly failed run means the outcome is unclear. The
            // directory is kept rather than risk removing a finished backup.
            if (remotePathExists(serverInfo, joinPath(backupPath, COMPLETION_MARKER_FILE))) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]失败结果对应目录存在完成标记，按响应不明确处理并保留：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
                return false;
            }
            if (remotePathExists(serverInfo, joinPath(backupPath, FAILURE_MARKER_FILE))) {
                return deleteBackupPath(serverInfo, backupPath, fileName,
                    CleanupReason.FAILED_STAGING);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]读取备份完成/失败标记异常，禁止删除：%s",
                serverInfo.getMachineInfo().getIp(), backupPath));
            return false;
        }

        // ACTIVE and UNKNOWN both keep the directory, so a dump that may still be writing is not
        // deleted.
        BackupProcessActivity processActivity = probeBackupProcessActivity(serverInfo, fileName);
        if (processActivity != BackupProcessActivity.INACTIVE) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]失败备份没有终态标记，进程状态为%s，保留现场：%s",
                serverInfo.getMachineInfo().getIp(), processActivity, backupPath));
            return false;
        }
        // VALID and UNREADABLE content are both kept; only content confirmed invalid is deleted.
        BackupValidationStatus validationStatus = verifyBackupFileStatus(serverInfo, backupPath);
        if (validationStatus != BackupValidationStatus.INVALID) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]失败备份目录状态为%s，为避免误删予以保留：%s",
                serverInfo.getMachineInfo().getIp(), validationStatus.getDescription(), backupPath));
            return false;
        }
        return deleteBackupPath(serverInfo, backupPath, fileName, CleanupReason.INVALID);
    }

    /**
     * UNREADABLE and INVALID both map to false here.
     */
    public boolean verifyBackupFile(ServerInfo serverInfo, String backupPath) {
        return verifyBackupFileStatus(serverInfo, backupPath) == BackupValidationStatus.VALID;
    }

    /**
     * A missing path maps to INVALID. An exception from the existence check, or an error message
     * from the content check, maps to UNREADABLE, so callers can keep directories whose state
     * could not be read.
     */
    public BackupValidationStatus verifyBackupFileStatus(ServerInfo serverInfo, String backupPath) {
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]验证备份文件：%s",
            serverInfo.getMachineInfo().getIp(), backupPath));

        try {
            boolean pathExists = remotePathExists(serverInfo, backupPath);
            if (!pathExists) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]备份路径不存在：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
                return BackupValidationStatus.INVALID;
            }

            ContentVerificationResult contentVerificationResult =
                verifyMongoDbBackupContent(serverInfo, backupPath);
            if (contentVerificationResult.hasError()) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]验证备份内容时发生异常，校验失败：%s",
                    serverInfo.getMachineInfo().getIp(),
                    contentVerificationResult.getErrorMessage()));
                return BackupValidationStatus.UNREADABLE;
            }

            if (contentVerificationResult.isValid()) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]备份文件验证成功",
                    serverInfo.getMachineInfo().getIp()));
                return BackupValidationStatus.VALID;
            }

            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份目录存在但内容无效",
                serverInfo.getMachineInfo().getIp()));
            return BackupValidationStatus.INVALID;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]验证备份文件失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return BackupValidationStatus.UNREADABLE;
        }
    }

    /**
     * Requires VALID content and the completion marker in the staging directory before moving it
     * to finalPath. Success is decided from the state of both paths afterwards, not from the
     * move's return value. Nothing is deleted on failure, so the staging directory stays for a
     * later reconcile.
     */
    public boolean publishCompletedBackup(ServerInfo serverInfo,
                                          String stagingPath,
                                          String finalPath) {
        if (verifyBackupFileStatus(serverInfo, stagingPath) != BackupValidationStatus.VALID) {
            return false;
        }
        try {
            String markerPath = joinPath(stagingPath, COMPLETION_MARKER_FILE);
            if (!remotePathExists(serverInfo, markerPath)) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]staging目录缺少命令完成标记，禁止发布：%s",
                    serverInfo.getMachineInfo().getIp(), stagingPath));
                return false;
            }
            boolean moveReportedSuccess = false;
            try {
                moveReportedSuccess = moveRemoteDirectory(serverInfo, stagingPath, finalPath);
            } catch (Exception e) {
                // 是否发布成功以两侧最终状态为准，move 的返回仅用于日志说明。
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]移动备份目录响应异常，继续检查最终状态：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            }

            // All three conditions must hold: staging gone, final present, and the marker present
            // at the final path. Example: a move that reports success while the staging directory
            // still exists yields false.
            boolean finalPublished = !remotePathExists(serverInfo, stagingPath)
                && remotePathExists(serverInfo, finalPath)
                && remotePathExists(serverInfo, joinPath(finalPath, COMPLETION_MARKER_FILE));
            if (!finalPublished) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]发布备份目录失败，保留staging目录：%s",
                    serverInfo.getMachineInfo().getIp(), stagingPath));
                return false;
            }
            if (!moveReportedSuccess) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]移动响应不明确，但已确认正式备份发布成功：%s",
                    serverInfo.getMachineInfo().getIp(), finalPath));
            }
            return true;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]发布备份目录异常，禁止清理现场：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    /**
     * Resolves leftover staging directories. Without a completion marker, a failure marker or a
     * confirmed INACTIVE dump leads to deletion; otherwise the directory is kept. With the marker,
     * INVALID content is deleted and UNREADABLE content kept. VALID content is published, replaces
     * an INVALID final backup, or is dropped as a duplicate of a VALID final backup. Every kept
     * entry counts as failed.
     */
    private StagingReconcileResult reconcileStagingDirectories(ServerInfo serverInfo,
                                                               String backupDirectory) {
        List<String> fileNames;
        try {
            fileNames = listRemoteFiles(serverInfo, backupDirectory);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]扫描staging目录失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            // When listing fails, nothing is examined. One failure is reported so that isComplete
            // is false.
            return new StagingReconcileResult(0, 0, 0, 1, null);
        }

        int recoveredCount = 0;
        String latestRecoveredBackupPath = null;
        int deletedCount = 0;
        int unreadableCount = 0;
        int failedCount = 0;
        for (String fileName : fileNames) {
            if (StringUtils.isBlank(fileName)
                || !fileName.startsWith(BACKUP_PREFIX)
                || !fileName.endsWith(STAGING_SUFFIX)) {
                continue;
            }
            String stagingPath = joinPath(backupDirectory, fileName);
            String finalName = fileName.substring(
                0, fileName.length() - STAGING_SUFFIX.length());
            // A staging name whose stripped form does not match the pattern is ignored and not
            // counted.
            if (!BACKUP_FILE_PATTERN.matcher(finalName).matches()) {
                continue;
            }
            String finalPath = joinPath(backupDirectory, finalName);
            boolean markerExists;
            boolean failureMarkerExists;
            try {
                markerExists = remotePathExists(serverInfo,
                    joinPath(stagingPath, COMPLETION_MARKER_FILE));
                failureMarkerExists = remotePathExists(serverInfo,
                    joinPath(stagingPath, FAILURE_MARKER_FILE));
            } catch (Exception e) {
                unreadableCount++;
                failedCount++;
                continue;
            }
            // The two markers contradict each other, so the directory is kept and counted as
            // unreadable.
            if (markerExists && failureMarkerExists) {
                unreadableCount++;
                failedCount++;
                continue;
            }
            if (!markerExists) {
                if (failureMarkerExists) {
                    if (deleteBackupPath(serverInfo, stagingPath, fileName,
                        CleanupReason.INCOMPLETE_STAGING)) {
                        deletedCount++;
                    } else {
                        failedCount++;
                    }
                    continue;
                }
                // Neither marker is present. Deletion waits for a confirmed INACTIVE probe, so the
                // working directory of a running dump is left alone.
                BackupProcessActivity processActivity =
                    probeBackupProcessActivity(serverInfo, fileName);
                if (processActivity == BackupProcessActivity.INACTIVE) {
                    if (deleteBackupPath(serverInfo, stagingPath, fileName,
                        CleanupReason.INCOMPLETE_STAGING)) {
                        deletedCount++;
                    } else {
                        failedCount++;
                    }
                } else {
                    // ACTIVE counts only as failed; UNKNOWN counts as unreadable too. Both keep
                    // the directory and make the reconcile incomplete.
                    if (processActivity == BackupProcessActivity.UNKNOWN) {
                        unreadableCount++;
                    }
                    failedCount++;
                }
                continue;
            }

            // The completion marker is present, so content alone decides here;
            // verifyBackupFileStatus does not look at markers.
            BackupValidationStatus stagingStatus = verifyBackupFileStatus(serverInfo, stagingPath);
            if (stagingStatus == BackupValidationStatus.INVALID) {
                if (deleteBackupPath(serverInfo, stagingPath, fileName, CleanupReason.INVALID)) {
                    deletedCount++;
                } else {
                    failedCount++;
                }
                continue;
            }
            if (stagingStatus == BackupValidationStatus.UNREADABLE) {
                unreadableCount++;
                failedCount++;
                continue;
            }

            try {
                // A final backup with the same name already exists, so the staging copy cannot
                // simply be moved onto it.
                if (remotePathExists(serverInfo, finalPath)) {
                    BackupStatus finalStatus = classifyBackupStatus(serverInfo, finalPath);
                    // The existing VALID backup wins. Deleting the redundant staging copy counts
                    // as a recovery, so the final path is reported.
                    if (finalStatus == BackupStatus.VALID) {
                        if (deleteBackupPath(serverInfo, stagingPath, fileName,
                            CleanupReason.DUPLICATE_STAGING)) {
                            deletedCount++;
                            recoveredCount++;
                            latestRecoveredBackupPath =
                                selectLatestPath(latestRecoveredBackupPath, finalPath);
                        } else {
                            failedCount++;
                        }
                        continue;
                    }
                    if (finalStatus == BackupStatus.INVALID) {
                        // The && makes publishing wait until the invalid final directory is
                        // confirmed gone. If that deletion fails, the staging directory is left as
                        // it is.
                        if (deleteBackupPath(serverInfo, finalPath, finalName, CleanupReason.INVALID)
                            && publishCompletedBackup(serverInfo, stagingPath, finalPath)) {
                            deletedCount++;
                            recoveredCount++;
                            latestRecoveredBackupPath =
                                selectLatestPath(latestRecoveredBackupPath, finalPath);
                        } else {
                            failedCount++;
                        }
                        continue;
                    }
                    // A LEGACY_UNVERIFIED or UNREADABLE final backup is left next to the staging
                    // directory, and the pair is counted as failed.
                    failedCount++;
                    continue;
                }
            } catch (Exception e) {
                failedCount++;
                continue;
            }

            // No final backup exists, so the staging directory is published directly.
            if (publishCompletedBackup(serverInfo, stagingPath, finalPath)) {
                recoveredCount++;
                latestRecoveredBackupPath =
                    selectLatestPath(latestRecoveredBackupPath, finalPath);
            } else {
                failedCount++;
            }
        }
        return new StagingReconcileResult(recoveredCount, deletedCount,
            unreadableCount, failedCount, latestRecoveredBackupPath);
    }

    /**
     * Keeps the lexicographically greater path. For paths in the same directory with the same text
     * before the timestamp, the greater one has the later timestamp. A blank current path means
     * nothing has been selected yet.
     */
    private String selectLatestPath(String currentPath, String candidatePath) {
        if (StringUtils.isBlank(currentPath) || candidatePath.compareTo(currentPath) > 0) {
            return candidatePath;
        }
        return currentPath;
    }

    /**
     * The prefix is not checked separately, because the pattern applied to the stripped name
     * already requires it.
     */
    private boolean isManagedStagingFileName(String fileName) {
        if (StringUtils.isBlank(fileName) || !fileName.endsWith(STAGING_SUFFIX)) {
            return false;
        }
        String finalName = fileName.substring(
            0, fileName.length() - STAGING_SUFFIX.length());
        return BACKUP_FILE_PATTERN.matcher(finalName).matches();
    }

    /**
     * Returns the digits group, or null when the last path element does not match. That includes a
     * staging name that still has its suffix.
     */
    public String extractBackupTimestamp(String backupPath) {
        Matcher matcher = BACKUP_FILE_PATTERN.matcher(extractRemoteFileName(backupPath));
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * Splits on whichever of '/' or '\' occurs last, so both path styles work. Blank input gives
     * "".
     */
    private String extractRemoteFileName(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        int separatorIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return separatorIndex >= 0 ? path.substring(separatorIndex + 1) : path;
    }

    /**
     * ACTIVE and INACTIVE come from the probe's output. UNKNOWN covers undetectable deployments,
     * failed commands and unexpected output.
     */
    protected enum BackupProcessActivity {
        ACTIVE,
        INACTIVE,
        UNKNOWN
    }

    /**
     * Looks for a mongodump process whose command line contains the staging name. An unknown
     * deployment type, a thrown exception, or output with neither token all return UNKNOWN.
     * Otherwise the first output line that reads exactly ACTIVE or INACTIVE after trimming
     * decides.
     */
    protected BackupProcessActivity probeBackupProcessActivity(ServerInfo serverInfo,
                                                               String stagingFileName) {
        try {
            MongoDbDeploymentDetector.BackupCommand backupCommand =
                detectBackupCommand(serverInfo, stagingFileName);
            MongoDbDeploymentDetector.DeploymentType deploymentType =
                backupCommand.getDeploymentType();
            if (deploymentType == MongoDbDeploymentDetector.DeploymentType.UNKNOWN) {
                return BackupProcessActivity.UNKNOWN;
            }
            String command;
            if (deploymentType == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE) {
                // The tool name is joined from two parts and the staging name is rebuilt from
                // character codes. The PowerShell command line therefore contains neither literal
                // string, and the probe cannot match its own process. The match also requires " -o
                // " before the name, and the codes avoid having to quote it.
                command = String.format(
                    "powershell.exe -NoProfile -Command \"$ErrorActionPreference = 'Stop'; "
                        + "$tool = 'mongo' + 'dump'; "
                        + "$name = -join ([char[]]@(%s)); "
                        + "$active = @(Get-CimInstance Win32_Process -ErrorAction Stop "
                        + "| Where-Object { $_.CommandLine -like ('*' + $tool + '*') "
                        + "-and $_.CommandLine -like ('* -o *' + $name + '*') }); "
                        + "if ($active.Count -gt 0) { 'ACTIVE' } else { 'INACTIVE' }\"",
                    toPowerShellCharCodes(stagingFileName));
            } else {
                // If ps fails, the script prints UNKNOWN. The bracket in /[m]ongodump/ still
                // matches "mongodump" but not the text "[m]ongodump", so a process whose arguments
                // hold this script is not taken for a dump. The name travels in an environment
                // variable and is matched with index(), so it is compared as a plain substring,
                // not as a regex.
                String processListCommand = "ps -eo args";
                command = String.format(
                    "process_output=\"$(%s)\" || { echo UNKNOWN; exit 0; }; "
                        + "printf '%%s\\n' \"$process_output\" "
                        + "| STAGING_NAME=%s awk '/[m]ongodump/ && index($0, ENVIRON[\"STAGING_NAME\"]) "
                        + "{ found=1 } END { print found ? \"ACTIVE\" : \"INACTIVE\" }'",
                    processListCommand, quoteForShell(stagingFileName));
            }
            // A null result, or lines with other text such as noise or errors, falls through to
            // UNKNOWN.
            List<String> outputLines = executeRemoteCommand(serverInfo, command);
            if (outputLines != null) {
                for (String outputLine : outputLines) {
                    String state = StringUtils.trimToEmpty(outputLine);
                    if ("ACTIVE".equals(state)) {
                        return BackupProcessActivity.ACTIVE;
                    }
                    if ("INACTIVE".equals(state)) {
                        return BackupProcessActivity.INACTIVE;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]无法确认staging对应备份进程状态：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
        }
        return BackupProcessActivity.UNKNOWN;
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
     * quote, reopen). For example, a'b becomes 'a'\''b'.
     */
    private String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Emits UTF-16 code units as decimal values joined by commas. "ab" gives "97,98", which the
     * PowerShell script turns back into characters.
     */
    private String toPowerShellCharCodes(String value) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (i > 0) {
                codes.append(',');
            }
            codes.append((int) value.charAt(i));
        }
        return codes.toString();
    }

    /**
     * Separates an invalid backup (valid false, no message) from a failed check (message present).
     * hasError treats a blank message as no error.
     */
    static class ContentVerificationResult {
        private final boolean valid;
        private final String errorMessage;

        ContentVerificationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        boolean isValid() {
            return valid;
        }

        boolean hasError() {
            return StringUtils.isNotBlank(errorMessage);
        }

        String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Converts exceptions from the strict check into an error result instead of letting them
     * propagate.
     */
    ContentVerificationResult verifyMongoDbBackupContent(ServerInfo serverInfo, String backupPath) {
        try {
            return new ContentVerificationResult(
                verifyMongoDbBackupContentStrict(serverInfo, backupPath), null);
        } catch (Exception e) {
            return new ContentVerificationResult(false, e.getMessage());
        }
    }

    /**
     * Lists the directory, builds a BackupFileInfo for each prefixed name that matches the
     * pattern, and sorts the results newest first. A null or empty listing is a successful empty
     * scan; only an exception produces a failure. Each candidate costs several remote calls: size,
     * existence, marker and content listings.
     */
    private ScanResult scanBackupFiles(ServerInfo serverInfo, String backupDirectory) {
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]扫描备份目录：%s",
            serverInfo.getMachineInfo().getIp(), backupDirectory));

        List<BackupFileInfo> backupFiles = new ArrayList<>();

        try {
            List<String> fileNames = listRemoteFiles(serverInfo, backupDirectory);
            if (fileNames == null || fileNames.isEmpty()) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]备份目录中无文件",
                    serverInfo.getMachineInfo().getIp()));
                return ScanResult.success(backupFiles);
            }

            for (String fileName : fileNames) {
                if (StringUtils.isBlank(fileName) || !fileName.startsWith(BACKUP_PREFIX)) {
                    continue;
                }

                BackupFileInfo fileInfo = createBackupFileInfo(fileName, backupDirectory, serverInfo);
                if (fileInfo != null) {
                    backupFiles.add(fileInfo);
                }
            }

            // Descending string comparison of the fixed-width timestamps. List.sort is stable, so
            // entries with equal timestamps keep their listing order.
            backupFiles.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));

            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]找到%d个备份目录",
                serverInfo.getMachineInfo().getIp(), backupFiles.size()));

            return ScanResult.success(backupFiles);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]扫描备份文件失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return ScanResult.failure(e.getMessage());
        }
    }

    /**
     * Returns null for names that do not match the pattern, and the scan drops them. A failed size
     * read is logged and leaves the size at 0 without rejecting the backup.
     */
    private BackupFileInfo createBackupFileInfo(String fileName, String backupDirectory,
                                                ServerInfo serverInfo) {
        try {
            String filePath = joinPath(backupDirectory, fileName);

            Matcher matcher = BACKUP_FILE_PATTERN.matcher(fileName);
            if (!matcher.matches()) {
                return null;
            }
            String timestamp = matcher.group(1);

            double sizeGB = 0;
            try {
                Long fileSize = getRemoteFileSize(serverInfo, filePath);
                if (fileSize != null && fileSize > 0) {
                    sizeGB = fileSize / (1024.0 * 1024.0 * 1024.0);
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 获取文件[%s]大小失败：%s",
                    fileName, e.getMessage()));
            }

            // Classification catches its own exceptions and returns UNREADABLE, so a backup whose
            // state cannot be read is still listed and counted.
            BackupStatus backupStatus = classifyBackupStatus(serverInfo, filePath);

            return new BackupFileInfo(
                filePath, fileName, sizeGB, timestamp, System.currentTimeMillis(), backupStatus);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 创建备份文件信息失败：%s，异常=%s",
                fileName, e.getMessage()));
            return null;
        }
    }

    /**
     * The marker only raises a directory from LEGACY_UNVERIFIED to VALID; content must pass in
     * both cases. A missing path is INVALID, and any exception from a remote call is UNREADABLE.
     */
    private BackupStatus classifyBackupStatus(ServerInfo serverInfo, String backupPath) {
        try {
            if (!remotePathExists(serverInfo, backupPath)) {
                return BackupStatus.INVALID;
            }
            if (!remotePathExists(serverInfo, joinPath(backupPath, COMPLETION_MARKER_FILE))) {
                boolean legacyBackupValid =
                    verifyMongoDbBackupContentStrict(serverInfo, backupPath);
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 历史备份目录缺少完成标记，按内容严格校验，结果=%s：%s",
                    legacyBackupValid ? "有效" : "无效", backupPath));
                return legacyBackupValid
                    ? BackupStatus.LEGACY_UNVERIFIED : BackupStatus.INVALID;
            }
            return verifyMongoDbBackupContentStrict(serverInfo, backupPath)
                ? BackupStatus.VALID : BackupStatus.INVALID;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份目录状态不可判定：%s，异常=%s",
                serverInfo.getMachineInfo().getIp(), backupPath, e.getMessage()));
            return BackupStatus.UNREADABLE;
        }
    }

    /**
     * Looks one level down: the backup directory must contain a non-hidden entry whose own listing
     * includes at least one .bson or .metadata.json file. A null listing throws, so callers can
     * report UNREADABLE. An empty directory returns false.
     */
    private boolean verifyMongoDbBackupContentStrict(ServerInfo serverInfo, String backupPath)
        throws Exception {
        List<String> fileList = listRemoteFiles(serverInfo, backupPath);
        if (fileList == null) {
            throw new IllegalStateException("无法读取备份目录内容");
        }
        if (fileList.isEmpty()) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份目录为空：%s",
                serverInfo.getMachineInfo().getIp(), backupPath));
            return false;
        }

        for (String fileName : fileList) {
            // Hidden entries are skipped, so marker files alone never make a directory valid.
            if (StringUtils.isBlank(fileName) || fileName.startsWith(".")) {
                continue;
            }

            String subPath = joinPath(backupPath, fileName);
            // An entry that vanished between listing and checking is skipped rather than treated
            // as an error.
            if (!remotePathExists(serverInfo, subPath)) {
                continue;
            }

            List<String> subFileList = listRemoteFiles(serverInfo, subPath);
            if (subFileList == null) {
                throw new IllegalStateException("无法读取数据库子目录内容");
            }
            // The first matching file is enough; further entries are not examined.
            for (String subFile : subFileList) {
                if (subFile.endsWith(".bson") || subFile.endsWith(".metadata.json")) {
                    LoggerUtil.writeInfoLog(String.format(
                        "[MongoDB备份] 服务器[%s]备份内容验证成功，包含有效的数据库备份：%s",
                        serverInfo.getMachineInfo().getIp(), backupPath));
                    return true;
                }
            }
        }

        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]备份目录未包含有效的MongoDB备份文件：%s",
            serverInfo.getMachineInfo().getIp(), backupPath));
        return false;
    }

    private void logScanSummary(ServerInfo serverInfo, String stage,
                                List<BackupFileInfo> backupFiles) {
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份] 服务器[%s]%s结果：可信有效=%d，历史未验证=%d，无效=%d，不可判定=%d，总计=%d",
            serverInfo.getMachineInfo().getIp(), stage,
            countBackupsByStatus(backupFiles, BackupStatus.VALID),
            countBackupsByStatus(backupFiles, BackupStatus.LEGACY_UNVERIFIED),
            countBackupsByStatus(backupFiles, BackupStatus.INVALID),
            countBackupsByStatus(backupFiles, BackupStatus.UNREADABLE),
            backupFiles.size()));
    }

    /**
     * Preserves the input order, which the eviction loops rely on to find the oldest entries at
     * the end.
     */
    private List<BackupFileInfo> filterBackupsByStatus(List<BackupFileInfo> backupFiles,
                                                       BackupStatus backupStatus) {
        List<BackupFileInfo> matchedFiles = new ArrayList<>();
        for (BackupFileInfo backupFile : backupFiles) {
            if (backupFile.getBackupStatus() == backupStatus) {
                matchedFiles.add(backupFile);
            }
        }
        return matchedFiles;
    }

    /**
     * Unlike the eviction loops, a failure here does not stop the batch. Every remaining match is
     * still attempted, and the failures are counted.
     */
    private DeleteBatchResult deleteBackupsByStatus(ServerInfo serverInfo,
                                                    List<BackupFileInfo> backupFiles,
                                                    BackupStatus backupStatus,
                                                    CleanupReason cleanupReason) {
        int deletedCount = 0;
        int failedCount = 0;
        for (BackupFileInfo backupFile : backupFiles) {
            if (backupFile.getBackupStatus() != backupStatus) {
                continue;
            }
            if (deleteBackupFile(serverInfo, backupFile, cleanupReason)) {
                deletedCount++;
            } else {
                failedCount++;
            }
        }
        return new DeleteBatchResult(deletedCount, failedCount);
    }

    private int countBackupsByStatus(List<BackupFileInfo> backupFiles,
                                     BackupStatus backupStatus) {
        int count = 0;
        for (BackupFileInfo backupFile : backupFiles) {
            if (backupFile.getBackupStatus() == backupStatus) {
                count++;
            }
        }
        return count;
    }

    /**
     * Restorable means VALID or LEGACY_UNVERIFIED; these are what the minimum and the retention
     * limit protect.
     */
    private int countRestorableBackups(List<BackupFileInfo> backupFiles) {
        return countBackupsByStatus(backupFiles, BackupStatus.VALID)
            + countBackupsByStatus(backupFiles, BackupStatus.LEGACY_UNVERIFIED);
    }

    private boolean deleteBackupFile(ServerInfo serverInfo, BackupFileInfo fileInfo,
                                     CleanupReason cleanupReason) {
        return deleteBackupPath(serverInfo, fileInfo.getFilePath(), fileInfo.getFileName(),
            cleanupReason);
    }

    /**
     * Success means the path is gone afterwards, whatever the delete call reported. A delete that
     * throws but removed the path counts as success; a reported success that leaves the path
     * counts as failure. If the existence check throws, the result is false.
     */
    private boolean deleteBackupPath(ServerInfo serverInfo, String filePath, String fileName,
                                     CleanupReason cleanupReason) {
        boolean deleteReportedSuccess = false;
        try {
            deleteReportedSuccess = deleteRemotePath(serverInfo, filePath);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 删除请求状态不明确[%s]：%s，继续确认目标是否存在",
                filePath, e.getMessage()));
        }

        try {
            boolean existsAfterDelete = remotePathExists(serverInfo, filePath);
            boolean deleteSuccess = !existsAfterDelete;
            if (deleteSuccess) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]删除备份目录成功：%s，原因=%s，远程响应明确=%s",
                    serverInfo.getMachineInfo().getIp(), fileName,
                    cleanupReason.getDescription(),
                    deleteReportedSuccess ? "是" : "否"));
            } else {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]删除备份目录失败：%s，原因=%s",
                    serverInfo.getMachineInfo().getIp(), fileName, cleanupReason.getDescription()));
            }
            return deleteSuccess;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 无法确认备份目录是否已删除[%s]：%s，原因=%s",
                filePath, e.getMessage(), cleanupReason.getDescription()));
            return false;
        }
    }

    /**
     * Converts MB to GB by dividing by 1024, so 20480 MB gives 20.0. A null or negative figure and
     * any exception give null, which the cleanup treats as unknown space.
     */
    private Double getAvailableDiskSpaceGB(ServerInfo serverInfo, String backupDirectory) {
        try {
            Long availableSpaceMB = getAvailableDiskSpaceMB(serverInfo, backupDirectory);
            if (availableSpaceMB == null || availableSpaceMB < 0) {
                return null;
            }
            return availableSpaceMB / 1024.0;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]获取磁盘空间失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return null;
        }
    }

    /**
     * Inspects the container named "mongodb" and picks the mount with the longest destination that
     * equals or contains the container backup path. The remaining path part is appended to that
     * mount's source. Example: a mount /data/db → /srv/mongo gives /srv/mongo/backup; an added
     * mount /data/db/backup → /srv/bk wins because its destination is longer. Returns "" when
     * nothing matches or anything fails.
     */
    private String resolveContainerMountedBackupDirectory(ServerInfo serverInfo,
                                                          String containerBackupDirectory) {
        String command = String.format(
            "docker inspect %s --format '{{json .Mounts}}'", "mongodb");
        try {
            List<String> outputLines = executeRemoteCommand(serverInfo, command);
            String mountsJson = extractJsonArrayText(outputLines);
            if (StringUtils.isBlank(mountsJson)) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]未获取到MongoDB容器挂载信息",
                    serverInfo.getMachineInfo().getIp()));
                return "";
            }

            JSONArray mounts = JSON.parseArray(mountsJson);
            String normalizedContainerBackupDirectory = normalizePath(containerBackupDirectory);
            String bestHostDirectory = "";
            int bestDestinationLength = -1;
            for (int i = 0; i < mounts.size(); i++) {
                JSONObject mount = mounts.getJSONObject(i);
                if (mount == null) {
                    continue;
                }
                String source = mount.getString("Source");
                String destination = normalizePath(mount.getString("Destination"));
                if (StringUtils.isBlank(source) || StringUtils.isBlank(destination)
                    || !isSamePathOrChild(normalizedContainerBackupDirectory, destination)) {
                    continue;
                }
                // A strictly longer destination replaces the current choice, so among mounts with
                // equal destination lengths the first listed is kept.
                if (destination.length() > bestDestinationLength) {
                    String relativeBackupPath =
                        relativizePath(destination, normalizedContainerBackupDirectory);
                    bestHostDirectory = StringUtils.isBlank(relativeBackupPath)
                        ? source : joinPath(source, relativeBackupPath);
                    bestDestinationLength = destination.length();
                }
            }

            if (StringUtils.isBlank(bestHostDirectory)) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]MongoDB容器挂载中未找到容器备份目录[%s]对应的宿主机路径",
                    serverInfo.getMachineInfo().getIp(), containerBackupDirectory));
                return "";
            }

            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]容器备份目录映射解析成功：容器[%s] -> 宿主机[%s]",
                serverInfo.getMachineInfo().getIp(), containerBackupDirectory, bestHostDirectory));
            return bestHostDirectory;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]解析MongoDB容器挂载失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return "";
        }
    }

    /**
     * Takes the first trimmed line that starts with '[' and ends with ']', skipping any other
     * lines in the command output. Returns "" when there is none.
     */
    private String extractJsonArrayText(List<String> outputLines) {
        if (outputLines == null || outputLines.isEmpty()) {
            return "";
        }
        for (String outputLine : outputLines) {
            String trimmedLine = StringUtils.trimToEmpty(outputLine);
            if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                return trimmedLine;
            }
        }
        return "";
    }

    /**
     * Requires a '/' boundary, so /data/dbx is not treated as a child of /data/db.
     */
    private boolean isSamePathOrChild(String childPath, String parentPath) {
        if (StringUtils.isBlank(childPath) || StringUtils.isBlank(parentPath)) {
            return false;
        }
        return childPath.equals(parentPath) || childPath.startsWith(parentPath + "/");
    }

    /**
     * Returns the part of childPath below parentPath without a leading slash, or "" when the paths
     * are equal or unrelated. /data/db with /data/db/backup gives "backup".
     */
    private String relativizePath(String parentPath, String childPath) {
        if (StringUtils.equals(parentPath, childPath)) {
            return "";
        }
        if (!childPath.startsWith(parentPath + "/")) {
            return "";
        }
        return childPath.substring(parentPath.length() + 1);
    }

    /**
     * Turns backslashes into slashes and strips trailing slashes while keeping a lone "/". Both
     * "/data/db/" and "\data\db" become "/data/db".
     */
    private String normalizePath(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        String normalizedPath = path.replace("\\", "/");
        while (normalizedPath.endsWith("/") && normalizedPath.length() > 1) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        return normalizedPath;
    }

    /**
     * Picks the separator from the parent's style. An existing trailing separator is reused, a
     * path with only backslashes gets '\', and everything else gets '/'. Example: C:\bk and x give
     * C:\bk\x. A blank parent returns the child alone.
     */
    private String joinPath(String parentPath, String childPath) {
        if (StringUtils.isBlank(parentPath)) {
            return childPath;
        }
        if (parentPath.endsWith("/") || parentPath.endsWith("\\")) {
            return parentPath + childPath;
        }
        if (parentPath.contains("\\") && !parentPath.contains("/")) {
            return parentPath + "\\" + childPath;
        }
        return parentPath + "/" + childPath;
    }

    /**
     * These protected hooks carry all remote I/O, so a subclass can override them. Listing,
     * existence, deletion, moves and commands address the machine by id; file size and disk space
     * address it by IP.
     */
    protected List<String> listRemoteFiles(ServerInfo serverInfo, String path) {
        return RemoteFileUtil.fileListStrict(path, serverInfo.getMachineInfo().getId());
    }

    protected boolean remotePathExists(ServerInfo serverInfo, String path) {
        return RemoteFileUtil.existsForMachineIdStrict(
            path, serverInfo.getMachineInfo().getId());
    }

    protected Long getRemoteFileSize(ServerInfo serverInfo, String filePath) {
        return RemoteFileUtil.getFileSizeByIp(serverInfo.getMachineInfo().getIp(), filePath);
    }

    protected boolean deleteRemotePath(ServerInfo serverInfo, String filePath) {
        return RemoteFileUtil.deleteFileForMachineId(
            filePath, serverInfo.getMachineInfo().getId());
    }

    protected Long getAvailableDiskSpaceMB(ServerInfo serverInfo, String backupDirectory) {
        return RemoteFileUtil.getDiskSpaceByIpStrict(serverInfo.getMachineInfo().getIp(), backupDirectory);
    }

    protected boolean moveRemoteDirectory(ServerInfo serverInfo,
                                          String sourcePath,
                                          String targetPath) {
        return RemoteFileUtil.moveDirectoryForMachineId(
            sourcePath, targetPath, serverInfo.getMachineInfo().getId());
    }

    protected List<String> executeRemoteCommand(ServerInfo serverInfo, String command) {
        return CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), command);
    }

    /**
     * Callers in this class read only the deployment type of the result. The file name is
     * forwarded as given.
     */
    protected MongoDbDeploymentDetector.BackupCommand detectBackupCommand(ServerInfo serverInfo,
                                                                          String backupFileName) {
        return deploymentDetector.detectAndGenerateBackupCommand(serverInfo, backupFileName);
    }
}
