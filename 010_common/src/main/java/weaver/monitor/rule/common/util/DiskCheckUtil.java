/*
 * Measures the write speed of the disk that holds a given data path, stores it with a disk
 * hardware identifier in a JSON file kept per IP, and later rates that stored record against two
 * speed thresholds. performDiskCheck runs the test in this process when IPUtil.decideIp accepts
 * the IP, or posts the request to another server through HttpClient; both routes end in
 * saveResult. checkDiskCompliance and loadSavedResult read back the file that saveResult writes,
 * so a check must succeed once before compliance can be anything other than NO_RECORD.
 * executeScheduledCheckIfDue runs performDiskCheck once a pending schedule in SystemSetting falls
 * due.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.UtilShell;

/**
 * 磁盘性能检测核心工具类
 * 提供磁盘写入速度测试、硬件唯一性标识获取、整机磁盘配置校验等功能
 * 本地IP走进程内检测，远程IP通过HTTP转发到RobotServer执行检测
 */
public class DiskCheckUtil {

    /** Elasticsearch 磁盘写入速度最低要求 (MB/s) */
    public static final double DISK_SPEED_THRESHOLD_MBPS = 20.0;

    /** 测试临时文件名 */
    private static final String TEST_FILE_NAME = ".emonitor_disk_test.dd";

    /** 日期时间格式化器 */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 正则：匹配 dd 命令输出中的速度信息 */
    private static final Pattern DD_SPEED_PATTERN =
            Pattern.compile("([0-9]+\\.?[0-9]*)\\s+(MB|GB|KB|kB)/s");

    /** 正则：匹配 winsat 输出中的写入速度信息 */
    private static final Pattern WINSAT_WRITE_PATTERN =
            Pattern.compile("Write.*?(\\d+\\.?\\d*)\\s+MB/s");

    /**
     * 磁盘检测结果（静态内部类）
     * 包含写入速度、硬件标识、检测时间等信息
     */
    @Data
    public static class DiskCheckResult {
        /** 写入速度 (MB/s) */
        private double writeSpeedMBps;
        /** 磁盘硬件标识 */
        private String hardwareId;
        /** 检测时间戳 */
        private String timestamp;
        /** 测试的挂载点/盘符 */
        private String mountPoint;
        /** 操作系统类型: linux/windows */
        private String osType;
    }

    /**
     * 磁盘合规性检测状态枚举
     */
    public static enum ComplianceStatus {
        /** 完全达标（速度不低于告警阈值且硬件标识一致） */
        COMPLIANT,
        /** 速度低于告警阈值，合规告警 */
        WARN,
        /** 速度低于严重阈值，强烈建议检查或更换磁盘 */
        CRITICAL,
        /** 未检测过（无记录文件） */
        NO_RECORD,
        /** 记录文件存在但内容异常 */
        INVALID_RECORD,
        /** 硬件标识与记录不一致 */
        HARDWARE_CHANGED
    }

    /**
     * 磁盘合规性检测结果
     */
    @Data
    public static class DiskComplianceResult {
        /**
         * Every branch of checkDiskCompliance sets this before returning.
         */
        private ComplianceStatus status;
        /**
         * Only the CRITICAL and WARN branches set this; every other status leaves it null.
         */
        private String message;
        /** 保存的检测结果 */
        private DiskCheckResult savedResult;
    }

    /**
     * 执行磁盘性能检测
     * 本地IP直接执行dd/winsat命令，远程IP通过HTTP接口转发到RobotServer
     * 检测成功后自动将结果持久化到记录文件
     *
     * @param ip             目标服务器IP
     * @param esInstallPath  ES数据目录路径
     * @return 检测结果，检测失败返回 null
     */
    public static DiskCheckResult performDiskCheck(String ip, String esInstallPath) {
        // The same decideIp test picks the hardware-ID source in checkDiskCompliance, so a record
        // written by one route is later compared against an ID from the same route.
        if (IPUtil.decideIp(ip)) {
            // 本地IP走进程内检测
            return doLocalDiskCheck(ip, esInstallPath);
        } else {
            // 远程IP通过HTTP转发到RobotServer执行
            return doRemoteDiskCheck(ip, esInstallPath);
        }
    }

    /**
     * 校验整机磁盘配置合规性
     * 四级合规检测：
     * 1. 无检测记录 → NO_RECORD
     * 2. 记录文件存在但内容异常 → INVALID_RECORD
     * 3. 硬件标识不一致 → HARDWARE_CHANGED
     * 4. 三级阈值判定：
     *    - 速度 < 严重阈值 → CRITICAL（严重，建议换盘）
     *    - 速度 < 告警阈值 → WARN（告警，低于ES建议）
     *    - 其余 → COMPLIANT（达标）
     *
     * @param ip                    目标服务器IP
     * @param esInstallPath         ES数据目录路径
     * @param criticalThresholdMBps 严重低于ES要求的阈值(MB/s)
     * @param warnThresholdMBps     低于ES要求的阈值(MB/s)
     * @return 合规性检测结果
     */
    public static DiskComplianceResult checkDiskCompliance(String ip, String esInstallPath,
                                                            double criticalThresholdMBps,
                                                            double warnThresholdMBps) {
        // The record is keyed by IP alone, so a later check of a different data path on the same
        // server overwrites the same file.
        String filePath = DiskCheckConfig.getDiskCheckFilePath(ip);

        // 检查记录文件是否存在
        if (!FileUtil.exist(filePath)) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.NO_RECORD);
            return result;
        }

        // 读取记录文件
        String content = FileUtil.readUtf8String(filePath);
        // An empty or whitespace-only file counts as a corrupt record rather than a missing one.
        if (StrUtil.isBlank(content)) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.INVALID_RECORD);
            return result;
        }

        // 解析记录
        DiskCheckResult savedResult;
        try {
            savedResult = JSONUtil.toBean(content, DiskCheckResult.class);
        } catch (Exception e) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.INVALID_RECORD);
            return result;
        }
        // A record without a hardware ID cannot be compared, so it is treated as invalid. This
        // also covers a local check whose getHardwareIdByPath returned null before the result was
        // saved.
        if (savedResult == null || StrUtil.isBlank(savedResult.getHardwareId())) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.INVALID_RECORD);
            return result;
        }

        // 校验硬件标识一致性
        String currentHardwareId;
        // The current ID is fetched fresh on every call, locally through OSHI or from the remote
        // server, and it is never cached.
        if (IPUtil.decideIp(ip)) {
            currentHardwareId = getHardwareIdByPath(esInstallPath);
        } else {
            currentHardwareId = getRemoteDiskHardwareId(ip, esInstallPath);
        }

        // A null current ID also yields HARDWARE_CHANGED, and savedResult is attached so the
        // caller can still show the old numbers.
        if (currentHardwareId == null || !currentHardwareId.equals(savedResult.getHardwareId())) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.HARDWARE_CHANGED);
            result.setSavedResult(savedResult);
            return result;
        }

        // 校验写入速度：三级阈值判定
        double speed = savedResult.getWriteSpeedMBps();
        // The critical threshold is tested first, so it is expected to be the lower of the two.
        // With critical 10 and warn 20, a stored 8.0 gives CRITICAL, 15.0 gives WARN, and 20.0
        // gives COMPLIANT because both comparisons are strict.
        if (speed < criticalThresholdMBps) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.CRITICAL);
            result.setMessage(String.format(
                    "当前服务器磁盘写入速度 %.1fMB/s，严重低于 ES 要求的最低 %.0fMB/s，强烈建议检查或更换磁盘",
                    speed, criticalThresholdMBps));
            result.setSavedResult(savedResult);
            return result;
        }

        // %.1f prints the measured speed with one decimal, for example 15.0, and %.0f prints the
        // threshold rounded, for example 20.
        if (speed < warnThresholdMBps) {
            DiskComplianceResult result = new DiskComplianceResult();
            result.setStatus(ComplianceStatus.WARN);
            result.setMessage(String.format(
                    "当前服务器磁盘写入速度 %.1fMB/s，低于 ES 建议的 %.0fMB/s，可能影响 ES 运行性能",
                    speed, warnThresholdMBps));
            result.setSavedResult(savedResult);
            return result;
        }

        // This point is reached only when the IDs match and the speed is at least
        // warnThresholdMBps; no message is set.
        DiskComplianceResult result = new DiskComplianceResult();
        result.setStatus(ComplianceStatus.COMPLIANT);
        result.setSavedResult(savedResult);
        return result;
    }

    /**
     * 从文件加载磁盘检测结果
     *
     * @param ip 目标IP
     * @return 检测结果，不存在返回 null
     */
    public static DiskCheckResult loadSavedResult(String ip) {
        // This reads the same per-IP file as checkDiskCompliance but does not check the hardware
        // ID or the speed.
        String filePath = DiskCheckConfig.getDiskCheckFilePath(ip);
        if (!FileUtil.exist(filePath)) {
            return null;
        }
        String content = FileUtil.readUtf8String(filePath);
        if (StrUtil.isBlank(content)) {
            return null;
        }
        // A parse failure is printed and turned into null, so callers see the same value as for a
        // missing file.
        try {
            return JSONUtil.toBean(content, DiskCheckResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 定时任务检查并执行到期的磁盘复检计划
     * 从 SystemSetting 读取待执行的定时计划，到期则执行磁盘检测
     *
     * @param ip 本机IP
     */
    public static void executeScheduledCheckIfDue(String ip) {
        try {
            // The setting holds a JSON object with the fields status, time and path. A missing key
            // means no schedule exists for this IP.
            String scheduleJson = SystemSetting.getProperty("disk.check.schedule." + ip);
            if (scheduleJson == null) {
                return;
            }

            JSONObject scheduleObj = JSONUtil.parseObj(scheduleJson);
            String status = scheduleObj.getStr("status");
            // Only the value "pending" triggers a run. Setting status to "completed" below stops
            // later timer ticks from repeating the check.
            if (!"pending".equals(status)) {
                return;
            }

            String scheduledTime = scheduleObj.getStr("time");
            if (scheduledTime == null) {
                return;
            }

            // The time must match yyyy-MM-dd HH:mm:ss exactly. A malformed value throws and is
            // absorbed by the catch below, which leaves the schedule pending.
            LocalDateTime scheduled = LocalDateTime.parse(scheduledTime,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            // isAfter is strict, so the check runs on the first tick after the scheduled second,
            // not at that second.
            if (LocalDateTime.now().isAfter(scheduled)) {
                String path = scheduleObj.getStr("path");
                performDiskCheck(ip, path);
                // The status becomes completed after performDiskCheck returns, whatever result it
                // gave.
                scheduleObj.set("status", "completed");
                SystemSetting.setProperty("disk.check.schedule." + ip, scheduleObj.toString());
            }
        } catch (Exception e) {
            // Every failure in this method ends here, so a timer that calls it keeps running.
            e.printStackTrace();
        }
    }

    // ===== 私有方法 =====

    /**
     * 本地服务器磁盘检测
     */
    private static DiskCheckResult doLocalDiskCheck(String ip, String esInstallPath) {
        DiskCheckResult result = new DiskCheckResult();
        // The timestamp records when the test started, not when it finished.
        result.setTimestamp(LocalDateTime.now().format(DATE_TIME_FORMATTER));
        // Any OS other than Linux is labelled windows and takes the winsat branch.
        result.setOsType(SystemUtils.IS_OS_LINUX ? "linux" : "windows");

        double writeSpeedMBps;
        if (SystemUtils.IS_OS_LINUX) {
            // 通过OSHI获取挂载点
            String mountPoint = OshiUtil.findMountPoint(esInstallPath);
            if (StrUtil.isBlank(mountPoint)) {
                // When OSHI finds no mount point for the path, the test writes under /tmp instead.
                mountPoint = "/tmp";
            }
            result.setMountPoint(mountPoint);
            writeSpeedMBps = doLinuxDiskCheck(mountPoint);
        } else {
            // Windows: 解析盘符
            String mountPoint = parseWindowsDrive(esInstallPath);
            if (StrUtil.isBlank(mountPoint)) {
                // The default is drive C. The stored mount point gets ":\" appended, so a drive
                // letter of d is stored as d:\.
                mountPoint = "C";
            }
            result.setMountPoint(mountPoint + ":\\");
            writeSpeedMBps = doWindowsDiskCheck(mountPoint);
        }

        // Both test routines return -1.0 when they cannot read a speed; in that case nothing is
        // saved and the caller gets null.
        if (writeSpeedMBps < 0) {
            // 测试失败
            return null;
        }

        result.setWriteSpeedMBps(writeSpeedMBps);
        // The hardware ID is looked up from the original path, not from the mount point chosen
        // above.
        result.setHardwareId(getHardwareIdByPath(esInstallPath));

        // 持久化结果
        saveResult(ip, result);
        return result;
    }

    /**
     * 远程服务器磁盘检测（通过HTTP转发到RobotServer执行检测）
     */
    private static DiskCheckResult doRemoteDiskCheck(String ip, String esInstallPath) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("ip", ip);
        paramMap.put("esInstallPath", esInstallPath);

        // 发送POST请求到RobotServer，超时分别为30分钟和15秒
        String response = HttpClient.doPostSecurity("diskPerformanceCheck", "e-monitor-robot-server",
                ip, paramMap, 30 * 60 * 1000, 15 * 1000);
        if (StrUtil.isBlank(response)) {
            return null;
        }

        try {
            JSONObject json = JSONUtil.parseObj(response);
            Integer status = json.getInt("status");
            // Only status 1 counts as success. A null status is checked first so that the
            // comparison does not unbox null.
            if (status == null || status != 1) {
                return null;
            }

            JSONObject data = json.getJSONObject("data");
            if (data == null) {
                return null;
            }

            DiskCheckResult result = new DiskCheckResult();
            // If writeSpeedMBps is missing, getDouble returns null, unboxing it throws, and the
            // catch below returns null without saving.
            result.setWriteSpeedMBps(data.getDouble("writeSpeedMBps"));
            result.setHardwareId(data.getStr("hardwareId"));
            result.setTimestamp(data.getStr("timestamp"));
            result.setMountPoint(data.getStr("mountPoint"));
            result.setOsType(data.getStr("osType"));

            // 持久化结果
            saveResult(ip, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 远程获取磁盘硬件标识（通过HTTP转发）
     */
    private static String getRemoteDiskHardwareId(String ip, String esInstallPath) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // Unlike the disk check request, only the path is sent. The IP is used only to choose the
        // target server.
        paramMap.put("esInstallPath", esInstallPath);

        String response = HttpClient.doPostSecurity("getDiskHardwareId",
                "e-monitor-robot-server", ip, paramMap, 15 * 1000, 15 * 1000);
        if (StrUtil.isBlank(response)) {
            return null;
        }

        try {
            JSONObject json = JSONUtil.parseObj(response);
            Integer status = json.getInt("status");
            if (status == null || status != 1) {
                return null;
            }
            // data is a plain string holding the remote hardware ID, not an object.
            return json.getStr("data");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linux 磁盘性能检测：使用 dd 命令测试写入速度
     * 16k块、写入64000次、oflag=dsync 同步写入
     */
    private static double doLinuxDiskCheck(String mountPoint) {
        // The test file sits directly under the mount point, so the write goes to the disk being
        // measured.
        String testFile = mountPoint + "/" + TEST_FILE_NAME;
        // The dd run writes 16,384 × 64,000 = 1,048,576,000 bytes of zeros. With oflag=dsync each
        // 16k block is written synchronously, so the result reflects small synced writes rather
        // than cached throughput.
        String cmd = String.format(
                "dd bs=16k count=64000 if=/dev/zero of=%s oflag=dsync",
                testFile);

        String output = UtilShell.getInstance().doLinuxShell_java(cmd, "diskCheck");
        double speed = parseDdOutput(output);

        // 清理测试文件
        FileUtil.del(testFile);
        return speed;
    }

    /**
     * Windows 磁盘性能检测：使用 winsat 测试磁盘写入速度
     */
    private static double doWindowsDiskCheck(String drive) {
        // The -ran -write flags request a random-write test on the given drive letter, and -v
        // makes winsat print the per-test lines that parseWinsatOutput scans.
        String cmd = String.format("winsat disk -drive %s -ran -write -v", drive);
        String output = UtilShell.getInstance().doWindowsBatHasResponse(cmd, 300000L, "diskCheck");
        return parseWinsatOutput(output);
    }

    /**
     * 解析 dd 命令输出，提取写入速度（单位 MB/s）
     * dd 输出会话示例：
     *   268435456 bytes (268 MB, 256 MiB) copied, 0.5 s, 536 MB/s
     */
    private static double parseDdOutput(String output) {
        if (StrUtil.isBlank(output)) {
            return -1.0;
        }

        // 取所有速度值中的最大值（dd 可能输出多次）
        Matcher matcher = DD_SPEED_PATTERN.matcher(output);
        // The value starts at -1.0, so output with no speed token reports failure.
        double speedMBps = -1.0;

        // In the sample line, "0.5 s," and "268 MB," do not match because the pattern needs /s
        // after the unit; only "536 MB/s" matches, giving 536.0.
        while (matcher.find()) {
            double value = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);
            switch (unit) {
                case "GB":
                    // Units are scaled by 1024: 1.2 GB/s becomes 1228.8 and 512 KB/s becomes 0.5.
                    value *= 1024;
                    break;
                case "KB":
                case "kB":
                    value /= 1024;
                    break;
                case "MB":
                default:
                    // MB 已经是目标单位
                    break;
            }
            if (value > speedMBps) {
                speedMBps = value;
            }
        }
        return speedMBps;
    }

    /**
     * 解析 winsat 输出，提取写入速度（单位 MB/s）
     * winsat 输出示例：
     *   > Disk  Sequential 64.0 Read 70.65 MB/s 1.9
     *   > Disk  Random 16.0 Write 0.49 MB/s 0.0
     */
    private static double parseWinsatOutput(String output) {
        if (StrUtil.isBlank(output)) {
            return -1.0;
        }

        // The lazy .*? stops at the first number followed by MB/s after "Write". In the sample,
        // the Random Write line gives 0.49 and the Read line is skipped.
        Matcher matcher = WINSAT_WRITE_PATTERN.matcher(output);
        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }
        // Output without any Write line reports failure in the same way as empty output.
        return -1.0;
    }

    /**
     * 解析Windows路径的盘符
     */
    private static String parseWindowsDrive(String path) {
        if (StrUtil.isBlank(path)) {
            return null;
        }
        // For D:\es\data the root is D:\. Removing the trailing backslash leaves D:, and the first
        // character is returned in lower case as d.
        Path p = Paths.get(path);
        Path root = p.getRoot();
        // A relative path has no root, so the caller falls back to drive C.
        if (root == null) {
            return null;
        }
        String rootStr = root.toString();
        if (rootStr.length() >= 1 && rootStr.charAt(rootStr.length() - 1) == '\\') {
            rootStr = rootStr.substring(0, rootStr.length() - 1);
        }
        if (rootStr.length() >= 1) {
            return String.valueOf(rootStr.charAt(0)).toLowerCase();
        }
        return null;
    }

    /**
     * 获取指定路径对应的磁盘硬件唯一标识
     * 优先取磁盘 Serial，取不到则组合 名称+型号+容量
     */
    private static String getHardwareIdByPath(String path) {
        try {
            String mountPoint = OshiUtil.findMountPoint(path);
            if (StrUtil.isBlank(mountPoint)) {
                // If no mount point is found, the root filesystem is used for the lookup.
                mountPoint = "/";
            }

            SystemInfo systemInfo = new SystemInfo();
            OperatingSystem os = systemInfo.getOperatingSystem();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();
            String deviceName = null;

            List<OSFileStore> fileStores = os.getFileSystem().getFileStores();
            for (OSFileStore fs : fileStores) {
                // The match is an exact string comparison against each file store's mount path,
                // and the first match wins.
                if (mountPoint.equals(fs.getMount())) {
                    deviceName = fs.getName();
                    break;
                }
            }

            if (StrUtil.isBlank(deviceName)) {
                return null;
            }

            // 提取基础设备名: /dev/sda1 -> /dev/sda
            String baseDevice = deviceName;
            if (SystemUtils.IS_OS_LINUX && deviceName.startsWith("/dev/")) {
                // Only trailing digits are removed, turning the partition /dev/sda1 into the
                // whole-disk name /dev/sda so it can match an OSHI disk store.
                baseDevice = deviceName.replaceAll("\\d+$", "");
            }

            List<HWDiskStore> diskStores = hardware.getDiskStores();
            for (HWDiskStore disk : diskStores) {
                String diskName = disk.getName();
                // Matching is tried both ways by equality and by containment, and the first disk
                // store that satisfies any of the four tests is used.
                if (diskName.equals(deviceName) || diskName.equals(baseDevice) ||
                        deviceName.contains(diskName) || diskName.contains(baseDevice)) {
                    return buildHardwareId(disk);
                }
            }

            // 兜底：取第一个磁盘
            if (!diskStores.isEmpty()) {
                // When no store matches, the first disk OSHI reports is used, so the ID stays
                // non-null on a machine with at least one disk.
                return buildHardwareId(diskStores.get(0));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 构建硬件唯一标识
     * 优先取Serial，为空、为 "unknown" 或为10位以上的全0/1串时组合 名称+型号+容量
     */
    private static String buildHardwareId(HWDiskStore disk) {
        String rawSerial = disk.getSerial();
        String serial = rawSerial == null ? "" : rawSerial.trim();
        // A serial is kept unless it is blank, "unknown" in any case, or made only of the
        // characters 0 and 1 with a length of at least 10. A shorter 0/1 serial is still accepted.
        if (StrUtil.isNotBlank(serial) && !"unknown".equalsIgnoreCase(serial)
                && !(serial.matches("^[01]+$") && serial.length() >= 10)) {
            return serial;
        }
        // 取不到或为垃圾值，组合三个维度
        return disk.getName() + "_" + disk.getModel() + "_" + disk.getSize();
    }

    /**
     * 持久化检测结果到 JSON 文件
     */
    private static void saveResult(String ip, DiskCheckResult result) {
        // A null result or IP writes nothing, which leaves any earlier record in place.
        if (result == null || ip == null) {
            return;
        }
        String filePath = DiskCheckConfig.getDiskCheckFilePath(ip);
        String json = JSONUtil.toJsonStr(result);
        // The whole file is overwritten with the bean's properties, which are the same field names
        // that JSONUtil.toBean reads back in checkDiskCompliance and loadSavedResult.
        FileUtil.writeUtf8String(json, filePath);
    }
}
