package weaver.monitor.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export/import with MySQL (MariaDB) and mysqltoh2 (menu 5): carried over, rolled back, cancelled.
 * Tests that need MariaDB skip when it is not reachable (see TestHome for the connection settings).
 */
class MysqlJobsTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() throws Exception {
        if (dir.resolve("stop.sh").toFile().exists()) {
            new ProcessBuilder("/bin/sh", dir.resolve("stop.sh").toString()).start().waitFor();
        }
        TestHome.cleanUp();
    }

    private static void mysql(String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(TestHome.mysqlUrl(TestHome.MYSQL_PORT), TestHome.MYSQL_USER,
                TestHome.MYSQL_PASSWORD); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    private static long mysqlCount(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(TestHome.mysqlUrl(TestHome.MYSQL_PORT), TestHome.MYSQL_USER,
                TestHome.MYSQL_PASSWORD); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** An empty test database with two monitor tables and data (12 000 log rows = two export chunks). */
    private static void mysqlData() throws Exception {
        List<String> drops = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(TestHome.mysqlUrl(TestHome.MYSQL_PORT), TestHome.MYSQL_USER,
                TestHome.MYSQL_PASSWORD); ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "%", null)) {
            while (rs.next()) {
                drops.add("DROP TABLE IF EXISTS " + rs.getString("TABLE_NAME"));
            }
        }
        mysql(drops.toArray(new String[0]));
        mysql("CREATE TABLE machine_info (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(128), machine_name VARCHAR(255), create_time DATETIME)",
                "INSERT INTO machine_info VALUES ('m1', '127.0.0.1', 'a,\"b\"', '2026-01-02 03:04:05'), ('m2', '', NULL, NULL)",
                "CREATE TABLE schedule_execution_log (id BIGINT PRIMARY KEY, msg VARCHAR(64))",
                "INSERT INTO schedule_execution_log SELECT seq, CONCAT('msg', seq) FROM seq_1_to_12000");
    }

    @Test
    void exportsFromMysqlAndImportsBack() throws Exception {
        assumeTrue(TestHome.mysqlReachable(), "MariaDB not reachable");
        mysqlData();
        TestHome.mysql(dir, TestHome.MYSQL_PORT);

        TestHome.run("", "export");
        File export = dir.resolve("backup/db").toFile().listFiles()[0];
        assertTrue(new File(export, "schedule_execution_log_10000_12000.csv").isFile());
        assertTrue(new File(export, "machine_info_0_2.csv").isFile());

        mysql("DELETE FROM schedule_execution_log WHERE id > 10", "UPDATE machine_info SET machine_name = 'x'");
        String out = TestHome.run(export.getAbsolutePath() + "\ny\n", "import");
        assertTrue(out.contains("MySQL数据导入成功"), out);
        assertFalse(out.contains("[导入校验异常]"), out);
        assertEquals(12000, mysqlCount("SELECT COUNT(*) FROM schedule_execution_log"));
        assertEquals(1, mysqlCount("SELECT COUNT(*) FROM machine_info WHERE id = 'm1' AND machine_name = 'a,\"b\"'"));
        assertEquals(1, mysqlCount("SELECT COUNT(*) FROM machine_info WHERE id = 'm2' AND ip = '' AND machine_name IS NULL"));
    }

    @Test
    void mysqlToH2CarriesTheDataOver() throws Exception {
        assumeTrue(TestHome.mysqlReachable(), "MariaDB not reachable");
        mysqlData();
        TestHome home = TestHome.mysql(dir, TestHome.MYSQL_PORT);
        // the monitor that start.sh starts creates machine_info; the extra create-table SQL replaces the log table
        home.writeProperties("createTableSql.schedule_execution_log=CREATE TABLE schedule_execution_log (id BIGINT PRIMARY KEY, msg VARCHAR(64))\n"
                + "restoreSql.1=UPDATE machine_info SET ip = 'restored' WHERE ip = ''\n");

        String out = TestHome.run("y\n", "mysqltoh2");
        assertTrue(out.contains("MySQL转H2数据库操作全部完成"), out);
        assertTrue(Files.readString(home.xml()).contains("jdbc:h2:file:"));
        assertTrue(Files.readString(home.xml().resolveSibling("core-datasource.xml.mysql")).contains("jdbc:mysql:"));
        weaver.monitor.dbmanager.util.DBUtil.closeConnections();
        home.stopMonitor();
        assertEquals(12000, home.h2Count("SELECT COUNT(*) FROM schedule_execution_log"));
        assertEquals(1, home.h2Count("SELECT COUNT(*) FROM machine_info WHERE id = 'm2' AND ip = 'restored' AND machine_name IS NULL"));
        assertEquals(1, home.h2Count("SELECT COUNT(*) FROM machine_info WHERE create_time = '2026-01-02 03:04:05'"));
    }

    @Test
    void mysqlToH2PutsTheMysqlConfigBackWhenTheMonitorDoesNotStart() throws Exception {
        assumeTrue(TestHome.mysqlReachable(), "MariaDB not reachable");
        mysqlData();
        TestHome home = TestHome.mysql(dir, TestHome.MYSQL_PORT);
        String xml = Files.readString(home.xml());
        Files.delete(dir.resolve("start.sh"));

        String out = TestHome.run("y\n", "mysqltoh2");
        assertTrue(out.contains("已恢复MySQL数据源配置"), out);
        assertEquals(xml, Files.readString(home.xml()));
        assertFalse(Files.exists(home.xml().resolveSibling("core-datasource.xml.mysql")));
    }

    @Test
    void mysqlToH2IsRefusedOnH2AndCancelledWhenMysqlIsDown() throws Exception {
        TestHome.h2(dir.resolve("h2"));
        String out = TestHome.run("", "mysqltoh2");
        assertTrue(out.contains("当前数据库类型不是MySQL（当前为H2）"), out);
        TestHome.cleanUp();

        // nothing listens on 3399: retry fails, a wrong choice is asked again, 0 cancels
        TestHome home = TestHome.mysql(dir, "3399");
        String xml = Files.readString(home.xml());
        out = TestHome.run("y\n1\n7\n0\n", "mysqltoh2");
        assertTrue(out.contains("MySQL数据库连接失败"), out);
        assertTrue(out.contains("无效选项: 7"), out);
        assertTrue(out.contains("操作已取消"), out);
        assertEquals(xml, Files.readString(home.xml()));
        assertFalse(Files.exists(dir.resolve("db")));
    }
}
