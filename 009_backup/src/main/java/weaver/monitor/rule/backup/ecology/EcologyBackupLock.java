package weaver.monitor.rule.backup.ecology;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 备份锁文件：以 CREATE_NEW 创建，内容为一行 taskId=&lt;id&gt;（UTF-8）；
 * 心跳线程定时刷新 lastModified，供超时判定使用。
 */
final class EcologyBackupLock {

    private final Path lockPath;

    private ScheduledExecutorService heartbeat;

    private EcologyBackupLock(Path lockPath) {
        this.lockPath = lockPath;
    }

    /**
     * 尝试创建锁文件；已存在时返回 null
     */
    static EcologyBackupLock tryAcquire(Path lockPath) throws IOException {
        Path parent = lockPath.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try {
            Files.write(lockPath, "taskId=\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException e) {
            return null;
        }
        return new EcologyBackupLock(lockPath);
    }

    /**
     * 回写当前任务ID
     */
    synchronized void updateTaskId(String taskId) throws IOException {
        Files.write(lockPath, ("taskId=" + (taskId == null ? "" : taskId) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * 启动心跳，间隔不大于0时使用 60 秒
     */
    synchronized void startHeartbeat(long intervalMs) {
        if (heartbeat != null) {
            return;
        }
        long interval = intervalMs > 0 ? intervalMs : 60_000L;
        heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ecology-backup-lock-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeat.scheduleAtFixedRate(() -> {
            try {
                if (Files.exists(lockPath)) {
                    Files.setLastModifiedTime(lockPath, FileTime.fromMillis(System.currentTimeMillis()));
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份锁心跳刷新失败");
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止心跳并删除锁文件
     */
    synchronized void release() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        try {
            Files.deleteIfExists(lockPath);
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 删除备份锁失败");
        }
    }
}
