package weaver.monitor.rule.netty.handler;

import weaver.monitor.websocket.SendWsProcessor;

/**
 * 向页面推送进度消息，推送后停顿 sleepMs 毫秒，避免消息过密
 */
public class WebSocketUtil {

    public boolean send(Object body, String targetPage, long sleepMs) {
        return send(body, targetPage, sleepMs, false);
    }

    /**
     * 调用方带的第四个参数（true）对推送无影响
     */
    public boolean send(Object body, String targetPage, long sleepMs, boolean immediately) {
        boolean sent = SendWsProcessor.getInstance().sendWebsocket(targetPage, body);
        if (sleepMs > 0) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sent;
    }
}
