package weaver.monitor.rule.netty.entity;

import lombok.Data;

/**
 * 推送给页面的进度消息：服务、当前操作、说明、进度百分比、第几个/共几个
 */
@Data
public class WSMsgBody {
    private String serverId;
    private String serverName;
    private String ip;
    private String operation;
    private String msg;
    private double percent;
    private int index;
    private int total;

    public WSMsgBody change(String operation, String msg) {
        this.operation = operation;
        this.msg = msg;
        return this;
    }

    public WSMsgBody change(String operation, String msg, double percent, int index, int total) {
        change(operation, msg);
        this.percent = percent;
        this.index = index;
        this.total = total;
        return this;
    }
}
