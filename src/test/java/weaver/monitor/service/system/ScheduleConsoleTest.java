package weaver.monitor.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.rule.file.LogCleanerRule;

/**
 * Schedule console on the master: job list, one-time code, reschedule with its persisted
 * override, pause/resume, and the execution-log switch with master logging.
 */
@ExtendWith(MonitorTestContext.class)
class ScheduleConsoleTest {

    private static final String JOB = LogCleanerRule.class.getName();

    private static Map<String, Object> masterJob() {
        for (Map<String, Object> row : ScheduleManageService.getInstance().getMasterJobList()) {
            if (JOB.equals(row.get("jobId"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    void rescheduleNeedsCodeAndIsPersisted() {
        ScheduleManageService service = ScheduleManageService.getInstance();
        Map<String, Object> job = masterJob();
        assertNotNull(job, "LogCleanerRule is scheduled from its settings");
        assertEquals("CRON", job.get("scheduleType"));
        assertEquals("CORE", job.get("jobGroup"));

        Map<String, String> key = service.generateKey();
        assertFalse(service.updateMasterSchedule(JOB, "CORE", "INTERVAL", null, 60000L, key.get("verifyKey"), "x"));
        assertEquals("CRON", masterJob().get("scheduleType"));
        // the key was spent by the failed try
        assertFalse(service.updateMasterSchedule(JOB, "CORE", "INTERVAL", null, 60000L, key.get("verifyKey"),
                MonitorTestContext.codeFor(key)));

        key = service.generateKey();
        assertTrue(service.updateMasterSchedule(JOB, "CORE", "INTERVAL", null, 60000L, key.get("verifyKey"),
                MonitorTestContext.codeFor(key)));
        job = masterJob();
        assertEquals("INTERVAL", job.get("scheduleType"));
        assertEquals(60000L, ((Number) job.get("intervalMs")).longValue());
        List<Map<String, Object>> rows = MonitorTestContext.jdbc().queryForList(
                "SELECT * FROM SCHEDULE_OVERRIDE WHERE SERVER_ID='MASTER' AND JOB_ID=?", JOB);
        assertEquals("INTERVAL", rows.get(0).get("SCHEDULE_TYPE"));

        key = service.generateKey();
        assertTrue(service.toggleMasterJob(JOB, "CORE", true, key.get("verifyKey"), MonitorTestContext.codeFor(key)));
        assertEquals("PAUSED", masterJob().get("status"));
        key = service.generateKey();
        assertTrue(service.toggleMasterJob(JOB, "CORE", false, key.get("verifyKey"), MonitorTestContext.codeFor(key)));

        key = service.generateKey();
        assertTrue(service.updateMasterSchedule(JOB, "CORE", "CRON", "0 0 1 1 * ?", null, key.get("verifyKey"),
                MonitorTestContext.codeFor(key)));
        assertEquals("CRON", masterJob().get("scheduleType"));
    }

    @Test
    void logSwitchRecordsMasterRuns() throws Exception {
        ScheduleManageService service = ScheduleManageService.getInstance();
        Map<String, String> key = service.generateKey();
        assertTrue(service.setLogEnabled(true, key.get("verifyKey"), MonitorTestContext.codeFor(key)));
        assertTrue(service.isLogEnabled());

        key = service.generateKey();
        assertTrue(service.triggerMasterJob(JOB, "CORE", key.get("verifyKey"), MonitorTestContext.codeFor(key)));
        String status = null;
        for (int i = 0; i < 50 && !"SUCCESS".equals(status); i++) {
            Thread.sleep(100);
            List<String> list = MonitorTestContext.jdbc().queryForList(
                    "SELECT STATUS FROM SCHEDULE_EXECUTION_LOG WHERE SERVER_ID='MASTER' AND JOB_ID=? ORDER BY ID DESC", String.class, JOB);
            status = list.isEmpty() ? null : list.get(0);
        }
        assertEquals("SUCCESS", status);
    }
}
