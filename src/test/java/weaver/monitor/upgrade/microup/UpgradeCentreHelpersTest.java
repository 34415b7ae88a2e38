package weaver.monitor.upgrade.microup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;
import weaver.monitor.rule.backup.BackupTestDb;
import weaver.monitor.rule.common.ClearBakRecord;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;

/**
 * The upgrade centre's backup clean-up rule, the install-SQL fallback of the SQL history and the
 * rsync copy its file backups rest on.
 */
class UpgradeCentreHelpersTest {

    private static UpCenterControl control;

    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        control = new UpCenterControl();
    }

    private static JSONObject post(String op, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        return (JSONObject) control.doPost("emonitorUp_upcenter_" + op, FakeRequest.of(), null, body);
    }

    @Test
    void clearBakRecordKeepsTheNewestBackupsOfEachService(@TempDir Path tmp) throws Exception {
        String[] dates = {"2024-01-01-100000", "2024-01-02-100000", "2024-01-03-100000"};
        for (String date : dates) {
            Path dir = Files.createDirectories(tmp.resolve("clr_" + date));
            Files.write(dir.resolve("a.txt"), new byte[1]);
            BackupTestDb.jdbc.update("insert into up_backup_record (server_name, server_id, task_id, ip, bak_name, bak_date, bakfile_status, install_path)"
                    + " values ('clrsvc', 's9', 't9', '127.0.0.1', ?, ?, '1', ?)", "clr_" + date, date, dir.toString());
        }
        File setting = new File(ConfigPath.UPGRADE_SETTING);
        setting.getParentFile().mkdirs();
        Files.write(setting.toPath(), "clearBakRecordReservedQuantity=2\n".getBytes(StandardCharsets.UTF_8));
        try {
            new ClearBakRecord().process();
        } finally {
            setting.delete();
        }
        assertFalse(tmp.resolve("clr_" + dates[0]).toFile().exists());
        assertTrue(tmp.resolve("clr_" + dates[1]).toFile().exists());
        assertTrue(tmp.resolve("clr_" + dates[2]).toFile().exists());
        assertEquals("0", BackupTestDb.jdbc.queryForObject("select bakfile_status from up_backup_record where bak_name = ?", String.class, "clr_" + dates[0]));
        assertEquals(2, BackupTestDb.jdbc.queryForObject("select count(1) from up_backup_record where server_name = 'clrsvc' and bakfile_status = '1'", Integer.class));
    }

    @Test
    void sqlHistoryFallsBackToTheInstallRecords() {
        BackupTestDb.jdbc.update("insert into sql_file_log_info (task_id, sql_file_name, sql_file_path, db_name, status, create_time)"
                + " values ('inst1', 'install_base.sql', '/x/install_base.sql', 'e10', 1, '2024-02-01 09:00:00')");
        BackupTestDb.jdbc.update("insert into sql_file_log_info (task_id, sql_file_name, sql_file_path, db_name, status, create_time)"
                + " values ('inst1', 'install_form.sql', '/x/install_form.sql', 'e10', 2, '2024-02-01 09:01:00')");
        JSONObject res = post("getExecuteSqlHistory", "sqlFileName", "install_", "currentPage", "1", "pageSize", "1");
        assertEquals("1", res.getString("status"), res.toJSONString());
        assertEquals(2, res.getIntValue("total"));
        JSONObject row = res.getJSONArray("records").getJSONObject(0);
        assertEquals("install_form.sql", row.getString("sqlFileName"));
        assertEquals("安装", row.getString("type"));
        assertEquals(false, row.getBoolean("isAllExecute"));
    }

    @Test
    void rsyncCopyHonoursExcludesAndFailsLoudly(@TempDir Path tmp) throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/rsync").canExecute(), "rsync not installed");
        Path src = Files.createDirectories(tmp.resolve("src/log"));
        Files.write(src.resolve("a.log"), new byte[1]);
        Files.createDirectories(tmp.resolve("src/lib"));
        Files.write(tmp.resolve("src/lib/x.jar"), new byte[2]);
        Files.write(tmp.resolve("src/run.out"), new byte[1]);
        UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(tmp.resolve("src").toString(), tmp.resolve("dst").toString(), "--exclude=/log --exclude=*.out");
        assertTrue(tmp.resolve("dst/lib/x.jar").toFile().isFile());
        assertFalse(tmp.resolve("dst/log").toFile().exists());
        assertFalse(tmp.resolve("dst/run.out").toFile().exists());
        // a failed copy throws, so that the caller's Java copy takes over
        assertThrows(Exception.class, () -> UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(tmp.resolve("none").toString(), tmp.resolve("dst2").toString(), null));
    }
}
