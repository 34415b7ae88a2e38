package weaver.monitor.robot.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.backup.BackupTestDb;

/**
 * A robot started as its main starts it (home and port in a temp folder), called by the monitor's
 * HttpClient the way the backup and upgrade code calls e-monitor-robot-upgrade.
 */
class RobotUpgradeOverHttpTest {

    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("h8-robot-http");
        RobotTestHome.init();
        int port = RobotTestHome.port;

        BackupTestDb.init();
        JdbcTemplate jdbc = BackupTestDb.jdbc;
        jdbc.update("insert into monitoragent (machine_id, ip, port) values ('m1', '127.0.0.1', ?)", String.valueOf(port));

        BackupTestDb.startRobot();
    }

    @Test
    void backupNodeActionsOverTheRobotEndpoint() throws Exception {
        Path bak = dir.resolve("bak");
        Files.createDirectories(bak.resolve("svcA"));
        Files.write(bak.resolve("svcA/svcA_20240101000000.zip"), new byte[2048]);
        Files.write(bak.resolve("svcA/svcA_20240102000000.zip"), new byte[1024]);

        Map<String, Object> params = new HashMap<>();
        params.put("bakupPath", bak.toString());
        params.put("maxOccupiedSpaceKb", 3L);
        params.put("totalNeedBackupSpace", 1L);
        String resp = HttpClient.doPostSecurity("cleanupBackupSpace", "e-monitor-robot-upgrade", "127.0.0.1", params, 60000, 5000);
        assertEquals("1", JSON.parseObject(resp).getString("status"), resp);
        assertFalse(bak.resolve("svcA/svcA_20240101000000.zip").toFile().exists());
        assertTrue(bak.resolve("svcA/svcA_20240102000000.zip").toFile().exists());

        Map<String, Object> disk = new HashMap<>();
        disk.put("path", bak.toString());
        JSONObject free = JSON.parseObject(HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", "127.0.0.1", disk, 60000, 5000));
        assertTrue(free.getDoubleValue("freeDiskSpace") > 0, free.toJSONString());
    }
}
