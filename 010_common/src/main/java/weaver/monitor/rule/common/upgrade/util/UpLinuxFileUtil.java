/*
 * Copies the contents of a directory into another with rsync on Linux (rsync -a src/ dst/ with
 * the caller's --exclude options). Any failure (no rsync, a non-zero exit, Windows) throws, so
 * that callers fall back to a Java copy with an equivalent filter.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import cn.hutool.core.io.IoUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SecurityProcessProxy;

public class UpLinuxFileUtil {

    private static final Logger logger = Logger.getLogger(UpLinuxFileUtil.class);

    /**
     * 把 src 目录下的文件复制到 dst 目录下
     *
     * @param excludes rsync 排除参数，如 "--exclude=/log --exclude=*.out"，可为空
     */
    public static void copyDirectoryUnderFilesToDirectory(String src, String dst, String excludes) throws Exception {
        if (System.getProperty("os.name", "").toLowerCase().startsWith("win")) {
            throw new UnsupportedOperationException("rsync 仅用于 linux");
        }
        File srcDir = new File(src);
        if (!srcDir.isDirectory()) {
            throw new IOException("源目录不存在：" + src);
        }
        File dstDir = new File(dst);
        if (!dstDir.exists() && !dstDir.mkdirs()) {
            throw new IOException("创建目录失败：" + dst);
        }
        String cmd = "set -f; rsync -a " + (excludes == null ? "" : excludes.trim() + " ")
                + quote(UpFileUtil.formatLinuxPath(srcDir.getAbsolutePath()) + "/") + " "
                + quote(UpFileUtil.formatLinuxPath(dstDir.getAbsolutePath()) + "/");
        Process proc = SecurityProcessProxy.runtimeExec(new String[]{"bash", "-c", cmd});
        FutureTask<String> errTask = new FutureTask<>(() -> IoUtil.read(proc.getErrorStream(), StandardCharsets.UTF_8));
        Thread errReader = new Thread(errTask);
        errReader.setDaemon(true);
        errReader.start();
        String out = IoUtil.read(proc.getInputStream(), StandardCharsets.UTF_8);
        String err = errTask.get();
        int code = proc.waitFor();
        if (code != 0) {
            logger.warn("执行 " + cmd + " 失败，返回 " + code + "：" + out + err);
            throw new IOException("rsync 复制失败，返回 " + code + "：" + err);
        }
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
