package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import oshi.SystemInfo;
import oshi.software.os.OSFileStore;

/**
 * 经 OSHI 取磁盘信息
 */
public class OshiUtil {

    private OshiUtil() {
    }

    /**
     * path 所在的挂载点：各文件系统挂载点中是 path 前缀的最长一个；找不到时为 null
     */
    public static String findMountPoint(String path) {
        if (path == null) {
            return null;
        }
        Path target = Paths.get(new File(path).getAbsolutePath()).normalize();
        String best = null;
        for (OSFileStore store : new SystemInfo().getOperatingSystem().getFileSystem().getFileStores()) {
            String mount = store.getMount();
            if (mount == null || mount.isEmpty()) {
                continue;
            }
            if (target.startsWith(Paths.get(mount).normalize()) && (best == null || mount.length() > best.length())) {
                best = mount;
            }
        }
        return best;
    }
}
