/*
 * Takes an uploaded ZIP for one of a fixed set of source services, unpacks it into a hidden
 * staging folder inside a batch directory, and swaps it in place of that service's current
 * directory. upload checks the arguments, unzip streams the entries under path, count and size
 * limits, and the file transaction's inspect builds a manifest of the staged config-center folder
 * whose file count is checked per service. The existing directory is then moved aside and the
 * staged one moved in. If anything fails before that last move, the old directory is moved back.
 * Deletion of the staging tree is attempted on every exit, and of the set-aside copy only after
 * success.
 */
package weaver.monitor.rule.common.ui.services.configcenter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

public class ConfigCenterZipUploadService {
    /**
     * The compressed limit is checked against the size the caller reports, not the bytes actually
     * read; the other three are enforced while streaming in unzip.
     */
    private static final long MAX_COMPRESSED_BYTES = 256L * 1024L * 1024L;
    private static final long MAX_UNCOMPRESSED_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_SINGLE_FILE_BYTES = 64L * 1024L * 1024L;
    /**
     * Counts every entry, directories included.
     */
    private static final int MAX_ENTRY_COUNT = 10_000;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Required single top-level folder in the ZIP, and also the subfolder that inspect examines
     * after unpacking.
     */
    private static final String CONFIG_CENTER = "config-center";

    /**
     * Supplies inspect for the manifest and deleteTree for cleanup.
     */
    private final ConfigCenterLocalFileTransaction fileTransaction;

    public ConfigCenterZipUploadService(ConfigCenterLocalFileTransaction fileTransaction) {
        this.fileTransaction = fileTransaction;
    }

    /**
     * Synchronized, so uploads through one instance never interleave their moves. Example: batchId
     * "b1" and sourceKey "weaver-im" stage into root/b1/.upload-weaver-im-<token>/weaver-im and
     * publish to root/b1/weaver-im.
     */
    public synchronized UploadResult upload(Path sourceRoot, String batchId, String sourceKey,
                                            String originalFileName, InputStream input,
                                            long compressedSize) throws IOException {
        validateInput(sourceRoot, batchId, sourceKey, originalFileName, input, compressedSize);
        Path normalizedRoot = sourceRoot.toAbsolutePath().normalize();
        // The batchId pattern already excludes "/" and "..", so the startsWith test is a second
        // guard against escaping the root.
        Path batchDirectory = normalizedRoot.resolve(batchId).normalize();
        if (!batchDirectory.startsWith(normalizedRoot)) {
            throw new IOException("批次目录越界");
        }
        Files.createDirectories(batchDirectory);
        // Checked after creation because the batch directory may already exist as a link.
        if (Files.isSymbolicLink(batchDirectory)) {
            throw new IOException("批次目录不能是软链接");
        }
        // A fresh token per call keeps the staging and set-aside names from clashing with
        // leftovers of earlier failed uploads.
        String uploadToken = UUID.randomUUID().toString().replace("-", "");
        Path temporaryRoot = batchDirectory.resolve(".upload-" + sourceKey + "-" + uploadToken);
        Path stagingService = temporaryRoot.resolve(sourceKey);
        Path stagingConfigCenter = stagingService.resolve(CONFIG_CENTER);
        Path targetService = batchDirectory.resolve(sourceKey);
        Path previousService = batchDirectory.resolve(".previous-" + sourceKey + "-" + uploadToken);
        // These two flags tell the catch and finally blocks how far publishing got.
        boolean previousMoved = false;
        boolean published = false;
        try {
            Files.createDirectories(temporaryRoot);
            unzip(input, stagingService);
            ConfigCenterLocalFileTransaction.Manifest manifest = fileTransaction.inspect(stagingConfigCenter, true);
            validateServiceFileCount(sourceKey, manifest.getFileCount());
            // NOFOLLOW_LINKS makes a link at the target count as existing, so it is moved aside
            // itself.
            if (Files.exists(targetService, LinkOption.NOFOLLOW_LINKS)) {
                move(targetService, previousService);
                previousMoved = true;
            }
            // Between the move aside and this move no directory exists at the target path.
            move(stagingService, targetService);
            // Set right after the move so the catch block does not restore and the finally block
            // removes the old copy.
            published = true;
            UploadResult result = new UploadResult();
            result.setBatchId(batchId);
            result.setSourceKey(sourceKey);
            result.setOriginalFileName(originalFileName);
            result.setDigest(manifest.getDigest());
            result.setFileCount(manifest.getFileCount());
            result.setDirectoryCount(manifest.getDirectoryCount());
            result.setTotalBytes(manifest.getTotalBytes());
            return result;
        } catch (IOException e) {
            // 发布失败时恢复原有目录
            if (!published && previousMoved && !Files.exists(targetService, LinkOption.NOFOLLOW_LINKS)
                    && Files.exists(previousService, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    move(previousService, targetService);
                } catch (IOException restoreError) {
                    // Kept as suppressed so the original failure stays the thrown error.
                    e.addSuppressed(restoreError);
                }
            }
            throw e;
        } finally {
            // After a successful publish the staging root holds nothing but its emptied folder,
            // since the service directory was moved out of it.
            deleteQuietly(temporaryRoot);
            if (published) {
                deleteQuietly(previousService);
            }
        }
    }

    private void validateInput(Path sourceRoot, String batchId, String sourceKey, String originalFileName,
                               InputStream input, long compressedSize) throws IOException {
        // The root must be a real directory, not a symbolic link.
        if (sourceRoot == null || !Files.isDirectory(sourceRoot, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(sourceRoot)) {
            throw new IOException("config-center 来源根目录不可用: " + sourceRoot);
        }
        // Allows 1 to 64 letters, digits, underscores or hyphens.
        if (StringUtils.isBlank(batchId) || !batchId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IOException("batchId 格式不正确");
        }
        if (!isSupportedSource(sourceKey)) {
            throw new IOException("来源服务不受支持: " + sourceKey);
        }
        // Only the name is checked, case-insensitively, so "DATA.ZIP" passes; content is judged
        // later by unzip.
        if (StringUtils.isBlank(originalFileName) || !originalFileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IOException("只允许上传 ZIP 文件");
        }
        // A reported size of zero or less counts as empty.
        if (input == null || compressedSize <= 0) {
            throw new IOException("上传的 ZIP 文件为空");
        }
        if (compressedSize > MAX_COMPRESSED_BYTES) {
            throw new IOException("ZIP 文件不能超过 256 MB");
        }
    }

    private void unzip(InputStream input, Path destination) throws IOException {
        long totalBytes = 0;
        int entryCount = 0;
        Set<String> outputs = new HashSet<String>();
        byte[] buffer = new byte[BUFFER_SIZE];
        // Entry names are decoded as UTF-8; a malformed name raises IllegalArgumentException,
        // which is rewrapped below.
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entryCount++;
                if (entryCount > MAX_ENTRY_COUNT) {
                    throw new IOException("ZIP 条目数量超过 " + MAX_ENTRY_COUNT);
                }
                String entryName = validateEntryName(entry.getName(), entry.isDirectory());
                // Example: a directory entry "config-center/a/" and a file entry "config-center/a"
                // normalize to the same path, so the later of the two is rejected as a duplicate.
                Path output = destination.resolve(entryName).normalize();
                if (!output.startsWith(destination)) {
                    throw new IOException("ZIP 包含非法路径: " + entry.getName());
                }
                String outputKey = output.toString();
                if (!outputs.add(outputKey)) {
                    throw new IOException("ZIP 包含重复路径: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(output);
                    zip.closeEntry();
                    continue;
                }
                // File entries may come without their parent directory entries, so parents are
                // created here.
                Files.createDirectories(output.getParent());
                long fileBytes = 0;
                // CREATE_NEW fails if the file already exists, so no entry can overwrite another.
                try (OutputStream out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        fileBytes += read;
                        totalBytes += read;
                        // Both limits are tested after counting a chunk but before writing it, so
                        // a chunk that crosses a limit is never written.
                        if (fileBytes > MAX_SINGLE_FILE_BYTES) {
                            throw new IOException("ZIP 内单个文件不能超过 64 MB: " + entryName);
                        }
                        if (totalBytes > MAX_UNCOMPRESSED_BYTES) {
                            throw new IOException("ZIP 解压后总大小不能超过 512 MB");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("ZIP 文件格式或文件名编码不正确", e);
        }
        // An archive without any entries is rejected here.
        if (entryCount == 0) {
            throw new IOException("ZIP 文件为空");
        }
    }

    private String validateEntryName(String entryName, boolean directory) throws IOException {
        // Names must be non-blank, at most 1024 characters, use only forward slashes, and be
        // relative.
        if (StringUtils.isBlank(entryName) || entryName.length() > 1024 || entryName.indexOf('\\') >= 0
                || entryName.startsWith("/")) {
            throw new IOException("ZIP 包含非法路径: " + entryName);
        }
        // split drops trailing empty strings, so "config-center/" yields the single segment
        // "config-center".
        String[] segments = entryName.split("/");
        for (String segment : segments) {
            if (".".equals(segment) || "..".equals(segment)) {
                throw new IOException("ZIP 包含非法路径: " + entryName);
            }
        }
        // "config-center/app.yml" passes; "other/app.yml" is rejected.
        if (!CONFIG_CENTER.equals(segments[0])) {
            throw new IOException("ZIP 必须以 " + CONFIG_CENTER + " 作为唯一根目录");
        }
        // A plain file named "config-center" is rejected; the directory entry "config-center/" is
        // accepted.
        if (segments.length == 1 && !directory) {
            throw new IOException("ZIP 中的 " + CONFIG_CENTER + " 必须是目录");
        }
        return entryName;
    }

    /**
     * The count comes from the manifest of the staged config-center folder. E10 needs at least 100
     * files; weaver-secondev-service allows at most 60 and weaver-im at most 6, so seven files
     * fail for weaver-im.
     */
    void validateServiceFileCount(String sourceKey, int fileCount) throws IOException {
        if ("E10".equals(sourceKey) && fileCount < 100) {
            throw new IOException("E10 的 " + CONFIG_CENTER + " 配置文件不能少于 100 个，实际 " + fileCount + " 个");
        }
        if ("weaver-secondev-service".equals(sourceKey) && fileCount > 60) {
            throw new IOException("weaver-secondev-service 的 " + CONFIG_CENTER
                    + " 配置文件不能超过 60 个，实际 " + fileCount + " 个");
        }
        if ("weaver-im".equals(sourceKey) && fileCount > 6) {
            throw new IOException("weaver-im 的 " + CONFIG_CENTER
                    + " 配置文件不能超过 6 个，实际 " + fileCount + " 个");
        }
    }

    /**
     * The same three keys are the ones given count rules in validateServiceFileCount.
     */
    private boolean isSupportedSource(String sourceKey) {
        return "E10".equals(sourceKey)
                || "weaver-secondev-service".equals(sourceKey)
                || "weaver-im".equals(sourceKey);
    }

    /**
     * Falls back to a plain move when the file system cannot move atomically; without
     * REPLACE_EXISTING that plain move fails if the target exists.
     */
    private void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target);
        }
    }

    /**
     * Swallows every exception so cleanup in the finally block cannot replace the result or the
     * original error.
     */
    private void deleteQuietly(Path path) {
        try {
            fileTransaction.deleteTree(path);
        } catch (Exception ignored) {
            // 清理失败时忽略异常。
        }
    }

    /**
     * Filled by upload from its arguments and the manifest of the published config-center folder.
     */
    public static class UploadResult {
        private String batchId;
        private String sourceKey;
        private String originalFileName;
        private String digest;
        private int fileCount;
        private int directoryCount;
        private long totalBytes;

        public String getBatchId() {
            return batchId;
        }

        public void setBatchId(String batchId) {
            this.batchId = batchId;
        }

        public String getSourceKey() {
            return sourceKey;
        }

        public void setSourceKey(String sourceKey) {
            this.sourceKey = sourceKey;
        }

        public String getOriginalFileName() {
            return originalFileName;
        }

        public void setOriginalFileName(String originalFileName) {
            this.originalFileName = originalFileName;
        }

        public String getDigest() {
            return digest;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public int getFileCount() {
            return fileCount;
        }

        public void setFileCount(int fileCount) {
            this.fileCount = fileCount;
        }

        public int getDirectoryCount() {
            return directoryCount;
        }

        public void setDirectoryCount(int directoryCount) {
            this.directoryCount = directoryCount;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
