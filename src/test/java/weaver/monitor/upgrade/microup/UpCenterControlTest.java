package weaver.monitor.upgrade.microup;

import weaver.monitor.rule.backup.BackupTestDb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The upgrade centre's operations posted as the monitor's dispatcher posts them:
 * /cp/emonitorUp_upcenter_&lt;op&gt; with a JSON body.
 */
class UpCenterControlTest {

    private static UpCenterControl control;

    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        control = new UpCenterControl();
        BackupTestDb.jdbc.update("delete from up_task");
        BackupTestDb.jdbc.update("delete from up_process");
        BackupTestDb.jdbc.update("insert into up_package_file (pg_code, pg_file_name, lable, pg_type, pg_status) values ('pg1', 'E10_patch_1.wes', 'L100', 'PATCH', 1)");
        // newest first: a finished upgrade, an abandoned one that changed nothing, and a pre-upgrade that is never listed
        BackupTestDb.jdbc.update("insert into up_task (task_id, status, pg_codes, create_time, update_time, up_policy, is_pre_upgrade, canceled) values ('task00000000000a', 'upgradeSuccess', 'pg1', '2024-01-03 10:00:00', '2024-01-03 11:00:00', 'all', 0, 0)");
        BackupTestDb.jdbc.update("insert into up_task (task_id, status, pg_codes, create_time, is_pre_upgrade, canceled) values ('task00000000000b', 'selectServers', 'pg1', '2024-01-02 10:00:00', 0, 0)");
        BackupTestDb.jdbc.update("insert into up_task (task_id, status, pg_codes, create_time, is_pre_upgrade, canceled) values ('task00000000000c', 'upgradeSuccess', 'pg1', '2024-01-01 10:00:00', 1, 0)");
        BackupTestDb.jdbc.update("insert into up_process (task_id, server_id, server_name, ip, server_port, project_name, process_status, pg_codes, create_time, source_jars, target_jars)"
                + " values ('task00000000000a', 's1', 'svc1', '127.0.0.1', '18080', 'svc1', 2, 'pg1', '2024-01-03 10:00:00', 'a-1.0.jar,b-1.0.jar', 'a-2.0.jar,b-1.0.jar')");
        BackupTestDb.jdbc.update("insert into up_process (task_id, server_id, server_name, ip, server_port, project_name, process_status, pg_codes, create_time)"
                + " values ('task00000000000b', 's1', 'svc1', '127.0.0.1', '18080', 'svc1', 99, 'pg1', '2024-01-02 10:00:00')");
        BackupTestDb.jdbc.update("insert into up_package_file_detail (pg_code, server_name, jar_list, del_his) values ('pg1', 'svc1', 'a-2.0.jar', 'a-1.0.jar')");
    }

    private static JSONObject post(String op, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        return (JSONObject) control.doPost("emonitorUp_upcenter_" + op, FakeRequest.of(), null, body);
    }

    @Test
    void taskHistoryListsFiltersAndDeletes() {
        JSONObject res = post("getAllTaskInfo", "currentPage", "1", "pageSize", "10");
        assertEquals("1", res.getString("status"), res.toJSONString());
        JSONArray tasks = res.getJSONArray("taskList");
        assertEquals(2, tasks.size());
        JSONObject finished = tasks.getJSONObject(0);
        assertEquals("task00000000000a", finished.getString("taskId"));
        assertEquals("L100", finished.getString("pgLables"));
        assertEquals("升级成功", finished.getString("currentStepDesc"));
        assertEquals("全部服务同时升级", finished.getString("upPolicy"));
        // an unknown process status does not break the list
        JSONObject abandoned = tasks.getJSONObject(1);
        assertTrue(abandoned.getJSONArray("operation").toJSONString().contains("emonitorUp_upcenter_deleteUpgradeRecord"));
        assertFalse(finished.getJSONArray("operation").toJSONString().contains("emonitorUp_upcenter_deleteUpgradeRecord"));

        assertEquals(1, post("getAllTaskInfo", "taskId", "0a").getJSONArray("taskList").size());
        assertEquals(2, post("getAllTaskInfo", "serverName", "svc").getJSONArray("taskList").size());
        assertEquals(0, post("getAllTaskInfo", "serverName", "other").getJSONArray("taskList").size());

        JSONObject export = post("exportUpgradeHistoryExcel");
        assertEquals("1", export.getString("status"), export.toJSONString());
        String name = export.getString("filename").replaceAll(".*fileName=([^&]+).*", "$1");
        assertTrue(new File(GCONSTUClient.downloadPath + name).isFile());

        assertEquals("1", post("deleteUpgradeRecord", "taskId", "task00000000000b").getString("status"));
        assertEquals(1, post("getAllTaskInfo").getJSONArray("taskList").size());
        assertEquals(0, BackupTestDb.jdbc.queryForObject("select count(1) from up_process where task_id = 'task00000000000b'", Integer.class));
    }

    @Test
    void fileChangeChainShowsJarHistory() {
        JSONObject res = post("getFileChangeChainInfo", "jarName", "a-", "serverName", "svc");
        JSONArray list = res.getJSONArray("fileChangeChainInfoList");
        assertEquals(1, list.size(), res.toJSONString());
        JSONObject row = list.getJSONObject(0);
        assertEquals("a-1.0.jar", row.getString("sourceJars"));
        assertEquals("a-2.0.jar", row.getString("targetJars"));
        assertEquals("a-1.0.jar", row.getString("delHis"));
        assertEquals("127.0.0.1:18080", row.getString("ipPort"));
    }

    @Test
    void backupRecordsRefreshListAndDelete() throws Exception {
        Path bak = Paths.get(GCONSTUClient.bakRecordPath, "svc1", "svc1_20240103_task00000000000a");
        Files.createDirectories(bak.resolve("webapps/ROOT"));
        Files.write(bak.resolve("webapps/ROOT/a.txt"), new byte[1]);

        assertEquals("1", post("refreshBakupRecord").getString("status"));
        JSONObject list = post("returnBakupRecord", "currentPage", "1", "pageSize", "10", "taskId", "", "startDate", "", "endDate", "");
        assertEquals("1", list.getString("status"), list.toJSONString());
        JSONObject record = list.getJSONArray("data").getJSONObject(0);
        assertEquals("task00000000000a", record.getString("taskId"));
        assertEquals("L100", record.getString("lable"));
        JSONObject detail = record.getJSONArray("assembleData").getJSONObject(0);
        assertEquals("svc1", detail.getString("serverName"));

        JSONObject deleted = post("deleteBackupFiles", "ids", detail.getString("id"), "currentPage", "1", "pageSize", "10");
        assertEquals("1", deleted.getString("status"), deleted.toJSONString());
        assertFalse(bak.toFile().exists());
        assertEquals("0", BackupTestDb.jdbc.queryForObject("select bakfile_status from up_backup_record where id = ?", String.class, Integer.valueOf(detail.getString("id"))));
    }

    @Test
    void configAndSqlHistory() throws Exception {
        Path config = Paths.get(GCONSTUClient.sqlExecuteRootPath, "public", "configed", "L100", "nacosFile", "weaver-base.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, "server.timeout=30\n".getBytes(StandardCharsets.UTF_8));
        JSONObject res = post("queryConfig", "dataId", "weaver-base.properties", "key", "server.timeout", "currentPage", "1", "pageSize", "10");
        assertEquals("1", res.getString("status"), res.toJSONString());
        String text = res.toJSONString();
        assertTrue(text.contains("\"value\":\"30\""), text);

        BackupTestDb.jdbc.update("insert into up_sql_execute_log (task_id, sql_file_name, server_name, err_count, skip_count, exectime) values ('task00000000000a', 'V1__init.sql', 'svc1', 0, 1, '2024-01-03 10:30:00')");
        JSONObject sql = post("getExecuteSqlHistory", "sqlFileName", "V1", "currentPage", "1", "pageSize", "10");
        assertEquals("1", sql.getString("status"), sql.toJSONString());
        assertEquals(1, sql.getJSONArray("records").size());
        assertEquals(false, sql.getJSONArray("records").getJSONObject(0).getBoolean("isAllExecute"));
    }

    @Test
    void unknownOperationsAreNotHandled() {
        assertNull(control.doPost("emonitorUp_upcenter_noSuchOperation", FakeRequest.of(), null, new HashMap<>()));
        assertNull(control.doPost("rc_list.json", FakeRequest.of(), null, new HashMap<>()));
    }
}
