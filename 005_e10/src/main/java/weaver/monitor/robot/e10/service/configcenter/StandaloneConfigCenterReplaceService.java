/*
 * Runs a three-phase replacement of config-center directories for one task at a time, with a JSON
 * journal (task.json) in the task's directory as the shared state between calls. prepare unpacks
 * the uploaded zip into a bundle directory, inspects the source snapshots and the requested
 * targets, and records them as PREPARED. commit checks the bundle against the recorded source
 * summaries, then backs up and replaces each target in turn, rolling every target back on the
 * first failure. rollback restores targets from the backup paths recorded in the journal. Calls
 * for one task id are serialized by a shared monitor, and per-path locks stop two tasks from
 * working on the same target directory.
 */
package weaver.monitor.robot.e10.service.configcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilZip;

/**
 * Each instance holds only its own fileTransaction. The task and target locks are static, so
 * separate instances in one JVM still exclude each other.
 */
public class StandaloneConfigCenterReplaceService {
    /**
     * prepare looks for this name in the task directory. Until a regular file, not a symbolic
     * link, exists there, prepare only records WAITING_UPLOAD.
     */
    public static final String ARCHIVE_NAME = "config-center-bundle.zip";
    private static final String JOURNAL_NAME = "task.json";
    private static final String BUNDLE_DIR = "bundle";
    /**
     * Compared against the canonical target path after backslashes become slashes and the path is
     * lowercased. For example, C:\App\WEBAPPS\ROOT\WEB-INF\classes\weaver\config\config-center
     * matches.
     */
    private static final String EXPECTED_SUFFIX = "/webapps/root/web-inf/classes/weaver/config/config-center";
    /**
     * These are the only accepted sourceKey values. A target's serverName must equal its
     * sourceKey, and each key's snapshot is read from bundle/<key>/config-center. The list order
     * sets the order of selected sources.
     */
    private static final List<String> SOURCE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "E10", "weaver-secondev-service", "weaver-im"
    ));
    /**
     * Holds one monitor object per task id for the life of the JVM. Entries are added and never
     * removed.
     */
    private static final ConcurrentHashMap<String, Object> TASK_LOCKS = new ConcurrentHashMap<String, Object>();
    /**
     * Keyed by canonical target path and shared across all tasks. A path that is already locked
     * makes the caller fail at once instead of waiting.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> TARGET_LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    private final ConfigCenterFileTransaction fileTransaction = new ConfigCenterFileTransaction();

    /**
     * When the journal already shows PREPARED or a later status, prepare returns it untouched, so
     * repeated calls do not disturb a commit. With no journal, or with WAITING_UPLOAD or
     * PRECHECK_FAILED, it rebuilds the task from the targetsJson passed in this call. Precheck
     * failures are written and returned, not thrown.
     */
    public Map<String, Object> prepare(String taskId, String targetsJson) throws IOException {
        validateTaskId(taskId);
        Object taskLock = getTaskLock(taskId);
        synchronized (taskLock) {
            Path taskDirectory = getTaskDirectory(taskId);
            Files.createDirectories(taskDirectory);
            Path archive = taskDirectory.resolve(ARCHIVE_NAME);
            JSONObject current = readJournal(taskDirectory);
            String currentStatus = current == null ? null : current.getString("status");
            if (isPreparedOrTerminal(currentStatus)) {
                return current;
            }
            // Runs before the archive check, so malformed or empty targets throw to the caller and
            // no journal is written. The rawTargets saved with WAITING_UPLOAD are never read back,
            // so the caller must pass targets again on the next prepare.
            JSONArray rawTargets = parseTargets(targetsJson);
            if (!Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS)) {
                JSONObject waiting = baseJournal(taskId, taskDirectory);
                waiting.put("status", "WAITING_UPLOAD");
                waiting.put("message", "等待上传 " + ARCHIVE_NAME);
                waiting.put("rawTargets", rawTargets);
                writeJournal(taskDirectory, waiting);
                return waiting;
            }
            // Starts from a fresh journal, so fields from an earlier WAITING_UPLOAD or
            // PRECHECK_FAILED run do not carry over.
            JSONObject journal = baseJournal(taskId, taskDirectory);
            try {
                Path bundle = taskDirectory.resolve(BUNDLE_DIR);
                // Clears the bundle before unzipping, so files left by an earlier run cannot enter
                // the snapshots being inspected.
                fileTransaction.deleteTree(bundle);
                Files.createDirectories(bundle);
                UtilZip.unzipFileNatively(archive.toFile(), bundle.toFile());
                List<String> selectedSourceKeys = selectedSourceKeys(bundle, rawTargets);
                Map<String, ConfigCenterFileTransaction.Manifest> sourceManifests = inspectSources(
                        bundle, journal, selectedSourceKeys);
                JSONArray targets = normalizeTargets(rawTargets, sourceManifests);
                validateTaskStorageIsolation(taskDirectory, targets);
                journal.put("targets", targets);
                journal.put("status", "PREPARED");
                journal.put("message", "预检通过");
            } catch (Exception e) {
                journal.put("status", "PRECHECK_FAILED");
                journal.put("message", safeMessage(e));
            }
            writeJournal(taskDirectory, journal);
            return journal;
        }
    }

    /**
     * Accepts PREPARED, and COMMITTING so an interrupted commit can resume. SUCCESS returns as is,
     * and any other status throws without changing the journal.
     */
    public Map<String, Object> commit(String taskId) throws IOException {
        validateTaskId(taskId);
        Object taskLock = getTaskLock(taskId);
        synchronized (taskLock) {
            Path taskDirectory = getTaskDirectory(taskId);
            JSONObject journal = requireJournal(taskDirectory);
            String status = journal.getString("status");
            if ("SUCCESS".equals(status)) {
                return journal;
            }
            if (!"PREPARED".equals(status) && !"COMMITTING".equals(status)) {
                throw new IOException("任务状态不允许提交: " + status);
            }
            JSONArray targets = journal.getJSONArray("targets");
            try {
                // The bundle must still match the manifests recorded at prepare. If it does not, a
                // PREPARED task returns to PRECHECK_FAILED, which lets prepare run again; a
                // COMMITTING task keeps its status so its journal is kept for rollback.
                validatePreparedSources(taskDirectory.resolve(BUNDLE_DIR), journal);
            } catch (Exception e) {
                if (!"COMMITTING".equals(status)) {
                    journal.put("status", "PRECHECK_FAILED");
                }
                journal.put("message", "任务固化快照已变化: " + safeMessage(e));
                writeJournal(taskDirectory, journal);
                return journal;
            }
            // If any target path is held by another task, this throws before the status changes,
            // so the journal stays PREPARED or COMMITTING and commit can be retried.
            List<ReentrantLock> acquiredLocks = acquireTargetLocks(targets);
            try {
                // COMMITTING is written before any target is touched. If the process stops
                // partway, the journal still lets commit resume or rollback restore.
                journal.put("status", "COMMITTING");
                journal.put("message", "正在替换");
                writeJournal(taskDirectory, journal);
                Path bundle = taskDirectory.resolve(BUNDLE_DIR);
                for (int index = 0; index < targets.size(); index++) {
                    JSONObject target = targets.getJSONObject(index);
                    // Skipping finished targets lets a resumed commit continue from the first
                    // target that has not succeeded.
                    if ("SUCCESS".equals(target.getString("status"))) {
                        continue;
                    }
                    Path targetPath = Paths.get(target.getString("canonicalPath"));
                    Path sourcePath = bundle.resolve(target.getString("sourceKey")).resolve("config-center");
                    // The backup path and BACKING_UP status are saved before backupAndReplace
                    // runs. If the process dies inside it, rollbackTargets still knows where a
                    // backup may exist.
                    Path backupPath = fileTransaction.buildBackupPath(taskId, targetPath);
                    target.put("status", "BACKING_UP");
                    target.put("backupPath", backupPath.toString());
                    writeJournal(taskDirectory, journal);
                    try {
                        ConfigCenterFileTransaction.ReplaceResult result =
                                fileTransaction.backupAndReplace(taskId, sourcePath, targetPath);
                        target.put("beforeManifest", result.getBefore().summary());
                        target.put("afterManifest", result.getAfter().summary());
                        // Overwrites the planned path with the path the transaction reports
                        // actually using.
                        target.put("backupPath", result.getBackupPath());
                        target.put("status", "SUCCESS");
                        target.put("message", "替换成功");
                        writeJournal(taskDirectory, journal);
                    } catch (Exception e) {
                        target.put("status", "FAILED");
                        target.put("message", safeMessage(e));
                        journal.put("message", "替换失败，正在回滚: " + safeMessage(e));
                        writeJournal(taskDirectory, journal);
                        boolean rollbackSuccess = rollbackTargets(taskId, targets, taskDirectory, journal);
                        journal.put("status", rollbackSuccess ? "FAILED_ROLLED_BACK" : "NEED_MANUAL");
                        journal.put("message", rollbackSuccess ? "替换失败，已恢复原目录" : "替换失败且存在回滚失败，请人工处理");
                        writeJournal(taskDirectory, journal);
                        return journal;
                    }
                }
                journal.put("status", "SUCCESS");
                journal.put("message", "当前 Robot 全部目标替换成功");
                writeJournal(taskDirectory, journal);
                return journal;
            } finally {
                // Releases the target locks on every return and exception path. The task monitor
                // is released only when the synchronized block exits.
                releaseTargetLocks(acquiredLocks);
            }
        }
    }

    /**
     * Can run from any status that has a journal. A journal without targets, such as
     * WAITING_UPLOAD or PRECHECK_FAILED, gets an empty array, locks nothing, restores nothing and
     * ends as ROLLED_BACK.
     */
    public Map<String, Object> rollback(String taskId) throws IOException {
        validateTaskId(taskId);
        Object taskLock = getTaskLock(taskId);
        synchronized (taskLock) {
            Path taskDirectory = getTaskDirectory(taskId);
            JSONObject journal = requireJournal(taskDirectory);
            JSONArray targets = journal.getJSONArray("targets");
            if (targets == null) {
                targets = new JSONArray();
            }
            List<ReentrantLock> acquiredLocks = acquireTargetLocks(targets);
            try {
                journal.put("status", "ROLLING_BACK");
                journal.put("message", "正在回滚");
                writeJournal(taskDirectory, journal);
                boolean success = rollbackTargets(taskId, targets, taskDirectory, journal);
                journal.put("status", success ? "ROLLED_BACK" : "NEED_MANUAL");
                journal.put("message", success ? "已恢复原目录" : "存在回滚失败，请人工处理");
                writeJournal(taskDirectory, journal);
                return journal;
            } finally {
                releaseTargetLocks(acquiredLocks);
            }
        }
    }

    /**
     * Reads the journal without taking the task monitor. It throws when no journal exists yet.
     */
    public Map<String, Object> query(String taskId) throws IOException {
        validateTaskId(taskId);
        return requireJournal(getTaskDirectory(taskId));
    }

    /**
     * Inspects every selected source, including ones no target uses. The summaries are stored
     * under "sources" in SOURCE_KEYS order because the JSONObject is ordered. commit later
     * compares the bundle against exactly these summaries.
     */
    private Map<String, ConfigCenterFileTransaction.Manifest> inspectSources(Path bundle, JSONObject journal,
                                                                             List<String> selectedSourceKeys)
            throws IOException {
        Map<String, ConfigCenterFileTransaction.Manifest> manifests = new LinkedHashMap<String, ConfigCenterFileTransaction.Manifest>();
        JSONObject summaries = new JSONObject(true);
        for (String sourceKey : selectedSourceKeys) {
            Path source = bundle.resolve(sourceKey).resolve("config-center");
            ConfigCenterFileTransaction.Manifest manifest = fileTransaction.inspect(source, true);
            manifests.put(sourceKey, manifest);
            summaries.put(sourceKey, manifest.summary());
        }
        journal.put("sources", summaries);
        return manifests;
    }

    /**
     * Re-inspects each recorded source and compares its digest, fileCount, directoryCount and
     * totalBytes with the summary saved at prepare. A missing entry or any difference throws,
     * naming the source key.
     */
    private void validatePreparedSources(Path bundle, JSONObject journal) throws IOException {
        JSONObject expectedSources = journal.getJSONObject("sources");
        if (expectedSources == null || expectedSources.isEmpty()) {
            throw new IOException("任务没有来源快照");
        }
        for (String sourceKey : expectedSources.keySet()) {
            JSONObject expected = expectedSources.getJSONObject(sourceKey);
            ConfigCenterFileTransaction.Manifest actual = fileTransaction.inspect(
                    bundle.resolve(sourceKey).resolve("config-center"), true);
            if (expected == null
                    || !actual.getDigest().equals(expected.getString("digest"))
                    || actual.getFileCount() != expected.getIntValue("fileCount")
                    || actual.getDirectoryCount() != expected.getIntValue("directoryCount")
                    || actual.getTotalBytes() != expected.getLongValue("totalBytes")) {
                throw new IOException(sourceKey + " 摘要不一致");
            }
        }
    }

    /**
     * Returns every SOURCE_KEYS entry whose bundle/<key>/config-center is a real directory, not
     * only the keys the targets use. For example, if all targets use E10 and the bundle has E10
     * and weaver-im, the result is [E10, weaver-im]. If the bundle has only weaver-im, this throws
     * and reports [E10] as missing.
     */
    private List<String> selectedSourceKeys(Path bundle, JSONArray rawTargets) throws IOException {
        Set<String> requiredByTargets = new HashSet<String>();
        for (int index = 0; index < rawTargets.size(); index++) {
            JSONObject raw = rawTargets.getJSONObject(index);
            String sourceKey = raw.getString("sourceKey");
            String serverName = raw.getString("serverName");
            // A null sourceKey fails the contains check first, so equals is never called on null.
            if (!SOURCE_KEYS.contains(sourceKey) || !sourceKey.equals(serverName)) {
                throw new IOException("来源服务不受支持: " + sourceKey);
            }
            requiredByTargets.add(sourceKey);
        }
        List<String> result = new ArrayList<String>();
        for (String sourceKey : SOURCE_KEYS) {
            Path source = bundle.resolve(sourceKey).resolve("config-center");
            if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                result.add(sourceKey);
            }
        }
        if (result.isEmpty()) {
            throw new IOException("归档中没有可用的 config-center 来源快照");
        }
        if (!result.containsAll(requiredByTargets)) {
            // Leaves only the keys the bundle lacks, so the message lists just the missing ones.
            requiredByTargets.removeAll(result);
            throw new IOException("目标缺少对应来源快照: " + requiredByTargets);
        }
        return result;
    }

    /**
     * Validates each raw target, resolves it to its real path, checks the path suffix and inspects
     * the directory. Targets are then merged by canonical path. For example, two instances whose
     * targetPath values differ but resolve to one directory become a single entry listing both
     * instance ids and server names.
     */
    private JSONArray normalizeTargets(JSONArray rawTargets,
                                       Map<String, ConfigCenterFileTransaction.Manifest> sourceManifests)
            throws IOException {
        // Targets are keyed by canonical path so that instances sharing a directory are merged
        Map<String, JSONObject> normalized = new LinkedHashMap<String, JSONObject>();
        for (int index = 0; index < rawTargets.size(); index++) {
            JSONObject raw = rawTargets.getJSONObject(index);
            String sourceKey = raw.getString("sourceKey");
            String instanceId = raw.getString("instanceId");
            String serverName = raw.getString("serverName");
            String targetPathValue = raw.getString("targetPath");
            if (!SOURCE_KEYS.contains(sourceKey) || !sourceKey.equals(serverName)) {
                throw new IOException("来源服务不受支持: " + sourceKey);
            }
            if (isBlank(instanceId) || isBlank(targetPathValue)) {
                throw new IOException("实例 ID 和目标目录不能为空");
            }
            Path target = Paths.get(targetPathValue);
            // With NOFOLLOW_LINKS, a targetPath whose last element is a symbolic link fails this
            // check. Links in parent components are still resolved later by toRealPath.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("目标 config-center 不存在: " + targetPathValue);
            }
            Path canonical = target.toRealPath();
            validateTargetSuffix(canonical);
            // The returned manifest is discarded. The call matters only for any exception it
            // throws on an unusable target directory.
            fileTransaction.inspect(canonical, false);
            String canonicalPath = canonical.toString();
            JSONObject existing = normalized.get(canonicalPath);
            if (existing == null) {
                JSONObject targetJson = new JSONObject(true);
                targetJson.put("canonicalPath", canonicalPath);
                targetJson.put("sourceKey", sourceKey);
                // This get is never null, because selectedSourceKeys has already ensured that
                // every target's key is among the inspected sources.
                targetJson.put("sourceManifest", sourceManifests.get(sourceKey).summary());
                targetJson.put("instanceIds", new JSONArray());
                targetJson.put("serverNames", new JSONArray());
                targetJson.put("status", "PENDING");
                targetJson.put("message", "等待执行");
                normalized.put(canonicalPath, targetJson);
                existing = targetJson;
            } else {
                String existingSource = existing.getString("sourceKey");
                ConfigCenterFileTransaction.Manifest left = sourceManifests.get(existingSource);
                ConfigCenterFileTransaction.Manifest right = sourceManifests.get(sourceKey);
                // Two sources may share one directory only if sameContent reports their manifests
                // alike. Two targets with the same key compare a manifest with itself.
                if (!left.sameContent(right)) {
                    throw new IOException("同一物理目录映射到不同完整快照: " + canonicalPath);
                }
            }
            addUnique(existing.getJSONArray("instanceIds"), instanceId);
            addUnique(existing.getJSONArray("serverNames"), serverName);
        }
        if (normalized.isEmpty()) {
            throw new IOException("当前 Robot 没有待替换目标");
        }
        JSONArray result = new JSONArray();
        result.addAll(normalized.values());
        return result;
    }

    /**
     * Uses a linear contains, which keeps instanceIds and serverNames free of repeats when raw
     * targets are duplicated.
     */
    private static void addUnique(JSONArray array, String value) {
        if (!array.contains(value)) {
            array.add(value);
        }
    }

    /**
     * Rejects the task if the task directory lies inside a target or a target lies inside the task
     * directory. Path.startsWith compares whole name elements, so /a/config-center-x is not
     * treated as inside /a/config-center.
     */
    private void validateTaskStorageIsolation(Path taskDirectory, JSONArray targets) throws IOException {
        Path canonicalTaskDirectory = taskDirectory.toRealPath();
        for (int index = 0; index < targets.size(); index++) {
            Path canonicalTarget = Paths.get(targets.getJSONObject(index).getString("canonicalPath"));
            if (canonicalTaskDirectory.startsWith(canonicalTarget)
                    || canonicalTarget.startsWith(canonicalTaskDirectory)) {
                throw new IOException("任务目录与正式 config-center 路径重叠: " + canonicalTarget);
            }
        }
    }

    /**
     * Walks targets from last to first. A target with an existing backup directory is restored
     * whatever its status, including a target already ROLLED_BACK. The journal is rewritten after
     * each restore attempt. A failed journal write is swallowed but makes the overall result
     * false.
     */
    boolean rollbackTargets(String taskId, JSONArray targets, Path taskDirectory, JSONObject journal) {
        boolean allSuccess = true;
        // Restore in reverse order of replacement
        for (int index = targets.size() - 1; index >= 0; index--) {
            JSONObject target = targets.getJSONObject(index);
            String backupPathValue = target.getString("backupPath");
            if (isBlank(backupPathValue) || !Files.isDirectory(Paths.get(backupPathValue),
                    LinkOption.NOFOLLOW_LINKS)) {
                // A missing backup counts as a failure only when the target may already have
                // changed on disk. PENDING and ROLLED_BACK targets are skipped quietly.
                if (requiresBackupForRollback(target.getString("status"))) {
                    allSuccess = false;
                    target.put("status", "ROLLBACK_FAILED");
                    target.put("message", "备份目录不存在，无法自动回滚");
                    try {
                        writeJournal(taskDirectory, journal);
                    } catch (Exception ignored) {
                    }
                }
                // Targets skipped without a status change go on without a journal write.
                continue;
            }
            try {
                ConfigCenterFileTransaction.Manifest restored = fileTransaction.rollback(taskId,
                        Paths.get(backupPathValue), Paths.get(target.getString("canonicalPath")));
                target.put("rollbackManifest", restored.summary());
                target.put("status", "ROLLED_BACK");
                target.put("message", "已恢复原目录");
            } catch (Exception e) {
                allSuccess = false;
                target.put("status", "ROLLBACK_FAILED");
                target.put("message", safeMessage(e));
            }
            try {
                writeJournal(taskDirectory, journal);
            } catch (Exception ignored) {
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    /**
     * Any status other than PENDING or ROLLED_BACK, such as SUCCESS, BACKING_UP, FAILED or
     * ROLLBACK_FAILED, needs a backup for rollback.
     */
    private boolean requiresBackupForRollback(String status) {
        return !"PENDING".equals(status) && !"ROLLED_BACK".equals(status);
    }

    /**
     * Takes one lock per canonical path in sorted order with a non-blocking tryLock. If any lock
     * is busy, the locks taken so far are released before the IOException, so a failed call holds
     * nothing.
     */
    private List<ReentrantLock> acquireTargetLocks(JSONArray targets) throws IOException {
        List<String> paths = new ArrayList<String>();
        for (int index = 0; index < targets.size(); index++) {
            paths.add(targets.getJSONObject(index).getString("canonicalPath"));
        }
        // Sorted so that locks are always taken in the same order
        Collections.sort(paths);
        List<ReentrantLock> acquired = new ArrayList<ReentrantLock>();
        for (String path : paths) {
            ReentrantLock lock = TARGET_LOCKS.get(path);
            // The putIfAbsent result decides the winner, so concurrent callers for the same path
            // end up with one shared lock object.
            if (lock == null) {
                ReentrantLock newLock = new ReentrantLock();
                ReentrantLock previous = TARGET_LOCKS.putIfAbsent(path, newLock);
                lock = previous == null ? newLock : previous;
            }
            if (!lock.tryLock()) {
                releaseTargetLocks(acquired);
                throw new IOException("目标目录正被其他任务操作: " + path);
            }
            acquired.add(lock);
        }
        return acquired;
    }

    /**
     * Releases in reverse order of acquisition. The isHeldByCurrentThread guard skips any lock
     * this thread does not hold.
     */
    private void releaseTargetLocks(List<ReentrantLock> locks) {
        for (int index = locks.size() - 1; index >= 0; index--) {
            ReentrantLock lock = locks.get(index);
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * A blank string, a null parse result and an empty array all give the same "empty" error. The
     * IOException is rethrown as it is, so the empty check is not rewrapped as a format error. Any
     * other parse exception is wrapped with its cause.
     */
    private JSONArray parseTargets(String targetsJson) throws IOException {
        if (isBlank(targetsJson)) {
            throw new IOException("targets 不能为空");
        }
        try {
            JSONArray targets = JSON.parseArray(targetsJson);
            if (targets == null || targets.isEmpty()) {
                throw new IOException("targets 不能为空");
            }
            return targets;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("targets JSON 格式不正确", e);
        }
    }

    /**
     * Uses an ordered JSONObject so the journal's keys are written in insertion order.
     */
    private JSONObject baseJournal(String taskId, Path taskDirectory) {
        JSONObject journal = new JSONObject(true);
        journal.put("taskId", taskId);
        journal.put("uploadDir", taskDirectory.toString());
        journal.put("archiveName", ARCHIVE_NAME);
        journal.put("updatedAt", System.currentTimeMillis());
        return journal;
    }

    private JSONObject requireJournal(Path taskDirectory) throws IOException {
        JSONObject journal = readJournal(taskDirectory);
        if (journal == null) {
            throw new IOException("任务不存在: " + taskDirectory.getFileName());
        }
        return journal;
    }

    /**
     * Returns null when task.json is missing or is not a regular file, for example a symbolic
     * link. Callers treat that as no task.
     */
    private JSONObject readJournal(Path taskDirectory) throws IOException {
        Path journalPath = taskDirectory.resolve(JOURNAL_NAME);
        if (!Files.isRegularFile(journalPath, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        byte[] content = Files.readAllBytes(journalPath);
        return JSON.parseObject(new String(content, StandardCharsets.UTF_8));
    }

    /**
     * Stamps updatedAt on the caller's own object, writes a .tmp file, then moves it over
     * task.json. Where atomic move is supported, a reader sees either the old or the new journal.
     * Otherwise a plain replacing move is used.
     */
    private void writeJournal(Path taskDirectory, JSONObject journal) throws IOException {
        journal.put("updatedAt", System.currentTimeMillis());
        Path journalPath = taskDirectory.resolve(JOURNAL_NAME);
        Path temporary = taskDirectory.resolve(JOURNAL_NAME + ".tmp");
        Files.write(temporary, JSON.toJSONString(journal).getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(temporary, journalPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary, journalPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Creates the config-center-replace root under the application path on every call. It then
     * rejects any task id that would resolve outside that root after normalization.
     */
    private Path getTaskDirectory(String taskId) throws IOException {
        Path taskRoot = Paths.get(RuntimeUtil.getAppPath(), "config-center-replace")
                .toAbsolutePath().normalize();
        Files.createDirectories(taskRoot);
        Path taskDirectory = taskRoot.resolve(taskId).normalize();
        // Reject task ids that would escape the task root
        if (!taskDirectory.startsWith(taskRoot)) {
            throw new IOException("任务目录越界");
        }
        return taskDirectory;
    }

    private Object getTaskLock(String taskId) {
        Object newLock = new Object();
        // A new Object is allocated on each call but kept only when no lock is registered yet.
        // Every caller for one id gets the same monitor.
        Object current = TASK_LOCKS.putIfAbsent(taskId, newLock);
        return current == null ? newLock : current;
    }

    private void validateTaskId(String taskId) throws IOException {
        // Allows 1 to 64 letters, digits, underscores or hyphens. For example, "job_01-A" passes,
        // while "a.b" or a 65-character id throws. isBlank also handles null before matches runs.
        if (isBlank(taskId) || !taskId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IOException("taskId 格式不正确");
        }
    }

    private void validateTargetSuffix(Path canonical) throws IOException {
        String normalized = canonical.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (!normalized.endsWith(EXPECTED_SUFFIX)) {
            throw new IOException("目标目录不是受支持的 config-center: " + canonical);
        }
    }

    /**
     * These statuses make prepare return the journal unchanged. No journal, WAITING_UPLOAD,
     * PRECHECK_FAILED and ROLLING_BACK let prepare rebuild the task.
     */
    private boolean isPreparedOrTerminal(String status) {
        return "PREPARED".equals(status)
                || "COMMITTING".equals(status)
                || "SUCCESS".equals(status)
                || "FAILED_ROLLED_BACK".equals(status)
                || "ROLLED_BACK".equals(status)
                || "NEED_MANUAL".equals(status);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank. For
     * example, a NullPointerException with no message gives "NullPointerException".
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

}
