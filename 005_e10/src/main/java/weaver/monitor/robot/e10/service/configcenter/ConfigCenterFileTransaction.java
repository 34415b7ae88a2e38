package weaver.monitor.robot.e10.service.configcenter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * config-center 本机文件事务。
 * <p>
 * 设计要点：
 * 1. 显式拒绝任何路径上的软链接；
 * 2. 替换前完成来源目录校验与磁盘空间预检；
 * 3. 备份目录按 taskId 与目标真实路径的哈希隔离；
 * 4. 替换使用同目录临时文件 + 原子替换，不支持原子替换时退化为普通替换。
 * </p>
 */
public class ConfigCenterFileTransaction {

    /** 读取文件计算摘要时的缓冲区大小 */
    private static final int BUFFER_SIZE = 8192;
    /** 磁盘空间预检时额外保留的空间 */
    private static final long RESERVED_BYTES = 10L * 1024L * 1024L;

    /**
     * 把文本按 UTF-8 写入摘要
     */
    private static void updateDigest(MessageDigest digest, String line) {
        digest.update(line.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 把二进制摘要转成小写十六进制文本
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Set<PosixFilePermission> readPosixPermissions(Path path) {
        try {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                    || !FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                return null;
            }
            return Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
        } catch (Exception ignore) {
            return null;
        }
    }

    private static void forceFile(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /**
     * 计算文件 SHA-256
     */
    private static String sha256(Path file) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * 计算字节数组 SHA-256
     */
    private static String sha256(byte[] content) {
        MessageDigest digest = newDigest();
        digest.update(content);
        return toHex(digest.digest());
    }

    /**
     * 创建 SHA-256 摘要器
     */
    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("当前 JDK 不支持 SHA-256", e);
        }
    }

    /**
     * 遇到软链接时报错
     */
    private static void rejectSymbolicLink(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) {
            throw new IOException("不允许使用软链接: " + path);
        }
    }

    /**
     * 统一使用 '/' 作为相对路径分隔符，确保摘要在不同操作系统下稳定
     */
    private static String toRelativePath(Path root, Path file) {
        return root.relativize(file).toString().replace('\\', '/');
    }

    /**
     * 备份目标目录后将其替换为来源目录，并在替换完成后校验来源与目标摘要一致
     */
    public ReplaceResult backupAndReplace(String taskId, Path source, Path target) throws IOException {
        Manifest sourceManifest = inspect(source, true);
        Manifest beforeManifest = inspect(target, false);
        Path backupPath = buildBackupPath(taskId, target);

        long requiredBytes = sourceManifest.getTotalBytes() + beforeManifest.getTotalBytes() + RESERVED_BYTES;
        File targetDisk = target.getParent().toFile();
        if (targetDisk.getUsableSpace() < requiredBytes) {
            throw new IOException("目标磁盘空间不足，至少需要 " + requiredBytes + " 字节");
        }

        ensureBackup(target, backupPath, beforeManifest);
        exactMirror(taskId, source, target, true);
        Manifest afterManifest = inspect(target, false);
        if (!sourceManifest.sameContent(afterManifest)) {
            throw new IOException("替换后目录摘要与来源快照不一致");
        }
        return new ReplaceResult(beforeManifest, afterManifest, backupPath.toString());
    }

    /**
     * 将备份目录精确恢复到目标目录。
     * <p>
     * 不要求备份目录非空；临时文件名使用 taskId + "-rollback"。
     * </p>
     */
    public Manifest rollback(String taskId, Path backup, Path target) throws IOException {
        Manifest backupManifest = inspect(backup, false);
        exactMirror(taskId + "-rollback", backup, target, false);
        Manifest restored = inspect(target, false);
        if (!backupManifest.sameContent(restored)) {
            throw new IOException("回滚后目录摘要与备份不一致");
        }
        return restored;
    }

    /**
     * 统计目录内容并生成稳定摘要
     */
    public Manifest inspect(Path root, boolean requireFiles) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("目录不存在: " + root);
        }
        if (Files.isSymbolicLink(root)) {
            throw new IOException("不允许使用软链接目录: " + root);
        }

        final Map<String, Fingerprint> files = new HashMap<>();
        final Set<String> directories = new HashSet<>();
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(dir);
                if (!root.equals(dir)) {
                    directories.add(toRelativePath(root, dir));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(file);
                if (!attrs.isRegularFile()) {
                    throw new IOException("只允许普通文件: " + file);
                }
                files.put(toRelativePath(root, file), new Fingerprint(attrs.size(), sha256(file)));
                return FileVisitResult.CONTINUE;
            }
        });

        if (requireFiles && files.isEmpty()) {
            throw new IOException("来源 config-center 不能为空: " + root);
        }

        List<String> sortedPaths = new ArrayList<>(files.keySet());
        Collections.sort(sortedPaths);
        List<String> sortedDirectories = new ArrayList<>(directories);
        Collections.sort(sortedDirectories);
        MessageDigest aggregateDigest = newDigest();
        long totalBytes = 0L;
        for (String directory : sortedDirectories) {
            updateDigest(aggregateDigest, "D\u0000" + directory + "\n");
        }
        // 目录项也参与聚合摘要，纯空目录的增删同样会改变 digest。
        for (String relativePath : sortedPaths) {
            Fingerprint fingerprint = files.get(relativePath);
            totalBytes += fingerprint.getSize();
            // 将相对路径、大小和内容摘要依次编码进总摘要，保证结构和内容都参与校验。
            updateDigest(aggregateDigest, "F\u0000" + relativePath + "\u0000"
                    + fingerprint.getSize() + "\u0000" + fingerprint.getSha256() + "\n");
        }
        return new Manifest(toHex(aggregateDigest.digest()), files.size(), directories.size(), totalBytes,
                files, directories);
    }

    /**
     * 递归删除目录树。
     * <p>
     * 当传入路径为空或本身已经不存在时直接返回。
     * </p>
     */
    public void deleteTree(Path root) throws IOException {
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // 先删文件，目录在其子项遍历完成后再删除。
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * 用 source 精确覆盖 target：补齐/替换文件，删除来源不存在的目标文件和目录。
     */
    private void exactMirror(String taskId, Path source, Path target, boolean requireSourceContent) throws IOException {
        Manifest sourceManifest = inspect(source, requireSourceContent);
        inspect(target, false);

        List<String> sourceDirectories = new ArrayList<>(sourceManifest.getDirectories());
        Collections.sort(sourceDirectories);
        for (String relativeDirectory : sourceDirectories) {
            Path targetDirectory = target.resolve(relativeDirectory);
            if (Files.exists(targetDirectory, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isDirectory(targetDirectory, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(targetDirectory);
            }
            Files.createDirectories(targetDirectory);
        }

        List<String> sourceFiles = new ArrayList<>(sourceManifest.getFiles().keySet());
        Collections.sort(sourceFiles);
        for (String relativePath : sourceFiles) {
            Path targetFile = target.resolve(relativePath);
            if (Files.isDirectory(targetFile, LinkOption.NOFOLLOW_LINKS)) {
                deleteTree(targetFile);
            }
            copyAtomically(taskId, source.resolve(relativePath), targetFile);
        }

        List<Path> targetFiles = new ArrayList<>();
        List<Path> targetDirectories = new ArrayList<>();
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(dir);
                if (!target.equals(dir)) {
                    targetDirectories.add(dir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(file);
                targetFiles.add(file);
                return FileVisitResult.CONTINUE;
            }
        });

        for (Path targetFile : targetFiles) {
            String relativePath = toRelativePath(target, targetFile);
            if (!sourceManifest.getFiles().containsKey(relativePath)) {
                Files.deleteIfExists(targetFile);
            }
        }

        Collections.sort(targetDirectories, new Comparator<Path>() {
            @Override
            public int compare(Path left, Path right) {
                return Integer.compare(right.getNameCount(), left.getNameCount());
            }
        });
        for (Path targetDirectory : targetDirectories) {
            String relativePath = toRelativePath(target, targetDirectory);
            if (!sourceManifest.getDirectories().contains(relativePath)) {
                Files.deleteIfExists(targetDirectory);
            }
        }
    }

    /**
     * 同目录临时文件复制 + 强制刷盘 + 原子替换。
     * <p>
     * 目标文件先落到同目录临时文件；
     * 若当前文件系统不支持原子替换，再退化为普通替换。
     * </p>
     */
    private void copyAtomically(String taskId, Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Set<PosixFilePermission> originalPermissions = readPosixPermissions(target);
        String tempBase = "." + target.getFileName() + "." + taskId + ".tmp";
        Path temp = target.getParent().resolve(tempBase);
        Files.deleteIfExists(temp);
        Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        forceFile(temp);
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        if (originalPermissions != null) {
            Files.setPosixFilePermissions(target, originalPermissions);
        }
    }

    /**
     * 递归复制目录内容（遇到软链接时报错）
     */
    private void copyTree(Path source, Path target) throws IOException {
        inspect(source, false);
        Files.createDirectories(target);
        // 先创建目录，再复制文件，保证空目录也能被恢复。
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(dir);
                Path relative = source.relativize(dir);
                Path position = target.resolve(relative);
                Files.createDirectories(position);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(file);
                Path relative = source.relativize(file);
                Path position = target.resolve(relative);
                Files.copy(file, position, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * 确保备份目录存在；已有备份则要求与当前目录一致
     */
    private void ensureBackup(Path target, Path backup, Manifest beforeManifest) throws IOException {
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            Manifest existing = inspect(backup, false);
            if (!beforeManifest.sameContent(existing)) {
                throw new IOException("已有备份摘要与当前原目录不一致");
            }
            return;
        }

        Path staging = backup.resolveSibling(backup.getFileName() + ".staging");
        deleteTree(staging);
        boolean backupPublished = false;
        try {
            copyTree(target, staging);
            Manifest stagingManifest = inspect(staging, false);
            if (!beforeManifest.sameContent(stagingManifest)) {
                throw new IOException("临时备份摘要与原目录不一致");
            }
            try {
                Files.move(staging, backup, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(staging, backup);
            }
            backupPublished = true;
            Manifest backupManifest = inspect(backup, false);
            if (!beforeManifest.sameContent(backupManifest)) {
                throw new IOException("备份摘要与原目录不一致");
            }
        } catch (IOException e) {
            if (backupPublished) {
                deleteTree(backup);
            }
            throw e;
        } finally {
            deleteTree(staging);
        }
    }

    /**
     * 为当前目标目录构造备份目录。
     * <p>
     * 备份目录使用目标真实路径的哈希值隔离不同目录。
     * </p>
     */
    public Path buildBackupPath(String taskId, Path target) throws IOException {
        Path realTarget = target.toRealPath();
        String targetHash = sha256(realTarget.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        return realTarget.getParent().resolve(".config-center-backup")
                .resolve(taskId).resolve(targetHash).resolve("config-center");
    }

    /**
     * 单文件指纹。
     */
    public static class Fingerprint {

        private final long size;
        private final String sha256;

        public Fingerprint(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }

        public long getSize() {
            return size;
        }

        public String getSha256() {
            return sha256;
        }
    }

    /**
     * 目录文件清单摘要。
     */
    public static class Manifest {

        private final String digest;
        private final int fileCount;
        private final int directoryCount;
        private final long totalBytes;
        private final Map<String, Fingerprint> files;
        private final Set<String> directories;

        public Manifest(String digest, int fileCount, int directoryCount, long totalBytes,
                        Map<String, Fingerprint> files, Set<String> directories) {
            this.digest = digest;
            this.fileCount = fileCount;
            this.directoryCount = directoryCount;
            this.totalBytes = totalBytes;
            this.files = files;
            this.directories = directories;
        }

        public String getDigest() {
            return digest;
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getDirectoryCount() {
            return directoryCount;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public Map<String, Fingerprint> getFiles() {
            return files;
        }

        public Set<String> getDirectories() {
            return directories;
        }

        public boolean sameContent(Manifest other) {
            return other != null && digest.equals(other.digest)
                    && fileCount == other.fileCount
                    && directoryCount == other.directoryCount
                    && totalBytes == other.totalBytes;
        }

        public Map<String, Object> summary() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("digest", digest);
            result.put("fileCount", fileCount);
            result.put("directoryCount", directoryCount);
            result.put("totalBytes", totalBytes);
            return result;
        }
    }

    /**
     * 替换结果快照。
     */
    public static class ReplaceResult {

        private final Manifest before;
        private final Manifest after;
        private final String backupPath;

        public ReplaceResult(Manifest before, Manifest after, String backupPath) {
            this.before = before;
            this.after = after;
            this.backupPath = backupPath;
        }

        public Manifest getBefore() {
            return before;
        }

        public Manifest getAfter() {
            return after;
        }

        public String getBackupPath() {
            return backupPath;
        }
    }
}
