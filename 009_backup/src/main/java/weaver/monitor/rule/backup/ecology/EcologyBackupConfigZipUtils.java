package weaver.monitor.rule.backup.ecology;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 配置备份压缩包（config_&lt;ts&gt;.zip）的识别
 */
final class EcologyBackupConfigZipUtils {

    private static final Pattern CONFIG_ZIP_PATTERN = Pattern.compile(
            "^" + Pattern.quote(EcologyBackupNamingUtils.CONFIG_ZIP_PREFIX + "_") + "\\d{14}" + Pattern.quote(EcologyBackupNamingUtils.ZIP_SUFFIX) + "$");

    private EcologyBackupConfigZipUtils() {
    }

    /**
     * 列出目录下符合配置备份命名的普通文件（不跟随符号链接），目录不存在时返回空列表
     */
    static List<Path> listConfigZipCandidates(Path configDir) throws IOException {
        if (configDir == null || !Files.isDirectory(configDir, LinkOption.NOFOLLOW_LINKS)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(configDir)) {
            return stream
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .filter(p -> CONFIG_ZIP_PATTERN.matcher(p.getFileName().toString()).matches())
                    .sorted()
                    .collect(Collectors.toList());
        }
    }
}
