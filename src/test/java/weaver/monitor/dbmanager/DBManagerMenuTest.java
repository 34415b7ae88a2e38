package weaver.monitor.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The menu (no arguments) and the command-line entry: checks, wrong input answered, unknown operation.
 */
class DBManagerMenuTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        TestHome.cleanUp();
    }

    @Test
    void menuAnswersWrongInputAndExits() throws Exception {
        TestHome home = TestHome.h2(dir);
        home.h2Sql("CREATE TABLE machine_info (id VARCHAR(64) PRIMARY KEY)");

        String out = TestHome.run("abc\n9\n-1\n\n0\n");
        assertTrue(out.contains("权限检查通过"), out);
        assertTrue(out.contains("数据库类型  : H2"), out);
        assertTrue(out.contains("[5] MySQL转H2数据库"), out);
        assertTrue(out.contains("无效输入: abc"), out);
        assertTrue(out.contains("无效选项: 9"), out);
        assertTrue(out.contains("无效选项: -1"), out);
        assertTrue(out.contains("已退出"), out);

        // end of input ends the menu instead of looping
        String eof = TestHome.run("7\n");
        assertTrue(eof.contains("无效选项: 7"), eof);
    }

    @Test
    void commandLineRejectsUnknownOperationAndExtraArguments() throws Exception {
        TestHome.h2(dir);

        String unknown = TestHome.run("", "backup");
        assertTrue(unknown.contains("未知操作类型: backup"), unknown);
        assertEquals(2, TestHome.exitCode);

        String extra = TestHome.run("", "export", "now");
        assertTrue(extra.contains("参数错误"), extra);
        assertEquals(2, TestHome.exitCode);
        assertTrue(!extra.contains("导出H2数据到"), extra);
    }

    @Test
    void refusesAFolderThatIsNotAMonitorHome() throws Exception {
        Files.createDirectories(dir.resolve("app"));
        System.setProperty("weaver.monitor.home", dir.toString());
        String out = TestHome.run("2\n0\n");
        assertEquals(1, TestHome.exitCode);
        assertTrue(out.contains("找不到数据源配置"), out);
        assertTrue(!Files.exists(dir.resolve("backup")), "nothing exported");
    }
}
