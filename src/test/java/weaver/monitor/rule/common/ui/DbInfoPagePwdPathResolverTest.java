package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.ui.util.DbInfoPagePwdPathResolver;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * The DB-password location of the info page (standalone): the first dataId that holds the password wins, and an
 * ${env.x} placeholder points at weaver-env.properties and its key.
 */
class DbInfoPagePwdPathResolverTest {

    @Test
    void firstDataIdWithAValueWinsAndAPlaceholderPointsAtTheEnvFile(@TempDir Path install) throws Exception {
        UiTestRig.start();
        Path center = install.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center");
        Files.createDirectories(center);
        Files.writeString(center.resolve("a.properties"), "spring.datasource.url=x\n");
        Files.writeString(center.resolve("b.properties"), "spring.datasource.password=${env.demo.pwd}\n");
        MachineInfo master = new MachineInfo();
        master.setId(UiTestRig.MASTER_ID);
        master.setIp("127.0.0.1");
        UpServerInfo server = new UpServerInfo();
        server.setServerName("weaver-demo");
        server.setInstallPath(install.toString());
        server.setMachineInfo(master);
        server.setDataId("a.properties, b.properties");

        List<DbInfoPagePwdPathResolver.PwdPathRow> rows = new DbInfoPagePwdPathResolver().resolve("ecology", List.of(server), false, true);

        assertEquals(1, rows.size());
        DbInfoPagePwdPathResolver.PwdPathRow row = rows.get(0);
        assertEquals("b.properties", row.dataId);
        assertEquals(new File(center.toFile(), "weaver-env.properties").getPath(), row.path);
        assertEquals("env.demo.pwd", row.key);
        assertEquals("127.0.0.1", row.ip);
    }
}
