package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.control.aroundService.MiddlewareUpgraderController;

/**
 * M1/M2: middleware package upload, environment check, upgrade and task status.
 */
class MiddlewareUpgraderControllerTest {
    private final MiddlewareUpgraderController controller = new MiddlewareUpgraderController();

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
    }

    private Object post(String operation, Map<String, Object> body) {
        return controller.doPost(operation, Requests.request(new HashMap<>()), null, body);
    }

    private static String message(Runnable call) {
        return assertThrows(BaseException.class, call::run).getMsg();
    }

    @Test
    void uploadSavesTheNamedPackageUnderItsTypeFolder() throws Exception {
        JSONObject result = UiTestRig.upload("middleware", "handleFileUpload.json", Map.of("middlewareType", "jdk"),
                "jdk-17.0.9_linux-x64_bin.tar.gz", new byte[]{1, 2, 3});
        assertEquals(1, result.getIntValue("status"), result.toJSONString());
        String savedPath = result.getJSONObject("data").getString("savedPath");
        assertTrue(new File(savedPath).isFile(), savedPath);
        assertTrue(savedPath.startsWith(ConfigPath.TEMP_DIR_PATH), savedPath);

        JSONObject badName = UiTestRig.upload("middleware", "handleFileUpload.json", Map.of(), "a b.tar.gz", new byte[]{1});
        assertEquals(500, badName.getIntValue("status"), "a BaseException answers as a failed response");
    }

    @Test
    void upgradeRefusesMissingFieldsAndTheClosedTomcatGate() {
        Map<String, Object> body = new HashMap<>();
        body.put("middlewareType", "tomcat");
        body.put("targetId", "page1");
        assertEquals("文件名不能为空", message(() -> post("upgradeMiddleware.json", body)));
        body.put("fileName", "../x.tar.gz");
        assertEquals("文件名不能包含路径或上级目录片段", message(() -> post("upgradeMiddleware.json", body)));
        Map<String, Object> check = new HashMap<>();
        assertEquals("中间件类型不能为空，请指定 middlewareType 参数", message(() -> post("checkEnvironment.json", check)));
        check.put("middlewareType", "tomcat");
        // update-tomcat is not "1" here: the Tomcat upgrade gate stays closed
        String gate = message(() -> post("checkEnvironment.json", check));
        assertTrue(gate.contains("Tomcat"), gate);
    }

    @Test
    void upgradersWithoutRobotActionsRefuseAfterCheckingThePackage() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("middlewareType", "redis");
        body.put("targetId", "page1");
        body.put("fileName", "redis-7.0.15.tar.gz");
        String missing = message(() -> post("upgradeMiddleware.json", body));
        assertTrue(missing.contains("未找到上传的文件"), missing);
        File pkg = new File(ConfigPath.TEMP_DIR_PATH + "redis-update", "redis-7.0.15.tar.gz");
        pkg.getParentFile().mkdirs();
        java.nio.file.Files.write(pkg.toPath(), new byte[]{1});
        String refused = message(() -> post("upgradeMiddleware.json", body));
        assertTrue(refused.contains("Redis暂不支持自动升级"), refused);
    }

    @Test
    void dockerTasksNeedARegisteredPackage() {
        Map<String, Object> body = new HashMap<>();
        body.put("middlewareType", "docker");
        body.put("targetId", "page1");
        body.put("packageId", "nope");
        String msg = message(() -> post("upgradeMiddleware.json", body));
        assertTrue(msg.contains("Docker升级包未登记"), msg);
        Map<String, Object> query = new HashMap<>();
        query.put("taskId", "unknown");
        assertTrue(message(() -> post("getMiddlewareUpgradeTask.json", query)).contains("未找到Docker升级任务"));
        Map<String, Object> release = new HashMap<>();
        release.put("middlewareType", "tomcat");
        release.put("packageId", "p");
        assertEquals("Docker升级包ID不能为空", message(() -> post("releaseMiddlewareUpgradePackage.json", release)));
    }
}
