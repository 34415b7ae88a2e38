package weaver.monitor.robot.core.util;

/**
 * 字符串判断与转换
 */
public class UtilString {

    private UtilString() {
    }

    /**
     * null、空串或只含空白时为 true。
     */
    public static boolean isEmpty(String src) {
        return src == null || src.trim().isEmpty();
    }

    /**
     * 转 int，不是数字时为 0。
     */
    public static int toInt(String src) {
        try {
            return Integer.parseInt(src.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 转 float，不是数字时为 0。
     */
    public static float toFloat(String src) {
        try {
            return Float.parseFloat(src.trim());
        } catch (Exception e) {
            return 0f;
        }
    }
}
