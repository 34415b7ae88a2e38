/*
 * Keeps, for one server, the time and size of its last MongoDB backup and the time the next backup
 * is due, and stores these three values in a per-server properties file under the shared config
 * path. The public constructor reads that file. shouldBackup compares the stored due time with the
 * clock. After a backup, updateBackupInfo works out the next due time from the size and writes the
 * file, putting the old in-memory values back if the write fails. Saving writes a .tmp file first
 * and then moves it over the real file. The class also builds the backup directory path under the
 * install path and timestamped backup directory names.
 */
package weaver.monitor.rule.backup.mongodb.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * MongoDB备份配置管理类
 * 负责管理MongoDB备份的完整配置信息，包括配置的读取、保存、备份策略计算和备份目录管理
 * 提供智能的备份频率控制、配置持久化和备份目录路径构建功能
 */
public class MongoDbBackupConfig {

    /**
     * 配置文件名前缀
     */
    private static final String CONFIG_FILE_PREFIX = "mongodb_backup_config_";

    /**
     * 备份目录名称
     */
    private static final String BACKUP_DIR_NAME = "backup";

    /**
     * 备份配置文件子目录名称
     */
    private static final String CONFIG_DIR_NAME = "mongodbBackup";

    /**
     * 时间格式化器，用于备份目录命名
     */
    private static final DateTimeFormatter BACKUP_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * 小文件阈值（GB），备份文件小于此值使用每日备份策略
     */
    private static final double SMALL_FILE_THRESHOLD = 1.0;

    /**
     * 大文件阈值（GB），备份文件大于此值使用每周备份策略
     */
    private static final double LARGE_FILE_THRESHOLD = 5.0;

    /**
     * 最小磁盘空间要求（GB）
     */
    private static final double MIN_DISK_SPACE_GB = 10.0;

    /**
     * 最大备份数量
     */
    private static final int MAX_BACKUP_COUNT = 7;

    /**
     * 服务器IP地址
     */
    private final String serverIp;

    /**
     * MongoDB安装路径
     */
    private final String mongoInstallPath;

    /**
     * 上次备份时间
     */
    private String lastBackupTime;

    /**
     * 上次备份大小（GB）
     */
    private double lastBackupSizeGB;

    /**
     * 下次备份时间
     */
    private LocalDateTime nextBackupTime;

    /**
     * 构造函数
     *
     * @param serverIp         服务器IP地址
     * @param mongoInstallPath MongoDB安装路径
     */
    public MongoDbBackupConfig(String serverIp, String mongoInstallPath) {
        // Passing true means every public construction reads the persisted file; the protected
        // constructor with false keeps the defaults and does not touch the disk.
        this(serverIp, mongoInstallPath, true);
    }

    protected MongoDbBackupConfig(String serverIp, String mongoInstallPath, boolean loadPersistedConfig) {
        this.serverIp = serverIp;
        this.mongoInstallPath = mongoInstallPath;
        // 先设置默认值，需要时再从配置文件中读取上次备份信息
        this.lastBackupTime = "";
        this.lastBackupSizeGB = 0.0;
        this.nextBackupTime = null;
        if (loadPersistedConfig) {
            // Runs after the defaults are set, so a missing or unreadable file still leaves a
            // valid empty state.
            loadConfigFromFile();
        }
    }

    /**
     * 计算下次备份时间
     *
     * @param backupSizeGB 备份大小（GB）
     * @return LocalDateTime 下次备份时间
     */
    public LocalDateTime calculateNextBackupTime(double backupSizeGB) {
        // The schedule is counted from the current clock; the private overload lets
        // updateBackupInfo count from the backup's own timestamp instead.
        return calculateNextBackupTime(backupSizeGB, LocalDateTime.now());
    }

    private LocalDateTime calculateNextBackupTime(double backupSizeGB, LocalDateTime backupTime) {
        // Every schedule starts from 02:00 on the day of the backup, with seconds and nanos
        // cleared so the result compares cleanly.
        LocalDateTime nextBackup = backupTime.withHour(2).withMinute(0).withSecond(0).withNano(0);

        // A backup at 01:15 keeps 02:00 the same day, while one at 14:30 moves to 02:00 the next
        // day, so the slot is never earlier than the backup.
        if (backupTime.getHour() >= 2) {
            nextBackup = nextBackup.plusDays(1);
        }

        if (backupSizeGB < SMALL_FILE_THRESHOLD) {
            return nextBackup;
        } else if (backupSizeGB < LARGE_FILE_THRESHOLD) {
            // A 3 GB backup at 14:30 gives next-day 02:00 plus two days, which is 02:00 three days
            // after the backup, matching the "every 3 days" description.
            return nextBackup.plusDays(2);
        } else {
            // getValue runs from Monday=1 to Sunday=7, so 7 minus it is the number of days to
            // Sunday; a Wednesday slot adds 4, and a slot already on Sunday gives 0 and becomes 7,
            // so the result is always a later Sunday at 02:00.
            int daysUntilSunday = 7 - nextBackup.getDayOfWeek().getValue();
            return nextBackup.plusDays(daysUntilSunday == 0 ? 7 : daysUntilSunday);
        }
    }

    /**
     * 检查是否需要进行备份
     *
     * @return boolean true表示需要备份，false表示不需要备份
     */
    public boolean shouldBackup() {
        // 如果上次备份时间为空
        if (lastBackupTime == null || lastBackupTime.trim().isEmpty()) {
            // A blank last time means no backup has been recorded, so a backup is due whatever
            // nextBackupTime holds.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 首次备份检查：需要执行备份", serverIp));
            return true;
        }

        // 使用存储的nextBackupTime字段检查备份时间

        if (nextBackupTime == null) {
            // A null due time also occurs when the stored nextBackupTime was missing or could not
            // be parsed on load.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 下次备份时间未设置：需要执行备份", serverIp));
            return true;
        }

        // 比较当前时间与下次备份时间
        LocalDateTime now = LocalDateTime.now();
        // The check includes the exact due moment, so a backup becomes due as soon as now reaches
        // nextBackupTime.
        boolean shouldBackup = now.isAfter(nextBackupTime) || now.isEqual(nextBackupTime);

        if (shouldBackup) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 到达备份时间：%s，当前时间：%s",
                    serverIp,
                    nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        }

        return shouldBackup;
    }

    /**
     * 更新备份信息并保存到配置文件
     *
     * @param backupSizeGB 备份大小（GB）
     * @return boolean 保存是否成功
     */
    public boolean updateBackupInfo(double backupSizeGB) {
        LocalDateTime backupTime = LocalDateTime.now();
        // Formatting and then re-parsing in the overload drops sub-second precision, so the stored
        // time and the schedule use whole seconds.
        return updateBackupInfo(backupSizeGB, backupTime.format(BACKUP_TIME_FORMAT));
    }

    public boolean updateBackupInfo(double backupSizeGB, String backupTimestamp) {
        LocalDateTime backupTime;
        try {
            // The timestamp must exactly match the yyyyMMdd_HHmmss pattern; any other form is
            // rejected before any field changes.
            backupTime = LocalDateTime.parse(backupTimestamp, BACKUP_TIME_FORMAT);
        } catch (Exception parseException) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份时间戳无效，拒绝更新配置：%s",
                    serverIp,
                    backupTimestamp));
            // Returns with the fields untouched and without writing anything.
            return false;
        }
        // Saves a copy of the old values so they can be restored and memory stays the same as the
        // file when the save fails.
        String previousLastBackupTime = lastBackupTime;
        double previousLastBackupSizeGB = lastBackupSizeGB;
        LocalDateTime previousNextBackupTime = nextBackupTime;

        lastBackupTime = backupTime.format(BACKUP_TIME_FORMAT);
        lastBackupSizeGB = backupSizeGB;
        // The next due time is counted from the given backup timestamp, not from the current time,
        // so a backup recorded later is still scheduled from when it ran.
        nextBackupTime = calculateNextBackupTime(backupSizeGB, backupTime);

        // The values are restored before returning false, so a caller can retry without the failed
        // update showing in shouldBackup.
        if (!saveConfigToFile()) {
            lastBackupTime = previousLastBackupTime;
            lastBackupSizeGB = previousLastBackupSizeGB;
            nextBackupTime = previousNextBackupTime;
            return false;
        }

        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 备份信息已更新：大小=%.2fGB, 下次备份时间=%s",
                serverIp,
                backupSizeGB,
                nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        return true;
    }

    /**
     * 获取备份目录路径
     *
     * @return String 备份目录的完整路径
     */
    public String getBackupDirectory() {
        // 检查MongoDB安装路径是否有效
        if (StringUtils.isBlank(mongoInstallPath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份目录",
                    serverIp));
            // An empty string is the only sign that no directory is available, so callers must
            // check for it before using the result.
            return "";
        }

        // 根据MongoDB安装路径构建备份目录路径
        if (mongoInstallPath.endsWith("/") || mongoInstallPath.endsWith("\\")) {
            // If the path already ends with a separator, the name is appended directly so no
            // separator is doubled.
            return mongoInstallPath + BACKUP_DIR_NAME;
        } else {
            // 检查路径格式，保持与MongoDB安装路径一致的分隔符
            if (mongoInstallPath.contains("\\") && !mongoInstallPath.contains("/")) {
                // Backslashes are used only when the path has backslashes and no forward slash,
                // e.g. "D:\mongo" gives "D:\mongo\backup"; a mixed or slash-only path gets "/".
                return mongoInstallPath + "\\" + BACKUP_DIR_NAME;
            } else {
                return mongoInstallPath + "/" + BACKUP_DIR_NAME;
            }
        }
    }

    /**
     * 生成备份目录名称
     *
     * @return String 备份目录的完整名称（不包含路径）
     */
    public String generateBackupFileName() {
        String timestamp = LocalDateTime.now().format(BACKUP_TIME_FORMAT);
        // Dots in the IP become underscores. The timestamp uses BACKUP_TIME_FORMAT, the same
        // pattern that updateBackupInfo(double, String) accepts.
        String dirName = String.format("mongodb_backup_%s_%s", serverIp.replace(".", "_"), timestamp);
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 生成备份目录名: %s", serverIp, dirName));
        return dirName;
    }

    /**
     * 从配置文件加载备份配置
     * 如果配置文件不存在或读取失败，使用默认配置值
     */
    private void loadConfigFromFile() {
        // 构建服务器特定的备份配置文件完整路径
        String configFilePath = getConfigFilePath();

        // 使用Properties加载备份配置信息
        Properties properties = new Properties();

        try {
            Path configPath = Paths.get(configFilePath);
            // A missing file is normal before the first save and is treated as "no backup yet".
            if (!Files.exists(configPath)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]配置文件不存在，使用默认配置: %s", serverIp, configFilePath));
                initializeDefaultValues();
                return;
            }
            
            try (InputStream inputStream = Files.newInputStream(configPath);
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                
                // Header lines written by saveConfigToFile start with '#' and are skipped as
                // comments by Properties.load.
                properties.load(reader);

                // 从Properties中提取备份配置信息
                String loadedLastBackupTime = properties.getProperty("lastBackupTime", "");
                String loadedLastBackupSizeGB = properties.getProperty("lastBackupSizeGB", "0.0");
                String loadedNextBackupTime = properties.getProperty("nextBackupTime", "");

                // 设置实例变量
                this.lastBackupTime = loadedLastBackupTime;

                // 解析数值类型的字段
                try {
                    this.lastBackupSizeGB = Double.parseDouble(loadedLastBackupSizeGB);
                } catch (NumberFormatException e) {
                    // A malformed size falls back to 0.0, which the schedule treats as the daily
                    // tier.
                    this.lastBackupSizeGB = 0.0;
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 解析lastBackupSizeGB失败，使用默认值: %s", loadedLastBackupSizeGB));
                }

                // 将String转换为LocalDateTime
                this.nextBackupTime = parseLocalDateTime(loadedNextBackupTime);

                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 成功加载服务器[%s]的备份配置 - 上次备份时间: %s, 备份大小: %.2fGB, 下次备份时间: %s",
                        serverIp, lastBackupTime, lastBackupSizeGB,
                        nextBackupTime != null ? nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "未设置"));
            }

        } catch (IOException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 读取服务器[%s]配置文件失败: %s，使用默认配置", serverIp, e.getMessage()));
            // Any read failure resets all three fields, so fields partly loaded before the error
            // are discarded.
            initializeDefaultValues();
        }
    }

    /**
     * 初始化默认值
     */
    private void initializeDefaultValues() {
        this.lastBackupTime = "";
        this.lastBackupSizeGB = 0.0;
        this.nextBackupTime = null;
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]已初始化默认配置值", serverIp));
    }

    /**
     * 保存配置到文件
     * 使用Properties格式保存备份配置信息，先写入临时文件再替换正式文件
     *
     * @return boolean 保存是否成功
     */
    protected boolean saveConfigToFile() {
        // 确保配置目录存在
        ensureConfigDirectoryExists();

        String configFilePath = getConfigFilePath();
        Path configPath = Paths.get(configFilePath);
        // The temporary file sits next to the real file, so the final move stays within one
        // directory.
        Path tempPath = Paths.get(configFilePath + ".tmp");

        Properties properties = new Properties();

        try {
            // 设置属性值
            properties.setProperty("lastBackupTime", safeString(lastBackupTime));
            properties.setProperty("lastBackupSizeGB", String.valueOf(lastBackupSizeGB));
            properties.setProperty("nextBackupTime",
                    safeString(nextBackupTime != null ? nextBackupTime.toString() : null));

            try (OutputStream outputStream = Files.newOutputStream(tempPath);
                 OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                
                // The custom header goes first; store then adds its own date comment line and the
                // key/value pairs.
                writer.write(buildConfigFileHeader());
                properties.store(writer, null);
            }
            // The real file is replaced only after the temp file has been fully written and
            // closed, so a failed write leaves the previous file in place.
            Files.move(tempPath, configPath, StandardCopyOption.REPLACE_EXISTING);
            
            logConfigSaveSuccess(configFilePath);
            return true;

        } catch (AccessDeniedException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]配置文件权限不足: %s", serverIp, e.getMessage()));
            cleanupTempFile(tempPath);
            return false;
        } catch (NoSuchFileException e) {
            // Reached when ensureConfigDirectoryExists could not create the directory, because
            // that method only logs its failure.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]配置目录不存在: %s", serverIp, e.getMessage()));
            cleanupTempFile(tempPath);
            return false;
        } catch (IOException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 保存服务器[%s]配置文件失败: %s", serverIp, e.getMessage()));
            cleanupTempFile(tempPath);
            return false;
        }
    }

    /**
     * 安全地处理字符串，将null值转换为空字符串
     *
     * @param value 可能为null的字符串
     * @return 非null的字符串
     */
    private String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * 构建配置文件头部注释
     *
     * @return 配置文件头部注释字符串
     */
    private String buildConfigFileHeader() {
        StringBuilder header = new StringBuilder();
        header.append(String.format("# MongoDB备份配置 - 服务器IP: %s%n", serverIp));
        header.append(String.format("# 配置文件生成时间: %s%n", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        header.append(String.format("# MongoDB安装路径: %s%n%n", mongoInstallPath));
        return header.toString();
    }

    /**
     * 记录配置保存成功的日志信息
     *
     * @param configFilePath 配置文件路径
     */
    private void logConfigSaveSuccess(String configFilePath) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 成功保存服务器[%s]的备份配置到文件: %s", serverIp, configFilePath));

        // 记录配置详情用于调试
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 配置详情 - 上次备份时间: %s, 备份大小: %.2fGB, 下次备份时间: %s",
                safeString(lastBackupTime),
                lastBackupSizeGB,
                nextBackupTime != null ? nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "未设置"));
    }

    /**
     * 清理临时文件
     *
     * @param tempPath 临时文件路径
     */
    private void cleanupTempFile(Path tempPath) {
        try {
            // Deleting is best effort: a leftover .tmp file is logged and never hides the original
            // save failure.
            Files.deleteIfExists(tempPath);
        } catch (IOException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 清理临时文件失败: %s", e.getMessage()));
        }
    }

    // Getters and utility methods

    public String getServerIp() {
        return serverIp;
    }

    public String getMongoInstallPath() {
        return mongoInstallPath;
    }

    public double getLastBackupSizeGB() {
        return lastBackupSizeGB;
    }

    public LocalDateTime getNextBackupTime() {
        return nextBackupTime;
    }

    public double getMinDiskSpaceGB() {
        return MIN_DISK_SPACE_GB;
    }

    public int getMaxBackupCount() {
        return MAX_BACKUP_COUNT;
    }

    public boolean isBackupRecorded(String backupTimestamp) {
        // Plain string comparison works because fixed-width yyyyMMdd_HHmmss timestamps sort in
        // time order; the result is true when the recorded backup is at or after the given one,
        // and false if either value is blank.
        return StringUtils.isNotBlank(backupTimestamp)
                && StringUtils.isNotBlank(lastBackupTime)
                && lastBackupTime.compareTo(backupTimestamp) >= 0;
    }

    public static boolean shouldSkipBackupAfterReconciliation(boolean configPersisted, boolean backupStillDue) {
        // The backup proceeds only when the config was persisted and the backup is still due; if
        // either is false, it is skipped.
        return !configPersisted || !backupStillDue;
    }

    public String getBackupFrequencyDescription(double backupSizeGB) {
        // Uses the same 1 GB and 5 GB thresholds as calculateNextBackupTime, so the description
        // matches the schedule actually used.
        if (backupSizeGB < SMALL_FILE_THRESHOLD) {
            return "每日备份（文件<1GB）";
        } else if (backupSizeGB < LARGE_FILE_THRESHOLD) {
            return "每3天备份（文件1-5GB）";
        } else {
            return "每周备份（文件>5GB）";
        }
    }

    /**
     * 获取服务器特定的备份配置文件完整路径
     *
     * @return 配置文件完整路径
     */
    private String getConfigFilePath() {
        // 构造配置目录路径
        String configDir = ConfigPath.CONFIG_PATH + CONFIG_DIR_NAME + File.separator;
        // 构造配置文件名
        String fileName = CONFIG_FILE_PREFIX + serverIp.replace(".", "_") + ".properties";
        // CONFIG_PATH is joined without adding a separator, and dots in the IP become underscores,
        // giving one file per server.
        return configDir + fileName;
    }

    /**
     * 确保配置目录存在
     */
    private void ensureConfigDirectoryExists() {
        try {
            String configDir = ConfigPath.CONFIG_PATH + CONFIG_DIR_NAME;
            Path dirPath = Paths.get(configDir);
            // createDirectories also creates any missing parent directories.
            if (!Files.exists(dirPath)) {
                Files.createDirectories(dirPath);
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 创建配置目录: %s", configDir));
            }
        } catch (IOException e) {
            // The failure is only logged; the save that follows then fails and reports it.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 创建配置目录失败: %s", e.getMessage()));
        }
    }

    /**
     * Returns null for a blank or unparseable value, and shouldBackup treats that as "backup due".
     */
    private LocalDateTime parseLocalDateTime(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(timeStr);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 解析时间字符串失败: %s, error: %s", timeStr, e.getMessage()));
            return null;
        }
    }
}
