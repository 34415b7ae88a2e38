package weaver.monitor.robot.core.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 目录所在磁盘的空间（字节）。
 */
public class DiskUtil {

    private DiskUtil() {
    }

    /**
     * {total, free, used, usage(已用百分比，两位小数)}。
     */
    public static Map<String, Object> getDiskUsage(String dirPath) {
        File dir = new File(dirPath);
        long total = dir.getTotalSpace();
        long free = dir.getUsableSpace();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("total", total);
        map.put("free", free);
        map.put("used", total - free);
        map.put("usage", total == 0 ? 0 : Math.round((total - free) * 10000.0 / total) / 100.0);
        return map;
    }

    public static long getDiskFree(String dirPath) {
        return new File(dirPath).getUsableSpace();
    }
}
