package weaver.monitor.upgrade.infrastructure.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.backup.BackupTestDb;
import weaver.monitor.upgrade.domain.BackupRecordInfo;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;

/**
 * The paged queries behind the backup-record list and the config history.
 */
class UpgradeRecordQueriesTest {

    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        BackupRecordMapper mapper = new BackupRecordMapper();
        mapper.clear();
        String[][] rows = {{"qt1", "20240101"}, {"qt1", "2024-01-01"}, {"qt2", "2024-02-01"}, {"qt3", "20240301"}};
        for (String[] row : rows) {
            BackupRecordInfo info = new BackupRecordInfo();
            info.setTaskId(row[0]);
            info.setBakDate(row[1]);
            info.setBakName("svc_" + row[1] + "_" + row[0]);
            info.setBakfileStatus("1");
            mapper.insertListInEm(info);
        }
        BackupTestDb.jdbc.update("insert into up_task (task_id, status, create_time) values ('qs1', 'upgradeSuccess', '2024-01-01 00:00:00')");
        BackupTestDb.jdbc.update("insert into up_task (task_id, status, create_time) values ('qs2', 'executeSql', '2024-01-02 00:00:00')");
        BackupTestDb.jdbc.update("insert into up_task (task_id, status, create_time) values ('qs3', 'upgradeSuccess', '2024-01-03 00:00:00')");
    }

    @SuppressWarnings("unchecked")
    @Test
    void backupTaskIdsAreDistinctNewestFirstPagedAndFilteredByDate() {
        BackupRecordMapper mapper = new BackupRecordMapper();
        Map<String, Object> all = mapper.queryAllTaskId("", "", "", 1, 10);
        assertEquals(Arrays.asList("qt3", "qt2", "qt1"), all.get("data"));
        assertEquals(3, all.get("totalSize"));

        Map<String, Object> page2 = mapper.queryAllTaskId("", "", "", 2, 2);
        assertEquals(Arrays.asList("qt1"), page2.get("data"));

        // dates with and without dashes compare alike
        Map<String, Object> january = mapper.queryAllTaskId("", "2024-01-01", "2024-01-31", 1, 10);
        assertEquals(Arrays.asList("qt1"), january.get("data"));
        assertEquals(Arrays.asList("qt2"), mapper.queryAllTaskId("t2", "", "", 1, 10).get("data"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void succeededTasksArePagedNewestFirst() {
        Map<String, Object> page = new UpTaskMapper().querySucceedTask(1, 1);
        List<UpTaskDo> data = (List<UpTaskDo>) page.get("data");
        assertEquals(1, data.size());
        assertEquals("qs3", data.get(0).getTaskId());
        assertEquals(2, page.get("totalSize"));
    }
}
