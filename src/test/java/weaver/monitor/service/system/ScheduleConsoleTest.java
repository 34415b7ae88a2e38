package weaver.monitor.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.robot.RobotApplication;
import weaver.monitor.rule.common.CommonTestRig;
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

    /** an agent reschedule (cron, then interval) reaches the robot program on 127.0.0.1 signed as it checks, and is applied there */
    @Test
    void agentRescheduleIsAppliedOnTheRobot() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, status, enable) values ('h15-svc', ?, 'h15', 'E10_MICRO', 4, 1)",
                CommonTestRig.masterId(jdbc));
        RobotApplication robot = CommonTestRig.startRobot(jdbc);
        try {
            ScheduleManageService service = ScheduleManageService.getInstance();
            Map<String, String> key = service.generateKey();
            Map<String, Object> result = service.updateAgentSchedule("127.0.0.1", "jobDelLog", "monitor-robot-delLog", "CRON",
                    "0 30 3 * * ?", null, key.get("verifyKey"), MonitorTestContext.codeFor(key));
            assertEquals("1", String.valueOf(result.get("status")), result.toString());
            assertEquals("0 30 3 * * ?", agentJob(service, "jobDelLog").get("cronExpression"));

            key = service.generateKey();
            result = service.updateAgentSchedule("127.0.0.1", "jobDelLog", "monitor-robot-delLog", "INTERVAL",
                    null, 60000L, key.get("verifyKey"), MonitorTestContext.codeFor(key));
            assertEquals("1", String.valueOf(result.get("status")), result.toString());
            assertEquals(60000L, ((Number) agentJob(service, "jobDelLog").get("intervalMs")).longValue());
        } finally {
            robot.stop();
            jdbc.update("delete from server_machine where id = 'h15-svc'");
        }
    }

    private static Map<String, Object> agentJob(ScheduleManageService service, String jobId) {
        for (Map<String, Object> row : service.getAgentJobsByIp("127.0.0.1")) {
            if (jobId.equals(row.get("jobId"))) {
                return row;
            }
        }
        return Map.of();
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
