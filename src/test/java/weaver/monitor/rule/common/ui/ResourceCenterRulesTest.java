package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.common.ui.services.CreateDBService;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;

/**
 * R1/R3 rules (ResourceCenterControl itself is not in the build yet): the inventory search and
 * the business-database creation checks.
 */
class ResourceCenterRulesTest {

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
    }

    @Test
    void inventorySearchFindsTheMachineByIpAndCountsIt() {
        ResourceCenterService service = new ResourceCenterService();
        List<Map<String, Object>> found = service.searchMachine(Map.of("keyword", " 127.0.0 "));
        assertTrue(found.stream().anyMatch(m -> UiTestRig.MASTER_ID.equals(m.get("id"))), found.toString());
        assertTrue(service.searchMachine(Map.of("keyword", "no-such-host")).isEmpty());
        assertTrue(((Number) service.serverCount(Map.of()).get("machineCount")).intValue() >= 1);
    }

    @Test
    void createDbRefusesEmptyFieldsAndUnsafeNames() {
        CreateDBService service = new CreateDBService();
        assertEquals("ip、端口和库名不能为空", service.rcCreateDB(Map.of("ip", "127.0.0.1", "port", "3306")).get("msg"));
        Map<String, Object> bad = service.rcCreateDB(Map.of("ip", "127.0.0.1", "port", "3306", "dbName", "x`; drop database y"));
        assertEquals(0, bad.get("status"));
        assertEquals("库名只能包含字母、数字和下划线", bad.get("msg"));
        Map<String, Object> unreachable = service.rcCreateDB(Map.of("ip", "127.0.0.1", "port", "1", "dbName", "ecology"));
        assertEquals(0, unreachable.get("status"));
        assertTrue(String.valueOf(unreachable.get("msg")).startsWith("创建数据库失败"));
    }
}
