package weaver.monitor.rule.common.serverOperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

import java.util.HashMap;

/**
 * 代理节点（robot）是否失联：主监控所在机器不经代理节点，视为在线；其他机器调代理节点的 robotHttpHealth，
 * 无响应或返回失败即为失联。
 */
public class MonitorAgentStatusHelper {

    private static final Logger logger = Logger.getLogger(MonitorAgentStatusHelper.class);

    private MonitorAgentStatusHelper() {
    }

    public static boolean checkAgentLose(MachineInfo machineInfo) {
        if (machineInfo == null) {
            return true;
        }
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            return false;
        }
        String resp = HttpClient.doPostSecurity("robotHttpHealth", "e-monitor-robot-e10", machineInfo.getIp(),
                new HashMap<>(), 10 * 1000, 5 * 1000);
        if (resp == null || resp.trim().isEmpty()) {
            logger.warn("代理节点失联：" + machineInfo.getIp());
            return true;
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            return !"1".equals(json.getString("status"));
        } catch (Exception e) {
            logger.warn("代理节点返回无法解析：" + machineInfo.getIp() + " " + resp);
            return true;
        }
    }
}
