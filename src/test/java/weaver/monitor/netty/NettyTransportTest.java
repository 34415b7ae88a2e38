package weaver.monitor.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.handler.RecordingTestHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.RobotTestSupport;

/**
 * 机器人（NettyCommon 的连接）与监控端 NettyServer 之间经 SendMsgProcessor 收发。
 */
class NettyTransportTest {

    @BeforeAll
    static void start() throws Exception {
        RobotTestSupport.start();
    }

    @BeforeEach
    void clear() {
        RecordingTestHandler.RECEIVED.clear();
    }

    private static DataPacket received() throws InterruptedException {
        DataPacket packet = RecordingTestHandler.RECEIVED.poll(5, TimeUnit.SECONDS);
        assertNotNull(packet, "handler was not called");
        return packet;
    }

    @Test
    void robotPushReachesTheServerHandlerWithFastjsonBody() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("defender", "1");
        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("sid###name", "rule", "RecordingTestHandler", map));
        DataPacket packet = received();
        assertEquals("sid###name", packet.getSign());
        assertEquals("127.0.0.1", packet.getIp());
        assertInstanceOf(JSONObject.class, packet.getBody());
        assertEquals("1", ((JSONObject) packet.getBody()).getString("defender"));

        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("rule", "RecordingTestHandler", "{\"code\":200}"));
        packet = received();
        assertEquals(NettyCommon.getInstance().getSocketClient().getClientId(), packet.getSign());
        assertEquals("{\"code\":200}", packet.getBody());

        assertTrue(SendMsgProcessor.getInstance().sendDataToServer("ip", "rule", "RecordingTestHandler", Arrays.asList(map, map)));
        JSONArray list = (JSONArray) received().getBody();
        assertEquals(2, list.size());
    }

    @Test
    void missingHandlerOrRefusingHandlerIsAFailedSend() throws Exception {
        assertFalse(SendMsgProcessor.getInstance().sendDataToServer("ip", "rule", "NoSuchHandler", "x"));
        assertFalse(SendMsgProcessor.getInstance().sendDataToServer("ip", "rule", "RecordingTestHandler", "refuse"));
        received();
    }

    @Test
    void monitorReachesTheRegisteredRobot() throws Exception {
        String clientId = NettyCommon.getInstance().getSocketClient().getClientId();
        Map<String, Object> body = new HashMap<>();
        body.put("id", "42");
        assertTrue(SendMsgProcessor.getInstance().sendDataToClient(clientId, "e10", "RecordingTestHandler", body));
        assertEquals("42", ((JSONObject) received().getBody()).getString("id"));
        assertFalse(SendMsgProcessor.getInstance().sendDataToClient("unknown-robot", "e10", "RecordingTestHandler", body));
    }

    @Test
    void fileSentToServerIsWrittenAtDestPath() throws Exception {
        File source = new File(RobotTestSupport.home().toFile(), "send-src.txt");
        Files.write(source.toPath(), "内容".getBytes(StandardCharsets.UTF_8));
        File dest = new File(RuntimeUtil.getMonitorPath(), "received/dest.txt");
        assertTrue(SendMsgProcessor.getInstance().sendFileToServer(source.getAbsolutePath(), dest.getAbsolutePath(), 5000));
        assertEquals("内容", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

        // a destination outside the monitor's home is refused
        File outside = new File(RuntimeUtil.getMonitorPath(), "../netty-outside-" + System.nanoTime() + ".txt");
        assertFalse(SendMsgProcessor.getInstance().sendFileToServer(source.getAbsolutePath(), outside.getPath(), 5000));
        assertFalse(outside.exists());
    }
}
