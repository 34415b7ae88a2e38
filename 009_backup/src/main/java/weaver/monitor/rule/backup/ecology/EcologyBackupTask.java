/*
 * Runs one scheduled backup pass under a file lock. It checks the on/off switch and the time
 * window, exports the Nacos configuration into a zip, compresses each service directory and
 * delivers the zips into the backup node's directory, and finally records the last backup time.
 * process() drives that order. taskId and taskTimestamp are set once per run and name every temp
 * folder and zip, so cleanup can find this run's leftovers; taskMachines gathers the machines
 * involved for the final sweep. Service zips are first gathered in an ecology_backup_temp_<taskId>
 * folder and moved into place only after every service has finished. Compression uses the system
 * zip command off Windows and zip4j on Windows, where settings choose a fast, legacy or batch
 * path.
 */
package weaver.monitor.rule.backup.ecology;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.detect.RemoteRobotInvoker;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupSwitchMapper;
import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * 主备定时任务流程：
 * 1. 配置检查：检查开关状态、检查时间范围
 * 2. 预备工作：创建远程目录、计算服务空间、检查磁盘空间
 * 3. 配置处理：备份Nacos配置、压缩配置文件
 * 4. 文件备份：收集服务目录、应用排除规则、压缩文件
 * 5. 文件传输：同机备份（移动文件）、异机备份（通过代理上传）
 * 6. 结果处理：记录备份进度、清理临时文件、更新最后备份时间
 */
public class EcologyBackupTask extends CronScheduledExecutableTemplate {

    SystemBakupSwitchMapper systemBakupSwitchMapper = new SystemBakupSwitchMapper();

    SystemBakupRuleMapper systemBakupRuleMapper = new SystemBakupRuleMapper();

    /**
     * Written from several worker threads at once, because recordBackupProcess is called inside
     * the executor tasks of localBackup and remoteBackup.
     */
    SystemBakupProcessMapper systemBakupProcessMapper = new SystemBakupProcessMapper();

    /**
     * Supplies the time-window check, the service space calculation and the disk check that
     * process() runs before any file is written.
     */
    SystemBakupService systemBakupService = new SystemBakupService();

    /**
     * 当前备份任务唯一ID
     */
    String taskId = "";

    /**
     * 当前备份任务对应的机器列表
     */
    private final List<MachineInfo> taskMachines = new ArrayList<>();

    /**
     * 当前备份ZIP包名使用的统一时间戳
     */
    String taskTimestamp = "";

    /**
     * 备份锁文件路径
     */
    private static final String BACKUP_LOCK_FILE = ConfigPath.ECOLOGY_BACKUP_PATH + "_backup.lock";
    /**
     * 1000 × 60 × 60 × 5 = 18,000,000 ms. A lock file whose lastModified is older than this is
     * treated as abandoned and replaced.
     */
    private static final long DEFAULT_BACKUP_LOCK_TIMEOUT_MS = 1000L * 60 * 60 * 5; // 默认锁视为失效的超时时间：5小时
    /**
     * 60,000 ms. It is used whenever the configured interval is missing or not positive.
     */
    private static final long DEFAULT_BACKUP_LOCK_HEARTBEAT_INTERVAL_MS = 1000L * 60; // 默认锁心跳间隔：1分钟

    /**
     * Both keys are read through getLongSetting from the backup settings file, so a blank or
     * non-numeric value silently falls back to the defaults above.
     */
    private static final String BACKUP_LOCK_TIMEOUT_MS_KEY = "backupLockTimeoutMs"; // 锁失效超时配置项：备份锁超时时间（毫秒）
    private static final String BACKUP_LOCK_HEARTBEAT_INTERVAL_MS_KEY = "backupLockHeartbeatIntervalMs"; // 锁心跳配置项：备份锁心跳间隔（毫秒）
    /**
     * 1000 × 60 × 10 = 600,000 ms between repeated "still running" log lines.
     */
    private static final long LOCK_STATUS_LOG_THROTTLE_MS = 1000L * 60 * 10; // 状态日志节流：10 分钟

    /**
     * Static, so the throttle is shared by every instance in the JVM. It holds the epoch millis of
     * the last message; starting at 0 lets the first message through.
     */
    private static final AtomicLong LAST_LOCK_RUNNING_LOG_MS = new AtomicLong(0L); // 运行中锁日志最后输出时间

    private static final String E10_SERVICE_NAME = "E10"; // E10 业务服务名
    private static final String E10_RUNTIME_DIR = "runtime"; // E10 需排除目录名
    /**
     * The setting is parsed locally by buildLinuxZipSkipCodes and is also forwarded as a raw
     * string to agents in serviceCompression calls.
     */
    private static final String LINUX_ZIP_EXTRA_SKIP_CODES_KEY = "linuxZipExtraSkipCodes";
    /**
     * Exit codes of the zip command that are accepted as success. Configured extra codes are
     * appended to these and never replace them.
     */
    private static final int[] DEFAULT_LINUX_ZIP_SKIP_CODES = new int[]{0, 1, 12}; // 默认视为成功的 zip 返回码

    /**
     * 需要排除的目录列表
     */
    List<String> excludeFolders = Arrays.asList("log", "logs", "temp", "versionupgrade", "commondb", "sqlupgrade", "data", "languagepack");

    /**
     * Runs one backup pass and never lets an exception escape, so the scheduler keeps firing.
     * Every return after the lock is taken still goes through the finally block. That block first
     * sweeps this run's temp folders, which happens only once taskRule is known, and then releases
     * the lock in an inner finally, so a failing cleanup cannot leave the lock held.
     */
    @Override
    public void process() {
        EcologyBackupLock lock = null;
        SystemBakupRule taskRule = null;
        try {
            // taskId, taskTimestamp and taskMachines live on the instance and keep their values
            // after a run ends, so they are cleared before anything else happens.
            this.taskId = "";
            this.taskTimestamp = "";
            this.taskMachines.clear();

            // 尝试获取备份锁，避免多次备份
            // 检查历史是否超时并清理
            lock = tryAcquireBackupLock();
            // null means either a fresh lock is held elsewhere or acquiring failed. Nothing has
            // been created yet, so returning here needs no cleanup.
            if (lock == null) {
                return; // 获取不到锁，跳过本次检查
            }

            // A status of "0" disables backups; any other value, including null, lets the run
            // continue. The lock is still released by the finally block.
            SystemBakupSwtich systemBakupSwtich = systemBakupSwitchMapper.querySwitch();
            String status = systemBakupSwtich.getStatus();
            if ("0".equals(status)) {
                return;
            }
            // A false result ends the run before any taskId exists, so nothing is recorded in the
            // progress table.
            if (!systemBakupService.timeCheck()) {
                return;
            }


            // 生成 taskId 回写心跳锁
            this.taskId = UUID.randomUUID().toString();
            // Taken once, so the config zip and every service zip built in this run carry the same
            // stamp in their names.
            this.taskTimestamp = EcologyBackupNamingUtils.nowTimestamp();
            // The id is stored in the lock before the heartbeat starts, so the lock carries this
            // run's id from the first refresh on.
            lock.updateTaskId(this.taskId);
            // tryAcquireBackupLock judges staleness only by the lock file's modification time. A
            // running backup therefore stays protected only while that time is refreshed within
            // the timeout; the interval falls back to 60,000 ms when it is unset or not positive.
            lock.startHeartbeat(getBackupLockHeartbeatIntervalMs());

            LoggerUtil.writeInfoLog("Ecology Backup: 开始备份，taskId: " + this.taskId + "，timestamp: " + this.taskTimestamp);

            // The rule supplies the backup node id, its ip and the backup directory. Keeping it in
            // taskRule right away lets the finally block clean this run's folders from here on.
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            taskRule = systemBakupRule;

            // 备份开始前清理全节点历史残留临时目录，避免意外退出后的残留
            cleanupAllTempFilesAcrossMachines(
                    systemBakupRule.getMachineId(),
                    SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath()),
                    "历史残留");

            // The raw path is used for directory creation and pruning below, while the later
            // backup steps use the Linux-formatted form of the same path.
            String ip = systemBakupRule.getIp();
            String bakupPath = systemBakupRule.getBakupPath();

            String machineId = systemBakupRule.getMachineId();

            // The backup directory on the backup node is created before any space is measured or
            // any file is written there.
            RemoteFileUtil.createDir(machineId, bakupPath);

            // maxOccupiedSpace is a size in GB and defaults to "80". A non-numeric value makes
            // parseLong throw, and the outer catch then ends the run.
            String maxOccupiedSpace = StrUtil.emptyToDefault(
                    SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
            // GB to KB: 80 × 1024 × 1024 = 83,886,080 KB.
            long maxOccupiedSpaceKb = Long.parseLong(maxOccupiedSpace) * 1024L * 1024L; // 转换为KB

            // 统一计算服务空间信息
            SystemBakupService.ServiceSpaceInfo spaceInfo = systemBakupService.calculateServicesSpace();
            // Estimated size in KB of all service data. cleanupBackupSpace keeps room for it when
            // deciding how many old batches to delete.
            long totalNeedBackupSpace = spaceInfo.getTotalNeedBackupSpace(); // 备份数据实际大小（KB)

            // 在备份前清理备份存储空间
            cleanupBackupSpace(ip, bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);

            // If diskSpaceCheck throws, serverInfos stays null. The isEmpty check below then ends
            // the run after the configuration backup, and no service is compressed.
            List<ServerInfo> serverInfos = null;
            try {
                serverInfos = systemBakupService.diskSpaceCheck(spaceInfo);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: preCheck failed");
            }

            // checkWorkSpace throws when any machine's work root cannot be created or lacks space.
            // The list is then emptied, so only the configuration backup runs.
            if (CollUtil.isNotEmpty(serverInfos)) {
                try {
                    checkWorkSpace(serverInfos, systemBakupRule, spaceInfo);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 工作目录容量检查失败，跳过服务备份");
                    serverInfos = Collections.emptyList();
                }
            }

            // 备份Nacos配置和服务文件
            try {
                // The configuration backup runs before the service list is checked, so it is
                // attempted even when no service can be backed up. Its own failures are logged and
                // do not stop the run.
                backupConfiguration(systemBakupRule);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: nacos config backup failed");
            }
            if (CollUtil.isEmpty(serverInfos)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 可备份服务为空，暂不备份");
                return;
            }
            LoggerUtil.writeInfoLog("Ecology Backup: 备份预检通过，开始备份");

            // Service backup failures are only logged, so the last backup time below is written
            // even after a failed service pass.
            try {
                backup(serverInfos, systemBakupRule);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: server backup failed");
            }
            // 记录上次备份时间
            String dateTimeStr = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            // touch creates the settings file if it is missing, so Setting can load it. The whole
            // file is then stored back with lastBackupTime replaced.
            FileUtil.touch(ConfigPath.ECOLOGY_BACKUP_PATH);
            Setting setting = new Setting(ConfigPath.ECOLOGY_BACKUP_PATH);
            setting.set("lastBackupTime", dateTimeStr);
            setting.store(ConfigPath.ECOLOGY_BACKUP_PATH);
            LoggerUtil.writeInfoLog("Ecology backup: 备份结束");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份过程中发生异常");
            // 不重新抛出异常，保证定时任务继续执行
            return;
        } finally {
            try {
                // taskRule is null when the run ended before the rule was read, and in that case
                // no task folders were created.
                if (taskRule != null) {
                    cleanupTempFiles(taskRule.getMachineId(), SharedUtility.formatLinuxPath(taskRule.getBakupPath()));
                }
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }
        }
    }

    /**
     * 尝试获取备份锁
     *
     * @return 成功获取锁时返回锁对象，否则返回null
     */
    private EcologyBackupLock tryAcquireBackupLock() {
        try {
            File lockFile = new File(BACKUP_LOCK_FILE);
            Path lockPath = lockFile.toPath();

            // An existing lock is treated as live while its age, measured from lastModified, is
            // within timeoutMs. Example with the default 18,000,000 ms: a file modified 600,000 ms
            // ago returns null, and one modified 19,000,000 ms ago is cleaned up and replaced.
            if (lockFile.exists()) {
                long lastModified = lockFile.lastModified();
                long currentTime = System.currentTimeMillis();
                long timeoutMs = getBackupLockTimeoutMs();
                // A zero or negative timeout would make every lock stale at once, so the 5-hour
                // default is used instead.
                if (timeoutMs <= 0) {
                    timeoutMs = DEFAULT_BACKUP_LOCK_TIMEOUT_MS;
                }

                // 检查锁文件是否超时
                if (currentTime - lastModified <= timeoutMs) {
                    // Each scheduled tick that meets a live lock would log again, so the message
                    // is emitted at most once per 600,000 ms across all instances.
                    writeInfoLogThrottled(
                            LAST_LOCK_RUNNING_LOG_MS,
                            LOCK_STATUS_LOG_THROTTLE_MS,
                            String.format("Ecology Backup: 备份任务正在运行中，跳过本次检查 (lockAge=%ds)", (currentTime - lastModified) / 1000));
                    return null; // 锁未超时，说明有备份在进行
                }

                LoggerUtil.writeInfoLog("Ecology Backup: 发现超时的备份锁，正在清理异常状态");
                // 清理异常状态
                cleanupAbnormalState(lockFile);
            }

            // 创建锁文件
            EcologyBackupLock lock = EcologyBackupLock.tryAcquire(lockPath);
            // A null from tryAcquire is handled like a live lock: a throttled log line, then the
            // run is skipped.
            if (lock != null) {
                return lock;
            }
            writeInfoLogThrottled(LAST_LOCK_RUNNING_LOG_MS, LOCK_STATUS_LOG_THROTTLE_MS, "Ecology Backup: 备份任务正在运行中，跳过本次检查");
            return null;
        } catch (Exception e) {
            // Any error while probing, cleaning or creating the lock returns null, so this run is
            // skipped rather than started without a lock.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取备份锁失败");
            return null;
        }
    }

    /**
     * Returns the configured value unchanged; tryAcquireBackupLock replaces a non-positive result
     * with the default.
     */
    private long getBackupLockTimeoutMs() {
        return getLongSetting(BACKUP_LOCK_TIMEOUT_MS_KEY, DEFAULT_BACKUP_LOCK_TIMEOUT_MS);
    }

    /**
     * Unlike the timeout getter, this one clamps here, because startHeartbeat receives the value
     * directly.
     */
    private long getBackupLockHeartbeatIntervalMs() {
        long intervalMs = getLongSetting(BACKUP_LOCK_HEARTBEAT_INTERVAL_MS_KEY, DEFAULT_BACKUP_LOCK_HEARTBEAT_INTERVAL_MS);
        if (intervalMs <= 0) {
            return DEFAULT_BACKUP_LOCK_HEARTBEAT_INTERVAL_MS;
        }
        return intervalMs;
    }

    /**
     * Reads a numeric value from the backup settings file. A blank key, a missing or blank value,
     * or text that does not parse as a long all yield defaultValue. The value is trimmed first, so
     * " 600000 " reads as 600000.
     */
    private long getLongSetting(String key, long defaultValue) {
        if (StringUtils.isBlank(key)) {
            return defaultValue;
        }
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, key);
            if (StringUtils.isBlank(val)) {
                return defaultValue;
            }
            return Long.parseLong(val.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * 检查磁盘空间是否足够
     */
    private boolean checkDiskSpace(String ip, String bakupPath) {
        // 获取可用磁盘空间，转换为KB
        long availableSpace = RemoteFileUtil.getDiskSpaceByIp(ip, bakupPath) * 1024L;
        // 获取备份需要预留的大小，单位GB
        String remainingDiskSpace = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "remainingDiskSpace"), "30");
        // remainingDiskSpace is a reserve in GB and defaults to "30"; 30 GB becomes 30 × 1024 ×
        // 1024 = 31,457,280 KB.
        int remainingDiskSpaceCountInt = Integer.parseInt(remainingDiskSpace);
        long requiredSpace = remainingDiskSpaceCountInt * 1024 * 1024L; // 转换为KB

        // getDiskSpaceByIp is multiplied by 1024 above, so both sides are in KB. The log divides
        // by 1024 twice to print GB.
        if (availableSpace < requiredSpace) {
            LoggerUtil.writeInfoLog("Ecology Backup: 可用磁盘空间不足。可用: " + (availableSpace / 1024 / 1024) +
                    "GB, 需要: " + (requiredSpace / 1024 / 1024) + "GB");
            return false;
        }
        return true;
    }

    /**
     * 在备份前清理备份存储空间
     */
    private void cleanupBackupSpace(String ip, String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        // The rule is queried again to learn the backup node id. The ip passed in is used only for
        // the agent call.
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String machineId = systemBakupRule.getMachineId();
        // When the backup node is the master monitor, the backup directory is on this machine and
        // is pruned directly. Otherwise the agent at ip receives the same three values and prunes
        // on its side.
        boolean isMasterNode = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        if (isMasterNode) {
            // 同机节点，直接本地清理
            cleanupBackupSpaceLocal(bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);
        } else {
            // 异机节点，通过代理清理
            Map<String, Object> params = new HashMap<>();
            params.put("bakupPath", bakupPath);
            params.put("maxOccupiedSpaceKb", maxOccupiedSpaceKb);
            params.put("totalNeedBackupSpace", totalNeedBackupSpace);

            // The reply is JSON. A blank reply is treated as an unreachable agent: pruning is
            // skipped for this run and the backup carries on.
            String resp = HttpClient.doPostSecurity("cleanupBackupSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 1000 * 60 * 60 * 24);
            if (StringUtils.isBlank(resp)) {
                LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 清理备份空间失败");
                return;
            }
            JSONObject result = JSON.parseObject(resp);
            String status = String.valueOf(result.get("status"));
            // Only status "0" counts as failure here. Any other value, including a missing status,
            // is logged as success.
            if ("0".equals(status)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间失败，原因: " + result.getString("message"));
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功");
            }
        }
    }

    /**
     * 本地清理备份存储空间（同机节点）
     */
    private void cleanupBackupSpaceLocal(String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        // A missing or non-directory backup path means there is nothing to prune.
        File backupDir = new File(bakupPath);
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在，无需清理");
            return;
        }

        // 按备份批次分组备份文件
        Map<String, Map<String, File>> backupGroups = identifyBackupGroups(backupDir);
        // Timestamps are sorted as plain strings. Oldest-first therefore holds only while every
        // stamp has the same width and its fields run from most to least significant.
        List<String> sortedTimestamps = new ArrayList<>(backupGroups.keySet());
        sortedTimestamps.sort(Comparator.naturalOrder()); // 按时间戳排序，最老的在前

        // KB to bytes. FileUtil.size returns the byte total of the whole tree, so the comparison
        // below is in bytes on both sides.
        long maxOccupiedSpaceBytes = maxOccupiedSpaceKb * 1024; // 转换为字节
        long usedSpace = FileUtil.size(backupDir);

        // 如果空间不足，从老到新删除备份批次
        if ((usedSpace + totalNeedBackupSpace * 1024) > maxOccupiedSpaceBytes) {
            // Pruning starts only if current use plus the incoming backup would exceed the cap.
            // Example: cap 80 GB = 85,899,345,920 bytes, use 70 GB, need 15 GB; 85 GB > 80 GB, so
            // old batches are deleted.
            cleanupBySpace(backupDir, backupGroups, sortedTimestamps,
                    maxOccupiedSpaceBytes, totalNeedBackupSpace * 1024);
        }
        LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功，当前占用: " + (FileUtil.size(backupDir) / 1024 / 1024) + "MB");
    }

    /**
     * 识别备份目录中的备份批次（按时间戳分组）
     */
    private Map<String, Map<String, File>> identifyBackupGroups(File backupDir) {
        // The result maps timestamp → (service folder name → file). Only .zip and .tar.gz files
        // directly inside a service folder are grouped, and a file whose name yields no timestamp
        // is never pruned.
        Map<String, Map<String, File>> backupGroups = new HashMap<>();

        // 遍历备份目录下的服务子目录
        File[] subDirs = backupDir.listFiles(File::isDirectory);
        // listFiles returns null when the directory cannot be read, and that case is handled like
        // an empty directory.
        if (subDirs != null) {
            for (File subDir : subDirs) {
                String serviceName = subDir.getName();

                // 在每个服务子目录中查找备份文件
                File[] backupFiles = subDir.listFiles(file1 ->
                        file1.isFile() && (file1.getName().endsWith(".zip") || file1.getName().endsWith(".tar.gz")));
                if (backupFiles != null) {
                    for (File file : backupFiles) {
                        String timestamp = extractTimestamp(file.getName());
                        if (timestamp != null) {
                            // If one service folder holds two files with the same timestamp, the
                            // one listed later replaces the earlier in the inner map, so only that
                            // one is deleted with the batch.
                            backupGroups.computeIfAbsent(timestamp, k -> new HashMap<>()).put(serviceName, file);
                        }
                    }
                }
            }
        }
        return backupGroups;
    }

    /**
     * 按空间需求清理备份批次 从老备份开始删除
     */
    private void cleanupBySpace(File backupDir, Map<String, Map<String, File>> backupGroups,
                                List<String> sortedTimestamps, long maxOccupiedSpaceBytes,
                                long totalNeedBackupSpace) {
        // Measured from disk again so the loop starts from the current size.
        long usedSpace = FileUtil.size(backupDir);

        // Deletes whole batches, oldest first, until use plus need fits the cap or no batch is
        // left. Example in one unit: cap 100, need 30, use 90 → 120 > 100, delete; use 75 → 105 >
        // 100, delete; use 60 → 90 ≤ 100, stop.
        for (int i = 0; i < sortedTimestamps.size() && (usedSpace + totalNeedBackupSpace) > maxOccupiedSpaceBytes; i++) {
            String timestamp = sortedTimestamps.get(i);
            Map<String, File> groupFiles = backupGroups.get(timestamp);

            long beforeSize = usedSpace;
            // 删除这个时间戳的所有备份文件
            for (File file : groupFiles.values()) {
                // A failed delete is only logged and the loop continues. The size measured next
                // reflects what was actually removed, so the loop may go on to the next batch.
                if (FileUtil.del(file)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 按空间需求清理，删除文件: " + file.getAbsolutePath());
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 删除文件失败: " + file.getAbsolutePath());
                }
            }

            // 重新计算已用空间
            usedSpace = FileUtil.size(backupDir);
            // Freed space is printed in MB, that is bytes divided by 1024 twice.
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 删除批次 %s 后，释放空间: %d MB",
                    timestamp, (beforeSize - usedSpace) / 1024 / 1024));

            // 移除已处理的时间戳
            backupGroups.remove(timestamp);
        }
    }

    /**
     * 从文件名提取时间戳
     */
    private String extractTimestamp(String fileName) {
        // 匹配所有服务备份文件名格式，提取最后一个下划线后面的时间戳
        int underscoreIndex = fileName.lastIndexOf("_");
        // Returns the text between the last underscore and the last dot. "svc_123.zip" gives "123"
        // and "svc_7.tar.gz" gives "7.tar". A name whose last underscore is at index 0, that has
        // no underscore, or that has no dot after the underscore gives null.
        if (underscoreIndex > 0) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > underscoreIndex) {
                return fileName.substring(underscoreIndex + 1, dotIndex);
            }
        }
        return null;
    }

    /**
     * 上传备份文件到备份机
     *
     * @param ip              目标机器ip
     * @param targetDirectory 目标机器目标路径
     * @param files          待上传的文件
     */
    private void uploadBackupFile(String ip, String targetDirectory, List<String> files) throws IOException {
        // 上传文件
        String response = HttpClient.postUpdateSecurity(ip, false, targetDirectory, files);
        // A blank response or any status other than "1" becomes an IOException that carries the
        // raw response. Callers catch it and record the transfer as failed.
        JSONObject result = StringUtils.isBlank(response) ? null : JSON.parseObject(response);
        if (result == null || !"1".equals(result.getString("status"))) {
            throw new IOException("备份上传失败: " + response);
        }
    }

    /**
     * 检查各机器服务备份临时工作目录所在盘是否足够。
     */
    private void checkWorkSpace(List<ServerInfo> servers, SystemBakupRule rule, SystemBakupService.ServiceSpaceInfo spaceInfo) throws IOException {
        // All probes go through RemoteRobotInvoker, each with the same pair of timing values
        // (10000, 3000).
        MachineInfoManager manager = MachineInfoManager.getInstance();
        RemoteRobotInvoker invoker = new RemoteRobotInvoker(manager);
        Map<String, MachineInfo> machines = new LinkedHashMap<>();
        Map<String, Long> requiredKb = new HashMap<>();
        long totalKb = 0L;
        for (ServerInfo server : servers) {
            // mongodb and any leveldb service are skipped here, just as the backup paths skip
            // them, so they do not add to the estimate.
            if ("mongodb".equals(server.getServerName()) || server.getServerName().contains("leveldb")) {
                continue;
            }
            MachineInfo machine = server.getMachineInfo();
            // The precomputed size is in KB. Zero or less is treated as unknown: the service's own
            // machine measures serverDir, and failing to measure aborts the whole check.
            long size = spaceInfo.getServiceSpace(server.getServerName());
            if (size <= 0) {
                RemoteRobotInvoker.CallResult<Long> measured = invoker.getOccupiedSpaceKb(machine.getId(), machine.getIp(), server.getServerDir(), 10000, 3000);
                if (!measured.isSuccess() || measured.getData() == null) {
                    throw new IOException("无法确定服务占用空间: " + server.getServerName());
                }
                // A negative measurement is clamped to 0.
                size = Math.max(0, measured.getData());
            }
            machines.put(machine.getId(), machine);
            // Each source machine's requirement is the sum of the services it hosts.
            requiredKb.merge(machine.getId(), size, Long::sum);
            totalKb += size;
        }
        MachineInfo local = manager.getLocalMachine();
        MachineInfo backup = manager.getMachineInfoById(rule.getMachineId());
        if (local == null || backup == null) {
            throw new IOException("无法确定主节点或备份节点");
        }
        machines.put(local.getId(), local);
        machines.put(backup.getId(), backup);
        // The local machine and the backup node are each required to hold the full total,
        // replacing any per-service sum stored for them above.
        requiredKb.put(local.getId(), totalKb);
        requiredKb.put(backup.getId(), totalKb);
        for (MachineInfo machine : machines.values()) {
            // Each machine's work root is resolved with whether that machine is the backup node;
            // the same call is used later when cleaning up.
            String root = getMachineWorkRoot(machine, rule.getMachineId(), rule.getBakupPath());
            RemoteRobotInvoker.CallResult<Boolean> created = invoker.createDir(machine.getId(), machine.getIp(), root, 10000, 3000);
            if (!created.isSuccess() || !Boolean.TRUE.equals(created.getData())) {
                throw new IOException("无法创建工作目录: " + machine.getIp() + " " + root);
            }
            RemoteRobotInvoker.CallResult<Long> free = invoker.getDiskSpaceMb(machine.getId(), machine.getIp(), root, 10000, 3000);
            // Twice the data plus 1 GB, in MB. Example: 5 GB = 5,242,880 KB → 5,242,880 × 2 / 1024
            // + 1024 = 11,264 MB.
            long needMb = requiredKb.get(machine.getId()) * 2 / 1024 + 1024;
            // A failed or empty free-space reply counts the same as too little space.
            if (!free.isSuccess() || free.getData() == null || free.getData() < needMb) {
                throw new IOException("工作目录空间不足或无法读取: " + machine.getIp() + " " + root + "，需要MB=" + needMb);
            }
        }
    }

    /**
     * This machine's work root. It depends on whether the backup node is the master monitor, on
     * the backup path, and on the local monitor root.
     */
    private String getLocalWorkRoot(String backupMachineId, String backupPath) {
        return EcologyBackupTempDirUtils.resolveWorkRoot(
                MachineInfoManager.getInstance().isMasterMonitor(backupMachineId),
                backupPath,
                ConfigPath.EMONITOR_ROOT_PATH);
    }

    /**
     * The monitor root is the local EMONITOR_ROOT_PATH for the master monitor and the machine's
     * own monitor directory for every other machine. resolveWorkRoot also receives whether this
     * machine is the backup node.
     */
    private String getMachineWorkRoot(MachineInfo machine, String backupMachineId, String backupPath) {
        String monitorRoot = MachineInfoManager.getInstance().isMasterMonitor(machine.getId()) ? ConfigPath.EMONITOR_ROOT_PATH : machine.getMonitorDir();
        return EcologyBackupTempDirUtils.resolveWorkRoot(Objects.equals(machine.getId(), backupMachineId), backupPath, monitorRoot);
    }

    /**
     * Appends this run's folder. Example: work root "/w" and taskId "abc" give
     * "/w/ecology_backup_temp_abc", and the configuration backup adds "_config". Exact task
     * cleanup rebuilds this same path, and the prefix sweep relies on the "ecology_backup_temp_"
     * start.
     */
    private String getTaskWorkPath(String workRoot) {
        return workRoot + "/" + "ecology_backup_temp_" + taskId;
    }

    // 备份Nacos配置（区分同机/异机）
    private void backupConfiguration(SystemBakupRule systemBakupRule) {
        String machineId = systemBakupRule.getMachineId();
        String ip = systemBakupRule.getIp();
        String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
        // The config work folder is the local task folder plus "_config", separate from the
        // service temp folder.
        String taskWorkPath = getTaskWorkPath(getLocalWorkRoot(machineId, bakupPath)) + "_config";
        // The DEFAULT_GROUP folder receives the exported configuration files, and only that folder
        // is zipped.
        String temp = taskWorkPath + File.separator + "DEFAULT_GROUP";

        // 生成配置文件名
        String configName = EcologyBackupNamingUtils.buildConfigZipName(taskTimestamp);
        // The zip is built in a "config" subfolder of the work folder under the shared-timestamp
        // name.
        String zipPath = taskWorkPath + File.separator + "config" + File.separator + configName;

        try {
            // 任务启动记录
            recordBackupProcess(taskId, configName, "开始备份配置", "0");

            FileUtil.mkdir(taskWorkPath + File.separator + "config");
            FileUtil.mkdir(temp);

            // 获取Nacos配置
            recordBackupProcess(taskId, configName, "正在获取Nacos配置", "30");
            NacosUtil.getAllConfig(temp);

            // 配置文件压缩
            recordBackupProcess(taskId, configName, "正在压缩配置文件", "60");
            // The exclude list is empty, so the whole exported folder is zipped. compressFolder
            // makes a second attempt and throws if the zip is still missing or empty.
            compressFolder(temp, zipPath, Collections.emptyList());

            // When the backup node is the master monitor, the zip is moved on this disk into
            // <bakupPath>/config and replaces a file of the same name.
            if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
                // 同机处理：直接移动到目标位置
                Path finalConfigDir = Paths.get(bakupPath, "config");
                Files.createDirectories(finalConfigDir);
                Files.move(Paths.get(zipPath), finalConfigDir.resolve(configName), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // 异机处理：先传输到taskId目录，再移动到最终位置
                recordBackupProcess(taskId, configName, "正在传输配置到备份节点", "80");

                // The zip is first uploaded into
                // <bakupPath>/ecology_backup_temp_<taskId>_config/config on the backup node. The
                // agent is then asked to move that folder's contents into bakupPath.
                String targetTaskPath = getTaskWorkPath(bakupPath) + "_config";
                // 复用现有的上传方法，但使用taskId目录作为中转
                uploadBackupFile(ip, targetTaskPath + "/config", Collections.singletonList(zipPath));

                // 在远程机器上移动文件到最终位置
                moveFilesRemotely(targetTaskPath, bakupPath, ip);
            }

            // 任务完成记录
            recordBackupProcess(taskId, configName, "备份完成", "100");

        } catch (Exception e) {
            // 异常记录
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置备份失败");
            // The failure is recorded with progress "0" and not rethrown, so the service backup
            // still runs.
            recordBackupProcess(taskId, configName, "配置备份失败: " + e.getMessage(), "0");
        }
    }

    /**
     * 执行服务备份操作
     */
    private void backup(List<ServerInfo> serverInfos, SystemBakupRule systemBakupRule) {
        // Every machine in the list is remembered, so the final cleanup also reaches machines that
        // served only as compression sources.
        for (ServerInfo serverInfo : serverInfos) {
            taskMachines.add(serverInfo.getMachineInfo());
        }

        String machineId = systemBakupRule.getMachineId();
        String bakIp = systemBakupRule.getIp();
        String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
        // Decides between gathering zips on this disk and gathering them on the backup node
        // through its agent.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        LoggerUtil.writeInfoLog("Ecology Backup: 当前备份服务数量: " + serverInfos.size());

        // 第一步：在本机创建临时文件夹（以 ecology_backup_temp_ 开头）
        String tempFolderPath = getTaskWorkPath(bakupPath);
        // tempFolderPath is the task folder inside the backup directory, where zips are gathered
        // per service subfolder. localTempFolderPath is the task folder under this machine's work
        // root, and it is the only folder removed when this method fails.
        String localTempFolderPath = getTaskWorkPath(getLocalWorkRoot(machineId, bakupPath));
        try {
            // 创建临时文件夹
            FileUtil.mkdir(localTempFolderPath);

            // 第二步：备份服务文件到临时文件夹
            if (masterMonitor) {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始主节点备份 path: " + tempFolderPath + " ip: " + bakIp);
                // The backup node is the master monitor, so each service zip is written into
                // <tempFolderPath>/<service> here, either directly or by download.
                localBackup(serverInfos, tempFolderPath);
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始异机备份 path: " + tempFolderPath + " ip: " + bakIp);
                // The backup node is elsewhere, so zips reach tempFolderPath on that node either
                // through its agent or by upload.
                remoteBackup(serverInfos, machineId, tempFolderPath, bakIp);
            }

            // 第三步：移动临时文件夹中的每个文件到各自的最终位置
            LoggerUtil.writeInfoLog("Ecology Backup: 文件备份完成，开始移动备份文件");
            // Runs only after every worker has finished. Only zips already in per-service
            // subfolders are moved, so a failed service simply has nothing to move.
            moveFilesToFinalLocation(tempFolderPath, bakupPath, machineId, bakIp);

        } catch (Exception e) {
            // 如果在临时文件夹操作过程中发生异常，确保清理临时文件夹
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份过程发生异常，正在清理临时文件");
            try {
                // 只使用本次任务的taskId目录，避免误删其他备份任务的目录
                if (FileUtil.exist(localTempFolderPath)) {
                    boolean deleted = FileUtil.del(localTempFolderPath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 异常清理临时文件夹结果: " +
                            (deleted ? "成功" : "失败") + " - " + localTempFolderPath);
                }
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理临时文件夹时发生异常: " + localTempFolderPath);
            }
            // The exception reaches process(), which logs it; the last backup time is still
            // written there.
            throw e; // 重新抛出原始异常
        }
    }

    /**
     * 将临时文件夹中的文件移动到最终位置
     * 同机：直接移动本地zip文件
     * 异机：通过Robot接口执行移动操作
     */
    private void moveFilesToFinalLocation(String tempFolderPath, String finalPath, String machineId, String bakupIp) {
        // The same master-monitor test as in backup(), so the move happens on the node that holds
        // tempFolderPath.
        boolean isMasterNode = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        if (isMasterNode) {
            // 同机备份：直接移动本地文件
            moveFilesLocally(tempFolderPath, finalPath);
        } else {
            // 异机备份：通过Robot接口执行移动操作
            moveFilesRemotely(tempFolderPath, finalPath, bakupIp);
        }
    }

    /**
     * 本地移动文件（同机备份）
     */
    private void moveFilesLocally(String tempFolderPath, String finalPath) {
        Path tempFolder = Paths.get(tempFolderPath);
        // A missing temp folder means no zip was produced, and the method returns quietly.
        if (!Files.isDirectory(tempFolder)) return;

        try {
            // 遍历临时文件夹中的服务子目录
            try (Stream<Path> folders = Files.list(tempFolder)) {
                // Only direct subfolders are visited, each treated as one service. Plain files at
                // the top level are left where they are.
                for (Path folder : folders.filter(Files::isDirectory).collect(Collectors.toList())) {
                    Path destination = Paths.get(finalPath, folder.getFileName().toString());
                    // <finalPath>/<service> is created if it is absent.
                    Files.createDirectories(destination);

                    // 只移动.zip文件
                    try (Stream<Path> files = Files.list(folder)) {
                        // Only names ending in .zip, in any letter case, are moved, replacing
                        // files of the same name. Anything else stays behind for the temp cleanup.
                        for (Path zip : files.filter(path -> path.toString().toLowerCase().endsWith(".zip")).collect(Collectors.toList())) {
                            Files.move(zip, destination.resolve(zip.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // The IOException is wrapped as unchecked so backup() can pass it on without a throws
            // clause.
            throw new IllegalStateException("备份归档失败: " + tempFolderPath, ex);
        }
    }

    /**
     * 远程移动文件（异机备份）
     */
    private void moveFilesRemotely(String tempFolderPath, String finalPath, String bakupIp) {
        Map<String, Object> params = new HashMap<>();
        params.put("tempFolderPath", tempFolderPath);
        params.put("finalPath", finalPath);

        String resp = HttpClient.doPostSecurity("moveFilesToFinalLocation", "e-monitor-robot-upgrade", bakupIp,
                params, 889032704, 1000 * 60 * 60 * 24);
        // Unlike cleanupBackupSpace, a blank reply or any status other than "1" throws here, which
        // fails the whole move step.
        if (StringUtils.isBlank(resp)) {
            throw new IllegalStateException("Ecology Backup: 移动文件到最终位置失败，代理未响应: " + bakupIp);
        }

        JSONObject result = JSON.parseObject(resp);
        String status = String.valueOf(result.get("status"));
        if (!"1".equals(status)) {
            throw new IllegalStateException("Ecology Backup: 移动文件到最终位置失败，原因: " + result.getString("message"));
        } else {
            LoggerUtil.writeInfoLog("Ecology Backup: 成功移动文件到最终位置");
        }
    }

    /**
     * 清理临时文件
     */
    private void cleanupTempFiles(String backupMachineId, String bakupPath) {
        // Uses the "正常" scene. With taskId set, the sweep deletes only this run's task folders and
        // ignores the time budget.
        cleanupAllTempFilesAcrossMachines(backupMachineId, bakupPath, "正常");
    }

    /**
     * 清理各节点的备份临时目录，并清理本机残留的配置压缩包
     * <p>清理逻辑：
     * <ul>
     *   <li>场景为“正常”且存在taskId时：清理当前任务临时目录；</li>
     *   <li>其他情况：按前缀清理各节点的备份临时目录；</li>
     *   <li>非“正常”场景使用时间预算控制，超时后剩余节点留待后续清理。</li>
     * </ul>
     *
     * @param backupMachineId 备份节点ID
     * @param bakupPath       备份目录
     * @param scene           触发场景（正常/历史残留/异常恢复），用于日志区分
     */
    private void cleanupAllTempFilesAcrossMachines(String backupMachineId, String bakupPath, String scene) {
        try {
            MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
            MachineInfo localMachine = machineInfoManager.getLocalMachine();
            // A blank local id matches no target, because targets always have a non-blank id.
            // Every target is then handled as remote, and the config-zip cleanup is skipped.
            String localMachineId = localMachine != null ? localMachine.getId() : "";
            List<MachineInfo> cleanupTargets = collectCleanupTargets(machineInfoManager, backupMachineId);
            // A 3-minute budget measured with nanoTime. It is checked only before each target, so
            // a slow target can run past it.
            long cleanupDeadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);

            for (MachineInfo target : cleanupTargets) {
                // The budget applies only to the history and recovery sweeps. The normal
                // end-of-run cleanup visits every target.
                if (!"正常".equals(scene) && System.nanoTime() >= cleanupDeadline) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 历史清理达到时间预算，剩余节点留待后续清理");
                    break;
                }
                // 清理工作区临时目录
                try {
                    String workRoot = getMachineWorkRoot(target, backupMachineId, bakupPath);
                    // In the normal scene with a taskId, exactly
                    // <workRoot>/ecology_backup_temp_<taskId> and its "_config" sibling are
                    // removed. Otherwise every folder with the ecology_backup_temp_ prefix under
                    // the work root is removed, including those left by runs that never finished.
                    if ("正常".equals(scene) && StringUtils.isNotBlank(taskId)) {
                        cleanupTaskDirectoryOnMachine(getTaskWorkPath(workRoot), target, localMachineId);
                        cleanupTaskDirectoryOnMachine(getTaskWorkPath(workRoot) + "_config", target, localMachineId);
                    } else {
                        cleanupBackupTempDirsOnMachine(workRoot, target, localMachineId);
                    }
                } catch (Exception e) {
                    // One unreachable or failing machine does not stop cleanup on the rest.
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 无法清理节点临时目录: " + target.getIp());
                }
            }

            // Runs after the loop, outside the time budget, and on this machine only.
            cleanupLocalStagingConfigZipFiles(getLocalWorkRoot(backupMachineId, bakupPath), backupMachineId, localMachineId, scene);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理临时文件时发生异常");
        }
    }

    /**
     * Removes config zips left in <root>/config on this machine. The parameter named bakupPath
     * receives the local work root from the caller.
     */
    private void cleanupLocalStagingConfigZipFiles(String bakupPath, String backupMachineId, String localMachineId, String scene) {
        try {
            if (StringUtils.isBlank(bakupPath)) {
                return;
            }
            // Without both ids the method cannot tell whether this machine is the backup node, so
            // nothing is deleted.
            if (StringUtils.isBlank(backupMachineId) || StringUtils.isBlank(localMachineId)) {
                LoggerUtil.writeInfoLog("Ecology Backup: " + scene + "清理配置压缩包跳过：无法判定本机/备份节点 (localMachineId="
                        + localMachineId + ", backupMachineId=" + backupMachineId + ")");
                return;
            }
            // Deletion is limited to machines that are not the backup node; on the backup node
            // this folder is left untouched.
            if (Objects.equals(localMachineId, backupMachineId)) {
                return;
            }

            Path configDir = Paths.get(bakupPath, "config");
            // Which files qualify is decided by EcologyBackupConfigZipUtils. A null or empty list
            // ends the method.
            List<Path> candidates = EcologyBackupConfigZipUtils.listConfigZipCandidates(configDir);
            if (CollUtil.isEmpty(candidates)) {
                return;
            }

            int deletedCount = 0;
            for (Path candidate : candidates) {
                if (candidate == null) {
                    continue;
                }
                String candidatePath = candidate.toString();
                try {
                    // Each deletion stands alone, so one failure does not stop the rest, and the
                    // count includes only successful deletes.
                    boolean deleted = FileUtil.del(candidatePath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 本机删除配置压缩包结果: " + (deleted ? "成功" : "失败") + " -> " + candidatePath);
                    if (deleted) {
                        deletedCount++;
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机删除配置压缩包异常 -> " + candidatePath);
                }
            }
            LoggerUtil.writeInfoLog("Ecology Backup: " + scene + "清理配置压缩包完成，删除数量: " + deletedCount + "，目录: " + configDir);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: " + scene + "清理配置压缩包失败");
        }
    }

    /**
     * 清理指定节点的备份临时目录（ecology_backup_temp_*）
     * <p>兜底清理能力，不负责任务统计、进度与成败结果记录。</p>
     */
    private void cleanupBackupTempDirsOnMachine(String bakupPath, MachineInfo targetMachine, String localMachineId) {
        try {
            if (targetMachine == null) {
                LoggerUtil.writeInfoLog("Ecology Backup: 找不到目标节点，跳过备份临时目录清理 -> " + bakupPath);
                return;
            }
            if (StringUtils.isBlank(bakupPath)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 备份目录为空，跳过备份临时目录清理");
                return;
            }

            // Local targets are cleaned by listing prefixed folders on disk, and remote targets by
            // asking their agent to scan with the same prefix.
            boolean localTarget = Objects.equals(localMachineId, targetMachine.getId());
            if (localTarget) {
                int deletedCount = cleanupBackupTempDirsLocally(bakupPath);
                LoggerUtil.writeInfoLog("Ecology Backup: 本机备份临时目录清理完成，删除数量: " + deletedCount + "，备份目录: " + bakupPath);
                return;
            }

            String targetIp = targetMachine.getIp();
            if (StringUtils.isBlank(targetIp)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 目标节点IP为空，无法远程清理备份临时目录 -> " + bakupPath);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("bakupPath", bakupPath);
            params.put("tempDirPrefix", "ecology_backup_temp_");
            // Any non-blank reply is logged as "triggered" without reading a status, so a remote
            // failure here shows only in the agent's own logs.
            String resp = HttpClient.doPostSecurity(
                    "cleanTempFiles",
                    "e-monitor-robot-server",
                    targetIp,
                    params,
                    1000 * 60,
                    1000 * 10);
            if (StringUtils.isBlank(resp)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 远程清理备份临时目录未收到响应，节点: " + targetIp + " 备份目录: " + bakupPath);
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 已触发节点" + targetIp + "清理备份临时目录(按前缀扫描) -> " + bakupPath);
            }

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理备份临时目录时发生异常 -> " + bakupPath);
        }
    }

    /**
     * Deletes one task folder by exact path: locally through EcologyBackupTempDirUtils, or
     * remotely through the agent's cleanTempFiles with a tempFolderPath parameter. Unlike the
     * prefix sweep, a remote reply must carry status "1" or the attempt is logged as failed. No
     * error reaches the caller.
     */
    private void cleanupTaskDirectoryOnMachine(String path, MachineInfo machine, String localMachineId) {
        try {
            if (Objects.equals(machine.getId(), localMachineId)) {
                EcologyBackupTempDirUtils.deleteTaskDirectory(Paths.get(path));
                LoggerUtil.writeInfoLog("Ecology Backup: 本机任务临时目录已清理 -> " + path);
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("tempFolderPath", path);
            String resp = HttpClient.doPostSecurity("cleanTempFiles", "e-monitor-robot-server", machine.getIp(), params, 1800000, 1800000);
            JSONObject result = StringUtils.isBlank(resp) ? null : JSON.parseObject(resp);
            if (result == null || !"1".equals(result.getString("status"))) throw new IOException("代理未确认删除成功: " + resp);
            LoggerUtil.writeInfoLog("Ecology Backup: 代理任务临时目录已清理，节点: " + machine.getIp() + " -> " + path);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 任务临时目录清理失败，节点: " + machine.getIp() + " -> " + path);
        }
    }

    /**
     * 本地清理备份临时目录（ecology_backup_temp_*）
     */
    private int cleanupBackupTempDirsLocally(String bakupPath) {
        try {
            File backupDir = new File(bakupPath);
            if (!backupDir.exists() || !backupDir.isDirectory()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 本机备份目录不存在或不是目录，跳过备份临时目录清理 -> " + bakupPath);
                return 0;
            }
            // Which folders qualify is decided by EcologyBackupTempDirUtils. Each candidate is
            // deleted on its own, and the returned count includes only successes; early exits and
            // outer errors return 0.
            List<Path> candidates = EcologyBackupTempDirUtils.listBackupTempDirCandidates(backupDir.toPath());
            if (CollUtil.isEmpty(candidates)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 本机未发现备份临时目录残留，无需清理 -> " + bakupPath);
                return 0;
            }
            int deletedCount = 0;

            for (Path candidate : candidates) {
                String candidatePath = candidate.toString();
                try {
                    boolean deleted = FileUtil.del(candidatePath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 本机删除备份临时目录结果: " + (deleted ? "成功" : "失败") + " -> " + candidatePath);
                    if (deleted) {
                        deletedCount++;
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机删除备份临时目录异常 -> " + candidatePath);
                }
            }
            return deletedCount;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机清理备份临时目录时发生异常 -> " + bakupPath);
            return 0;
        }
    }

    /**
     * 收集需要清理的节点列表，本机+备份节点+全部启用节点+任务涉及节点（去重）
     */
    private List<MachineInfo> collectCleanupTargets(MachineInfoManager machineInfoManager, String backupMachineId) {
        // Keyed by machine id in insertion order. The local machine comes first, then the backup
        // node, then every enabled machine, each added only if absent. The run's task machines
        // come last and replace any entry with the same id. Each manager call is guarded
        // separately, so one failing lookup still leaves the others, and machines with a blank id
        // are never added.
        Map<String, MachineInfo> machineMap = new LinkedHashMap<>();
        try {
            MachineInfo localMachine = machineInfoManager.getLocalMachine();
            if (localMachine != null && StringUtils.isNotBlank(localMachine.getId())) {
                machineMap.put(localMachine.getId(), localMachine);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取本机信息失败");
        }

        try {
            MachineInfo backupMachine = machineInfoManager.getMachineInfoById(backupMachineId);
            if (backupMachine != null && StringUtils.isNotBlank(backupMachine.getId())) {
                machineMap.putIfAbsent(backupMachine.getId(), backupMachine);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取备份节点信息失败");
        }

        try {
            List<MachineInfo> enableMachines = machineInfoManager.getAllNormalMachineInfos();
            if (CollUtil.isNotEmpty(enableMachines)) {
                for (MachineInfo machine : enableMachines) {
                    if (machine != null && StringUtils.isNotBlank(machine.getId())) {
                        machineMap.putIfAbsent(machine.getId(), machine);
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取启用节点列表失败");
        }

        for (MachineInfo machine : taskMachines) {
            if (machine != null && StringUtils.isNotBlank(machine.getId())) {
                machineMap.put(machine.getId(), machine);
            }
        }
        return new ArrayList<>(machineMap.values());
    }

    /**
     * 等待任务结果，被中断时继续等待，结束后恢复中断标志
     */
    private boolean awaitBackupResult(Future<Boolean> future) throws ExecutionException {
        // Loops on get() until the task finishes and swallows interrupts, so a worker's result is
        // never abandoned. The interrupt flag is restored once in finally so the caller still sees
        // it. Exceptions from the task itself come out as ExecutionException.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 远程备份服务
     */
    private void remoteBackup(List<ServerInfo> serverInfos, String machineId, String bakupPath, String bakIp) {
        // Five workers. Every service is submitted, including the ones the worker skips, so
        // futures index i matches serverInfos index i in the failure log. Skipped services return
        // true and count as successes.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        List<Future<Boolean>> futures = new ArrayList<>();

        // 只备份服务文件，不备份配置
        for (ServerInfo serverInfo : serverInfos) {
            futures.add(executor.submit(
                    () -> backupSingleService(serverInfo, machineId, bakupPath, bakIp)
            ));
        }

        int successCount = 0;
        int failCount = 0;

        // Results are read in submission order. A slow early task delays reading the later results
        // but not their execution.
        for (int i = 0; i < futures.size(); i++) {
            try {
                boolean result = awaitBackupResult(futures.get(i));
                if (result) {
                    successCount++;
                } else {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfos.get(i).getServerName() + " 远程备份失败");
                }
            } catch (Exception e) {
                failCount++;
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfos.get(i).getServerName() + " 远程备份任务执行异常");
            }
        }

        LoggerUtil.writeInfoLog("Ecology Backup: 远程备份完成。成功: " + successCount + ", 失败: " + failCount);
        // Called only after every future has been awaited, so all tasks have finished when the
        // method returns.
        executor.shutdown();
    }

    /**
     * 备份单个服务
     */
    private boolean backupSingleService(ServerInfo serverInfo, String machineId, String bakupPath, String bakIp) {

        // Mongodb服务不备份
        if ("mongodb".equals(serverInfo.getServerName())) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过MongoDB备份");
            return true;
        }

        // weaver-im-leveldb 已独立部署，不再进行备份
        if (serverInfo.getServerName().contains("leveldb")) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过weaver-im-leveldb独立部署服务备份");
            return true;
        }

        String serverDir = serverInfo.getServerDir();
        String ip = serverInfo.getMachineInfo().getIp();
        String id = serverInfo.getMachineInfo().getId();
        // destinationPath is <bakupPath>/<service>, where bakupPath is the run's temp folder on
        // the backup node; the final move takes zips from there.
        String destinationPath = bakupPath + File.separator + serverInfo.getServerName();
        // A per-service folder in this run's temp area under the work root of EMONITOR_ROOT_PATH.
        // It is used only when the zip passes through this machine.
        String realBakPath = getTaskWorkPath(EcologyBackupTempDirUtils.workRoot(ConfigPath.EMONITOR_ROOT_PATH)) + File.separator + serverInfo.getServerName();
        // The zip file name, built from the service name and the shared taskTimestamp. It also
        // serves as the file name in every progress row.
        String serverName = EcologyBackupNamingUtils.buildServiceZipName(serverInfo.getServerName(), taskTimestamp);

        // 任务启动记录
        recordBackupProcess(taskId, serverName, "开始备份", "0");

        LoggerUtil.writeInfoLog("Ecology Backup: 开始备份服务 " + serverInfo.getServerName() +
                " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + destinationPath);

        try {
            // Three routes. A service on the backup node is zipped by its agent straight into
            // destinationPath, with no transfer. A service on the master monitor is zipped here,
            // uploaded, and its local copy deleted. A service on any other machine is zipped by
            // its agent into that machine's task folder, downloaded here, then uploaded to the
            // backup node.
            if (Objects.equals(machineId, id)) {
                // 步骤1：请求代理压缩服务文件
                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "20");

                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                params.put("realBakPath", destinationPath);
                // The raw linuxZipExtraSkipCodes string is forwarded unparsed.
                params.put("linuxZipExtraSkipCodes", getLinuxZipExtraSkipCodesSetting());

                String resp = HttpClient.doPostSecurity("serviceCompression",
                        "e-monitor-robot-server", ip, params, 889032704, 1000 * 60 * 60 * 24);

                if (StringUtils.isBlank(resp)) {
                    // 异常记录
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject result = JSON.parseObject(resp);
                // data is checked first. "fileNotExists" means the service folder is missing on
                // that machine and counts as success with 100%; otherwise status "0" is a failure
                // and any other status is success.
                String bakInfo = (String) result.get("data");
                String status = String.valueOf(result.get("status"));
                // 处理文件不存在的情况
                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                } else if ("0".equals(status)) {
                    String errorMsg = result.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: " + errorMsg, "0");
                    return false;
                } else {
                    // 无需传输文件，已直接放置到目标位置
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                }

            } else {
                if (MachineInfoManager.getInstance().isMasterMonitor(id)) {
                    // A local existence test. A missing folder is recorded as a skip at 100% and
                    // counts as success.
                    if (!FileUtil.exist(serverDir)) {
                        LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                        recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                        return true;
                    }

                    // 在主节点压缩
                    recordBackupProcess(taskId, serverName, "正在压缩服务文件", "20");

                    // The folder must exist before compressFolder writes the zip into it.
                    FileUtil.mkdir(realBakPath);
                    try {
                        // Uses the service-specific exclusions, so root-level folders such as log
                        // or temp and any matching class-path folders are left out.
                        compressFolder(serverDir, realBakPath + File.separator + serverName,
                                buildExcludeFoldersForService(serverInfo));
                    } catch (IOException e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 压缩异常 - " + e.getMessage(), "0");
                        return false;
                    }

                    // 传输到备份节点
                    recordBackupProcess(taskId, serverName, "正在传输到备份节点", "60");

                    List<String> list = new ArrayList<>();
                    list.add(realBakPath + File.separator + serverName);
                    try {
                        // The local zip is deleted only after a successful upload. A failed upload
                        // keeps it and records progress 60.
                        uploadBackupFile(bakIp, destinationPath, list);
                        // 删除主节点上的临时文件
                        FileUtil.del(realBakPath + File.separator + serverName);
                        recordBackupProcess(taskId, serverName, "备份完成", "100");
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 传输到备份节点失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 传输异常 - " + e.getMessage(), "60");
                        return false;
                    }

                } else {
                    // 步骤1：请求代理压缩服务文件
                    recordBackupProcess(taskId, serverName, "正在远程压缩服务文件", "20");

                    Map<String, Object> params = new HashMap<>();
                    params.put("serverDir", serverDir);
                    params.put("serverName", serverName);
                    // The source machine zips into its own task folder under its work root, named
                    // with this run's taskId.
                    params.put("realBakPath", getTaskWorkPath(getMachineWorkRoot(serverInfo.getMachineInfo(), machineId, bakupPath)) + "/" + serverInfo.getServerName());
                    params.put("linuxZipExtraSkipCodes", getLinuxZipExtraSkipCodesSetting());

                    String resp = HttpClient.doPostSecurity("serviceCompression",
                            "e-monitor-robot-server", ip, params, 889032704, 1000 * 60 * 60 * 24);

                    if (StringUtils.isBlank(resp)) {
                        // 异常记录
                        LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                        return false;
                    }

                    JSONObject compressResult = JSON.parseObject(resp);
                    String bakInfo = (String) compressResult.get("data");
                    String compressStatus = String.valueOf(compressResult.get("status"));
                    // 处理文件不存在的情况
                    if ("fileNotExists".equals(bakInfo)) {
                        LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                        recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                        return true;
                    } else if ("0".equals(compressStatus)) {
                        String errorMsg = compressResult.getString("message");
                        LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败，原因: " + errorMsg);
                        // Progress stays at the stage reached, here 20, so the table shows where
                        // the service stopped.
                        recordBackupProcess(taskId, serverName, "备份失败: 压缩失败 - " + errorMsg, "20");
                        return false;
                    }

                    // 步骤2：下载压缩文件到主节点
                    recordBackupProcess(taskId, serverName, "正在下载压缩文件", "40");

                    // Downloads the remote file named in data into realBakPath. A false result
                    // ends the service with progress 40.
                    boolean status = HttpClient.postDownLoadSecurity(ip, bakInfo, realBakPath + File.separator + serverName, 1800000, 1800000);
                    if (!status) {
                        LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + ip + " 获取文件失败，源文件：" + bakInfo);
                        recordBackupProcess(taskId, serverName, "备份失败: 下载文件失败", "40");
                        return false;
                    }

                    // 步骤3：传输到备份节点
                    recordBackupProcess(taskId, serverName, "正在上传到备份节点", "70");

                    List<String> list = new ArrayList<>();
                    list.add(realBakPath + File.separator + serverName);
                    try {
                        uploadBackupFile(bakIp, destinationPath, list);
                        // 删除主节点上的临时文件
                        FileUtil.del(realBakPath + File.separator + serverName);
                        recordBackupProcess(taskId, serverName, "备份完成", "100");
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 上传到备份节点失败");
                        recordBackupProcess(taskId, serverName, "备份失败: 上传异常 - " + e.getMessage(), "70");
                        return false;
                    }
                }
            }

            // 任务完成记录
            LoggerUtil.writeInfoLog("Ecology Backup: 成功备份服务 " + serverInfo.getServerName() +
                    " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + destinationPath);
            return true;

        } catch (Exception e) {
            // 异常记录
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份过程出现未预期异常");
            recordBackupProcess(taskId, serverName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            return false;
        }
    }

    /**
     * 本地备份服务
     */
    private void localBackup(List<ServerInfo> serverInfos, String bakupPath) {
        // Five workers. mongodb is dropped before submission, so submittedServers rather than
        // serverInfos stays index-aligned with futures.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        List<Future<Boolean>> futures = new ArrayList<>();
        // 与 futures 一一对应的已提交服务
        List<ServerInfo> submittedServers = new ArrayList<>();

        for (ServerInfo serverInfo : serverInfos) {
            // mongodb服务不备份
            if ("mongodb".equals(serverInfo.getServerName())) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过MongoDB备份");
                continue;
            }

            submittedServers.add(serverInfo);
            futures.add(executor.submit(() -> backupSingleLocalService(serverInfo, bakupPath)));
        }

        int successCount = 0;
        int failCount = 0;

        for (int i = 0; i < futures.size(); i++) {
            try {
                boolean result = awaitBackupResult(futures.get(i));
                if (result) {
                    successCount++;
                } else {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + submittedServers.get(i).getServerName() + " 本地备份失败");
                }
            } catch (Exception e) {
                failCount++;
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + submittedServers.get(i).getServerName() + " 本地备份任务执行异常");
            }
        }

        // Skipped leveldb services are counted as successes, because the worker returns true for
        // them.
        LoggerUtil.writeInfoLog("Ecology Backup: 本地备份完成。成功: " + successCount + ", 失败: " + failCount);
        executor.shutdown();
    }

    /**
     * 本地单个服务备份
     */
    private boolean backupSingleLocalService(ServerInfo serverInfo, String bakupPath) {
        // weaver-im-leveldb 已独立部署，不再进行备份
        if (serverInfo.getServerName().contains("leveldb")) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过weaver-im-leveldb独立部署服务备份");
            return true;
        }

        String serverDir = serverInfo.getServerDir();
        String ip = serverInfo.getMachineInfo().getIp();
        String id = serverInfo.getMachineInfo().getId();
        // Zips go into <bakupPath>/<service>, where bakupPath is the run's temp folder in the
        // local backup directory.
        String realBakPath = bakupPath + File.separator + serverInfo.getServerName();
        String serverName = EcologyBackupNamingUtils.buildServiceZipName(serverInfo.getServerName(), taskTimestamp);

        // 任务启动记录
        recordBackupProcess(taskId, serverName, "开始本地备份", "0");

        LoggerUtil.writeInfoLog("Ecology Backup: 开始备份服务 " + serverInfo.getServerName() +
                " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);

        try {
            // On the master monitor the service folder is zipped straight into realBakPath. On any
            // other machine its agent zips into that machine's task folder, and the file is
            // downloaded into realBakPath.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(id);
            if (masterMonitor) {
                if (!FileUtil.exist(serverDir)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                // 本地压缩
                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "30");

                // Created before compressFolder writes into it; the remote branch below has no
                // such step.
                FileUtil.mkdir(realBakPath);
                try {
                    compressFolder(serverDir, realBakPath + File.separator + serverName,
                            buildExcludeFoldersForService(serverInfo));
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩异常 - " + e.getMessage(), "30");
                    return false;
                }

            } else {
                // 远程压缩
                recordBackupProcess(taskId, serverName, "正在远程压缩服务文件", "30");

                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                // The source machine's work root is derived from its monitor directory, and the
                // run's taskId keeps the folder apart from other runs.
                params.put("realBakPath", getTaskWorkPath(EcologyBackupTempDirUtils.workRoot(serverInfo.getMachineInfo().getMonitorDir())) + "/" + serverInfo.getServerName());
                params.put("linuxZipExtraSkipCodes", getLinuxZipExtraSkipCodesSetting());

                String resp = HttpClient.doPostSecurity("serviceCompression",
                        "e-monitor-robot-server", ip, params, 889032704, 1000 * 60 * 60 * 24);

                if (StringUtils.isBlank(resp)) {
                    // 异常记录
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject compressResult = JSON.parseObject(resp);
                String bakInfo = (String) compressResult.get("data");
                String compressStatus = String.valueOf(compressResult.get("status"));
                // 处理文件不存在的情况
                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                } else if ("0".equals(compressStatus)) {
                    String errorMsg = compressResult.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩失败 - " + errorMsg, "30");
                    return false;
                }

                // 下载文件到主节点
                recordBackupProcess(taskId, serverName, "正在下载压缩文件到主控节点", "60");

                boolean status = HttpClient.postDownLoadSecurity(ip, bakInfo, realBakPath + File.separator + serverName, 1800000, 1800000);
                if (!status) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + ip + " 获取文件失败，源文件" + bakInfo + "，服务：" + serverInfo.getServerName());
                    recordBackupProcess(taskId, serverName, "备份失败: 下载文件失败", "60");
                    return false;
                }

                // 任务完成记录
                recordBackupProcess(taskId, serverName, "备份完成", "100");
            }

            // 任务成功记录，已经由recordBackupProcess记录任务执行情况
            LoggerUtil.writeInfoLog("Ecology Backup: 成功备份服务 " + serverInfo.getServerName() +
                    " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);
            return true;

        } catch (Exception e) {
            // 异常记录
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 本地备份过程出现未预期异常");
            recordBackupProcess(taskId, serverName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            return false;
        }
    }

    /**
     * 构建服务备份排除目录列表。
     */
    private List<String> buildExcludeFoldersForService(ServerInfo serverInfo) {
        // Starts from a copy, so the shared excludeFolders list is never changed. Every entry is a
        // path relative to serverDir and matches only from that root: "logs" excludes logs/x but
        // not app/logs/x.
        List<String> folders = new ArrayList<>(excludeFolders);
        String serverDir = serverInfo.getServerDir();
        List<String> classpathExcludes = Arrays.asList(
                "webapps/ROOT/WEB-INF/classes/commondb",
                "webapps/ROOT/WEB-INF/classes/sqlupgrade",
                "webapps/ROOT/WEB-INF/classes/data",
                "webapps/ROOT/WEB-INF/classes/languagepack"
        );
        if (StringUtils.isNotBlank(serverDir)) {
            for (String rel : classpathExcludes) {
                if (StringUtils.isBlank(rel)) {
                    continue;
                }
                // Nested class-path entries are added only if they exist under serverDir, so
                // missing ones never reach the zip command line.
                if (new File(serverDir, rel).exists() && !folders.contains(rel)) {
                    folders.add(rel);
                }
            }
        }
        // E10业务服务需要排除 runtime 目录
        boolean excludeE10Runtime = isE10BusinessServiceRoot(serverInfo)
                &&
                StringUtils.isNotBlank(serverDir) && new File(serverDir, E10_RUNTIME_DIR).exists();
        // runtime is added only for services that isE10BusinessServiceRoot accepts and whose
        // serverDir actually contains that folder.
        if (excludeE10Runtime && !folders.contains(E10_RUNTIME_DIR)) {
            folders.add(E10_RUNTIME_DIR);
            LoggerUtil.writeInfoLog("Ecology Backup: E10业务服务备份排除runtime目录");
        }
        // Names containing "weaver-im" but not "leveldb" also drop their db folders in either
        // layout, when present.
        if (serverInfo.getServerName().contains("weaver-im") && !serverInfo.getServerName().contains("leveldb")) {
            List<String> weaverImExcludes = Arrays.asList("weaver-im/db", "db");
            if (StringUtils.isNotBlank(serverDir)) {
                for (String rel : weaverImExcludes) {
                    if (StringUtils.isBlank(rel)) {
                        continue;
                    }
                    if (new File(serverDir, rel).exists() && !folders.contains(rel)) {
                        folders.add(rel);
                    }
                }
            }
            LoggerUtil.writeInfoLog("Ecology Backup: 集成部署weaver-im服务，排除leveldb相关目录");
        }
        return folders;
    }

    /**
     * E10业务服务的判断
     */
    private boolean isE10BusinessServiceRoot(ServerInfo serverInfo) {
        if (serverInfo == null) {
            return false;
        }
        // Matches on the service name ignoring case, or on the last segment of serverDir, so a
        // folder "/opt/e10" matches whatever the service is called.
        if (StringUtils.equalsIgnoreCase(E10_SERVICE_NAME, serverInfo.getServerName())) {
            return true;
        }
        String serverDir = serverInfo.getServerDir();
        return StringUtils.isNotBlank(serverDir) && StringUtils.equalsIgnoreCase(E10_SERVICE_NAME, new File(serverDir).getName());
    }

    /**
     * 文件压缩，失败时重试
     */
    private void compressFolder(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        // Two attempts in total. An attempt fails if the archiver throws IOException or leaves the
        // target missing or zero bytes long.
        int maxRetries = 2;
        IOException lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                // Windows使用zip4j压缩，其他系统使用zip命令
                if (SystemUtil.getOsInfo().isWindows()) {
                    zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
                } else {
                    zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders);
                }

                // 验证压缩文件是否正确创建
                File zipFile = new File(targetPath);
                if (!zipFile.exists() || zipFile.length() == 0) {
                    throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
                }

                LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: " +
                        FileUtils.byteCountToDisplaySize(zipFile.length()));
                return; // 成功完成，直接返回

            } catch (IOException e) {
                // Only IOException leads to a second attempt; any other exception leaves the
                // method at once.
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s",
                        attempt, maxRetries, e.getMessage()));

                // 如果不是最后一次尝试，清理可能不完整的压缩文件
                if (attempt < maxRetries) {
                    // The partial archive is removed so the second attempt starts from an empty
                    // target.
                    File zipFile = new File(targetPath);
                    if (zipFile.exists()) {
                        try {
                            Files.delete(zipFile.toPath());
                            LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
                        } catch (IOException cleanupException) {
                            LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                        }
                    }

                    // 等待一段时间再重试
                    try {
                        // A fixed 2,000 ms pause between attempts.
                        Thread.sleep(2000); // 等待2秒
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // An interrupt ends retrying at once and keeps the flag set for the
                        // caller.
                        throw new IOException("压缩过程被中断", ie);
                    }
                }
            }
        }

        // 所有重试都失败了
        LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
        // lastException is always set here, because the loop reaches this point only after
        // catching on every attempt.
        throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
    }

    /**
     * 使用zip4j进行压缩 - 支持批量压缩优化
     */
    private void zipFolderWithZip4j(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        // Reached only from compressFolder on Windows, so isWindows is true and the fast path
        // depends only on windowsFastMode. That setting is on when blank and off for any value
        // other than "true".
        boolean isWindows = SystemUtil.getOsInfo().isWindows();
        boolean windowsFastMode = isWindows && isWindowsFastModeEnabled();

        // Windows 默认走快速模式，跳过高成本选项
        if (windowsFastMode) {
            zipFolderWithZip4jFast(sourcePath, targetPath, excludeFolders);
            return;
        }

        // The batch engine requires useOptimizedCompression to be "true"; any other value, blank
        // included, uses the legacy walk.
        boolean useOptimizedCompression = StrUtil.equalsIgnoreCase(
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "useOptimizedCompression"), "true");

        BatchZipProcessor processor = null;

        if (!useOptimizedCompression) {
            zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
            return;
        }

        try {
            LoggerUtil.writeInfoLog("Ecology Backup: 使用批量压缩引擎");
            processor = new BatchZipProcessor();
            processor.executeOptimizedCompression(sourcePath, targetPath, excludeFolders);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 批量压缩失败，尝试回退到普通压缩");

            // 清理可能创建的不完整压缩文件
            File targetFile = new File(targetPath);
            // Partial output from the batch engine is removed, so the legacy walk starts from an
            // empty target.
            if (targetFile.exists()) {
                try {
                    Files.delete(targetFile.toPath());
                    LoggerUtil.writeInfoLog("Ecology Backup: 已清理不完整的压缩文件");
                } catch (Exception cleanupException) {
                    LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                }
            }

            // 回退到普通压缩
            try {
                LoggerUtil.writeInfoLog("Ecology Backup: 回退到普通压缩方式");
                zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
            } catch (Exception fallbackException) {
                LoggerUtil.writeErrorLog(fallbackException, "Ecology Backup: 普通压缩方式也失败");
                // When both paths fail the result is one IOException, which compressFolder may
                // retry once.
                throw new IOException("压缩失败：批量压缩和普通压缩均失败", fallbackException);
            }

        } finally {
            // The batch engine's thread pool is shut down in every outcome.
            if (processor != null) {
                processor.shutdown();
            }
        }
    }

    /**
     * Windows 快速模式：一次遍历，直接 DEFLATE/FAST 压缩，被占用文件重试后跳过。
     */
    private void zipFolderWithZip4jFast(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        long startTime = System.currentTimeMillis();
        String actualSourcePath = sourcePath;
        String stagingPath = null;

        // Staging is off unless windowsStagingCopy is "true". If staging fails, the original
        // folder is zipped instead.
        if (isWindowsStagingCopyEnabled()) {
            try {
                stagingPath = performWindowsStagingCopy(sourcePath, excludeFolders);
                if (StringUtils.isNotBlank(stagingPath)) {
                    actualSourcePath = stagingPath;
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退直接压缩");
                // 继续用原始路径压缩
            }
        }

        File sourceFile = new File(actualSourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + actualSourcePath);
        }

        // Entry names are computed against the folder actually walked, so staged files get the
        // same names the originals would.
        final String finalSourcePath = actualSourcePath;
        Path rootPath = sourceFile.toPath();
        List<String> skippedSamples = new ArrayList<>();
        // Atomic counters, because they are updated inside the forEach lambda.
        AtomicInteger skippedCount = new AtomicInteger(0);
        AtomicInteger totalCount = new AtomicInteger(0);
        AtomicLong totalSize = new AtomicLong(0);

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.FAST);

        try {
            try (ZipFile zipFile = new ZipFile(targetPath);
                 Stream<Path> stream = Files.walk(rootPath)) {
                // Only regular files are added. Exclusion is tested per file against rootPath, so
                // an excluded folder is still walked but none of its files are added.
                stream.filter(Files::isRegularFile)
                      .filter(path -> !isExcluded(path, rootPath, excludeFolders))
                      .forEach(path -> {
                          totalCount.incrementAndGet();
                          try {
                              // The size is used only for the throughput log, and an unreadable
                              // size is ignored.
                              long len = Files.size(path);
                              totalSize.addAndGet(len);
                          } catch (IOException ignored) {
                          }

                          String relativePath = getRelativePathSafely(finalSourcePath, path.toString());
                          // Each file gets its own copy of the parameters, so naming one entry
                          // never carries over to the next.
                          ZipParameters fileParams = new ZipParameters(zipParameters);
                          if (StringUtils.isNotBlank(relativePath)) {
                              fileParams.setFileNameInZip(relativePath);
                          }

                          // With the defaults of 1 retry and 300 ms, a locked file is tried twice,
                          // 300 ms apart, then skipped and counted.
                          int maxRetry = getWindowsLockRetryCount();
                          long retryInterval = getWindowsLockRetryIntervalMs();
                          for (int i = 0; i <= maxRetry; i++) {
                              try {
                                  zipFile.addFile(path.toFile(), fileParams);
                                  break;
                              } catch (Exception addError) {
                                  if (isLockOrAccessError(addError)) {
                                      if (i < maxRetry) {
                                          sleepQuietly(retryInterval);
                                          continue;
                                      }
                                      // Only the first five skipped files are kept as samples,
                                      // while the count covers all of them.
                                      skippedCount.incrementAndGet();
                                      if (skippedSamples.size() < 5) {
                                          skippedSamples.add(relativePath + " (" + addError.getMessage() + ")");
                                      }
                                      LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用或拒绝访问，已跳过 " + relativePath);
                                      break;
                                  }
                                  // Any other error aborts the whole walk. It is wrapped as
                                  // unchecked because the lambda cannot throw IOException.
                                  throw new RuntimeException(addError);
                              }
                          }
                      });
            }
        } catch (RuntimeException e) {
            // Unwrapping makes a zip4j IOException reach compressFolder as IOException, so it
            // counts as a failed attempt and can be retried.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        } finally {
            // 清理 staging 目录
            if (StringUtils.isNotBlank(stagingPath)) {
                try {
                    // The staging copy is deleted whatever the outcome of the walk.
                    FileUtil.del(stagingPath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 清理 staging 目录 " + stagingPath);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理 staging 目录失败 " + stagingPath);
                }
            }
        }

        long cost = System.currentTimeMillis() - startTime;
        // MB per second from bytes and milliseconds. Example: 536,870,912 bytes in 4,000 ms gives
        // 512 / 4 = 128.00 MB/s; zero elapsed time reports 0.
        double speed = cost > 0 ? (totalSize.get() / 1024.0 / 1024.0) / (cost / 1000.0) : 0.0;
        LoggerUtil.writeInfoLog(String.format("Ecology Backup: Windows 快速压缩完成，耗时 %d ms，文件数 %d，跳过 %d，吞吐 %.2f MB/s",
                cost, totalCount.get(), skippedCount.get(), speed));
        if (!skippedSamples.isEmpty()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 被跳过文件示例: " + String.join(", ", skippedSamples));
        }
    }

    /**
     * 原有的zip4j压缩方法 - 作为备用方案
     */
    private void zipFolderWithZip4jLegacy(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        // NORMAL level. One parameters object is shared for the whole archive, and
        // addSingleFileToZip sets the entry name on it before each add.
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

        // 记录跳过的文件，用于最后统计
        List<String> skippedFiles = new ArrayList<>();
        AtomicInteger totalFiles = new AtomicInteger(0);
        AtomicInteger successFiles = new AtomicInteger(0);

        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + sourcePath);
        }
        try (ZipFile zipFile = new ZipFile(targetPath)) {
            // A directory is walked recursively. A single file is added under zip4j's default
            // name, because its relative path is passed as empty.
            if (sourceFile.isDirectory()) {
                // 手动处理文件，跳过被占用的文件
                processDirectoryManually(sourceFile, zipFile, zipParameters, excludeFolders,
                        skippedFiles, totalFiles, successFiles, sourcePath);
            } else {
                // 单个文件处理
                totalFiles.set(1);
                if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
                    successFiles.set(1);
                }
            }

            // 压缩完成后的统计信息
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
                    totalFiles.get(), successFiles.get(), skippedFiles.size()));

            if (!skippedFiles.isEmpty()) {
                // 记录跳过的文件（最多显示前10个）
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " +
                        skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
                if (skippedFiles.size() > 10) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
                }
            }
        } catch (Exception e) {
            // Any failure, including one raised while closing the archive, becomes IOException for
            // compressFolder's retry.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 普通压缩过程发生异常");
            throw new IOException("普通压缩失败: " + e.getMessage(), e);
        }
    }

    /**
     * 手动处理目录，逐文件添加到ZIP，跳过有问题的文件
     */
    private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters,
                                          List<String> excludeFolders, List<String> skippedFiles,
                                          AtomicInteger totalFiles, AtomicInteger successFiles,
                                          String basePath) {
        // A null listing means the directory cannot be read; it is logged and its subtree is
        // skipped.
        File[] files = directory.listFiles();
        if (files == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
            return;
        }
        // basePath stays the original source root through the recursion, so exclusion and entry
        // names are always relative to it.
        Path rootPath = Paths.get(basePath).normalize();

        for (File file : files) {

            // Exclusion is tested before recursing, so an excluded folder's subtree is never
            // listed.
            if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
                continue;
            }

            try {
                if (file.isDirectory()) {
                    // 递归处理子目录
                    processDirectoryManually(file, zipFile, zipParameters, excludeFolders,
                            skippedFiles, totalFiles, successFiles, basePath);
                } else {
                    // 处理文件
                    totalFiles.incrementAndGet();

                    // 计算文件在ZIP中的相对路径
                    String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());

                    if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
                        successFiles.incrementAndGet();
                    }
                }
            } catch (Exception e) {
                // An exception on one entry is recorded in the skip list and the walk continues
                // with the next entry.
                skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
                LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " +
                        file.getAbsolutePath() + " - " + e.getMessage());
            }
        }
    }

    /**
     * 安全地添加单个文件到ZIP
     */
    private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters,
                                       List<String> skippedFiles, String relativePath) {
        // 前置检查
        if (!file.exists()) {
            // Every skip returns false, so the caller's success count grows only on real
            // additions.
            skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
            return false;
        }

        if (!file.canRead()) {
            skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否被占用（可能会影响性能）
        if (isFileLocked(file)) {
            // isFileLocked treats a failed shared lock, and also a failed open followed by a
            // failed read, as locked.
            skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 尝试添加文件到ZIP
        try {
            // 设置文件在ZIP中的相对路径
            if (StringUtils.isNotBlank(relativePath)) {
                zipParameters.setFileNameInZip(relativePath);
            }

            zipFile.addFile(file, zipParameters);
            return true;

        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String errorType = "处理异常";

            // 根据具体错误信息分类
            if (errorMsg != null) {
                // The message text only picks the label stored in the skip list. In every case the
                // file is skipped and false returned.
                if (errorMsg.contains("另一个程序正在使用此文件") ||
                        errorMsg.contains("正在使用此文件") ||
                        errorMsg.contains("进程无法访问") ||
                        errorMsg.contains("file is being used") ||
                        errorMsg.contains("process cannot access")) {
                    errorType = "文件被占用";
                } else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
                    errorType = "权限不足";
                } else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
                    errorType = "磁盘空间不足";
                }
            }

            skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
            LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " +
                    file.getAbsolutePath() + " - " + errorMsg);
            return false;
        }
    }

    /**
     * 安全地计算相对路径
     */
    private String getRelativePathSafely(String basePath, String fullPath) {
        // Example: base "/srv/app" and file "/srv/app/conf/a.xml" give "conf/a.xml", and Windows
        // backslashes become "/". A file outside base, or any error, falls back to the bare file
        // name; blank input gives "".
        try {
            if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                return "";
            }

            // 标准化路径
            String normalizedBasePath = Paths.get(basePath).normalize().toString();
            String normalizedFullPath = Paths.get(fullPath).normalize().toString();

            if (normalizedFullPath.startsWith(normalizedBasePath)) {
                String relativePath = normalizedFullPath.substring(normalizedBasePath.length());

                // 移除开头的路径分隔符
                if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }

                // 统一使用正斜杠（ZIP标准）
                return relativePath.replace("\\", "/");
            }

            return Paths.get(fullPath).getFileName().toString();

        } catch (Exception e) {
            LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() +
                    ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
            return Paths.get(fullPath).getFileName().toString();
        }
    }

    /**
     * 检查文件是否被占用（可选的预检查）
     */
    private boolean isFileLocked(File file) {
        // Missing files and non-files report unlocked, so the caller's own checks decide what to
        // do with them.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        try {
            // 以只读方式打开文件
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                // 尝试获取共享锁
                try (FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, true)) {
                    // Requests a shared lock over the whole file; null means another holder has a
                    // conflicting lock.
                    return lock == null; // 如果获取不到锁，说明文件被占用
                }
            } catch (NoSuchFileException e) {
                return false;
            }
        } catch (Exception e) {
            // 如果发生异常，可能是文件被独占
            String errorMsg = e.getMessage();
            // An open failure whose message says the file is in use counts as locked.
            if (errorMsg != null && (errorMsg.contains("另一个程序正在使用此文件") ||
                    errorMsg.contains("正在使用此文件") ||
                    errorMsg.contains("进程无法访问") ||
                    errorMsg.contains("file is being used") ||
                    errorMsg.contains("process cannot access"))) {
                return true;
            }

            // 尝试另一种方式检查
            try {
                // Otherwise one byte is read as a fallback probe: success means unlocked, any
                // failure means locked.
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.read();
                }
                return false; // 可以读取，未被占用
            } catch (Exception readException) {
                return true; // 无法读取，可能被占用
            }
        }
    }

    /**
     * Linux使用系统zip命令压缩，排除源目录下已存在的排除目录。
     * <p>
     * 默认允许的返回码之外，可通过配置项追加视为成功的返回码。
     */
    private void zipFolderWithLinuxCommand(String sourcePath, String targetPath, List<String> excludeFolders) {
        // Only exclude folders that exist under sourcePath become -x options, which keeps the
        // command line short.
        List<String> existingFolders = (excludeFolders == null ? Collections.<String>emptyList() : excludeFolders)
                .stream()
                .filter(folder -> new File(sourcePath, folder).exists())
                .collect(Collectors.toList());

        String excludeOptions = String.join(" ",
                existingFolders.stream()
                        .map(folder -> "-x " + shellQuote("./" + folder + "/*"))
                        .collect(Collectors.toList()));

        String cmd = String.format("cd %s && zip -rq %s . %s", shellQuote(sourcePath), shellQuote(targetPath), excludeOptions);
        // Exit codes in the merged list are accepted as success; what happens on other codes is up
        // to CommandUtil.
        CommandUtil.execSystemCommand(cmd, buildLinuxZipSkipCodes(getLinuxZipExtraSkipCodesSetting()));
    }

    /**
     * Wraps the value in single quotes and turns each embedded ' into '"'"'. For example a'b
     * becomes 'a'"'"'b', and null becomes ''.
     */
    private String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Returns "" when the setting is missing, which leaves only the default codes.
     */
    private String getLinuxZipExtraSkipCodesSetting() {
        return StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, LINUX_ZIP_EXTRA_SKIP_CODES_KEY), "");
    }

    /**
     * Merges defaults and extras in insertion order without duplicates. Separators are ASCII or
     * full-width commas and semicolons, or whitespace. Example: "18, 2；x" gives {0, 1, 12, 18, 2},
     * and "x" is logged and dropped.
     */
    private int[] buildLinuxZipSkipCodes(String extraSkipCodes) {
        Set<Integer> skipCodes = new LinkedHashSet<>();
        for (int code : DEFAULT_LINUX_ZIP_SKIP_CODES) {
            skipCodes.add(code);
        }
        if (StringUtils.isNotBlank(extraSkipCodes)) {
            String[] tokens = extraSkipCodes.split("[,，;；\\s]+");
            for (String token : tokens) {
                if (StringUtils.isBlank(token)) {
                    continue;
                }
                try {
                    skipCodes.add(Integer.parseInt(token.trim()));
                } catch (NumberFormatException e) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 忽略非法Linux zip跳过码配置 " + token);
                }
            }
        }
        int[] codes = new int[skipCodes.size()];
        int i = 0;
        for (Integer code : skipCodes) {
            codes[i++] = code;
        }
        return codes;
    }

    /**
     * Turns a relative Path into slash form with no leading "/" or "./" and no trailing "/". For
     * example "./logs/a/" becomes "logs/a"; null gives "".
     */
    private static String normalizeRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        String rel = path.toString().replace("\\", "/");
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        while (rel.startsWith("./")) {
            rel = rel.substring(2);
        }
        while (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return rel;
    }

    /**
     * Same shape as normalizeRelativePath but trims first, so " \logs\ " becomes "logs"; blank
     * input gives "".
     */
    private static String normalizeExcludeEntry(String entry) {
        if (StringUtils.isBlank(entry)) {
            return "";
        }
        String normalized = entry.trim().replace("\\", "/");
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * 判断路径是否在排除列表内
     */
    private static boolean isExcluded(Path path, Path root, List<String> excludeFolders) {
        if (CollUtil.isEmpty(excludeFolders) || path == null || root == null) {
            return false;
        }
        Path relative;
        try {
            // relativize throws when the two paths cannot be related, for example when they have
            // different roots, and that case counts as not excluded.
            relative = root.relativize(path);
        } catch (Exception e) {
            return false;
        }
        String rel = normalizeRelativePath(relative);
        // The root itself, whose relative form is "", is never excluded.
        if (StringUtils.isBlank(rel)) {
            return false;
        }
        for (String entry : excludeFolders) {
            String exclude = normalizeExcludeEntry(entry);
            if (StringUtils.isBlank(exclude)) {
                continue;
            }
            // Matches whole leading segments only: "logs" excludes "logs" and "logs/a.txt" but not
            // "logs2/a.txt" or "app/logs/a.txt".
            if (rel.equals(exclude) || rel.startsWith(exclude + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * On when unset; otherwise only "true", in any letter case, keeps it on.
     */
    private boolean isWindowsFastModeEnabled() {
        String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsFastMode");
        if (StringUtils.isBlank(val)) {
            return true; // 默认开启 Windows 快速模式
        }
        return StrUtil.equalsIgnoreCase(val, "true");
    }

    /**
     * Off unless the value is "true" in any letter case.
     */
    private boolean isWindowsStagingCopyEnabled() {
        String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsStagingCopy");
        return StrUtil.equalsIgnoreCase(val, "true"); // 默认关闭 staging，需显式开启
    }

    /**
     * A blank or unparsable value gives 1 retry, that is two add attempts per locked file.
     */
    private int getWindowsLockRetryCount() {
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsLockRetryCount");
            if (!StringUtils.isNotBlank(val)) {
                return 1; // 默认重试 1 次
            }
            return Integer.parseInt(val);
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * A blank or unparsable value gives 300 ms between add attempts.
     */
    private long getWindowsLockRetryIntervalMs() {
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsLockRetryIntervalMs");
            if (!StringUtils.isNotBlank(val)) {
                return 300L; // 默认重试间隔 300ms
            }
            return Long.parseLong(val);
        } catch (Exception ignored) {
            return 300L;
        }
    }

    /**
     * Matches lock or permission wording in English or Chinese. An exception without a message is
     * never a lock error, so it aborts the fast walk.
     */
    private boolean isLockOrAccessError(Exception e) {
        String msg = e.getMessage();
        if (StringUtils.isBlank(msg)) {
            return false;
        }
        String lower = msg.toLowerCase();
        return lower.contains("in use")
                || lower.contains("being used")
                || lower.contains("cannot access")
                || lower.contains("access is denied")
                || msg.contains("被占用")
                || msg.contains("拒绝访问")
                || msg.contains("另一个程序正在使用此文件")
                || msg.contains("正在使用此文件")
                || msg.contains("进程无法访问");
    }

    /**
     * Restores the interrupt flag instead of throwing. Later sleeps on the same thread then end at
     * once and set the flag again.
     */
    private void sleepQuietly(long intervalMs) {
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 对源目录做一次 robocopy 预复制，用 /MT:16 提升吞吐，排除指定子目录。
     * 返回预复制目录路径，失败时返回 null。
     */
    private String performWindowsStagingCopy(String sourcePath, List<String> excludeFolders) {
        // If robocopy cannot be found, null is returned and the caller zips the original folder.
        if (!robocopyAvailable()) {
            LoggerUtil.writeInfoLog("Ecology Backup: robocopy 不可用，跳过 staging 旁路");
            return null;
        }
        File src = new File(sourcePath);
        if (!src.exists()) {
            return null;
        }
        String parent = src.getParent();
        if (StringUtils.isBlank(parent)) {
            // A path with no parent falls back to the source path itself as the place for the
            // staging folder.
            parent = src.getAbsolutePath(); // 兜底
        }
        // 避免服务名中包含路径分隔符或非法字符导致 mkdir 失败
        String sanitizedName = src.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so
        // "my app#1" becomes "my_app_1"; an empty name gives "root".
        if (StringUtils.isBlank(sanitizedName)) {
            sanitizedName = "root";
        }
        // staging 放在 sourcePath 旁路，排除尽量在 robocopy 阶段做
        String stagingDir = parent + File.separator + "ecology_backup_temp_" + taskId +
                "_" + sanitizedName + "_" + System.currentTimeMillis() + "_staging";
        // The name carries the ecology_backup_temp_ prefix, the taskId, the cleaned name and the
        // current millis, which keeps repeated calls apart.
        FileUtil.mkdir(stagingDir);

        List<String> existingExcludePaths = new ArrayList<>();
        if (CollUtil.isNotEmpty(excludeFolders)) {
            for (String entry : excludeFolders) {
                String normalized = normalizeExcludeEntry(entry);
                if (StringUtils.isBlank(normalized)) {
                    continue;
                }
                File excludedDir = new File(sourcePath, normalized);
                // Only exclusions that exist become /XD options, each passed as an absolute path.
                if (excludedDir.exists()) {
                    existingExcludePaths.add(excludedDir.getAbsolutePath());
                }
            }
        }
        String exclude = existingExcludePaths.stream()
                .map(path -> "/XD \"" + path + "\"")
                .collect(Collectors.joining(" "));

        // /MIR mirrors the tree, /ZB copies in restartable mode with backup-mode fallback, /R:1
        // /W:1 allow one retry after one second, and /MT:16 copies with 16 threads.
        String cmd = String.format("robocopy \"%s\" \"%s\" /MIR /ZB /R:1 /W:1 /MT:16 %s",
                sourcePath, stagingDir, exclude);
        long begin = System.currentTimeMillis();
        try {
            // robocopy exit codes below 8 report runs without copy failures, so 0 to 7 are
            // accepted. The command runs with the source folder as its working directory.
            CommandUtil.execSystemCommand(cmd, src.getAbsolutePath(),
                    new int[]{0, 1, 2, 3, 4, 5, 6, 7});
            long cost = System.currentTimeMillis() - begin;
            LoggerUtil.writeInfoLog("Ecology Backup: staging 预复制完成，耗时 " + cost + " ms -> " + stagingDir);
            return stagingDir;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，退出回退主路径");
            // The partial staging copy is deleted and null returned, so the caller zips the
            // original folder.
            FileUtil.del(stagingDir);
            return null;
        }
    }

    /**
     * Probes with "where robocopy" from the monitor root. Only exit code 0 is accepted, and any
     * exception counts as unavailable.
     */
    private boolean robocopyAvailable() {
        try {
            CommandUtil.execSystemCommand("where robocopy", ConfigPath.EMONITOR_ROOT_PATH, new int[]{0});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 记录备份进度
     */
    private void recordBackupProcess(String taskId, String fileName, String status, String processPercent) {
        // Called from several worker threads at once. Each call writes one row with taskId, file
        // name, status text and a percentage string such as "60", stamped with the current time as
        // endTime.
        String dateTimeStr = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        SystemBakupProcess bakupProcess = SystemBakupProcess.builder()
                .taskId(taskId)
                .fileName(fileName)
                .status(status)
                .process(processPercent)
                .endTime(dateTimeStr)
                .build();
        systemBakupProcessMapper.insertOrUpdateTable(bakupProcess);
        LoggerUtil.writeInfoLog("Ecology Backup: 记录备份进度 - 文件: " + fileName + ", 状态: " + status + ", 进度: " + processPercent + "%");
    }

    /**
     * Logs only if throttleMs has passed since the last logged time, and compareAndSet lets just
     * one of several racing callers log. Example: throttle 600,000 ms, last log at T; a call at
     * T+300,000 is dropped, and one at T+600,000 logs and moves the mark.
     */
    private void writeInfoLogThrottled(AtomicLong lastLogMs, long throttleMs, String message) {
        if (lastLogMs == null || throttleMs <= 0L || StringUtils.isBlank(message)) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastLogMs.get();
        if (now - last < throttleMs) {
            return;
        }
        if (lastLogMs.compareAndSet(last, now)) {
            LoggerUtil.writeInfoLog(message);
        }
    }

    /**
     * Called for a stale lock. It reads the lock as UTF-8 and runs the recovery sweep when a
     * taskId line is found, then deletes the file so a new lock can be created. The sweep cleans
     * by prefix, so the recovered id appears only in the log.
     */
    private void cleanupAbnormalState(File lockFile) {
        try {
            // 读取锁文件中的taskId信息
            String content = FileUtil.readUtf8String(lockFile);
            String abnormalTaskId = extractTaskIdFromLockFile(content);

            if (StringUtils.isNotBlank(abnormalTaskId)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 发现异常退出的taskId: " + abnormalTaskId + "，正在清理");

                // 清理相关临时文件
                cleanupTempFilesByTaskId(abnormalTaskId);
            }

            // 删除锁文件
            boolean deleted = lockFile.delete();
            LoggerUtil.writeInfoLog("Ecology Backup: 清理异常状态" + (deleted ? "成功" : "失败"));

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理异常状态失败");
            // 即使清理失败，也要强制删除锁文件
            try {
                // The lock file is deleted even when reading or cleanup failed.
                lockFile.delete();
            } catch (Exception deleteException) {
                LoggerUtil.writeErrorLog(deleteException, "Ecology Backup: 强制删除锁文件失败");
            }
        }
    }

    /**
     * 从锁文件内容中提取taskId
     */
    private String extractTaskIdFromLockFile(String content) {
        // Returns the rest of the first line that starts with "taskId=". Blank content, or no such
        // line, gives null. Lines are split on "\n" only.
        if (StringUtils.isBlank(content)) {
            return null;
        }

        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith("taskId=")) {
                return line.substring("taskId=".length());
            }
        }

        return null;
    }

    /**
     * Reloads the rule for the backup node and path, then runs the cross-machine prefix sweep in
     * the "异常恢复" scene under the 3-minute budget. targetTaskId is not passed on, and errors are
     * only logged.
     */
    private void cleanupTempFilesByTaskId(String targetTaskId) {
        try {
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (systemBakupRule == null) {
                return;
            }

            String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
            String backupMachineId = systemBakupRule.getMachineId();
            cleanupAllTempFilesAcrossMachines(backupMachineId, bakupPath, "异常恢复");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 根据taskId清理临时文件失败");
        }
    }

    /**
     * Walks a source tree once for the batch engine. It sorts readable, non-empty files into
     * small, medium and large lists by size, caches each file's entry name, and records skipped
     * files. The lists and the cache are filled in collectFiles and only read afterwards.
     */
    private static class OptimizedFileCollector {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes; a file of exactly this size is still small.
         */
        private static final long SMALL_FILE_SIZE = 10 * 1024 * 1024;  // 10MB定义为小文件
        /**
         * 104,857,600 bytes; a file of exactly this size is still medium.
         */
        private static final long LARGE_FILE_SIZE = 100 * 1024 * 1024; // 100MB定义为大文件

        /**
         * A small-file batch closes once it holds this many files or reaches BATCH_SIZE_BYTES,
         * whichever comes first.
         */
        private static final int BATCH_SIZE = 1000; // 批量处理文件数
        private static final long BATCH_SIZE_BYTES = 100 * 1024 * 1024; // 批量处理大小限制：100MB

        private final List<String> excludeFolders;
        private final List<File> smallFiles = new ArrayList<>();
        private final List<File> mediumFiles = new ArrayList<>();
        private final List<File> largeFiles = new ArrayList<>();
        private final List<String> skippedFiles = new ArrayList<>();
        private final AtomicLong totalSize = new AtomicLong(0);
        private final AtomicInteger totalCount = new AtomicInteger(0);

        /**
         * Maps absolute path to entry name. A path that was never cached returns null, and the
         * entry name is then left as the parameters already hold it.
         */
        private final Map<String, String> pathCache = new HashMap<>(); // 路径缓存，提升相对路径计算性能


        /**
         * A null exclusion list becomes an empty one, so nothing is excluded.
         */
        public OptimizedFileCollector(List<String> excludeFolders) {
            this.excludeFolders = excludeFolders != null ? excludeFolders : Collections.emptyList();
        }

        /**
         * 快速收集文件 - 一次遍历完成所有操作
         */
        public void collectFiles(File rootDir, String basePath) {
            if (!rootDir.exists() || !rootDir.canRead()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 根目录不存在或无法读取: " + rootDir.getAbsolutePath());
                return;
            }

            long startTime = System.currentTimeMillis();
            // The normalized basePath is the root for every exclusion test during the walk.
            Path rootPath = Paths.get(basePath).normalize();

            // 一次性遍历收集所有信息
            collectFilesRecursively(rootDir, basePath, rootPath);

            // 输出收集统计
            long collectTime = System.currentTimeMillis() - startTime;
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 文件收集完成 - 耗时: %dms, 总数: %d, 大小: %s",
                    collectTime, totalCount.get(),
                    FileUtils.byteCountToDisplaySize(totalSize.get())));

            // 详细分类统计
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 文件分类 - 小文件: %d, 中等文件: %d, 大文件: %d, 跳过: %d",
                    smallFiles.size(), mediumFiles.size(), largeFiles.size(), skippedFiles.size()));
        }

        private void collectFilesRecursively(File directory, String basePath, Path rootPath) {
            File[] files = directory.listFiles();
            if (files == null) return;

            for (File file : files) {

                // 排除逻辑：判断当前文件的路径是否在排除列表中
                if (EcologyBackupTask.isExcluded(file.toPath(), rootPath, excludeFolders)) {
                    // Exclusion is tested before recursing, so an excluded folder's subtree is
                    // never listed.
                    LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
                    continue;
                }

                if (file.isDirectory()) {
                    collectFilesRecursively(file, basePath, rootPath);
                } else {
                    processFile(file, basePath);
                }
            }
        }

        private void processFile(File file, String basePath) {
            // 快速验证
            if (!isValidFile(file)) {
                return;
            }

            // Only files that pass isValidFile count toward the totals.
            totalCount.incrementAndGet();
            long fileSize = file.length();
            totalSize.addAndGet(fileSize);


            // 预计算相对路径并缓存
            String relativePath = calculateRelativePath(basePath, file.getAbsolutePath());
            if (StringUtils.isNotBlank(relativePath)) {
                pathCache.put(file.getAbsolutePath(), relativePath);
            }

            // 按大小分类
            if (fileSize <= SMALL_FILE_SIZE) {
                // Example: 5 MB goes to small, 50 MB to medium and 150 MB to large.
                smallFiles.add(file);
            } else if (fileSize <= LARGE_FILE_SIZE) {
                mediumFiles.add(file);
            } else {
                largeFiles.add(file);
            }
        }

        /**
         * Same steps as getRelativePathSafely: strip the normalized base prefix and the leading
         * separator, use "/", or fall back to the file name.
         */
        private String calculateRelativePath(String basePath, String fullPath) {
            try {
                if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                    return "";
                }

                String normalizedBasePath = Paths.get(basePath).normalize().toString();
                String normalizedFullPath = Paths.get(fullPath).normalize().toString();

                if (normalizedFullPath.startsWith(normalizedBasePath)) {
                    String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                    if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                        relativePath = relativePath.substring(1);
                    }
                    return relativePath.replace("\\", "/");
                }

                return Paths.get(fullPath).getFileName().toString();
            } catch (Exception e) {
                return Paths.get(fullPath).getFileName().toString();
            }
        }

        /**
         * 获取预缓存的相对路径
         */
        public String getCachedRelativePath(String fullPath) {
            return pathCache.get(fullPath);
        }

        private boolean isValidFile(File file) {
            // Zero-length files are rejected as invalid, so empty files never enter an archive
            // built by this engine.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                skippedFiles.add(file.getAbsolutePath() + " (无效文件)");
                return false;
            }

            if (!file.canRead()) {
                skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
                return false;
            }

            // 快速检查常见的临时文件模式
            String fileName = file.getName().toLowerCase();
            // Compared in lower case: names ending .lock or .tmp, starting with ~, or containing
            // .tmp. are skipped as temporary.
            if (fileName.endsWith(".lock") || fileName.endsWith(".tmp") ||
                    fileName.startsWith("~") || fileName.contains(".tmp.")) {
                skippedFiles.add(file.getAbsolutePath() + " (临时文件)");
                return false;
            }

            return true;
        }

        // Getter方法
        public List<File> getSmallFiles() {
            return smallFiles;
        }

        public List<File> getMediumFiles() {
            return mediumFiles;
        }

        public List<File> getLargeFiles() {
            return largeFiles;
        }

        public List<String> getSkippedFiles() {
            return skippedFiles;
        }

        public long getTotalSize() {
            return totalSize.get();
        }

        public int getTotalCount() {
            return totalCount.get();
        }

        /**
         * 智能批量分组 - 基于文件大小和数量双重限制
         */
        public List<List<File>> getSmallFileBatches() {
            // A batch closes once it reaches 1000 files or 100 MB, including the file that crossed
            // the limit. Example: 1 MB files close a batch at 100 files, since 100 × 1,048,576 =
            // 104,857,600 bytes; 4 KB files close at 1000 files. Emitted batches are copies, so
            // clearing the working list leaves them intact.
            List<List<File>> batches = new ArrayList<>();
            List<File> currentBatch = new ArrayList<>();
            long currentBatchSize = 0;

            for (File file : smallFiles) {
                currentBatch.add(file);
                currentBatchSize += file.length();

                // 达到批量处理限制时，创建新批次
                if (currentBatch.size() >= BATCH_SIZE || currentBatchSize >= BATCH_SIZE_BYTES) {
                    batches.add(new ArrayList<>(currentBatch));
                    currentBatch.clear();
                    currentBatchSize = 0;
                }
            }

            // 添加剩余的文件
            if (!currentBatch.isEmpty()) {
                batches.add(currentBatch);
            }

            return batches;
        }
    }

    /**
     * Adds the collected files to one archive using a small thread pool. Every task holds zipLock
     * while it adds, so batches and medium files are written one after another. Large files are
     * added from the calling thread.
     */
    private static class BatchZipProcessor {
        /**
         * At most 4 threads, fewer on machines with fewer processors.
         */
        private static final int MAX_THREADS = Math.min(4, Runtime.getRuntime().availableProcessors());
        private static final int BUFFER_SIZE = 65536; // 64KB 缓冲区
        private static final long MEMORY_THRESHOLD = 200 * 1024 * 1024; // 200MB 内存阈值

        private final Object zipLock = new Object();
        private ExecutorService executor;
        /**
         * volatile because checkMemoryUsage may set it on one thread while batch workers read it
         * on others.
         */
        private volatile boolean memoryWarning = false;

        public BatchZipProcessor() {
            this.executor = Executors.newFixedThreadPool(MAX_THREADS);
        }

        /**
         * 执行优化的压缩操作
         */
        public void executeOptimizedCompression(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
            long startTime = System.currentTimeMillis();
            File sourceFile = new File(sourcePath);

            LoggerUtil.writeInfoLog("Ecology Backup: 开始高速压缩 - 源路径: " + sourcePath);

            try {
                // 1. 快速收集文件信息
                OptimizedFileCollector collector = new OptimizedFileCollector(excludeFolders);
                collector.collectFiles(sourceFile, sourcePath);

                // With no valid file the method returns without creating the archive.
                // compressFolder then finds no target and counts the attempt as failed.
                if (collector.getTotalCount() == 0) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 没有找到有效文件进行压缩");
                    return;
                }

                // 2. 内存使用检查
                checkMemoryUsage();

                // 3. 执行并行压缩
                executeParallelCompression(collector, targetPath, sourcePath);

                // 4. 输出性能统计
                long totalTime = System.currentTimeMillis() - startTime;
                long totalSize = collector.getTotalSize();
                // MB per second from bytes and elapsed milliseconds, the same formula as the fast
                // path.
                double speed = totalSize > 0 ? (totalSize / 1024.0 / 1024.0) / (totalTime / 1000.0) : 0;

                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 优化压缩完成 - 总耗时: %dms, 处理文件: %d, 平均速度: %.2f MB/s",
                                totalTime, collector.getTotalCount(), speed)
                );

                // 5. 记录统计信息
                if (!collector.getSkippedFiles().isEmpty()) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 跳过文件数量: " + collector.getSkippedFiles().size());
                    collector.getSkippedFiles().stream().limit(5)
                            .forEach(file -> LoggerUtil.writeInfoLog("跳过: " + file));
                }

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 优化压缩过程发生异常");
                // Every error becomes IOException; zipFolderWithZip4j answers it by deleting the
                // partial file and falling back to the legacy walk.
                throw new IOException("优化压缩失败: " + e.getMessage(), e);
            }
        }

        private void executeParallelCompression(OptimizedFileCollector collector, String targetPath, String basePath)
                throws IOException {

            // The archive is closed by try-with-resources after the large files are added and all
            // futures have been awaited.
            try (ZipFile zipFile = new ZipFile(targetPath)) {
                // 压缩参数优化
                ZipParameters zipParameters = createOptimizedZipParameters();

                List<Future<Boolean>> futures = new ArrayList<>();

                // 1. 处理批量小文件（并行）
                List<List<File>> smallBatches = collector.getSmallFileBatches();
                for (List<File> batch : smallBatches) {
                    // Tasks share zipFile and zipParameters. Each task holds zipLock for its whole
                    // batch, so batches are written one after another.
                    futures.add(executor.submit(() -> processBatchFiles(zipFile, batch, zipParameters, collector)));
                }

                // 2. 处理中等文件（并行）
                for (File mediumFile : collector.getMediumFiles()) {
                    futures.add(executor.submit(() -> processSingleFile(zipFile, mediumFile, zipParameters, collector)));
                }

                // 3. 处理大文件（顺序）
                for (File largeFile : collector.getLargeFiles()) {
                    // Large files are added in order on the calling thread after all tasks are
                    // submitted. An error here leaves the method before the futures are awaited.
                    synchronized (zipLock) {
                        processLargeFile(zipFile, largeFile, zipParameters, basePath);
                    }
                }

                // 4. 等待并行任务完成
                waitForCompletion(futures);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 并行压缩执行异常");
                throw new IOException("并行压缩失败: " + e.getMessage(), e);
            }
        }

        /**
         * 创建优化的压缩参数
         */
        private ZipParameters createOptimizedZipParameters() {
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);

            // FAST level trades compression ratio for speed.
            CompressionLevel compressionLevel = CompressionLevel.FAST; // 使用快速压缩级别
            zipParameters.setCompressionLevel(compressionLevel);

            return zipParameters;
        }

        /**
         * 处理批量小文件
         */
        private boolean processBatchFiles(ZipFile zipFile, List<File> files, ZipParameters zipParameters,
                                          OptimizedFileCollector collector) {
            try {
                synchronized (zipLock) {
                    for (File file : files) {
                        // Under high memory the batch pauses 100 ms after a gc hint and checks
                        // memory again, then continues whatever the result.
                        if (memoryWarning) {
                            LoggerUtil.writeInfoLog("Ecology Backup: 内存使用过高，暂停批量处理");
                            System.gc();
                            Thread.sleep(100);
                            checkMemoryUsage();
                        }

                        // 使用缓存的相对路径
                        String relativePath = collector.getCachedRelativePath(file.getAbsolutePath());
                        // Entry name from the cache. The shared parameters are updated under the
                        // lock just before each add.
                        if (StringUtils.isNotBlank(relativePath)) {
                            zipParameters.setFileNameInZip(relativePath);
                        }

                        zipFile.addFile(file, zipParameters);
                    }
                }
                return true;
            } catch (Exception e) {
                LoggerUtil.writeInfoLog("Ecology Backup: 批量处理文件失败: " + e.getMessage());
                // 根据错误类型决定是否可重试
                if (isRetryableError(e)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 错误可重试，标记为部分失败");
                    return false;
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 致命错误，该批次其余文件未加入备份，计为失败");
                    return false;
                }
            }
        }

        /**
         * 处理单个中等文件
         */
        private boolean processSingleFile(ZipFile zipFile, File file, ZipParameters zipParameters,
                                          OptimizedFileCollector collector) {
            try {
                synchronized (zipLock) {
                    String relativePath = collector.getCachedRelativePath(file.getAbsolutePath());
                    if (StringUtils.isNotBlank(relativePath)) {
                        zipParameters.setFileNameInZip(relativePath);
                    }
                    zipFile.addFile(file, zipParameters);
                }
                return true;
            } catch (Exception e) {
                LoggerUtil.writeInfoLog("Ecology Backup: 处理中等文件失败: " + file.getName() + " - " + e.getMessage());
                // Same rule as for batches: the file is missing from the backup, so any error counts as a failure.
                return false;
            }
        }

        /**
         * 处理大文件 - 顺序处理，避免内存溢出
         */
        private void processLargeFile(ZipFile zipFile, File file, ZipParameters zipParameters, String basePath)
                throws IOException {
            LoggerUtil.writeInfoLog("Ecology Backup: 开始处理大文件: " + file.getName() +
                    " (" + FileUtils.byteCountToDisplaySize(file.length()) + ")");

            try {
                String relativePath = getRelativePath(basePath, file.getAbsolutePath());
                if (StringUtils.isNotBlank(relativePath)) {
                    zipParameters.setFileNameInZip(relativePath);
                }

                // 大文件单独处理，减少内存占用
                zipFile.addFile(file, zipParameters);

                LoggerUtil.writeInfoLog("Ecology Backup: 大文件处理完成: " + file.getName());

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 大文件处理失败: " + file.getName());
                // Unlike batches and medium files, an error on a large file aborts the whole
                // engine run.
                throw new IOException("大文件处理失败: " + e.getMessage(), e);
            }
        }

        /**
         * 等待并行任务完成
         */
        private void waitForCompletion(List<Future<Boolean>> futures) throws IOException {
            // Waits on each future in order, and exceptions count as failures. Throws only when
            // failures outnumber successes: 3 successes and 4 failures throws, 4 and 4 does not.
            int successCount = 0;
            int failCount = 0;

            for (Future<Boolean> future : futures) {
                try {
                    if (future.get()) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } catch (Exception e) {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 并行任务执行异常: " + e.getMessage());
                }
            }

            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 并行任务完成 - 成功: %d, 失败: %d", successCount, failCount));

            if (failCount > successCount) {
                throw new IOException("并行压缩失败任务过多，成功: " + successCount + ", 失败: " + failCount);
            }
        }

        /**
         * 安全地计算相对路径
         */
        private String getRelativePath(String basePath, String fullPath) {
            // Same steps as getRelativePathSafely, used for large files that do not go through the
            // collector's cache.
            try {
                if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                    return "";
                }

                String normalizedBasePath = Paths.get(basePath).normalize().toString();
                String normalizedFullPath = Paths.get(fullPath).normalize().toString();

                if (normalizedFullPath.startsWith(normalizedBasePath)) {
                    String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                    if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                        relativePath = relativePath.substring(1);
                    }
                    return relativePath.replace("\\", "/");
                }

                return Paths.get(fullPath).getFileName().toString();
            } catch (Exception e) {
                return Paths.get(fullPath).getFileName().toString();
            }
        }

        /**
         * 内存使用检查
         */
        private void checkMemoryUsage() {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is total minus free, and the ratio is taken against maxMemory.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            long maxMemory = runtime.maxMemory();

            double memoryUsagePercent = (double) usedMemory / maxMemory * 100;

            // Above 80% sets the warning, below 60% clears it, and anything in between leaves it
            // unchanged. Example with a 1,000 MB maximum: 850 MB sets it, 700 MB keeps it, 500 MB
            // clears it.
            if (memoryUsagePercent > 80) {
                memoryWarning = true;
                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 内存使用率过高: %.1f%%, 已用: %s, 最大: %s",
                        memoryUsagePercent,
                        FileUtils.byteCountToDisplaySize(usedMemory),
                        FileUtils.byteCountToDisplaySize(maxMemory)));
            } else if (memoryUsagePercent < 60) {
                memoryWarning = false;
            }
        }

        /**
         * 错误可重试判断
         */
        private boolean isRetryableError(Exception e) {
            // Matches timeout, connection, network, temporarily, busy or locked in the lower-cased
            // message. An exception with a null message is not retryable.
            String message = e.getMessage();
            if (message == null) return false;

            String lowerMessage = message.toLowerCase();
            return lowerMessage.contains("timeout") ||
                    lowerMessage.contains("connection") ||
                    lowerMessage.contains("network") ||
                    lowerMessage.contains("temporarily") ||
                    lowerMessage.contains("busy") ||
                    lowerMessage.contains("locked");
        }

        /**
         * 关闭资源
         */
        public void shutdown() {
            // Stops new tasks and waits up to 30 seconds for running ones, then interrupts them.
            // An interrupt during the wait also forces shutdown and keeps the flag set.
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
