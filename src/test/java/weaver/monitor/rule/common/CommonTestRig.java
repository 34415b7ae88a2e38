package weaver.monitor.rule.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.RobotApplication;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.util.PropUtil;

/**
 * The running monitor for the rule.common tests: this machine (127.0.0.1) as the master node,
 * the robot salt in the monitor home, and a loopback stand-in robot that answers /robot, or the
 * robot program itself (startRobot).
 */
public final class CommonTestRig {

    private static final String DEFAULT_SALT = "rule-common-test-salt";

    private static volatile String salt = DEFAULT_SALT;

    private CommonTestRig() {
    }

    public static synchronized JdbcTemplate start() throws Exception {
        MonitorTestContext.start();
        JdbcTemplate jdbc = MonitorTestContext.jdbc();
        // the same master row as the UI tests' rig (id h7-master), whichever rig starts first
        if (jdbc.queryForList("select id from machine_info where ip = '127.0.0.1'").isEmpty()) {
            jdbc.update("insert into machine_info (id, ip, machine_name, enable) values ('h7-master', '127.0.0.1', '运维平台主节点', '1')");
        }
        SystemSetting.setProperty("setting-ip", "127.0.0.1");
        MachineInfoManager.getInstance().resetLocalCache();
        Path robotProps = Path.of(RuntimeUtil.getMonitorPath(), "e-monitor-robot", "robot.properties");
        Files.createDirectories(robotProps.getParent());
        if (!Files.exists(robotProps)) {
            Files.write(robotProps, ("weaver.monitor.robot.salt=" + DEFAULT_SALT + "\n").getBytes(StandardCharsets.UTF_8));
        }
        salt = PropUtil.getProperties(robotProps.toString(), "weaver.monitor.robot.salt").trim();
        return jdbc;
    }

    public static String masterId(JdbcTemplate jdbc) {
        return jdbc.queryForObject("select id from machine_info where ip = '127.0.0.1' order by id", String.class);
    }

    /**
     * A stand-in robot on a free loopback port: decrypts action, hands the request JSON to the
     * answer function, returns its map as JSON. Every decrypted request is kept in calls.
     */
    public static final class FakeRobot implements AutoCloseable {
        public final HttpServer server;
        public final List<JSONObject> calls = new CopyOnWriteArrayList<>();

        public FakeRobot(Function<JSONObject, Map<String, Object>> answer) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/robot", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    JSONObject req = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    byte[] refused = signatureOk(req) ? null : "{\"status\":0,\"msg\":\"salt error\"}".getBytes(StandardCharsets.UTF_8);
                    if (refused != null) {
                        exchange.sendResponseHeaders(200, refused.length);
                        exchange.getResponseBody().write(refused);
                        return;
                    }
                    req.put("action", AESCoder.decrypt(req.getString("action"), salt));
                    req.put("pluginId", AESCoder.decrypt(req.getString("pluginId"), salt));
                    calls.add(req);
                    byte[] body = JSON.toJSONString(answer.apply(req)).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** the robot's check (ServletBase.checkSalt): md5 over the sorted key+value pairs plus the salt, time within 300 s */
    static boolean signatureOk(JSONObject req) {
        List<String> keys = new java.util.ArrayList<>(req.keySet());
        keys.remove("md5");
        keys.sort(String::compareTo);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(req.get(key));
        }
        sb.append(salt);
        long time = Long.parseLong(req.getString("time"));
        return Math.abs(System.currentTimeMillis() / 1000 - time) <= 300
                && req.getString("md5").equalsIgnoreCase(new weaver.monitor.util.MD5().getMD5ofStr(sb.toString()));
    }

    /** points the agent at 127.0.0.1 to the fake robot's port */
    /** the robot program on this machine, with the monitor's salt, as the agent of 127.0.0.1 */
    public static RobotApplication startRobot(JdbcTemplate jdbc) throws Exception {
        if (System.getProperty("weaver.monitor.robot.home") == null) {
            Path robotHome = Files.createTempDirectory("robot-home");
            Files.write(robotHome.resolve("robot.properties"), ("weaver.monitor.robot.salt=" + salt + "\nweaver.monitor.robot.port=0\n")
                    .getBytes(StandardCharsets.UTF_8));
            System.setProperty("weaver.monitor.robot.home", robotHome.toString());
        }
        RobotApplication robot = new RobotApplication();
        robot.start();
        useAgentPort(jdbc, robot.getPort());
        return robot;
    }

    public static void useAgentPort(JdbcTemplate jdbc, int port) {
        jdbc.update("delete from monitoragent where ip = '127.0.0.1'");
        jdbc.update("insert into monitoragent (ip, port) values ('127.0.0.1', ?)", String.valueOf(port));
    }

    public static String decrypt(String value) throws Exception {
        return AESCoder.decrypt(value, salt);
    }
}
