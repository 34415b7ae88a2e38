package weaver.monitor.robot.core.util;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * null、空串、空集合或空 Map 时为 true。
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 含非空白字符时为 true。
     */
    public static boolean hasText(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * null 转为空串。
     */
    public static String null2String(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }
}
