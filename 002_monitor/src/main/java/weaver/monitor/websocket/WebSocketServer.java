package weaver.monitor.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.dashBoardCards.MainWarningSocketRule;

/**
 * 页面 WebSocket 连接：ws://&lt;监控&gt;/websocket/&lt;targetPage&gt;，按 targetPage 推送消息；
 * 连接时按登录用户登记到首页告警推送（MainWarningSocketRule）
 */
@Component
@ServerEndpoint("/websocket/{targetPage}")
public class WebSocketServer {
    private static final Logger logger = Logger.getLogger(WebSocketServer.class);

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("targetPage") String targetPage) {
        SESSIONS.put(targetPage, session);
        if (session.getUserPrincipal() != null) {
            MainWarningSocketRule.addTargetPage(targetPage, session.getUserPrincipal().getName());
        }
    }

    @OnClose
    public void onClose(Session session, @PathParam("targetPage") String targetPage) {
        SESSIONS.remove(targetPage, session);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        logger.error("websocket 异常", error);
    }

    public static boolean checkOnline(String targetPage) {
        Session session = targetPage == null ? null : SESSIONS.get(targetPage);
        return session != null && session.isOpen();
    }

    /**
     * 向页面推送文本，页面不在线时返回 false
     */
    public static boolean send(String targetPage, String text) {
        Session session = targetPage == null ? null : SESSIONS.get(targetPage);
        if (session == null || !session.isOpen()) {
            return false;
        }
        try {
            synchronized (session) {
                session.getBasicRemote().sendText(text);
            }
            return true;
        } catch (IOException e) {
            logger.error("websocket 推送失败: " + targetPage, e);
            return false;
        }
    }
}
