package weaver.monitor.rule.common.entity.event;

import java.util.Date;

import lombok.Data;

/**
 * 服务操作事件（server_event 表）：一次启动、停止的记录，info 为事件详情（JSON 文本）
 */
@Data
public class ServerEvent {
    private String id;
    private String serverId;
    /** start、stop */
    private String eventType;
    private String info;
    private Date createTime;
    private Date updateTime;
}
