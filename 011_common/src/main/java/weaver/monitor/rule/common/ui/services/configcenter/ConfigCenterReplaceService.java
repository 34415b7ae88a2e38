/*
 * Replaces the config-center directory of every discovered E10, weaver-secondev-service and
 * weaver-im instance with a frozen snapshot of an uploaded batch, backing up each target and
 * rolling back on failure. precheck reads the batch's source directories, zips them into a task
 * archive, re-extracts and verifies that copy, discovers instances, groups them by machine, and
 * prepares local targets directly or remote ones through Robot HTTP actions, ending with a READY
 * task. execute moves a READY task to QUEUED on a one-thread executor, where runTask commits
 * groups in order and rolls back every started group in reverse on failure. Every state change is
 * written to task.json under sourceRoot/.tasks/{taskId}, and query repairs tasks left in a running
 * status that no live thread owns. A per-task lock object and the process-wide EXECUTING flag keep
 * these calls serial.
 */
package weaver.monitor.rule.common.ui.services.configcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Singleton reached through getInstance; the package-private constructor lets a caller pin the
 * source root to a fixed path instead of the configured one.
 */
public class ConfigCenterReplaceService {
    /**
     * Property read by getSourceRoot; when it is blank the root falls back to
     * InstallConstant.TRANSFER_DIR + "config-center-replace".
     */
    private static final String CONFIG_ROOT_PROPERTY = "configCenter.replace.root";
    /**
     * Archive written into each task directory during precheck; the same file is uploaded to every
     * remote Robot so all machines receive identical bytes.
     */
    private static final String ARCHIVE_NAME = "config-center-bundle.zip";
    private static final String TASK_FILE = "task.json";
    private static final String TASKS_DIR = ".tasks";
    private static final String BUNDLE_DIR = "bundle";
    /**
     * Appended to each instance install path to form its raw target, and also the suffix that
     * every canonical local target must end with, compared case-insensitively.
     */
    private static final String CONFIG_CENTER_RELATIVE = "webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
    /**
     * The order of this list sets the order of source directories, archive entries and instance
     * discovery, and through discovery the first-seen order of machine groups.
     */
    private static final List<String> SOURCE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "E10", "weaver-secondev-service", "weaver-im"));
    /**
     * Process-wide claim that one task is executing; execute sets it and runTask's finally block
     * clears it, or execute's catch clears it when queuing fails.
     */
    private static final AtomicBoolean EXECUTING = new AtomicBoolean(false);
    /**
     * Ids of tasks owned by a live thread in this JVM; query treats a running status without an
     * entry here as interrupted, as happens after a restart empties the set.
     */
    private static final Set<String> ACTIVE_TASKS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * One monitor object per task id, shared through getTaskLock; entries are never removed.
     */
    private static final ConcurrentHashMap<String, Object> TASK_LOCKS = new ConcurrentHashMap<>();
    /**
     * Single worker thread, so queued tasks run one at a time even apart from the EXECUTING flag.
     */
    private static final ExecutorService EXECUTOR = ExecutorFactory.getFixedThreadPool(
            "config-center-replace", 1);

    /**
     * Shared with zipUploadService so uploads and replacements use the same backup, inspect and
     * delete logic.
     */
    private final ConfigCenterLocalFileTransaction localFileTransaction = new ConfigCenterLocalFileTransaction();
    private final ConfigCenterZipUploadService zipUploadService =
            new ConfigCenterZipUploadService(localFileTransaction);
    /**
     * Null means getSourceRoot reads the configured property.
     */
    private final Path sourceRootOverride;

    private ConfigCenterReplaceService() {
        this(null);
    }

    /**
     * Package-private so code in this package can build an instance over a chosen root;
     * getInstance passes null.
     */
    ConfigCenterReplaceService(Path sourceRootOverride) {
        this.sourceRootOverride = sourceRootOverride;
    }

    public static ConfigCenterReplaceService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Rejects a malformed batchId and a null or empty file, then hands the stream, original name
     * and size to zipUploadService under the current source root; sourceKey is passed through
     * unchecked here.
     */
    public ConfigCenterZipUploadService.UploadResult uploadZip(String batchId, String sourceKey,
                                                               MultipartFile file) throws IOException {
        validateIdentifier("batchId", batchId);
        if (file == null || file.isEmpty()) {
            throw new IOException("上传的 ZIP 文件为空");
        }

        return zipUploadService.upload(getSourceRoot(), batchId, sourceKey,
                file.getOriginalFilename(), file.getInputStream(), file.getSize());
    }

    /**
     * Returns a task instead of throwing for any Exception: failures end in PRECHECK_FAILED with
     * the message, and the task is persisted either way. The id is a random UUID with its hyphens
     * removed, 32 hex characters.
     */
    public ConfigCenterReplaceTask precheck(String batchId) {
        ConfigCenterReplaceTask task = new ConfigCenterReplaceTask();
        task.setTaskId(UUID.randomUUID().toString().replace("-", ""));
        task.setBatchId(batchId);
        task.setStatus("PRECHECKING");
        task.setMessage("正在预检");
        task.setCreatedAt(System.currentTimeMillis());
        task.setUpdatedAt(task.getCreatedAt());
        // The id is new, so the lock only matters once the task is on disk and an execute or query
        // for the same id can arrive.
        Object lock = getTaskLock(task.getTaskId());
        synchronized (lock) {
            try {
                // Runs inside the try so that even an environment failure leaves a persisted
                // PRECHECK_FAILED task, since persist creates the task directory.
                validateEnvironment();
                validateIdentifier("batchId", batchId);

                // 从 sourceRoot/{batchId} 读取来源目录
                Path sourceRoot = getSourceRoot();
                // normalize plus startsWith keeps the batch inside the root, and NOFOLLOW_LINKS
                // makes a symlinked batch directory count as missing.
                Path batchPath = sourceRoot.resolve(batchId).normalize();
                if (!batchPath.startsWith(sourceRoot)
                        || !Files.isDirectory(batchPath, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("批次来源目录不存在: " + batchPath);
                }

                Path taskDirectory = getTaskDirectory(task.getTaskId());
                Files.createDirectories(taskDirectory);
                // Written before the heavy work so the task is visible to query while precheck
                // runs.
                persist(task);
                Map<String, Path> sourceDirectories = sourceDirectories(batchPath);
                // Fills task.getSources() with digest, file, directory and byte counts per source
                // key; those summaries are what validateFrozenBundle checks at execute time.
                Map<String, ConfigCenterLocalFileTransaction.Manifest> sourceManifests =
                        inspectSources(sourceDirectories, task);

                Path archive = taskDirectory.resolve(ARCHIVE_NAME);
                // The archive is the frozen snapshot; later changes to the batch directory no
                // longer affect this task.
                createBundleArchive(sourceDirectories, archive);
                task.setBundlePath(archive.toString());

                Path bundleRoot = taskDirectory.resolve(BUNDLE_DIR);
                // Clears any earlier bundle directory before extraction so stale files cannot
                // survive into the comparison below.
                localFileTransaction.deleteTree(bundleRoot);
                Files.createDirectories(bundleRoot);
                unzipSafely(archive, bundleRoot);
                // Round-trip check: the extracted archive must match the manifests taken from the
                // batch directory, which catches files that changed between inspection and
                // zipping.
                validateExtractedBundle(bundleRoot, sourceManifests);

                // Only source keys actually present in the batch are looked up, so a batch with
                // just weaver-im touches only weaver-im instances.
                List<RawTarget> rawTargets = discoverInstances(task,
                        new ArrayList<String>(sourceDirectories.keySet()));
                if (rawTargets.isEmpty()) {
                    throw new IOException("未发现 E10、weaver-secondev-service 或 weaver-im 的有效实例");
                }
                // Groups keep the order in which each machineId first appears; that order is the
                // commit order in runTask.
                Map<String, List<RawTarget>> groups = groupByMachine(rawTargets);
                for (Map.Entry<String, List<RawTarget>> entry : groups.entrySet()) {
                    List<RawTarget> groupTargets = entry.getValue();
                    RawTarget base = groupTargets.get(0);
                    // A group is prepared and committed through one IP, so every instance on a
                    // machine must report that same IP.
                    for (RawTarget groupTarget : groupTargets) {
                        if (!base.ip.equals(groupTarget.ip)) {
                            throw new IOException("同一 machineId 对应多个 Robot IP: " + base.machineId);
                        }
                    }
                    // The master monitor's own machine is handled with local file operations;
                    // every other machine goes through Robot actions.
                    boolean local = MachineInfoManager.getInstance().isMasterMonitor(base.machineId);
                    ConfigCenterReplaceTask.MachineGroup group = new ConfigCenterReplaceTask.MachineGroup();
                    group.setMachineId(base.machineId);
                    group.setIp(base.ip);
                    group.setLocal(local);
                    group.setStatus("PREPARING");
                    group.setMessage("正在预检");
                    task.getMachineGroups().add(group);
                    // Persisting the PREPARING group first lets a failure during preparation show
                    // which machine was being checked.
                    persist(task);
                    if (local) {
                        prepareLocalTargets(task, group, groupTargets, sourceManifests);
                    } else {
                        prepareRemoteTargets(task, group, groupTargets, archive, sourceManifests);
                    }
                    group.setStatus("PREPARED");
                    group.setMessage("预检通过");
                    persist(task);
                }
                // Each discovered instance must have received a physical key from
                // addPreparedTargets; an instance a Robot did not report fails the precheck.
                validateAllInstancesMapped(task);
                // Local targets must not overlap the source root or the task directory, so a
                // replacement cannot overwrite its own snapshot or task files.
                validateLocalStorageIsolation(task, sourceRoot);
                task.setStatus("READY");
                // Instances can outnumber targets: two E10 instances and one weaver-im instance
                // installed in the same directory give 3 logical instances but 1 physical
                // directory, provided both sources have the same content.
                task.setMessage("预检通过，共发现 " + task.getInstances().size() + " 个逻辑实例，"
                        + task.getTargets().size() + " 个物理目录");
            } catch (Exception e) {
                task.setStatus("PRECHECK_FAILED");
                task.setMessage(safeMessage(e));
                LoggerUtil.writeErrorLog(e, "config-center 批量替换预检失败");
            }
            // Quiet persist so that the task is still returned even when the disk write fails.
            persistQuietly(task);
            return task;
        }
    }

    /**
     * Idempotent by requestId: a task carrying this requestId is returned before any other check,
     * whatever its taskId. Otherwise the task must be READY, the environment and frozen bundle are
     * checked again, and only then is the global flag claimed.
     */
    public ConfigCenterReplaceTask execute(String taskId, String requestId, String operator,
                                           String operatorIp) throws IOException {
        validateIdentifier("taskId", taskId);
        validateIdentifier("requestId", requestId);
        // Scans every stored task without holding a lock, so a retried request gets the earlier
        // result instead of an error.
        ConfigCenterReplaceTask existing = findByRequestId(requestId);
        if (existing != null) {
            return existing;
        }

        Object lock = getTaskLock(taskId);
        synchronized (lock) {
            ConfigCenterReplaceTask task = load(taskId);
            if (!"READY".equals(task.getStatus())) {
                // A repeat of the request that already moved this task out of READY returns the
                // task instead of failing.
                if (requestId.equals(task.getRequestId())) {
                    return task;
                }
                throw new IOException("任务状态不允许执行: " + task.getStatus());
            }
            validateEnvironment();
            validateFrozenBundle(task);
            // Claimed only after every check has passed, so a failed check never leaves the flag
            // set.
            if (!EXECUTING.compareAndSet(false, true)) {
                throw new IOException("已有 config-center 批量替换任务正在执行");
            }
            try {
                task.setRequestId(requestId);
                task.setOperator(operator);
                task.setOperatorIp(operatorIp);
                task.setStatus("QUEUED");
                task.setMessage("任务已进入执行队列");
                persist(task);
                // Added before submit so a query arriving before the worker starts does not treat
                // the QUEUED task as interrupted.
                ACTIVE_TASKS.add(taskId);
                // The worker mutates the same task object that is returned to the caller.
                EXECUTOR.submit(new Runnable() {
                    @Override
                    public void run() {
                        runTask(task);
                    }
                });
                return task;
            } catch (RuntimeException | IOException e) {
                ACTIVE_TASKS.remove(taskId);
                EXECUTING.set(false);
                throw e;
            }
        }
    }

    /**
     * Reads the persisted copy under the task lock, so while runTask works it returns the last
     * saved state. A running status with no live owner triggers reconcileInterruptedTask, which
     * can run local and Robot rollbacks while the lock is held.
     */
    public ConfigCenterReplaceTask query(String taskId) throws IOException {
        validateIdentifier("taskId", taskId);
        Object lock = getTaskLock(taskId);
        synchronized (lock) {
            ConfigCenterReplaceTask task = load(taskId);
            if (isRunningStatus(task.getStatus()) && !ACTIVE_TASKS.contains(taskId)) {
                reconcileInterruptedTask(task);
                persist(task);
            }
            return task;
        }
    }

    /**
     * Commits machine groups in stored order, persisting before and after each one. Any exception
     * rolls back every group recorded in started, newest first, and the final status becomes
     * FAILED_ROLLED_BACK or NEED_MANUAL.
     */
    void runTask(ConfigCenterReplaceTask task) {
        List<ConfigCenterReplaceTask.MachineGroup> started =
                new ArrayList<ConfigCenterReplaceTask.MachineGroup>();
        try {
            task.setStatus("RUNNING");
            task.setMessage("正在替换");
            persist(task);
            for (ConfigCenterReplaceTask.MachineGroup group : task.getMachineGroups()) {
                // Recorded before the commit begins, so a group that fails halfway is included in
                // the rollback.
                started.add(group);
                group.setStatus("COMMITTING");
                group.setMessage("正在替换");
                persist(task);
                if (group.isLocal()) {
                    commitLocalGroup(task, group);
                } else {
                    commitRemoteGroup(task, group);
                }
                group.setStatus("SUCCESS");
                group.setMessage("替换成功");
                persist(task);
            }
            task.setStatus("SUCCESS");
            task.setMessage("全部 config-center 替换成功；运行中的服务是否加载新配置不在本任务保证范围内");
        } catch (Exception e) {
            logTaskFailure(e);
            task.setStatus("ROLLING_BACK");
            task.setMessage("替换失败，正在回滚所有已开始目录: " + safeMessage(e));
            persistQuietly(task);
            // Covers the failing group too; for a local group this means rollbackLocalTargets runs
            // again over the group's targets after commitLocalGroup's own attempt.
            boolean rollbackSuccess = rollbackStartedGroups(task, started);
            task.setStatus(rollbackSuccess ? "FAILED_ROLLED_BACK" : "NEED_MANUAL");
            task.setMessage(rollbackSuccess
                    ? "替换失败，已恢复所有已开始目录: " + safeMessage(e)
                    : "替换失败且存在回滚失败，请按 backupPath 人工处理: " + safeMessage(e));
        } finally {
            // Runs on success and failure alike: the final state is saved, then the task id and
            // the global flag are released so the next execute can claim them.
            persistQuietly(task);
            ACTIVE_TASKS.remove(task.getTaskId());
            EXECUTING.set(false);
        }
    }

    /**
     * Package-private hook that records the failure before compensation starts.
     */
    void logTaskFailure(Exception e) {
        LoggerUtil.writeErrorLog(e, "config-center 批量替换失败，开始补偿回滚");
    }

    /**
     * Replaces each local target from the frozen bundle in turn. Every target is persisted as
     * BACKING_UP with its intended backup path before files are touched, so a crash leaves enough
     * on disk to restore it. On any failure the targets touched so far are restored newest first,
     * and the error is rethrown for runTask.
     */
    void commitLocalGroup(ConfigCenterReplaceTask task, ConfigCenterReplaceTask.MachineGroup group)
            throws IOException {
        List<ConfigCenterReplaceTask.Target> changed = new ArrayList<ConfigCenterReplaceTask.Target>();
        Path bundleRoot = getTaskDirectory(task.getTaskId()).resolve(BUNDLE_DIR);
        try {
            for (ConfigCenterReplaceTask.Target target : targetsOfGroup(task, group)) {
                Path targetPath = Paths.get(target.getCanonicalPath());
                // The source is the extracted bundle copy under the task directory,
                // bundle/{sourceKey}/config-center, not the live batch directory.
                Path sourceConfig = bundleRoot.resolve(target.getSourceKey()).resolve("config-center");

                target.setStatus("BACKING_UP");
                // Stored before the replace so that a replace failing partway still leaves
                // rollback a backup directory to look for.
                target.setBackupPath(localFileTransaction
                        .buildBackupPath(task.getTaskId(), targetPath).toString());
                // Added before backupAndReplace so a partial replace of this target is also
                // restored.
                changed.add(target);
                updateInstances(task, target);
                persist(task);

                ConfigCenterLocalFileTransaction.ReplaceResult result =
                        localFileTransaction.backupAndReplace(task.getTaskId(), sourceConfig, targetPath);
                target.setBeforeManifest(result.getBefore().summary());
                target.setAfterManifest(result.getAfter().summary());
                // Replaces the pre-computed path with the one backupAndReplace reports.
                target.setBackupPath(result.getBackupPath());
                target.setStatus("SUCCESS");
                target.setMessage("替换成功");
                updateInstances(task, target);
                persist(task);
            }
        } catch (Exception e) {
            boolean rollbackSuccess = rollbackLocalTargets(task, changed);
            if (!rollbackSuccess) {
                // The group is marked NEED_MANUAL only when restoration fails; after a successful
                // restore the exception alone reports the failure.
                group.setStatus("NEED_MANUAL");
                group.setMessage("本机替换失败且回滚失败");
            }
            throw new IOException("主节点本机替换失败: " + safeMessage(e), e);
        }
    }

    /**
     * A single Robot call commits all targets of the group. Target states from the response are
     * applied before the status check, so backup paths are recorded even when the Robot reports
     * failure.
     */
    void commitRemoteGroup(ConfigCenterReplaceTask task, ConfigCenterReplaceTask.MachineGroup group)
            throws IOException {
        JSONObject result = callRobotAction("commitStandaloneConfigCenterReplace",
                group.getIp(), task.getTaskId(), null);
        applyRobotTargets(task, group, result);
        if (!"SUCCESS".equals(result.getString("status"))) {
            throw new IOException("Robot " + group.getIp() + " 替换失败: " + result.getString("message"));
        }
    }

    /**
     * Walks the started groups newest first and keeps going after a failure, marking each group
     * ROLLED_BACK or NEED_MANUAL and persisting after each one. Returns true only when every group
     * was restored.
     */
    private boolean rollbackStartedGroups(ConfigCenterReplaceTask task,
                                          List<ConfigCenterReplaceTask.MachineGroup> started) {
        boolean success = true;
        for (int i = started.size() - 1; i >= 0; i--) {
            ConfigCenterReplaceTask.MachineGroup group = started.get(i);
            try {
                boolean rollbackSuccess;
                if (group.isLocal()) {
                    rollbackSuccess = rollbackLocalTargets(task, targetsOfGroup(task, group));
                } else {
                    JSONObject result = callRobotAction("rollbackStandaloneConfigCenterReplace",
                            group.getIp(), task.getTaskId(), null);
                    applyRobotTargets(task, group, result);
                    // A Robot rollback counts as successful only when it reports exactly
                    // ROLLED_BACK.
                    rollbackSuccess = "ROLLED_BACK".equals(result.getString("status"));
                }
                group.setStatus(rollbackSuccess ? "ROLLED_BACK" : "NEED_MANUAL");
                group.setMessage(rollbackSuccess ? "已恢复原目录" : "回滚失败");
                success &= rollbackSuccess;
            } catch (Exception e) {
                success = false;
                group.setStatus("NEED_MANUAL");
                group.setMessage(safeMessage(e));
            }
            persistQuietly(task);
        }
        return success;
    }

    /**
     * Restores targets newest first. A target with an existing backup directory is restored from
     * it; a target with no backup counts as a failure unless its status is PENDING or ROLLED_BACK.
     * Example: A is SUCCESS with a backup and B is BACKING_UP with none, so B becomes
     * ROLLBACK_FAILED, A is restored, and false is returned.
     */
    private boolean rollbackLocalTargets(ConfigCenterReplaceTask task,
                                         List<ConfigCenterReplaceTask.Target> targets) {
        boolean success = true;
        for (int i = targets.size() - 1; i >= 0; i--) {
            ConfigCenterReplaceTask.Target target = targets.get(i);
            if (!StringUtils.isBlank(target.getBackupPath())
                    && Files.isDirectory(Paths.get(target.getBackupPath()), LinkOption.NOFOLLOW_LINKS)) {
                try {
                    ConfigCenterLocalFileTransaction.Manifest restored = localFileTransaction.rollback(
                            task.getTaskId(), Paths.get(target.getBackupPath()),
                            Paths.get(target.getCanonicalPath()));
                    target.setRollbackManifest(restored.summary());
                    target.setStatus("ROLLED_BACK");
                    target.setMessage("已恢复原目录");
                } catch (Exception e) {
                    success = false;
                    target.setStatus("ROLLBACK_FAILED");
                    target.setMessage(safeMessage(e));
                }
                updateInstances(task, target);
                persistQuietly(task);
            } else if (requiresBackupForRollback(target.getStatus())) {
                success = false;
                target.setStatus("ROLLBACK_FAILED");
                target.setMessage("备份目录不存在，无法自动回滚");
                updateInstances(task, target);
                persistQuietly(task);
            }
        }
        return success;
    }

    /**
     * PENDING targets were never touched and ROLLED_BACK ones are already restored, so only other
     * statuses need a backup to undo.
     */
    private boolean requiresBackupForRollback(String status) {
        return !"PENDING".equals(status) && !"ROLLED_BACK".equals(status);
    }

    /**
     * Merges raw local targets by machineId plus real path, so instances sharing one directory
     * become one target. The first source key seen for a directory is kept, and each later one
     * must have identical content. Instance ids and server names build up without duplicates.
     */
    private void prepareLocalTargets(ConfigCenterReplaceTask task,
                                     ConfigCenterReplaceTask.MachineGroup group,
                                     List<RawTarget> targets,
                                     Map<String, ConfigCenterLocalFileTransaction.Manifest> sourceManifests)
            throws IOException {
        Map<String, ConfigCenterReplaceTask.Target> byPhysical = new LinkedHashMap<String,
                ConfigCenterReplaceTask.Target>();
        for (RawTarget raw : targets) {
            Path rawPath = Paths.get(raw.targetPath);
            // The inspection runs on the raw path first; toRealPath then resolves symlinks and
            // fails with an IOException if the directory does not exist.
            localFileTransaction.inspect(rawPath, false);
            Path canonical = rawPath.toRealPath();
            validateTargetSuffix(canonical);
            // Key format shared with remote targets, e.g.
            // "m1|/opt/e10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center".
            String physicalKey = raw.machineId + "|" + canonical;
            ConfigCenterReplaceTask.Target target = byPhysical.get(physicalKey);
            if (target == null) {
                target = new ConfigCenterReplaceTask.Target();
                target.setPhysicalKey(physicalKey);
                target.setMachineId(raw.machineId);
                target.setIp(raw.ip);
                target.setLocal(true);
                target.setCanonicalPath(canonical.toString());
                target.setSourceKey(raw.sourceKey);
                target.setStatus("PENDING");
                target.setMessage("等待执行");
                byPhysical.put(physicalKey, target);
            } else {
                validateCompatibleSource(target.getSourceKey(), raw.sourceKey, sourceManifests,
                        canonical.toString());
            }
            addUnique(target.getInstanceIds(), raw.instanceId);
            addUnique(target.getServerNames(), raw.sourceKey);
        }
        addPreparedTargets(task, group, byPhysical.values());
    }

    /**
     * Remote preparation works in two passes. The first prepare call returns the Robot's upload
     * directory, the archive is uploaded there, and the same prepare call is repeated, now
     * expected to return PREPARED with source digests and deduplicated targets. Targets are built
     * from the Robot's canonical paths using the same physical-key format as local targets.
     */
    private void prepareRemoteTargets(ConfigCenterReplaceTask task,
                                      ConfigCenterReplaceTask.MachineGroup group,
                                      List<RawTarget> targets,
                                      Path archive,
                                      Map<String, ConfigCenterLocalFileTransaction.Manifest> sourceManifests)
            throws IOException {
        JSONArray rawTargets = new JSONArray();
        for (RawTarget raw : targets) {
            JSONObject row = new JSONObject(true);
            row.put("instanceId", raw.instanceId);
            row.put("serverName", raw.sourceKey);
            row.put("sourceKey", raw.sourceKey);
            row.put("targetPath", raw.targetPath);
            rawTargets.add(row);
        }
        JSONObject prepare = callRobotAction("prepareStandaloneConfigCenterReplace",
                group.getIp(), task.getTaskId(), rawTargets.toJSONString());
        String uploadDir = prepare.getString("uploadDir");
        if (StringUtils.isBlank(uploadDir)) {
            throw new IOException("Robot 未返回上传目录: " + group.getIp());
        }
        String upload = HttpClient.postUpdateSecurity(group.getIp(), false, uploadDir,
                Collections.singletonList(archive.toString()));
        JSONObject uploadResult = parseJson(upload, "Robot 上传响应");
        // The upload response must carry the integer status 1; any other value, or a missing one,
        // fails.
        if (uploadResult.getIntValue("status") != 1) {
            throw new IOException("上传 config-center 快照失败: " + group.getIp());
        }
        JSONObject result = callRobotAction("prepareStandaloneConfigCenterReplace",
                group.getIp(), task.getTaskId(), rawTargets.toJSONString());
        if (!"PREPARED".equals(result.getString("status"))) {
            throw new IOException("Robot 预检失败: " + result.getString("message"));
        }
        // The Robot's digests of its extracted snapshot must equal the locally computed ones for
        // every source key.
        validateRobotSourceManifests(result, sourceManifests, group.getIp());
        JSONArray robotTargets = result.getJSONArray("targets");
        List<ConfigCenterReplaceTask.Target> targetList = new ArrayList<ConfigCenterReplaceTask.Target>();
        for (int i = 0; i < robotTargets.size(); i++) {
            JSONObject item = robotTargets.getJSONObject(i);
            ConfigCenterReplaceTask.Target target = new ConfigCenterReplaceTask.Target();
            target.setMachineId(group.getMachineId());
            target.setIp(group.getIp());
            target.setLocal(false);
            target.setCanonicalPath(item.getString("canonicalPath"));
            target.setPhysicalKey(group.getMachineId() + "|" + target.getCanonicalPath());
            target.setSourceKey(item.getString("sourceKey"));
            target.setInstanceIds(toStringList(item.getJSONArray("instanceIds")));
            target.setServerNames(toStringList(item.getJSONArray("serverNames")));
            target.setStatus("PENDING");
            target.setMessage("等待执行");
            targetList.add(target);
        }
        addPreparedTargets(task, group, targetList);
    }

    /**
     * Adds targets to the task and group, and links each listed instance to its target as PENDING;
     * instance ids the task does not know are ignored. A physical key already present anywhere in
     * the task is rejected, for example a Robot listing the same canonicalPath twice.
     */
    private void addPreparedTargets(ConfigCenterReplaceTask task,
                                    ConfigCenterReplaceTask.MachineGroup group,
                                    Iterable<ConfigCenterReplaceTask.Target> targets) throws IOException {
        for (ConfigCenterReplaceTask.Target target : targets) {
            if (findTarget(task, target.getPhysicalKey()) != null) {
                throw new IOException("发现重复物理目标: " + target.getPhysicalKey());
            }
            task.getTargets().add(target);
            group.getPhysicalKeys().add(target.getPhysicalKey());
            for (String instanceId : target.getInstanceIds()) {
                ConfigCenterReplaceTask.Instance instance = findInstance(task, instanceId);
                if (instance != null) {
                    instance.setPhysicalKey(target.getPhysicalKey());
                    instance.setStatus("PENDING");
                    instance.setMessage("等待执行");
                }
            }
        }
    }

    /**
     * Queries instances for each selected source key, and each key must yield at least one. Every
     * row needs id, machine_id, ip and install_path, and each produces both a RawTarget for
     * grouping and an Instance record in PRECHECKING.
     */
    private List<RawTarget> discoverInstances(ConfigCenterReplaceTask task,
                                              List<String> selectedSourceKeys) throws IOException {
        List<RawTarget> rawTargets = new ArrayList<RawTarget>();
        for (String sourceKey : selectedSourceKeys) {
            List<Map<String, Object>> instances =
                    MicroServerManager.getInstance().queryByLastTaskAndServerName(sourceKey);
            if (instances == null || instances.isEmpty()) {
                throw new IOException("已提供 " + sourceKey + " 来源目录，但未发现有效服务实例");
            }
            for (Map<String, Object> instance : instances) {
                String instanceId = value(instance, "id");
                String machineId = value(instance, "machine_id");
                String ip = value(instance, "ip");
                String installPath = value(instance, "install_path");
                if (StringUtils.isAnyBlank(instanceId, machineId, ip, installPath)) {
                    throw new IOException("服务实例字段不完整: " + sourceKey + ", " + instance);
                }
                String rawTargetPath = appendConfigCenterPath(installPath);
                RawTarget rawTarget = new RawTarget(instanceId, sourceKey, machineId, ip,
                        installPath, rawTargetPath);
                rawTargets.add(rawTarget);

                ConfigCenterReplaceTask.Instance discovered = new ConfigCenterReplaceTask.Instance();
                discovered.setInstanceId(instanceId);
                discovered.setServerName(sourceKey);
                discovered.setMachineId(machineId);
                discovered.setIp(ip);
                discovered.setInstallPath(installPath);
                discovered.setRawTargetPath(rawTargetPath);
                discovered.setStatus("PRECHECKING");
                discovered.setMessage("正在预检");
                task.getInstances().add(discovered);
            }
        }
        return rawTargets;
    }

    /**
     * LinkedHashMap keeps groups in first-seen machine order, which becomes commit order and,
     * reversed, rollback order.
     */
    private Map<String, List<RawTarget>> groupByMachine(List<RawTarget> targets) {
        Map<String, List<RawTarget>> groups = new LinkedHashMap<String, List<RawTarget>>();
        for (RawTarget target : targets) {
            List<RawTarget> group = groups.get(target.machineId);
            if (group == null) {
                group = new ArrayList<RawTarget>();
                groups.put(target.machineId, group);
            }
            group.add(target);
        }
        return groups;
    }

    /**
     * Inspects each source directory, applies the per-service file-count rule from
     * zipUploadService, and stores both the full manifest (returned) and a summary in the task
     * (persisted).
     */
    private Map<String, ConfigCenterLocalFileTransaction.Manifest> inspectSources(
            Map<String, Path> sourceDirectories, ConfigCenterReplaceTask task) throws IOException {
        Map<String, ConfigCenterLocalFileTransaction.Manifest> manifests = new LinkedHashMap<String,
                ConfigCenterLocalFileTransaction.Manifest>();
        for (String sourceKey : sourceDirectories.keySet()) {
            ConfigCenterLocalFileTransaction.Manifest manifest =
                    localFileTransaction.inspect(sourceDirectories.get(sourceKey), true);
            zipUploadService.validateServiceFileCount(sourceKey, manifest.getFileCount());
            manifests.put(sourceKey, manifest);

            ConfigCenterReplaceTask.SourceSummary summary =
                    new ConfigCenterReplaceTask.SourceSummary();
            summary.setSourceKey(sourceKey);
            summary.setDigest(manifest.getDigest());
            summary.setFileCount(manifest.getFileCount());
            summary.setDirectoryCount(manifest.getDirectoryCount());
            summary.setTotalBytes(manifest.getTotalBytes());
            task.getSources().put(sourceKey, summary);
        }
        return manifests;
    }

    /**
     * Checks the three supported keys: a missing service directory is skipped, but a present one
     * must contain a config-center directory. At least one source must result, otherwise the batch
     * is rejected.
     */
    private Map<String, Path> sourceDirectories(Path batchPath) throws IOException {
        Map<String, Path> sourceDirectories = new LinkedHashMap<String, Path>();
        for (String sourceKey : SOURCE_KEYS) {
            Path serviceBase = batchPath.resolve(sourceKey).normalize();
            Path sourceDirectory = batchPath.resolve(sourceKey)
                    .resolve("config-center").normalize();

            // 越界安全检查
            if (!sourceDirectory.startsWith(batchPath)) {
                throw new IOException("来源目录越界: " + sourceKey);
            }

            if (!Files.exists(serviceBase, LinkOption.NOFOLLOW_LINKS)) {
                continue; // 该服务未上传，跳过
            }

            // 检查 config-center 子目录是否存在
            if (!Files.isDirectory(sourceDirectory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("已提供 " + sourceKey
                        + " 服务目录，但缺少 config-center 子目录: " + sourceDirectory);
            }

            sourceDirectories.put(sourceKey, sourceDirectory);
        }
        if (sourceDirectories.isEmpty()) {
            throw new IOException("批次目录下至少需要提供 E10、weaver-secondev-service、weaver-im 中的一份 config-center");
        }
        return sourceDirectories;
    }

    /**
     * Stricter variant used on the extracted bundle: every requested key must be supported and its
     * directory must exist, with no skipping.
     */
    private Map<String, Path> sourceDirectories(Path root, Iterable<String> selectedSourceKeys)
            throws IOException {
        Map<String, Path> sourceDirectories = new LinkedHashMap<String, Path>();
        for (String sourceKey : selectedSourceKeys) {
            if (!SOURCE_KEYS.contains(sourceKey)) {
                throw new IOException("来源服务不受支持: " + sourceKey);
            }
            Path sourceDirectory = root.resolve(sourceKey).resolve("config-center").normalize();
            if (!sourceDirectory.startsWith(root)
                    || !Files.isDirectory(sourceDirectory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("任务来源目录不存在: " + sourceDirectory);
            }
            sourceDirectories.put(sourceKey, sourceDirectory);
        }
        return sourceDirectories;
    }

    /**
     * Zips each source as {sourceKey}/config-center/{relative path}; for example E10's
     * a/b.properties becomes "E10/config-center/a/b.properties". Directories get trailing-slash
     * entries while the source root itself gets none, and symlinks or non-regular files abort the
     * archive.
     */
    private void createBundleArchive(Map<String, Path> sourceDirectories, Path archive) throws IOException {
        Files.createDirectories(archive.getParent());
        try (OutputStream output = Files.newOutputStream(archive);
             ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
            for (String sourceKey : sourceDirectories.keySet()) {
                final Path sourceDirectory = sourceDirectories.get(sourceKey);
                final String entryPrefix = sourceKey + "/config-center/";
            Files.walkFileTree(sourceDirectory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    // walkFileTree does not follow links by default, so a linked subdirectory
                    // reaches visitFile and is rejected there; this check covers directories that
                    // are themselves reported as links.
                    if (Files.isSymbolicLink(dir)) {
                        throw new IOException("来源目录不允许软链接: " + dir);
                    }
                    if (!sourceDirectory.equals(dir)) {
                        // relative converts separators to "/" so entry names stay the same on
                        // Windows.
                        String relative = relative(sourceDirectory, dir);
                        String entryName = entryPrefix + relative + "/";
                        zip.putNextEntry(new ZipEntry(entryName));
                        zip.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Rejects links and special files so the archive holds only real file content.
                    if (Files.isSymbolicLink(file) || !attrs.isRegularFile()) {
                        throw new IOException("来源只允许普通文件: " + file);
                    }
                    zip.putNextEntry(new ZipEntry(entryPrefix + relative(sourceDirectory, file)));
                    Files.copy(file, zip);
                    zip.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
            }
        }
    }

    /**
     * Extracts entries with UTF-8 names, resolving each under the destination and rejecting any
     * whose normalised path leaves it, e.g. "../x". Files already present are overwritten.
     */
    private void unzipSafely(Path archive, Path destination) throws IOException {
        try (InputStream input = Files.newInputStream(archive);
             ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("压缩包路径越界: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Posts taskId and, when given, the targets JSON to the named action on e-monitor-robot-e10 at
     * the given IP, passing 600000 ms and 30000 ms as the two timeout arguments. Returns the
     * response's data object and fails with the response's msg when data is absent.
     */
    JSONObject callRobotAction(String action, String ip, String taskId, String targetsJson)
            throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("taskId", taskId);
        if (targetsJson != null) {
            params.put("targets", targetsJson);
        }
        String response = HttpClient.doPostSecurity(action, "e-monitor-robot-e10",
                ip, params, 10 * 60 * 1000, 30 * 1000);
        JSONObject root = parseJson(response, "Robot " + action + " 响应");
        JSONObject data = root.getJSONObject("data");
        if (data == null) {
            throw new IOException("Robot " + action + " 未返回任务数据: " + root.getString("msg"));
        }
        return data;
    }

    /**
     * Copies per-target results from a Robot response, matching by machineId|canonicalPath and
     * skipping paths the task does not know. The group status and message are then set from the
     * response; when no targets array is present only the group is updated.
     */
    private void applyRobotTargets(ConfigCenterReplaceTask task,
                                   ConfigCenterReplaceTask.MachineGroup group,
                                   JSONObject result) {
        JSONArray targets = result.getJSONArray("targets");
        if (targets == null) {
            group.setStatus(result.getString("status"));
            group.setMessage(result.getString("message"));
            return;
        }
        for (int i = 0; i < targets.size(); i++) {
            JSONObject item = targets.getJSONObject(i);
            String physicalKey = group.getMachineId() + "|" + item.getString("canonicalPath");
            ConfigCenterReplaceTask.Target target = findTarget(task, physicalKey);
            if (target == null) {
                continue;
            }
            target.setStatus(item.getString("status"));
            target.setMessage(item.getString("message"));
            target.setBackupPath(item.getString("backupPath"));
            target.setBeforeManifest(toMap(item.getJSONObject("beforeManifest")));
            target.setAfterManifest(toMap(item.getJSONObject("afterManifest")));
            target.setRollbackManifest(toMap(item.getJSONObject("rollbackManifest")));
            updateInstances(task, target);
        }
        group.setStatus(result.getString("status"));
        group.setMessage(result.getString("message"));
    }

    /**
     * A missing sources object makes every key fail, since each local source must have a remote
     * digest equal to its own.
     */
    private void validateRobotSourceManifests(
            JSONObject prepareResult,
            Map<String, ConfigCenterLocalFileTransaction.Manifest> localManifests,
            String ip) throws IOException {
        JSONObject sources = prepareResult.getJSONObject("sources");
        for (String sourceKey : localManifests.keySet()) {
            JSONObject remote = sources == null ? null : sources.getJSONObject(sourceKey);
            if (remote == null || !localManifests.get(sourceKey).getDigest().equals(
                    remote.getString("digest"))) {
                throw new IOException("Robot " + ip + " 解压后的 " + sourceKey + " 摘要不一致");
            }
        }
    }

    /**
     * Compares full manifests through sameContent, not only digests, between the batch inspection
     * and the extracted bundle.
     */
    private void validateExtractedBundle(
            Path bundleRoot,
            Map<String, ConfigCenterLocalFileTransaction.Manifest> expectedManifests)
            throws IOException {
        Map<String, Path> sourceDirectories = sourceDirectories(bundleRoot, expectedManifests.keySet());
        for (String sourceKey : expectedManifests.keySet()) {
            ConfigCenterLocalFileTransaction.Manifest actual =
                    localFileTransaction.inspect(sourceDirectories.get(sourceKey), true);
            if (!expectedManifests.get(sourceKey).sameContent(actual)) {
                throw new IOException("固化后的 " + sourceKey + " 快照与预检摘要不一致，请重新准备来源目录");
            }
        }
    }

    /**
     * Runs at execute time against the bundle on disk: digest, file count, directory count and
     * total bytes must all equal the summaries saved in task.json, otherwise a fresh precheck is
     * needed.
     */
    private void validateFrozenBundle(ConfigCenterReplaceTask task) throws IOException {
        Path bundleRoot = getTaskDirectory(task.getTaskId()).resolve(BUNDLE_DIR);
        Map<String, Path> sourceDirectories = sourceDirectories(bundleRoot, task.getSources().keySet());
        for (String sourceKey : task.getSources().keySet()) {
            ConfigCenterReplaceTask.SourceSummary expected = task.getSources().get(sourceKey);
            ConfigCenterLocalFileTransaction.Manifest actual =
                    localFileTransaction.inspect(sourceDirectories.get(sourceKey), true);
            if (expected == null || !actual.getDigest().equals(expected.getDigest())
                    || actual.getFileCount() != expected.getFileCount()
                    || actual.getDirectoryCount() != expected.getDirectoryCount()
                    || actual.getTotalBytes() != expected.getTotalBytes()) {
                throw new IOException("任务固化快照已变化: " + sourceKey + "，请重新发起预检");
            }
        }
    }

    /**
     * Two source keys may share one physical directory only when their snapshots have identical
     * content; the same key always matches itself.
     */
    private void validateCompatibleSource(String existingSourceKey, String nextSourceKey,
                                          Map<String, ConfigCenterLocalFileTransaction.Manifest> manifests,
                                          String targetPath) throws IOException {
        ConfigCenterLocalFileTransaction.Manifest existing = manifests.get(existingSourceKey);
        ConfigCenterLocalFileTransaction.Manifest next = manifests.get(nextSourceKey);
        if (!existing.sameContent(next)) {
            throw new IOException("同一物理目录映射到不同完整快照: " + targetPath);
        }
    }

    /**
     * Catches instances the local merge or a Robot response never tied to a target.
     */
    private void validateAllInstancesMapped(ConfigCenterReplaceTask task) throws IOException {
        for (ConfigCenterReplaceTask.Instance instance : task.getInstances()) {
            if (StringUtils.isBlank(instance.getPhysicalKey())) {
                throw new IOException("实例未映射到物理目标: " + instance.getInstanceId());
            }
        }
    }

    /**
     * Canonical paths are compared with Path.startsWith, which matches whole name elements, so
     * /data/cc and /data/cc2 do not overlap while /data and /data/cc do.
     */
    private void validateLocalStorageIsolation(ConfigCenterReplaceTask task, Path sourceRoot)
            throws IOException {
        Path sourceCanonical = sourceRoot.toRealPath();
        Path taskCanonical = getTaskDirectory(task.getTaskId()).toRealPath();
        for (ConfigCenterReplaceTask.Target target : task.getTargets()) {
            if (!target.isLocal()) {
                continue;
            }
            Path targetPath = Paths.get(target.getCanonicalPath());
            if (pathsOverlap(sourceCanonical, targetPath)
                    || pathsOverlap(taskCanonical, targetPath)) {
                throw new IOException("来源或任务目录与正式 config-center 路径重叠: " + targetPath);
            }
        }
    }

    /**
     * QUEUED, or no group beyond PREPARED, means nothing was committed and the task simply fails.
     * Otherwise every group not in PREPARED is treated as started and rolled back newest first,
     * using the statuses and backup paths persisted in task.json.
     */
    void reconcileInterruptedTask(ConfigCenterReplaceTask task) {
        if ("QUEUED".equals(task.getStatus())) {
            task.setStatus("FAILED_INTERRUPTED");
            task.setMessage("Master 在正式替换前重启，所有目录均未提交，请重新发起预检任务");
            return;
        }

        List<ConfigCenterReplaceTask.MachineGroup> started =
                new ArrayList<ConfigCenterReplaceTask.MachineGroup>();
        for (ConfigCenterReplaceTask.MachineGroup group : task.getMachineGroups()) {
            if (!"PREPARED".equals(group.getStatus())) {
                started.add(group);
            }
        }
        if (started.isEmpty()) {
            task.setStatus("FAILED_INTERRUPTED");
            task.setMessage("Master 在正式替换前重启，所有目录均未提交，请重新发起预检任务");
            return;
        }

        task.setStatus("ROLLING_BACK");
        task.setMessage("Master 重启中断任务，正在自动回滚所有已开始目录");
        persistQuietly(task);
        boolean rollbackSuccess = rollbackStartedGroups(task, started);
        task.setStatus(rollbackSuccess ? "FAILED_ROLLED_BACK" : "NEED_MANUAL");
        task.setMessage(rollbackSuccess
                ? "Master 重启恢复完成，所有已开始目录均已恢复"
                : "Master 重启恢复时存在回滚失败，请按 backupPath 人工处理");
    }

    /**
     * The separator is "\" only when the path contains a backslash and no forward slash, and
     * trailing separators are trimmed first. For example "D:\e10\" becomes
     * "D:\e10\webapps\ROOT\WEB-INF\classes\weaver\config\config-center", and "/opt/e10/" becomes
     * "/opt/e10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center".
     */
    private String appendConfigCenterPath(String installPath) {
        String normalized = installPath.trim();
        boolean windows = normalized.indexOf('\\') >= 0 && normalized.indexOf('/') < 0;
        String separator = windows ? "\\" : "/";
        while (normalized.endsWith("/") || normalized.endsWith("\\")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized + separator + CONFIG_CENTER_RELATIVE.replace("/", separator);
    }

    /**
     * Copies the entries into a LinkedHashMap; null stays null so an absent manifest is stored as
     * absent.
     */
    private Map<String, Object> toMap(JSONObject object) {
        return object == null ? null : new LinkedHashMap<String, Object>(object);
    }

    /**
     * Resolves the group's physical keys in insertion order and skips keys with no matching
     * target.
     */
    private List<ConfigCenterReplaceTask.Target> targetsOfGroup(
            ConfigCenterReplaceTask task, ConfigCenterReplaceTask.MachineGroup group) {
        List<ConfigCenterReplaceTask.Target> targets = new ArrayList<ConfigCenterReplaceTask.Target>();
        for (String physicalKey : group.getPhysicalKeys()) {
            ConfigCenterReplaceTask.Target target = findTarget(task, physicalKey);
            if (target != null) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Linear scan over all targets; key must not be null because it is the receiver of equals.
     */
    private ConfigCenterReplaceTask.Target findTarget(ConfigCenterReplaceTask task, String key) {
        for (ConfigCenterReplaceTask.Target target : task.getTargets()) {
            if (key.equals(target.getPhysicalKey())) {
                return target;
            }
        }
        return null;
    }

    private ConfigCenterReplaceTask.Instance findInstance(ConfigCenterReplaceTask task, String instanceId) {
        for (ConfigCenterReplaceTask.Instance instance : task.getInstances()) {
            if (instanceId.equals(instance.getInstanceId())) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Mirrors a target's status and message onto every instance mapped to it, so instance views
     * follow the physical directory they share.
     */
    private void updateInstances(ConfigCenterReplaceTask task, ConfigCenterReplaceTask.Target target) {
        for (String instanceId : target.getInstanceIds()) {
            ConfigCenterReplaceTask.Instance instance = findInstance(task, instanceId);
            if (instance != null) {
                instance.setStatus(target.getStatus());
                instance.setMessage(target.getMessage());
            }
        }
    }

    /**
     * Lists only the immediate subdirectories of the tasks root (SKIP_SUBTREE), reads each
     * task.json, and returns the first whose requestId matches. Any error while listing or reading
     * yields null, which execute treats as no earlier request.
     */
    private ConfigCenterReplaceTask findByRequestId(final String requestId) {
        final Path tasksRoot;
        try {
            tasksRoot = getTasksRoot();
        } catch (Exception e) {
            return null;
        }
        if (!Files.isDirectory(tasksRoot, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try {
            final List<Path> taskDirectories = new ArrayList<Path>();
            java.nio.file.Files.walkFileTree(tasksRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (!tasksRoot.equals(dir)) {
                        taskDirectories.add(dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            for (Path directory : taskDirectories) {
                Path file = directory.resolve(TASK_FILE);
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                ConfigCenterReplaceTask task = readTask(file);
                if (requestId.equals(task.getRequestId())) {
                    return task;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private ConfigCenterReplaceTask load(String taskId) throws IOException {
        Path file = getTaskDirectory(taskId).resolve(TASK_FILE);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("任务不存在: " + taskId);
        }
        return readTask(file);
    }

    /**
     * Task files are UTF-8 JSON written by persist.
     */
    private ConfigCenterReplaceTask readTask(Path file) throws IOException {
        byte[] content = Files.readAllBytes(file);
        return JSON.parseObject(new String(content, StandardCharsets.UTF_8),
                ConfigCenterReplaceTask.class);
    }

    /**
     * Stamps updatedAt, writes task.json.tmp, then moves it over task.json with ATOMIC_MOVE so
     * readers see either the old or the new file. Where atomic moves are unsupported it falls back
     * to a plain replacing move.
     */
    private void persist(ConfigCenterReplaceTask task) throws IOException {
        Path directory = getTaskDirectory(task.getTaskId());
        Files.createDirectories(directory);
        task.setUpdatedAt(System.currentTimeMillis());
        Path file = directory.resolve(TASK_FILE);
        Path temp = directory.resolve(TASK_FILE + ".tmp");
        Files.write(temp, JSON.toJSONString(task).getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Used where a disk failure must not interrupt rollback or the final return; the failure is
     * only logged.
     */
    private void persistQuietly(ConfigCenterReplaceTask task) {
        try {
            persist(task);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "持久化 config-center 替换任务失败: " + task.getTaskId());
        }
    }

    /**
     * Uses the override, the configured property, or the default under TRANSFER_DIR, made absolute
     * and normalised. A symlinked root is rejected, a missing root is created, and a non-directory
     * fails; every task path lookup goes through here.
     */
    private Path getSourceRoot() throws IOException {
        Path root;
        if (sourceRootOverride != null) {
            root = sourceRootOverride.toAbsolutePath().normalize();
        } else {
            String configured = SystemSetting.getRealProperty(CONFIG_ROOT_PROPERTY);
            String configuredPath = StringUtils.isBlank(configured)
                    ? InstallConstant.TRANSFER_DIR + "config-center-replace"
                    : configured.trim();
            root = Paths.get(configuredPath).toAbsolutePath().normalize();
        }
        if (Files.isSymbolicLink(root)) {
            throw new IOException("config-center 来源根目录不能是软链接: " + root);
        }
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(root);
        }
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("config-center 来源根目录不是目录: " + root
                    + "，可通过 " + CONFIG_ROOT_PROPERTY + " 配置");
        }
        return root;
    }

    private Path getTasksRoot() throws IOException {
        return getSourceRoot().resolve(TASKS_DIR).normalize();
    }

    /**
     * Creates the tasks root on each call. Ids reaching here are either checked by
     * validateIdentifier or generated hex, and the startsWith check also keeps the directory under
     * the root.
     */
    private Path getTaskDirectory(String taskId) throws IOException {
        Path tasksRoot = getTasksRoot();
        Files.createDirectories(tasksRoot);
        Path directory = tasksRoot.resolve(taskId).normalize();
        if (!directory.startsWith(tasksRoot)) {
            throw new IOException("任务目录越界");
        }
        return directory;
    }

    /**
     * putIfAbsent makes every thread receive the same monitor for a given id, even when two
     * threads race to create it.
     */
    private Object getTaskLock(String taskId) {
        Object created = new Object();
        Object existing = TASK_LOCKS.putIfAbsent(taskId, created);
        return existing == null ? created : existing;
    }

    /**
     * Both conditions from NacosService must hold: standalone deployment and local config.
     */
    private void validateEnvironment() throws IOException {
        if (!NacosService.isStandAlone() || !NacosService.useLocalConfig()) {
            throw new IOException("仅允许在单体部署且使用本地 config-center 的环境执行");
        }
    }

    /**
     * Allows 1 to 64 letters, digits, underscores or hyphens, so "/" and "." are excluded:
     * "batch_01" passes while "../x" fails.
     */
    private void validateIdentifier(String name, String value) throws IOException {
        if (StringUtils.isBlank(value) || !value.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IOException(name + " 格式不正确");
        }
    }

    /**
     * Statuses that imply a live worker; query treats them as interrupted when the id is not in
     * ACTIVE_TASKS.
     */
    private boolean isRunningStatus(String status) {
        return "QUEUED".equals(status) || "RUNNING".equals(status) || "ROLLING_BACK".equals(status);
    }

    /**
     * Backslashes become "/" and case is lowered, and the leading "/" in the suffix forces a
     * whole-segment match, so a directory named "xwebapps" cannot satisfy it.
     */
    private void validateTargetSuffix(Path canonicalPath) throws IOException {
        String normalized = canonicalPath.toString().replace('\\', '/')
                .toLowerCase(Locale.ROOT);
        String suffix = "/" + CONFIG_CENTER_RELATIVE.toLowerCase(Locale.ROOT);
        if (!normalized.endsWith(suffix)) {
            throw new IOException("目标目录不是受支持的 config-center: " + canonicalPath);
        }
    }

    /**
     * An exact key is tried first, then a case-insensitive scan, so a row keyed MACHINE_ID still
     * matches "machine_id". Null values are skipped and the result is the value's string form.
     */
    private static String value(Map<String, Object> row, String key) {
        Object value = row.get(key);
        if (value != null) {
            return String.valueOf(value);
        }
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                return String.valueOf(entry.getValue());
            }
        }
        return null;
    }

    private static String relative(Path root, Path path) {
        return root.relativize(path).toString().replace('\\', '/');
    }

    /**
     * A blank response and unparseable JSON both become IOExceptions carrying the given name.
     */
    private static JSONObject parseJson(String content, String name) throws IOException {
        if (StringUtils.isBlank(content)) {
            throw new IOException(name + "为空");
        }
        try {
            return JSON.parseObject(content);
        } catch (Exception e) {
            throw new IOException(name + "不是有效 JSON", e);
        }
    }

    /**
     * A missing array yields an empty list, so remote targets always carry non-null id lists.
     */
    private static List<String> toStringList(JSONArray values) {
        List<String> result = new ArrayList<String>();
        if (values == null) {
            return result;
        }
        for (int i = 0; i < values.size(); i++) {
            result.add(values.getString(i));
        }
        return result;
    }

    /**
     * Linear contains check that keeps insertion order.
     */
    private static void addUnique(List<String> values, String value) {
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    /**
     * True when either path is an ancestor of, or equal to, the other.
     */
    private static boolean pathsOverlap(Path a, Path b) {
        return a.startsWith(b) || b.startsWith(a);
    }

    /**
     * Falls back to the exception's simple class name, e.g. "NullPointerException", so status
     * messages are never blank.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return StringUtils.isBlank(message) ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * One row per discovered instance before local merging or Robot deduplication; targetPath is
     * the raw, not yet canonical, config-center path.
     */
    private static class RawTarget {
        private final String instanceId;
        private final String sourceKey;
        private final String machineId;
        private final String ip;
        private final String installPath;
        private final String targetPath;

        private RawTarget(String instanceId, String sourceKey, String machineId, String ip,
                          String installPath, String targetPath) {
            this.instanceId = instanceId;
            this.sourceKey = sourceKey;
            this.machineId = machineId;
            this.ip = ip;
            this.installPath = installPath;
            this.targetPath = targetPath;
        }
    }

    /**
     * The JVM initialises Holder once, on first access from getInstance, so the instance is
     * created lazily.
     */
    private static class Holder {
        private static final ConfigCenterReplaceService INSTANCE = new ConfigCenterReplaceService();
    }
}
