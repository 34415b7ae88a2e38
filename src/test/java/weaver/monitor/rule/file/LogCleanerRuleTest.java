package weaver.monitor.rule.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;

/**
 * Log cleaning: files past the common (app logs) limit go, newer ones stay; only the newest
 * upgrade folders are kept; old execution-log rows are deleted.
 */
@ExtendWith(MonitorTestContext.class)
class LogCleanerRuleTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static File file(String path, long ageMs) throws Exception {
        File f = MonitorTestContext.home().resolve(path).toFile();
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "x");
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    @Test
    void removesOnlyExpiredFilesAndRows() throws Exception {
        File oldLog = file("app/logs/old.log", 31 * DAY);
        File newLog = file("app/logs/new.log", 29 * DAY);
        File oldCustom = file("app/logs/custom/a/old.log", 40 * DAY);
        for (int i = 0; i < 7; i++) {
            File dir = file("app/upgrade/up" + i + "/f.txt", 0).getParentFile();
            dir.setLastModified(System.currentTimeMillis() - i * DAY);
        }
        MonitorTestContext.jdbc().update("INSERT INTO SCHEDULE_EXECUTION_LOG (EXECUTION_ID, SERVER_ID, JOB_ID, CREATE_TIME) VALUES ('old','x','j','2000-01-01 00:00:00')");

        MonitorTestContext.start().getBean(LogCleanerRule.class).process();

        assertFalse(oldLog.exists());
        assertTrue(newLog.exists());
        assertFalse(oldCustom.exists());
        String[] kept = MonitorTestContext.home().resolve("app/upgrade").toFile().list();
        assertEquals(5, kept.length);
        assertFalse(new File(MonitorTestContext.home().toFile(), "app/upgrade/up6").exists());
        assertEquals(0, MonitorTestContext.jdbc().queryForObject(
                "SELECT COUNT(*) FROM SCHEDULE_EXECUTION_LOG WHERE EXECUTION_ID='old'", Integer.class));
    }
}
