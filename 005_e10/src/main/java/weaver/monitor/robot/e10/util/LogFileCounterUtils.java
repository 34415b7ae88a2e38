package weaver.monitor.robot.e10.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从滚动日志文件名中取前缀与日期，如 weaver-ecology.2024-05-01.1.log -> [weaver-ecology, 2024-05-01]
 */
public class LogFileCounterUtils {

    private static final Pattern NAME = Pattern.compile("^(.+?)[._-](\\d{4}-\\d{2}-\\d{2})(?:[._-].*)?$");

    public static String[] extractInfoFromFilename(String fileName) {
        if (fileName == null) {
            return null;
        }
        Matcher m = NAME.matcher(fileName);
        if (!m.matches()) {
            return null;
        }
        return new String[]{m.group(1), m.group(2)};
    }
}
