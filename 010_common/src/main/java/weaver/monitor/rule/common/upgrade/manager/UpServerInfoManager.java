package weaver.monitor.rule.common.upgrade.manager;

import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;

/**
 * 升级用的服务查询（取自 ServerInfoManager 的 UPGRADE 用途）
 */
public class UpServerInfoManager {

    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    public List<UpServerInfo> getAllServerInfos() {
        return serverInfoManager.getAllServerInfos().stream().map(UpServerInfo::of).collect(Collectors.toList());
    }

    public List<UpServerInfo> getServerInfosByID(String id) {
        return serverInfoManager.getServerInfosByID(id).stream().map(UpServerInfo::of).collect(Collectors.toList());
    }

    public List<UpServerInfo> getServerInfosByServerName(String serverName) {
        return serverInfoManager.getServerInfosByServerName(serverName).stream().map(UpServerInfo::of).collect(Collectors.toList());
    }

    /**
     * E10 的 java 微服务
     */
    public List<UpServerInfo> getE10ServerInfoList() {
        return serverInfoManager.getAllE10JavaServerInfos().stream().map(UpServerInfo::of).collect(Collectors.toList());
    }
}
