package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 资源中心待检查（上报）的机器
 */
@Data
public class MachineCheckInfo {
    private String ip;
}
