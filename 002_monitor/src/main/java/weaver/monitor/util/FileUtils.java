package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件复制
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 把文件 source 复制为 target（覆盖已有文件，缺少的上级目录一并建立）
     */
    public static void copy(File source, File target) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
