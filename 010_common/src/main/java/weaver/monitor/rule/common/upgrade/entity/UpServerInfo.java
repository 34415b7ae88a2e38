package weaver.monitor.rule.common.upgrade.entity;

import java.io.File;

import lombok.Data;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 升级用的服务信息：由 ServerInfo 得来，projectName 为安装目录的最后一级目录名（没有安装目录时为服务名）
 */
@Data
public class UpServerInfo {
    private String id;
    private String serverName;
    private String serverType;
    private String installPath;
    private String serverPort;
    private String projectName;
    private MachineInfo machineInfo;
    /** 服务的配置 dataId（多个以逗号分隔），由调用方按所查的库填入 */
    private String dataId;

    public static UpServerInfo of(ServerInfo serverInfo) {
        UpServerInfo info = new UpServerInfo();
        info.setId(serverInfo.getId());
        info.setServerName(serverInfo.getServerName());
        info.setServerType(serverInfo.getServertype());
        info.setInstallPath(serverInfo.getInstallPath());
        info.setServerPort(serverInfo.getServerport());
        info.setMachineInfo(serverInfo.getMachineInfo());
        String path = serverInfo.getInstallPath();
        String name = path == null ? "" : new File(path.replace('\\', '/')).getName();
        info.setProjectName(name.isEmpty() ? serverInfo.getServerName() : name);
        return info;
    }

    /**
     * 服务 id（升级中心按 serverId 读取）
     */
    public String getServerId() {
        return id;
    }

    /**
     * ip:port/服务名，用于日志
     */
    public String getMainInfoMsg() {
        return (machineInfo == null ? "" : machineInfo.getIp()) + ":" + serverPort + "/" + serverName;
    }
}
