package weaver.monitor.rule.common.entity;

import java.util.List;

import lombok.Data;

import weaver.monitor.rule.common.ui.bean.ServerMachine;

/**
 * 一次节点复制任务的分配结果：分配好的服务节点、页面设置的部署路径和 jdk 路径
 */
@Data
public class MigationAutoDistributeEntiry {
    private String taskId;
    private List<ServerMachine> serverMachineList;
    private String installPath;
    private String javaPath;
}
