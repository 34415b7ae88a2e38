package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 微服务目录（server_relation 表）中的一个服务：服务名与安装时的初始堆内存(MB)
 */
@Data
public class ServerRelation {
    private String serverName;
    private Long initXmx;
}
