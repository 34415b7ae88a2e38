package weaver.monitor.bean;

import lombok.Data;

/**
 * 机器信息（machine_info 表）
 */
@Data
public class MachineInfo {
    private String id;
    private String ip;
    private String machineName;
    private String machineType;
    private String jdkHome;
    private String monitorDir;
    private String enable;
    private String isDeleted;
    private Integer isContainerDeploy;
}
