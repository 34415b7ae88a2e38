package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * POST /&lt;control&gt;/&lt;operation&gt; reaches the configured BaseControl controller with the JSON
 * body, behind the login.
 */
@ExtendWith(MonitorTestContext.class)
@TestMethodOrder(MethodOrderer.MethodName.class)
class ControlDispatcherTest {

    @Test
    void routesToControllerBehindLogin() throws Exception {
        HttpResponse<String> response = MonitorTestContext.postJson(
                "/configCenter/queryStandaloneConfigCenterReplace.json", "{\"taskId\":\" \"}");
        assertEquals(200, response.statusCode());
        JSONObject body = JSON.parseObject(response.body());
        assertEquals(0, body.getIntValue("status"));
        assertEquals("taskId 不能为空", body.getString("msg"));

        assertEquals(404, MonitorTestContext.postJson("/noSuchControl/x.json", "{}").statusCode());
        assertEquals(401, MonitorTestContext.get("/configCenter/queryStandaloneConfigCenterReplace.json", false).statusCode());
    }

    @Test
    void baseExceptionAnswersAsFailedResponseWithItsCodeAndMessage() throws Exception {
        HttpResponse<String> response = MonitorTestContext.postJson("/middleware/checkEnvironment.json", "{\"middlewareType\":\"tomcat\"}");
        assertEquals(200, response.statusCode());
        JSONObject body = JSON.parseObject(response.body());
        assertEquals(500, body.getIntValue("status"));
        assertEquals("此环境暂未开启Tomcat升级配置，不允许升级", body.getString("msg"));
    }

    /** runs before the export below: on a new home the download folder is made at start, not by the first export */
    @Test
    void configFileIsCollectedAndFetchedOnANewHome() throws Exception {
        Path config = Paths.get(GCONSTUClient.configedPath, "L100/nacosFile/weaver-base.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "server.timeout=30\n");
        JSONObject collected = JSON.parseObject(MonitorTestContext.postJson("/cp/emonitorUp_upcenter_downloadConfigFile",
                "{\"configPath\":\"" + config + "\"}").body());
        assertEquals("1", collected.getString("status"), collected.toJSONString());
        String name = collected.getString("filename").replaceAll(".*fileName=([^&]+).*", "$1");
        HttpResponse<String> file = MonitorTestContext.get("/cd/downloadFile?fileName=" + URLEncoder.encode(name, StandardCharsets.UTF_8), true);
        assertEquals(200, file.statusCode());
        assertTrue(file.body().startsWith("PK"));

        // a file outside the upgrade center's config folder is not collected
        Path other = MonitorTestContext.home().resolve("conf/L100/nacosFile/weaver-base.properties");
        Files.createDirectories(other.getParent());
        Files.writeString(other, "server.timeout=30\n");
        assertEquals("0", JSON.parseObject(MonitorTestContext.postJson("/cp/emonitorUp_upcenter_downloadConfigFile",
                "{\"configPath\":\"" + other + "\"}").body()).getString("status"));
    }

    @Test
    void exportedFileIsFetchedByItsLinkFromTheDownloadFolderOnly() throws Exception {
        JSONObject export = JSON.parseObject(MonitorTestContext.postJson("/cp/emonitorUp_upcenter_exportUpgradeHistoryExcel", "{}").body());
        String link = export.getString("filename");
        String name = link.replaceAll(".*fileName=([^&]+).*", "$1");
        assertTrue(name.endsWith(".xlsx"), link);
        String path = link.replace(name, URLEncoder.encode(name, StandardCharsets.UTF_8));
        HttpResponse<String> file = MonitorTestContext.get(path, true);
        assertEquals(200, file.statusCode());
        assertTrue(file.body().startsWith("PK"), "an xlsx is a zip");
        assertEquals(401, MonitorTestContext.get(path, false).statusCode());
        assertEquals(400, MonitorTestContext.get("/cd/downloadFile?fileName=..%2Fdb%2Fmonitordb.mv.db", true).statusCode());
    }
}
