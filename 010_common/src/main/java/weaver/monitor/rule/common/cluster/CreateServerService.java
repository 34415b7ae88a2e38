package weaver.monitor.rule.common.cluster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * 资源中心创建服务器：记录新建服务器的时间（按 ip），告警侧据此在新建后一段时间内不报代理失联；
 * 告警检查经代理节点在目标机器上执行命令。
 */
public class CreateServerService {

    private static final Logger logger = Logger.getLogger(CreateServerService.class);

    /**
     * ip -> 创建时间（毫秒）
     */
    public static Map<String, Long> createServerMark = new ConcurrentHashMap<>();

    /**
     * 在 ip 所在机器上执行一条 shell 命令（主监控本机直接执行，其他机器经代理节点），
     * 返回 {msg: 输出}；机器未纳管或代理节点无响应时返回 null。
     */
    public static Map<String, Object> remoteExeShellForWarning(String ip, String command, String tag) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (machineId == null) {
            logger.warn("[" + tag + "] 机器不存在: " + ip);
            return null;
        }
        try {
            String out = RemoteShellUtils.executeCommand(null, Arrays.asList("/bin/sh", "-c", command), tag,
                    60 * 1000L, machineId);
            if (out == null) {
                return null;
            }
            Map<String, Object> result = new HashMap<>();
            result.put("msg", out);
            return result;
        } catch (Exception e) {
            logger.error("[" + tag + "] 执行命令失败: " + ip, e);
            return null;
        }
    }
}
