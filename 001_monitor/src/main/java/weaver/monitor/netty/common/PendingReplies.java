package weaver.monitor.netty.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.netty.channel.Channel;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 发出请求并等待同 id 的回复包。
 */
public class PendingReplies {

    private final Map<String, CompletableFuture<DataPacket>> pending = new ConcurrentHashMap<>();

    /**
     * 发送并等待回复，超时、发送失败或连接不可用时返回 null。
     */
    public DataPacket request(Channel channel, DataPacket packet, long timeoutMs) {
        if (channel == null || !channel.isActive()) {
            return null;
        }
        if (packet.getId() == null) {
            packet.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        CompletableFuture<DataPacket> future = new CompletableFuture<>();
        pending.put(packet.getId(), future);
        try {
            channel.writeAndFlush(PacketCodec.encode(packet)).addListener(f -> {
                if (!f.isSuccess()) {
                    future.complete(null);
                }
            });
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            pending.remove(packet.getId());
        }
    }

    /**
     * 收到回复包时调用；没有等待者时返回 false。
     */
    public boolean complete(DataPacket response) {
        CompletableFuture<DataPacket> future = response.getId() == null ? null : pending.get(response.getId());
        if (future == null) {
            return false;
        }
        future.complete(response);
        return true;
    }
}
