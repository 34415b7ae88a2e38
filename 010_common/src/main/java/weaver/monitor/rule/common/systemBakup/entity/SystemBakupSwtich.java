package weaver.monitor.rule.common.systemBakup.entity;

import lombok.Data;

/**
 * ecology 备份开关（system_bakup_switch 表）
 */
@Data
public class SystemBakupSwtich {
    private Integer id;
    private String status;
}
