/*
 * Runs three remote actions that check, verify and upgrade a systemd-managed Docker Engine on the
 * robot's Linux host. Each entry point decrypts and pattern-checks its request fields, then stops
 * if the CommandUtil capability check made once at class load found the Core lacking. detect runs
 * DockerHostProbe, which runs fixed argument-list commands through DockerEngineUpgradeRunner and
 * reads system files to judge the host layout. verify and upgrade resolve a task directory and
 * package under a staging root: verify hands them to DockerPackageInspector, which hashes, unpacks
 * through DockerTarArchiveValidator and reads ELF headers, while upgrade passes them to
 * DockerUpgradeTransaction and forwards its progress.
 */
package weaver.monitor.robot.server.docker;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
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

import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.CommandUtil;

/**
 * Robot 侧 Docker Engine 在线升级入口，只执行固定命令，不执行脚本。
 */
public class DockerEngineUpgradeService {
    /**
     * Action identifiers naming the three public entry points detect, verify and upgrade.
     */
    public static final String DETECT_ACTION = "detectWeaverDockerEngine";
    public static final String VERIFY_ACTION = "verifyDockerUpgradePackage";
    public static final String UPGRADE_ACTION = "upgradeWeaverDockerEngine";

    /**
     * A task id is 1 to 64 characters, starts with a letter or digit and has no dot or slash, so
     * joining it to the staging root can only name a direct child; orphan cleanup also uses this
     * pattern to decide which children it may delete.
     */
    private static final Pattern TASK_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,63}");
    /**
     * Same shape as a task id but up to 128 characters; the value also decides where forwardEvent
     * sends progress text.
     */
    private static final Pattern TARGET_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,127}");
    /**
     * Allows colons, dots and percent signs as well, so a value such as fe80::1%eth0 passes; it is
     * only ever embedded in progress messages.
     */
    private static final Pattern MACHINE_LABEL = Pattern.compile("[A-Za-z0-9:.%_-]{1,128}");
    /**
     * Group 1 is the version and group 2 the optional architecture. The version part is lazy so
     * the suffix is left to group 2: docker-24.0.7-x86_64.tgz gives 24.0.7 and x86_64,
     * docker-24.0.7.tgz gives 24.0.7 and null, docker-24.0.7-rc.1.tgz gives 24.0.7-rc.1 and null.
     * No slash can match, so a name that passes cannot leave its directory.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("^docker-([0-9][0-9A-Za-z]*(?:[._+-][0-9A-Za-z]+)*?)(?:-(x86_64|aarch64))?\\.tgz$");
    private static final Pattern ARCHITECTURE = Pattern.compile("(?:x86_64|aarch64)");
    /**
     * Checked inside decryptRequired before any lower-casing, so only a lowercase 64-character hex
     * digest passes.
     */
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; task directories untouched for longer than this are
     * candidates for orphan cleanup.
     */
    private static final long ORPHAN_RETENTION_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Computed once when the class initializes: an empty string means the Core offers the needed
     * CommandUtil method, any other value is the reason text returned by coreCompatibilityFailure.
     */
    private static final String COMMAND_UTIL_CAPABILITY_ERROR = inspectCommandUtilCapability();

    /**
     * Supplies the robot root path under which the staging root is created.
     */
    private final HelperRobot helperRobot;
    /**
     * Shared command runner, handed to both DockerHostProbe and DockerUpgradeTransaction so every
     * external command goes through the same refusal of sudo.
     */
    private final DockerEngineUpgradeRunner runner;

    public DockerEngineUpgradeService() {
        this(HelperRobot.getInstance(), new DockerEngineUpgradeRunner());
    }

    /**
     * Package-visible so code in the same package can supply its own HelperRobot and runner.
     */
    DockerEngineUpgradeService(HelperRobot helperRobot, DockerEngineUpgradeRunner runner) {
        this.helperRobot = helperRobot;
        this.runner = runner;
    }

    /**
     * Only targetId is validated and its value is dropped. The outer status is 1 whenever the
     * probe finishes, even if it blocked; the probe's own status code (READY or a block code) is
     * in data.status.
     */
    public Map<String, Object> detect(JSONObject request, String salt) {
        try {
            // Validation must come before the capability check so a malformed request is reported
            // as such even on an incompatible Core.
            decryptRequired(request, "targetId", salt, TARGET_ID);
            // 先校验请求，再判断本机 Core 能力，避免旧 Core 在探测阶段抛 LinkageError。
            if (COMMAND_UTIL_CAPABILITY_ERROR.length() > 0) {
                return coreCompatibilityFailure("", "");
            }
            DockerHostProbe.ProbeResult probe = new DockerHostProbe(runner).probe();
            Map<String, Object> data = probe.toMap();
            // stagingRoot is only called for a ready host; it creates the directory, sets it to
            // mode 0700 and sweeps orphan task directories as side effects.
            if (probe.isReady()) {
                data.put("stagingRoot", stagingRoot().getAbsolutePath());
            }
            return result(1, String.valueOf(data.get("reason")), data);
        } catch (Exception error) {
            return result(0, "Docker探测失败", failure("ERROR", safeMessage(error), "", ""));
        } catch (LinkageError error) {
            return runtimeLinkageFailure(error, "", "");
        }
    }

    /**
     * Decrypts the request, resolves the uploaded package inside its task directory, unpacks and
     * checks it, and reports VERIFIED or PRECHECK_FAILED. The finally block always removes the
     * verify extraction and, unless verification succeeded, the whole task directory.
     */
    public Map<String, Object> verify(JSONObject request, String salt) {
        Request parsed;
        try {
            parsed = decryptUpgradeRequest(request, salt);
        } catch (Exception error) {
            // Parsing failed, so no task id or version is trusted yet and both are reported empty.
            return result(0, "Docker升级包复验参数不合法",
                    failure("PRECHECK_FAILED", safeMessage(error), "", ""));
        }
        // 请求合法但本机 Core 不兼容时给明确原因；这仍不触碰系统 systemd 或 Docker 文件。
        if (COMMAND_UTIL_CAPABILITY_ERROR.length() > 0) {
            return coreCompatibilityFailure(parsed.targetVersion, parsed.taskId);
        }
        // Declared outside the try so the finally block can still clean up whatever was resolved
        // before a failure.
        File taskDirectory = null;
        File verifyDirectory = null;
        // Set only just before the successful return; any exception leaves it false and triggers
        // removal of the task directory in finally.
        boolean verified = false;
        try {
            File root = stagingRoot();
            taskDirectory = resolveTaskDirectory(root, parsed.taskId);
            // Unlike upgrade, verify requires the package to already exist as a regular,
            // non-linked file.
            File archive = resolvePackageFile(taskDirectory, parsed.packageFileName);
            // Scratch area for unpacking; the inspector wipes and recreates it, and finally
            // deletes it whatever the outcome.
            verifyDirectory = new File(taskDirectory, "verify");
            DockerPackageInspector.Inspection inspection =
                    new DockerPackageInspector().inspect(archive, verifyDirectory, parsed.packageSha256);
            // The version check repeats what decryptUpgradeRequest already enforced, because
            // Inspection's version comes from the file name; the architecture check compares
            // against the ELF headers and is the only link between targetArch and the contents
            // when the file name has no architecture suffix.
            requirePackageMetadata(parsed, inspection);
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("status", "VERIFIED");
            data.put("reason", "升级包已在远端完成SHA-256、归档结构和ELF架构校验");
            data.put("taskId", parsed.taskId);
            data.put("targetVersion", inspection.getVersion());
            data.put("architecture", inspection.getArchitecture());
            data.put("packageFileName", archive.getName());
            data.put("packageSha256", inspection.getSha256());
            verified = true;
            return result(1, String.valueOf(data.get("reason")), data);
        } catch (Exception error) {
            return result(0, "Docker升级包远端复验失败",
                    failure("PRECHECK_FAILED", safeMessage(error), parsed.targetVersion, parsed.taskId));
        } catch (LinkageError error) {
            return runtimeLinkageFailure(error, parsed.targetVersion, parsed.taskId);
        } finally {
            if (verifyDirectory != null) {
                try {
                    // Cleanup errors are swallowed so they never replace the result already chosen
                    // in try or catch.
                    DockerPackageInspector.deleteTree(verifyDirectory.toPath());
                } catch (Exception ignored) {
                }
            }
            // A failed verification discards the uploaded package along with its task directory,
            // so a retry needs a fresh upload.
            if (!verified && taskDirectory != null) {
                try {
                    cleanupFailedVerificationTask(taskDirectory);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 删除复验失败留下的任务目录，但保留已写入事务文件的任务目录。
     */
    static void cleanupFailedVerificationTask(File taskDirectory) throws IOException {
        // Null, missing or non-directory input returns quietly. A task directory holding
        // transaction.properties is kept whatever else failed. No staging-root containment check
        // happens here, so callers pass a directory already resolved by resolveTaskDirectory.
        if (taskDirectory == null || !taskDirectory.isDirectory()
                || new File(taskDirectory, "transaction.properties").isFile()) {
            return;
        }
        DockerPackageInspector.deleteTree(taskDirectory.toPath());
    }

    /**
     * Hands the resolved staging root, task directory and package path to DockerUpgradeTransaction
     * and maps its result: status 1 only when the transaction reports committed, 0 otherwise, with
     * the transaction's own map as data. Nothing is cleaned up here.
     */
    public Map<String, Object> upgrade(JSONObject request, String salt) {
        // Final so the anonymous progress listener below can capture it.
        final Request parsed;
        try {
            parsed = decryptUpgradeRequest(request, salt);
        } catch (Exception error) {
            return result(0, "Docker升级参数不合法",
                    failure("PRECHECK_FAILED", safeMessage(error), "", ""));
        }
        // 升级会调用 Core 执行外部命令；先在入口拦截不兼容的 Core。
        if (COMMAND_UTIL_CAPABILITY_ERROR.length() > 0) {
            return coreCompatibilityFailure(parsed.targetVersion, parsed.taskId);
        }
        try {
            File root = stagingRoot();
            File taskDirectory = resolveTaskDirectory(root, parsed.taskId);
            // Only confines the path to the task directory; unlike verify, this does not require
            // the file to exist at this point.
            File archive = resolvePackagePath(taskDirectory, parsed.packageFileName);
            DockerUpgradeTransaction transaction = new DockerUpgradeTransaction(runner);
            DockerUpgradeTransaction.Result transactionResult = transaction.execute(
                    root, taskDirectory, archive, parsed.packageSha256, parsed.targetVersion, parsed.targetArch,
                    new DockerUpgradeTransaction.ProgressListener() {
                        @Override
                        public void onProgress(String stage, String message) {
                            forwardEvent(parsed.targetId, parsed.machineLabel, stage, message);
                        }
                    });
            Map<String, Object> data = transactionResult.toMap(parsed.targetVersion, parsed.taskId);
            return result(transactionResult.isCommitted() ? 1 : 0, String.valueOf(data.get("reason")), data);
        } catch (Exception error) {
            return result(0, "Docker升级执行失败",
                    failure("ERROR", safeMessage(error), parsed.targetVersion, parsed.taskId));
        } catch (LinkageError error) {
            return runtimeLinkageFailure(error, parsed.targetVersion, parsed.taskId);
        }
    }

    /**
     * Looks the method and its result accessors up by reflection. Any Throwable, including
     * NoSuchMethodException or a NoClassDefFoundError from an older Core, becomes a message naming
     * the error class instead of failing class initialization.
     */
    private static String inspectCommandUtilCapability() {
        try {
            Method execute = CommandUtil.class.getMethod("execDirectCommandWithResult", List.class, File.class, Map.class, long.class);
            Class<?> result = execute.getReturnType();
            // The result type is compared by fully qualified name, so a same-named method with
            // another return type is still reported as incompatible.
            if (!"weaver.monitor.robot.core.util.CommandUtil$DirectCommandResult".equals(result.getName())) {
                return "Robot Core中的CommandUtil返回类型不兼容";
            }
            // The returned Method objects are not needed; each lookup only has to succeed, and a
            // missing accessor throws NoSuchMethodException into the catch below.
            result.getMethod("getExitCode");
            result.getMethod("isTimedOut");
            result.getMethod("getOutputLines");
            result.getMethod("isOutputTruncated");
            return "";
        } catch (Throwable error) {
            return "Robot Core缺少Docker升级所需的CommandUtil能力，请同步更新Robot Core（"
                    + error.getClass().getSimpleName() + "）";
        }
    }

    private Map<String, Object> coreCompatibilityFailure(String targetVersion, String taskId) {
        return result(0, "Robot Core版本不兼容",
                failure("ROBOT_CORE_INCOMPATIBLE", COMMAND_UTIL_CAPABILITY_ERROR, targetVersion, taskId));
    }

    /**
     * Reports a LinkageError raised during work, as distinct from the capability gap detected at
     * class load.
     */
    private Map<String, Object> runtimeLinkageFailure(LinkageError error, String targetVersion, String taskId) {
        return result(0, "Robot运行时依赖不完整",
                failure("ROBOT_RUNTIME_INCOMPATIBLE", safeMessage(error), targetVersion, taskId));
    }

    /**
     * Fields are decrypted in a fixed order and the first bad one aborts with its key name in the
     * message. targetVersion and packageFileName have no pattern here but are constrained by
     * PACKAGE_NAME below. Example: targetVersion 24.0.7, targetArch aarch64 and
     * docker-24.0.7-aarch64.tgz pass; docker-24.0.7-x86_64.tgz fails the architecture check;
     * docker-24.0.7.tgz passes because the name carries no architecture.
     */
    private Request decryptUpgradeRequest(JSONObject request, String salt) throws Exception {
        String taskId = decryptRequired(request, "taskId", salt, TASK_ID);
        String targetId = decryptRequired(request, "targetId", salt, TARGET_ID);
        String targetVersion = decryptRequired(request, "targetVersion", salt, null);
        String targetArch = decryptRequired(request, "targetArch", salt, ARCHITECTURE);
        String machineLabel = decryptRequired(request, "machineLabel", salt, MACHINE_LABEL);
        String fileName = decryptRequired(request, "packageFileName", salt, null);
        String sha256 = decryptRequired(request, "packageSha256", salt, SHA256).toLowerCase();
        Matcher fileMatcher = PACKAGE_NAME.matcher(fileName);
        if (!fileMatcher.matches()) {
            throw new IllegalArgumentException("升级包文件名必须符合 docker-<版本>[-<x86_64|aarch64>].tgz");
        }
        // && binds tighter than ||, so this reads: version differs, or the name has an
        // architecture and it differs from targetArch.
        if (!fileMatcher.group(1).equals(targetVersion)
                || fileMatcher.group(2) != null && !fileMatcher.group(2).equals(targetArch)) {
            throw new IllegalArgumentException("文件名中的版本或架构与请求不一致");
        }
        return new Request(taskId, targetId, targetVersion, targetArch, machineLabel, fileName, sha256);
    }

    /**
     * Compares the inspector's findings with the request; any mismatch throws and is reported by
     * verify as PRECHECK_FAILED.
     */
    private void requirePackageMetadata(Request request,
                                        DockerPackageInspector.Inspection inspection) {
        if (!request.targetVersion.equals(inspection.getVersion())) {
            throw new IllegalArgumentException("升级包版本与请求不一致");
        }
        if (!request.targetArch.equals(inspection.getArchitecture())) {
            throw new IllegalArgumentException("升级包架构与请求不一致");
        }
    }

    /**
     * A null request or a missing or blank field fails with the key name. The decrypted value is
     * trimmed and a null result is treated as empty, so it also fails; with a null pattern any
     * non-empty value passes. Error messages name the key, never the value.
     */
    private String decryptRequired(JSONObject request, String key, String salt, Pattern pattern) throws Exception {
        String encrypted = request == null ? null : request.getString(key);
        if (encrypted == null || encrypted.trim().length() == 0) {
            throw new IllegalArgumentException(key + "不能为空");
        }
        String value = AESCoder.decrypt(encrypted, salt);
        value = value == null ? "" : value.trim();
        if (value.length() == 0 || pattern != null && !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(key + "格式不正确");
        }
        return value;
    }

    /**
     * The staging root is docker-engine-upgrade under the robot root path. The symlink check runs
     * on the raw path before canonicalization, which would otherwise resolve the link away; the
     * canonical form is what resolveTaskDirectory compares parents against. Each call also resets
     * the mode to 0700 and sweeps orphans.
     */
    private File stagingRoot() throws IOException {
        File root = new File(helperRobot.getRobotRootPath(), "docker-engine-upgrade");
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("无法创建Docker升级暂存目录");
        }
        if (!root.isDirectory() || Files.isSymbolicLink(root.toPath())) {
            throw new IOException("Docker升级暂存目录非法");
        }
        root = root.getCanonicalFile();
        setPermissions(root, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE);
        cleanupOrphanTaskDirectories(root);
        return root;
    }

    /**
     * The task directory must already exist; nothing here creates it. Its canonical parent must
     * equal the canonical root, which also catches anything the TASK_ID pattern let through, and
     * its mode is reset to 0700.
     */
    private File resolveTaskDirectory(File root, String taskId) throws IOException {
        File directory = new File(root, taskId);
        if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Docker升级任务目录不存在或非法");
        }
        directory = directory.getCanonicalFile();
        if (!directory.getParentFile().equals(root)) {
            throw new IOException("Docker升级任务目录越界");
        }
        setPermissions(directory, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE);
        return directory;
    }

    /**
     * Existence, regular-file and symlink checks on top of resolvePackagePath; the package is then
     * set to mode 0600.
     */
    private File resolvePackageFile(File taskDirectory, String fileName) throws IOException {
        File file = resolvePackagePath(taskDirectory, fileName);
        if (!file.isFile() || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Docker升级包不存在、不是普通文件或是符号链接");
        }
        setPermissions(file, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
        return file;
    }

    /**
     * The symlink test runs on the un-canonicalized path because getCanonicalFile would follow a
     * link. The canonical parent must be exactly the task directory, so a name cannot reach a
     * nested or outer directory. A missing file is allowed and returned unchanged.
     */
    private File resolvePackagePath(File taskDirectory, String fileName) throws IOException {
        File file = new File(taskDirectory, fileName);
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Docker升级包不能是符号链接");
        }
        file = file.getCanonicalFile();
        if (!file.getParentFile().equals(taskDirectory)) {
            throw new IOException("Docker升级包路径越界");
        }
        if (file.isFile()) {
            setPermissions(file, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
        }
        return file;
    }

    /**
     * Replaces the whole permission set rather than adding to it. File systems without POSIX
     * attributes raise UnsupportedOperationException, turned into an IOException so the whole
     * action fails instead of running with default permissions.
     */
    private void setPermissions(File file, PosixFilePermission... permissions) throws IOException {
        Set<PosixFilePermission> values = new HashSet<PosixFilePermission>(Arrays.asList(permissions));
        try {
            Files.setPosixFilePermissions(file.toPath(), values);
        } catch (UnsupportedOperationException error) {
            throw new IOException("当前文件系统不支持POSIX权限，不能安全执行Docker升级", error);
        }
    }

    /**
     * Deletes task directories under the root that are at least 24 hours old, carry a task-id name
     * and have no transaction.properties. Example: with now = T, a directory last modified at T −
     * 25 h passes (T − 25 h > T − 24 h is false) and is deleted; one modified at T − 1 h is
     * skipped.
     */
    private void cleanupOrphanTaskDirectories(File root) {
        File[] children = root.listFiles();
        // listFiles returns null when the root cannot be listed; the sweep is then skipped.
        if (children == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File child : children) {
            if (!child.isDirectory() || !TASK_ID.matcher(child.getName()).matches()
                    || child.lastModified() > now - ORPHAN_RETENTION_MILLIS
                    || new File(child, "transaction.properties").isFile()) {
                continue;
            }
            try {
                File canonical = child.getCanonicalFile();
                // isDirectory follows links, so a link to a directory passes the first filter;
                // this check keeps deleteTree from acting through it or outside the root.
                if (!canonical.getParentFile().equals(root) || Files.isSymbolicLink(child.toPath())) {
                    continue;
                }
                DockerPackageInspector.deleteTree(canonical.toPath());
            } catch (Exception ignored) {
                // 清理只是尽力而为，失败不影响当前任务。
            }
        }
    }

    /**
     * Nothing is sent when no target id is known. Each part is flattened to one line and cut to
     * 500 characters, giving text of the form [Docker][label][stage] message. Any Throwable is
     * swallowed so a delivery problem never breaks the transaction's progress callback.
     */
    private void forwardEvent(String targetId, String machineLabel, String stage, String message) {
        if (targetId == null || targetId.length() == 0) {
            return;
        }
        try {
            UpgradeNettyHandler.sendMsgToWSHandler(targetId,
                    "[Docker][" + safeText(machineLabel) + "][" + safeText(stage) + "] " + safeText(message));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the data map for failures raised in this class; version fields stay empty and both
     * rollback flags false because no transaction ran or reported them.
     */
    private Map<String, Object> failure(String status, String reason, String targetVersion, String taskId) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("status", status);
        data.put("reason", reason);
        data.put("taskId", taskId);
        data.put("targetVersion", targetVersion);
        data.put("beforeVersion", "");
        data.put("afterVersion", "");
        data.put("rollbackAttempted", false);
        data.put("rollbackSucceeded", false);
        return data;
    }

    /**
     * Outer envelope: status 1 for success or a completed probe, 0 for failure, plus a short
     * message and the detail map.
     */
    private Map<String, Object> result(int status, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", status);
        result.put("msg", message);
        result.put("data", data);
        return result;
    }

    /**
     * Falls back to the simple class name when the message is null, so a bare NullPointerException
     * reports NullPointerException.
     */
    private String safeMessage(Throwable error) {
        return safeText(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
    }

    /**
     * Carriage returns and line feeds become spaces before trimming, and the text is cut to its
     * first 500 characters, so a 600-character message keeps only characters 0 to 499.
     */
    private String safeText(String value) {
        String safe = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return safe.length() > 500 ? safe.substring(0, 500) : safe;
    }

    /**
     * Immutable holder for the decrypted and validated request; the enclosing class reads its
     * private fields directly.
     */
    private static final class Request {
        private final String taskId;
        private final String targetId;
        private final String targetVersion;
        private final String targetArch;
        private final String machineLabel;
        private final String packageFileName;
        private final String packageSha256;

        private Request(String taskId, String targetId, String targetVersion, String targetArch,
                        String machineLabel, String packageFileName, String packageSha256) {
            this.taskId = taskId;
            this.targetId = targetId;
            this.targetVersion = targetVersion;
            this.targetArch = targetArch;
            this.machineLabel = machineLabel;
            this.packageFileName = packageFileName;
            this.packageSha256 = packageSha256;
        }
    }

    /**
     * Runs commands given as argument lists with no shell, refusing sudo; also resolves which of
     * several fixed executable paths exists.
     */
    static class DockerEngineUpgradeRunner {
        public CommandResult runFixedCommand(List<String> command, long timeoutSeconds) {
            return runFixedCommand(command, false, timeoutSeconds);
        }

        /**
         * An empty command fails fast. useSudo=true always throws, so every command runs with the
         * robot process's own identity, which is why the probe demands euid 0. The list is copied
         * so a fixed-size Arrays.asList from the caller is not passed on.
         */
        public CommandResult runFixedCommand(List<String> command, boolean useSudo, long timeoutSeconds) {
            if (command == null || command.isEmpty()) {
                throw new IllegalArgumentException("command cannot be empty");
            }
            if (useSudo) {
                throw new IllegalStateException("Docker升级命令只允许由root Robot直接执行");
            }
            List<String> actual = new ArrayList<String>(command);
            CommandUtil.DirectCommandResult result =
                    CommandUtil.execDirectCommandWithResult(actual, null, null, timeoutSeconds);
            return new CommandResult(result.getExitCode(), result.isTimedOut(),
                    result.getOutputLines(), result.isOutputTruncated());
        }

        /**
         * Package-visible entry used by the probe and any same-package caller.
         */
        String resolveFixedExecutable(String... candidates) {
            return resolveExecutable(candidates);
        }

        /**
         * Returns the first candidate that is a regular executable file, so list order sets
         * priority, /usr/bin before /bin at the call sites. If none qualifies the exception lists
         * every candidate; empty input fails the same way.
         */
        private String resolveExecutable(String... candidates) {
            for (String candidate : candidates) {
                File file = new File(candidate);
                if (file.isFile() && file.canExecute()) {
                    return candidate;
                }
            }
            throw new IllegalStateException("Required executable is missing: " + String.join(",", candidates));
        }

        /**
         * Immutable copy of a command's outcome; the output lines are copied into an unmodifiable
         * list at construction.
         */
        public static class CommandResult {
            private final int exitCode;
            private final boolean timedOut;
            private final List<String> outputLines;
            private final boolean outputTruncated;

            CommandResult(int exitCode, boolean timedOut, List<String> outputLines, boolean outputTruncated) {
                this.exitCode = exitCode;
                this.timedOut = timedOut;
                this.outputLines = Collections.unmodifiableList(new ArrayList<String>(outputLines));
                this.outputTruncated = outputTruncated;
            }

            public int getExitCode() {
                return exitCode;
            }

            public boolean isTimedOut() {
                return timedOut;
            }

            public List<String> getOutputLines() {
                return outputLines;
            }

            public boolean isOutputTruncated() {
                return outputTruncated;
            }

            /**
             * Truncated output counts as failure even with exit code 0, so code that parses output
             * never treats partial text as a good result.
             */
            public boolean isSuccess() {
                return exitCode == 0 && !timedOut && !outputTruncated;
            }

            /**
             * Lines are joined with the platform separator and the whole text trimmed; callers
             * that compare exact values trim again.
             */
            public String outputText() {
                return String.join(System.lineSeparator(), outputLines).trim();
            }
        }
    }

    /**
     * Runs an ordered series of host checks; the first failing check records a status code and
     * reason through block and returns, so fields gathered before that point are still reported.
     */
    static final class DockerHostProbe {
        /**
         * The systemd unit inspected through systemctl show.
         */
        static final String SERVICE_NAME = "weaver-docker.service";
        /**
         * Passed with --host so the version query talks to the local socket rather than whatever
         * DOCKER_HOST points to.
         */
        static final String LOCAL_DOCKER_HOST = "unix:///var/run/docker.sock";
        // 升级要求存在的 Docker 默认配置文件路径。
        static final String DAEMON_CONFIG_PATH = "/etc/docker/daemon.json";
        /**
         * Case-insensitive version keyword, whitespace, then a token of digits, letters and
         * separators. For Docker version 24.0.7, build abc123 the capture is 24.0.7, since the
         * comma ends the token.
         */
        private static final Pattern VERSION_PATTERN =
                Pattern.compile("(?i)\\bversion\\s+([0-9][0-9A-Za-z]*(?:[._+-][0-9A-Za-z]+)*)");
        private static final Pattern EXEC_PATH_PATTERN =
                Pattern.compile("(?:path=|argv\\[\\]=)(/[^ ;}]+)");
        /**
         * The same eight names the package inspector requires inside an upgrade package; each must
         * exist as a regular file next to the running dockerd.
         */
        private static final List<String> BINARY_NAMES = Collections.unmodifiableList(Arrays.asList(
                "docker", "dockerd", "docker-init", "docker-proxy", "containerd",
                "containerd-shim-runc-v2", "ctr", "runc"));

        private final DockerEngineUpgradeRunner runner;

        DockerHostProbe(DockerEngineUpgradeRunner runner) {
            this.runner = runner;
        }

        /**
         * Check order matters: OS, container, systemd unit, architecture, root, daemon.json,
         * service state, unit file, dockerd path, installed binaries, versions, SELinux.
         * Exceptions from commands whose executables are missing, such as uname or test, escape to
         * detect's catch and are reported as ERROR.
         */
        ProbeResult probe() {
            ProbeResult result = new ProbeResult();
            String osName = System.getProperty("os.name", "");
            String normalized = osName.toLowerCase(Locale.ROOT);
            // Non-Linux hosts record only the JVM's OS name and version; Windows is reported as
            // NOT_INSTALLED so it reads as skipped rather than broken.
            if (!normalized.contains("linux")) {
                result.osName = osName;
                result.osVersion = System.getProperty("os.version", "");
                if (normalized.contains("windows")) {
                    return result.block("NOT_INSTALLED", "Windows节点无需Docker升级，已跳过");
                }
                return result.block("UNSUPPORTED_OS", "当前非Linux系统不支持Weaver Docker升级: " + osName);
            }

            result.osName = readOsReleaseValue("PRETTY_NAME");
            result.osVersion = readOsReleaseValue("VERSION_ID");
            // commandText turns any failed command into an empty string; an empty arch then fails
            // the architecture check further down.
            result.kernelVersion = commandText(fixedCommand(
                    false, 10, new String[]{"/usr/bin/uname", "/bin/uname"}, "-r"));
            result.arch = normalizeArch(commandText(fixedCommand(
                    false, 10, new String[]{"/usr/bin/uname", "/bin/uname"}, "-m")));
            result.runningInContainer = runningInContainer();
            result.euid = currentEuid();
            // Fixed at false, matching the runner's refusal to run anything through sudo.
            result.hasPasswordlessSudo = false;
            // A container is rejected before systemctl is touched, since the unit seen from inside
            // would not be the host's.
            if (result.runningInContainer) {
                return result.block("RUNNING_IN_CONTAINER", "Robot运行在容器内，不能升级宿主机Docker Engine");
            }
            String systemctl;
            try {
                systemctl = runner.resolveFixedExecutable("/usr/bin/systemctl", "/bin/systemctl");
            } catch (Exception error) {
                return result.block("UNSUPPORTED_OS", "当前系统缺少systemctl");
            }
            // Asks for five unit properties in one call with a 20-second limit; the output is
            // parsed as key=value lines.
            DockerEngineUpgradeRunner.CommandResult show = runner.runFixedCommand(Arrays.asList(
                    systemctl, "show", SERVICE_NAME, "--no-pager",
                    "--property=LoadState", "--property=ActiveState", "--property=UnitFileState",
                    "--property=FragmentPath", "--property=ExecStart"), 20);
            Map<String, String> properties = parseProperties(show.getOutputLines());
            String loadState = value(properties, "LoadState");
            // Timeout or truncation is tested before LoadState is trusted, because partial output
            // could lack or misstate it.
            if (show.isTimedOut() || show.isOutputTruncated()) {
                return result.block("ERROR", "读取Weaver Docker systemd单元超时或输出不完整");
            }
            // systemctl show exits 0 for an unknown unit and reports LoadState=not-found, which is
            // read here as not installed rather than as an error.
            if (show.isSuccess() && "not-found".equals(loadState)) {
                return result.block("NOT_INSTALLED", "未安装Weaver Docker服务");
            }
            if (!show.isSuccess() || !"loaded".equals(loadState)) {
                return result.block("ERROR", "无法读取Weaver Docker systemd单元: " + sanitize(show.outputText()));
            }

            // Placed after the unit check, so a host without the unit reports NOT_INSTALLED
            // whatever its architecture.
            if (!DockerPackageInspector.X86_ARCH.equals(result.arch)
                    && !DockerPackageInspector.ARM_ARCH.equals(result.arch)) {
                return result.block("UNSUPPORTED_ARCH", "不支持的系统架构: " + result.arch);
            }
            // currentEuid returns an empty string on failure, which also fails this comparison and
            // reports NO_PRIVILEGE.
            if (!"0".equals(result.euid)) {
                return result.block("NO_PRIVILEGE", "Robot进程必须以root身份运行Docker Engine升级");
            }
            // daemon.json 必须存在、是普通文件且不是符号链接。
            DockerEngineUpgradeRunner.CommandResult daemonConfig = runner.runFixedCommand(Arrays.asList(
                    runner.resolveFixedExecutable("/usr/bin/test", "/bin/test"), "-f", DAEMON_CONFIG_PATH), 10);
            DockerEngineUpgradeRunner.CommandResult daemonConfigIsNotSymlink = runner.runFixedCommand(Arrays.asList(
                    runner.resolveFixedExecutable("/usr/bin/test", "/bin/test"), "!", "-L", DAEMON_CONFIG_PATH), 10);
            if (!daemonConfig.isSuccess() || !daemonConfigIsNotSymlink.isSuccess()) {
                return result.block("LAYOUT_MISMATCH",
                        "Docker配置文件不存在、不是普通文件或是符号链接: " + DAEMON_CONFIG_PATH);
            }
            result.fragmentPath = value(properties, "FragmentPath");
            result.execStart = value(properties, "ExecStart");
            result.activeState = value(properties, "ActiveState");
            result.unitFileState = value(properties, "UnitFileState");
            result.serviceActive = "active".equals(result.activeState);
            // inactive and failed are reported as SERVICE_INACTIVE; transitional states such as
            // activating or reloading, or an empty value, fall to the ERROR branch below, so past
            // it the service is active.
            if (!result.serviceActive
                    && ("inactive".equals(result.activeState) || "failed".equals(result.activeState))) {
                return result.block("SERVICE_INACTIVE",
                        "已安装weaver-docker但服务不是active，必须先恢复服务并确认Docker API正常");
            }
            if (!result.serviceActive) {
                return result.block("ERROR",
                        "weaver-docker服务正在过渡或状态未知: " + result.activeState);
            }
            // FragmentPath is the unit file systemd loaded; an empty or unreadable value means the
            // layout is not the expected one.
            if (result.fragmentPath.length() == 0 || !new File(result.fragmentPath).isFile()) {
                return result.block("LAYOUT_MISMATCH", "weaver-docker.service文件不存在或不可读");
            }
            result.dockerdPath = extractDockerdPath(result.execStart);
            if (result.dockerdPath.length() == 0 || !new File(result.dockerdPath).isFile()) {
                return result.block("LAYOUT_MISMATCH", "无法从ExecStart识别dockerd路径");
            }
            // Only the dockerd path itself must not be a link; getCanonicalFile below still
            // resolves any linked parent directories to find the real binary directory.
            if (Files.isSymbolicLink(Paths.get(result.dockerdPath))) {
                return result.block("LAYOUT_MISMATCH", "dockerd路径不能是符号链接");
            }
            try {
                result.binaryDirectory = new File(result.dockerdPath).getCanonicalFile().getParent();
            } catch (IOException error) {
                return result.block("LAYOUT_MISMATCH", "解析Docker二进制目录失败");
            }
            for (String name : BINARY_NAMES) {
                // 安装目录中的每个二进制都必须是普通文件，不能是符号链接。
                File file = new File(result.binaryDirectory, name);
                if (!file.isFile() || Files.isSymbolicLink(file.toPath())) {
                    return result.block("LAYOUT_MISMATCH", "Docker安装目录缺少普通文件: " + name);
                }
            }
            // 服务激活时，dockerd 文件版本必须与运行中的 Server 版本一致。
            String binaryVersion = binaryVersion(new File(result.dockerdPath));
            if (binaryVersion.length() == 0) {
                return result.block("LAYOUT_MISMATCH", "无法识别当前dockerd版本");
            }
            String currentVersion = binaryVersion;
            // The version on disk must match what the daemon reports through the local socket, so
            // a binary replaced without a restart is caught; the server value then becomes the
            // reported version.
            if (result.serviceActive) {
                String serverVersion = serverVersion(new File(result.binaryDirectory, "docker"));
                if (serverVersion.length() == 0) {
                    return result.block("LAYOUT_MISMATCH", "无法连接当前Docker Server读取版本");
                }
                if (!binaryVersion.equals(serverVersion)) {
                    return result.block("LAYOUT_MISMATCH",
                            "dockerd文件版本与运行中Server版本不一致: " + binaryVersion + " / " + serverVersion);
                }
                currentVersion = serverVersion;
            }
            result.version = currentVersion;
            String selinuxState;
            String getenforce = optionalExecutable("/usr/sbin/getenforce", "/sbin/getenforce",
                    "/usr/bin/getenforce", "/bin/getenforce");
            if (getenforce.length() > 0) {
                DockerEngineUpgradeRunner.CommandResult selinux =
                        runner.runFixedCommand(Collections.singletonList(getenforce), 10);
                if (!selinux.isSuccess()) {
                    return result.block("ERROR", "无法读取SELinux状态: " + sanitize(selinux.outputText()));
                }
                // getenforce prints the mode capitalized, for example Enforcing, so it is
                // lowercased to enforcing before the comparison below.
                selinuxState = selinux.outputText().trim().toLowerCase(Locale.ROOT);
            } else {
                // 没有 getenforce 时直接读取内核中的 SELinux 状态。
                try {
                    // No enforce file is taken as SELinux disabled; 1 maps to enforcing, 0 to
                    // permissive, anything else to unknown:<value>, which the next check blocks.
                    Path enforce = Paths.get("/sys/fs/selinux/enforce");
                    if (!Files.exists(enforce)) {
                        selinuxState = "disabled";
                    } else {
                        String value = new String(Files.readAllBytes(enforce), StandardCharsets.UTF_8).trim();
                        selinuxState = "1".equals(value) ? "enforcing"
                                : "0".equals(value) ? "permissive" : "unknown:" + value;
                    }
                } catch (Exception error) {
                    return result.block("ERROR", "无法读取SELinux内核状态");
                }
            }
            if (!"enforcing".equals(selinuxState) && !"permissive".equals(selinuxState)
                    && !"disabled".equals(selinuxState)) {
                return result.block("ERROR", "SELinux返回未知状态: " + selinuxState);
            }
            result.selinuxEnforcing = "enforcing".equals(selinuxState);
            // Under enforcing mode only the presence of restorecon is checked here; it is not run.
            if (result.selinuxEnforcing) {
                String restorecon = optionalExecutable("/usr/sbin/restorecon", "/sbin/restorecon",
                        "/usr/bin/restorecon", "/bin/restorecon");
                if (restorecon.length() == 0) {
                    return result.block("UNSUPPORTED_OS", "SELinux为Enforcing但系统缺少restorecon");
                }
            }
            return result.ready("已识别Weaver Docker，可执行升级");
        }

        /**
         * Resolves the first existing candidate, appends the arguments and runs the list.
         * Resolution throws IllegalStateException when no candidate exists, and nothing here
         * catches it.
         */
        private DockerEngineUpgradeRunner.CommandResult fixedCommand(boolean sudo, long timeout,
                                          String[] candidates, String... arguments) {
            String executable = runner.resolveFixedExecutable(candidates);
            List<String> command = new ArrayList<String>();
            command.add(executable);
            command.addAll(Arrays.asList(arguments));
            return runner.runFixedCommand(command, sudo, timeout);
        }

        /**
         * Runs id -u; a failed command or any exception yields an empty string, which the root
         * check treats as not root.
         */
        private String currentEuid() {
            try {
                DockerEngineUpgradeRunner.CommandResult result =
                        fixedCommand(false, 10, new String[]{"/usr/bin/id", "/bin/id"}, "-u");
                return result.isSuccess() ? result.outputText().trim() : "";
            } catch (Exception error) {
                return "";
            }
        }

        /**
         * Positive on any of: a container marker file, a container-runtime word in PID 1's cgroup
         * file, or systemd-detect-virt --container exiting 0. An unreadable cgroup file reads as
         * empty and a missing detector counts as no container.
         */
        private boolean runningInContainer() {
            if (new File("/.dockerenv").exists() || new File("/run/.containerenv").exists()) {
                return true;
            }
            String cgroup = readFile(Paths.get("/proc/1/cgroup"));
            String lower = cgroup.toLowerCase(Locale.ROOT);
            if (lower.contains("/docker/") || lower.contains("/kubepods/")
                    || lower.contains("containerd") || lower.contains("libpod")) {
                return true;
            }
            String detector = optionalExecutable("/usr/bin/systemd-detect-virt", "/bin/systemd-detect-virt");
            return detector.length() > 0 && runner.runFixedCommand(Arrays.asList(
                    detector, "--container", "--quiet"), 10).isSuccess();
        }

        /**
         * Returns the first captured path whose last segment is exactly dockerd, skipping other
         * executables in ExecStart; an empty string when none is found.
         */
        private String extractDockerdPath(String execStart) {
            Matcher matcher = EXEC_PATH_PATTERN.matcher(execStart == null ? "" : execStart);
            while (matcher.find()) {
                String path = matcher.group(1);
                if ("dockerd".equals(new File(path).getName())) {
                    return path;
                }
            }
            return "";
        }

        /**
         * An empty string covers a failed command, output without a recognizable version and any
         * exception.
         */
        private String binaryVersion(File executable) {
            try {
                DockerEngineUpgradeRunner.CommandResult result = runner.runFixedCommand(Arrays.asList(
                        executable.getAbsolutePath(), "--version"), 20);
                if (!result.isSuccess()) {
                    return "";
                }
                Matcher matcher = VERSION_PATTERN.matcher(result.outputText());
                return matcher.find() ? matcher.group(1) : "";
            } catch (Exception error) {
                return "";
            }
        }

        /**
         * The Go template prints only the server version; any failure, including a daemon that
         * does not answer on the socket, gives an empty string.
         */
        private String serverVersion(File docker) {
            try {
                DockerEngineUpgradeRunner.CommandResult result = runner.runFixedCommand(Arrays.asList(
                        docker.getAbsolutePath(), "--host", LOCAL_DOCKER_HOST,
                        "version", "--format", "{{.Server.Version}}"), 20);
                return result.isSuccess() ? result.outputText().trim() : "";
            } catch (Exception error) {
                return "";
            }
        }

        /**
         * Splits at the first equals sign so values that contain more, such as ExecStart={
         * path=/usr/bin/dockerd ..., keep them. Lines without one, or starting with one, are
         * skipped, and a repeated key keeps its last value.
         */
        private Map<String, String> parseProperties(List<String> lines) {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (String line : lines) {
                int separator = line.indexOf('=');
                if (separator > 0) {
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
            return values;
        }

        /**
         * Re-reads /etc/os-release for each key and returns the first line beginning with KEY=.
         * One surrounding pair of double quotes is removed, so PRETTY_NAME="Example Linux 9" gives
         * Example Linux 9; a missing file or key gives an empty string.
         */
        private String readOsReleaseValue(String key) {
            String content = readFile(Paths.get("/etc/os-release"));
            for (String line : content.split("\\r?\\n")) {
                if (line.startsWith(key + "=")) {
                    String value = line.substring(key.length() + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
            return "";
        }

        /**
         * Reads the whole file, then returns an empty string if it exceeds 128 × 1024 = 131,072
         * bytes or cannot be read.
         */
        private String readFile(Path path) {
            try {
                byte[] bytes = Files.readAllBytes(path);
                return bytes.length > 128 * 1024 ? "" : new String(bytes, StandardCharsets.UTF_8);
            } catch (Exception error) {
                return "";
            }
        }

        /**
         * Like resolveFixedExecutable but returns an empty string instead of throwing, for tools
         * whose absence is handled by the caller.
         */
        private String optionalExecutable(String... candidates) {
            try {
                return runner.resolveFixedExecutable(candidates);
            } catch (Exception error) {
                return "";
            }
        }

        private String commandText(DockerEngineUpgradeRunner.CommandResult result) {
            return result != null && result.isSuccess() ? result.outputText().trim() : "";
        }

        /**
         * Maps amd64 and x64 to x86_64 and arm64 to aarch64; other values pass through trimmed and
         * lowercased, so armv7l stays armv7l and is rejected as unsupported.
         */
        private String normalizeArch(String value) {
            String arch = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            if ("amd64".equals(arch) || "x64".equals(arch)) return DockerPackageInspector.X86_ARCH;
            if ("arm64".equals(arch)) return DockerPackageInspector.ARM_ARCH;
            return arch;
        }

        private String value(Map<String, String> values, String key) {
            String value = values.get(key);
            return value == null ? "" : value;
        }

        /**
         * Same flattening as safeText but capped at 300 characters, for command output embedded in
         * block reasons.
         */
        private String sanitize(String value) {
            String safe = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
            return safe.length() > 300 ? safe.substring(0, 300) : safe;
        }

        /**
         * Starts as ERROR with a not-finished reason, so a result returned without ready or block
         * still reads as a failure. ready and block set status and reason and return this, letting
         * probe end each check in one statement.
         */
        static final class ProbeResult {
            private String status = "ERROR";
            private String reason = "探测未完成";
            private String osName = "";
            private String osVersion = "";
            private String kernelVersion = "";
            private String arch = "";
            private String version = "";
            private String euid = "";
            private String fragmentPath = "";
            private String execStart = "";
            private String activeState = "";
            private String unitFileState = "";
            private String dockerdPath = "";
            private String binaryDirectory = "";
            private boolean serviceActive;
            private boolean runningInContainer;
            private boolean hasPasswordlessSudo;
            private boolean selinuxEnforcing;

            private ProbeResult ready(String reason) {
                this.status = "READY";
                this.reason = reason;
                return this;
            }

            private ProbeResult block(String status, String reason) {
                this.status = status;
                this.reason = reason;
                return this;
            }

            boolean isReady() {
                return "READY".equals(status);
            }

            boolean useSudo() {
                return false;
            }

            /**
             * active carries the raw ActiveState string, while serviceActive is the boolean
             * derived from it.
             */
            Map<String, Object> toMap() {
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("status", status);
                data.put("reason", reason);
                data.put("osName", osName);
                data.put("osVersion", osVersion);
                data.put("kernelVersion", kernelVersion);
                data.put("arch", arch);
                data.put("version", version);
                // dockerVersion 与 version 取同一值。
                data.put("dockerVersion", version);
                data.put("euid", euid);
                data.put("fragmentPath", fragmentPath);
                data.put("execStart", execStart);
                data.put("active", activeState);
                data.put("unitFileState", unitFileState);
                data.put("dockerdPath", dockerdPath);
                data.put("binaryDirectory", binaryDirectory);
                data.put("serviceActive", serviceActive);
                data.put("runningInContainer", runningInContainer);
                data.put("hasPasswordlessSudo", hasPasswordlessSudo);
                data.put("selinuxEnforcing", selinuxEnforcing);
                return data;
            }
        }
    }

    /**
     * Confirms an upgrade package: allowed file name, size, SHA-256, strict TAR layout with
     * exactly the expected binaries, and a single supported ELF architecture across them.
     */
    static final class DockerPackageInspector {
        static final String X86_ARCH = "x86_64";
        static final String ARM_ARCH = "aarch64";

        /**
         * 200 MiB = 209,715,200 bytes compressed and 700 MiB = 734,003,200 bytes of entry payload;
         * nine entries fit one docker/ directory plus the eight binaries.
         */
        private static final long MAX_ARCHIVE_BYTES = 200L * 1024L * 1024L;
        private static final long MAX_EXPANDED_BYTES = 700L * 1024L * 1024L;
        private static final int MAX_ENTRIES = 9;
        private static final int BUFFER_SIZE = 64 * 1024;
        /**
         * Same grammar as the outer PACKAGE_NAME, so a name accepted on request parsing also
         * passes here.
         */
        private static final Pattern SAFE_FILE_NAME =
            Pattern.compile("^docker-([0-9][0-9A-Za-z]*(?:[._+-][0-9A-Za-z]+)*?)(?:-(x86_64|aarch64))?\\.tgz$");
        /**
         * Exact set of binaries a package must contain, no more and no fewer; HashSet iteration
         * order is unspecified, which does not change any result here.
         */
        private static final Set<String> BINARIES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "docker", "dockerd", "docker-init", "docker-proxy", "containerd",
            "containerd-shim-runc-v2", "ctr", "runc")));
        /**
         * Extracted binaries get mode 0755; directories created for inspection get 0700.
         */
        private static final Set<PosixFilePermission> EXECUTABLE_PERMISSIONS = Collections.unmodifiableSet(
                new HashSet<PosixFilePermission>(Arrays.asList(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
                        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                        PosixFilePermission.OTHERS_EXECUTE)));
        private static final Set<PosixFilePermission> PRIVATE_DIRECTORY_PERMISSIONS = Collections.unmodifiableSet(
                new HashSet<PosixFilePermission>(Arrays.asList(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                        PosixFilePermission.OWNER_EXECUTE)));

        /**
         * Order: file checks, name, hash, optional digest match, fresh work directory, extraction,
         * ELF architecture, name-versus-ELF architecture, then a second hash to catch the file
         * changing during the run. The version comes only from the file name. An empty or null
         * expected digest skips the comparison.
         */
        Inspection inspect(File archive, File workDirectory, String expectedSha256) throws Exception {
            validateArchiveFile(archive);
            Matcher matcher = SAFE_FILE_NAME.matcher(archive.getName());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Docker 升级包文件名必须符合 docker-<版本>[-<x86_64|aarch64>].tgz");
            }
            String declaredVersion = matcher.group(1);
            String declaredArchitecture = matcher.group(2);
            String sha256 = sha256(archive);
            if (expectedSha256 != null && expectedSha256.length() > 0
                    && !sha256.equalsIgnoreCase(expectedSha256)) {
                throw new IllegalArgumentException("升级包 SHA-256 不匹配");
            }
            prepareEmptyDirectory(workDirectory);
            try {
                File binaries = DockerTarArchiveValidator.extract(
                        archive, workDirectory, MAX_EXPANDED_BYTES, MAX_ENTRIES);
                String architecture = inspectArchitecture(binaries);
                if (declaredArchitecture != null && !declaredArchitecture.equals(architecture)) {
                    throw new IllegalArgumentException(
                            "文件名架构与包内 ELF 架构不一致: " + declaredArchitecture + " / " + architecture);
                }
                String afterHash = sha256(archive);
                if (!sha256.equals(afterHash)) {
                    throw new IllegalArgumentException("Docker 升级包在校验期间发生变化");
                }
                return new Inspection(afterHash, architecture, declaredVersion,
                        binaries.getCanonicalFile());
            } catch (Exception error) {
                try {
                    deleteTree(workDirectory.toPath());
                } catch (Exception cleanupError) {
                    error.addSuppressed(cleanupError);
                }
                // Callers see IllegalArgumentException for every rejection; IOExceptions from TAR
                // parsing are wrapped with the same message.
                if (error instanceof IllegalArgumentException) {
                    throw error;
                }
                throw new IllegalArgumentException(error.getMessage(), error);
            }
        }

        /**
         * isFile follows links, so the separate symlink test is what keeps a linked package out.
         * Size must be 1 byte to 200 MiB inclusive.
         */
        private void validateArchiveFile(File archive) throws IOException {
            if (archive == null || !archive.isFile() || Files.isSymbolicLink(archive.toPath())) {
                throw new IllegalArgumentException("Docker 升级包不存在、不是普通文件或是符号链接");
            }
            if (archive.length() <= 0 || archive.length() > MAX_ARCHIVE_BYTES) {
                throw new IllegalArgumentException("Docker 升级包大小不合法");
            }
        }

        /**
         * Every one of the eight binaries must report the same machine. All x86_64 gives x86_64;
         * one differing binary gives the mixed-architecture error; all sharing an unsupported
         * value such as elf-99 fail the final check with that text.
         */
        private String inspectArchitecture(File binariesDirectory) throws IOException {
            String architecture = null;
            for (String name : BINARIES) {
                String current = elfArchitecture(new File(binariesDirectory, name));
                if (architecture == null) {
                    architecture = current;
                } else if (!architecture.equals(current)) {
                    throw new IllegalArgumentException("Docker 升级包包含混合架构二进制");
                }
            }
            if (!X86_ARCH.equals(architecture) && !ARM_ARCH.equals(architecture)) {
                throw new IllegalArgumentException("Docker 升级包架构不支持: " + architecture);
            }
            return architecture;
        }

        /**
         * Reads the first 20 bytes, looping because a read may return fewer. It requires the ELF
         * magic, a 64-bit class in byte 4, version 1 in byte 6 and a 1 or 2 encoding in byte 5,
         * then reads the 16-bit machine field at bytes 18 and 19 in that byte order: little-endian
         * 0x3e 0x00 gives 62 and x86_64, 0xb7 0x00 gives 183 and aarch64, and big-endian 0x00 0xb7
         * also gives 183.
         */
        private String elfArchitecture(File binary) throws IOException {
            byte[] header = new byte[20];
            try (InputStream input = new FileInputStream(binary)) {
                int offset = 0;
                while (offset < header.length) {
                    int read = input.read(header, offset, header.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
                if (offset < header.length || header[0] != 0x7f || header[1] != 'E'
                        || header[2] != 'L' || header[3] != 'F') {
                    throw new IllegalArgumentException("Docker 升级包包含非 ELF 文件: " + binary.getName());
                }
                if (header[4] != 2 || header[6] != 1) {
                    throw new IllegalArgumentException("Docker 升级包只允许64位标准ELF文件: " + binary.getName());
                }
                if (header[5] != 1 && header[5] != 2) {
                    throw new IllegalArgumentException("Docker 升级包ELF字节序不支持: " + binary.getName());
                }
                boolean littleEndian = header[5] == 1;
                int machine = littleEndian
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
        }

        /**
         * Streams the file through a 64 KiB buffer; the 32-byte digest is printed as 64 lowercase
         * hex characters via %02x.
         */
        static String sha256(File file) throws Exception {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder value = new StringBuilder(64);
            for (byte item : digest.digest()) {
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return value.toString();
        }

        /**
         * Deletes any existing tree first, so mkdirs must really create the directory; only the
         * leaf is set to 0700.
         */
        private void prepareEmptyDirectory(File directory) throws IOException {
            if (directory.exists()) {
                deleteTree(directory.toPath());
            }
            if (!directory.mkdirs() || Files.isSymbolicLink(directory.toPath())) {
                throw new IOException("无法创建 Docker 包检查目录");
            }
            try {
                Files.setPosixFilePermissions(directory.toPath(), PRIVATE_DIRECTORY_PERMISSIONS);
            } catch (UnsupportedOperationException error) {
                throw new IOException("当前文件系统不支持 POSIX 权限，不能安全检查 Docker 升级包", error);
            }
        }

        /**
         * Collects every path under root (Files.walk does not follow links by default), sorts by
         * depth with deepest first, then deletes, so root/a/b goes before root/a and root/a before
         * root. Paths at equal depth may go in any order. A null or missing root is a no-op.
         */
        static void deleteTree(Path root) throws IOException {
            if (root == null || !Files.exists(root)) {
                return;
            }
            List<Path> paths = new ArrayList<Path>();
            try (Stream<Path> walk = Files.walk(root)) {
                walk.forEach(paths::add);
            }
            Collections.sort(paths,
                    new Comparator<Path>() {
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
         * Immutable result of inspect; binariesDirectory is the canonical extraction directory
         * under the work directory.
         */
        static final class Inspection {
            private final String sha256;
            private final String architecture;
            private final String version;
            private final File binariesDirectory;

            private Inspection(String sha256, String architecture, String version, File binariesDirectory) {
                this.sha256 = sha256;
                this.architecture = architecture;
                this.version = version;
                this.binariesDirectory = binariesDirectory;
            }

            String getSha256() { return sha256; }
            String getArchitecture() { return architecture; }
            String getVersion() { return version; }
            File getBinariesDirectory() { return binariesDirectory; }
        }

        /**
         * 严格校验预期单层 Docker 静态包的 TAR 归档结构，并可将其中的二进制解包到工作目录。
         */
        static final class DockerTarArchiveValidator {
            /**
             * Byte offsets into a 512-byte ustar header: name at 0 for 100 bytes, size at 124 for
             * 12, checksum at 148 for 8, type flag at 156, magic at 257, version at 263 and path
             * prefix at 345 for 155.
             */
            private static final int TAR_BLOCK_SIZE = 512;
            private static final int NAME_OFFSET = 0;
            private static final int NAME_LENGTH = 100;
            private static final int CHECKSUM_OFFSET = 148;
            private static final int CHECKSUM_LENGTH = 8;
            private static final int SIZE_OFFSET = 124;
            private static final int SIZE_LENGTH = 12;
            private static final int TYPE_FLAG_OFFSET = 156;
            private static final int MAGIC_OFFSET = 257;
            private static final int VERSION_OFFSET = 263;
            private static final int PREFIX_OFFSET = 345;
            private static final int PREFIX_LENGTH = 155;
            private static final int BUFFER_SIZE = 64 * 1024;
            /**
             * Allowance for headers, padding and end blocks on top of the payload limit: a 700 MiB
             * payload limit gives a decompressed stream limit of 701 MiB = 735,051,776 bytes.
             */
            private static final long MAX_TAR_OVERHEAD_BYTES = 1024L * 1024L;

            private DockerTarArchiveValidator() {
            }

            /**
             * Upper bound keeps maxPayloadBytes + MAX_TAR_OVERHEAD_BYTES from overflowing a long.
             */
            static void validate(File archive, long maxPayloadBytes, int maxEntries) throws IOException {
                if (maxPayloadBytes < 0 || maxPayloadBytes > Long.MAX_VALUE - MAX_TAR_OVERHEAD_BYTES) {
                    throw new IllegalArgumentException("Docker 升级包解压大小限制不合法");
                }
                validate(archive, maxPayloadBytes, maxPayloadBytes + MAX_TAR_OVERHEAD_BYTES, maxEntries);
            }

            /**
             * The stream limit must fit at least the two 512-byte end blocks, 1,024 bytes. A null
             * work directory makes scanArchive check the structure without writing anything.
             */
            static void validate(File archive, long maxPayloadBytes, long maxTarStreamBytes,
                    int maxEntries) throws IOException {
                if (archive == null || maxPayloadBytes < 0 || maxTarStreamBytes < TAR_BLOCK_SIZE * 2L
                        || maxEntries <= 0) {
                    throw new IllegalArgumentException("Docker 升级包物理校验参数不合法");
                }
                scanArchive(archive, maxPayloadBytes, maxTarStreamBytes, maxEntries, null);
            }

            /**
             * mkdir, not mkdirs, so the docker subdirectory must not already exist; the inspector
             * supplies an emptied work directory. The scan then writes each binary into it.
             */
            static File extract(File archive, File workDirectory, long maxPayloadBytes,
                    int maxEntries) throws IOException {
                if (archive == null || workDirectory == null || maxPayloadBytes < 0
                        || maxPayloadBytes > Long.MAX_VALUE - MAX_TAR_OVERHEAD_BYTES || maxEntries <= 0) {
                    throw new IllegalArgumentException("Docker 升级包解包参数不合法");
                }
                File binariesDirectory = new File(workDirectory, "docker");
                if (!binariesDirectory.mkdir() || Files.isSymbolicLink(binariesDirectory.toPath())) {
                    throw new IOException("无法创建 Docker 解包目录");
                }
                try {
                    Files.setPosixFilePermissions(binariesDirectory.toPath(), PRIVATE_DIRECTORY_PERMISSIONS);
                } catch (UnsupportedOperationException error) {
                    throw new IOException("当前文件系统不支持 POSIX 权限，不能安全解包 Docker", error);
                }
                scanArchive(archive, maxPayloadBytes, maxPayloadBytes + MAX_TAR_OVERHEAD_BYTES,
                        maxEntries, workDirectory);
                return binariesDirectory.getCanonicalFile();
            }

            /**
             * Layers the file as buffered input, gzip decompression, then a byte limit on the
             * decompressed TAR stream; try-with-resources closes them in reverse order.
             */
            private static void scanArchive(File archive, long maxPayloadBytes,
                    long maxTarStreamBytes, int maxEntries, File workDirectory) throws IOException {
                try (InputStream fileInput = new BufferedInputStream(new FileInputStream(archive));
                     InputStream gzipInput = new GZIPInputStream(fileInput);
                     InputStream tarInput = new LimitedInputStream(gzipInput, maxTarStreamBytes)) {
                    scanTar(tarInput, maxPayloadBytes, maxEntries, workDirectory);
                }
            }

            /**
             * Reads 512-byte headers until a zero block, checking each header and then copying or
             * skipping its content and padding. At the end it requires a second zero block, only
             * zeros to end of stream, the docker/ directory entry and exactly the eight binaries.
             */
            private static void scanTar(InputStream input, long maxPayloadBytes, int maxEntries,
                    File workDirectory) throws IOException {
                byte[] header = new byte[TAR_BLOCK_SIZE];
                byte[] buffer = new byte[BUFFER_SIZE];
                Set<String> files = new HashSet<String>();
                Set<String> entries = new HashSet<String>();
                File binariesDirectory = workDirectory == null
                        ? null : new File(workDirectory, "docker").getCanonicalFile();
                String binariesPrefix = binariesDirectory == null
                        ? null : binariesDirectory.getPath() + File.separator;
                long totalPayloadBytes = 0L;
                int physicalEntries = 0;

                while (true) {
                    readExactly(input, header, 0, header.length, "TAR 头");
                    if (isZeroBlock(header)) {
                        byte[] secondEndBlock = new byte[TAR_BLOCK_SIZE];
                        readExactly(input, secondEndBlock, 0, secondEndBlock.length, "TAR 结束块");
                        if (!isZeroBlock(secondEndBlock)) {
                            throw invalid("Docker 升级包 TAR 结束标记不完整");
                        }
                        requireOnlyZerosUntilEnd(input, buffer);
                        // The directory entry may appear anywhere in the archive, but it has to
                        // appear.
                        if (!entries.contains("docker/")) {
                            throw invalid("Docker 升级包缺少目录: docker/");
                        }
                        // files only ever receives names from BINARIES and rejects repeats, so
                        // equality here means all eight were present.
                        if (!files.equals(BINARIES)) {
                            Set<String> missing = new HashSet<String>(BINARIES);
                            missing.removeAll(files);
                            throw invalid("Docker 升级包缺少文件: " + missing);
                        }
                        return;
                    }

                    // Every header counts, the directory included, so a tenth entry fails with the
                    // limit of nine.
                    physicalEntries++;
                    if (physicalEntries > maxEntries) {
                        throw invalid("Docker 升级包物理条目数量超过限制");
                    }
                    // The checksum is verified before any other field of the header is trusted.
                    validateChecksum(header);
                    HeaderFormat format = validateHeaderFormat(header);
                    String name = parseEntryName(header, format);
                    long size = parseOctal(header, SIZE_OFFSET, SIZE_LENGTH, "条目大小");
                    byte typeFlag = header[TYPE_FLAG_OFFSET];
                    // Only NUL or 0 (regular file) and 5 (directory) pass; links, pax or GNU
                    // extension headers and device entries are rejected with the printable form of
                    // the flag.
                    if (typeFlag != 0 && typeFlag != (byte) '0' && typeFlag != (byte) '5') {
                        throw invalid("Docker 升级包不允许扩展头、链接或特殊文件，typeflag="
                                + printableTypeFlag(typeFlag));
                    }
                    if (typeFlag == (byte) '5' && size != 0L) {
                        throw invalid("Docker 升级包目录条目大小必须为0");
                    }
                    // Compares by subtraction so the running total cannot overflow: with a 700 MiB
                    // limit and 650 MiB used, a 60 MiB entry fails since 60 > 50.
                    if (size > maxPayloadBytes - totalPayloadBytes) {
                        throw invalid("Docker 升级包物理负载超过大小限制");
                    }
                    totalPayloadBytes += size;

                    File output = validateEntry(name, typeFlag, size, files, entries,
                            binariesDirectory, binariesPrefix);
                    // Directories, and every entry in check-only mode, have their content read and
                    // discarded so the stream stays aligned on header boundaries.
                    if (output == null) {
                        copyExactly(input, size, buffer, null, false, "TAR 条目内容");
                    } else {
                        // CREATE_NEW fails if anything already exists at the target, so an
                        // extracted binary never replaces or writes through an existing file or
                        // link.
                        try (OutputStream target = new BufferedOutputStream(Files.newOutputStream(
                                output.toPath(), StandardOpenOption.CREATE_NEW,
                                StandardOpenOption.WRITE))) {
                            copyExactly(input, size, buffer, target, false, "TAR 条目内容");
                        }
                        try {
                            Files.setPosixFilePermissions(output.toPath(), EXECUTABLE_PERMISSIONS);
                        } catch (UnsupportedOperationException error) {
                            throw invalid("当前文件系统不支持 POSIX 权限，不能安全升级 Docker");
                        }
                    }
                    // Content is padded to the next 512-byte boundary: size 1000 leaves 1000 % 512
                    // = 488, so 24 padding bytes; size 1024 leaves 0, and the outer % 512 turns
                    // 512 into 0. Padding must be all zeros.
                    long padding = (TAR_BLOCK_SIZE - size % TAR_BLOCK_SIZE) % TAR_BLOCK_SIZE;
                    copyExactly(input, padding, buffer, null, true, "TAR 条目填充");
                }
            }

            /**
             * A directory entry must be docker/ or docker with size 0 and may appear once. A file
             * entry must be exactly docker/<name> with name among the eight binaries and not seen
             * before. It returns the file to write, or null when nothing should be written.
             */
            private static File validateEntry(String name, byte typeFlag, long size,
                    Set<String> files, Set<String> entries, File binariesDirectory,
                    String binariesPrefix) throws IOException {
                validateSafePath(name);
                if (typeFlag == (byte) '5') {
                    if (!"docker/".equals(name) && !"docker".equals(name) || size != 0L) {
                        throw invalid("Docker 升级包目录不合法: " + name);
                    }
                    if (!entries.add("docker/")) {
                        throw invalid("Docker 升级包目录重复: " + name);
                    }
                    return null;
                }
                if (!name.startsWith("docker/") || name.indexOf('/', "docker/".length()) >= 0) {
                    throw invalid("Docker 升级包路径不合法: " + name);
                }
                String fileName = name.substring("docker/".length());
                if (!BINARIES.contains(fileName) || !files.add(fileName) || !entries.add(name)) {
                    throw invalid("Docker 升级包文件不合法或重复: " + name);
                }
                if (binariesDirectory == null) {
                    return null;
                }
                // Canonicalizes the target and requires it to sit directly in the canonical
                // extraction directory, both by path prefix and by parent.
                File target = new File(binariesDirectory, fileName).getCanonicalFile();
                if (!target.getPath().startsWith(binariesPrefix)
                        || !binariesDirectory.equals(target.getParentFile())) {
                    throw invalid("Docker 升级包包含越界路径: " + name);
                }
                return target;
            }

            /**
             * For POSIX ustar a non-empty prefix is joined with a slash, so prefix docker and name
             * runc give docker/runc.
             */
            private static String parseEntryName(byte[] header, HeaderFormat format) throws IOException {
                String name = parseAsciiField(header, NAME_OFFSET, NAME_LENGTH, "条目名称");
                if (format == HeaderFormat.POSIX_USTAR) {
                    String prefix = parseAsciiField(header, PREFIX_OFFSET, PREFIX_LENGTH, "条目前缀");
                    return prefix.length() == 0 ? name : prefix + "/" + name;
                }
                // GNU 格式不把该区域当作路径前缀，这里要求其全部为零。
                requireZeroRange(header, PREFIX_OFFSET, PREFIX_LENGTH, "GNU 扩展区");
                return name;
            }

            /**
             * Accepts the POSIX ustar magic with version 00 or the GNU magic with trailing space
             * and version space-NUL; any other header, including pre-POSIX tar, is rejected.
             */
            private static HeaderFormat validateHeaderFormat(byte[] header) throws IOException {
                if (isPosixUstar(header)) {
                    return HeaderFormat.POSIX_USTAR;
                }
                if (matches(header, MAGIC_OFFSET, new byte[] {'u', 's', 't', 'a', 'r', 0x20})
                        && matches(header, VERSION_OFFSET, new byte[] {0x20, 0x00})) {
                    return HeaderFormat.GNU;
                }
                throw invalid("Docker 升级包 TAR magic/version 不受支持");
            }

            private static boolean isPosixUstar(byte[] header) {
                return matches(header, MAGIC_OFFSET, new byte[] {'u', 's', 't', 'a', 'r', 0x00})
                        && matches(header, VERSION_OFFSET, new byte[] {'0', '0'});
            }

            private static boolean matches(byte[] bytes, int offset, byte[] expected) {
                for (int index = 0; index < expected.length; index++) {
                    if (bytes[offset + index] != expected[index]) {
                        return false;
                    }
                }
                return true;
            }

            private static void requireZeroRange(byte[] bytes, int offset, int length,
                    String fieldName) throws IOException {
                for (int index = offset; index < offset + length; index++) {
                    if (bytes[index] != 0) {
                        throw invalid("Docker 升级包 TAR " + fieldName + "不合法");
                    }
                }
            }

            /**
             * Rejects empty, absolute, backslash, leading ./, trailing /. and doubled slashes
             * outright. The split keeps trailing empty segments (limit -1), so docker/ becomes
             * docker and an empty last segment, which is allowed, while docker/../x fails on the
             * .. segment.
             */
            private static void validateSafePath(String name) throws IOException {
                if (name.length() == 0 || name.startsWith("/") || name.contains("\\")
                        || name.startsWith("./") || name.endsWith("/.") || name.contains("//")) {
                    throw invalid("Docker 升级包包含越界路径: " + name);
                }
                String[] segments = name.split("/", -1);
                for (int index = 0; index < segments.length; index++) {
                    String segment = segments[index];
                    // 只允许末尾一个斜杠（目录条目）；其余空段、"." 和 ".." 都不合法。
                    if (segment.length() == 0 && index == segments.length - 1) {
                        continue;
                    }
                    if (segment.length() == 0 || ".".equals(segment) || "..".equals(segment)) {
                        throw invalid("Docker 升级包包含越界路径: " + name);
                    }
                }
            }

            /**
             * Characters must be printable ASCII, 0x20 to 0x7e, up to the first NUL and every
             * later byte must be NUL. A field filled completely with characters and no NUL is
             * accepted whole.
             */
            private static String parseAsciiField(byte[] bytes, int offset, int length,
                    String fieldName) throws IOException {
                int end = offset + length;
                int index = offset;
                while (index < end && bytes[index] != 0) {
                    int value = bytes[index] & 0xff;
                    if (value < 0x20 || value > 0x7e) {
                        throw invalid("Docker 升级包 TAR " + fieldName + "包含非 ASCII 字符");
                    }
                    index++;
                }
                int valueEnd = index;
                while (index < end) {
                    if (bytes[index] != 0) {
                        throw invalid("Docker 升级包 TAR " + fieldName + "的 NUL 填充不合法");
                    }
                    index++;
                }
                return new String(bytes, offset, valueEnd - offset, StandardCharsets.US_ASCII);
            }

            /**
             * Sums all 512 header bytes as unsigned values, counting the eight checksum bytes as
             * spaces (8 × 32 = 256), and compares the sum with the stored octal value.
             */
            private static void validateChecksum(byte[] header) throws IOException {
                long expected = parseOctal(header, CHECKSUM_OFFSET, CHECKSUM_LENGTH, "头校验和");
                long actual = 0L;
                for (int index = 0; index < header.length; index++) {
                    actual += index >= CHECKSUM_OFFSET && index < CHECKSUM_OFFSET + CHECKSUM_LENGTH
                            ? ' ' : header[index] & 0xff;
                }
                if (expected != actual) {
                    throw invalid("Docker 升级包 TAR 头校验和不匹配");
                }
            }

            /**
             * Rejects the base-256 form flagged by the high bit of the first byte, then allows NUL
             * or space padding on both sides of at least one octal digit and nothing else, so an
             * all-NUL field fails. Example: 00000001750 followed by NUL gives 1×512 + 7×64 + 5×8 =
             * 1000. The overflow check guarantees value × 8 + digit stays within a long.
             */
            private static long parseOctal(byte[] bytes, int offset, int length,
                    String fieldName) throws IOException {
                if ((bytes[offset] & 0x80) != 0) {
                    throw invalid("Docker 升级包 TAR " + fieldName + "不允许 base-256 编码");
                }
                int index = offset;
                int end = offset + length;
                while (index < end && (bytes[index] == 0 || bytes[index] == 0x20)) {
                    index++;
                }
                long value = 0L;
                boolean foundDigit = false;
                while (index < end && bytes[index] >= '0' && bytes[index] <= '7') {
                    int digit = bytes[index] - '0';
                    if (value > (Long.MAX_VALUE - digit) / 8L) {
                        throw invalid("Docker 升级包 TAR " + fieldName + "溢出");
                    }
                    value = value * 8L + digit;
                    foundDigit = true;
                    index++;
                }
                while (index < end && (bytes[index] == 0 || bytes[index] == 0x20)) {
                    index++;
                }
                if (!foundDigit || index != end) {
                    throw invalid("Docker 升级包 TAR " + fieldName + "不是合法八进制数");
                }
                return value;
            }

            /**
             * Reads to the end of the limited stream; trailing zeros are allowed but still count
             * against the stream limit, and any non-zero byte fails.
             */
            private static void requireOnlyZerosUntilEnd(InputStream input, byte[] buffer)
                    throws IOException {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    for (int index = 0; index < read; index++) {
                        if (buffer[index] != 0) {
                            throw invalid("Docker 升级包 TAR 结束标记后包含非零数据");
                        }
                    }
                }
            }

            /**
             * Reads exactly length bytes, failing if the stream ends early. allowZeroOnly turns it
             * into a padding check, and a null output discards the data.
             */
            private static void copyExactly(InputStream input, long length, byte[] buffer,
                    OutputStream output, boolean allowZeroOnly, String context) throws IOException {
                long copied = 0L;
                while (copied < length) {
                    int wanted = (int) Math.min(buffer.length, length - copied);
                    int read = input.read(buffer, 0, wanted);
                    if (read < 0) {
                        throw invalid("Docker 升级包 " + context + "提前结束");
                    }
                    if (read == 0) {
                        continue;
                    }
                    if (allowZeroOnly) {
                        for (int index = 0; index < read; index++) {
                            if (buffer[index] != 0) {
                                throw invalid("Docker 升级包 " + context + "包含非零数据");
                            }
                        }
                    }
                    if (output != null) {
                        output.write(buffer, 0, read);
                    }
                    copied += read;
                }
            }

            /**
             * Fills the range completely or fails; a zero-byte read simply retries.
             */
            private static void readExactly(InputStream input, byte[] target, int offset,
                    int length, String context) throws IOException {
                int completed = 0;
                while (completed < length) {
                    int read = input.read(target, offset + completed, length - completed);
                    if (read < 0) {
                        throw invalid("Docker 升级包 " + context + "提前结束");
                    }
                    if (read > 0) {
                        completed += read;
                    }
                }
            }

            private static boolean isZeroBlock(byte[] block) {
                for (byte value : block) {
                    if (value != 0) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Printable ASCII flags are shown as the character, others as hex, for example 0x80.
             */
            private static String printableTypeFlag(byte value) {
                int unsigned = value & 0xff;
                if (unsigned >= 0x20 && unsigned <= 0x7e) {
                    return Character.toString((char) unsigned);
                }
                return "0x" + Integer.toHexString(unsigned);
            }

            /**
             * Every structural rejection is an IOException; inspect rewraps it as
             * IllegalArgumentException with the same message.
             */
            private static IOException invalid(String message) {
                return new IOException(message);
            }

            private enum HeaderFormat {
                POSIX_USTAR,
                GNU
            }

            /**
             * Caps the decompressed byte count. Once the budget is used, one more byte is probed:
             * end of stream is reported normally, any extra byte throws. A stream of exactly the
             * limit is accepted and one byte over fails.
             */
            private static final class LimitedInputStream extends InputStream {
                private final InputStream delegate;
                private long remaining;

                private LimitedInputStream(InputStream delegate, long limit) {
                    this.delegate = delegate;
                    this.remaining = limit;
                }

                @Override
                public int read() throws IOException {
                    if (remaining == 0) {
                        int extra = delegate.read();
                        if (extra < 0) {
                            return -1;
                        }
                        throw invalid("Docker 升级包 gzip 解压数据超过总量限制");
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
                        // With no budget left this either reports end of stream or throws from the
                        // single-byte read.
                        return read() < 0 ? -1 : 1;
                    }
                    // allowed never exceeds remaining, so the counter cannot go below zero.
                    int allowed = (int) Math.min(length, remaining);
                    int read = delegate.read(buffer, offset, allowed);
                    if (read > 0) {
                        remaining -= read;
                    }
                    return read;
                }

                @Override
                public void close() throws IOException {
                    delegate.close();
                }
            }
        }
    }
}
