package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.CreateDBService;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevAdmittanceService;

/**
 * R1/R3/R6 rules (ResourceCenterControl itself is not in the build yet): the inventory search and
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

    /** an uploaded file as the dispatcher hands it on (request attribute file) */
    private static HttpServletRequest withFile(String name, byte[] content) {
        HttpServletRequest request = Requests.request(new HashMap<>());
        if (name != null) {
            request.setAttribute("file", Proxy.newProxyInstance(ResourceCenterRulesTest.class.getClassLoader(), new Class<?>[]{MultipartFile.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getOriginalFilename":
                                return name;
                            case "isEmpty":
                                return content.length == 0;
                            case "transferTo":
                                Files.write(((File) args[0]).toPath(), content);
                                return null;
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    }));
        }
        return request;
    }

    @Test
    void admittanceUploadNeedsAFileWithASafeName() {
        assertEquals("未找到上传的准入文件", ((HttpResponse) SecondevAdmittanceService.uploadAdmittance(withFile(null, null))).getMsg());
        assertEquals(0, ((HttpResponse) SecondevAdmittanceService.uploadAdmittance(withFile("../x.zip", new byte[]{1}))).getStatus());
        HttpResponse ok = (HttpResponse) SecondevAdmittanceService.uploadAdmittance(withFile("admit-1.0.zip", new byte[]{1, 2, 3}));
        assertEquals(1, ok.getStatus(), ok.getMsg());
        assertEquals(3, new File(InstallConstant.PACKAGE_PATH + "secondev/admittance/admit-1.0.zip").length());
    }
}
