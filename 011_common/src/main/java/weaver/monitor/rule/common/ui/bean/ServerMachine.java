package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 节点复制/迁移时分配给目标机器的一个服务节点（对应 server_machine 表的一行）
 */
@Data
public class ServerMachine {
    /** server_machine.id */
    private String id;
    private String serverName;
    private String machineId;
    private String installPath;
    private String serverPort;
}
