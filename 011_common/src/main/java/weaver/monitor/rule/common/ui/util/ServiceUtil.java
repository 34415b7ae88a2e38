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
}
