package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;

/**
 * 服务安装信息工具
 */
public class ServiceUtil {

    /**
     * 所有 e10-front 实例的安装目录与 build 目录
     */
    public static List<FrontInfo> getFrontInfoList() {
        List<FrontInfo> list = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("e10-front");
        if (serverInfos == null) {
            return list;
        }
        for (ServerInfo serverInfo : serverInfos) {
            String installPath = serverInfo.getInstallPath();
            if (installPath == null) {
                continue;
            }
            String base = installPath.endsWith("/") || installPath.endsWith("\\") ? installPath : installPath + "/";
            list.add(new FrontInfo(serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp(),
                    installPath, base + "build"));
        }
        return list;
    }

    /**
     * 服务的部署方式：容器部署（server_info.is_container_deploy=1）为 docker，否则为 normal；无此服务时为 null
     */
    public static String getServerDeployType(String serverName) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (serverInfos == null || serverInfos.isEmpty()) {
            return null;
        }
        Integer container = serverInfos.get(0).getIsContainerDeploy();
        return container != null && container == 1 ? "docker" : "normal";
    }

    /**
     * 合并部署服务在配置中心 serverName.properties 里 key 的值（如 merge_metadata_services：它合并的子服务，逗号分隔）；取不到为 null
     */
    public static String getMergeServiceForkey(String serverName, String key) {
        return NacosUtil.getSingleConfigByDataId(serverName + ".properties", key);
    }
}
