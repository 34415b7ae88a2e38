package weaver.monitor.rule.common.ui;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The running monitor for the UI controller tests: posts to /&lt;control&gt;/&lt;operation&gt; through the
 * dispatcher, and registers this machine (127.0.0.1) as the master node.
 */
final class UiTestRig {
    static final String MASTER_ID = "h7-master";

    private UiTestRig() {
    }

    static synchronized JdbcTemplate start() throws Exception {
        MonitorTestContext.start();
        JdbcTemplate jdbc = MonitorTestContext.jdbc();
        if (jdbc.queryForList("select id from machine_info where id = ?", MASTER_ID).isEmpty()) {
            jdbc.update("insert into machine_info (id, ip, machine_name, enable) values (?, '127.0.0.1', '运维平台主节点', '1')", MASTER_ID);
        }
        SystemSetting.setProperty("setting-ip", "127.0.0.1");
        MachineInfoManager.getInstance().resetLocalCache();
        return jdbc;
    }

    static Path home() {
        return MonitorTestContext.home();
    }

    /** a successful install task with one installed server on the master node */
    static String installServer(JdbcTemplate jdbc, String serverName, String installPath) {
        String taskId = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        jdbc.update("update server_install_task set deleted = 1");
        jdbc.update("insert into server_install_task (id, deploy, status, deleted, create_time) values (?, 'standalone', 4, 0, ?)",
                taskId, new Timestamp(System.currentTimeMillis()));
        jdbc.update("insert into server_machine (id, machine_id, server_name, install_path, status, enable, deleted, task_id) values (?,?,?,?,4,1,0,?)",
                UUID.randomUUID().toString(), MASTER_ID, serverName, installPath, taskId);
        return taskId;
    }

    static JSONObject post(String control, String operation, Object body) throws Exception {
        HttpResponse<String> response = MonitorTestContext.postJson("/" + control + "/" + operation, JSON.toJSONString(body));
        return parse(response);
    }

    static JSONObject upload(String control, String operation, Map<String, String> params, String fileName, byte[] content)
            throws Exception {
        String boundary = "----h7" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : params.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        int port = ((WebServerApplicationContext) MonitorTestContext.start()).getWebServer().getPort();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + control + "/" + operation))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        ("admin:" + MonitorTestContext.PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build();
        return parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
    }

    private static JSONObject parse(HttpResponse<String> response) {
        if (response.body() == null || !response.body().trim().startsWith("{")) {
            JSONObject o = new JSONObject();
            o.put("httpStatus", response.statusCode());
            o.put("body", response.body());
            return o;
        }
        JSONObject o = JSON.parseObject(response.body());
        o.put("httpStatus", response.statusCode());
        return o;
    }
}
