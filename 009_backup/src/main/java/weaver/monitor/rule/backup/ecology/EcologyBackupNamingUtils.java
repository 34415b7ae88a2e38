package weaver.monitor.rule.backup.ecology;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 备份压缩包命名：&lt;前缀&gt;_&lt;时间戳&gt;.zip。
 * 时间戳定长（yyyyMMddHHmmss），不含下划线和点，按字符串排序即按时间排序；
 * 清理时取最后一个下划线与最后一个点之间的文本作为批次时间戳。
 */
final class EcologyBackupNamingUtils {

    /**
     * 配置备份压缩包前缀
     */
    static final String CONFIG_ZIP_PREFIX = "config";

    static final String ZIP_SUFFIX = ".zip";

    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private EcologyBackupNamingUtils() {
    }

    /**
     * 当前时间戳
     */
    static String nowTimestamp() {
        return LocalDateTime.now().format(TIMESTAMP_FORMATTER);
    }

    /**
     * 配置备份压缩包名：config_&lt;ts&gt;.zip
     */
    static String buildConfigZipName(String timestamp) {
        return CONFIG_ZIP_PREFIX + "_" + timestamp + ZIP_SUFFIX;
    }

    /**
     * 服务备份压缩包名：&lt;服务名&gt;_&lt;ts&gt;.zip
     */
    static String buildServiceZipName(String serverName, String timestamp) {
        return serverName + "_" + timestamp + ZIP_SUFFIX;
    }
}
