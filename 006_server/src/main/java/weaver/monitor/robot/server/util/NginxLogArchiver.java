package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilProperties;

/**
 * nginx 日志归档：把 nginx 日志目录(robot 配置 nginx.log.path)下的 *.log 压缩到
 * &lt;日志目录&gt;/archive/&lt;yyyy-MM-dd&gt;/&lt;文件名&gt;.&lt;HHmmss&gt;.gz，再清空原文件(nginx 继续写同一个文件，无需 reload)。
 * 压缩先写 .tmp，完成后改名；中断留下的 .tmp 与空目录由 clearDirtyDir 清理。
 */
public class NginxLogArchiver {

    private static final Logger logger = LogManager.getLogger(NginxLogArchiver.class.getName());

    private static final String ARCHIVE_DIR = "archive";

    private static final String TMP_SUFFIX = ".tmp";

    /** 按大小归档的默认阈值(MB)，robot 配置 nginx.log.archive.maxSizeMB */
    private static final long DEFAULT_MAX_SIZE_MB = 500;

    /**
     * 超过大小阈值的日志归档
     */
    public void archiveBySize() {
        File logDir = logDir();
        if (logDir == null) {
            return;
        }
        long maxBytes = longSetting("nginx.log.archive.maxSizeMB", DEFAULT_MAX_SIZE_MB) * 1024 * 1024;
        for (File log : logs(logDir)) {
            if (log.length() > maxBytes) {
                archive(logDir, log);
            }
        }
    }

    /**
     * 定时归档全部非空日志
     */
    public void archiveByTime() {
        File logDir = logDir();
        if (logDir == null) {
            return;
        }
        for (File log : logs(logDir)) {
            if (log.length() > 0) {
                archive(logDir, log);
            }
        }
    }

    /**
     * 清理归档目录中中断留下的 .tmp 文件和空目录
     */
    public void clearDirtyDir() {
        File logDir = logDir();
        if (logDir == null) {
            return;
        }
        File[] days = new File(logDir, ARCHIVE_DIR).listFiles(File::isDirectory);
        if (days == null) {
            return;
        }
        for (File day : days) {
            File[] tmps = day.listFiles((dir, name) -> name.endsWith(TMP_SUFFIX));
            if (tmps != null) {
                for (File tmp : tmps) {
                    logger.info("删除未完成的归档文件:{}", tmp.getAbsolutePath());
                    tmp.delete();
                }
            }
            String[] left = day.list();
            if (left != null && left.length == 0) {
                logger.info("删除空归档目录:{}", day.getAbsolutePath());
                day.delete();
            }
        }
    }

    private void archive(File logDir, File log) {
        Date now = new Date();
        File dayDir = new File(new File(logDir, ARCHIVE_DIR), new SimpleDateFormat("yyyy-MM-dd").format(now));
        File target = new File(dayDir, log.getName() + "." + new SimpleDateFormat("HHmmss").format(now) + ".gz");
        File tmp = new File(dayDir, target.getName() + TMP_SUFFIX);
        try {
            if (!dayDir.isDirectory() && !dayDir.mkdirs()) {
                throw new IOException("无法创建归档目录:" + dayDir);
            }
            long length = log.length();
            try (InputStream in = new FileInputStream(log); OutputStream out = new GZIPOutputStream(new FileOutputStream(tmp))) {
                byte[] buffer = new byte[64 * 1024];
                long left = length;
                int read;
                while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("归档文件改名失败:" + tmp);
            }
            // 只截掉已归档的部分之前写入的内容：归档期间新写入的行保留
            truncateHead(log, length);
            logger.info("nginx日志已归档:{} -> {}", log.getAbsolutePath(), target.getAbsolutePath());
        } catch (IOException e) {
            tmp.delete();
            logger.error("nginx日志归档失败:" + log.getAbsolutePath(), e);
        }
    }

    /**
     * 去掉文件开头 length 字节，其后的内容移到文件开头
     */
    private static void truncateHead(File file, long length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long total = raf.length();
            byte[] buffer = new byte[64 * 1024];
            long readPos = length;
            long writePos = 0;
            while (readPos < (total = raf.length())) {
                raf.seek(readPos);
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, total - readPos));
                if (read <= 0) {
                    break;
                }
                raf.seek(writePos);
                raf.write(buffer, 0, read);
                readPos += read;
                writePos += read;
            }
            raf.setLength(writePos);
        }
    }

    private static File[] logs(File logDir) {
        File[] logs = logDir.listFiles(f -> f.isFile() && f.getName().endsWith(".log"));
        return logs == null ? new File[0] : logs;
    }

    private static File logDir() {
        String path = (String) UtilProperties.getInstance().get("nginx.log.path");
        if (path == null || path.trim().isEmpty() || !new File(path.trim()).isDirectory()) {
            return null;
        }
        return new File(path.trim());
    }

    private static long longSetting(String key, long defaultValue) {
        try {
            return Long.parseLong(((String) UtilProperties.getInstance().get(key)).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
