package weaver.monitor.robot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.util.AESCoder;

/**
 * 经真实的 /robot、/robot/salt servlet 与 ControllerE10 调用机器人（监控端的请求格式）。
 */
class RobotServletTest {

    private static final String E10 = "e-monitor-robot-e10";

    @BeforeAll
    static void startRobot() throws Exception {
        RobotTestSupport.start();
    }

    private static JSONObject call(String action, Map<String, Object> plain, Map<String, String> encrypted) throws Exception {
        return RobotTestSupport.post("/robot", RobotTestSupport.request(E10, action, plain, encrypted));
    }

    private static Map<String, Object> job(String jobId, String group) {
        Map<String, Object> map = new HashMap<>();
        map.put("jobId", jobId);
        map.put("jobGroupId", group);
        return map;
    }

    private static JSONObject listedJob(String jobId) throws Exception {
        JSONObject list = call("SCHEDULE_LIST", null, null);
        assertEquals(1, list.getIntValue("status"));
        for (Object row : list.getJSONArray("data")) {
            if (jobId.equals(((JSONObject) row).getString("jobId"))) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    @Test
    void healthActionsAnswerThroughServletAndControllerE10() throws Exception {
        JSONObject plain = RobotTestSupport.request(E10, "x", null, null);
        plain.put("action", "robotHttpHealthTest");
        plain.put("md5", RobotTestSupport.md5(plain, RobotTestSupport.SALT));
        assertEquals(1, RobotTestSupport.post("/robot", plain).getIntValue("status"));

        JSONObject health = call("robotHttpHealth", null, Collections.singletonMap("test", "ping"));
        assertEquals(1, health.getIntValue("status"));
        assertEquals("ping", health.getString("data"));

        assertEquals(1, call("robotCheckE10", null, Collections.singletonMap("test", "x")).getIntValue("status"));
    }

    @Test
    void saltAndMd5CheckRejectsEveryBrokenRequest() throws Exception {
        JSONObject wrongSalt = RobotTestSupport.request(E10, "robotCheckE10", null, null);
        wrongSalt.put("md5", RobotTestSupport.md5(wrongSalt, "other-salt"));
        assertEquals("salt error", RobotTestSupport.post("/robot", wrongSalt).getString("msg"));

        JSONObject tampered = RobotTestSupport.request(E10, "robotCheckE10", null, null);
        tampered.put("extra", "added after md5");
        assertEquals("salt error", RobotTestSupport.post("/robot", tampered).getString("msg"));

        JSONObject old = RobotTestSupport.request(E10, "robotCheckE10", null, null);
        old.put("time", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        old.put("md5", RobotTestSupport.md5(old, RobotTestSupport.SALT));
        assertEquals("salt error", RobotTestSupport.post("/robot", old).getString("msg"));

        JSONObject badTime = RobotTestSupport.request(E10, "robotCheckE10", null, null);
        badTime.put("time", "yesterday");
        badTime.put("md5", RobotTestSupport.md5(badTime, RobotTestSupport.SALT));
        assertEquals("salt error", RobotTestSupport.post("/robot", badTime).getString("msg"));

        JSONObject noMd5 = RobotTestSupport.request(E10, "robotCheckE10", null, null);
        noMd5.remove("md5");
        assertEquals("salt error", RobotTestSupport.post("/robot", noMd5).getString("msg"));

        // md5 比较不区分大小写
        JSONObject lower = RobotTestSupport.request(E10, "robotCheckE10", null, Collections.singletonMap("test", "x"));
        lower.put("md5", lower.getString("md5").toLowerCase());
        assertEquals(1, RobotTestSupport.post("/robot", lower).getIntValue("status"));

        assertEquals("params error", JSON.parseObject(RobotTestSupport.postRaw("/robot", "not json")).getString("msg"));
    }

    @Test
    void unknownOrUndecryptablePluginIdIsAnsweredWithAnError() throws Exception {
        JSONObject unknown = RobotTestSupport.post("/robot", RobotTestSupport.request("e-monitor-robot-nope", "robotCheckE10", null, null));
        assertEquals(0, unknown.getIntValue("status"));
        assertTrue(unknown.getString("msg").contains("e-monitor-robot-nope"));

        JSONObject foreign = RobotTestSupport.request(E10, "robotCheckE10", null, null);
        foreign.put("pluginId", AESCoder.encrypt(E10, "other-salt"));
        foreign.put("md5", RobotTestSupport.md5(foreign, RobotTestSupport.SALT));
        JSONObject reply = RobotTestSupport.post("/robot", foreign);
        assertEquals(0, reply.getIntValue("status"));
        assertEquals("AESCoder decrypt pluginId error", reply.getString("msg"));
    }

    @Test
    void schedulerControlChangesTheRobotJobs() throws Exception {
        JSONObject delLog = listedJob("jobDelLog");
        assertNotNull(delLog);
        assertEquals("monitor-robot-delLog", delLog.getString("jobGroupId"));
        assertEquals("NORMAL", delLog.getString("status"));

        assertEquals(1, call("SCHEDULE_PAUSE", job("jobDelLog", "monitor-robot-delLog"), null).getIntValue("status"));
        assertEquals("PAUSED", listedJob("jobDelLog").getString("status"));
        assertEquals(1, call("SCHEDULE_RESUME", job("jobDelLog", "monitor-robot-delLog"), null).getIntValue("status"));
        assertEquals("NORMAL", listedJob("jobDelLog").getString("status"));

        Map<String, Object> reschedule = job("jobDelLog", "monitor-robot-delLog");
        reschedule.put("scheduleType", "CRON");
        reschedule.put("cronExpression", "0 30 3 * * ?");
        assertEquals(1, call("SCHEDULE_RESCHEDULE", reschedule, null).getIntValue("status"));
        assertEquals("0 30 3 * * ?", listedJob("jobDelLog").getString("cronExpression"));

        assertEquals(0, call("SCHEDULE_TRIGGER", job("noSuchJob", "monitor-robot-delLog"), null).getIntValue("status"));
    }

    @Test
    void enabledExecutionLogRecordsATriggeredRun() throws Exception {
        Map<String, Object> enable = new HashMap<>();
        enable.put("enabled", true);
        assertEquals(1, call("SCHEDULE_LOG_ENABLE", enable, null).getIntValue("status"));
        try {
            assertEquals(1, call("SCHEDULE_TRIGGER", job("jobDelLog", "monitor-robot-delLog"), null).getIntValue("status"));
            File dir = RobotTestSupport.file("app/logs/schedule");
            String text = "";
            long deadline = System.currentTimeMillis() + 10000;
            while (!text.contains("\"SUCCESS\"") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                File[] files = dir.listFiles((d, n) -> n.startsWith("schedule-execution-"));
                text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            }
            assertTrue(text.contains("\"jobId\":\"jobDelLog\""), text);
            assertTrue(text.contains("\"SUCCESS\""), text);
        } finally {
            enable.put("enabled", false);
            call("SCHEDULE_LOG_ENABLE", enable, null);
        }
    }

    @Test
    void registerAndUnregisterOnRobotSalt() throws Exception {
        File props = RobotTestSupport.file("robot.properties");
        assertEquals(1, RobotTestSupport.post("/robot/salt", RobotTestSupport.request(null, "register", null, null)).getIntValue("status"));
        Properties stored = new Properties();
        stored.load(new java.io.StringReader(new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8)));
        assertEquals("true", stored.getProperty("weaver.monitor.robot.salt.register"));
        assertEquals("127.0.0.1", stored.getProperty("weaver.monitor.robot.salt.ip"));
        assertEquals(RobotTestSupport.SALT, stored.getProperty("weaver.monitor.robot.salt"));

        assertEquals(0, RobotTestSupport.post("/robot/salt", RobotTestSupport.request(null, "register", null, null)).getIntValue("status"));
        assertEquals(1, RobotTestSupport.post("/robot/salt", RobotTestSupport.request(null, "unregister", null, null)).getIntValue("status"));

        // 不认识的 action 只回一个 JSON
        String raw = RobotTestSupport.postRaw("/robot/salt", RobotTestSupport.request(null, "noSuchAction", null, null).toJSONString());
        assertEquals(0, JSON.parseObject(raw).getIntValue("status"));
        assertEquals(raw.indexOf('{'), raw.lastIndexOf('{'), raw);
    }

    /** the monitor's file push and pull (/robot/upload with the signed X-Robot-Auth header, /robot/download) */
    @Test
    void filesArePushedUnzippedAndPulledBackOnlyWithTheSalt() throws Exception {
        File dir = RobotTestSupport.file("transfer");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("conf/a.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> params = new HashMap<>();
        params.put("path", dir.getPath());
        params.put("fileName", "../pkg.zip");
        params.put("unzip", "true");
        String auth = URLEncoder.encode(RobotTestSupport.request("e-monitor-robot-server", "upload", null, params).toJSONString(), "UTF-8");
        JSONObject up = JSON.parseObject(send("/robot/upload", auth, zip.toByteArray()).body());
        assertEquals(1, up.getIntValue("status"), up.toJSONString());
        assertTrue(new File(dir, "pkg.zip").isFile(), "the name is kept inside path");
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "conf/a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("salt error", JSON.parseObject(send("/robot/upload", auth.replace("md5", "x"), new byte[]{1}).body()).getString("msg"));

        JSONObject pull = RobotTestSupport.request("e-monitor-robot-server", "download", null,
                Collections.singletonMap("filePath", new File(dir, "conf/a.txt").getPath()));
        HttpResponse<String> got = send("/robot/download", null, pull.toJSONString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, got.statusCode());
        assertEquals("hello", got.body());
        JSONObject missing = RobotTestSupport.request("e-monitor-robot-server", "download", null,
                Collections.singletonMap("filePath", new File(dir, "none").getPath()));
        assertEquals(404, send("/robot/download", null, missing.toJSONString().getBytes(StandardCharsets.UTF_8)).statusCode());
    }

    private static HttpResponse<String> send(String path, String auth, byte[] body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(
                RobotTestSupport.baseUrl() + path)).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (auth != null) {
            builder.header("X-Robot-Auth", auth);
        }
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
