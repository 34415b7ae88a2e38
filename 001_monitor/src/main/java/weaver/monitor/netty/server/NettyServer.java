package weaver.monitor.netty.server;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.common.PacketCodec;
import weaver.monitor.netty.common.PacketDispatcher;
import weaver.monitor.netty.common.PendingReplies;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 监控端接收机器人推送的 netty 服务：请求包按 handler 名交给 weaver.monitor.rule.netty.handler（其次
 * weaver.monitor.netty.handler）下同名类的 run(DataPacket)，ip 填为机器人连接的地址，返回值作为回复 body；
 * file 包把内容写到 body.path（须在监控端根目录下）；机器人连上后发的 register 包登记 clientId，供 sendDataToClient 使用。
 */
public class NettyServer {

    private static final Logger logger = LogManager.getLogger(NettyServer.class.getName());

    private static final NettyServer INSTANCE = new NettyServer();

    private final PacketDispatcher dispatcher = new PacketDispatcher(
            Arrays.asList("weaver.monitor.rule.netty.handler", "weaver.monitor.netty.handler"));

    private final PendingReplies replies = new PendingReplies();

    private final Map<String, Channel> clients = new ConcurrentHashMap<>();

    private ExecutorService workers;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private Channel serverChannel;

    private NettyServer() {
    }

    public static NettyServer getInstance() {
        return INSTANCE;
    }

    /**
     * 在 port 上监听（0 为任选空闲端口），返回实际端口。
     */
    public synchronized int start(int port) throws InterruptedException {
        if (serverChannel != null) {
            return ((InetSocketAddress) serverChannel.localAddress()).getPort();
        }
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "monitor-netty-handler");
            t.setDaemon(true);
            return t;
        });
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        PacketCodec.addCodec(ch.pipeline());
                        ch.pipeline().addLast(new ServerHandler());
                    }
                });
        try {
            serverChannel = bootstrap.bind(port).sync().channel();
        } catch (InterruptedException | RuntimeException e) {
            stop();
            throw e;
        }
        int bound = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        logger.info("monitor netty server started on port {}", bound);
        return bound;
    }

    public synchronized void stop() {
        if (serverChannel != null) {
            serverChannel.close();
            serverChannel = null;
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            workerGroup = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
        clients.clear();
    }

    /**
     * 发给已登记的机器人并等待回复；机器人未连接或超时返回 null。
     */
    public DataPacket request(String clientId, DataPacket packet, long timeoutMs) {
        Channel channel = clientId == null ? null : clients.get(clientId);
        return replies.request(channel, packet, timeoutMs);
    }

    private DataPacket writeFile(DataPacket request) {
        DataPacket response = new DataPacket();
        response.setId(request.getId());
        response.setType(DataPacket.TYPE_RESPONSE);
        try {
            JSONObject body = (JSONObject) request.getBody();
            File dest = new File(body.getString("path")).getCanonicalFile();
            if (!dest.toPath().startsWith(new File(RuntimeUtil.getMonitorPath()).getCanonicalFile().toPath())) {
                throw new IllegalArgumentException("path outside the monitor home: " + dest);
            }
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            Files.write(dest.toPath(), Base64.getDecoder().decode(body.getString("content")));
            response.setStatus(1);
        } catch (Exception e) {
            logger.error("netty receive file error", e);
            response.setStatus(0);
            response.setMsg(e.getMessage());
        }
        return response;
    }

    private class ServerHandler extends SimpleChannelInboundHandler<String> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String text) {
            DataPacket packet = PacketCodec.decode(text);
            InetSocketAddress remote = (InetSocketAddress) ctx.channel().remoteAddress();
            packet.setIp(remote == null ? null : remote.getAddress().getHostAddress());
            String type = packet.getType();
            if (DataPacket.TYPE_RESPONSE.equals(type)) {
                replies.complete(packet);
            } else if (DataPacket.TYPE_REGISTER.equals(type)) {
                if (packet.getSign() != null) {
                    clients.put(packet.getSign(), ctx.channel());
                    logger.info("robot {} registered from {}", packet.getSign(), packet.getIp());
                }
            } else if (DataPacket.TYPE_FILE.equals(type)) {
                workers.execute(() -> ctx.writeAndFlush(PacketCodec.encode(writeFile(packet))));
            } else {
                workers.execute(() -> ctx.writeAndFlush(PacketCodec.encode(dispatcher.dispatch(packet))));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            clients.values().remove(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error("monitor netty server error", cause);
            ctx.close();
        }
    }
}
