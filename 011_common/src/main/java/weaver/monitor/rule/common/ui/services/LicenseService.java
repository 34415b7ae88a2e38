package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;

/**
 * 运维平台侧的 License 告警：经安全服务所在机器的代理节点（getLicenseInfoMsgForWarring）读取 E10 给出的 License 状态，
 * 授权是否有效只由 E10 判定，这里只把它的告警转成首页告警。
 */
public class LicenseService {
    private static final Logger logger = Logger.getLogger(LicenseService.class);

    /**
     * E10 答复 code 200 且带告警内容（data）时返回该告警；答复非 200 时以其 msg 作告警；
     * 无安全服务、代理节点无响应或答复为空时返回 null。
     */
    public ServerDetInfo licenseWarringMessage() {
        ServerInfo securityServer = getSecurityServer();
        if (securityServer == null || securityServer.getMachineInfo() == null) {
            return null;
        }
        String ip = securityServer.getMachineInfo().getIp();
        Map<String, Object> params = new HashMap<>();
        params.put("url", "http://" + ip + ":" + securityServer.getServerport());
        String resp = HttpClient.doPostSecurity("getLicenseInfoMsgForWarring", "e-monitor-robot-e10", ip, params,
                30 * 1000, 10 * 1000);
        if (StringUtils.isBlank(resp)) {
            logger.warn("获取License告警信息失败，代理节点无响应:" + ip);
            return null;
        }
        JSONObject robotResult = JSON.parseObject(resp);
        if (!"1".equals(robotResult.getString("status"))) {
            logger.warn("获取License告警信息失败:" + robotResult.getString("msg"));
            return null;
        }
        Object data = robotResult.get("data");
        if (!(data instanceof JSONObject)) {
            return null;
        }
        JSONObject licenseResult = (JSONObject) data;
        String msg;
        if ("200".equals(licenseResult.getString("code"))) {
            msg = licenseResult.getString("data");
        } else {
            msg = licenseResult.getString("msg");
        }
        if (StringUtils.isBlank(msg)) {
            return null;
        }
        return ServerDetInfo.builder()
                .ip(ip)
                .serverName(securityServer.getServerName())
                .msg(msg)
                .build();
    }

    /** 安全服务：优先取运行中（serverstatus 6）的实例，否则取第一个 */
    private ServerInfo getSecurityServer() {
        String serverName = MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER);
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (serverInfos == null || serverInfos.isEmpty()) {
            return null;
        }
        for (ServerInfo serverInfo : serverInfos) {
            if (serverInfo.getServerstatus() != null && 6 == serverInfo.getServerstatus()) {
                return serverInfo;
            }
        }
        return serverInfos.get(0);
    }
}
