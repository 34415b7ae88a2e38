package weaver.monitor.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;

/**
 * System-setting console: changes only with a valid one-time code; custom keys once.
 */
@ExtendWith(MonitorTestContext.class)
class SystemSettingConsoleServiceTest {

    @Test
    void saveAndAddNeedValidCode() {
        SystemSettingConsoleService service = SystemSettingConsoleService.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("hostList", "a,b");

        Map<String, String> key = service.generateKey();
        assertEquals(false, service.save(params, key.get("verifyKey"), "000000x").get("success"));
        assertEquals(null, SystemSetting.getProperty("hostList"));

        key = service.generateKey();
        String code = MonitorTestContext.codeFor(key);
        assertEquals(true, service.save(params, key.get("verifyKey"), code).get("success"));
        assertEquals("a,b", SystemSetting.getProperty("hostList"));
        assertEquals(false, service.save(params, key.get("verifyKey"), code).get("success"), "code is one-time");

        key = service.generateKey();
        assertEquals(true, service.addCustomConfig("my.key", "v", key.get("verifyKey"), MonitorTestContext.codeFor(key)).get("success"));
        key = service.generateKey();
        assertEquals(false, service.addCustomConfig("my.key", "w", key.get("verifyKey"), MonitorTestContext.codeFor(key)).get("success"));
        assertEquals("v", SystemSetting.getProperty("my.key"));

        List<Map<String, Object>> configs = (List<Map<String, Object>>) service.getConfig().get("configs");
        assertTrue(configs.stream().anyMatch(c -> "my.key".equals(c.get("key")) && "v".equals(c.get("value"))));
        assertTrue(configs.stream().anyMatch(c -> "schedule.execution.log.enable".equals(c.get("key"))));
        assertFalse(configs.stream().anyMatch(c -> c.get("key") == null));
    }
}
