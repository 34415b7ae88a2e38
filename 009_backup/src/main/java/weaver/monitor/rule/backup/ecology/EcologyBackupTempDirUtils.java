/*
 * Finds and removes per-task backup temporary directories under a work root, with work roots
 * coming from BackupWorkPaths.resolve. isBackupTempDirName is the one name check behind both
 * listing and deletion. listBackupTempDirCandidates returns only real, non-symlink child
 * directories whose names pass it. deleteTaskDirectory refuses any path whose last element fails
 * it, then removes that tree depth-first.
 */
package weaver.monitor.rule.backup.ecology;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import weaver.monitor.rule.common.systemBakup.BackupWorkPaths;

/**
 * 备份任务临时目录工具（命名：ecology_backup_temp_ 后接 32 位十六进制或带横杠的 UUID，或长度不少于 32 的后缀）。
 */
final class EcologyBackupTempDirUtils {

    static final String TEMP_DIR_PREFIX = "ecology_backup_temp_";

    private static final int TEMP_DIR_ID_MIN_LEN = 32;
    private static final Pattern TEMP_DIR_PATTERN = Pattern.compile(
            "^" + Pattern.quote(TEMP_DIR_PREFIX) + "(?:[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}).*$");

    private EcologyBackupTempDirUtils() {
    }

    /**
     * 与 {@link weaver.monitor.rule.common.systemBakup.BackupWorkPaths#resolve(boolean, String, String)} 一致。
     */
    static String resolveWorkRoot(boolean backupNode, String backupPath, String monitorRoot) {
        return BackupWorkPaths.resolve(backupNode, backupPath, monitorRoot);
    }

    /**
     * 被监控机（非备份节点、无备份路径）上的备份任务工作区。
     */
    static String workRoot(String monitorRoot) {
        return resolveWorkRoot(false, null, monitorRoot);
    }

    /**
     * 安全删除一个备份任务临时目录，仅允许名称符合临时目录规则的目录被删除。
     */
    static void deleteTaskDirectory(Path taskDirectory) throws IOException {
        // A null path, a path with no file name (such as a filesystem root) or a non-matching name
        // all throw before anything on disk is touched.
        if (taskDirectory == null || taskDirectory.getFileName() == null || !isBackupTempDirName(taskDirectory.getFileName().toString())) {
            throw new IllegalArgumentException("只允许清理备份任务临时目录: " + taskDirectory);
        }
        // NOFOLLOW_LINKS makes a dangling symlink count as present, so it goes on to be deleted
        // rather than skipped.
        if (Files.notExists(taskDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // walkFileTree does not follow symbolic links by default, so a link inside the tree
        // reaches visitFile and only the link itself is deleted.
        Files.walkFileTree(taskDirectory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
                // Rethrowing a listing failure aborts the walk and can leave the directory partly
                // removed.
                if (failure != null) {
                    throw failure;
                }
                // Each directory is deleted only after all its entries were visited, so it is
                // already empty here.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static boolean isBackupTempDirName(String dirName) {
        if (dirName == null) {
            return false;
        }
        if (!dirName.startsWith(TEMP_DIR_PREFIX)) {
            return false;
        }
        String suffix = dirName.substring(TEMP_DIR_PREFIX.length());
        if (suffix.isEmpty()) {
            return false;
        }
        // With the prefix followed by 32 hex characters or a dashed UUID, any trailing text is
        // accepted. Otherwise a suffix like "abc" fails, while any 32-character suffix still
        // passes on length.
        if (TEMP_DIR_PATTERN.matcher(dirName).matches()) {
            return true;
        }
        return suffix.length() >= TEMP_DIR_ID_MIN_LEN;
    }

    static List<Path> listBackupTempDirCandidates(Path backupRoot) {
        if (backupRoot == null) {
            return Collections.emptyList();
        }
        if (!Files.exists(backupRoot) || !Files.isDirectory(backupRoot)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(backupRoot)) {
            return stream.filter(Objects::nonNull)
                    .filter(path -> Files.isDirectory(path) && !Files.isSymbolicLink(path))
                    .filter(path -> {
                        Path fileName = path.getFileName();
                        if (fileName == null) {
                            return false;
                        }
                        return isBackupTempDirName(fileName.toString());
                    })
                    .collect(Collectors.toList());
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }
}
