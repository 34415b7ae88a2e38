package weaver.monitor.robot.server.docker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Docker Engine 二进制替换事务：先写 &lt;任务目录&gt;/transaction.properties，再复核主机与升级包，
 * 停止 weaver-docker.service，备份 8 个二进制，原子替换(0755，SELinux Enforcing 时 restorecon)，
 * 启动服务并确认 Server 版本等于目标版本；任一步失败都回滚到备份并确认恢复到升级前版本。
 * 所有外部命令都通过 runner.runFixedCommand 执行固定命令。
 */
public class DockerUpgradeTransaction {

    private static final Logger logger = LogManager.getLogger(DockerUpgradeTransaction.class.getName());

    static final String TRANSACTION_FILE = "transaction.properties";

    private static final List<String> BINARY_NAMES = Collections.unmodifiableList(Arrays.asList(
            "docker", "dockerd", "docker-init", "docker-proxy", "containerd",
            "containerd-shim-runc-v2", "ctr", "runc"));

    private static final Set<PosixFilePermission> EXECUTABLE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE)));

    private final DockerEngineUpgradeService.DockerEngineUpgradeRunner runner;

    /** 主机探测，返回 ProbeResult.toMap() */
    private final Supplier<Map<String, Object>> probe;

    /** 启动后确认 Server 版本的次数与间隔 */
    int verifyAttempts = 20;
    long verifyIntervalMillis = 3000;

    public interface ProgressListener {
        void onProgress(String stage, String message);
    }

    public DockerUpgradeTransaction(DockerEngineUpgradeService.DockerEngineUpgradeRunner runner) {
        this(runner, () -> new DockerEngineUpgradeService.DockerHostProbe(runner).probe().toMap());
    }

    DockerUpgradeTransaction(DockerEngineUpgradeService.DockerEngineUpgradeRunner runner, Supplier<Map<String, Object>> probe) {
        this.runner = runner;
        this.probe = probe;
    }

    public Result execute(File stagingRoot, File taskDirectory, File archive, String sha256, String targetVersion,
                          String targetArch, ProgressListener listener) throws Exception {
        File canonicalTask = taskDirectory.getCanonicalFile();
        if (!stagingRoot.getCanonicalFile().equals(canonicalTask.getParentFile())) {
            throw new IOException("Docker升级任务目录越界");
        }
        File transactionFile = new File(canonicalTask, TRANSACTION_FILE);
        if (transactionFile.exists()) {
            return Result.failed("PRECHECK_FAILED", "该升级任务已执行过，不能重复执行", "");
        }
        Properties state = new Properties();
        state.setProperty("taskId", canonicalTask.getName());
        state.setProperty("targetVersion", targetVersion);
        state.setProperty("startTime", String.valueOf(System.currentTimeMillis()));
        saveState(transactionFile, state, "STARTED");

        progress(listener, "PRECHECK", "复核主机状态");
        Map<String, Object> host = probe.get();
        if (!"READY".equals(host.get("status"))) {
            saveState(transactionFile, state, "PRECHECK_FAILED");
            return Result.failed("PRECHECK_FAILED", "主机状态不满足升级条件: " + host.get("reason"), text(host.get("version")));
        }
        String beforeVersion = text(host.get("version"));
        File binaryDirectory = new File(text(host.get("binaryDirectory")));
        boolean selinuxEnforcing = Boolean.TRUE.equals(host.get("selinuxEnforcing"));

        progress(listener, "VERIFY", "复核升级包");
        DockerEngineUpgradeService.DockerPackageInspector.Inspection inspection;
        try {
            inspection = new DockerEngineUpgradeService.DockerPackageInspector()
                    .inspect(archive, new File(canonicalTask, "extract"), sha256);
        } catch (Exception error) {
            saveState(transactionFile, state, "PRECHECK_FAILED");
            return Result.failed("PRECHECK_FAILED", "升级包复核失败: " + error.getMessage(), beforeVersion);
        }
        if (!targetVersion.equals(inspection.getVersion()) || !targetArch.equals(inspection.getArchitecture())
                || !targetArch.equals(host.get("arch"))) {
            saveState(transactionFile, state, "PRECHECK_FAILED");
            return Result.failed("PRECHECK_FAILED", "升级包版本或架构与请求/主机不一致", beforeVersion);
        }

        progress(listener, "BACKUP", "备份当前Docker二进制: " + binaryDirectory);
        File backupDirectory = new File(canonicalTask, "backup");
        copyBinaries(binaryDirectory, backupDirectory, false);
        state.setProperty("beforeVersion", beforeVersion);
        state.setProperty("binaryDirectory", binaryDirectory.getAbsolutePath());
        saveState(transactionFile, state, "BACKED_UP");

        String failure;
        try {
            progress(listener, "STOP", "停止weaver-docker服务");
            failure = systemctl("stop");
            if (failure == null) {
                progress(listener, "INSTALL", "替换Docker二进制");
                saveState(transactionFile, state, "INSTALLING");
                copyBinaries(inspection.getBinariesDirectory(), binaryDirectory, true);
                failure = restorecon(selinuxEnforcing, binaryDirectory);
            }
            if (failure == null) {
                progress(listener, "START", "启动weaver-docker服务");
                failure = systemctl("start");
            }
            if (failure == null) {
                progress(listener, "CHECK", "确认Docker Server版本");
                String afterVersion = waitServerVersion(binaryDirectory, targetVersion);
                if (targetVersion.equals(afterVersion)) {
                    saveState(transactionFile, state, "COMMITTED");
                    progress(listener, "DONE", "Docker Engine已升级到" + afterVersion);
                    return new Result("COMMITTED", "Docker Engine升级成功", beforeVersion, afterVersion, false, false, true);
                }
                failure = "升级后Server版本不是目标版本: " + afterVersion;
            }
        } catch (Exception error) {
            failure = "替换过程异常: " + error.getMessage();
        }

        logger.error("Docker升级失败，开始回滚: {}", failure);
        progress(listener, "ROLLBACK", "升级失败，回滚: " + failure);
        saveState(transactionFile, state, "ROLLING_BACK");
        boolean rolledBack = false;
        String afterVersion = "";
        try {
            systemctl("stop");
            copyBinaries(backupDirectory, binaryDirectory, true);
            if (restorecon(selinuxEnforcing, binaryDirectory) == null && systemctl("start") == null) {
                afterVersion = waitServerVersion(binaryDirectory, beforeVersion);
                rolledBack = beforeVersion.equals(afterVersion);
            }
        } catch (Exception error) {
            logger.error("Docker升级回滚异常", error);
        }
        saveState(transactionFile, state, rolledBack ? "ROLLED_BACK" : "ROLLBACK_FAILED");
        progress(listener, "ROLLBACK", rolledBack ? "已回滚到" + beforeVersion : "回滚失败，请人工恢复: " + backupDirectory);
        return new Result(rolledBack ? "ROLLED_BACK" : "ROLLBACK_FAILED",
                failure + (rolledBack ? "；已回滚" : "；回滚失败，备份在" + backupDirectory.getAbsolutePath()),
                beforeVersion, afterVersion, true, rolledBack, false);
    }

    /**
     * 复制 8 个二进制。install 为 true 时先写到目标目录的临时文件、设 0755，再原子替换
     */
    private void copyBinaries(File from, File to, boolean install) throws IOException {
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException("无法创建目录: " + to);
        }
        for (String name : BINARY_NAMES) {
            File source = new File(from, name);
            if (!source.isFile() || Files.isSymbolicLink(source.toPath())) {
                throw new IOException("缺少普通文件: " + source);
            }
            File target = new File(to, name);
            if (!install) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                continue;
            }
            File temp = new File(to, "." + name + ".upgrade-tmp");
            Files.copy(source.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.setPosixFilePermissions(temp.toPath(), EXECUTABLE);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private String restorecon(boolean selinuxEnforcing, File binaryDirectory) {
        if (!selinuxEnforcing) {
            return null;
        }
        List<String> command = new ArrayList<>();
        command.add(runner.resolveFixedExecutable("/usr/sbin/restorecon", "/sbin/restorecon", "/usr/bin/restorecon", "/bin/restorecon"));
        for (String name : BINARY_NAMES) {
            command.add(new File(binaryDirectory, name).getAbsolutePath());
        }
        DockerEngineUpgradeService.DockerEngineUpgradeRunner.CommandResult result = runner.runFixedCommand(command, 60);
        return result.isSuccess() ? null : "restorecon失败: " + result.outputText();
    }

    private String systemctl(String operation) {
        String systemctl = runner.resolveFixedExecutable("/usr/bin/systemctl", "/bin/systemctl");
        DockerEngineUpgradeService.DockerEngineUpgradeRunner.CommandResult result = runner.runFixedCommand(
                Arrays.asList(systemctl, operation, DockerEngineUpgradeService.DockerHostProbe.SERVICE_NAME), 180);
        return result.isSuccess() ? null : "systemctl " + operation + "失败: " + result.outputText();
    }

    /**
     * 反复读取运行中的 Server 版本，等于 expected 时立即返回，否则返回最后一次读到的值
     */
    private String waitServerVersion(File binaryDirectory, String expected) throws InterruptedException {
        String version = "";
        for (int i = 0; i < verifyAttempts; i++) {
            DockerEngineUpgradeService.DockerEngineUpgradeRunner.CommandResult result = runner.runFixedCommand(Arrays.asList(
                    new File(binaryDirectory, "docker").getAbsolutePath(), "--host",
                    DockerEngineUpgradeService.DockerHostProbe.LOCAL_DOCKER_HOST,
                    "version", "--format", "{{.Server.Version}}"), 20);
            version = result.isSuccess() ? result.outputText().trim() : "";
            if (expected.equals(version)) {
                return version;
            }
            Thread.sleep(verifyIntervalMillis);
        }
        return version;
    }

    private static void saveState(File file, Properties state, String value) throws IOException {
        state.setProperty("state", value);
        state.setProperty("updateTime", String.valueOf(System.currentTimeMillis()));
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            state.store(out, "docker engine upgrade transaction");
        }
    }

    private static void progress(ProgressListener listener, String stage, String message) {
        if (listener != null) {
            listener.onProgress(stage, message);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static final class Result {
        private final String status;
        private final String reason;
        private final String beforeVersion;
        private final String afterVersion;
        private final boolean rollbackAttempted;
        private final boolean rollbackSucceeded;
        private final boolean committed;

        Result(String status, String reason, String beforeVersion, String afterVersion,
               boolean rollbackAttempted, boolean rollbackSucceeded, boolean committed) {
            this.status = status;
            this.reason = reason;
            this.beforeVersion = beforeVersion;
            this.afterVersion = afterVersion;
            this.rollbackAttempted = rollbackAttempted;
            this.rollbackSucceeded = rollbackSucceeded;
            this.committed = committed;
        }

        static Result failed(String status, String reason, String beforeVersion) {
            return new Result(status, reason, beforeVersion, "", false, false, false);
        }

        public boolean isCommitted() {
            return committed;
        }

        public Map<String, Object> toMap(String targetVersion, String taskId) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", status);
            data.put("reason", reason);
            data.put("taskId", taskId);
            data.put("targetVersion", targetVersion);
            data.put("beforeVersion", beforeVersion);
            data.put("afterVersion", afterVersion);
            data.put("rollbackAttempted", rollbackAttempted);
            data.put("rollbackSucceeded", rollbackSucceeded);
            return data;
        }
    }
}
