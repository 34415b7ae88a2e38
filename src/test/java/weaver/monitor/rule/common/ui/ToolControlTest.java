package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import cn.hutool.core.codec.Base32;
import cn.hutool.crypto.digest.otp.TOTP;
import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.model.BaseException;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.MysqlService;

/**
 * T1-T11: the tools operations posted to the running monitor (/tools/&lt;operation&gt;).
 */
class ToolControlTest {
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void setUp() throws Exception {
        jdbc = UiTestRig.start();
    }

    private static JSONObject post(String operation, Map<String, Object> body) throws Exception {
        return UiTestRig.post("tools", operation, body);
    }

    private static Map<String, Object> body(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void t1RedisMonitorIsAddedOnceAndAnUnreachableOneIsRefused() throws Exception {
        MonitorTestContext.assumeListening(6379, "redis-server");
        jdbc.update("delete from redis_monitor");
        assertEquals(1, post("addRedisMonitor.json", body("redidName", "cache", "ip", "127.0.0.1", "port", "6379", "paw", "")).getIntValue("data"));
        assertEquals(-2, post("addRedisMonitor.json", body("redidName", "cache", "ip", "127.0.0.1", "port", "6379", "paw", "")).getIntValue("data"),
                "the same ip:port twice");
        assertEquals(-3, post("addRedisMonitor.json", body("redidName", "x", "ip", "127.0.0.1", "port", "1", "paw", "")).getIntValue("data"),
                "nothing listens");
        assertEquals(0, post("testRedisConnection.json", body()).getIntValue("status"), "empty fields");
        assertEquals(1, post("getRedisMonitorList.json", body()).getJSONArray("data").size());
    }

    @Test
    void t2DbMonitorListAndSqlConsoleRefuseAnEmptyAddress() throws Exception {
        jdbc.update("delete from db_monitor");
        jdbc.update("insert into db_monitor (id, name, db_type, ip, port, db_name, username, password) values ('m1','main','mysql','127.0.0.1','3306','ecology','root','x')");
        JSONArray list = post("getDBMonitorList.json", body("dbType", "mysql")).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals("mysql", list.getJSONObject(0).getString("dbType"), "the alias keeps its case on H2, as on MySQL");
        assertEquals(0, post("getDBMonitorList.json", body("dbType", "oracle")).getJSONArray("data").size());
        JSONObject noAddress = post("queryMysqlSqlResult.json", body("sql", "select 1"));
        assertEquals(500, noAddress.getIntValue("status"));
        assertEquals("ip和端口不能为空", noAddress.getString("msg"));
        JSONObject write = post("queryMysqlSqlResult.json", body("ip", "127.0.0.1", "port", "3306", "sql", "delete from t"));
        assertEquals(500, write.getIntValue("status"));
        assertEquals("只允许执行查询语句: delete", write.getString("msg"), "a write statement is intercepted");
        BaseException st = assertThrows(BaseException.class, () -> MysqlService.getInstance().querySTResult(
                body("ip", "127.0.0.1", "port", "2003", "dbName", "osrdb", "sql", "select 1")));
        assertTrue(st.getMessage().contains("jdbc:oscar://127.0.0.1:2003/osrdb"), "ShenTong, not DM: " + st.getMessage());
    }

    @Test
    void t2bPostgresqlIsQueriedThroughTheConsoleAndTheDbMonitor() throws Exception {
        MonitorTestContext.assumeListening(5432, "PostgreSQL");
        JSONObject row = post("queryPGResult.json", body("ip", "127.0.0.1", "port", "5432", "dbName", "monitor_test",
                "username", "monitor_test", "password", "monitor_test", "sql", "select current_database() as db, 1 + 1 as two"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("monitor_test", row.getString("db"));
        assertEquals(2, row.getIntValue("two"));
        JSONObject bad = post("queryPGResult.json", body("ip", "127.0.0.1", "port", "5432", "dbName", "monitor_test",
                "username", "monitor_test", "password", "monitor_test", "sql", "select * from no_such_table"));
        assertEquals(500, bad.getIntValue("status"));
        assertTrue(bad.getString("msg").startsWith("执行sql失败: ") && bad.getString("msg").contains("no_such_table"), bad.getString("msg"));
        jdbc.update("insert into db_monitor (id, name, db_type, ip, port, db_name, username, password) values "
                + "('pg1','pg','PG','127.0.0.1','5432','monitor_test','monitor_test','monitor_test')");
        assertEquals("monitor_test", post("getDbData.json", body("dbType", "PG", "id", "pg1")).getJSONArray("data")
                .getJSONObject(0).getString("datname"));
    }

    @Test
    void t3TotpSecretIsIssuedForTheSignedInUserAndOnlyItsCodePasses() throws Exception {
        JSONObject secret = post("getSecret.json", body()).getJSONObject("data");
        String key = secret.getString("secretKey");
        assertEquals("otpauth://totp/admin?secret=" + key, secret.getString("url"));
        assertEquals(key, SystemSetting.getProperty("secret_admin"));
        String code = String.format("%06d", new TOTP(Base32.decode(key)).generate(Instant.now()));
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        assertTrue(post("secretVerify.json", body("code", code)).getBooleanValue("data"));
        assertFalse(post("secretVerify.json", body("code", wrong)).getBooleanValue("data"));
        assertFalse(post("secretVerify.json", body("code", code, "username", "nobody")).getBooleanValue("data"), "no secret for that user");
        post("openSecret.json", body("code", "1"));
        assertEquals("1", post("getSecretStatus.json", body()).getString("data"));
    }

    @Test
    void t4AllowListCannotOpenWithoutSegmentsAndOpensWithOne() throws Exception {
        jdbc.update("delete from monitor_ip_req");
        JSONObject refused = post("setNetworkSegment.json", body("ipList", List.of(), "network", List.of(), "open", true));
        assertEquals("未设置网段ip请添加后再试", refused.getString("msg"), refused.toJSONString());
        assertEquals(500, post("setNetworkSegment.json", body("ipList", List.of(), "network", List.of("127.0.0.0/8"), "open", true)).getIntValue("status"),
                "segments are saved after the open check, so a first save cannot open");
        assertTrue(post("setNetworkSegment.json", body("ipList", List.of(), "network", List.of("127.0.0.0/8"), "open", false)).getBooleanValue("data"));
        assertTrue(post("setNetworkSegment.json", body("ipList", List.of(), "network", List.of("127.0.0.0/8"), "open", true)).getBooleanValue("data"));
        JSONObject list = post("getMonitorNetworkList.json", body()).getJSONObject("data");
        assertTrue(list.getBooleanValue("open"));
        assertEquals("127.0.0.0/8", list.getJSONArray("monitorIpReqs").getJSONObject(0).getString("ip"));
        assertTrue(post("setNetworkSegment.json", body("ipList", List.of(), "network", List.of(), "open", false)).getBooleanValue("data"));
        assertTrue(post("deleteMonitorNetwork.json", body("ipList", List.of("127.0.0.0/8"))).getBooleanValue("data"));
        assertFalse(post("getMonitorNetworkList.json", body()).getJSONObject("data").getBooleanValue("open"));
    }

    @Test
    void t5SystemSettingsAreStoredAndReadBack() throws Exception {
        jdbc.update("delete from monitor_system_settings where set_name = 'h2.console.enable'");
        JSONObject fresh = post("getSystemSetting.json", body());
        assertEquals(1, fresh.getIntValue("status"), "no h2 console row yet: " + fresh.toJSONString());
        assertFalse(fresh.getJSONObject("data").getBooleanValue("h2ConsoleEnable"));
        assertTrue(post("updateSystemSetting.json", body("datasourceNum", 3, "agentUpgrade", "robot", "h2ConsoleEnable", false,
                "batchStartServerNum", 20, "hostOpen", true, "hostList", List.of("a.example"))).getBooleanValue("data"));
        JSONObject s = post("getSystemSetting.json", body()).getJSONObject("data");
        assertEquals(3, s.getIntValue("datasourceNum"));
        assertEquals("robot", s.getString("agentUpgrade"));
        assertEquals(20, s.getIntValue("batchStartServerNum"));
        assertFalse(s.getBooleanValue("h2ConsoleEnable"));
        assertTrue(s.getBooleanValue("hostOpen"));
        assertEquals("a.example", s.getJSONArray("hostList").getString(0));
    }

    /** the agent put into the try JVM: writes its argument to attached.txt in that JVM's working folder */
    public static class ApmAgent {
        public static void agentmain(String args) throws Exception {
            Files.writeString(Path.of(System.getProperty("user.dir"), "attached.txt"), args);
        }
    }

    /** a service folder holding weaverAgent/weaver-emonitor-runtime.jar (ApmAgent), and a JVM started in it */
    private static Process serviceJvm(Path dir) throws Exception {
        Path agentDir = Files.createDirectories(dir.resolve("weaverAgent"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(new Attributes.Name("Agent-Class"), ApmAgent.class.getName());
        String entry = ApmAgent.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(agentDir.resolve("weaver-emonitor-runtime.jar")), manifest);
             InputStream in = ApmAgent.class.getResourceAsStream("/" + entry)) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(in.readAllBytes());
            jar.closeEntry();
        }
        Path main = dir.resolve("Sleep.java");
        Files.writeString(main, "public class Sleep { public static void main(String[] a) throws Exception { Thread.sleep(120000); } }");
        return new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), main.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
    }

    @Test
    void t6AgentIsLoadedIntoTheServersJvmOnTheMaster() throws Exception {
        assertEquals(500, post("tools_attachAgent.json", body("serverId", "no-such-server")).getIntValue("httpStatus"));

        Path dir = Files.createTempDirectory(UiTestRig.home(), "apm");
        Process jvm = serviceJvm(dir);
        try {
            jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, pid, serverstatus, status, enable) values (?,?,?,?,?,?,6,4,1)",
                    "apm-try", UiTestRig.MASTER_ID, "weaver-apm-try", "E10_MICRO", dir.toString(), (int) jvm.pid());
            JSONObject r = null;
            for (int i = 0; i < 20 && (r == null || r.getIntValue("status") != 1); i++) {
                Thread.sleep(500);
                r = post("tools_attachAgent.json", body("serverId", "apm-try"));
            }
            assertEquals("weaver-apm-tryagent注入成功", r.getString("data"), r.toJSONString());
            assertEquals("5000,180000", Files.readString(dir.resolve("attached.txt")));
        } finally {
            jvm.destroyForcibly();
            jdbc.update("delete from server_machine where id = 'apm-try'");
        }
    }

    @Test
    void t6bAgentIsLoadedThroughTheRobotOfTheServersMachine() throws Exception {
        Path dir = Files.createTempDirectory(UiTestRig.home(), "apm");
        Process jvm = serviceJvm(dir);
        // the robot of 127.0.0.2, connected to the monitor's netty server, lists the service among its own
        NettyCommon.getInstance().getSocketClient().start("127.0.0.1", NettyServer.getInstance().start(0), "127.0.0.2");
        Files.createDirectories(Path.of(RuntimeUtil.getAppDataPath()));
        Files.writeString(Path.of(RuntimeUtil.getAppDataPath(), "serverInfo.json"), "[{\"id\":\"apm-node\",\"serverName\":\"weaver-apm-node\","
                + "\"servertype\":\"E10_MICRO\",\"rootdir\":\"" + dir + "\"}]");
        try {
            jdbc.update("insert into machine_info (id, ip, enable) values ('apm-m2', '127.0.0.2', '1')");
            jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, status, enable) values ('apm-node', 'apm-m2', "
                    + "'weaver-apm-node', 'E10_MICRO', ?, 4, 1)", dir.toString());
            for (int i = 0; i < 20 && !Files.exists(dir.resolve("attached.txt")); i++) {
                Thread.sleep(500);
                post("tools_attachAgent.json", body("serverId", "apm-node"));
            }
            assertEquals("5000,180000", Files.readString(dir.resolve("attached.txt")));
        } finally {
            jvm.destroyForcibly();
            NettyCommon.getInstance().getSocketClient().stop();
            jdbc.update("delete from server_machine where id = 'apm-node'");
            jdbc.update("delete from machine_info where id = 'apm-m2'");
        }
    }

    @Test
    void t7InitSqlFolderIsRenamedToTheMergedDbAndBadNamesAreRefused() throws Exception {
        File dbDir = new File(InstallConstant.UP_SQLFILE_PATH, "weaver-merge-service/ecology_old");
        assertTrue(dbDir.mkdirs() || dbDir.isDirectory());
        assertTrue(post("tools_updateInitSql.json", body("server_name", "weaver-merge-service", "after_db_name", "ecology_new")).getBooleanValue("data"));
        assertTrue(new File(InstallConstant.UP_SQLFILE_PATH, "weaver-merge-service/ecology_new").isDirectory());
        assertFalse(dbDir.exists());
        assertEquals(500, post("tools_updateInitSql.json", body("server_name", "../etc", "after_db_name", "x")).getIntValue("httpStatus"));
        assertEquals(500, post("tools_updateInitSql.json", body("server_name", "weaver-merge-service")).getIntValue("httpStatus"), "no db name");
    }

    @Test
    void t7bSplitServiceTakesACopyOfTheUpgradeRecordsAndTheOriginalKeepsThem() throws Exception {
        jdbc.update("insert into up_sql_execute_log (task_id, sql_file_name, server_name, db_name) values ('t7b', 'a.sql', 'weaver-split-old', 'ecology_old')");
        assertTrue(post("tools_updateUpTable.json", body("old_db_name", "ecology_old", "target_db_name", "ecology_split",
                "old_service_name", "weaver-split-old", "target_service_name", "weaver-split-new")).getBooleanValue("data"));
        assertEquals(1, jdbc.queryForObject("select count(*) from up_sql_execute_log where task_id = 't7b' and server_name = 'weaver-split-old' and db_name = 'ecology_old'", Integer.class));
        assertEquals(1, jdbc.queryForObject("select count(*) from up_sql_execute_log where task_id = 't7b' and server_name = 'weaver-split-new' and db_name = 'ecology_split' and sql_file_name = 'a.sql'", Integer.class));
    }

    @Test
    void t8DiskCheckScheduleIsKeptPerIpAndTheWriteSpeedIsMeasured() throws Exception {
        JSONObject s = post("tools_scheduleDiskCheck.json", body("ip", "127.0.0.1", "path", "/", "scheduledTime", "2030-01-01 02:00")).getJSONObject("data");
        assertEquals("pending", s.getString("status"));
        assertEquals("/", post("tools_getDiskCheckSchedule.json", body("ip", "127.0.0.1")).getJSONObject("data").getString("path"));
        post("tools_cancelDiskCheckSchedule.json", body("ip", "127.0.0.1"));
        assertNull(post("tools_getDiskCheckSchedule.json", body("ip", "127.0.0.1")).get("data"));
        // the write-speed check itself (dd of 1000 MiB with dsync on this machine) and its compliance reading
        JSONObject check = post("tools_testDiskCheckUtil.json", body("ip", "127.0.0.1", "path", "/tmp")).getJSONObject("data");
        assertTrue(check.getDoubleValue("writeSpeedMBps") > 0, check.toJSONString());
        JSONObject compliance = post("tools_testcheckDiskCompliance.json", body("ip", "127.0.0.1", "path", "/tmp")).getJSONObject("data");
        assertEquals(check.getDoubleValue("writeSpeedMBps") < 7 ? "CRITICAL" : check.getDoubleValue("writeSpeedMBps") < 20 ? "WARN" : "COMPLIANT",
                compliance.getString("status"), compliance.toJSONString());
    }

    @Test
    void t9PodAlertsAreEmptyWithoutContainerMachines() throws Exception {
        JSONObject r = post("tools_checkPodAlerts.json", body());
        assertEquals(1, r.getIntValue("status"), r.toJSONString());
        assertTrue(r.getJSONArray("data").isEmpty());
    }

    @Test
    void t10AiTestAnswersThroughTheConfiguredService() throws Exception {
        HttpServer ai = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ai.createContext("/", exchange -> {
            byte[] bytes = "{\"answer\":\"ok from ai\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        ai.start();
        try {
            SystemSetting.setProperty("ai.chat.url", "http://127.0.0.1:" + ai.getAddress().getPort() + "/");
            assertEquals("ok from ai", post("tools_testAI.json", body("input", "hello")).getString("data"));
        } finally {
            ai.stop(0);
            SystemSetting.setProperty("ai.chat.url", null);
        }
        assertEquals(500, post("tools_testAI.json", body("input", "hello")).getIntValue("httpStatus"), "no AI service set");
    }

    @Test
    void t12DbExportOfTheDefaultH2DatabaseWritesItsTables() throws Exception {
        assertEquals(200, post("tools_testExportDB.json", body()).getIntValue("httpStatus"));
        File[] exports = UiTestRig.home().resolve("backup/db").toFile().listFiles();
        assertEquals(1, exports.length);
        assertTrue(exports[0].list((d, name) -> name.startsWith("machine_info_")).length > 0);
    }

    @Test
    void t11MasterNodeInfoIsThisMachine() throws Exception {
        JSONObject info = post("tools_getMasterNodeInfo.json", body()).getJSONObject("data");
        assertEquals("127.0.0.1", info.getString("ip"));
    }

    /** HTTP status of a request sent from the given loopback address (the login is not given: 401 means it passed the allow-list) */
    private static int statusFrom(String source) throws Exception {
        int port = ((WebServerApplicationContext) MonitorTestContext.start()).getWebServer().getPort();
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(source, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            socket.getOutputStream().write("GET /system/index.html HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            return Integer.parseInt(statusLine.split(" ")[1]);
        }
    }

    @Test
    void t12OpenAllowListRefusesAndRecordsAnUnlistedAddress() throws Exception {
        jdbc.update("delete from monitor_ip_req");
        assertTrue(post("setNetworkSegment.json", body("ipList", List.of("127.0.0.1"), "network", List.of("127.0.0.2/31"), "open", true)).getBooleanValue("data"));
        try {
            assertEquals(401, statusFrom("127.0.0.3"), "inside a listed segment");
            assertEquals(403, statusFrom("127.0.0.4"));
            assertEquals(403, statusFrom("127.0.0.4"));
            assertEquals(List.of("127.0.0.4"), post("getMonitorReqIp.json", body()).getJSONObject("data").getJSONArray("ipList"));
            // the last entries deleted while open: an empty list refuses nobody
            assertTrue(post("deleteMonitorNetwork.json", body("ipList", List.of("127.0.0.1", "127.0.0.2/31"))).getBooleanValue("data"));
            assertEquals(401, statusFrom("127.0.0.4"));
        } finally {
            assertTrue(post("setNetworkSegment.json", body("ipList", List.of(), "network", List.of(), "open", false)).getBooleanValue("data"));
        }
        assertEquals(401, statusFrom("127.0.0.4"), "closed: every address passes");
    }
}
