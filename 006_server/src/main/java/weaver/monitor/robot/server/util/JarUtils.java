package weaver.monitor.robot.server.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * jar 包去重：同一 artifact 存在多个版本时只保留最高版本。
 */
public class JarUtils {

    /** artifact-版本.jar，版本以数字开头，如 fastjson-1.2.83.jar、hutool-all-5.8.38.jar */
    private static final Pattern JAR_NAME = Pattern.compile("^(.+?)-(\\d[^-]*(?:-\\d[A-Za-z0-9.]*)*(?:-[A-Za-z][A-Za-z0-9.]*)*)\\.jar$");

    /**
     * @param jarNames 文件名列表
     * @return 每个 artifact 的最高版本；不符合 artifact-版本.jar 形式的名称原样保留
     */
    public static List<String> removeDuplicateJars(List<String> jarNames) {
        Map<String, String> highest = new LinkedHashMap<>();
        List<String> result = new ArrayList<>();
        for (String name : jarNames) {
            Matcher matcher = JAR_NAME.matcher(name);
            if (!matcher.matches()) {
                result.add(name);
                continue;
            }
            String artifact = matcher.group(1);
            String current = highest.get(artifact);
            if (current == null || compareVersion(version(name), version(current)) > 0) {
                highest.put(artifact, name);
            }
        }
        result.addAll(highest.values());
        return result;
    }

    private static String version(String name) {
        Matcher matcher = JAR_NAME.matcher(name);
        return matcher.matches() ? matcher.group(2) : "";
    }

    /**
     * 按 . 和 - 分段比较，数字段按数值比较(1.10 > 1.9)，其余按字符串比较，缺少的段按 0 计。
     */
    static int compareVersion(String left, String right) {
        String[] a = left.split("[.-]");
        String[] b = right.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int cmp;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                cmp = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else {
                cmp = x.compareTo(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
