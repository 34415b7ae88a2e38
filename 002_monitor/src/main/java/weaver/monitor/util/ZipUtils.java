package weaver.monitor.util;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

/**
 * zip 解压（zt-zip）
 */
public class ZipUtils {

    /**
     * 把 zip 解压到目录 outputDir（已有文件覆盖）
     */
    public static void unpack(File zip, File outputDir) {
        ZipUtil.unpack(zip, outputDir);
    }
}
