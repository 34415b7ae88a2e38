package weaver.monitor.robot.server.action;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.core.util.StrUtil;
import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.NetworkIF;
import oshi.software.os.InternetProtocolStats;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OSSession;
import oshi.software.os.OperatingSystem;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 服务器插件的主机操作：CPU/内存/IO/登录用户/端口/线程/网络/负载/时间/磁盘指标，
 * 配置项读取与修改，日志清理，磁盘写入性能检测。
 * 指标类方法直接作为接口返回值，格式为 {status, msg, data}。
 */
public class ActionServer {

    private static final Logger logger = LogManager.getLogger(ActionServer.class.getName());

    private static final ActionServer instance = new ActionServer();

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 磁盘检测写入的测试文件名，与监控端 DiskCheckUtil 一致 */
    private static final String TEST_FILE_NAME = ".emonitor_disk_test.dd";

    /** dd 输出中的速度，如 "536 MB/s" */
    private static final Pattern DD_SPEED_PATTERN = Pattern.compile("([0-9]+\\.?[0-9]*)\\s+(MB|GB|KB|kB)/s");

    /** winsat 输出中的写入速度 */
    private static final Pattern WINSAT_WRITE_PATTERN = Pattern.compile("Write.*?(\\d+\\.?\\d*)\\s+MB/s");

    private final SystemInfo systemInfo = new SystemInfo();

    /** NettyShutdown 时标记：robot 主动断开 netty，随后进程退出 */
    private volatile boolean nettyOff = false;

    private ActionServer() {
    }

    public static ActionServer getInstance() {
        return instance;
    }

    public Map<String, Object> getCpu() {
        CentralProcessor processor = systemInfo.getHardware().getProcessor();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", processor.getProcessorIdentifier().getName());
        data.put("physicalCount", processor.getPhysicalProcessorCount());
        data.put("logicalCount", processor.getLogicalProcessorCount());
        double load = processor.getSystemCpuLoad(500);
        data.put("usage", round(load * 100));
        return buildResult(1, "", data);
    }

    public Map<String, Object> getMem() {
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        long total = memory.getTotal();
        long available = memory.getAvailable();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", total / (1024 * 1024));
        data.put("free", available / (1024 * 1024));
        data.put("used", (total - available) / (1024 * 1024));
        data.put("usage", total == 0 ? 0 : round((total - available) * 100.0 / total));
        data.put("swapTotal", memory.getVirtualMemory().getSwapTotal() / (1024 * 1024));
        data.put("swapUsed", memory.getVirtualMemory().getSwapUsed() / (1024 * 1024));
        return buildResult(1, "", data);
    }

    public Map<String, Object> getIOInfo() {
        List<Map<String, Object>> disks = new ArrayList<>();
        for (HWDiskStore disk : systemInfo.getHardware().getDiskStores()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", disk.getName());
            item.put("model", disk.getModel());
            item.put("reads", disk.getReads());
            item.put("writes", disk.getWrites());
            item.put("readBytes", disk.getReadBytes());
            item.put("writeBytes", disk.getWriteBytes());
            item.put("transferTime", disk.getTransferTime());
            disks.add(item);
        }
        return buildResult(1, "", disks);
    }

    public Map<String, Object> getLoginUsers() {
        List<Map<String, Object>> users = new ArrayList<>();
        for (OSSession session : systemInfo.getOperatingSystem().getSessions()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("user", session.getUserName());
            item.put("terminal", session.getTerminalDevice());
            item.put("host", session.getHost());
            item.put("loginTime", session.getLoginTime());
            users.add(item);
        }
        return buildResult(1, "", users);
    }

    /**
     * 处于监听状态的本机端口
     */
    public Map<String, Object> getUsePorts() {
        List<Map<String, Object>> ports = new ArrayList<>();
        for (InternetProtocolStats.IPConnection connection : systemInfo.getOperatingSystem().getInternetProtocolStats().getConnections()) {
            if (connection.getState() != InternetProtocolStats.TcpState.LISTEN) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("type", connection.getType());
            item.put("port", connection.getLocalPort());
            item.put("pid", connection.getowningProcessId());
            ports.add(item);
        }
        return buildResult(1, "", ports);
    }

    public Map<String, Object> getThreads() {
        OperatingSystem os = systemInfo.getOperatingSystem();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("threadCount", os.getThreadCount());
        data.put("processCount", os.getProcessCount());
        return buildResult(1, "", data);
    }

    public Map<String, Object> getNetInfo() {
        List<Map<String, Object>> nets = new ArrayList<>();
        for (NetworkIF net : systemInfo.getHardware().getNetworkIFs()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", net.getName());
            item.put("mac", net.getMacaddr());
            item.put("ipv4", Arrays.asList(net.getIPv4addr()));
            item.put("bytesRecv", net.getBytesRecv());
            item.put("bytesSent", net.getBytesSent());
            item.put("speed", net.getSpeed());
            nets.add(item);
        }
        return buildResult(1, "", nets);
    }

    public Map<String, Object> getLoadAvg() {
        double[] load = systemInfo.getHardware().getProcessor().getSystemLoadAverage(3);
        Map<String, Object> data = new LinkedHashMap<>();
        // Windows 没有负载均值，oshi 返回负数
        data.put("load1", round(load[0]));
        data.put("load5", round(load[1]));
        data.put("load15", round(load[2]));
        return buildResult(1, "", data);
    }

    public Map<String, Object> getTime() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("time", LocalDateTime.now().format(DATE_TIME_FORMATTER));
        data.put("timestamp", System.currentTimeMillis());
        data.put("timeZone", ZoneId.systemDefault().getId());
        data.put("uptime", systemInfo.getOperatingSystem().getSystemUptime());
        return buildResult(1, "", data);
    }

    public Map<String, Object> getDiskSpace() {
        List<Map<String, Object>> stores = new ArrayList<>();
        for (OSFileStore store : systemInfo.getOperatingSystem().getFileSystem().getFileStores()) {
            stores.add(storeInfo(store.getMount(), store.getName(), store.getTotalSpace(), store.getUsableSpace()));
        }
        return buildResult(1, "", stores);
    }

    /**
     * 路径所在分区的容量，单位字节
     */
    public Map<String, Object> getDiskCapacity(String path) throws IOException {
        java.nio.file.FileStore store = Files.getFileStore(Paths.get(path));
        return storeInfo(path, store.name(), store.getTotalSpace(), store.getUsableSpace());
    }

    private Map<String, Object> storeInfo(String mount, String name, long total, long free) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("mount", mount);
        item.put("name", name);
        item.put("total", total);
        item.put("free", free);
        item.put("used", total - free);
        item.put("usage", total == 0 ? 0 : round((total - free) * 100.0 / total));
        return item;
    }

    public List<Map<String, Object>> getProcessMemTop10() {
        return processTop10(OperatingSystem.ProcessSorting.RSS_DESC);
    }

    public List<Map<String, Object>> getProcessCpuTop10() {
        return processTop10(OperatingSystem.ProcessSorting.CPU_DESC);
    }

    private List<Map<String, Object>> processTop10(java.util.Comparator<OSProcess> sorting) {
        List<Map<String, Object>> list = new ArrayList<>();
        long totalMem = systemInfo.getHardware().getMemory().getTotal();
        for (OSProcess process : systemInfo.getOperatingSystem().getProcesses(null, sorting, 10)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("pid", process.getProcessID());
            item.put("name", process.getName());
            item.put("user", process.getUser());
            item.put("rss", process.getResidentSetSize());
            item.put("memUsage", totalMem == 0 ? 0 : round(process.getResidentSetSize() * 100.0 / totalMem));
            item.put("cpuUsage", round(process.getProcessCpuLoadCumulative() * 100));
            item.put("commandLine", process.getCommandLine());
            list.add(item);
        }
        return list;
    }

    /**
     * 清理日志：删除 logPath 下文件名包含 fileName 的文件。
     * timeDiff 为保留天数，只删最后修改时间早于该天数的文件；warringClear 为 "true"（磁盘告警清理）时不看保留天数。
     *
     * @return 被删除的文件路径
     */
    public List<String> doClear(Long timeDiff, String fileName, String logPath, String serverName, String warringClear) {
        List<String> deleted = new ArrayList<>();
        if (StrUtil.isBlank(logPath)) {
            return deleted;
        }
        File dir = new File(logPath);
        File[] files = dir.listFiles();
        if (files == null) {
            logger.info("clearLog {} 日志目录不存在:{}", serverName, logPath);
            return deleted;
        }
        boolean force = "true".equals(warringClear);
        long deadline = System.currentTimeMillis() - (timeDiff == null ? 0 : timeDiff) * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (!file.isFile() || (StrUtil.isNotEmpty(fileName) && !file.getName().contains(fileName))) {
                continue;
            }
            if (!force && file.lastModified() >= deadline) {
                continue;
            }
            if (file.delete()) {
                deleted.add(file.getAbsolutePath());
            }
        }
        logger.info("clearLog {} 删除日志{}个:{}", serverName, deleted.size(), logPath);
        return deleted;
    }

    /**
     * 读取配置值。fileType 1 为 properties 文件(configMatch 为键)，其它为文本文件(取第一行包含 configMatch 的行中其后的内容)。
     * 再依次按 configMatchReplace(原文->替换) 替换，按 configMatchSplit(分隔符->下标) 截取。
     */
    public String getConfigValue(String configMatch, Map<String, String> configMatchReplace, Map<String, String> configMatchSplit,
                                 String filePath, int fileType) {
        String value = rawConfigValue(configMatch, filePath, fileType);
        if (value == null) {
            return null;
        }
        if (configMatchReplace != null) {
            for (Map.Entry<String, String> entry : configMatchReplace.entrySet()) {
                value = value.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        if (configMatchSplit != null) {
            for (Map.Entry<String, String> entry : configMatchSplit.entrySet()) {
                String[] parts = value.split(Pattern.quote(entry.getKey()));
                int index = Integer.parseInt(entry.getValue().trim());
                value = index < parts.length ? parts[index] : "";
            }
        }
        return value.trim();
    }

    /**
     * 修改配置值：把配置项当前的值(按 getConfigValue 的规则取得)换成 value 写回文件；
     * configVerify 不为空时写后重新读取，读到的值须等于 configVerify。
     */
    public boolean modifyConfig(String value, String configMatch, Map<String, String> configMatchReplace,
                                Map<String, String> configMatchSplit, String filePath, int fileType, String configVerify) {
        try {
            File file = new File(filePath);
            if (!file.isFile() || StrUtil.isEmpty(configMatch)) {
                return false;
            }
            String oldValue = getConfigValue(configMatch, configMatchReplace, configMatchSplit, filePath, fileType);
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            boolean changed = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (fileType == 1) {
                    String trimmed = line.trim();
                    if (!trimmed.startsWith("#") && trimmed.matches(Pattern.quote(configMatch) + "\\s*[=:].*")) {
                        lines.set(i, configMatch + "=" + value);
                        changed = true;
                        break;
                    }
                } else if (line.contains(configMatch)) {
                    int start = line.indexOf(configMatch) + configMatch.length();
                    String rest = line.substring(start);
                    if (StrUtil.isNotEmpty(oldValue) && rest.contains(oldValue)) {
                        rest = rest.replaceFirst(Pattern.quote(oldValue), Matcher.quoteReplacement(value));
                    } else {
                        rest = value;
                    }
                    lines.set(i, line.substring(0, start) + rest);
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                return false;
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            if (StrUtil.isNotEmpty(configVerify)) {
                return configVerify.equals(getConfigValue(configMatch, configMatchReplace, configMatchSplit, filePath, fileType));
            }
            return true;
        } catch (Exception e) {
            logger.error("modifyConfig error:" + filePath, e);
            return false;
        }
    }

    private String rawConfigValue(String configMatch, String filePath, int fileType) {
        if (StrUtil.isEmpty(configMatch) || StrUtil.isEmpty(filePath) || !new File(filePath).isFile()) {
            return null;
        }
        try {
            if (fileType == 1) {
                Properties properties = new Properties();
                try (java.io.Reader reader = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                return properties.getProperty(configMatch);
            }
            for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
                int index = line.indexOf(configMatch);
                if (index >= 0) {
                    return line.substring(index + configMatch.length());
                }
            }
        } catch (IOException e) {
            logger.error("getConfigValue error:" + filePath, e);
        }
        return null;
    }

    /**
     * 收集 robot lib 目录下 jar 包信息(名称、大小、修改时间)
     */
    public List<Map<String, Object>> collectLocalData() {
        List<Map<String, Object>> jars = new ArrayList<>();
        File[] files = new File(HelperRobot.getInstance().getRobotRootPath(), "lib").listFiles();
        if (files == null) {
            return jars;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".jar")) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", file.getName());
            item.put("size", file.length());
            item.put("lastModified", file.lastModified());
            jars.add(item);
        }
        return jars;
    }

    /**
     * 磁盘写入性能检测(监控端 DiskCheckUtil 的远程执行端)。ip 与 esInstallPath 为监控端加密后的值。
     * Linux 用 dd(oflag=dsync) 测试，块数取 robot 配置 diskCheck.ddCount(默认 64000，即约 1GB)；Windows 用 winsat。
     */
    public Map<String, Object> diskPerformanceCheck(String ip, String esInstallPath) {
        try {
            esInstallPath = AESCoder.decrypt(esInstallPath, getSalt());
        } catch (Exception e) {
            logger.error("diskPerformanceCheck 参数解密失败", e);
            return buildResult(0, "参数解密失败", null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("timestamp", LocalDateTime.now().format(DATE_TIME_FORMATTER));
        data.put("osType", SystemUtils.IS_OS_LINUX ? "linux" : "windows");
        double speed;
        if (SystemUtils.IS_OS_LINUX) {
            String mountPoint = findMountPoint(esInstallPath);
            if (StrUtil.isBlank(mountPoint)) {
                mountPoint = "/tmp";
            }
            data.put("mountPoint", mountPoint);
            String testFile = mountPoint + "/" + TEST_FILE_NAME;
            String count = StrUtil.blankToDefault((String) UtilProperties.getInstance().get("diskCheck.ddCount"), "64000");
            String output = runCommand(Arrays.asList("dd", "bs=16k", "count=" + count, "if=/dev/zero", "of=" + testFile, "oflag=dsync"), 30 * 60);
            new File(testFile).delete();
            speed = parseDdOutput(output);
        } else {
            String drive = parseWindowsDrive(esInstallPath);
            if (StrUtil.isBlank(drive)) {
                drive = "C";
            }
            data.put("mountPoint", drive + ":\\");
            String output = runCommand(Arrays.asList("winsat", "disk", "-drive", drive, "-ran", "-write", "-v"), 30 * 60);
            speed = parseWinsatOutput(output);
        }
        if (speed < 0) {
            return buildResult(0, "磁盘性能检测失败", null);
        }
        data.put("writeSpeedMBps", speed);
        data.put("hardwareId", getHardwareIdByPath(esInstallPath));
        return buildResult(1, "", data);
    }

    /**
     * 路径所在磁盘的硬件标识，data 为字符串
     */
    public Map<String, Object> queryDiskHardwareId(String esInstallPath) {
        try {
            esInstallPath = AESCoder.decrypt(esInstallPath, getSalt());
        } catch (Exception e) {
            logger.error("getDiskHardwareId 参数解密失败", e);
            return buildResult(0, "参数解密失败", null);
        }
        String hardwareId = getHardwareIdByPath(esInstallPath);
        return hardwareId == null ? buildResult(0, "未找到磁盘硬件标识", null) : buildResult(1, "", hardwareId);
    }

    public void nettyMarkOff() {
        nettyOff = true;
        logger.info("netty 已标记为主动下线");
    }

    static double parseDdOutput(String output) {
        if (StrUtil.isBlank(output)) {
            return -1.0;
        }
        Matcher matcher = DD_SPEED_PATTERN.matcher(output);
        double speed = -1.0;
        while (matcher.find()) {
            double value = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);
            if ("GB".equals(unit)) {
                value *= 1024;
            } else if (!"MB".equals(unit)) {
                value /= 1024;
            }
            speed = Math.max(speed, value);
        }
        return speed;
    }

    static double parseWinsatOutput(String output) {
        if (StrUtil.isBlank(output)) {
            return -1.0;
        }
        Matcher matcher = WINSAT_WRITE_PATTERN.matcher(output);
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : -1.0;
    }

    private static String parseWindowsDrive(String path) {
        if (StrUtil.isBlank(path) || path.length() < 2 || path.charAt(1) != ':') {
            return null;
        }
        return String.valueOf(path.charAt(0)).toLowerCase();
    }

    /**
     * 路径所在挂载点：取 mount 为路径前缀的最长者
     */
    private String findMountPoint(String path) {
        if (StrUtil.isBlank(path)) {
            return null;
        }
        String best = null;
        String target = Paths.get(path).toAbsolutePath().normalize().toString();
        for (OSFileStore store : systemInfo.getOperatingSystem().getFileSystem().getFileStores()) {
            String mount = store.getMount();
            if (mount == null) {
                continue;
            }
            boolean under = target.equals(mount) || target.startsWith(mount.endsWith("/") ? mount : mount + "/");
            if (under && (best == null || mount.length() > best.length())) {
                best = mount;
            }
        }
        return best;
    }

    /**
     * 磁盘硬件标识：优先取磁盘序列号，取不到或为无效值时组合 名称_型号_容量
     */
    private String getHardwareIdByPath(String path) {
        try {
            String mountPoint = StrUtil.blankToDefault(findMountPoint(path), "/");
            String deviceName = null;
            for (OSFileStore store : systemInfo.getOperatingSystem().getFileSystem().getFileStores()) {
                if (mountPoint.equals(store.getMount())) {
                    deviceName = store.getName();
                    break;
                }
            }
            List<HWDiskStore> disks = systemInfo.getHardware().getDiskStores();
            if (deviceName != null) {
                String baseDevice = SystemUtils.IS_OS_LINUX && deviceName.startsWith("/dev/") ? deviceName.replaceAll("\\d+$", "") : deviceName;
                for (HWDiskStore disk : disks) {
                    String diskName = disk.getName();
                    if (diskName.equals(deviceName) || diskName.equals(baseDevice) || deviceName.contains(diskName) || diskName.contains(baseDevice)) {
                        return buildHardwareId(disk);
                    }
                }
            }
            return disks.isEmpty() ? null : buildHardwareId(disks.get(0));
        } catch (Exception e) {
            logger.error("获取磁盘硬件标识失败", e);
            return null;
        }
    }

    private static String buildHardwareId(HWDiskStore disk) {
        String serial = disk.getSerial() == null ? "" : disk.getSerial().trim();
        if (StrUtil.isNotBlank(serial) && !"unknown".equalsIgnoreCase(serial) && !(serial.matches("^[01]+$") && serial.length() >= 10)) {
            return serial;
        }
        return disk.getName() + "_" + disk.getModel() + "_" + disk.getSize();
    }

    private static String runCommand(List<String> command, long timeoutSeconds) {
        try {
            CommandUtil.DirectCommandResult result = CommandUtil.execDirectCommandWithResult(command, null, null, timeoutSeconds);
            return result.getOutputText();
        } catch (Exception e) {
            logger.error("执行命令失败:" + command, e);
            return null;
        }
    }

    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
