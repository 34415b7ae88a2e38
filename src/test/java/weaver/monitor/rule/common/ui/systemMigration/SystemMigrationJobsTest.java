package weaver.monitor.rule.common.ui.systemMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.RobotApplication;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationUpgradeCheckDBMsg;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.NodeE10StandAloneService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;

/**
 * Standalone-host configuration against a robot started as its main starts it (this machine stands
 * for the E10 node), and the file rules node copy rests on.
 */
@ExtendWith(MonitorTestContext.class)
class SystemMigrationJobsTest {

    /** the machine id the migration code treats as the monitor's own machine */
    private static final String MASTER_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    private static RobotApplication robot;
    private static JdbcTemplate jdbc;
    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        jdbc = CommonTestRig.start();
        dir = Files.createTempDirectory("h9-migration");
        robot = CommonTestRig.startRobot(jdbc);
        jdbc.update("delete from machine_info where id = ?", MASTER_ID);
        // the monitor's own machine, reached by file, never by network
        jdbc.update("insert into machine_info (id, ip, machine_name, enable) values (?, '127.0.0.9', 'h9-local', '0')", MASTER_ID);
    }

    @AfterAll
    static void stop() {
        if (robot != null) {
            robot.stop();
        }
        jdbc.update("delete from machine_info where id = ?", MASTER_ID);
        jdbc.update("delete from server_machine where id like 'h9-%'");
    }

    private static Path catalina(String name, String remote) throws Exception {
        Path bin = dir.resolve(name).resolve("bin");
        Files.createDirectories(bin);
        Path file = bin.resolve("catalina.sh");
        Files.write(file, ("#!/bin/sh\nJAVA_OPTS=\"-Xmx1g " + remote + " -Dfile.encoding=UTF-8\"\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void server(String id, String machineId, String name, String port, Path installPath) {
        jdbc.update("delete from server_machine where id = ?", id);
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, status, enable) values (?, ?, ?, 'E10', ?, ?, 4, 1)",
                id, machineId, name, installPath.toString(), port);
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /** E10 on the robot's node gets the secondev URLs through fixCatalinaShRemoteConfig; the local secondev gets E10's by file */
    @Test
    void standaloneConfigGoesToRobotNodeAndLocalFile() throws Exception {
        Path e10 = catalina("e10", "-Dweaver.framework.remote.address=http://old:1");
        Path sec = catalina("secondev", "-Dweaver.framework.remote.address=http://old:2");
        server("h9-e10", CommonTestRig.masterId(jdbc), "E10", "8080", e10.getParent().getParent());
        server("h9-sec", MASTER_ID, "weaver-secondev-service", "8090", sec.getParent().getParent());
        try {
            assertEquals("success", NodeE10StandAloneService.modifyStandAloneConfig());
            assertTrue(read(sec).contains("-Dweaver.framework.remote.address=http://127.0.0.1:8080 "), read(sec));
            assertTrue(read(e10).contains("-Dweaver.framework.remote.address=http://127.0.0.9:8090 "), read(e10));
            assertTrue(read(e10).contains("-Dfile.encoding=UTF-8"));
        } finally {
            jdbc.update("delete from server_machine where id in ('h9-e10', 'h9-sec')");
        }
    }

    /** the robot answers 1 when it could not set the parameter (inverted code): the run stops with that node named */
    @Test
    void robotFailureOnE10NodeStopsTheRun() throws Exception {
        Path e10 = catalina("e10-bad", "-Dother=1");
        Path sec = catalina("secondev-2", "-Dweaver.framework.remote.address=http://old:2");
        server("h9-e10b", CommonTestRig.masterId(jdbc), "E10", "8080", e10.getParent().getParent());
        server("h9-sec2", MASTER_ID, "weaver-secondev-service", "8090", sec.getParent().getParent());
        try {
            String result = NodeE10StandAloneService.modifyStandAloneConfig();
            assertTrue(result.startsWith("处理127.0.0.1,节点的" + e10), result);
        } finally {
            jdbc.update("delete from server_machine where id in ('h9-e10b', 'h9-sec2')");
        }
    }

    /** catalina.sh edits used by standalone and node copy: remote address, JAVA_HOME, dubbo port, shutdown port, literal replace */
    @Test
    void configFileRewrites() throws Exception {
        MigrationE10Service service = new MigrationE10Service();
        Path noParam = catalina("plain", "-Dx=1");
        assertFalse(service.remoteConfigReplace(noParam.toString(), "http://a:1"), "a file without the parameter is reported");
        assertFalse(service.remoteConfigReplace(dir.resolve("missing/catalina.sh").toString(), "http://a:1"));

        assertTrue(service.exportJavaHomePath("/opt/jdk17", noParam.toString()));
        List<String> lines = Files.readAllLines(noParam);
        assertEquals("#!/bin/sh", lines.get(0));
        assertEquals("export JAVA_HOME=/opt/jdk17", lines.get(1));
        assertTrue(service.exportJavaHomePath("/opt/jdk8", noParam.toString()));
        assertEquals(1, Files.readAllLines(noParam).stream().filter(l -> l.startsWith("export JAVA_HOME=")).count());
        assertTrue(read(noParam).contains("export JAVA_HOME=/opt/jdk8"));

        Path dubbo = catalina("dubbo", "-Ddubbo.protocol.port=20880");
        assertTrue(NacosBakProperties.replaceRpc(20930, dubbo.toString()));
        assertTrue(read(dubbo).contains("-Ddubbo.protocol.port=20930 "));

        Path serverXml = dir.resolve("server.xml");
        Files.write(serverXml, "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n<Connector port=\"8080\"/>".getBytes(StandardCharsets.UTF_8));
        assertTrue(NacosBakProperties.replaceShutDown(-1, serverXml.toString()));
        String xml = read(serverXml);
        assertFalse(xml.contains("<Server port=\"8005\""), xml);
        assertTrue(xml.matches("(?s)<Server port=\"\\d+\" shutdown.*<Connector port=\"8080\"/>"), xml);

        Path sh = dir.resolve("start.sh");
        Files.write(sh, "cd /data/e10-server0 && ./run.sh 1.2.3.4".getBytes(StandardCharsets.UTF_8));
        assertTrue(MigrationE10Service.replaceFileStr(sh.toString(), "1.2.3.4", "127.0.0.1"));
        assertEquals("cd /data/e10-server0 && ./run.sh 127.0.0.1", read(sh));
        assertFalse(MigrationE10Service.replaceFileStr(dir.resolve("none.sh").toString(), "a", "b"));
    }

    /** the im package for another node: the source machine's ip becomes the node's, a longer address starting with it stays */
    @Test
    void imPackageTakesTheNodeIp() throws Exception {
        Path im = dir.resolve("weaver-im");
        server("h9-im", MASTER_ID, "weaver-im", "9090", im);
        Path pkg = Path.of(ZipFolderService.MIGRATION_DIR, "h9uuid", "weaver-im.zip");
        Files.createDirectories(pkg.getParent());
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(pkg))) {
            zos.putNextEntry(new ZipEntry("weaver-im/im.properties"));
            zos.write("server=127.0.0.9\nredis=127.0.0.91\n".getBytes(StandardCharsets.UTF_8));
        }
        MigrationDistributeEntity entity = new MigrationDistributeEntity();
        entity.setServerName("weaver-im");
        entity.setLastInstallPath(im.toString());
        entity.setSourceFileName("weaver-im.zip");
        try {
            assertTrue(new MigrationE10Service().handleRobotNodeWeaverImMsg(entity, "h9uuid", "192.0.2.7"));
            String text = null;
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(pkg))) {
                for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                    if (e.getName().endsWith("im.properties")) {
                        text = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            assertEquals("server=192.0.2.7\nredis=127.0.0.91\n", text);
        } finally {
            jdbc.update("delete from server_machine where id = 'h9-im'");
        }
    }

    /** the node-copy package leaves out the excluded logs/temp folders and keeps the rest under the base name */
    @Test
    void nodePackageHonoursExcludes() throws Exception {
        Path svc = dir.resolve("svc");
        Files.createDirectories(svc.resolve("temp"));
        Files.createDirectories(svc.resolve("bin"));
        Files.write(svc.resolve("temp/x.tmp"), new byte[10]);
        Files.write(svc.resolve("bin/catalina.sh"), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(svc.resolve("gateway.log"), "x".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            new ZipFolderService().compressFolderV2(svc.toFile(), "svc", zos,
                    new String[]{svc + "/temp/", svc + "/gateway.log"});
        }
        List<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.contains("svc/bin/catalina.sh"), names.toString());
        assertFalse(names.stream().anyMatch(n -> n.contains("temp") || n.contains("gateway.log")), names.toString());
        assertNotEquals(-1, ZipFolderService.MIGRATION_DIR.indexOf(RuntimeUtil.E_MONITOR_ROOT_PATH));
    }
    /** standalone with local config: every config-center file is backed up, 127.0.0.1 becomes the host ip, and the files go back to E10's config-center */
    @Test
    void standaloneConfigCenterBackupReplacePush() throws Exception {
        Path e10 = dir.resolve("e10-local");
        Path cc = e10.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center");
        Files.createDirectories(cc);
        Files.write(cc.resolve("weaver.properties"), "spring.rabbitmq.host=127.0.0.1\nspring.redis.host=127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        String master = CommonTestRig.masterId(jdbc);
        jdbc.update("insert into server_install_task (id, deploy, status, deleted, create_time) values ('h9-task', 'standalone', 4, 0, ?)",
                new java.sql.Timestamp(System.currentTimeMillis() + 86400_000L));
        jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, enable, deleted, task_id) values ('h9-sm', ?, 'E10', ?, 1, 0, 'h9-task')",
                master, e10.toString());
        server("h9-e10l", master, "E10", "8080", e10);
        try {
            MigrationService service = new MigrationService();
            assertEquals("success", service.bakupReplaceConfig("h9date"));
            assertEquals("success", service.changeSingleAloneIp("h9date", "192.0.2.10"));
            assertEquals("success", service.pushConfig("h9date"));
            assertEquals("spring.rabbitmq.host=192.0.2.10\nspring.redis.host=192.0.2.10\n", read(cc.resolve("weaver.properties")));
            Path bak = Path.of(ZipFolderService.MIGRATION_DIR, "h9date", "nacos_bak", "weaver.properties");
            assertTrue(read(bak).contains("spring.rabbitmq.host=127.0.0.1"), "the backup keeps the original");
            assertFalse(service.changeSingleAloneIp("h9-none", "192.0.2.10").equals("success"), "nothing backed up under that date");
        } finally {
            jdbc.update("delete from server_install_task where id = 'h9-task'");
            jdbc.update("delete from server_machine where id = 'h9-sm'");
            jdbc.update("delete from server_machine where id = 'h9-e10l'");
        }
    }
    /** the gate before an upgrade: unchanged right after a confirm, changed once the recorded MAC differs; unknown callers are refused */
    @Test
    void machineIdentityGate() {
        Assumptions.assumeFalse(weaver.monitor.util.IPUtil.getInnerIps().isEmpty(), "needs a non-loopback network card");
        assertFalse(MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck("someoneElse"));
        assertTrue(MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck("upgradeE10"));
        assertFalse(MigrationUpgradeCheckDBMsg.checkAndRecord("upgradeE10"), "same machine right after the confirm");
        jdbc.update("update MACHINE_RECORD_UPGRADE set mac_address = 'AA-BB-CC-00-00-01' where id = (select max(id) from MACHINE_RECORD_UPGRADE)");
        assertTrue(MigrationUpgradeCheckDBMsg.checkAndRecord("upgradeE10"), "a different MAC on the newest record blocks the upgrade");
        assertTrue(MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck("upgradeE10"));
        assertFalse(MigrationUpgradeCheckDBMsg.checkAndRecord("upgradeE10"), "a new confirm makes this machine the reference again");
    }
}
