package weaver.monitor.rule.common.bus.complexOpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.robot.RobotApplication;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.CommonTestRig.FakeRobot;

class ServerActionTest {

    private static Map<String, Object> answer(int status, String msg, Object data) {
        Map<String, Object> m = new HashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    private static void addServer(JdbcTemplate jdbc, String id, String installPath) {
        jdbc.update("delete from server_machine where id = ?", id);
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, serverstatus, status, enable) "
                + "values (?, ?, 'weaver-demo-service', 'E10_MICRO', ?, '18080', 4, 4, 1)", id, CommonTestRig.masterId(jdbc), installPath);
    }

    private static Map<String, Object> id(String id) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        return m;
    }

    /** a start goes to the server's robot, is tracked until the robot reports it running, then logged and released */
    @Test
    void dispatchedStartIsTrackedToCompletion() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        addServer(jdbc, "h6-start-ok", "/srv/demo");
        try (FakeRobot robot = new FakeRobot(req -> {
            if ("START".equals(req.getString("action"))) {
                return answer(1, "启动命令已执行", "");
            }
            JSONObject data = new JSONObject();
            data.put("running", true);
            data.put("pid", 4321);
            return answer(1, "running", data);
        })) {
            CommonTestRig.useAgentPort(jdbc, robot.port());

            assertTrue(ServerAction.getInstance().dispatchStartServer(id("h6-start-ok")));

            long deadline = System.currentTimeMillis() + 15000;
            List<Map<String, Object>> logs;
            String info;
            do {
                Thread.sleep(200);
                logs = jdbc.queryForList("select success from server_start_time_log where server_id = 'h6-start-ok'");
                info = jdbc.queryForObject("select max(info) from server_event where server_id = 'h6-start-ok'", String.class);
            } while ((logs.isEmpty() || info == null) && System.currentTimeMillis() < deadline);

            assertEquals(1, logs.size(), "start completion was not logged");
            assertEquals(1, ((Number) logs.get(0).get("success")).intValue());
            Map<String, Object> server = jdbc.queryForMap("select serverstatus, pid from server_info where id = 'h6-start-ok'");
            assertEquals(6, ((Number) server.get("serverstatus")).intValue());
            assertEquals(4321, ((Number) server.get("pid")).intValue());
            assertTrue(info != null && info.contains("启动成功"), info);
            assertEquals("/srv/demo", CommonTestRig.decrypt(robot.calls.get(0).getString("installPath")));
            // released: the same server can be started again
            assertTrue(ServerAction.getInstance().dispatchStartServer(id("h6-start-ok")));
        }
    }

    /** the robot program runs a start script that starts nothing: the start is reported failed (7) at once, logged and released */
    @Test
    void failedStartIsReportedAtOnce() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        Path install = Files.createTempDirectory("h15-e10");
        Files.writeString(install.resolve("startup.sh"), "exit 0\n");
        addServer(jdbc, "h15-start-fails", install.toString());
        RobotApplication robot = CommonTestRig.startRobot(jdbc);
        try {
            assertTrue(ServerAction.getInstance().dispatchStartServer(id("h15-start-fails")));
            long deadline = System.currentTimeMillis() + 15000;
            List<Map<String, Object>> logs;
            do {
                Thread.sleep(200);
                logs = jdbc.queryForList("select success from server_start_time_log where server_id = 'h15-start-fails'");
            } while (logs.isEmpty() && System.currentTimeMillis() < deadline);

            assertEquals(1, logs.size(), "the failed start was not logged");
            assertEquals(0, ((Number) logs.get(0).get("success")).intValue());
            assertEquals(7, jdbc.queryForObject("select serverstatus from server_info where id = 'h15-start-fails'", Integer.class));
            // released: a new start is accepted
            assertTrue(ServerAction.getInstance().dispatchStartServer(id("h15-start-fails")));
        } finally {
            robot.stop();
        }
    }

    /** a second start while the first is unconfirmed is refused; a start the robot rejects is not tracked */
    @Test
    void startIsRefusedWhilePendingAndNotTrackedWhenRejected() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        addServer(jdbc, "h6-start-pending", "/srv/pending");
        addServer(jdbc, "h6-start-rejected", "/srv/rejected");
        AtomicBoolean reject = new AtomicBoolean();
        try (FakeRobot robot = new FakeRobot(req -> {
            if ("START".equals(req.getString("action"))) {
                return reject.get() ? answer(0, "找不到启动脚本", null) : answer(1, "启动命令已执行", "");
            }
            // the robot can't tell the status yet: the start stays unconfirmed
            return answer(0, "busy", null);
        })) {
            CommonTestRig.useAgentPort(jdbc, robot.port());

            assertTrue(ServerAction.getInstance().dispatchStartServer(id("h6-start-pending")));
            assertFalse(ServerAction.getInstance().dispatchStartServer(id("h6-start-pending")));
            assertEquals(3, ServerAction.getInstance().getStatus("h6-start-pending").getServerstatus().intValue());

            reject.set(true);
            assertFalse(ServerAction.getInstance().dispatchStartServer(id("h6-start-rejected")));
            reject.set(false);
            assertTrue(ServerAction.getInstance().dispatchStartServer(id("h6-start-rejected")), "a rejected start stayed registered");
        }
    }
}
