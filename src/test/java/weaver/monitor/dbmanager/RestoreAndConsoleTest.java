package weaver.monitor.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;

/**
 * Restore (menu 1 / restore) of a chosen backup while the monitor runs, and the database console (menu 4).
 */
class RestoreAndConsoleTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() throws Exception {
        if (dir.resolve("stop.sh").toFile().exists()) {
            new ProcessBuilder("/bin/sh", dir.resolve("stop.sh").toString()).start().waitFor();
        }
        TestHome.cleanUp();
    }

    @Test
    void restoresTheChosenBackupAndRestartsTheRunningMonitor() throws Exception {
        TestHome home = TestHome.h2(dir);
        home.h2Sql("CREATE TABLE restore_check (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(64))",
                "INSERT INTO restore_check VALUES ('old', '1')");
        TestHome.run("", "export");
        File older = new File(dir.toFile(), "backup/db/export20000101000000");
        assertTrue(dir.resolve("backup/db").toFile().listFiles()[0].renameTo(older));
        older.setLastModified(System.currentTimeMillis() - 3_600_000);
        home.h2Sql("UPDATE restore_check SET ip = '2'");
        TestHome.run("", "export");
        home.h2Sql("DELETE FROM restore_check");
        weaver.monitor.dbmanager.util.DBUtil.closeConnections(); // as the dbmanager process ends

        assertEquals(0, new ProcessBuilder("/bin/sh", dir.resolve("start.sh").toString()).start().waitFor());
        long deadline = System.currentTimeMillis() + 20_000;
        while (!EmonitorRuntimeHelper.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        List<ProcessHandle> before = EmonitorRuntimeHelper.findEmonitorProcesses();
        assertEquals(1, before.size());

        // the list is newest first: [2] is the older backup
        String out = TestHome.run("5\n2\ny\n", "restore");
        assertTrue(out.contains("运维平台已重新启动"), out);
        // stopped and started again: one monitor process, not the one from before
        List<ProcessHandle> after = EmonitorRuntimeHelper.findEmonitorProcesses();
        assertEquals(1, after.size());
        assertNotEquals(before.get(0).pid(), after.get(0).pid());
        home.stopMonitor();
        assertEquals(1, home.h2Count("SELECT COUNT(*) FROM restore_check WHERE id = 'old' AND ip = '1'"));
    }

    @Test
    void consoleOpensTheH2ShellAndTellsNonDockerMysqlApart() throws Exception {
        TestHome home = TestHome.h2(dir);
        home.h2Sql("CREATE TABLE machine_info (id VARCHAR(64) PRIMARY KEY)", "INSERT INTO machine_info VALUES ('m-console')");
        String out = TestHome.run("4\nSELECT id FROM machine_info;\nexit\n0\n");
        assertTrue(out.contains("m-console"), out);
        assertTrue(out.contains("已退出"), out);
        TestHome.cleanUp();

        TestHome.mysql(dir.resolve("my"), "3399");
        out = TestHome.run("4\n0\n");
        assertTrue(out.contains("非docker部署mysql，暂不支持"), out);
    }
}
