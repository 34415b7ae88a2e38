package weaver.monitor.rule.common.ui;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.CommonTestRig.FakeRobot;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.control.ResourceCenterControl;
import weaver.monitor.rule.common.ui.systemMigration.entity.NodeCopyNextEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;

/**
 * R4 through ResourceCenterControl.doPost: micro-service migration (rc_migrationMicroServer, port
 * change and task close outside Tomcat), the service node list, batch memory config, and the
 * node-migration task flag of the _new operations.
 */
class MicroServiceMigrationTest {
    private static final String TASK = "hb-task";
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
        jdbc = CommonTestRig.start();
    }

    @AfterEach
    void cleanUp() throws Exception {
        jdbc.update("delete from server_machine where task_id = ?", TASK);
        jdbc.update("delete from server_machine where id like 'hbm-%'");
        jdbc.update("delete from server_config where id like 'hbm-%'");
        Files.deleteIfExists(platformFile());
        Files.deleteIfExists(Path.of(ZipFolderService.MIGRATION_DIR, "uuidFile.txt"));
    }

    private static Path platformFile() {
        return Path.of(RuntimeUtil.getMonitorAppConf(), "platform.properties");
    }

    /** the monitor runs on a non-Tomcat (XC) middleware */
    private static void xcPlatform() throws Exception {
        Files.createDirectories(platformFile().getParent());
        Files.write(platformFile(), "monitor.mid.type=tongweb\nxc=1\n".getBytes(StandardCharsets.UTF_8));
    }

    private static Object post(String operation, Map<String, Object> body) {
        return new ResourceCenterControl().doPost(operation, Requests.request(new HashMap<>()), null, new HashMap<>(body));
    }

    private static JSONObject json(Object response) {
        return JSON.parseObject(JSON.toJSONString(response));
    }

    private static void taskRow(String id, int status, String port) {
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, server_port, status, enable, deleted, task_id) "
                + "values (?, ?, 'weaver-demo', 'E10_MICRO', ?, ?, 1, 0, ?)", id, UiTestRig.MASTER_ID, port, status, TASK);
    }

    private static void server(String id, String installPath) {
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, status, enable) "
                + "values (?, ?, 'weaver-demo', 'E10_MICRO', ?, '9100', 4, 1)", id, UiTestRig.MASTER_ID, installPath);
    }

    @Test
    void microServiceMigrationPersistsTheFirstPlanAndReportsTheFailedInstall() throws Exception {
        xcPlatform();
        String target = PlatformConfigHelper.migrationTarget;
        PlatformConfigHelper.migrationTarget = "tomcat";
        try {
            runMicroServiceMigration();
        } finally {
            PlatformConfigHelper.migrationTarget = target;
        }
    }

    private void runMicroServiceMigration() throws Exception {
        Map<String, Object> entity = new HashMap<>();
        entity.put("ip", "127.0.0.1");
        entity.put("machineId", UiTestRig.MASTER_ID);
        entity.put("serverName", "weaver-demo");
        entity.put("port", "9001");
        entity.put("installPath", UiTestRig.home().resolve("e10").toString());
        entity.put("lastInstallPath", "/srv/e10-server0/weaver-demo");
        entity.put("lastXmx", "2048");
        taskRow("hbm-r1", 0, "9001");

        JSONObject first = json(post("rc_migrationMicroServer.json", Map.of("taskId", TASK, "targetPage", "hb-page", "distributeEntities", List.of(entity))));
        assertEquals(0, first.getJSONObject("data").getIntValue("status"), first.toJSONString());
        String uuid = Files.readString(Path.of(ZipFolderService.MIGRATION_DIR, "uuidFile.txt")).trim();
        Path plan = Path.of(ZipFolderService.MIGRATION_DIR, uuid, "installPlanList.info");
        assertTrue(Files.readString(plan).contains("weaver-demo"));

        entity.put("serverName", "weaver-other");
        post("rc_migrationMicroServer.json", Map.of("taskId", TASK, "targetPage", "hb-page", "distributeEntities", List.of(entity)));
        assertEquals(uuid, Files.readString(Path.of(ZipFolderService.MIGRATION_DIR, "uuidFile.txt")).trim());
        assertFalse(Files.readString(plan).contains("weaver-other"), "a rerun resumes the saved plan");

        JSONObject bad = json(post("rc_migrationMicroServer.json", Map.of("taskId", TASK)));
        assertEquals("未传入正确入参", bad.getJSONObject("data").getString("msg"));
    }

    @Test
    void portChangeNeedsAFreePortAndClosingTheTaskDropsWhatIsNotInstalled() throws Exception {
        xcPlatform();
        taskRow("hbm-r1", 0, "9001");
        taskRow("hbm-r2", 4, "9002");
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Map<String, Object> body = Map.of("id", "hbm-r1", "serverPort", String.valueOf(taken.getLocalPort()), "taskId", TASK);
            assertEquals(false, json(post("rc_migrationModifyConfigByPage.json", body)).get("data"));
        }
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        assertEquals(true, json(post("rc_migrationModifyConfigByPage.json", Map.of("id", "hbm-r1", "serverPort", String.valueOf(free), "taskId", TASK))).get("data"));
        assertEquals(String.valueOf(free), jdbc.queryForObject("select server_port from server_machine where id = 'hbm-r1'", String.class));
        assertEquals(false, json(post("rc_migrationModifyConfigByPage.json", Map.of("id", "hbm-r1", "serverPort", "9010", "taskId", "other"))).get("data"));

        Files.createDirectories(Path.of(ZipFolderService.MIGRATION_DIR));
        Files.write(Path.of(ZipFolderService.MIGRATION_DIR, "uuidFile.txt"), "old-uuid".getBytes(StandardCharsets.UTF_8));
        assertEquals("服务复制关闭", json(post("rc_migration_clearTask.json", Map.of("taskId", TASK))).get("data"));
        assertEquals(1, jdbc.queryForObject("select deleted from server_machine where id = 'hbm-r1'", Integer.class));
        assertEquals(0, jdbc.queryForObject("select deleted from server_machine where id = 'hbm-r2'", Integer.class));
        assertFalse(new File(ZipFolderService.MIGRATION_DIR, "uuidFile.txt").exists());
    }

    @Test
    void serviceNodesAreListedWithTheirMachine() {
        server("hbm-s1", "/srv/weaver-demo");
        JSONArray nodes = json(post("getServerNode.json", Map.of())).getJSONArray("data");
        JSONObject node = nodes.stream().map(o -> (JSONObject) JSON.toJSON(o)).filter(o -> "hbm-s1".equals(o.getString("id"))).findFirst().orElseThrow();
        assertEquals("127.0.0.1", node.getString("ip"));
        assertEquals("weaver-demo", node.getString("serverName"));
    }

    @Test
    void batchMemoryConfigIsRecordedListedAndWrittenToTheService(@TempDir Path installPath) throws Exception {
        Path catalina = installPath.resolve("bin/catalina.sh");
        Files.createDirectories(catalina.getParent());
        Files.write(catalina, "#!/bin/sh\nJAVA_OPTS=\"$JAVA_OPTS -Xms2048m -Xmx4096m\"\n".getBytes(StandardCharsets.UTF_8));
        server("hbm-s1", installPath.toString());
        // this machine's robot: execSystemCommand runs the command here, as the robot does
        try (FakeRobot robot = new FakeRobot(req -> {
            try {
                Process p = new ProcessBuilder("bash", "-c", CommonTestRig.decrypt(req.getString("command"))).redirectErrorStream(true).start();
                List<String> out = List.of(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
                return Map.of("status", p.waitFor() == 0 ? 1 : 0, "data", out);
            } catch (Exception e) {
                return Map.of("status", 0, "msg", e.toString());
            }
        })) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            batchConfig(catalina);
        } finally {
            jdbc.update("delete from monitoragent where ip = '127.0.0.1'");
        }
    }

    private void batchConfig(Path catalina) throws Exception {
        JSONObject added = json(post("batchConfigAdd.json", Map.of("serverIds", List.of("hbm-s1", "hbm-none"), "xms", "1024m", "xmx", "3072m"))).getJSONObject("data");
        assertEquals(1, added.getIntValue("count"));
        assertTrue(added.getString("msg").contains("hbm-none"), added.toJSONString());
        JSONObject listed = findConfig();
        assertEquals("3072m", listed.getString("xmx"));

        Map<String, Object> item = Map.of("id", "hbm-s1", "xms", "512m", "xmx", "1024m");
        JSONObject saved = json(post("batchConfigSave.json", Map.of("configs", List.of(item)))).getJSONObject("data");
        assertEquals(1, saved.getIntValue("status"), saved.toJSONString());
        String script = Files.readString(catalina);
        assertTrue(script.contains("-Xms512m") && script.contains("-Xmx1024m"), script);
        assertEquals("512m", findConfig().getString("xms"));
    }

    private static JSONObject findConfig() {
        JSONArray list = json(post("batchConfigList.json", Map.of())).getJSONArray("data");
        return list.stream().map(o -> (JSONObject) JSON.toJSON(o)).filter(o -> "hbm-s1".equals(o.getString("id"))).findFirst().orElseThrow();
    }

    @Test
    void nodeMigrationTaskIsTrackedApartFromNodeCopy() {
        JSONObject created = (JSONObject) post("rc_migrationCreateTask_new.json", Map.of());
        try {
            assertEquals(1, created.getIntValue("status"), created.toJSONString());
            assertTrue(NodeMigrationService.copyFlag);
            assertFalse(NodeCopyMigrtaionService.copyFlag);
            JSONObject again = (JSONObject) post("rc_migrationCreateTask.json", Map.of());
            assertEquals(0, again.getIntValue("status"), "no node copy while a node migration runs");
        } finally {
            assertEquals("节点迁移任务关闭", ((JSONObject) post("rc_migration_clearTask_new.json", Map.of())).get("data"));
        }
        assertFalse(NodeMigrationService.copyFlag);
    }

    @Test
    void nodeMigrationStartOnXcGoesThroughMigrateNodeAndRollsBackOnFailure() throws Exception {
        xcPlatform();
        server("hbm-s1", "/srv/weaver-demo");
        taskRow("hbm-r1", 0, "9001");
        ServerMachine target = new ServerMachine();
        target.setId("hbm-r1");
        target.setServerName("weaver-demo");
        target.setMachineId(UiTestRig.MASTER_ID);
        target.setServerPort("9001");
        MigationAutoDistributeEntiry plan = new MigationAutoDistributeEntiry();
        plan.setTaskId(TASK);
        plan.setServerMachineList(new ArrayList<>(List.of(target)));
        NodeCopyNextEntity source = new NodeCopyNextEntity();
        source.setIp("127.0.0.1");
        source.setServerName("weaver-demo");
        source.setTaskId(TASK);
        NodeCopyMigrtaionService.distributeEntiryMap.put(TASK, plan);
        NodeCopyMigrtaionService.copyNextList = new ArrayList<>(List.of(source));
        NodeMigrationService.copyFlag = true;

        ch.qos.logback.classic.Logger uiLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("uiOperation");
        Level level = uiLog.getLevel();
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        uiLog.addAppender(log);
        uiLog.setLevel(Level.INFO);
        JSONObject res;
        try {
            res = json(post("rc_migration_start_new.json", Map.of("taskId", TASK, "targetPage", "hb-page")));
        } finally {
            uiLog.detachAppender(log);
            uiLog.setLevel(level);
        }
        assertEquals("自动迁移失败", res.getJSONObject("data").getString("data"), res.toJSONString());
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("新版迁移节点标识")), "installed as a node migration");
        assertEquals(1, jdbc.queryForObject("select deleted from server_machine where id = 'hbm-r1'", Integer.class), "the new node's record is rolled back");
        assertFalse(NodeMigrationService.copyFlag);
        assertFalse(NodeCopyMigrtaionService.distributeEntiryMap.containsKey(TASK));
    }
}
