package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点复制：要复制的服务及其所在机器
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeCopyNextEntity {
    private String ip;
    private String serverName;
    private String taskId;
}
