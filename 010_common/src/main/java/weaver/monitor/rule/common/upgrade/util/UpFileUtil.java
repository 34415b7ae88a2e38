/*
 * File helpers for the upgrade centre on the monitor's master node: path normalising, forced
 * deletion (cmd rd/del through UpWinFileUtil on Windows, rm -rf on other systems, Java deletion
 * as a fallback), and copies that keep file dates.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SecurityProcessProxy;

public class UpFileUtil {

    private static final Logger logger = Logger.getLogger(UpFileUtil.class);

    /**
     * 统一为 / 分隔，去掉重复的 / 和结尾的 /
     */
    public static String formatLinuxPath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * 强制删除文件或目录
     *
     * @param path  文件或目录
     * @param force true 时先用系统命令删除（可删除只读、被占用属性的文件），命令未删净再由 java 删除
     */
    public static void deleteFileWithForce(String path, boolean force) throws IOException, InterruptedException {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (force) {
            if (isWindows()) {
                UpWinFileUtil.forceDelete(file.getAbsolutePath());
            } else {
                Process proc = SecurityProcessProxy.runtimeExec(new String[]{"rm", "-rf", file.getAbsolutePath()});
                int code = proc.waitFor();
                if (code != 0) {
                    logger.warn("rm -rf " + file.getAbsolutePath() + " 返回 " + code);
                }
            }
        }
        if (file.exists() && !FileUtil.del(file)) {
            throw new IOException("删除失败：" + file.getAbsolutePath());
        }
    }

    /**
     * 复制文件（保留修改时间），目标上级目录不存在时创建
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest, true);
    }

    /**
     * 把 src 目录整体复制到 destDir 下（destDir/src名）
     */
    public static void copyDirectoryToDirectory(File src, File destDir) throws IOException {
        FileUtils.copyDirectoryToDirectory(src, destDir);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("win");
    }
}
