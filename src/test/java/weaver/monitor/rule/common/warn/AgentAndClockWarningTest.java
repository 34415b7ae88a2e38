package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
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
            WarnRawDataList lost = agentLost();
            assertEquals(true, lost.get(0).getData());
            // no SSH account in connection_hosts: the host can't be probed, so the agent is not started
            assertTrue(lost.get(0).getDetail().contains("127.0.0.1服务器代理未启动"), lost.get(0).getDetail());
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

    /** the firewall probe runs on the host itself over SSH with its connection_hosts account (sshd of .ci/run on 127.0.0.1:2222) */
    @Test
    void lostAgentIsProbedOverSsh() throws Exception {
        MonitorTestContext.assumeListening(2222, "sshd");
        Path hosts = Path.of(RuntimeUtil.getAnsibleConfPath(), "connection_hosts");
        Files.createDirectories(hosts.getParent());
        Files.writeString(hosts, "127.0.0.1 ansible_port='2222' ansible_user='emonitor-ssh' ansible_ssh_pass='emonitor-ssh'\n");
        try (FakeRobot robot = new FakeRobot(req -> Map.of("status", "0", "msg", "", "data", ""))) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            jdbc.update("delete from monitor_version_logs");
            assertEquals("emonitor-ssh", String.valueOf(CreateServerService.remoteExeShellForWarning("127.0.0.1", "whoami", "t").get("msg")).trim());
            // no firewalld or ufw active here: the probe says FIREWALL_OFF
            WarnRawDataList lost = agentLost();
            assertEquals(true, lost.get(0).getData());
            assertTrue(lost.get(0).getDetail().contains("127.0.0.1服务器代理未启动"), lost.get(0).getDetail());
        } finally {
            Files.delete(hosts);
        }
    }

    /** a drift past warn.systemTime.threshold (default 180 s) is stored as a warning_message row and sent as SMS; 4.5 s raises nothing */
    @Test
    void clockDriftIsSecondsBetweenMonitorAndAgentThroughTheWarningRule() throws Exception {
        AtomicLong behind = new AtomicLong(4500L);
        try (FakeRobot robot = new FakeRobot(req -> {
            if ("execSystemCommand".equals(req.getString("action"))) {
                return Map.of("status", "1", "msg", "", "data", List.of(String.valueOf(System.currentTimeMillis() - behind.get())));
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
            jdbc.update("delete from warning_message where msg_type = 'SystemTimeWarning'");
            new WarningRule().process();
            assertTrue(robot.calls.stream().map(c -> c.getString("action")).anyMatch("execSystemCommand"::equals));
            assertEquals(0, jdbc.queryForObject("select count(*) from warning_message where msg_type = 'SystemTimeWarning'", Integer.class));

            List<String> sms = new CopyOnWriteArrayList<>();
            HttpServer stand = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stand.createContext("/sms", ex -> {
                sms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            stand.start();
            try {
                Files.writeString(Path.of(RuntimeUtil.getExtConfigFilePath(), "sentCustomEcologyEvent.conf"),
                        "phone=13800000001\nurl=http://127.0.0.1:" + stand.getAddress().getPort() + "/sms\n");
                behind.set(200_000L);
                SystemSetting.setProperty("warn.systemTime.threshold", "");  // saved empty: the default counts
                new WarningRule().process();
            } finally {
                stand.stop(0);
            }
            Map<String, Object> row = jdbc.queryForList("select * from warning_message where msg_type = 'SystemTimeWarning'").get(0);
            assertEquals("127.0.0.1", row.get("IP"));
            assertEquals("high", row.get("LEVEL"));
            assertTrue(String.valueOf(row.get("TITLE")).startsWith("系统时间偏差："), String.valueOf(row.get("TITLE")));
            assertTrue(sms.stream().anyMatch(m -> m.contains(String.valueOf(row.get("TITLE")))), sms.toString());
        }
        try (FakeRobot broken = new FakeRobot(req -> Map.of("status", "0", "msg", "fail", "data", false))) {
            CommonTestRig.useAgentPort(jdbc, broken.port());
            assertNull(new SystemTimeWarning().getData(new MonitorDataSource(), Map.of("machine_id", "h11-agent")),
                    "no reading, no value");
        }
    }
}
