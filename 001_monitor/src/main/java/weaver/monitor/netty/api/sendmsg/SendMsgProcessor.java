package weaver.monitor.netty.api.sendmsg;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.client.NettyClient;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.server.NettyServer;

/**
 * netty 发送入口，两个方向共用：sendDataToServer / sendFileToServer 由机器人经 NettyCommon 的连接发往监控端，
 * sendDataToClient 由监控端经 NettyServer 发往已连上的机器人。都等待对方回复，对方 handler 执行成功（且没有返回
 * status 为 0 的结果）时返回 true。
 */
public class SendMsgProcessor {

    private static final Logger logger = LogManager.getLogger(SendMsgProcessor.class.getName());

    /** 等待回复的毫秒数 */
    public static final long REPLY_TIMEOUT_MS = 30000;

    private static final SendMsgProcessor INSTANCE = new SendMsgProcessor();

    private SendMsgProcessor() {
    }

    public static SendMsgProcessor getInstance() {
        return INSTANCE;
    }

    public boolean sendDataToServer(String sign, String rule, String handler, Object body) {
        DataPacket packet = packet(DataPacket.TYPE_REQUEST, sign, rule, handler, body);
        return succeeded(NettyCommon.getInstance().getSocketClient().request(packet, REPLY_TIMEOUT_MS), handler);
    }

    /**
     * sign 为本机器人的 clientId。
     */
    public boolean sendDataToServer(String rule, String handler, Object body) {
        return sendDataToServer(NettyCommon.getInstance().getSocketClient().getClientId(), rule, handler, body);
    }

    /**
     * 把本机文件 sourcePath 发给监控端写到 destPath，overTime 为等待回复的毫秒数（&lt;=0 时用默认值）。
     */
    public boolean sendFileToServer(String sourcePath, String destPath, long overTime) throws Exception {
        NettyClient client = NettyCommon.getInstance().getSocketClient();
        Map<String, Object> body = new HashMap<>();
        body.put("path", destPath);
        body.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(sourcePath).toPath())));
        DataPacket packet = packet(DataPacket.TYPE_FILE, client.getClientId(), null, null, body);
        return succeeded(client.request(packet, overTime > 0 ? overTime : REPLY_TIMEOUT_MS), "file");
    }

    public boolean sendDataToClient(String clientId, String rule, String handler, Object body) {
        DataPacket packet = packet(DataPacket.TYPE_REQUEST, clientId, rule, handler, body);
        return succeeded(NettyServer.getInstance().request(clientId, packet, REPLY_TIMEOUT_MS), handler);
    }

    private static DataPacket packet(String type, String sign, String rule, String handler, Object body) {
        DataPacket packet = new DataPacket();
        packet.setType(type);
        packet.setSign(sign);
        packet.setRule(rule);
        packet.setHandler(handler);
        packet.setBody(body);
        return packet;
    }

    private static boolean succeeded(DataPacket response, String handler) {
        if (response == null) {
            logger.warn("netty send to {} got no reply", handler);
            return false;
        }
        if (response.getStatus() != 1) {
            logger.warn("netty send to {} failed: {}", handler, response.getMsg());
            return false;
        }
        // handler 返回 {status: 0, msg} 时视为失败
        Object body = response.getBody();
        if (body instanceof Map && "0".equals(String.valueOf(((Map<?, ?>) body).get("status")))) {
            logger.warn("netty send to {} failed: {}", handler, ((Map<?, ?>) body).get("msg"));
            return false;
        }
        return true;
    }
}
