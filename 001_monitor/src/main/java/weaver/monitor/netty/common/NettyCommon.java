package weaver.monitor.netty.common;

import weaver.monitor.netty.client.NettyClient;

/**
 * 机器人一侧的 netty 连接（到监控端）。
 */
public class NettyCommon {

    private static final NettyCommon INSTANCE = new NettyCommon();

    private final NettyClient socketClient = new NettyClient();

    private NettyCommon() {
    }

    public static NettyCommon getInstance() {
        return INSTANCE;
    }

    public NettyClient getSocketClient() {
        return socketClient;
    }
}
