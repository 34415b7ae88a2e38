/*
 * Classifies an uploaded package into one of five middleware types by case-insensitive substrings
 * of its name. Separately, it checks the extension and screens the name for path parts and unusual
 * characters. getRecommendedUploadDir relies on detectMiddlewareType, so reordering the detection
 * checks also changes the chosen directory.
 */
package weaver.monitor.rule.common.ui.services.aroundService;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 文件类型检测器
 * 根据文件名识别中间件类型，支持多种命名格式
 */
public class FileTypeDetector {

    /**
     * The pattern must cover the whole name: "redis-7.0.tar.gz" matches, while "redis 7.tar" fails
     * on the space.
     */
    private static final Pattern PACKAGE_FILE_NAME_PATTERN =
            Pattern.compile("^[A-Za-z0-9._+-]+$");

    /**
     * 检测中间件类型
     * 用户上传包：根据用户上传的压缩包名字来进行识别类型
     * @param fileName 文件名
     * @return jdk, tomcat, nacos, redis, nginx；无法识别时返回 null
     */
    public static String detectMiddlewareType(String fileName) {

        if (StrUtil.isBlank(fileName)) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale. The checks below run in
        // order and the first hit wins: "nginx-java.tar" yields "jdk", because that test comes
        // before the nginx one.
        String lowerFileName = fileName.toLowerCase(Locale.ROOT);

        // Tomcat 文件检测
        if (lowerFileName.contains("tomcat")) {
            return "tomcat";
        }

        // JDK 文件检测
        if (lowerFileName.contains("jdk") || lowerFileName.contains("java")) {
            return "jdk";
        }

        // Nacos 文件检测
        if (lowerFileName.contains("nacos") || fileName.startsWith("nacos__")) {
            return "nacos";
        }

        // Redis 文件检测
        if (lowerFileName.contains("redis") ||
            lowerFileName.startsWith("redis-") ||
            lowerFileName.startsWith("redis_")) {
            return "redis";
        }

        // Nginx 文件检测
        if (lowerFileName.contains("nginx") || lowerFileName.startsWith("weaver-e10-front")) {
            return "nginx";
        }

        // 基于文件后缀的智能识别
        if ("tomcat.tar.gz".equals(fileName)) {
            return "tomcat";
        }

        if (fileName.matches("nacos__.*\\.tar")) {
            return "nacos";
        }

        if (lowerFileName.matches("redis.*\\.tar")) {
            return "redis";
        }

        if (lowerFileName.matches("(.*nginx.*|weaver-e10-front.*)\\.tar(\\.gz)?")) {
            return "nginx";
        }

        return null;
    }

    /**
     * 检查文件类型是否被允许
     * @param fileName 文件名
     * @return 是否允许
     */
    public static boolean isAllowedFileType(String fileName) {
        // extName gives the text after the last dot, so "nginx.tar.gz" passes as "gz"; the equals
        // tests are case-sensitive.
        String extName = FileNameUtil.extName(fileName);

        return "txt".equals(extName) ||
               "tar".equals(extName) ||
               "gz".equals(extName) ||
               "tgz".equals(extName) ||
               "zip".equals(extName) ||
               fileName.endsWith("tar.gz");
    }

    /**
     * 检查文件名是否安全（防止路径遍历攻击）
     * @param fileName 文件名
     * @return 是否安全
     */
    public static boolean isSafeFileName(String fileName) {
        // Blank names fail; otherwise no slash, backslash or ".." may appear, and File.getName
        // must return the name unchanged.
        if (StrUtil.isBlank(fileName)) {
            return false;
        }

        // 检查是否包含路径分隔符或特殊字符
        return !fileName.contains("/") &&
               !fileName.contains("\\") &&
               !fileName.contains("..") &&
               new File(fileName).getName().equals(fileName);
    }

    /**
     * 将用户控制的包名收敛为单个文件名，阻止绝对路径、父目录和特殊字符绕过。
     */
    public static boolean isSafePackageFileName(String fileName) {
        // Both checks must pass, so "../x.tar" fails the first one and "a b.tar" fails the
        // pattern.
        return isSafeFileName(fileName) && PACKAGE_FILE_NAME_PATTERN.matcher(fileName).matches();
    }

    /**
     * 获取推荐的上传目录
     * @param fileName 文件名
     * @return 推荐的目录名
     */
    public static String getRecommendedUploadDir(String fileName) {
        // Each type maps to "<type>-update"; the null type of an unrecognized name falls through
        // to "general-update".
        String middlewareType = detectMiddlewareType(fileName);

        if ("tomcat".equals(middlewareType)) {
            return "tomcat-update";
        } else if ("jdk".equals(middlewareType)) {
            return "jdk-update";
        } else if ("nacos".equals(middlewareType)) {
            return "nacos-update";
        } else if ("redis".equals(middlewareType)) {
            return "redis-update";
        } else if ("nginx".equals(middlewareType)) {
            return "nginx-update";
        }

        return "general-update";
    }
}
