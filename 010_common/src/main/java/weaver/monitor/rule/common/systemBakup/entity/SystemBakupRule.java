package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * ecology 备份规则（system_bakup_rule 表）：备份到哪台机器的哪个目录
 */
@Data
public class SystemBakupRule {
    private Integer id;
    private String machineId;
    private String ip;
    private String bakupPath;
}
