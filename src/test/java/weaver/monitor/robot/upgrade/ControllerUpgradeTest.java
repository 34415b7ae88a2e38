package weaver.monitor.robot.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;
import weaver.monitor.robot.core.util.AESCoder;

class ControllerUpgradeTest {

    private static final String SALT = RobotTestHome.SALT;

    private static Path robotHome;

    @TempDir
    Path dir;

    @BeforeAll
    static void robotHome() throws Exception {
        robotHome = RobotTestHome.init();
    }

    private Map<String, Object> call(String action, Object... kv) throws Exception {
        JSONObject json = new JSONObject();
        json.put("action", AESCoder.encrypt(action, SALT));
        for (int i = 0; i < kv.length; i += 2) {
            Object value = kv[i + 1];
            json.put((String) kv[i], value instanceof String ? AESCoder.encrypt((String) value, SALT) : value);
        }
        return new ControllerUpgrade().execute(json);
    }

    private static File file(Path parent, String name, int size) throws Exception {
        File f = parent.resolve(name).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    void cleanupBackupSpaceDeletesOldestBatchesUntilNeedFits() throws Exception {
        File old1 = file(dir, "svcA/svcA_20240101000000.zip", 1024);
        File old2 = file(dir, "config/config_20240101000000.zip", 1024);
        File mid = file(dir, "svcA/svcA_20240102000000.zip", 1024);
        File newest = file(dir, "svcA/svcA_20240103000000.zip", 1024);

        // 4 KB used, 1 KB needed, 4 KB allowed: only the oldest batch (both of its files) has to go
        Map<String, Object> res = call("cleanupBackupSpace", "bakupPath", dir.toString(), "maxOccupiedSpaceKb", 4L, "totalNeedBackupSpace", 1L);

        assertEquals("1", res.get("status"));
        assertFalse(old1.exists());
        assertFalse(old2.exists());
        assertTrue(mid.exists());
        assertTrue(newest.exists());
    }

    @Test
    void cleanupBackupSpaceKeepsEverythingWhenUnderLimit() throws Exception {
        File only = file(dir, "svcA/svcA_20240101000000.zip", 1024);
        Map<String, Object> res = call("cleanupBackupSpace", "bakupPath", dir.toString(), "maxOccupiedSpaceKb", 100L, "totalNeedBackupSpace", 1L);
        assertEquals("1", res.get("status"));
        assertTrue(only.exists());
    }

    @Test
    void moveFilesToFinalLocationMovesOnlyZipsPerServiceFolder() throws Exception {
        Path temp = dir.resolve("ecology_backup_temp_x");
        file(temp, "svcA/svcA_20240101000000.zip", 10);
        File other = file(temp, "svcA/notes.txt", 10);
        Path fin = dir.resolve("final");

        Map<String, Object> res = call("moveFilesToFinalLocation", "tempFolderPath", temp.toString(), "finalPath", fin.toString());

        assertEquals("1", res.get("status"));
        assertTrue(fin.resolve("svcA/svcA_20240101000000.zip").toFile().isFile());
        assertTrue(other.exists());
        assertFalse(fin.resolve("svcA/notes.txt").toFile().exists());
    }

    @Test
    void packageTransferChecksOnTheNode() throws Exception {
        Path upload = dir.resolve("e10/versionupgrade/uploadpackage");
        Map<String, Object> connect = call("checkServerConnect", "path", upload.toString());
        assertEquals("1", connect.get("status"));
        assertTrue(upload.toFile().isDirectory());

        file(upload, "pg1.zip", 2048);
        assertEquals(true, call("checkPgAlreadyExsit", "path", upload.toString(), "pgName", "pg1.zip", "pgLength", "2048").get("data"));
        assertEquals(false, call("checkPgAlreadyExsit", "path", upload.toString(), "pgName", "pg1.zip", "pgLength", "2047").get("data"));
        assertEquals(false, call("checkPgAlreadyExsit", "path", upload.toString(), "pgName", "pg2.zip", "pgLength", "2048").get("data"));

        // a path that does not exist yet is measured on its nearest existing parent
        Map<String, Object> free = call("getFreeDiskSpace", "path", dir.resolve("not/yet").toString());
        assertEquals("1", free.get("status"));
        assertTrue((Double) free.get("freeDiskSpace") > 0);
    }

    @Test
    void backupRecordsRestoreAndDelete() throws Exception {
        Path bakRecord = robotHome.resolve("versionupgrade/bakRecord");
        Path bak = bakRecord.resolve("svc1/svc1_20240101_0123456789abcdef");
        Files.createDirectories(bak.resolve("webapps/ROOT/WEB-INF/lib"));
        Files.write(bak.resolve("webapps/ROOT/WEB-INF/lib/a-1.0.jar"), new byte[1]);
        Files.createDirectories(bakRecord.resolve("svc1/change-info"));

        Map<String, Object> records = call("refreshBakupRecord");
        assertEquals("1", records.get("status"));
        assertEquals(1, ((java.util.List<?>) records.get("data")).size());
        assertTrue(((java.util.List<?>) records.get("data")).get(0).toString().startsWith("svc1_20240101_0123456789abcdef,"));

        Path install = dir.resolve("svc1");
        file(install, "webapps/ROOT/WEB-INF/lib/a-2.0.jar", 1);
        file(install, "webapps/ROOT/data/keep.txt", 1);
        Map<String, Object> restored = call("restoreBakupFile", "bakPath", bak.toString(), "serverInstallPath", install.toString(),
                "projectName", "svc1", "simpleUUID", "u1", "skipCurrentBackupBeforeRestore", "0");
        assertEquals("1", restored.get("status"));
        assertTrue(install.resolve("webapps/ROOT/WEB-INF/lib/a-1.0.jar").toFile().exists());
        assertFalse(install.resolve("webapps/ROOT/WEB-INF/lib/a-2.0.jar").toFile().exists());
        assertTrue(install.resolve("webapps/ROOT/data/keep.txt").toFile().exists());
        // the state before the restore was kept as a new backup
        File[] kept = bakRecord.resolve("svc1").toFile().listFiles(f -> f.getName().endsWith("_u1"));
        assertEquals(1, kept.length);

        assertEquals("1", call("clearBackupFiles", "installPath", bak.toString()).get("status"));
        assertFalse(bak.toFile().exists());
    }

    @Test
    void unknownActionAndMissingBackupFail() throws Exception {
        assertEquals("0", call("noSuchAction").get("status"));
        assertEquals("0", call("restoreBakupFile", "bakPath", dir.resolve("none").toString(), "serverInstallPath", dir.toString(),
                "projectName", "svc1", "simpleUUID", "u", "skipCurrentBackupBeforeRestore", "1").get("status"));
    }
}
