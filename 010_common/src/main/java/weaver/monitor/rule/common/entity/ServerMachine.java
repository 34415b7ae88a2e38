package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 服务安装记录（server_machine 表）：哪台机器、哪个安装任务装了哪个服务
 */
@Data
public class ServerMachine {
    private String id;
    private String serverType;
    private String serverName;
    private String machineId;
    private String taskId;
    private String serverPort;
    private String installPath;
    private Integer status;
    private Integer enable;
    private Integer deleted;
}
