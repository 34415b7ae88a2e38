package weaver.monitor.websocket;

/**
 * 向页面推送 WebSocket 消息
 */
public class WebSocketSender {

    public boolean send(Object body, String targetPage) {
        return SendWsProcessor.getInstance().sendWebsocket(targetPage, body);
    }
}
