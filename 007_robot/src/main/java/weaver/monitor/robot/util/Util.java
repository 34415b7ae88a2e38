package weaver.monitor.robot.util;

/**
 * 通用转换
 */
public class Util {

    private Util() {
    }

    /**
     * null 转为空串，其它转为字符串。
     */
    public static String null2String(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }
}
