package weaver.monitor.netty.handler;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * netty 数据包处理器：收到 handler 名为本类简单类名的请求包时调用 run，返回值作为回复的 body。
 */
public interface BasePacketHandler {

    Object run(DataPacket message);
}
