package weaver.monitor.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;

/**
 * Settings store: set/get by name, and a local IP change carried to the machine, its agent row
 * and the config files.
 */
@ExtendWith(MonitorTestContext.class)
class MonitorSettingManagerTest {

    @Test
    void localIpChangeIsCarriedThrough() throws Exception {
        JdbcTemplate jdbc = MonitorTestContext.jdbc();
        jdbc.update("insert into machine_info(id, ip, enable) values('local', '127.0.0.1', '1')");
        jdbc.update("insert into monitoragent(machine_id, ip, port, monitorstatus) values('local', '127.0.0.1', '9081', 1)");
        File hosts = new File(RuntimeUtil.getMonitorAppConf(), "ansible/connection_hosts");
        hosts.getParentFile().mkdirs();
        Files.writeString(hosts.toPath(), "[hosts]\n127.0.0.1 ansible_port=22\n");
        MachineInfoManager.getInstance().resetLocalCache();

        MonitorSettingManager manager = MonitorSettingManager.getInstance();
        assertTrue(manager.setLocalIp("127.0.0.5", false));

        assertEquals("127.0.0.5", manager.getSetting(MonitorSettingsName.IP_BEEN_SET));
        assertEquals("127.0.0.5", jdbc.queryForObject("select ip from machine_info where id='local'", String.class));
        assertEquals("127.0.0.5", jdbc.queryForObject("select ip from monitoragent where machine_id='local'", String.class));
        assertTrue(Files.readString(hosts.toPath()).contains("127.0.0.5 ansible_port=22"));
        assertTrue(MachineInfoManager.getInstance().isMasterMonitor("local"));

        assertTrue(manager.setSetting(MonitorSettingsName.HOST_STATUS, "1"));
        assertTrue(manager.setSetting(MonitorSettingsName.HOST_STATUS, "2"));
        assertEquals("2", manager.getSetting(MonitorSettingsName.HOST_STATUS));
        assertEquals(1L, (long) jdbc.queryForObject("select count(*) from monitor_system_settings where set_name='hoststatus'", Long.class));
    }
}
