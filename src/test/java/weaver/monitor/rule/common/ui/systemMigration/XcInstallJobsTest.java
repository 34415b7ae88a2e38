package weaver.monitor.rule.common.ui.systemMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.RobotApplication;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.control.ResourceCenterControl;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.NodeCopyNextEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeCopyMigrtaionService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.MigrationInstallResult;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;

/**
 * XC install (MigrationInstallService) on a non-Tomcat monitor, with the robot program on this
 * machine as the managed host, so commands and transfers really run, in temp folders. The middleware installer (install.sh of the
 * middleware packet) is a stand-in the test writes.
 */
@ExtendWith(MonitorTestContext.class)
class XcInstallJobsTest {
    private static final String TASK = "hd-task";

    /** stand-in for the middleware's installer: makes the domain of service $1 under install_path */
    private static final String INSTALL_SH = "#!/bin/sh\n"
            + "root=$(grep '^install_path=' install.properties | cut -d= -f2- | sed 's/\\\\:/:/g')\n"
            + "d=\"$root/middleware/domains/$1\"\n"
            + "mkdir -p \"$d/bin\" \"$d/conf\" \"$d/script\" && cp \"$1.war\" \"$d/\" || { echo '{\"status\":\"false\"}'; exit 1; }\n"
            + "echo '-Xms512m -Xmx512m' > \"$d/bin/external.vmoptions\"\n"
            + "echo '<http-listener name=\"http\" port=\"8080\"/>' > \"$d/conf/tongweb.xml\"\n"
            + "printf '#!/bin/sh\\ntouch started\\n' > \"$d/script/start.sh\" && chmod +x \"$d/script/start.sh\"\n"
            + "echo '{\"status\":\"true\"}'\n";

    private static RobotApplication robot;
    private static JdbcTemplate jdbc;
    private static String master;
    private static Path dir;
    private static Path platform;
    private static byte[] platformBefore;

    @BeforeAll
    static void start() throws Exception {
        jdbc = CommonTestRig.start();
        master = CommonTestRig.masterId(jdbc);
        dir = Files.createTempDirectory("hd-xc");
        // this machine as the managed host: the robot program, with the monitor's salt
        robot = CommonTestRig.startRobot(jdbc);
        jdbc.update("update machine_info set monitor_dir = ? where id = ?", dir.resolve("node-monitor").toString(), master);
        MachineInfoManager.getInstance().resetLocalCache();
        // the monitor runs on a non-Tomcat middleware, and so do the services
        platform = Path.of(RuntimeUtil.getMonitorAppConf(), "platform.properties");
        Files.createDirectories(platform.getParent());
        platformBefore = Files.exists(platform) ? Files.readAllBytes(platform) : null;
        Files.write(platform, "monitor.mid.type=tongweb\nservices.mid.type=tongweb\nxc=1\n".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        if (robot != null) {
            robot.stop();
        }
        if (platformBefore == null) {
            Files.deleteIfExists(platform);
        } else {
            Files.write(platform, platformBefore);
        }
    }

    @AfterEach
    void cleanUp() {
        jdbc.update("delete from server_machine where id like 'hd-%'");
        jdbc.update("delete from server_machine where id like 'hd-%'");
    }

    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void serverMachine(String id, String serverName, String port, int status, String installPath) {
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, server_port, install_path, status, enable, deleted, task_id) "
                + "values (?, ?, ?, 'E10_MICRO', ?, ?, ?, 1, 0, ?)", id, master, serverName, port, installPath, status, TASK);
    }

    /**
     * rc_migration_start outside Tomcat: the service is pulled from its node, built into a war,
     * installed by the middleware installer, memory/port/version set, the row saved and the node started.
     */
    @Test
    void nodeCopyOnXcInstallsTheNewNodeThroughTheMiddleware() throws Exception {
        Path source = dir.resolve("e10/e10-server0/weaver-demo");
        write(source.resolve("webapps/ROOT/index.html"), "demo");
        write(source.resolve("version/version.txt"), "10.0.1");
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, server_port, install_path, status, enable) "
                + "values ('hd-src', ?, 'weaver-demo', 'E10_MICRO', '9100', ?, 4, 1)", master, source.toString());
        serverMachine("hd-new", "weaver-demo", "9201", 0, null);
        write(Path.of(InstallConstant.XC_TOOLS_XC, "tongweb", "install.sh"), INSTALL_SH);

        NodeCopyNextEntity next = new NodeCopyNextEntity();
        next.setIp("127.0.0.1");
        next.setServerName("weaver-demo");
        next.setTaskId(TASK);
        NodeCopyMigrtaionService.copyNextList = new ArrayList<>(List.of(next));
        ServerMachine target = new ServerMachine();
        target.setId("hd-new");
        target.setServerName("weaver-demo");
        target.setMachineId(master);
        target.setServerPort("9201");
        MigationAutoDistributeEntiry distribute = new MigationAutoDistributeEntiry();
        distribute.setTaskId(TASK);
        distribute.setServerMachineList(new ArrayList<>(List.of(target)));
        NodeCopyMigrtaionService.distributeEntiryMap.put(TASK, distribute);

        Map<String, Object> body = new HashMap<>();
        body.put("taskId", TASK);
        body.put("targetPage", "hd-page");
        Object response = new ResourceCenterControl().doPost("rc_migration_start.json", null, null, body);

        JSONObject json = JSON.parseObject(JSON.toJSONString(response));
        assertEquals("迁移动作完成", json.getJSONObject("data").getString("data"), json.toJSONString());
        Path domain = dir.resolve("e10/e10-server0/middleware/domains/weaver-demo");
        Map<String, Object> row = jdbc.queryForMap("select status, install_path from server_machine where id = 'hd-new'");
        assertEquals(4, ((Number) row.get("status")).intValue());
        assertEquals(domain.toString(), row.get("install_path"));
        assertTrue(Files.isRegularFile(domain.resolve("weaver-demo.war")), "the war built from the pulled webapps was installed");
        assertEquals("-Xms2048m -Xmx2048m", read(domain.resolve("bin/external.vmoptions")).trim());
        assertTrue(read(domain.resolve("conf/tongweb.xml")).contains("port=\"9201\""));
        assertEquals("10.0.1", read(domain.resolve("version/version.txt")));
        long until = System.currentTimeMillis() + 5000;
        while (!Files.exists(domain.resolve("script/started")) && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(domain.resolve("script/started")), "the new node was started");

        // the installed node is one of the monitor's services: listed under its machine, started again by its robot
        assertTrue(NodeCopyJobTest.listed("hd-new", "127.0.0.1"));
        Files.delete(domain.resolve("script/started"));
        body.put("serverId", "hd-new");
        Object started = new ResourceCenterControl().doPost("rc_startApp.json", null, null, body);
        assertTrue(JSON.parseObject(JSON.toJSONString(started)).getJSONObject("data").getBooleanValue("hd-new"));
        assertTrue(Files.exists(domain.resolve("script/started")), "started by the robot from the node's folder");
    }

    private static MigrationDistributeEntity plan(String serverName, String port, String lastInstallPath) {
        MigrationDistributeEntity e = new MigrationDistributeEntity();
        e.setIp("127.0.0.1");
        e.setMachineId(master);
        e.setServerName(serverName);
        e.setPort(port);
        e.setInstallPath(dir.resolve("new").toString());
        e.setLastInstallPath(lastInstallPath);
        e.setLastXmx("2048");
        return e;
    }

    /**
     * install(taskId) resumes from the saved plan and progress files: the first plan stays, installed
     * rows drop out (leveldb is kept), a stage saved as done is not redone, and a service whose four
     * stages are all done is skipped without any remote work.
     */
    @Test
    void installResumesFromThePlanAndProgressFiles() throws Exception {
        String uuid = "hd-uuid";
        write(Path.of(ZipFolderService.MIGRATION_DIR, "uuidFile.txt"), uuid);
        Files.createDirectories(Path.of(ZipFolderService.MIGRATION_DIR, uuid));
        Path planFile = Path.of(ZipFolderService.MIGRATION_DIR, uuid, "installPlanList.info");
        Path progressFile = Path.of(ZipFolderService.MIGRATION_DIR, uuid, "migrationInstall.info");
        Files.deleteIfExists(planFile);
        Files.deleteIfExists(progressFile);
        serverMachine("hd-a", "weaver-a", "9301", 0, null);
        serverMachine("hd-b", "weaver-b", "9302", 4, "/x/weaver-b");
        serverMachine("hd-l", "weaver-im-leveldb", "9303", 4, "/x/leveldb");

        MigrationInstallService service = new MigrationInstallService();
        List<MigrationDistributeEntity> first = List.of(plan("weaver-a", "9301", "/old/e10-server0/weaver-a"),
                plan("weaver-b", "9302", "/old/e10-server0/weaver-b"), plan("weaver-im-leveldb", "9303", "/old/weaver-im-leveldb-install"));
        service.saveInstallPlan(JSON.toJSONString(first), uuid);
        service.saveInstallPlan(JSON.toJSONString(List.of(plan("weaver-other", "1", "/old/other"))), uuid);
        assertFalse(read(planFile).contains("weaver-other"), "a saved plan is never replaced");

        List<MigrationDistributeEntity> left = service.getInstallPlan(TASK, uuid);
        assertEquals(List.of("weaver-a", "weaver-im-leveldb"), left.stream().map(MigrationDistributeEntity::getServerName).toList());

        MigrationInstallResult progress = service.getMigrationInstallResult("127.0.0.1", "weaver-a");
        assertFalse(progress.getSendResult());
        progress.setSendResult(true);
        service.saveInstallResult(progress);
        MigrationInstallResult again = new MigrationInstallService().getMigrationInstallResult("127.0.0.1", "weaver-a");
        assertTrue(again.getSendResult());
        assertFalse(again.getInstallResult(), "later stages are still to do");

        for (String name : List.of("weaver-a", "weaver-im-leveldb-install")) {
            MigrationInstallResult done = service.getMigrationInstallResult("127.0.0.1", name);
            done.setSendResult(true);
            done.setInstallResult(true);
            done.setOtherResult(true);
            done.setSaveDataResult(true);
            service.saveInstallResult(done);
        }
        String before = read(progressFile);
        assertTrue(service.install(TASK), "every planned service is already done");
        assertEquals(before, read(progressFile), "nothing was redone");
    }

    /**
     * switchMiddleware's gate, marker and resume files, and clearSwitchFile reopening the gate.
     */
    @Test
    void switchMiddlewareFollowsItsGateMarkerAndResumeFiles() throws Exception {
        Path exchange = Path.of(EnvCheck.emonitorRootPath, "exchange");
        MigrationInstallService service = new MigrationInstallService();
        assertEquals("当前为切换中间件功能，未与总部沟通，请勿自行处理！", service.switchMiddleware());

        write(exchange.resolve("start"), "");
        Path root = dir.resolve("switch/e10-server0");
        serverMachine("hd-s", "weaver-s", "9401", 4, root.resolve("weaver-s").toString());
        Files.createDirectories(dir.resolve("switch/e10-server0_bak_for_exchange_middleware"));
        assertEquals("已经切换过的环境，不允许多次切换", service.switchMiddleware());

        write(exchange.resolve("export.status"), "true");
        String resumed = service.switchMiddleware();
        assertTrue(resumed.startsWith("信创安装包不完整"), "an exported switch resumes past the backup check: " + resumed);

        write(exchange.resolve("final"), "2026-01-02 03:04:05");
        assertEquals("切换已经结束2026-01-02 03:04:05无需重复请求", service.switchMiddleware());

        assertEquals("清理成功", service.clearSwitchFile());
        assertFalse(Files.exists(exchange));
        assertEquals("当前为切换中间件功能，未与总部沟通，请勿自行处理！", service.switchMiddleware());
    }
}
