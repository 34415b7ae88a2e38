package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统备份开关（表 system_bakup_switch），status "0" 关闭，"1" 开启
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemBakupSwtich {
    private String status;
}
