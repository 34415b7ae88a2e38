package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统备份规则：备份节点与备份目录（表 system_bakup_rule）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemBakupRule {
    /**
     * 备份节点机器ID
     */
    private String machineId;
    /**
     * 备份节点IP
     */
    private String ip;
    /**
     * 备份目录
     */
    private String bakupPath;
}
