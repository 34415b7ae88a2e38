package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 端口检查
 */
public class CheckUtil {

    private CheckUtil() {
    }

    /**
     * ip 上的 port 是否空闲：能连上（有程序在监听）为 false，连不上为 true
     */
    public static boolean portCheck(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
