package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.server.NettyServer;

/**
 * Robot pushes over netty reach the monitor's packet handlers: process handles, security
 * software status and top -H output.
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
    void topHOutputIsWritten() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("content", "PID USER %CPU\n1 root 99.0");
        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("127.0.0.9", "server", "TopHCollectHandler", body));
        File dir = new File(RuntimeUtil.getWebAppRootPath(), "data/toph/127.0.0.9");
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            List<java.nio.file.Path> logs = files.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList());
            assertEquals(1, logs.size());
            assertTrue(Files.readString(logs.get(0)).contains("1 root 99.0"));
        }
    }
}
