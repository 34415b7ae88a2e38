package weaver.monitor.dbmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.dbmanager.service.H2Service;
import weaver.monitor.dbmanager.util.DBUtil;

/**
 * Export (menu 2 / export) of an H2-backed monitor to CSV chunks, and import (menu 3 / import) back.
 */
class H2ExportImportTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        TestHome.cleanUp();
    }

    @Test
    void exportsChunksAndImportsThemBackWithCountsChecked() throws Exception {
        TestHome home = TestHome.h2(dir);
        home.h2Sql("CREATE TABLE machine_info (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(128), note VARCHAR(255), n INT, "
                        + "flag BOOLEAN, data VARBINARY(16), create_time DATETIME)",
                "INSERT INTO machine_info VALUES ('m1', '127.0.0.1', 'a,\"b\"\nc', 7, TRUE, X'00ff10', '2026-01-02 03:04:05')",
                "INSERT INTO machine_info VALUES ('m2', '', NULL, NULL, FALSE, NULL, NULL)",
                "CREATE TABLE schedule_execution_log (id BIGINT PRIMARY KEY, msg VARCHAR(64))",
                "INSERT INTO schedule_execution_log SELECT X, 'msg' || X FROM SYSTEM_RANGE(1, 25000)",
                "CREATE TABLE monitoragent (id BIGINT PRIMARY KEY)");

        String out = TestHome.run("", "export");
        File[] exports = dir.resolve("backup/db").toFile().listFiles();
        assertEquals(1, exports.length, out);
        String[] files = exports[0].list();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"machine_info_0_2.csv", "monitoragent_0_0.csv", "schedule_execution_log_0_10000.csv",
                "schedule_execution_log_10000_20000.csv", "schedule_execution_log_20000_25000.csv"}, files);

        home.h2Sql("DELETE FROM schedule_execution_log WHERE id > 5", "UPDATE machine_info SET ip = NULL, note = 'x'",
                "INSERT INTO monitoragent VALUES (1)");
        // wrong answer to the confirmation is asked again
        out = TestHome.run(exports[0].getAbsolutePath() + "\nmaybe\ny\n", "import");
        assertTrue(out.contains("无效输入: maybe"), out);
        assertTrue(out.contains("行数校验一致的表: 3/3"), out);

        // first chunk of a table truncates it, later chunks append
        assertEquals(25000, home.h2Count("SELECT COUNT(*) FROM schedule_execution_log"));
        assertEquals(0, home.h2Count("SELECT COUNT(*) FROM monitoragent"));
        try (Connection c = DriverManager.getConnection(home.h2Url(), "", ""); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM machine_info ORDER BY id")) {
            rs.next();
            assertEquals("127.0.0.1", rs.getString("ip"));
            assertEquals("a,\"b\"\nc", rs.getString("note"));
            assertEquals(7, rs.getInt("n"));
            assertTrue(rs.getBoolean("flag"));
            assertArrayEquals(new byte[] {0, (byte) 0xff, 0x10}, rs.getBytes("data"));
            assertEquals("2026-01-02 03:04:05.0", rs.getTimestamp("create_time").toString());
            rs.next();
            assertEquals("", rs.getString("ip"));
            assertNull(rs.getString("note"));
            assertNull(rs.getObject("n"));
            assertNull(rs.getBytes("data"));
        }
    }

    @Test
    void importOfATableTheDatabaseLacksFails() throws Exception {
        TestHome home = TestHome.h2(dir);
        home.h2Sql("CREATE TABLE machine_info (id VARCHAR(64) PRIMARY KEY)");
        Path csvDir = Files.createDirectories(dir.resolve("in"));
        Files.writeString(csvDir.resolve("machine_info_0_1.csv"), "id\nm1\n");
        Files.writeString(csvDir.resolve("no_such_table_0_1.csv"), "id\n1\n");

        String out = TestHome.run("3\n" + csvDir + "\ny\n0\n");
        assertTrue(out.contains("执行失败"), out);
        assertEquals(1, home.h2Count("SELECT COUNT(*) FROM machine_info"));
        // a folder without CSV fails as MySQLService does (mysqltoh2 then puts the MySQL config back)
        Path empty = Files.createDirectories(dir.resolve("empty"));
        assertThrows(IllegalStateException.class, () -> new H2Service(DBUtil.getDataSource()).importDataByDir(empty.toString()));
    }
}
