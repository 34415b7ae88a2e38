package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.web.context.WebServerApplicationContext;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.robot.e10.job.JobCollectE10DruidDbPool;
import weaver.monitor.robot.server.RobotServerCall;

/**
 * Robot pushes over netty reach the monitor's packet handlers: process handles, security
 * software status, top -H output, a script's output lines on a page and the E10 stand-in's Druid pool.
 */
@ExtendWith(MonitorTestContext.class)
class NettyIntakeTest {

    @BeforeAll
    static void connect() throws Exception {
        int port = NettyServer.getInstance().start(0);
        NettyCommon.getInstance().getSocketClient().start("127.0.0.1", port, "127.0.0.1");
        for (int i = 0; i < 50 && !NettyCommon.getInstance().getSocketClient().isConnected(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void disconnect() {
        NettyCommon.getInstance().getSocketClient().stop();
    }

    @Test
    void processHandlesAreStored() {
        Map<String, Object> body = new HashMap<>();
        body.put("time", 1700000000L);
        body.put("serverId", "s1");
        body.put("pid", "123");
        body.put("processName", "java");
        body.put("currentHandles", 300);
        body.put("maxHandles", 65535);
        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("127.0.0.1", "collect", "ProcessHandlePacketHandler", body));
        List<Map<String, Object>> rows = MonitorTestContext.jdbc().queryForList(
                "select * from process_handle_info where server_id='s1'");
        assertEquals(1, rows.size());
        assertEquals("127.0.0.1", rows.get(0).get("ip"));
        assertEquals(300L, ((Number) rows.get(0).get("current_handles")).longValue());
        assertEquals(1700000000000L, ((java.util.Date) rows.get(0).get("info_time")).getTime());
    }

    @Test
    void securitySoftwareStatusIsKeptPerSender() {
        Map<String, Object> body = new HashMap<>();
        body.put("defender", "1");
        body.put("360Security", "0");
        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("server", "E10CheckDefenderHandler", body));
        assertEquals("1", System.getProperty("127.0.0.1defender"));
        assertEquals("0", System.getProperty("127.0.0.1360Security"));
        assertTrue(System.getProperty("127.0.0.1CheckDefenderTime") != null);
    }

    @Test
    void scriptOutputLinesArriveOnThePagesWebsocket() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        int port = ((WebServerApplicationContext) MonitorTestContext.start()).getWebServer().getPort();
        WebSocket page = HttpClient.newHttpClient().newWebSocketBuilder()
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + MonitorTestContext.PASSWORD).getBytes()))
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/websocket/push-page"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        lines.add(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            File script = Files.createTempFile("push", ".sh").toFile();
            Files.writeString(script.toPath(), "echo step one\necho step two\n");
            Map<String, Object> result = RobotServerCall.call("EXEC_SCRIPT_PUSH_MSG", "shellPath", script.getPath(), "execPath", script.getParent(),
                    "overTime", "10000", "mark", "m", "targetPage", "push-page", "dataType", "d");
            assertEquals("step one\\nstep two", result.get("data"));
            assertEquals("step one", lines.poll(10, TimeUnit.SECONDS));
            assertEquals("step two", lines.poll(10, TimeUnit.SECONDS));
        } finally {
            page.abort();
        }
    }

    @Test
    void druidPoolOfTheE10StandInIsStored() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process e10 = new ProcessBuilder("python3", "stubs/e10/e10_stub.py", String.valueOf(port)).start();
        try {
            Files.createDirectories(Path.of(RuntimeUtil.getAppDataPath()));
            Files.writeString(Path.of(RuntimeUtil.getAppDataPath(), "serverInfo.json"), "[{\"id\":\"druid-s\",\"serverName\":\"weaver-base\","
                    + "\"servertype\":\"E10_MICRO\",\"serverUrl\":\"http://127.0.0.1:" + port + "\"}]");
            List<Map<String, Object>> rows = List.of();
            for (int i = 0; i < 50 && rows.isEmpty(); i++) {
                Thread.sleep(200);
                new JobCollectE10DruidDbPool().execute(null);
                rows = MonitorTestContext.jdbc().queryForList("select * from e10druidpoolinfo where server_id='druid-s'");
            }
            assertEquals("weaverDruidDataSource", rows.get(0).get("name"));
            assertEquals("3", rows.get(0).get("active_count"));
        } finally {
            e10.destroy();
        }
    }

    @Test
    void topHOutputIsWritten() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("content", "PID USER %CPU\n1 root 99.0");
        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("127.0.0.9", "server", "TopHCollectHandler", body));
        // the folder DelLogRule cleans
        File dir = new File(RuntimeUtil.getAppDataPath(), "toph/127.0.0.9");
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            List<java.nio.file.Path> logs = files.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList());
            assertEquals(1, logs.size());
            assertTrue(Files.readString(logs.get(0)).contains("1 root 99.0"));
        }
    }
}
