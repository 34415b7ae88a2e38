package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 机器人的文件读写
 */
public class FileUtil {

    private static final Logger logger = LogManager.getLogger(FileUtil.class.getName());

    private FileUtil() {
    }

    /**
     * 用 FileChannel 复制文件（目标的上级目录不存在时创建），成功返回 true。
     */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        File src = new File(source);
        if (!src.isFile()) {
            logger.warn("copy source not exist: {}", source);
            return false;
        }
        File target = new File(dest);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(target).getChannel()) {
            long size = in.size();
            long pos = 0;
            while (pos < size) {
                pos += out.transferFrom(in, pos, size - pos);
            }
            return true;
        } catch (IOException e) {
            logger.error("copy {} to {} error", source, dest, e);
            return false;
        }
    }

    /**
     * 以 UTF-8 读取整个文件，读取失败返回 null。
     */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("read {} error", path, e);
            return null;
        }
    }

    /**
     * 以 UTF-8 覆盖写入，成功返回 true。
     */
    public static boolean write(String path, String content) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            logger.error("write {} error", path, e);
            return false;
        }
    }

    public static String getContend(File file, String charset) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<String> getLineContendByChart(File file, String charset) {
        try {
            return Files.readAllLines(file.toPath(), Charset.forName(charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 设为 rwxr-xr-x（不支持 POSIX 权限的系统上设为可读可执行）。
     */
    public static void power(File file) {
        try {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (UnsupportedOperationException e) {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
    }

    /**
     * 每项一行，以 UTF-8 覆盖写入。
     */
    public static void writeToFile(String path, List<String> contents) throws IOException {
        writeLines(new File(path).toPath(), StandardCharsets.UTF_8, contents);
    }

    /**
     * 同 writeToFile，但写入后保留原文件的权限。
     */
    public static void writeToFilePreservePermissions(String path, String charset, List<String> contents) throws IOException {
        Path p = new File(path).toPath();
        Set<PosixFilePermission> permissions = null;
        if (Files.exists(p)) {
            try {
                permissions = Files.getPosixFilePermissions(p);
            } catch (UnsupportedOperationException e) {
                permissions = null;
            }
        }
        writeLines(p, Charset.forName(charset), contents);
        if (permissions != null) {
            Files.setPosixFilePermissions(p, permissions);
        }
    }

    private static void writeLines(Path path, Charset charset, List<String> contents) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        Files.write(path, contents, charset, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }
}
