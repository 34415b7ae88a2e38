package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;

/**
 * R1 inventory search; R3 and R6 posted to the running monitor (/rc/...): the business-database
 * creation checks and the admittance upload.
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

    /** R3 posted to the running monitor (/rc/rc_createDb.json) */
    private static JSONObject createDb(Map<String, Object> body) throws Exception {
        return UiTestRig.post("rc", "rc_createDb.json", body).getJSONObject("data");
    }

    @Test
    void createDbRefusesEmptyFieldsAndUnsafeNames() throws Exception {
        assertEquals("ip、端口和库名不能为空", createDb(Map.of("ip", "127.0.0.1", "port", "3306")).get("msg"));
        JSONObject bad = createDb(Map.of("ip", "127.0.0.1", "port", "3306", "dbName", "x`; drop database y"));
        assertEquals(0, bad.get("status"));
        assertEquals("库名只能包含字母、数字和下划线", bad.get("msg"));
        JSONObject unreachable = createDb(Map.of("ip", "127.0.0.1", "port", "1", "dbName", "ecology"));
        assertEquals(0, unreachable.get("status"));
        assertTrue(String.valueOf(unreachable.get("msg")).startsWith("创建数据库失败"));
    }

    @Test
    void admittanceUploadNeedsAFileWithASafeName() throws Exception {
        assertEquals("未找到上传的准入文件", UiTestRig.post("rc", "uploadAdmittanceFile.json", Map.of()).getString("msg"));
        assertEquals(0, UiTestRig.upload("rc", "uploadAdmittanceFile.json", Map.of(), "../x.zip", new byte[]{1}).getIntValue("status"));
        JSONObject ok = UiTestRig.upload("rc", "uploadAdmittanceFile.json", Map.of(), "admit-1.0.zip", new byte[]{1, 2, 3});
        assertEquals(1, ok.getIntValue("status"), ok.toJSONString());
        assertEquals(3, new File(InstallConstant.PACKAGE_PATH + "secondev/admittance/admit-1.0.zip").length());
    }
}
