package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.hutool.core.io.FileUtil;

/**
 * 信创迁移与部署的小工具：路径整理、文件读写、备份、异常文本
 */
public class XcUtils {

    private XcUtils() {
    }

    /**
     * 路径统一为 / 分隔并合并连续的 /
     */
    public static String beautyPath(String path) {
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * 删除文件或目录（含子目录），不存在时为 true
     */
    public static boolean deleteFile(String path) {
        return FileUtil.del(path);
    }

    /**
     * 把文件或目录改名为 原名_yyyyMMddHHmmss 作为备份，不存在时不处理
     */
    public static void fileBak(String path) {
        File file = new File(path);
        if (file.exists()) {
            FileUtil.rename(file, file.getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), true);
        }
    }

    public static String getExceptionString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * 读文件全文（UTF-8），不存在时为空串
     */
    public static String readContent2String(String path) {
        File file = new File(path);
        return file.isFile() ? FileUtil.readString(file, StandardCharsets.UTF_8) : "";
    }

    public static void writeContent2File(String path, String content) {
        FileUtil.writeString(content, new File(path), StandardCharsets.UTF_8);
    }
}
