package weaver.monitor.robot.server.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

/**
 * robot 侧的本机操作，即监控端 weaver.monitor.rule.common.util.LinuxOP 中“主控机本地执行”的分支。
 */
public class LinuxOP {

    private static final Logger logger = LogManager.getLogger(LinuxOP.class.getName());

    /**
     * 本机可用内存(MB)：OSHI 的 available 字节数整除 1MiB，与监控端 getMachineFreeMem() 相同
     */
    public static Long getMachineFreeMem() {
        GlobalMemory memory = new SystemInfo().getHardware().getMemory();
        return memory.getAvailable() / (1024 * 1024);
    }

    /**
     * 删除 destDir 下一级的 .war 和 .jar 文件(不含子目录)；目录不存在返回 false
     */
    public static boolean deleteJarWar(String destDir) {
        File file = new File(destDir);
        if (!file.exists()) {
            logger.warn("文件不存在！目录：{}", destDir);
            return false;
        }
        File[] itemFiles = file.listFiles();
        if (itemFiles == null) {
            return false;
        }
        for (File itemFile : itemFiles) {
            if (itemFile.isFile() && (itemFile.getName().endsWith(".war") || itemFile.getName().endsWith(".jar"))) {
                itemFile.delete();
            }
        }
        return true;
    }
}
