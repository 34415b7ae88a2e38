package weaver.monitor.netty.client;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import weaver.monitor.netty.common.PacketCodec;
import weaver.monitor.netty.common.PacketDispatcher;
import weaver.monitor.netty.common.PendingReplies;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 机器人到监控端的 netty 连接：start 后在后台连接，断开后每 RECONNECT_SECONDS 秒重连；
 * 连上后先发 register 包报告 clientId。监控端发来的请求包交给 weaver.monitor.netty.handler 下的 handler。
 */
public class NettyClient {

    private static final Logger logger = LogManager.getLogger(NettyClient.class.getName());

    public static final int RECONNECT_SECONDS = 5;

    private final PendingReplies replies = new PendingReplies();

    private final PacketDispatcher dispatcher = new PacketDispatcher(Arrays.asList("weaver.monitor.netty.handler"));

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "robot-netty-worker");
        t.setDaemon(true);
        return t;
    });

    private volatile EventLoopGroup group;

    private volatile Channel channel;

    private volatile boolean running;

    private volatile String host;

    private volatile int port;

    private volatile String clientId;

    /**
     * 开始连接 host:port（后台进行，不等待连上）。
     */
    public synchronized void start(String host, int port, String clientId) {
        if (running) {
            return;
        }
        this.host = host;
        this.port = port;
        this.clientId = clientId;
        this.running = true;
        this.group = new NioEventLoopGroup(1, r -> {
            Thread t = new Thread(r, "robot-netty-client");
            t.setDaemon(true);
            return t;
        });
        connect();
    }

    public synchronized void stop() {
        running = false;
        if (channel != null) {
            channel.close();
        }
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    public boolean isConnected() {
        Channel c = channel;
        return c != null && c.isActive();
    }

    /**
     * 发送请求并等待回复，未连接或超时时返回 null。
     */
    public DataPacket request(DataPacket packet, long timeoutMs) {
        return replies.request(channel, packet, timeoutMs);
    }

    public String getClientId() {
        return clientId;
    }

    private void connect() {
        if (!running) {
            return;
        }
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        PacketCodec.addCodec(ch.pipeline());
                        ch.pipeline().addLast(new ClientHandler());
                    }
                });
        bootstrap.connect(host, port).addListener(future -> {
            if (future.isSuccess()) {
                logger.info("robot netty connected to {}:{}", host, port);
            } else {
                logger.warn("robot netty connect {}:{} failed, retry in {} s", host, port, RECONNECT_SECONDS);
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        EventLoopGroup g = group;
        if (running && g != null && !g.isShuttingDown()) {
            g.schedule(this::connect, RECONNECT_SECONDS, TimeUnit.SECONDS);
        }
    }

    private class ClientHandler extends SimpleChannelInboundHandler<String> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            channel = ctx.channel();
            DataPacket register = new DataPacket();
            register.setType(DataPacket.TYPE_REGISTER);
            register.setSign(clientId);
            ctx.writeAndFlush(PacketCodec.encode(register));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (channel == ctx.channel()) {
                channel = null;
            }
            logger.warn("robot netty disconnected from {}:{}", host, port);
            scheduleReconnect();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String text) {
            DataPacket packet = PacketCodec.decode(text);
            if (DataPacket.TYPE_RESPONSE.equals(packet.getType())) {
                replies.complete(packet);
                return;
            }
            if (DataPacket.TYPE_REQUEST.equals(packet.getType())) {
                packet.setIp(ctx.channel().remoteAddress() == null ? null
                        : ((java.net.InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress());
                workers.execute(() -> ctx.writeAndFlush(PacketCodec.encode(dispatcher.dispatch(packet))));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error("robot netty client error", cause);
            ctx.close();
        }
    }
}
