package weaver.monitor.rule.common.ui.systemMigration.util;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.websocket.SendWsProcessor;

/**
 * 迁移进度推送到页面：status 0 进行中，1 出错，2 完成
 */
public class MigrationWsUtil {
    private final String targetPage;

    public MigrationWsUtil(String targetPage) {
        this.targetPage = targetPage;
    }

    public void sendWsMessage(String msg, int status) {
        SystemMigrationLogger.info(msg);
        Map<String, Object> body = new HashMap<>();
        body.put("msg", msg);
        body.put("status", status);
        body.put("time", System.currentTimeMillis());
        SendWsProcessor.getInstance().sendWebsocket(targetPage, body);
    }
}
