package weaver.monitor.robot.server.action;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import weaver.monitor.robot.core.helper.HelperRobot;

/**
 * robot 所在主机的环境检查：系统、JDK、运行用户、CPU、内存、robot 目录所在磁盘剩余空间，
 * 以及升级、备份、迁移要用到的命令是否存在
 */
public class EnvCheckService {

    /** Linux 下依赖的命令 */
    private static final String[] LINUX_COMMANDS = {"tar", "zip", "unzip", "lsof", "sh"};

    public Map<String, Object> check() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("osName", System.getProperty("os.name"));
        result.put("osVersion", System.getProperty("os.version"));
        result.put("osArch", System.getProperty("os.arch"));
        result.put("javaVersion", System.getProperty("java.version"));
        result.put("javaHome", System.getProperty("java.home"));
        result.put("user", System.getProperty("user.name"));
        SystemInfo systemInfo = new SystemInfo();
        result.put("cpuCount", systemInfo.getHardware().getProcessor().getLogicalProcessorCount());
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        result.put("memTotalMB", memory.getTotal() / (1024 * 1024));
        result.put("memFreeMB", memory.getAvailable() / (1024 * 1024));
        File robotRoot = new File(HelperRobot.getInstance().getRobotRootPath());
        result.put("robotRoot", robotRoot.getAbsolutePath());
        result.put("robotRootFreeMB", robotRoot.getUsableSpace() / (1024 * 1024));
        result.put("robotRootWritable", robotRoot.canWrite());
        if (!SystemUtils.IS_OS_WINDOWS) {
            Map<String, Boolean> commands = new LinkedHashMap<>();
            for (String command : LINUX_COMMANDS) {
                commands.put(command, onPath(command));
            }
            result.put("commands", commands);
        }
        return result;
    }

    private static boolean onPath(String command) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, command);
            if (file.isFile() && file.canExecute()) {
                return true;
            }
        }
        return false;
    }
}
