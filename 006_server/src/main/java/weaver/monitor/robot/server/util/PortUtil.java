package weaver.monitor.robot.server.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 端口工具
 */
public class PortUtil {

    /**
     * 在 [start, end] 内随机找一个本机可绑定的端口；从随机位置开始依次尝试整个区间，都不可用时返回 -1。
     */
    public static int getRandomFreePort(int start, int end) {
        if (start > end) {
            return -1;
        }
        int size = end - start + 1;
        int offset = ThreadLocalRandom.current().nextInt(size);
        for (int i = 0; i < size; i++) {
            int port = start + (offset + i) % size;
            if (isFree(port)) {
                return port;
            }
        }
        return -1;
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
