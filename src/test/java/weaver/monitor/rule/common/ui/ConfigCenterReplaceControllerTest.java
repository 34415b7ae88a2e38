package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.SystemSetting;

/**
 * C1: standalone config-center bulk replace through the running monitor, on a weaver-im install
 * in a temp folder on the master node.
 */
class ConfigCenterReplaceControllerTest {
    private static JdbcTemplate jdbc;
    private static Path configCenter;

    @BeforeAll
    static void setUp() throws Exception {
        jdbc = UiTestRig.start();
        Path install = Files.createTempDirectory(UiTestRig.home(), "im");
        configCenter = install.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center");
        Files.createDirectories(configCenter);
        Files.write(configCenter.resolve("weaver-im.properties"), "a=old\n".getBytes(StandardCharsets.UTF_8));
        Files.write(configCenter.resolve("stale.properties"), "x=1\n".getBytes(StandardCharsets.UTF_8));
        jdbc.update("delete from server_machine");
        UiTestRig.installServer(jdbc, "E10", Files.createTempDirectory(UiTestRig.home(), "e10").toString());
        jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, status, enable, deleted, task_id)"
                + " select 'im1', machine_id, 'weaver-im', ?, 4, 1, 0, task_id from server_machine where server_name = 'E10'",
                install.toString());
        SystemSetting.setProperty("configCenter.replace.root", Files.createTempDirectory(UiTestRig.home(), "ccr").toString());
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void uploadPrecheckExecuteReplacesTheLocalConfigCenter() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("batchId", "b1");
        params.put("sourceKey", "weaver-im");
        JSONObject upload = UiTestRig.upload("configCenter", "uploadStandaloneConfigCenterZip.json", params, "im.zip",
                zip("config-center/weaver-im.properties", "a=new\n"));
        assertEquals(1, upload.getIntValue("status"), upload.toJSONString());

        JSONObject precheck = UiTestRig.post("configCenter", "precheckStandaloneConfigCenterReplace.json", Map.of("batchId", "b1"));
        assertEquals(1, precheck.getIntValue("status"), precheck.toJSONString());
        String taskId = precheck.getJSONObject("data").getString("taskId");

        JSONObject execute = UiTestRig.post("configCenter", "executeStandaloneConfigCenterReplace.json",
                Map.of("taskId", taskId, "requestId", "r1"));
        assertEquals(1, execute.getIntValue("status"), execute.toJSONString());

        String status = null;
        for (int i = 0; i < 100 && !"SUCCESS".equals(status); i++) {
            Thread.sleep(100);
            status = UiTestRig.post("configCenter", "queryStandaloneConfigCenterReplace.json", Map.of("taskId", taskId))
                    .getJSONObject("data").getString("status");
        }
        assertEquals("SUCCESS", status);
        assertEquals("a=new\n", Files.readString(configCenter.resolve("weaver-im.properties")));
        assertTrue(Files.notExists(configCenter.resolve("stale.properties")), "exact mirror of the uploaded folder");
    }

    @Test
    void emptyFieldsAndUnknownSourcesAreRefused() throws Exception {
        JSONObject noBatch = UiTestRig.post("configCenter", "precheckStandaloneConfigCenterReplace.json", Map.of("batchId", " "));
        assertEquals(0, noBatch.getIntValue("status"));
        JSONObject badSource = UiTestRig.upload("configCenter", "uploadStandaloneConfigCenterZip.json",
                Map.of("batchId", "b2", "sourceKey", "other-service"), "x.zip", zip("config-center/a.properties", "a=1"));
        assertEquals(0, badSource.getIntValue("status"));
        JSONObject noTask = UiTestRig.post("configCenter", "executeStandaloneConfigCenterReplace.json", Map.of("taskId", "t"));
        assertEquals(0, noTask.getIntValue("status"));
    }

    @Test
    void precheckRefusesOutsideStandaloneLocalConfig() throws Exception {
        jdbc.update("insert into around_server (id, type, ip, port, deleted) values ('nacos1', 'nacos', '127.0.0.1', '1', '0')");
        try {
            JSONObject precheck = UiTestRig.post("configCenter", "precheckStandaloneConfigCenterReplace.json", Map.of("batchId", "b1"));
            assertEquals(0, precheck.getIntValue("status"));
            assertEquals("PRECHECK_FAILED", precheck.getJSONObject("data").getString("status"));
        } finally {
            jdbc.update("delete from around_server where id = 'nacos1'");
        }
    }
}
