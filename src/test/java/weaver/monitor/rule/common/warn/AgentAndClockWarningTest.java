package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.CommonTestRig.FakeRobot;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning;
import weaver.monitor.rule.common.dfault.warn.SystemTimeWarning;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * The warning rule's machine items: agent lost (robotHttpHealth of the machine's agent) and the
 * clock drift against the agent's `date +%s%3N`, with a stand-in robot on 127.0.0.1.
 */
class AgentAndClockWarningTest {

    private static JdbcTemplate jdbc;
    private static String masterId;

    @BeforeAll
    static void setUp() throws Exception {
        jdbc = CommonTestRig.start();
        masterId = CommonTestRig.masterId(jdbc);
        // a managed machine that is not the master but whose agent answers on 127.0.0.1 (deleted rows are not looked up by ip)
        if (jdbc.queryForList("select id from machine_info where id = 'h11-agent'").isEmpty()) {
            jdbc.update("insert into machine_info (id, ip, machine_name, enable, isDeleted) values ('h11-agent', '127.0.0.1', 'agent', '1', '1')");
        }
    }

    @AfterAll
    static void tearDown() {
        // the extra 127.0.0.1 row would double the master's machines for the other scans
        jdbc.update("delete from machine_info where id = 'h11-agent'");
    }

    private static WarnRawDataList agentLost() {
        return new MonitorAgentLoseWarning().getData(new MonitorDataSource(), Map.of("machine_id", "h11-agent"));
    }

    @Test
    void agentLostOnlyWhenTheAgentDoesNotAnswerAndNotRightAfterCreateOrUpgrade() throws Exception {
        AtomicReference<String> health = new AtomicReference<>("0");
        try (FakeRobot robot = new FakeRobot(req -> Map.of("status", health.get(), "msg", "", "data", ""))) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            jdbc.update("delete from monitor_version_logs");
            assertEquals(true, agentLost().get(0).getData());
            // (the rule engine's scans may call the same agent meanwhile)
            assertTrue(robot.calls.stream().anyMatch(c -> "robotHttpHealth".equals(c.getString("action"))));

            health.set("1");
            assertEquals(false, agentLost().get(0).getData());

            // the master itself is never lost
            assertEquals(false, new MonitorAgentLoseWarning().getData(new MonitorDataSource(),
                    Map.of("machine_id", masterId)).get(0).getData());

            health.set("0");
            robot.calls.clear();
            CreateServerService.createServerMark.put("127.0.0.1", System.currentTimeMillis() - 30 * 60 * 1000L);
            try {
                assertEquals(false, agentLost().get(0).getData(), "created within the hour");
                assertTrue(robot.calls.stream().noneMatch(c -> "robotHttpHealth".equals(c.getString("action"))));
            } finally {
                CreateServerService.createServerMark.remove("127.0.0.1");
            }
            jdbc.update("insert into monitor_version_logs (version, update_time) values ('t', ?)",
                    new Timestamp(System.currentTimeMillis() - 60 * 1000L));
            assertEquals(false, agentLost().get(0).getData(), "within 5 minutes of an upgrade");
            jdbc.update("delete from monitor_version_logs");
        }
    }

    @Test
    void clockDriftIsSecondsBetweenMonitorAndAgentThroughTheWarningRule() throws Exception {
        try (FakeRobot robot = new FakeRobot(req -> {
            if ("execSystemCommand".equals(req.getString("action"))) {
                return Map.of("status", "1", "msg", "", "data", List.of(String.valueOf(System.currentTimeMillis() - 4500L)));
            }
            return Map.of("status", "1", "msg", "", "data", "");
        })) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            double drift = (Double) new SystemTimeWarning().getData(new MonitorDataSource(),
                    Map.of("machine_id", "h11-agent")).get(0).getData();
            assertTrue(drift >= 4.4 && drift < 6, String.valueOf(drift));
            List<String> commands = new ArrayList<>();
            for (JSONObject call : robot.calls) {
                if (call.getString("command") != null) {
                    commands.add(CommonTestRig.decrypt(call.getString("command")));
                }
            }
            assertTrue(commands.contains("date +%s%3N"), commands.toString());

            // the scheduled rule asks every enabled machine's agent for its time
            robot.calls.clear();
            new WarningRule().process();
            assertTrue(robot.calls.stream().map(c -> c.getString("action")).anyMatch("execSystemCommand"::equals));
        }
        try (FakeRobot broken = new FakeRobot(req -> Map.of("status", "0", "msg", "fail", "data", false))) {
            CommonTestRig.useAgentPort(jdbc, broken.port());
            assertNull(new SystemTimeWarning().getData(new MonitorDataSource(), Map.of("machine_id", "h11-agent")),
                    "no reading, no value");
        }
    }
}
