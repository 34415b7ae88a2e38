package weaver.monitor.robot.server.controller;

import cn.hutool.core.collection.CollUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;

public class ControllerServer implements PluginController {

    /**
     * Exit codes the zip command may return without the call being treated as failed.
     * buildLinuxZipSkipCodes always puts these first and appends any configured extras after them.
     */
    private static final int[] DEFAULT_LINUX_ZIP_SKIP_CODES = new int[] {0, 1, 12};

    // 压缩指定目录，排除指定目录
    private void zipFolderWithZip4jLegacy(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

        // 用于记录跳过的文件
        List<String> skippedFiles = new ArrayList<>();
        // These are mutable counters shared through the recursion, not used for thread safety.
        AtomicInteger totalFiles = new AtomicInteger(0);
        AtomicInteger successFiles = new AtomicInteger(0);

        File sourceFile = new File(sourcePath);

        // 检查源路径是否存在
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + sourcePath);
        }

        // Per-file errors are caught further down. Exceptions that reach here are logged and
        // rethrown as an IOException that keeps the original cause.
        try (ZipFile zipFile = new ZipFile(targetPath)) {

            if (sourceFile.isDirectory()) {
                // 如果源路径是目录，手动遍历并添加文件，跳过失败的文件
                processDirectoryManually(sourceFile, zipFile, zipParameters,
                        excludeFolders, skippedFiles, totalFiles, successFiles, sourcePath);
            } else {
                // 如果源路径是文件，直接添加
                totalFiles.set(1);
                if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
                    successFiles.set(1);
                }
            }

            // 输出压缩统计信息
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
                    totalFiles.get(), successFiles.get(), skippedFiles.size()));

            // 输出跳过的文件列表（前10个）
            if (!skippedFiles.isEmpty()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " +
                        skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
                // Only the first 10 skipped paths are printed. The total is logged separately only
                // when there are more than 10.
                if (skippedFiles.size() > 10) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
                }
            }

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩过程发生异常");
            throw new IOException("压缩失败: " + e.getMessage(), e);
        }
    }

    // ========= 工具与配置读取 =========
    /** 是否启用 Windows 快速模式（默认 true，设置 windowsFastMode=false 关闭）*/
    private boolean isWindowsFastModeEnabled() {
        try {
            Object val = UtilProperties.getInstance().get("windowsFastMode");
            if (val == null) return true; // 默认开启
            // Any value other than "false" (in any case) keeps fast mode on, as does a read error.
            return !"false".equalsIgnoreCase(val.toString());
        } catch (Exception e) {
            return true;
        }
    }

    /** 是否启用 staging 预复制旁路（默认 false，可设置为 true）*/
    private boolean isWindowsStagingCopyEnabled() {
        try {
            Object val = UtilProperties.getInstance().get("windowsStagingCopy");
            if (val == null) return false;
            // Only "true" (in any case) enables staging. Anything else, or a read error, leaves it
            // off.
            return "true".equalsIgnoreCase(val.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /** 读取 Windows 文件被占用时的重试次数（默认 1 次）*/
    private int getWindowsLockRetryCount() {
        try {
            Object val = UtilProperties.getInstance().get("windowsLockRetryCount");
            if (val == null) return 1;
            // A non-numeric value falls back to 1. Numeric values, including zero or negative
            // ones, are returned unchanged.
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            return 1;
        }
    }

    /** 读取 Windows 文件重试的时间间隔（默认 300ms）*/
    private long getWindowsLockRetryIntervalMs() {
        try {
            Object val = UtilProperties.getInstance().get("windowsLockRetryIntervalMs");
            if (val == null) return 300L;
            return Long.parseLong(val.toString());
        } catch (Exception e) {
            return 300L;
        }
    }

    /** 判断是否为锁/不可访问错误 */
    private boolean isLockOrAccessError(Exception e) {
        String msg = e.getMessage();
        if (StringUtils.isBlank(msg)) {
            return false;
        }
        String lower = msg.toLowerCase();
        // English phrases are matched case-insensitively, while Chinese phrases are matched on the
        // raw message. A blank message never counts as a lock error.
        return lower.contains("in use")
                || lower.contains("being used")
                || lower.contains("cannot access")
                || lower.contains("access is denied")
                || msg.contains("被占用")
                || msg.contains("拒绝访问")
                || msg.contains("另一个程序正在使用此文件")
                || msg.contains("正在使用此文件")
                || msg.contains("进程无法访问");
    }

    /** 安静休眠 */
    private void sleepQuietly(long intervalMs) {
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still see it. The sleep simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    // ========= Windows 旁路预复制（robocopy） =========
    /**
     * 使用 robocopy 将源目录镜像到“同级目录下的临时 staging 目录”，并排除指定的目录。
     * 成功返回 staging 目录的路径；失败返回 null。
     */
    private String performWindowsStagingCopy(String sourcePath, List<String> excludeFolders) {
        // 检查 robocopy 可用性
        if (!robocopyAvailable()) {
            LoggerUtil.writeInfoLog("Ecology Backup: robocopy 不可用，跳过 staging 旁路");
            return null;
        }

        File src = new File(sourcePath);
        if (!src.exists()) {
            return null;
        }

        String parent = src.getParent();
        if (StringUtils.isBlank(parent)) {
            parent = src.getAbsolutePath();
        }

        // 规范化目录名，避免非法字符
        String sanitizedName = src.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
        if (StringUtils.isBlank(sanitizedName)) {
            sanitizedName = "root";
        }

        // The staging directory sits beside the source. The millisecond timestamp keeps repeated
        // runs from reusing the same directory.
        String stagingDir = parent + File.separator + "ecology_backup_temp_" + sanitizedName + "_" + System.currentTimeMillis() + "_staging";
        try {
            Files.createDirectories(Paths.get(stagingDir));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 创建 staging 目录失败 " + stagingDir);
            return null;
        }

        List<String> existingExcludePaths = new ArrayList<>();
        if (CollUtil.isNotEmpty(excludeFolders)) {
            for (String entry : excludeFolders) {
                String normalized = normalizeExcludeEntry(entry);
                if (StringUtils.isBlank(normalized)) {
                    continue;
                }
                // Exclude entries are resolved against sourcePath. Only existing ones are passed
                // to robocopy, as absolute /XD paths.
                File excludedDir = new File(sourcePath, normalized);
                if (excludedDir.exists()) {
                    existingExcludePaths.add(excludedDir.getAbsolutePath());
                }
            }
        }

        // A path containing a double quote or a line break cannot be wrapped as one quoted
        // argument. The empty staging directory is removed and null is returned, so the caller
        // uses the main path.
        if (!isQuotableWindowsArgument(sourcePath) || !isQuotableWindowsArgument(stagingDir)
                || existingExcludePaths.stream().anyMatch(path -> !isQuotableWindowsArgument(path))) {
            LoggerUtil.writeInfoLog("Ecology Backup: 路径包含无法用于 robocopy 参数的字符，跳过 staging 旁路");
            try {
                FileUtils.deleteDirectory(new File(stagingDir));
            } catch (Exception ignore) {}
            return null;
        }

        String exclude = existingExcludePaths.stream()
                .map(path -> "/XD \"" + path + "\"")
                .collect(Collectors.joining(" "));

        // robocopy 说明：/MIR 镜像（新增删除旧文件），/ZB 可重启，/R:1 /W:1 重试参数，/MT:16 多线程
        String cmd = String.format("robocopy \"%s\" \"%s\" /MIR /ZB /R:1 /W:1 /MT:16 %s", sourcePath, stagingDir, exclude);
        long begin = System.currentTimeMillis();
        try {
            CommandUtil.execSystemCommand(cmd);
            long cost = System.currentTimeMillis() - begin;
            LoggerUtil.writeInfoLog("Ecology Backup: staging 预复制完成，耗时 " + cost + " ms -> " + stagingDir);
            return stagingDir;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退主路径");
            // 清理失败目录
            try {
                FileUtils.deleteDirectory(new File(stagingDir));
            } catch (Exception ignore) {}
            return null;
        }
    }

    // 判断路径能否放入双引号作为单个命令行参数
    private static boolean isQuotableWindowsArgument(String value) {
        return value != null
                && value.indexOf('"') < 0
                && value.indexOf('\r') < 0
                && value.indexOf('\n') < 0;
    }

    // 检查 robocopy 是否可用
    private boolean robocopyAvailable() {
        try {
            // 命令执行失败则视为不可用
            CommandUtil.execSystemCommand("where robocopy");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String normalizeRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        String rel = path.toString().replace("\\", "/");
        // Leading slashes are stripped before "./", and trailing slashes last. For example,
        // "\a\b\" becomes "a/b" and "/./x/" becomes "x".
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        while (rel.startsWith("./")) {
            rel = rel.substring(2);
        }
        while (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return rel;
    }

    private static String normalizeExcludeEntry(String entry) {
        if (StringUtils.isBlank(entry)) {
            return "";
        }
        // This applies the same rules as normalizeRelativePath after trimming. A blank entry
        // returns "" and is skipped by callers.
        String normalized = entry.trim().replace("\\", "/");
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private boolean isExcluded(Path path, Path root, List<String> excludeFolders) {
        if (CollUtil.isEmpty(excludeFolders) || path == null || root == null) {
            return false;
        }
        Path relative;
        try {
            // relativize throws when the two paths cannot be related, for example on different
            // roots. Such paths are then treated as not excluded.
            relative = root.relativize(path);
        } catch (Exception e) {
            return false;
        }
        String rel = normalizeRelativePath(relative);
        if (StringUtils.isBlank(rel)) {
            // A blank relative path means the root itself, which is never excluded.
            return false; // 根路径本身不排除
        }
        for (String entry : excludeFolders) {
            String exclude = normalizeExcludeEntry(entry);
            if (StringUtils.isBlank(exclude)) {
                continue;
            }
            // Matching stops at a "/" boundary, so "log" excludes "log" and "log/a" but not
            // "logs".
            if (rel.equals(exclude) || rel.startsWith(exclude + "/")) {
                return true;
            }
        }
        return false;
    }

    // 手动处理目录，跳过失败的文件
    private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters,
                                          List<String> excludeFolders, List<String> skippedFiles,
                                          AtomicInteger totalFiles, AtomicInteger successFiles,
                                          String basePath) {

        // 先获取文件列表
        File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be listed. Its contents are then
        // neither counted nor listed as skipped.
        if (files == null) {
            // 目录无法读取
            LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
            return;
        }

        // Recursion always passes the top-level basePath, so exclusions and names in the zip are
        // measured from the original source, not from the current subdirectory.
        Path rootPath = Paths.get(basePath).normalize();
        for (File file : files) {
            // 检查是否在排除列表中
            if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
                continue;
            }

            try {
                if (file.isDirectory()) {
                    // 递归处理子目录
                    processDirectoryManually(file, zipFile, zipParameters, excludeFolders,
                            skippedFiles, totalFiles, successFiles, basePath);
                } else {
                    // 处理文件
                    totalFiles.incrementAndGet();

                    String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());
                    if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
                        successFiles.incrementAndGet();
                    }
                }

            } catch (Exception e) {
                // 捕获任何异常，包括在获取文件属性时的异常
                skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
                LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " + file.getAbsolutePath() + " - " + e.getMessage());
            }
        }
    }

    // 安全地将单个文件添加到ZIP，处理各种异常
    private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters,
                                       List<String> skippedFiles, String relativePath) {

        // Existence, then readability, then the lock check all run before zip4j touches the file.
        // A failure at any step is recorded in skippedFiles and the method returns false without
        // throwing.
        if (!file.exists()) {
            skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否可读
        if (!file.canRead()) {
            skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否被占用
        if (isFileLocked(file)) {
            skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
            return false;
        }

        try {
            // 设置文件在ZIP中的相对路径
            if (StringUtils.isNotBlank(relativePath)) {
                zipParameters.setFileNameInZip(relativePath);
            }

            zipFile.addFile(file, zipParameters);
            return true;

        } catch (Exception e) {
            // 根据异常信息记录不同的日志信息
            String errorMsg = e.getMessage();
            String errorType = "处理异常";

            if (errorMsg != null) {
                // The failure is classified only by substrings of the message. An unmatched or
                // null message stays "处理异常".
                if (errorMsg.contains("另一个程序正在使用此文件") || errorMsg.contains("正在使用此文件") ||
                        errorMsg.contains("进程无法访问") || errorMsg.contains("file is being used") ||
                        errorMsg.contains("process cannot access")) {
                    errorType = "文件被占用";
                } else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
                    errorType = "权限不足";
                } else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
                    errorType = "磁盘空间不足";
                }
            }

            skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
            LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " + file.getAbsolutePath() + " - " + errorMsg);
            return false;
        }
    }

    // 安全地获取相对路径
    private String getRelativePathSafely(String basePath, String fullPath) {
        try {
            // 确保basePath和fullPath都不为空
            if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                return "";
            }

            String normalizedBasePath = Paths.get(basePath).normalize().toString();
            String normalizedFullPath = Paths.get(fullPath).normalize().toString();

            // This is a plain string prefix test on the normalized paths. A file outside the base
            // keeps only its file name.
            if (normalizedFullPath.startsWith(normalizedBasePath)) {
                String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                // 移除开头的路径分隔符
                if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                // 统一使用正斜杠
                return relativePath.replace("\\", "/");
            } else {
                // 如果不在基础路径下，使用文件名
                return Paths.get(fullPath).getFileName().toString();
            }
        } catch (Exception e) {
            // 发生异常时记录日志并返回文件名
            LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() + ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
            return Paths.get(fullPath).getFileName().toString();
        }
    }

    // 检查文件是否被占用
    private boolean isFileLocked(File file) {
        // Directories and missing paths are never reported as locked.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        try {
            // 尝试以共享锁方式打开文件
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
                 FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {
                // A shared lock on a read-only channel. A null result means another process holds
                // an overlapping lock. A lock already held inside this JVM throws instead and
                // reaches the catch below.
                return lock == null; // 如果获取不到锁，说明文件被占用
            }
        } catch (NoSuchFileException e) {
            // 文件不存在，不是文件被锁定的问题
            return false;
        } catch (Exception e) {
            // 检查是否为文件占用相关的异常
            String errorMsg = e.getMessage();
            if (errorMsg != null &&
                    (errorMsg.contains("另一个程序正在使用此文件") ||
                            errorMsg.contains("正在使用此文件") ||
                            errorMsg.contains("进程无法访问") ||
                            errorMsg.contains("file is being used") ||
                            errorMsg.contains("process cannot access"))) {
                return true;
            }

            // 尝试使用传统的方式再次检查
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read();
                return false; // 成功读取，文件未被占用
            } catch (Exception readException) {
                // 读取失败，视为被占用
                return true;
            }
        }
    }

    private void zipFolderWithLinuxCommand(String sourcePath, String targetPath, List<String> excludeFolders, String linuxZipExtraSkipCodes) {
        // A null exclude list means no -x options. Only folders that exist under sourcePath are
        // turned into exclusions.
        List<String> existingFolders = (excludeFolders == null ? Collections.<String>emptyList() : excludeFolders)
                .stream()
                .filter(folder -> new File(sourcePath, folder).exists())
                .collect(Collectors.toList());

        String excludeOptions = String.join(" ",
                existingFolders.stream()
                        .map(folder -> "-x " + shellQuote("./" + folder + "/*"))
                        .collect(Collectors.toList()));

        String cmd = String.format("cd %s && zip -rq %s . %s", shellQuote(sourcePath), shellQuote(targetPath), excludeOptions);
        CommandUtil.execSystemCommand(cmd, buildLinuxZipSkipCodes(linuxZipExtraSkipCodes));
    }

    private String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        // Each embedded single quote closes the quoted run, emits a double-quoted quote, then
        // reopens the run. For example, it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private int[] buildLinuxZipSkipCodes(String extraSkipCodes) {
        Set<Integer> skipCodes = new LinkedHashSet<>();
        for (int code : DEFAULT_LINUX_ZIP_SKIP_CODES) {
            skipCodes.add(code);
        }
        if (StringUtils.isNotBlank(extraSkipCodes)) {
            // Extra codes may be separated by ASCII or full-width commas and semicolons, or by
            // whitespace. For example, "2, 18；x" gives {0, 1, 12, 2, 18}, and x is logged and
            // dropped. The LinkedHashSet keeps this order and drops duplicates.
            String[] tokens = extraSkipCodes.split("[,，;；\\s]+");
            for (String token : tokens) {
                if (StringUtils.isBlank(token)) {
                    continue;
                }
                try {
                    skipCodes.add(Integer.parseInt(token.trim()));
                } catch (NumberFormatException e) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 忽略非法Linux zip跳过码配置 " + token);
                }
            }
        }
        int[] codes = new int[skipCodes.size()];
        int i = 0;
        for (Integer code : skipCodes) {
            codes[i++] = code;
        }
        return codes;
    }

    // E10清除方法
    private static boolean shE10Clear(String path, String physicallyDelete) {
        boolean success = false;
        try {
            // When bin/shutdown.sh is missing, the call counts as success and nothing is deleted.
            File uninstallFile = new File(path + File.separator + "bin" + File.separator + "shutdown.sh");
            if (!uninstallFile.exists()) {
                success = true;
                return success;
            }
            // 获取命令
            String commond = "sh " + uninstallFile.getAbsolutePath();
            UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
            // 物理删除
            if (physicallyDelete.equals("true")) {
                Runtime.getRuntime().exec(new String[] {"rm", "-rf", path});
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

}
