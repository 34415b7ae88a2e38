package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 节点复制自动分配结果中返回给页面的一行
 */
@Data
public class AutoDistributeResponse {
    /** server_machine.id */
    private String id;
    private String ip;
    private String serverName;
    private String serverPort;
}
