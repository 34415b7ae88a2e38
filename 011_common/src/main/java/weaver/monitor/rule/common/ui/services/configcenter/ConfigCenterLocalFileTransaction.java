/*
 * Replaces a directory tree in place with a copy of another tree and can restore it, proving each
 * step by comparing digest manifests. inspect walks a tree, rejects links and special files, and
 * folds sorted relative paths, sizes and SHA-256 hashes into one aggregate digest.
 * backupAndReplace checks disk space, stores a verified copy of the target beside it through
 * ensureBackup, then calls exactMirror and compares the result with the source manifest. rollback
 * mirrors that backup back over the target and checks it the same way. No state is kept between
 * calls; the task id ties a replace to its backup and temporary file names.
 */
package weaver.monitor.rule.common.ui.services.configcenter;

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
 * config-center 同文件系统事务执行器。
 *
 * <p>备份与恢复都是显式的精确镜像：只有目录和文件指纹完全一致才认为操作成功。
 */
public class ConfigCenterLocalFileTransaction {

    private static final int BUFFER_SIZE = 8192;
    /**
     * Headroom of 10 MiB (10485760 bytes) added to the space estimate.
     */
    private static final long RESERVED_BYTES = 10L * 1024L * 1024L;

    /**
     * The source must contain at least one file, and both trees must be existing directories
     * without links; otherwise inspect throws before anything is written. The returned backup path
     * is what rollback needs later.
     */
    public ReplaceResult backupAndReplace(String taskId, Path source, Path target) throws IOException {
        Manifest sourceManifest = inspect(source, true);
        Manifest beforeManifest = inspect(target, false);
        Path backup = buildBackupPath(taskId, target);
        // The estimate lets a full backup of the target and a full copy of the source coexist: a
        // 50 MiB source and a 40 MiB target require 50+40+10 = 100 MiB (104857600 bytes) on the
        // target's parent filesystem, where the backup also lives.
        long requiredBytes = sourceManifest.getTotalBytes() + beforeManifest.getTotalBytes() + RESERVED_BYTES;
        Path filesystemReference = target.toAbsolutePath().getParent();
        long usable = filesystemReference.toFile().getUsableSpace();
        if (usable < requiredBytes) {
            throw new IOException("目标磁盘空间不足，至少需要 " + requiredBytes + " 字节");
        }
        // The backup is made and verified before exactMirror overwrites anything, so a failure up
        // to this point leaves the target untouched.
        ensureBackup(target, backup, beforeManifest);
        exactMirror(taskId, source, target, true);
        Manifest afterManifest = inspect(target, false);
        // A mismatch throws with the target already changed; the backup stays on disk for
        // rollback.
        if (!sourceManifest.sameContent(afterManifest)) {
            throw new IOException("替换后目录摘要与来源快照不一致");
        }
        return new ReplaceResult(beforeManifest, afterManifest, backup.toString());
    }

    public Manifest rollback(String taskId, Path backup, Path target) throws IOException {
        Manifest backupManifest = inspect(backup, false);
        // The "-rollback" suffix keeps temporary names distinct from those of the replace run;
        // passing false lets an empty backup restore an empty directory.
        exactMirror(taskId + "-rollback", backup, target, false);
        Manifest restored = inspect(target, false);
        if (!backupManifest.sameContent(restored)) {
            throw new IOException("回滚后目录摘要与备份不一致");
        }
        return restored;
    }

    public Manifest inspect(Path root, boolean requireFiles) throws IOException {
        // Both checks use NOFOLLOW_LINKS, so a root that is a link to a directory is rejected
        // rather than resolved.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("目录不存在: " + root);
        }
        if (Files.isSymbolicLink(root)) {
            throw new IOException("不允许使用软链接目录: " + root);
        }
        final Map<String, Fingerprint> files = new HashMap<String, Fingerprint>();
        final Set<String> directories = new HashSet<String>();
        // The walk does not follow links, so a link inside the tree reaches visitFile as an entry
        // and is rejected there instead of being walked into.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(dir);
                // The root itself is not recorded, so an empty tree has no directories and no
                // files.
                if (!root.equals(dir)) directories.add(relative(root, dir));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(file);
                // Sockets, devices and pipes are refused; only regular files are hashed and later
                // copied.
                if (!attrs.isRegularFile()) throw new IOException("只允许普通文件: " + file);
                // Keys are '/'-separated paths relative to the root, so the same tree yields the
                // same keys on Windows and Unix.
                files.put(relative(root, file), new Fingerprint(attrs.size(), sha256(file)));
                return FileVisitResult.CONTINUE;
            }
        });
        if (requireFiles && files.isEmpty()) {
            throw new IOException("来源 config-center 不能为空: " + root);
        }
        List<String> filePaths = new ArrayList<String>(files.keySet());
        List<String> directoryPaths = new ArrayList<String>(directories);
        // Sorting makes the digest independent of the order in which the walk visits entries.
        Collections.sort(filePaths);
        Collections.sort(directoryPaths);
        MessageDigest aggregate = newDigest();
        long totalBytes = 0L;
        // Directories are hashed before files, and the D/F tags make a directory and a file at the
        // same path contribute different bytes. For a 12-byte conf/a.yml the line is F, NUL,
        // conf/a.yml, NUL, 12, NUL, its hex hash and a newline.
        for (String directory : directoryPaths) {
            aggregate.update(("D\0" + directory + "\n").getBytes(StandardCharsets.UTF_8));
        }
        for (String file : filePaths) {
            Fingerprint fingerprint = files.get(file);
            totalBytes += fingerprint.getSize();
            aggregate.update(("F\0" + file + "\0" + fingerprint.getSize() + "\0" + fingerprint.getSha256() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return new Manifest(toHex(aggregate.digest()), files.size(), directories.size(), totalBytes,
                files, directories);
    }

    public void deleteTree(Path root) throws IOException {
        // A null or missing root is a no-op, so callers may clear staging areas that were never
        // created.
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        // Deletion runs bottom-up: files go first, then each directory after its contents. Links
        // are removed as entries because the walk does not follow them.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error while listing a directory is rethrown, so the directory is not deleted
                // while it still has contents.
                if (exc != null) throw exc;
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public Path buildBackupPath(String taskId, Path target) throws IOException {
        // toRealPath resolves links and relative parts and throws if the target is missing, so one
        // directory always maps to one backup path.
        Path stableTarget = target.toRealPath();
        // The first 16 hex characters of the path's hash keep different targets apart under one
        // task, giving <parent>/.config-center-backup/<taskId>/<hash>/config-center.
        String pathHash = sha256(stableTarget.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        return stableTarget.getParent()
                .resolve(".config-center-backup").resolve(taskId).resolve(pathHash)
                .resolve("config-center");
    }

    /**
     * Makes the target hold exactly the source's directories and files in three passes: create the
     * directories, copy every file (even unchanged ones), then delete the target entries that the
     * source lacks.
     */
    private void exactMirror(
            String taskId, Path source, Path target, boolean requireSourceFiles) throws IOException {
        Manifest sourceManifest = inspect(source, requireSourceFiles);
        // Confirms that the target exists and contains no links before it is modified.
        inspect(target, false);
        // 按来源目录结构创建目录（包括空目录）。
        List<String> sourceDirectories = new ArrayList<String>(sourceManifest.getDirectories());
        // Lexicographic order puts a parent such as "a" before "a/b".
        Collections.sort(sourceDirectories);
        for (String directory : sourceDirectories) {
            Path destination = target.resolve(directory);
            // A file standing where the source has a directory is removed first, since
            // createDirectories would otherwise fail.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(destination);
            }
            Files.createDirectories(destination);
        }
        List<String> sourceFiles = new ArrayList<String>(sourceManifest.getFiles().keySet());
        Collections.sort(sourceFiles);
        for (String file : sourceFiles) {
            Path destination = target.resolve(file);
            // In the reverse case, a directory standing where the source has a file is deleted
            // with its contents before the copy.
            if (Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)) deleteTree(destination);
            copyAtomically(taskId, source.resolve(file), destination);
        }
        final List<Path> targetFiles = new ArrayList<Path>();
        final List<Path> targetDirectories = new ArrayList<Path>();
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(dir);
                if (!target.equals(dir)) targetDirectories.add(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(file);
                targetFiles.add(file);
                return FileVisitResult.CONTINUE;
            }
        });
        // Files go before directories, so that extra directories are already empty when they are
        // removed.
        for (Path file : targetFiles) {
            if (!sourceManifest.getFiles().containsKey(relative(target, file))) {
                Files.deleteIfExists(file);
            }
        }
        // Deepest paths come first, so a/b/c is removed before a/b, because deleteIfExists fails
        // on a non-empty directory. An extra directory holds no source files, since any source
        // file below it would make it a source directory.
        Collections.sort(targetDirectories, new Comparator<Path>() {
            @Override
            public int compare(Path left, Path right) {
                return Integer.compare(right.getNameCount(), left.getNameCount());
            }
        });
        for (Path directory : targetDirectories) {
            if (!sourceManifest.getDirectories().contains(relative(target, directory))) {
                Files.deleteIfExists(directory);
            }
        }
    }

    /**
     * Each file is written to a temporary sibling and then renamed, so where atomic moves are
     * supported, readers see either the old content or the new.
     */
    private void copyAtomically(String taskId, Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // Permissions are read from the file being replaced and reapplied afterwards, so a
        // replaced file keeps its old mode while a new file keeps the attributes copied from the
        // source.
        Set<PosixFilePermission> originalPermissions = readPosixPermissions(target);
        // The name is .<name>.<taskId>.tmp in the same directory, so the rename stays on one
        // filesystem; a stale copy from an earlier attempt is deleted first.
        Path temporary = target.getParent().resolve("." + target.getFileName() + "." + taskId + ".tmp");
        Files.deleteIfExists(temporary);
        Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.READ)) {
            // Flushes content and metadata to storage before the rename.
            channel.force(true);
        }
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file if either move failed; after a successful move it no
            // longer exists.
            Files.deleteIfExists(temporary);
        }
        if (originalPermissions != null) {
            Files.setPosixFilePermissions(target, originalPermissions);
        }
    }

    /**
     * A plain recursive copy used for staging the backup. preVisitDirectory runs before a
     * directory's files, so each destination directory exists when its files arrive.
     */
    private void copyTree(final Path source, final Path target) throws IOException {
        inspect(source, false);
        Files.createDirectories(target);
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(dir);
                Files.createDirectories(target.resolve(source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                rejectSymbolicLink(file);
                Files.copy(file, target.resolve(source.relativize(file)),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void ensureBackup(Path target, Path backup, Manifest beforeManifest) throws IOException {
        // Repeat calls for the same task and target reuse an existing backup only while its digest
        // still matches the current target; otherwise the call fails rather than overwrite it.
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            Manifest existing = inspect(backup, false);
            if (!beforeManifest.sameContent(existing)) {
                throw new IOException("已有备份摘要与当前原目录不一致");
            }
            return;
        }
        // The copy is built as a sibling named config-center.staging and is moved into place only
        // after it matches the target, so a half-written copy never sits at the backup path.
        Path staging = backup.resolveSibling(backup.getFileName() + ".staging");
        deleteTree(staging);
        boolean published = false;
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
            // From here on, a failure deletes the published backup; otherwise a later call would
            // find it and reuse it.
            published = true;
            Manifest backupManifest = inspect(backup, false);
            if (!beforeManifest.sameContent(backupManifest)) {
                throw new IOException("备份摘要与原目录不一致");
            }
        } catch (IOException e) {
            if (published) deleteTree(backup);
            throw e;
        } finally {
            deleteTree(staging);
        }
    }

    /**
     * Returns null when the file is missing, when the default filesystem has no POSIX view, or
     * when reading fails; copyAtomically treats null as nothing to restore.
     */
    private static Set<PosixFilePermission> readPosixPermissions(Path file) {
        try {
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                    || !FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                return null;
            }
            return Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void rejectSymbolicLink(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) throw new IOException("不允许使用软链接: " + path);
    }

    private static String relative(Path root, Path path) {
        // inspect and exactMirror both build paths this way, so manifest keys and target lookups
        // match.
        return root.relativize(path).toString().replace('\\', '/');
    }

    private static String sha256(Path file) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = Files.newInputStream(file)) {
            int length;
            while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);
        }
        return toHex(digest.digest());
    }

    private static String sha256(byte[] content) {
        MessageDigest digest = newDigest();
        digest.update(content);
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException("当前 JDK 不支持 SHA-256", e);
        }
    }

    private static String toHex(byte[] content) {
        StringBuilder result = new StringBuilder(content.length * 2);
        // Masking with 0xff maps negative bytes to 0..255, so -1 becomes "ff"; a SHA-256 digest
        // yields 64 characters.
        for (byte value : content) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Result of backupAndReplace; backupPath, turned back into a Path, is the backup argument for
     * rollback.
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

        public Manifest getBefore() { return before; }
        public Manifest getAfter() { return after; }
        public String getBackupPath() { return backupPath; }
    }

    /**
     * Snapshot of one tree: files maps root-relative paths to fingerprints, directories leaves out
     * the root, and totalBytes is the sum of the file sizes.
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

        public String getDigest() { return digest; }
        public int getFileCount() { return fileCount; }
        public int getDirectoryCount() { return directoryCount; }
        public long getTotalBytes() { return totalBytes; }
        public Map<String, Fingerprint> getFiles() { return files; }
        public Set<String> getDirectories() { return directories; }

        public boolean sameContent(Manifest other) {
            // The digest already covers every path, size and hash; the count and byte fields are
            // compared as well, but the maps themselves are not.
            return other != null
                    && digest.equals(other.digest)
                    && fileCount == other.fileCount
                    && directoryCount == other.directoryCount
                    && totalBytes == other.totalBytes;
        }

        /**
         * Keys are kept in insertion order, and the per-file map is left out.
         */
        public Map<String, Object> summary() {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("digest", digest);
            result.put("fileCount", fileCount);
            result.put("directoryCount", directoryCount);
            result.put("totalBytes", totalBytes);
            return result;
        }
    }

    public static class Fingerprint {
        private final long size;
        private final String sha256;

        public Fingerprint(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }

        public long getSize() { return size; }
        public String getSha256() { return sha256; }
    }
}
