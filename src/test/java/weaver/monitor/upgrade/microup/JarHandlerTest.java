package weaver.monitor.upgrade.microup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import weaver.monitor.rule.backup.BackupTestDb;
import weaver.monitor.upgrade.domain.JarVersionInfo;

/**
 * Duplicate jars of a service on the master node, and the stopped/running check that guards their deletion.
 */
class JarHandlerTest {

    private static Path lib;
    private static int port;

    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        Path install = Files.createDirectories(BackupTestDb.home.resolve("jars/svcJ"));
        lib = Files.createDirectories(install.resolve("lib"));
        for (String jar : new String[]{"fastjson-1.2.9.jar", "fastjson-1.2.83.jar", "hutool-all-5.8.38.jar", "readme.txt"}) {
            Files.write(lib.resolve(jar), new byte[1]);
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        BackupTestDb.jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, server_port, status, enable) values ('j1', 'm1', 'svcJ', ?, ?, 4, 1)",
                install.toString(), String.valueOf(port));
    }

    @Test
    void duplicateJarsKeepTheHighestVersionAndDeleteTheRest() {
        JSONObject scan = JarHandler.handleOneServerDuplicateJars("j1", false);
        @SuppressWarnings("unchecked")
        List<JarVersionInfo> dup = (List<JarVersionInfo>) scan.get("dupJars");
        assertEquals(2, dup.size());
        // 1.2.83 is newer than 1.2.9 although it sorts lower as text
        assertTrue(dup.stream().anyMatch(j -> j.getFileName().equals("fastjson-1.2.83.jar") && j.isKeep()));
        assertTrue(dup.stream().anyMatch(j -> j.getFileName().equals("fastjson-1.2.9.jar") && !j.isKeep()));
        assertTrue(lib.resolve("fastjson-1.2.9.jar").toFile().exists(), "a scan deletes nothing");

        JSONObject deleted = JarHandler.handleOneServerDuplicateJars("j1", true);
        assertEquals("1", deleted.getString("status"));
        assertFalse(lib.resolve("fastjson-1.2.9.jar").toFile().exists());
        assertTrue(lib.resolve("fastjson-1.2.83.jar").toFile().exists());
        assertTrue(lib.resolve("hutool-all-5.8.38.jar").toFile().exists());
    }

    @Test
    void aNameWithADigitLedSegmentIsAnotherJar() {
        // log4j-1.2-api is a jar of its own, not another version of log4j
        assertTrue(JarHandler.findDuplicateJars(Arrays.asList("log4j-1.2-api-2.17.1.jar", "log4j-1.2.17.jar"), "/lib/").isEmpty());
    }

    @Test
    void serviceStatusFollowsItsPort() throws Exception {
        assertEquals(1, new UpCheckServerUtil().checkOneServerStatus("j1").getIntValue("serverStatus"));
        try (ServerSocket listening = new ServerSocket(port)) {
            assertEquals(0, new UpCheckServerUtil().checkOneServerStatus("j1").getIntValue("serverStatus"));
        }
    }
}
