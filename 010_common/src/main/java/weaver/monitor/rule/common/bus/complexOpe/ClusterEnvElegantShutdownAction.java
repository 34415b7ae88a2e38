package weaver.monitor.rule.common.bus.complexOpe;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 集群环境的优雅停机：服务启动完成后恢复节点的访问。
 * 本监控端的停服务（ServerAction.stopServer）不摘除节点流量，启动完成后没有需要恢复的访问，只记录日志。
 */
public class ClusterEnvElegantShutdownAction {

    private static final Logger LOGGER = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private ClusterEnvElegantShutdownAction() {
    }

    public static void standAloneOpenNodeAccess(ServerInfo serverInfo) {
        LOGGER.info("服务启动完成，节点访问保持开放：" + serverInfo.getIpPortServerName());
    }
}
