package weaver.monitor.rule.backup.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.hutool.setting.Setting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.backup.BackupTestDb;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

class EcologyBackupTaskTest {

    @BeforeAll
    static void db() throws Exception {
        BackupTestDb.init();
    }

    @Test
    void backsUpEachServiceFolderToTheBackupNodeAndRecordsTheRun() throws Exception {
        Path svc = BackupTestDb.home.resolve("ecology/svcA");
        Files.createDirectories(svc.resolve("classes"));
        Files.write(svc.resolve("classes/app.properties"), "a=1".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(svc.resolve("logs"));
        Files.write(svc.resolve("logs/big.log"), new byte[4096]);
        Path bak = BackupTestDb.home.resolve("backup");
        // an old batch that the size limit keeps, since there is room
        Files.createDirectories(bak.resolve("svcA"));
        Files.write(bak.resolve("svcA/svcA_20200101000000.zip"), new byte[10]);

        BackupTestDb.jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, server_port, status, enable) values ('s1', 'm1', 'svcA', ?, '18080', 4, 1)",
                svc.toString());
        // a second service on a machine onboarded through the resource center, whose robot zips it for the monitor
        BackupTestDb.startRobot();
        Map<String, Object> onboarded = new CreateServerService().rcCreateServer(new HashMap<>(Map.of("ip", "127.0.0.2",
                "agentPort", String.valueOf(BackupTestDb.robotPort), "machineName", "node2")), null);
        assertEquals("纳管成功", onboarded.get("msg"));
        assertEquals(BackupTestDb.robotHome.toString(), MachineInfoManager.getInstance().getMachineInfoByIp("127.0.0.2").getMonitorDir());
        Path svcB = BackupTestDb.home.resolve("node2/svcB");
        Files.createDirectories(svcB.resolve("classes"));
        Files.write(svcB.resolve("classes/b.properties"), "b=1".getBytes(StandardCharsets.UTF_8));
        BackupTestDb.jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, server_port, status, enable) values ('s2', ?, 'svcB', ?, '18081', 4, 1)",
                onboarded.get("id"), svcB.toString());
        BackupTestDb.jdbc.update("insert into system_bakup_switch (status) values ('1')");
        BackupTestDb.jdbc.update("insert into system_bakup_rule (machine_id, ip, bakup_path) values ('m1', '127.0.0.1', ?)", bak.toString());
        new File(ConfigPath.ECOLOGY_BACKUP_PATH).getParentFile().mkdirs();
        Files.write(new File(ConfigPath.ECOLOGY_BACKUP_PATH).toPath(), "bakupTime=00:00\n".getBytes(StandardCharsets.UTF_8));

        new EcologyBackupTask().process();

        List<File> zips = Files.list(bak.resolve("svcA")).map(Path::toFile)
                .filter(f -> !f.getName().equals("svcA_20200101000000.zip")).collect(Collectors.toList());
        assertEquals(1, zips.size(), "one new service zip");
        assertTrue(zips.get(0).getName().matches("svcA_\\d{14}\\.zip"));
        try (ZipFile zip = new ZipFile(zips.get(0))) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("classes/app.properties")));
            assertFalse(zip.stream().anyMatch(e -> e.getName().contains("logs/")), "logs are excluded");
        }
        assertTrue(bak.resolve("svcA/svcA_20200101000000.zip").toFile().exists());
        try (java.util.stream.Stream<Path> b = Files.list(bak.resolve("svcB"))) {
            assertTrue(b.anyMatch(p -> p.getFileName().toString().matches("svcB_\\d{14}\\.zip")), "the onboarded node's service is backed up");
        }
        // no task temp folder is left behind, the lock is released and the run is recorded
        assertFalse(Files.list(bak).anyMatch(p -> p.getFileName().toString().startsWith("ecology_backup_temp_")));
        assertFalse(new File(ConfigPath.ECOLOGY_BACKUP_PATH + "_backup.lock").exists());
        assertTrue(BackupTestDb.jdbc.queryForObject("select count(1) from system_bakup_process where file_name = ? and process = '100'",
                Integer.class, zips.get(0).getName()) == 1);
        assertTrue(new Setting(ConfigPath.ECOLOGY_BACKUP_PATH).getStr("lastBackupTime") != null);

        // the same day again: not due, nothing new
        new EcologyBackupTask().process();
        assertEquals(2, Files.list(bak.resolve("svcA")).count());
    }
}
