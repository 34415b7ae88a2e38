package weaver.monitor.robot.core.entity;

import lombok.Data;

/**
 * 本机上的一个 E10 服务（机器人本地服务登记表中的一项）。
 * servertype 如 E10_MICRO、IM；enable 为 "1" 时启用；rootdir 为安装目录；serverUrl 为服务地址。
 */
@Data
public class ServerInfo {

    private String id;

    private String serverName;

    private String servertype;

    private String serverUrl;

    private String enable;

    private String rootdir;

    private MachineInfo machineInfo;
}
