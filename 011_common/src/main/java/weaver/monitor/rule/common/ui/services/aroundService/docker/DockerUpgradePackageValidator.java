/*
 * Checks Docker upgrade packages before use: a single-architecture docker-<version>[-<arch>].tgz
 * that must hold the eight named binaries, and an outer update_docker_*.tar.gz bundle that carries
 * one such archive per architecture plus a script. Each archive is read twice. First,
 * validatePhysicalTar walks the raw decompressed TAR blocks under byte and entry limits. Then a
 * TarInputStream pass checks names and duplicates, and reads each binary's ELF header to find its
 * architecture. validateBundle unpacks the inner archives into an architectures directory and runs
 * validate on each one. extractValidated re-runs validate, compares the expected digest and
 * architecture, and only then writes the binaries into a work directory, which it deletes on
 * failure.
 */
package weaver.monitor.rule.common.ui.services.aroundService.docker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

import weaver.monitor.model.BaseException;

/** Docker 升级包校验器。 */
public final class DockerUpgradePackageValidator {
    /**
     * Architecture names returned by readElfArchitecture and accepted as the optional suffix in
     * PACKAGE_NAME; the bundle needs one archive for each.
     */
    public static final String X86_ARCH = "x86_64";
    public static final String ARM_ARCH = "aarch64";

    /**
     * True only when the probe reports exactly "READY" and a non-null target differs from the
     * current version. A null current version with a non-null target also counts as different.
     */
    public static boolean shouldScheduleUpgrade(String probeStatus, String currentVersion, String targetVersion) {
        return "READY".equals(probeStatus) && targetVersion != null && !targetVersion.equals(currentVersion);
    }

    /**
     * Group 1 is the version and group 2 is the optional architecture. The lazy repetition lets
     * the "-x86_64" or "-aarch64" suffix land in group 2 instead of being absorbed into the
     * version. For example, "docker-24.0.7-x86_64.tgz" gives version "24.0.7" and arch "x86_64",
     * while "docker-24.0.7.tgz" leaves group 2 null.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("^docker-([0-9][0-9A-Za-z]*(?:[._+-][0-9A-Za-z]+)*?)"
                    + "(?:-(x86_64|aarch64))?\\.tgz$");
    private static final Pattern BUNDLE_NAME =
            Pattern.compile("^update_docker_[0-9A-Za-z][0-9A-Za-z._+-]*\\.tar\\.gz$");
    /**
     * Limit on an inner archive, both as an uploaded file in validate and as an entry size inside
     * the bundle.
     */
    private static final long MAX_ARCHIVE_BYTES = 200L * 1024 * 1024;
    private static final long MAX_BUNDLE_BYTES = 500L * 1024 * 1024;
    /**
     * 401 MiB is exactly two entries of MAX_ARCHIVE_BYTES (200 MiB each) plus one script of
     * MAX_SCRIPT_BYTES (1 MiB).
     */
    private static final long MAX_BUNDLE_EXPANDED_BYTES = 401L * 1024 * 1024;
    private static final long MAX_SCRIPT_BYTES = 1024L * 1024;
    /**
     * Room for the update_docker directory, the script and the two architecture archives.
     */
    private static final int MAX_BUNDLE_ENTRIES = 4;
    private static final long MAX_EXPANDED_BYTES = 700L * 1024 * 1024;
    /**
     * Room for one "docker" directory entry plus the eight DOCKER_BINARIES.
     */
    private static final int MAX_ENTRIES = 9;
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Standard ustar header layout: 512-byte blocks, a 12-byte octal size at offset 124, an 8-byte
     * octal checksum at 148, and the typeflag byte at 156.
     */
    private static final int TAR_BLOCK_SIZE = 512;
    private static final int TAR_CHECKSUM_OFFSET = 148;
    private static final int TAR_CHECKSUM_LENGTH = 8;
    private static final int TAR_SIZE_OFFSET = 124;
    private static final int TAR_SIZE_LENGTH = 12;
    private static final int TAR_TYPE_FLAG_OFFSET = 156;
    /**
     * Added to the payload limit to bound the whole decompressed TAR stream, which also holds
     * headers, block padding and the end-of-archive blocks.
     */
    private static final long MAX_TAR_OVERHEAD_BYTES = 1024L * 1024;
    /**
     * Every single-architecture package must contain exactly these eight file names under docker/,
     * each once.
     */
    private static final Set<String> DOCKER_BINARIES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("docker", "dockerd", "docker-init", "docker-proxy", "containerd",
                    "containerd-shim-runc-v2", "ctr", "runc")));

    /** 结构化的升级包架构信息。 */
    public static final class ValidationResult {
        /**
         * Lowercase hex SHA-256 of the file on disk; the version comes from the file name, and the
         * architecture from the ELF headers.
         */
        private final String uploadedSha256;
        private final String targetVersion;
        private final String architecture;

        private ValidationResult(String uploadedSha256, String targetVersion, String architecture) {
            this.uploadedSha256 = uploadedSha256;
            this.targetVersion = targetVersion;
            this.architecture = architecture;
        }

        public String getUploadedSha256() { return uploadedSha256; }
        public String getTargetVersion() { return targetVersion; }
        public String getArchitecture() { return architecture; }
    }

    /** 外层双架构包校验结果。 */
    public static final class BundleValidationResult {
        private final String uploadedSha256;
        private final String targetVersion;
        /**
         * Keyed by architecture name, in the order the inner archives appeared in the bundle,
         * pointing at the extracted files under the architectures directory.
         */
        private final Map<String, File> archives;
        private final Map<String, ValidationResult> validations;

        private BundleValidationResult(String uploadedSha256, String targetVersion,
                Map<String, File> archives, Map<String, ValidationResult> validations) {
            this.uploadedSha256 = uploadedSha256;
            this.targetVersion = targetVersion;
            // Both maps are copied, so later changes to the caller's maps are not visible through
            // the getters.
            this.archives = Collections.unmodifiableMap(new LinkedHashMap<String, File>(archives));
            this.validations = Collections.unmodifiableMap(new LinkedHashMap<String, ValidationResult>(validations));
        }

        public String getUploadedSha256() { return uploadedSha256; }
        public String getTargetVersion() { return targetVersion; }
        public Map<String, File> getArchives() { return archives; }
        public Map<String, ValidationResult> getValidations() { return validations; }
    }

    /**
     * Static helpers only; no instances.
     */
    private DockerUpgradePackageValidator() {
    }

    /**
     * Validates an outer bundle and leaves its two inner archives in
     * packageDirectory/architectures. That directory is replaced on every call and deleted again
     * if anything fails.
     */
    public static BundleValidationResult validateBundle(File uploadedFile, File packageDirectory) {
        if (uploadedFile == null || !uploadedFile.isFile() || Files.isSymbolicLink(uploadedFile.toPath())) {
            throw invalid("Docker升级包不存在、不是普通文件或是符号链接");
        }
        // The upload must sit directly in packageDirectory after resolving links, so the
        // architectures directory is created next to it.
        if (packageDirectory == null || !packageDirectory.isDirectory()
                || !sameCanonicalFile(uploadedFile.getParentFile(), packageDirectory)) {
            throw invalid("Docker升级包目录不合法");
        }
        if (uploadedFile.length() <= 0 || uploadedFile.length() > MAX_BUNDLE_BYTES) {
            throw invalid("Docker升级包大小不合法");
        }
        if (!BUNDLE_NAME.matcher(uploadedFile.getName()).matches()) {
            throw invalid("Docker升级包文件名必须符合 update_docker_<版本>.tar.gz");
        }
        File root = new File(packageDirectory, "architectures");
        Map<String, File> archives = new LinkedHashMap<String, File>();
        try {
            // The raw-block scan runs before anything is deleted or written, so a malformed bundle
            // leaves an existing architectures directory untouched.
            validatePhysicalTar(uploadedFile, MAX_BUNDLE_EXPANDED_BYTES, MAX_BUNDLE_ENTRIES);
        } catch (Exception exception) {
            throw invalid("Docker双架构升级包校验失败: " + exception.getMessage());
        }
        try {
            // Any earlier result is removed first. mkdir returns false if the directory still
            // exists, so a leftover directory aborts the run.
            deleteTree(root);
            if (!root.mkdir() || Files.isSymbolicLink(root.toPath())) {
                throw new IOException("无法创建Docker架构包目录");
            }
            int entryCount = 0;
            boolean rootDirectory = false;
            boolean script = false;
            try (InputStream file = new BufferedInputStream(new FileInputStream(uploadedFile));
                    TarInputStream tar = new TarInputStream(new GZIPInputStream(file))) {
                TarEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    entryCount++;
                    if (entryCount > MAX_BUNDLE_ENTRIES) {
                        throw new IOException("外层Docker升级包条目数量超过限制");
                    }
                    String name = normalizeEntryName(entry.getName());
                    validateEntry(entry, name);
                    if (entry.isDirectory()) {
                        // Only one directory entry is allowed, and it must be named exactly
                        // update_docker after normalization.
                        if (!"update_docker".equals(name) || rootDirectory) {
                            throw new IOException("外层Docker升级包目录不合法: " + name);
                        }
                        rootDirectory = true;
                    } else if ("update_docker/update_docker.sh".equals(name)) {
                        // The script is only size-checked and drained so the stream reaches the
                        // next entry; it is not written to disk.
                        if (script || entry.getSize() > MAX_SCRIPT_BYTES) {
                            throw new IOException("外层Docker升级包脚本重复或过大");
                        }
                        script = true;
                        drain(tar, entry.getSize());
                    } else if (name.startsWith("update_docker/")
                            && name.indexOf('/', "update_docker/".length()) < 0) {
                        // This branch is reached only for a file directly inside update_docker/;
                        // deeper paths fall through to the rejection below.
                        String nestedName = name.substring("update_docker/".length());
                        Matcher matcher = PACKAGE_NAME.matcher(nestedName);
                        // Inside a bundle the architecture suffix is mandatory, because it becomes
                        // the map key and is later compared with the ELF result.
                        if (!matcher.matches() || matcher.group(2) == null) {
                            throw new IOException("内层架构包文件名不合法: " + nestedName);
                        }
                        String declaredArch = matcher.group(2);
                        if (archives.containsKey(declaredArch)
                                || entry.getSize() <= 0
                                || entry.getSize() > MAX_ARCHIVE_BYTES) {
                            throw new IOException("内层架构包重复或大小不合法: " + nestedName);
                        }
                        // The canonical target must have root as its parent, which keeps the
                        // written file inside the architectures directory.
                        File target = new File(root, nestedName).getCanonicalFile();
                        if (!root.getCanonicalFile().equals(target.getParentFile())) {
                            throw new IOException("内层架构包路径越界: " + nestedName);
                        }
                        // The entry is written to a ".part" name and then moved into place.
                        // Files.move without options fails if the target already exists.
                        File temporary = new File(root, nestedName + ".part");
                        try (OutputStream output = new FileOutputStream(temporary)) {
                            copyExactly(tar, entry.getSize(), output);
                        }
                        Files.move(temporary.toPath(), target.toPath());
                        archives.put(declaredArch, target);
                    } else {
                        throw new IOException("外层Docker升级包路径不合法: " + name);
                    }
                }
            }
            // Exactly two archives, one for x86_64 and one for aarch64, and the update_docker
            // directory entry must have been seen.
            if (!rootDirectory || archives.size() != 2
                    || !archives.containsKey(X86_ARCH) || !archives.containsKey(ARM_ARCH)) {
                throw new IOException("外层Docker升级包必须同时包含x86_64和aarch64架构包");
            }
            Map<String, ValidationResult> validations = new LinkedHashMap<String, ValidationResult>();
            String targetVersion = null;
            for (Map.Entry<String, File> entry : archives.entrySet()) {
                // Passing root as the directory satisfies validate's parent check, since every
                // extracted archive was placed directly in root.
                ValidationResult result = validate(entry.getValue(), root);
                if (!entry.getKey().equals(result.getArchitecture())) {
                    throw new IOException("内层包声明架构与ELF架构不一致: " + entry.getValue().getName());
                }
                // The first archive sets the version and the second must match it. For example,
                // docker-24.0.7-x86_64.tgz with docker-24.0.8-aarch64.tgz is rejected.
                if (targetVersion == null) {
                    targetVersion = result.getTargetVersion();
                } else if (!targetVersion.equals(result.getTargetVersion())) {
                    throw new IOException("两个架构包的Docker版本不一致");
                }
                validations.put(entry.getKey(), result);
            }
            // The digest reported is that of the outer bundle file, not of the inner archives.
            return new BundleValidationResult(sha256(uploadedFile), targetVersion, archives, validations);
        } catch (BaseException exception) {
            try { deleteTree(root); } catch (Exception ignored) { }
            throw exception;
        } catch (Exception exception) {
            try { deleteTree(root); } catch (Exception ignored) { }
            throw invalid("Docker双架构升级包校验失败: " + exception.getMessage());
        }
    }

    /**
     * Validates a single-architecture archive and returns its version, detected architecture and
     * SHA-256. The digest is computed only after the content checks pass.
     */
    public static ValidationResult validate(File uploadedFile, File packageDirectory) {
        if (uploadedFile == null || !uploadedFile.isFile() || Files.isSymbolicLink(uploadedFile.toPath())) {
            throw invalid("Docker升级包不存在、不是普通文件或是符号链接");
        }
        if (packageDirectory == null || !packageDirectory.isDirectory()
                || !sameCanonicalFile(uploadedFile.getParentFile(), packageDirectory)) {
            throw invalid("Docker升级包目录不合法");
        }
        if (uploadedFile.length() <= 0 || uploadedFile.length() > MAX_ARCHIVE_BYTES) {
            throw invalid("Docker升级包大小不合法");
        }
        Matcher nameMatcher = PACKAGE_NAME.matcher(uploadedFile.getName());
        if (!nameMatcher.matches()) {
            throw invalid("Docker升级包文件名必须符合 docker-<版本>[-<x86_64|aarch64>].tgz");
        }
        String version = nameMatcher.group(1);
        String declaredArch = nameMatcher.group(2);
        String actualArch = validateArchive(uploadedFile);
        // A name without an architecture suffix accepts whichever supported architecture the ELF
        // headers report.
        if (declaredArch != null && !declaredArch.equals(actualArch)) {
            throw invalid("文件名架构与包内ELF架构不一致: " + declaredArch + " / " + actualArch);
        }
        String uploadedSha;
        uploadedSha = sha256(uploadedFile);
        return new ValidationResult(uploadedSha, version, actualArch);
    }

    /**
     * Extracts the eight binaries into workDirectory/docker and returns that directory in
     * canonical form. It fails unless the file still passes validate and matches the digest and
     * architecture recorded for the task.
     */
    public static File extractValidated(
            File uploadedFile,
            File workDirectory,
            String expectedSha256,
            String expectedArchitecture) {
        // The file's own parent is passed as the directory, so validate's location check always
        // matches here.
        ValidationResult result = validate(uploadedFile, uploadedFile.getParentFile());
        // The digest comparison ignores case. A null expected digest or architecture fails the
        // comparison and is rejected.
        if (!result.getUploadedSha256().equalsIgnoreCase(expectedSha256)
                || !result.getArchitecture().equals(expectedArchitecture)) {
            throw invalid("Master本机升级包SHA-256或架构与任务不一致");
        }
        File target = new File(workDirectory, "docker");
        try {
            // The whole workDirectory is deleted, not only its docker subdirectory, and mkdirs
            // then recreates both.
            deleteTree(workDirectory);
            if (!target.mkdirs() || Files.isSymbolicLink(target.toPath())) {
                throw new IOException("无法创建Master本机Docker解包目录");
            }
            Set<String> seen = new HashSet<String>();
            try (InputStream file = new BufferedInputStream(new FileInputStream(uploadedFile));
                    TarInputStream tar = new TarInputStream(new GZIPInputStream(file))) {
                TarEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    String name = normalizeEntryName(entry.getName());
                    // Directory entries need no output, because the single target directory was
                    // already created.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (!name.startsWith("docker/") || name.indexOf('/', "docker/".length()) >= 0) {
                        throw new IOException("Docker升级包路径不合法: " + name);
                    }
                    String binary = name.substring("docker/".length());
                    if (!DOCKER_BINARIES.contains(binary) || !seen.add(binary)) {
                        throw new IOException("Docker升级包文件不合法或重复: " + name);
                    }
                    File output = new File(target, binary).getCanonicalFile();
                    if (!target.getCanonicalFile().equals(output.getParentFile())) {
                        throw new IOException("Docker升级包包含越界路径: " + name);
                    }
                    try (OutputStream destination = new FileOutputStream(output)) {
                        copyExactly(tar, entry.getSize(), destination);
                    }
                }
            }
            // Fails if any of the eight binaries was not written, leaving no partial set in place
            // since the catch deletes workDirectory.
            if (!seen.equals(DOCKER_BINARIES)) {
                throw new IOException("Docker升级包缺少二进制文件");
            }
            return target.getCanonicalFile();
        } catch (Exception exception) {
            try { deleteTree(workDirectory); } catch (Exception ignored) { }
            throw invalid("Master本机Docker升级包解包失败: " + exception.getMessage());
        }
    }

    /**
     * Copies exactly size bytes of the current entry and throws if the input ends first. A read of
     * 0 simply repeats the loop.
     */
    private static void copyExactly(InputStream input, long size, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        while (copied < size) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, size - copied));
            if (read < 0) {
                throw new IOException("Docker升级包条目提前结束");
            }
            output.write(buffer, 0, read);
            copied += read;
        }
    }

    /**
     * Compares canonical forms, so "dir/./x" and a link to x count as the same file. Null input or
     * an I/O error gives false.
     */
    private static boolean sameCanonicalFile(File left, File right) {
        try {
            return left != null && right != null
                    && left.getCanonicalFile().equals(right.getCanonicalFile());
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Collects every path first, then deletes deepest paths before shallower ones, so each
     * directory is already empty when its turn comes. Files.walk does not follow links by default,
     * so a link is removed rather than its target. A missing or null target is a no-op.
     */
    private static void deleteTree(File target) throws IOException {
        if (target == null || !target.exists()) {
            return;
        }
        final List<Path> paths = new ArrayList<Path>();
        try (Stream<Path> stream = Files.walk(target.toPath())) {
            stream.forEach(paths::add);
        }
        // Ordering by descending path depth is enough; siblings at the same depth can be deleted
        // in any order.
        Collections.sort(paths, new Comparator<Path>() {
            @Override
            public int compare(Path left, Path right) {
                return right.getNameCount() - left.getNameCount();
            }
        });
        for (Path path : paths) {
            Files.deleteIfExists(path);
        }
    }

    /**
     * Returns "x86_64" or "aarch64" for an archive whose docker/ directory holds exactly the eight
     * binaries, all of one ELF architecture. Entry count and total size are checked again in this
     * logical pass.
     */
    private static String validateArchive(File uploadedFile) {
        Set<String> seen = new HashSet<String>();
        String archiveArchitecture = null;
        long expandedBytes = 0;
        int entryCount = 0;
        try {
            validatePhysicalTar(uploadedFile, MAX_EXPANDED_BYTES, MAX_ENTRIES);
        } catch (Exception exception) {
            throw invalid("Docker升级包物理TAR校验失败: " + exception.getMessage());
        }
        try (InputStream file = new BufferedInputStream(new FileInputStream(uploadedFile));
                TarInputStream tar = new TarInputStream(new GZIPInputStream(file))) {
            TarEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                entryCount++;
                if (entryCount > MAX_ENTRIES) {
                    throw invalid("Docker升级包条目数量超过限制");
                }
                String name = normalizeEntryName(entry.getName());
                validateEntry(entry, name);
                if (entry.isDirectory()) {
                    // The only directory entry accepted is "docker" with zero size; it is not
                    // counted in seen.
                    if (!"docker".equals(name) || entry.getSize() != 0) {
                        throw invalid("Docker升级包目录不合法: " + name);
                    }
                    continue;
                }
                // Files must sit directly under docker/. For example, "docker/bin/runc" is
                // rejected here because of the second slash.
                if (!name.startsWith("docker/") || name.indexOf('/', "docker/".length()) >= 0) {
                    throw invalid("Docker升级包路径不合法: " + name);
                }
                String binary = name.substring("docker/".length());
                if (!DOCKER_BINARIES.contains(binary) || !seen.add(binary)) {
                    throw invalid("Docker升级包文件不合法或重复: " + name);
                }
                // Written as a subtraction so the running total cannot overflow before the 700 MiB
                // comparison.
                if (entry.getSize() > MAX_EXPANDED_BYTES - expandedBytes) {
                    throw invalid("Docker升级包解压后超过大小限制");
                }
                // Consumes the whole entry, leaving the stream at the next header.
                String entryArchitecture = readElfArchitecture(tar, entry.getSize(), binary);
                expandedBytes += entry.getSize();
                if (archiveArchitecture == null) {
                    archiveArchitecture = entryArchitecture;
                } else if (!archiveArchitecture.equals(entryArchitecture)) {
                    throw invalid("Docker升级包包含混合架构二进制");
                }
            }
        } catch (BaseException exception) {
            throw exception;
        } catch (Exception exception) {
            throw invalid("Docker升级包解析失败: " + exception.getMessage());
        }
        // The missing names are listed in the message. An archive with no file entries fails here
        // before the architecture check.
        if (!seen.equals(DOCKER_BINARIES)) {
            Set<String> missing = new HashSet<String>(DOCKER_BINARIES);
            missing.removeAll(seen);
            throw invalid("Docker升级包缺少文件: " + missing);
        }
        // Unrecognized ELF machines come back as "elf-<n>" and are rejected here.
        if (!X86_ARCH.equals(archiveArchitecture) && !ARM_ARCH.equals(archiveArchitecture)) {
            throw invalid("Docker升级包架构不支持: " + archiveArchitecture);
        }
        return archiveArchitecture;
    }

    /**
     * Reads the first 20 bytes of the entry, which cover the ELF identification bytes and the
     * 2-byte e_machine field at offsets 18–19. It then drains the rest of the entry before
     * inspecting the header.
     */
    private static String readElfArchitecture(InputStream input, long size, String binary) throws IOException {
        if (size < 20) {
            throw invalid("Docker升级包包含无效ELF文件: " + binary);
        }
        byte[] header = new byte[20];
        readExactly(input, header, 0, header.length);
        drain(input, size - header.length);
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
            throw invalid("Docker升级包包含非ELF文件: " + binary);
        }
        // Byte 4 must be 2, the 64-bit class, and byte 6 must be 1, the ELF version; byte 5 gives
        // the byte order checked below.
        if (header[4] != 2 || header[6] != 1) {
            throw invalid("Docker升级包只允许64位标准ELF文件: " + binary);
        }
        if (header[5] != 1 && header[5] != 2) {
            throw invalid("Docker升级包ELF字节序不支持: " + binary);
        }
        // Byte order decides which byte is high. For little-endian bytes 0x3e 0x00 the result is
        // 62, which maps to x86_64; bytes 0xb7 0x00 give 183, which maps to aarch64.
        int machine = header[5] == 1
                ? (header[18] & 0xff) | ((header[19] & 0xff) << 8)
                : (header[19] & 0xff) | ((header[18] & 0xff) << 8);
        if (machine == 62) {
            return X86_ARCH;
        }
        if (machine == 183) {
            return ARM_ARCH;
        }
        return "elf-" + machine;
    }

    /**
     * Applied to every logical entry after normalization. It rejects empty or absolute names,
     * names with "../", a bare "..", backslashes, any entry that is neither a plain file nor a
     * directory, and negative sizes.
     */
    private static void validateEntry(TarEntry entry, String name) {
        if (name.length() == 0 || name.startsWith("/") || name.contains("../")
                || "..".equals(name) || name.contains("\\")) {
            throw invalid("Docker升级包包含越界路径: " + name);
        }
        if (!entry.isDirectory() && !entry.isFile()) {
            throw invalid("Docker升级包不允许链接或特殊文件: " + name);
        }
        if (entry.getSize() < 0) {
            throw invalid("Docker升级包条目大小不合法: " + name);
        }
    }

    /**
     * Fills length bytes from offset or throws if the stream ends first.
     */
    private static void readExactly(InputStream input, byte[] data, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = input.read(data, offset + total, length - total);
            if (read < 0) {
                throw new IOException("压缩包条目提前结束");
            }
            total += read;
        }
    }

    /**
     * Reads and discards exactly size bytes, so the next getNextEntry starts at the correct
     * position.
     */
    private static void drain(InputStream input, long size) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long skipped = 0;
        while (skipped < size) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, size - skipped));
            if (read < 0) {
                throw new IOException("压缩包条目提前结束");
            }
            skipped += read;
        }
    }

    /**
     * Strips every leading "./" and trailing "/". For example, "./docker/" becomes "docker", "./"
     * becomes "" (rejected later as empty), and null becomes "".
     */
    private static String normalizeEntryName(String name) {
        String result = name == null ? "" : name;
        while (result.startsWith("./")) {
            result = result.substring(2);
        }
        while (result.endsWith("/") && result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * 逐个扫描解压后的 512 字节 TAR 头块，校验头校验和、条目类型、大小、对齐填充和结束标记。
     */
    private static void validatePhysicalTar(File archive, long maxPayload, int maxEntryCount)
            throws IOException {
        // The range check keeps maxPayload + 1 MiB from overflowing. For example, the 700 MiB
        // payload limit gives a 701 MiB cap on the decompressed stream.
        if (maxPayload < 0 || maxPayload > Long.MAX_VALUE - MAX_TAR_OVERHEAD_BYTES) {
            throw new IllegalArgumentException("Docker 升级包解压大小限制不合法");
        }
        validatePhysicalTar(
                archive,
                maxPayload,
                maxPayload + MAX_TAR_OVERHEAD_BYTES,
                maxEntryCount);
    }

    /**
     * Package-private overload that takes the stream cap directly. The cap must allow at least the
     * two 512-byte end blocks.
     */
    static void validatePhysicalTar(
            File archive,
            long maxPayload,
            long maxTarBytes,
            int maxEntryCount) throws IOException {
        if (archive == null || maxPayload < 0 || maxTarBytes < TAR_BLOCK_SIZE * 2L
                || maxEntryCount <= 0) {
            throw new IllegalArgumentException("Docker 升级包物理校验参数不合法");
        }
        try (InputStream file = new BufferedInputStream(new FileInputStream(archive));
                InputStream gzip = new GZIPInputStream(file);
                InputStream tar = new LimitedInputStream(gzip, maxTarBytes)) {
            scanPhysicalTar(tar, maxPayload, maxEntryCount);
        }
    }

    /**
     * Walks the stream one header at a time. An all-zero block must be followed by a second zero
     * block and then only zero bytes to EOF. Every other block is a header whose checksum, octal
     * size, typeflag and payload budget are checked before its content and zero padding are
     * skipped.
     */
    private static void scanPhysicalTar(
            InputStream tar,
            long maxPayload,
            int maxEntryCount) throws IOException {
        byte[] header = new byte[TAR_BLOCK_SIZE];
        byte[] scratch = new byte[BUFFER_SIZE];
        long payload = 0L;
        int entryCount = 0;
        while (true) {
            readExactly(tar, header, 0, header.length, "TAR 头");
            if (isZeroBlock(header)) {
                byte[] second = new byte[TAR_BLOCK_SIZE];
                readExactly(tar, second, 0, second.length, "TAR 结束块");
                if (!isZeroBlock(second)) {
                    throw invalidTar("Docker 升级包 TAR 结束标记不完整");
                }
                requireOnlyZerosUntilEnd(tar, scratch);
                return;
            }

            entryCount++;
            if (entryCount > maxEntryCount) {
                throw invalidTar("Docker 升级包物理条目数量超过限制");
            }
            // A header that is not all zeros must carry a correct checksum; a blank checksum field
            // fails in parseTarOctal.
            validateTarChecksum(header);
            long size = parseTarOctal(
                    header,
                    TAR_SIZE_OFFSET,
                    TAR_SIZE_LENGTH,
                    "条目大小");
            byte typeFlag = header[TAR_TYPE_FLAG_OFFSET];
            // 仅允许普通文件（0 和 NUL）与目录（5）。
            if (typeFlag != 0 && typeFlag != '0' && typeFlag != '5') {
                throw invalidTar("Docker 升级包不允许扩展头、链接或特殊文件，"
                        + "typeflag=" + printableTypeFlag(typeFlag));
            }
            if (typeFlag == '5' && size != 0) {
                throw invalidTar("Docker 升级包目录条目大小必须为0");
            }
            // An overflow-safe form of payload + size > maxPayload.
            if (size > maxPayload - payload) {
                throw invalidTar("Docker 升级包物理负载超过大小限制");
            }
            payload += size;
            skipExactly(tar, size, scratch, false, "TAR 条目内容");
            // Rounds content up to whole blocks. For example, size 1000 gives (512 − 488) % 512 =
            // 24 padding bytes, while 1024 and 0 both give 0.
            long padding = (TAR_BLOCK_SIZE - size % TAR_BLOCK_SIZE) % TAR_BLOCK_SIZE;
            skipExactly(tar, padding, scratch, true, "TAR 条目填充");
        }
    }

    /**
     * Sums all 512 header bytes as unsigned values, counting the 8 checksum bytes as spaces, and
     * compares the total with the stored octal value.
     */
    private static void validateTarChecksum(byte[] header) throws IOException {
        long expected = parseTarOctal(
                header,
                TAR_CHECKSUM_OFFSET,
                TAR_CHECKSUM_LENGTH,
                "头校验和");
        long actual = 0L;
        for (int i = 0; i < header.length; i++) {
            actual += (i >= TAR_CHECKSUM_OFFSET && i < TAR_CHECKSUM_OFFSET + TAR_CHECKSUM_LENGTH)
                    ? ' ' : (header[i] & 0xff);
        }
        if (expected != actual) {
            throw invalidTar("Docker 升级包 TAR 头校验和不匹配");
        }
    }

    /**
     * Parses an octal field that may have leading and trailing NULs or spaces. For example,
     * "00000001750\0" gives 1000. The field must contain at least one digit and nothing else.
     */
    private static long parseTarOctal(
            byte[] data,
            int offset,
            int length,
            String field) throws IOException {
        // A set high bit in the first byte marks the binary (base-256) size form, which is
        // refused.
        if ((data[offset] & 0x80) != 0) {
            throw invalidTar("Docker 升级包 TAR " + field + "不允许 base-256 编码");
        }
        int cursor = offset;
        int end = offset + length;
        while (cursor < end && (data[cursor] == 0 || data[cursor] == ' ')) {
            cursor++;
        }
        long result = 0L;
        boolean digits = false;
        while (cursor < end && data[cursor] >= '0' && data[cursor] <= '7') {
            int item = data[cursor] - '0';
            // Guards result * 8 + item so it never exceeds Long.MAX_VALUE.
            if (result > (Long.MAX_VALUE - item) / 8L) {
                throw invalidTar("Docker 升级包 TAR " + field + "溢出");
            }
            result = result * 8L + item;
            digits = true;
            cursor++;
        }
        while (cursor < end && (data[cursor] == 0 || data[cursor] == ' ')) {
            cursor++;
        }
        if (!digits || cursor != end) {
            throw invalidTar("Docker 升级包 TAR " + field + "不是合法八进制数");
        }
        return result;
    }

    /**
     * Reads to EOF after the end marker; any non-zero byte fails. The read stays bounded by
     * LimitedInputStream.
     */
    private static void requireOnlyZerosUntilEnd(InputStream input, byte[] scratch) throws IOException {
        int read;
        while ((read = input.read(scratch)) >= 0) {
            if (read == 0) {
                continue;
            }
            for (int i = 0; i < read; i++) {
                if (scratch[i] != 0) {
                    throw invalidTar("Docker 升级包 TAR 结束标记后包含非零数据");
                }
            }
        }
    }

    /**
     * Reads rather than calling skip, so every byte passes through LimitedInputStream and padding
     * can be checked for zeros.
     */
    private static void skipExactly(
            InputStream input,
            long length,
            byte[] scratch,
            boolean paddingMustBeZero,
            String description) throws IOException {
        long skipped = 0L;
        while (skipped < length) {
            int read = input.read(scratch, 0,
                    (int) Math.min(scratch.length, length - skipped));
            if (read < 0) {
                throw invalidTar("Docker 升级包 " + description + "提前结束");
            }
            if (read == 0) {
                continue;
            }
            if (paddingMustBeZero) {
                for (int i = 0; i < read; i++) {
                    if (scratch[i] != 0) {
                        throw invalidTar("Docker 升级包 " + description + "包含非零数据");
                    }
                }
            }
            skipped += read;
        }
    }

    private static void readExactly(
            InputStream input,
            byte[] data,
            int offset,
            int length,
            String description) throws IOException {
        int read = 0;
        while (read < length) {
            int count = input.read(data, offset + read, length - read);
            if (count < 0) {
                throw invalidTar("Docker 升级包 " + description + "提前结束");
            }
            // read 返回 0 时不累计，继续读取直到填满缓冲区。
            if (count > 0) {
                read += count;
            }
        }
    }

    /**
     * True only if all bytes are zero; used to detect the end-of-archive marker.
     */
    private static boolean isZeroBlock(byte[] block) {
        for (byte value : block) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a printable ASCII flag as its character (for example "x") and anything else in hex
     * (for example "0x80").
     */
    private static String printableTypeFlag(byte value) {
        int result = value & 0xff;
        return result >= 0x20 && result <= 0x7e
                ? Character.toString((char) result)
                : "0x" + Integer.toHexString(result);
    }

    /**
     * Returns an IOException rather than BaseException; callers catch it and wrap it with their
     * own prefix.
     */
    private static IOException invalidTar(String message) {
        return new IOException(message);
    }

    /** 限制底层 gzip 解压后的字节上限。 */
    private static final class LimitedInputStream extends InputStream {
        private final InputStream delegate;
        /**
         * Bytes still allowed. At zero, one extra byte is probed to tell a stream that ends
         * exactly at the cap from one that goes past it.
         */
        private long remaining;

        private LimitedInputStream(InputStream delegate, long maxBytes) {
            this.delegate = delegate;
            this.remaining = maxBytes;
        }

        @Override
        public int read() throws IOException {
            // Reaching the cap is fine only if the delegate is also at EOF; any further byte
            // throws.
            if (remaining == 0) {
                int extra = delegate.read();
                if (extra < 0) {
                    return -1;
                }
                throw invalidTar("Docker 升级包 gzip 解压数据超过总量限制");
            }
            int value = delegate.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (remaining == 0) {
                // With nothing left this returns -1 at a real end, and otherwise read() throws, so
                // no data is placed in the buffer.
                return read() < 0 ? -1 : 1;
            }
            // The request is shrunk so a single read can never pass the cap.
            int target = (int) Math.min(length, remaining);
            int count = delegate.read(buffer, offset, target);
            if (count > 0) {
                remaining -= count;
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }

    /**
     * Streams the whole file through SHA-256 and returns 64 lowercase hex characters. Any failure
     * is thrown as BaseException.
     */
    public static String sha256(File file) {
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder result = new StringBuilder(64);
            for (byte item : digest.digest()) {
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception exception) {
            throw invalid("计算Docker升级包SHA-256失败: " + exception.getMessage());
        }
    }

    /**
     * All rejections in this class end up as BaseException with code "500" and a message
     * describing the failed check.
     */
    private static BaseException invalid(String message) {
        return new BaseException("500", message);
    }
}
