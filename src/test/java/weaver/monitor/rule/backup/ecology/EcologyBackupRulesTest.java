package weaver.monitor.rule.backup.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;

class EcologyBackupRulesTest {

    @TempDir
    Path dir;

    @Test
    void lockIsExclusiveCarriesTaskIdAndIsRefreshedAndReleased() throws Exception {
        Path lockPath = dir.resolve("sub/ecology.setting_backup.lock");
        EcologyBackupLock lock = EcologyBackupLock.tryAcquire(lockPath);
        assertTrue(lock != null && Files.exists(lockPath));
        assertNull(EcologyBackupLock.tryAcquire(lockPath));

        lock.updateTaskId("abc-123");
        // the stale-lock reader takes the first line that starts with "taskId="
        assertEquals("taskId=abc-123", new String(Files.readAllBytes(lockPath), StandardCharsets.UTF_8).split("\n")[0]);

        Files.setLastModifiedTime(lockPath, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000L));
        lock.startHeartbeat(50);
        Thread.sleep(300);
        assertTrue(System.currentTimeMillis() - Files.getLastModifiedTime(lockPath).toMillis() < 60_000L);

        lock.release();
        assertFalse(Files.exists(lockPath));
        assertTrue(EcologyBackupLock.tryAcquire(lockPath) != null);
    }

    @Test
    void zipNamesCarryASortableTimestampBetweenLastUnderscoreAndLastDot() throws Exception {
        String ts = EcologyBackupNamingUtils.nowTimestamp();
        assertTrue(ts.matches("\\d{14}"));
        for (String name : new String[]{EcologyBackupNamingUtils.buildServiceZipName("weaver_im_x", ts), EcologyBackupNamingUtils.buildConfigZipName(ts)}) {
            assertEquals(ts, name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')));
        }
        assertTrue(EcologyBackupNamingUtils.buildServiceZipName("a", "20240101000000")
                .compareTo(EcologyBackupNamingUtils.buildServiceZipName("a", "20240102000000")) < 0);

        Path config = dir.resolve("config");
        Files.createDirectories(config);
        Files.write(config.resolve(EcologyBackupNamingUtils.buildConfigZipName("20240101000000")), new byte[1]);
        Files.write(config.resolve("config_2024.zip"), new byte[1]);
        Files.write(config.resolve("other_20240101000000.zip"), new byte[1]);
        Files.createDirectories(config.resolve("config_20240102000000.zip"));
        List<java.nio.file.Path> candidates = EcologyBackupConfigZipUtils.listConfigZipCandidates(config);
        assertEquals(1, candidates.size());
        assertEquals("config_20240101000000.zip", candidates.get(0).getFileName().toString());
        assertTrue(EcologyBackupConfigZipUtils.listConfigZipCandidates(dir.resolve("missing")).isEmpty());
    }

    @Test
    void backupIsDueOncePerCycleAfterTheStartTime() {
        LocalDateTime now = LocalDateTime.of(2024, 5, 10, 3, 0);
        assertFalse(SystemBakupService.timeCheck(now, "04:00", "1", null));
        assertTrue(SystemBakupService.timeCheck(now, "02:00", "1", null));
        assertFalse(SystemBakupService.timeCheck(now, "02:00", "1", "2024-05-10 02:10:00"));
        assertTrue(SystemBakupService.timeCheck(now, "02:00", "1", "2024-05-09 02:10:00"));
        // every second day: yesterday's run still counts, the one before does not
        assertFalse(SystemBakupService.timeCheck(now, "02:00", "2", "2024-05-09 02:10:00"));
        assertTrue(SystemBakupService.timeCheck(now, "02:00", "2", "2024-05-08 02:10:00"));
        // blank or broken settings fall back to 02:00 every day
        assertTrue(SystemBakupService.timeCheck(now, "", "x", "broken"));
    }
}
