package weaver.monitor.rule.common.ui.systemMigration.entity;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 节点复制进度推送到页面
 */
public class MigrationWsUtilForNode {
    private final String targetPage;

    public MigrationWsUtilForNode(String targetPage) {
        this.targetPage = targetPage;
    }

    public void sendWsMessage(String msg) {
        SystemMigrationLogger.info(msg);
        Map<String, Object> body = new HashMap<>();
        body.put("msg", msg);
        body.put("time", System.currentTimeMillis());
        SendWsProcessor.getInstance().sendWebsocket(targetPage, body);
    }
}
