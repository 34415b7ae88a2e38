package weaver.monitor.util;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * 常用判空与字符串处理
 */
public class Util {

    public static String null2String(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String null2String(Object o, String defaultValue) {
        return o == null || String.valueOf(o).isEmpty() ? defaultValue : String.valueOf(o);
    }

    public static boolean isBlank(Object o) {
        return o == null || String.valueOf(o).trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /**
     * 去掉首尾的逗号：",a,b," -&gt; "a,b"
     */
    public static String TrimComma(String s) {
        if (s == null) {
            return "";
        }
        int begin = 0;
        int end = s.length();
        while (begin < end && s.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && s.charAt(end - 1) == ',') {
            end--;
        }
        return s.substring(begin, end);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
