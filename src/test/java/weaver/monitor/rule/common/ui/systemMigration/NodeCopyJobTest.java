package weaver.monitor.rule.common.ui.systemMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.RobotApplication;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.control.ResourceCenterControl;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.util.PropUtil;

/**
 * Node copy (add nodes of a Tomcat service) through the resource centre's rc_migration* operations. The monitor's own
 * machine (the id the migration code treats as master, 127.0.0.9, reached by file) holds the source service; a robot
 * started as its main starts it, on 127.0.0.1, stands for the target node.
 */
@ExtendWith(MonitorTestContext.class)
class NodeCopyJobTest {

    private static final String MASTER_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";
    private static final String SERVER = "weaver-secondev";
    private static final int SOURCE_PORT = 18601;

    private static RobotApplication robot;
    private static JdbcTemplate jdbc;
    private static Path dir;
    private static List<String> disabledMachines = new ArrayList<>();
    private static String taskId;
    /** the rig's machine on 127.0.0.1, where the robot runs */
    private static String nodeId;

    @BeforeAll
    static void start() throws Exception {
        jdbc = CommonTestRig.start();
        dir = Files.createTempDirectory("hc-nodecopy");
        robot = CommonTestRig.startRobot(jdbc);
        nodeId = MachineInfoManager.getInstance().getMachineIdByIp("127.0.0.1");
        // only the two machines of this test are enabled while it runs (the robot check pings every enabled machine)
        disabledMachines = jdbc.queryForList("select id from machine_info where enable = '1' and id not in (?, ?)", String.class,
                MASTER_ID, nodeId);
        jdbc.update("update machine_info set enable = '0' where enable = '1' and id not in (?, ?)", MASTER_ID, nodeId);
        jdbc.update("update machine_info set enable = '1' where id = ?", nodeId);
        jdbc.update("delete from machine_info where id = ?", MASTER_ID);
        jdbc.update("insert into machine_info (id, ip, machine_name, monitor_dir, enable) values (?, '127.0.0.9', 'hc-master', ?, '1')",
                MASTER_ID, dir.resolve("monitor").toString());
        SystemSetting.setProperty("setting-ip", "127.0.0.9");
        MachineInfoManager.getInstance().resetLocalCache();

        // the source Tomcat service on the master, with its JDK, and the nginx in front of it
        Path jdk = Files.createDirectories(dir.resolve("jdk"));
        Files.write(jdk.resolve("release"), "JAVA_VERSION=\"17.0.9\"\n".getBytes(StandardCharsets.UTF_8));
        Path src = Files.createDirectories(dir.resolve("src").resolve(SERVER));
        Files.createDirectories(src.resolve("bin"));
        Files.createDirectories(src.resolve("conf"));
        Files.createDirectories(src.resolve("logs"));
        Files.write(src.resolve("logs").resolve("catalina.out"), "old log".getBytes(StandardCharsets.UTF_8));
        Files.write(src.resolve("bin").resolve("catalina.sh"), ("export JAVA_HOME=" + jdk + "\n"
                + "JAVA_OPTS=\"-Dserver.port=" + SOURCE_PORT + " -Ddubbo.protocol.host=127.0.0.9 -Dweaver.home=" + src + "/work\"\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(src.resolve("bin").resolve("startup.sh"), ("cd " + src + "/bin && ./catalina.sh start\n").getBytes(StandardCharsets.UTF_8));
        Files.write(src.resolve("conf").resolve("server.xml"), ("<Server port=\"-1\"><Connector port=\"" + SOURCE_PORT + "\"/></Server>\n")
                .getBytes(StandardCharsets.UTF_8));
        Path nginx = Files.createDirectories(dir.resolve("nginx").resolve("conf.d"));
        Files.write(nginx.resolve("e10.conf"), ("upstream secondev {\n    server 127.0.0.9:" + SOURCE_PORT + ";\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        jdbc.update("delete from server_machine where id like 'hc-%'");
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, server_port, install_path, status, enable, deleted)"
                + " values ('hc-src', ?, ?, 'E10_MICRO', ?, ?, 4, 1, 0)", MASTER_ID, SERVER, String.valueOf(SOURCE_PORT), src.toString());
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, server_port, install_path, status, enable, deleted)"
                + " values ('hc-nginx', ?, 'nginx', 'nginx', '80', ?, 4, 1, 0)", MASTER_ID, dir.resolve("nginx").toString());
        Files.createDirectories(Path.of(InstallConstant.INSTALL_CONFIG_PATH).getParent());
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir", jdk.toString());
    }

    @AfterAll
    static void stop() {
        if (robot != null) {
            robot.stop();
        }
        jdbc.update("delete from machine_info where id = ?", MASTER_ID);
        jdbc.update("delete from server_machine where id like 'hc-%'");
        for (String id : disabledMachines) {
            jdbc.update("update machine_info set enable = '1' where id = ?", id);
        }
        SystemSetting.setProperty("setting-ip", "127.0.0.1");
        MachineInfoManager.getInstance().resetLocalCache();
    }

    /** each test starts a new node-copy task up to the source choice (rc_migrationCreateTask, _getAllServices, _NodeNext) */
    @BeforeEach
    void createTask() {
        new NodeCopyMigrtaionService().cleanTask();
        JSONObject created = op("rc_migrationCreateTask.json", new HashMap<>());
        assertEquals(1, created.getIntValue("status"), created.toJSONString());
        taskId = created.getString("data");
        JSONObject services = op("rc_migrationgetAllServices.json", body("taskId", taskId));
        assertEquals(Collections.singletonList("127.0.0.9"), services.getJSONObject("data").getJSONArray(SERVER), services.toJSONString());
        JSONObject next = op("rc_migrationNodeNext.json", body("taskId", taskId, "migrationMsg", body(SERVER, "127.0.0.9")));
        assertEquals(1, next.getIntValue("status"), next.toJSONString());
    }

    @AfterEach
    void clear() {
        new NodeCopyMigrtaionService().cleanTask();
        jdbc.update("delete from server_machine where task_id = ? or (machine_id = ? and server_name = ?)", taskId, nodeId, SERVER);
    }

    /** the whole job: distribute, change the port on the page, set the path, check, copy; the robot unpacks and rewrites the copy */
    @Test
    void copiesTheServiceToTheRobotNode() throws Exception {
        JSONObject before = op("rc_migration_bind_machine_list.json", body("taskId", taskId));
        JSONObject source = before.getJSONArray("data").getJSONObject(0).getJSONArray("machineList").getJSONObject(0);
        assertEquals(String.valueOf(SOURCE_PORT), source.getString("serverPort"), before.toJSONString());
        JSONObject distributed = distribute(nodeId);
        assertEquals(1, distributed.getIntValue("status"), distributed.toJSONString());
        JSONObject row = distributed.getJSONArray("data").getJSONObject(0);
        assertEquals("127.0.0.1", row.getString("ip"));
        JSONObject saved = op("rc_migration_autoDistribute_next.json", body("taskId", taskId,
                "serverList", Collections.singletonList(body("serverName", SERVER, "ip", "127.0.0.1", "serverPort", "18655"))));
        assertEquals(1, saved.getIntValue("status"), saved.toJSONString());
        Path target = dir.resolve("target");
        assertEquals(1, op("rc_migration_saveInstallPath.json", body("taskId", taskId, "installPath", target.toString())).getIntValue("status"));
        JSONObject env = op("rc_migration_envCheck.json", body("taskId", taskId, "targetPage", "hc-page"));
        assertEquals(1, env.getIntValue("status"), env.toJSONString());

        JSONObject started = op("rc_migration_start.json", body("taskId", taskId, "targetPage", "hc-page"));

        assertEquals(1, started.getIntValue("status"), started.toJSONString());
        Path copy = target.resolve(SERVER);
        String catalina = new String(Files.readAllBytes(copy.resolve("bin").resolve("catalina.sh")), StandardCharsets.UTF_8);
        assertTrue(catalina.contains("-Dserver.port=18655 "), catalina);
        assertTrue(catalina.contains("-Dweaver.home=" + copy + "/work"), catalina);
        assertTrue(new String(Files.readAllBytes(copy.resolve("conf").resolve("server.xml")), StandardCharsets.UTF_8).contains("\"18655\""));
        assertFalse(Files.exists(copy.resolve("logs").resolve("catalina.out")), "logs are not copied");
        Map<String, Object> record = jdbc.queryForMap("select status, server_port, install_path, enable from server_machine where id = ?",
                row.getString("id"));
        assertEquals(4, ((Number) record.get("status")).intValue());
        assertEquals("18655", record.get("server_port"));
        assertEquals(target + "/" + SERVER, record.get("install_path"));
        String conf = new String(Files.readAllBytes(dir.resolve("nginx").resolve("conf.d").resolve("e10.conf")), StandardCharsets.UTF_8);
        assertTrue(conf.contains("server 127.0.0.9:" + SOURCE_PORT + ";\nserver 127.0.0.1:18655;\n"), conf);
        try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("nginx").resolve("conf.d"))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("e10.conf_bak")), "nginx conf backed up");
        }
        // the new node is one of the monitor's services: listed under its machine, started by its robot
        assertTrue(listed(row.getString("id"), "127.0.0.1"));
        assertTrue(op("rc_startApp.json", body("serverId", row.getString("id"))).getBooleanValue(row.getString("id")));
    }

    /** rc_list lists the service id among the services of the machine with that ip */
    static boolean listed(String serverId, String ip) {
        JSONArray machines = JSON.parseObject(JSON.toJSONString(new ResourceCenterControl().doPost("rc_list.json", null, null,
                body("keyword", ip)))).getJSONArray("data");
        return machines.stream().map(m -> (JSONObject) m).filter(m -> ip.equals(m.getString("ip")))
                .flatMap(m -> m.getJSONArray("servers").stream()).anyMatch(s -> serverId.equals(((JSONObject) s).getString("id")));
    }

    /** distribution: the service's own machine is never a target, a taken port moves to the next free one, a new choice replaces the old */
    @Test
    void distributionSkipsTheSourceMachineAndTakesTheNextFreePort() throws Exception {
        JSONObject onSource = distribute(MASTER_ID);
        assertEquals(0, onSource.getIntValue("status"), onSource.toJSONString());

        assertEquals(0, jdbc.queryForObject("select count(*) from server_machine where task_id = ?", Integer.class, taskId));

        try (ServerSocket taken = new ServerSocket(SOURCE_PORT, 1, InetAddress.getByName("0.0.0.0"))) {
            JSONObject moved = distribute(nodeId);
            assertEquals(1, moved.getIntValue("status"), moved.toJSONString());
            assertEquals(String.valueOf(SOURCE_PORT + 1), moved.getJSONArray("data").getJSONObject(0).getString("serverPort"));
        }
        // distributing again replaces the task's earlier choice
        JSONObject again = distribute(nodeId);
        JSONArray rows = again.getJSONArray("data");
        assertEquals(1, rows.size());
        assertEquals(String.valueOf(SOURCE_PORT), rows.getJSONObject(0).getString("serverPort"));
        assertEquals(1, jdbc.queryForObject("select count(*) from server_machine where task_id = ? and deleted = 0", Integer.class, taskId));
    }

    /** env check and manual port change: a source without export JAVA_HOME stops the job; a taken port is refused */
    @Test
    void envCheckAndPortChangeRefuseWhatTheNodeCannotTake() throws Exception {
        JSONObject row = distribute(nodeId).getJSONArray("data").getJSONObject(0);
        op("rc_migration_saveInstallPath.json", body("taskId", taskId, "installPath", dir.resolve("target-env").toString()));
        Path catalina = dir.resolve("src").resolve(SERVER).resolve("bin").resolve("catalina.sh");
        byte[] original = Files.readAllBytes(catalina);
        try {
            Files.write(catalina, "JAVA_OPTS=\"-Dserver.port=18601\"\n".getBytes(StandardCharsets.UTF_8));
            JSONObject env = op("rc_migration_envCheck.json", body("taskId", taskId, "targetPage", "hc-page"));
            assertEquals(0, env.getIntValue("status"), env.toJSONString());
            assertTrue(env.getString("data").contains("未配置export JAVA_HOME"), env.toJSONString());
        } finally {
            Files.write(catalina, original);
        }

        NodeCopyMigrtaionService service = new NodeCopyMigrtaionService();
        try (ServerSocket taken = new ServerSocket(18677, 1, InetAddress.getByName("0.0.0.0"))) {
            assertFalse(service.modifyPort(row.getString("id"), "18677", taskId));
        }
        assertTrue(service.modifyPort(row.getString("id"), "18678", taskId));
        assertEquals("18678", jdbc.queryForObject("select server_port from server_machine where id = ?", String.class, row.getString("id")));
    }

    /** a task created ten minutes ago still runs: the next create is refused and leaves it be */
    @Test
    void aRunningTaskOutlivesTheNextCreate() throws Exception {
        java.lang.reflect.Field created = NodeCopyMigrtaionService.class.getDeclaredField("queryTime");
        created.setAccessible(true);
        created.set(null, System.currentTimeMillis() - 10 * 60 * 1000L);
        assertEquals(0, op("rc_migrationCreateTask.json", new HashMap<>()).getIntValue("status"));
        assertEquals(1, op("rc_migrationgetAllServices.json", body("taskId", taskId)).getIntValue("status"));
    }

    private static JSONObject distribute(String machineId) {
        return op("rc_migration_distributeMachine.json", body("taskId", taskId, "machineIds", Collections.singletonList(machineId),
                "serverList", Collections.singletonList(body("serverName", SERVER, "count", "1"))));
    }

    private static JSONObject op(String operation, Map<String, Object> body) {
        Object result = new ResourceCenterControl().doPost(operation, null, null, body);
        if (result instanceof weaver.monitor.model.HttpResponse) {
            result = ((weaver.monitor.model.HttpResponse) result).getData();
        }
        return (JSONObject) JSON.toJSON(result);
    }

    private static Map<String, Object> body(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }
}
