package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

/**
 * 在指定机器上执行命令：主监控所在机器本地执行（超时即结束进程），其他机器经代理节点的 execSystemCommand。
 * 返回输出文本（按行以 \n 连接）；代理节点无响应时为 null。
 */
public class RemoteShellUtils {

    private RemoteShellUtils() {
    }

    /**
     * @param workDir   本地执行时的工作目录，null 为当前目录
     * @param cmds      命令及参数，如 /bin/sh -c "..."
     * @param mark      日志标记
     * @param timeoutMs 超时毫秒
     * @param machineId 机器 id
     */
    public static String executeCommand(String workDir, List<String> cmds, String mark, long timeoutMs, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return UtilShell.getInstance().doLinuxShell(cmds, workDir == null ? null : new File(workDir), "\n", timeoutMs, mark);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            throw new IllegalStateException("机器不存在: " + machineId);
        }
        // 代理节点经 bash -c 执行一条命令：/bin/sh -c 形式直接取脚本文本，其余按空格连接
        String command = cmds.size() == 3 && "-c".equals(cmds.get(1)) ? cmds.get(2) : String.join(" ", cmds);
        Map<String, Object> params = new HashMap<>();
        params.put("command", command);
        int timeout = (int) Math.min(Integer.MAX_VALUE, Math.max(timeoutMs, 1000L));
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", machineInfo.getIp(), params, timeout, 15 * 1000);
        if (resp == null || resp.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(resp);
        Object data = json.get("data");
        if (data instanceof JSONArray) {
            return String.join("\n", ((JSONArray) data).toJavaList(String.class));
        }
        return data == null ? json.getString("msg") : String.valueOf(data);
    }
}
