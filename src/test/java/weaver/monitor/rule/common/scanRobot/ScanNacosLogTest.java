package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;

/**
 * ScanNacosLog as the rule engine runs it: the static analysis state of this host's servers is cleared, the
 * recorded jstack process is killed, and only logging-level settings whose time has passed are deleted.
 */
@ExtendWith(MonitorTestContext.class)
class ScanNacosLogTest {

    @Test
    void clearsLocalAnalysisStateAndExpiredLoggingLevels() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        // a process this test started stands for the jstack the analysis left running
        Process jstack = new ProcessBuilder("sleep", "60").start();
        Timestamp past = new Timestamp(System.currentTimeMillis() - 60_000L);
        Timestamp future = new Timestamp(System.currentTimeMillis() + 3600_000L);
        try {
            jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, status, enable) "
                    + "values ('h12-local', ?, 'weaver-h12-service', 'E10_MICRO', '/srv/h12', '18123', 4, 1)", CommonTestRig.masterId(jdbc));
            ServerOperationRule.serverList.add("h12-local");
            ServerOperationRule.staticTime.put("h12-local", System.currentTimeMillis());
            ServerOperationRule.staticPid.put("h12-local", jstack.pid());
            // a server on another host keeps its state
            ServerOperationRule.serverList.add("h12-remote");
            ServerOperationRule.staticPid.put("h12-remote", -1L);
            jdbc.update("insert into logging_level_config (server_id, logger_name, level, time) values ('h12-local', 'h12.expired', 'DEBUG', ?)", past);
            jdbc.update("insert into logging_level_config (server_id, logger_name, level, time) values ('h12-local', 'h12.running', 'DEBUG', ?)", future);

            new ScanNacosLog().process();

            assertFalse(ServerOperationRule.serverList.contains("h12-local"));
            assertFalse(ServerOperationRule.staticTime.containsKey("h12-local"));
            assertFalse(ServerOperationRule.staticPid.containsKey("h12-local"));
            assertTrue(jstack.waitFor(10, TimeUnit.SECONDS), "recorded jstack process is killed");
            assertTrue(ServerOperationRule.serverList.contains("h12-remote"));
            assertEquals(-1L, ServerOperationRule.staticPid.get("h12-remote"));
            List<String> left = jdbc.queryForList("select logger_name from logging_level_config where logger_name like 'h12.%'", String.class);
            assertEquals(List.of("h12.running"), left);
        } finally {
            jstack.destroyForcibly();
            ServerOperationRule.serverList.remove("h12-remote");
            ServerOperationRule.staticPid.remove("h12-remote");
            jdbc.update("delete from server_machine where id = 'h12-local'");
            jdbc.update("delete from logging_level_config where logger_name like 'h12.%'");
        }
    }
}
