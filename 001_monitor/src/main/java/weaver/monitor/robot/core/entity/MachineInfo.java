package weaver.monitor.robot.core.entity;

import lombok.Data;

/**
 * 服务所在机器
 */
@Data
public class MachineInfo {

    private String id;

    private String ip;
}
