package weaver.monitor.rule.common.commondetect.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

/**
 * 检测与升级共用的小工具：读设置、路径格式化、文件切分
 */
public class SharedUtility {

    private static final Logger logger = Logger.getLogger(SharedUtility.class);

    private SharedUtility() {
    }

    /**
     * 读 properties 文件中的设置；文件不存在或没有该键时为 null
     */
    public static String getSetting(String path, String key) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        String value = PropUtil.getProperties(path, key);
        return value == null ? null : value.trim();
    }

    /**
     * 路径统一为 / 分隔，合并连续的 /，去掉末尾的 /（根目录除外）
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
     * 确保文件（isFile=true）或目录（isFile=false）存在，不存在时创建（含上级目录）
     */
    public static void validateFile(File file, boolean isFile) {
        try {
            if (isFile) {
                if (!file.exists()) {
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                }
            } else if (!file.exists()) {
                file.mkdirs();
            }
        } catch (IOException e) {
            logger.error("创建文件失败: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * 把文本文件按行切成若干片，每片不超过 size 字节（单行超长时独占一片），
     * 写为 outDir/cutFile_0.txt、cutFile_1.txt ……（UTF-8）
     */
    public static void cutFile(int size, String srcPath, String outDir) {
        File dir = new File(outDir);
        dir.mkdirs();
        try (BufferedReader reader = Files.newBufferedReader(new File(srcPath).toPath(), StandardCharsets.UTF_8)) {
            int index = 0;
            int current = 0;
            Writer writer = null;
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    int len = (line + "\n").getBytes(StandardCharsets.UTF_8).length;
                    if (writer == null || (current > 0 && current + len > size)) {
                        if (writer != null) {
                            writer.close();
                        }
                        writer = Files.newBufferedWriter(new File(dir, "cutFile_" + index++ + ".txt").toPath(), StandardCharsets.UTF_8);
                        current = 0;
                    }
                    writer.write(line);
                    writer.write("\n");
                    current += len;
                }
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (IOException e) {
            logger.error("切分文件失败: " + srcPath, e);
        }
    }
}
