package weaver.monitor.netty.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 测试用 handler（两端都能按名字找到）：记下收到的包；body 为 "refuse" 时返回 {status: 0}。
 */
public class RecordingTestHandler implements BasePacketHandler {

    public static final BlockingQueue<DataPacket> RECEIVED = new LinkedBlockingQueue<>();

    @Override
    public Object run(DataPacket message) {
        RECEIVED.add(message);
        if ("refuse".equals(message.getBody())) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "refused");
            return result;
        }
        return null;
    }
}
