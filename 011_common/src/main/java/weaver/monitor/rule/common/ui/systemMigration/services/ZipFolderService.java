package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import weaver.monitor.common.RuntimeUtil;

/**
 * 迁移文件目录与打包
 */
public class ZipFolderService {
    /** 迁移工作目录（运维平台根目录下 migration，末尾不带分隔符） */
    public static final String MIGRATION_DIR = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "migration";

    /**
     * 把 sourceFile（文件或目录）以 base 为条目名写入 zos；路径在 exclude 中（或以其中以分隔符结尾的目录开头）的跳过
     */
    public void compressFolderV2(File sourceFile, String base, ZipOutputStream zos, String[] exclude) throws IOException {
        if (isExcluded(sourceFile, exclude)) {
            return;
        }
        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            zos.putNextEntry(new ZipEntry(base + "/"));
            zos.closeEntry();
            if (files == null) {
                return;
            }
            for (File file : files) {
                compressFolderV2(file, base + "/" + file.getName(), zos, exclude);
            }
        } else if (sourceFile.isFile()) {
            zos.putNextEntry(new ZipEntry(base));
            try (InputStream in = new FileInputStream(sourceFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
            }
            zos.closeEntry();
        }
    }

    private boolean isExcluded(File file, String[] exclude) {
        if (exclude == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        String dirPath = path + File.separator;
        for (String ex : exclude) {
            if (ex == null || ex.isEmpty()) {
                continue;
            }
            if (path.equals(ex) || dirPath.equals(ex) || (ex.endsWith(File.separator) && path.startsWith(ex))) {
                return true;
            }
        }
        return false;
    }
}
