package weaver.monitor.robot.core.util;

/**
 * 本机应用服务器平台：robot.properties 中 aasVersion 为 9 或 10 时表示 AAS V9 / V10。
 */
public class PlatformConfigHelper {

    public static final String AAS_VERSION_KEY = "aasVersion";

    private PlatformConfigHelper() {
    }

    public static boolean isAasV9() {
        return "9".equals(version());
    }

    public static boolean isAasV10() {
        return "10".equals(version());
    }

    private static String version() {
        Object value = UtilProperties.getInstance().get(AAS_VERSION_KEY);
        return value == null ? null : String.valueOf(value).trim();
    }
}
