package weaver.monitor.dbmanager.util.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 导出/导入数据文件的命名规则：<表名>_<起始行>_<结束行>.csv
 */
public class EmonitorBaseDbHelper {

    private static final Pattern CHUNK_FILE = Pattern.compile("^(.+)_(\\d+)_(\\d+)\\.csv$", Pattern.CASE_INSENSITIVE);

    /**
     * 从文件名取表名，例如 machine_info_0_10000.csv 得到 machine_info；不带行号的 t.csv 得到 t
     */
    public static String extractTableName(String fileName) {
        Matcher m = CHUNK_FILE.matcher(fileName);
        if (m.matches()) {
            return m.group(1);
        }
        return fileName.toLowerCase().endsWith(".csv") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }
}
