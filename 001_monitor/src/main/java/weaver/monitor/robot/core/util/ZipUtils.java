package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipFile;

/**
 * zip/jar 检查与解压
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 压缩包中是否有名为 entryName 的条目（如 com/mysql/cj/jdbc/Driver.class）。
     */
    public static boolean containsEntry(File zip, String entryName) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            return zipFile.getEntry(entryName) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 解压到 dest。
     */
    public static void unpack(File zip, File dest) {
        try {
            UtilZip.unzipFileNatively(zip, dest);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
