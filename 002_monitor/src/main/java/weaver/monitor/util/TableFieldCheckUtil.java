package weaver.monitor.util;

import java.util.regex.Pattern;

/**
 * 表名/字段名校验：名称会直接拼进 SQL（`t`、't'、sp_columns t），只允许字母、数字、下划线和 $，否则抛出异常。
 */
public class TableFieldCheckUtil {

    private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_$]+$");

    public static void checkTableOrFieldName(String name) {
        if (name == null || !NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("非法的表名或字段名:" + name);
        }
    }
}
