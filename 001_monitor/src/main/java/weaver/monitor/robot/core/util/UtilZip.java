package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip 压缩与解压。解压时拒绝指向目标目录之外的条目。
 */
public class UtilZip {

    private UtilZip() {
    }

    /**
     * 把 srcPath（文件或目录）压缩为 zipPath；keepDirStructure 为 true 时保留目录结构（含源目录名）。
     */
    public static void toZip(String srcPath, String zipPath, boolean keepDirStructure) throws IOException {
        File src = new File(srcPath);
        File zip = new File(zipPath);
        if (zip.getParentFile() != null) {
            zip.getParentFile().mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            compress(src, out, src.getName(), keepDirStructure);
        }
    }

    private static void compress(File file, ZipOutputStream out, String name, boolean keepDirStructure) throws IOException {
        if (file.isFile()) {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
            return;
        }
        File[] children = file.listFiles();
        if (children == null || children.length == 0) {
            if (keepDirStructure) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
            }
            return;
        }
        for (File child : children) {
            compress(child, out, keepDirStructure ? name + "/" + child.getName() : child.getName(), keepDirStructure);
        }
    }

    public static void unzip(String zipPath, String destPath) throws IOException {
        unzipFileNatively(new File(zipPath), new File(destPath));
    }

    public static void unzipFileNatively(File zip, File dest) throws IOException {
        String destCanonical = dest.getCanonicalPath() + File.separator;
        dest.mkdirs();
        try (InputStream fin = new FileInputStream(zip); ZipInputStream in = new ZipInputStream(fin)) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (!target.getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("zip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
