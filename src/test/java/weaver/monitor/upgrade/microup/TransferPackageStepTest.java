package weaver.monitor.upgrade.microup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.backup.BackupTestDb;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.impl.TransferPackageState;

/**
 * The package transfer step against a robot node (a robot started in this JVM, reached as 127.0.0.2)
 * and against a node whose robot does not answer.
 */
class TransferPackageStepTest {


    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        BackupTestDb.jdbc.update("insert into machine_info (id, ip, machine_type, monitor_dir, enable) values ('m2', '127.0.0.2', 'linux', ?, '1')", BackupTestDb.home.toString());
        BackupTestDb.jdbc.update("insert into machine_info (id, ip, machine_type, monitor_dir, enable) values ('m3', '127.0.0.3', 'linux', ?, '1')", BackupTestDb.home.toString());
        BackupTestDb.jdbc.update("insert into monitoragent (machine_id, ip, port) values ('m2', '127.0.0.2', ?)", String.valueOf(BackupTestDb.robotPort));
        BackupTestDb.jdbc.update("insert into monitoragent (machine_id, ip, port) values ('m3', '127.0.0.3', '1')");
        Path e10 = Files.createDirectories(BackupTestDb.home.resolve("node2/e10svc"));
        BackupTestDb.jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, server_port, status, enable) values ('n2', 'm2', 'e10svc', ?, '18081', 4, 1)", e10.toString());
        BackupTestDb.jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, server_port, status, enable) values ('n3', 'm3', 'e10svc', '/none', '18082', 4, 1)");
        BackupTestDb.startRobot();
    }

    // the nodes of this class leave the shared database, so that other classes see only the master
    @AfterAll
    static void tearDown() {
        BackupTestDb.jdbc.update("delete from server_machine where id in ('n2', 'n3')");
        BackupTestDb.jdbc.update("delete from monitoragent where machine_id in ('m2', 'm3')");
        BackupTestDb.jdbc.update("delete from machine_info where id in ('m2', 'm3')");
    }

    private static UpTask task(String taskId, String serverId, Path pg) {
        UpServerInfo serverInfo = new UpServerInfoManager().getServerInfosByID(serverId).get(0);
        UpProcess process = new UpProcess();
        process.setUpServerInfo(serverInfo);
        process.setPgCodes("pg7");
        process.setInMonitorMaster(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()) ? 1 : 0);
        UpPackageFile pgFile = new UpPackageFile();
        pgFile.setPgCode("pg7");
        pgFile.setPgFileName("E10_pg7.wes");
        pgFile.setDecryptPgFullPath(pg.toString());
        UpTask upTask = new UpTask();
        upTask.setTaskId(taskId);
        upTask.getUpProcessMap().put(serverId, process);
        upTask.setUpgradePackages(Collections.singletonList(pgFile));
        upTask.setPercentBase(10);
        TaskManager.getInstance().putUpTask(upTask);
        return upTask;
    }

    @Test
    void packageAlreadyOnTheNodeIsNotSentAgain() throws Exception {
        Path pg = Files.createTempFile("E10_pg7", ".zip");
        Files.write(pg, new byte[3000]);
        UpTask upTask = task("tps-1", "n2", pg);
        // the node already holds a package of the same name and size
        Path upload = Files.createDirectories(BackupTestDb.home.resolve("node2/e10svc/versionupgrade/uploadpackage"));
        Files.write(upload.resolve("E10_pg7.zip"), new byte[3000]);

        JSONObject res = new TransferPackageState().transferPackage(FakeRequest.of("taskId", "tps-1"));

        assertEquals("1", res.getString("status"), res.toJSONString());
        assertTrue(upTask.getUpProcessById("n2").getUploadDirPath().endsWith("versionupgrade/uploadpackage/"));
    }

    @Test
    void unreachableNodeStopsTheTransfer() throws Exception {
        Path pg = Files.createTempFile("E10_pg7", ".zip");
        task("tps-2", "n3", pg);
        JSONObject res = new TransferPackageState().transferPackage(FakeRequest.of("taskId", "tps-2"));
        assertEquals(0, res.getIntValue("status"), res.toJSONString());
    }
}
