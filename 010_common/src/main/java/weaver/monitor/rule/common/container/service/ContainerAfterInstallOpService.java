package weaver.monitor.rule.common.container.service;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.container.context.ContainerAfterInstallOpResult;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 容器化部署安装后处理：对容器部署机器上的服务逐个检查 Pod 告警，有告警即失败。
 * serverInfo 为 null 时处理全部服务，否则只处理该服务；serverName 非空时只处理同名服务。
 */
public class ContainerAfterInstallOpService {

    public static ContainerAfterInstallOpResult afterInstallOp(ServerInfo serverInfo, String serverName) {
        ContainerAfterInstallOpResult result = new ContainerAfterInstallOpResult();
        List<ServerInfo> servers = serverInfo != null ? java.util.Collections.singletonList(serverInfo)
                : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo server : servers) {
            if (serverName != null && !serverName.isEmpty() && !serverName.equals(server.getServerName())) {
                continue;
            }
            MachineInfo machine = server.getMachineInfo() == null ? null
                    : MachineInfoManager.getInstance().getMachineInfoById(server.getMachineInfo().getId());
            if (machine == null || !Integer.valueOf(1).equals(machine.getIsContainerDeploy())) {
                continue;
            }
            List<String> alerts = K8s.K8S_COMMON_TOOLS.checkPodAlertsStr(server.getServerName(), machine.getMachineName());
            if (alerts.isEmpty()) {
                result.getMessages().add(server.getServerName() + ": ok");
            } else {
                result.setSuccess(false);
                result.getMessages().addAll(alerts);
            }
        }
        return result;
    }
}
