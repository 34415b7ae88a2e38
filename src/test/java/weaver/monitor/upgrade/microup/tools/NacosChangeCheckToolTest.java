package weaver.monitor.upgrade.microup.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.crypto.SecureUtil;
import com.alibaba.fastjson.JSONObject;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationUpgradeCheckDBMsg;
import weaver.monitor.rule.backup.BackupTestDb;

class NacosChangeCheckToolTest {

    private static JdbcTemplate jdbc;

    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        jdbc = BackupTestDb.jdbc;
    }

    @Test
    void machineIdentityCheckPassesBlocksAndHonoursTheSkipSetting() throws Exception {
        MigrationUpgradeCheckDBMsg.initMachineRecordIfEmpty();
        NacosChangeCheckTool tool = new NacosChangeCheckTool();
        JSONObject same = tool.check(Collections.singleton("jdbc:mysql://127.0.0.1:3306/e10"));
        assertEquals("1", same.getString("status"), same.toJSONString());

        // the machine moved: the latest record no longer matches this machine
        jdbc.update("insert into MACHINE_RECORD_UPGRADE (mac_address, ip_address, nic_name, caller, create_time) values ('00:00:00:00:00:01', '10.0.0.9', 'eth9', 'upgradeE10', '2099-01-01 00:00:00')");
        JSONObject moved = tool.check(Collections.singleton("jdbc:mysql://127.0.0.1:3306/e10"));
        assertEquals("0", moved.getString("status"), moved.toJSONString());
        assertTrue(moved.getString("message").contains("127.0.0.1"));

        // confirmed by the operator: the setting lets it pass and records the new identity
        File setting = new File(ConfigPath.UPGRADE_SETTING);
        setting.getParentFile().mkdirs();
        Files.write(setting.toPath(), ("skipNacosChangeCheck=" + SecureUtil.md5("1") + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("1", tool.check(Collections.emptySet()).getString("status"));
        setting.delete();
        assertEquals("1", tool.check(Collections.emptySet()).getString("status"), "baseline re-recorded");
    }
}
