package weaver.monitor.websocket;

import com.alibaba.fastjson.JSON;

/**
 * 向页面推送 WebSocket 消息：字符串原样发送，其他对象转 JSON
 */
public class SendWsProcessor {

    private static final SendWsProcessor INSTANCE = new SendWsProcessor();

    public static SendWsProcessor getInstance() {
        return INSTANCE;
    }

    public boolean sendWebsocket(String targetPage, Object message) {
        String text = message instanceof String ? (String) message : JSON.toJSONString(message);
        return WebSocketServer.send(targetPage, text);
    }
}
