package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import lombok.Data;

/**
 * 推送到页面的一条 WebSocket 消息
 */
@Data
public class WebSocketBody {
    private String content;
}
