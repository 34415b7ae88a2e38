package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

/**
 * 服务实例（server_info 视图，取自 server_machine）：所在机器、服务名、类型、安装目录、端口、进程号与运行状态。
 * serverstatus：6 运行中，7 启动失败（3、5 为中间状态）。
 */
@Data
@NoArgsConstructor
@TableName("server_info")
public class ServerInfo {

    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    @TableField("machine_id")
    private String machineId;

    @TableField("server_name")
    private String serverName;

    /** E10_MICRO、around_server 等 */
    @TableField("servertype")
    private String servertype;

    @TableField("server_dir")
    private String serverDir;

    @TableField("install_path")
    private String installPath;

    @TableField("serverport")
    private String serverport;

    @TableField("pid")
    private Integer pid;

    @TableField("serverstatus")
    private Integer serverstatus;

    @TableField("is_container_deploy")
    private Integer isContainerDeploy;

    @TableField("task_id")
    private String taskId;

    @TableField("enable")
    private Integer enable;

    @TableField(exist = false)
    private MachineInfo machineInfo;

    public ServerInfo(String id) {
        this.id = id;
    }

    /**
     * 所在机器：未设置时按 machineId 取
     */
    public MachineInfo getMachineInfo() {
        if (machineInfo == null && machineId != null) {
            machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        }
        return machineInfo;
    }

    /**
     * 服务访问地址 http://ip:port
     */
    public String getServerUrl() {
        MachineInfo machine = getMachineInfo();
        return "http://" + (machine == null ? "" : machine.getIp()) + ":" + serverport;
    }

    /**
     * ip:port/serverName，用于日志
     */
    public String getIpPortServerName() {
        MachineInfo machine = getMachineInfo();
        return (machine == null ? "" : machine.getIp()) + ":" + serverport + "/" + serverName;
    }

    /**
     * ip:port
     */
    public String getIpPortServer() {
        MachineInfo machine = getMachineInfo();
        return (machine == null ? "" : machine.getIp()) + ":" + serverport;
    }

    /**
     * 是否在主控（运维平台所在）机器上：1 是，0 否
     */
    public Integer getIsMasterNode() {
        return machineId != null && MachineInfoManager.getInstance().isMasterMonitor(machineId) ? 1 : 0;
    }
}
