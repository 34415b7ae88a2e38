package weaver.monitor.rule.common.cluster;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import cn.hutool.core.net.NetUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.IPUtil;

/**
 * 纳管前检查一台机器：IP 格式、是否已纳管、代理端口（agentPort，默认 9081）是否可连。
 * 返回 {status: 全部通过为 1, msg, data: [{item, pass, msg}]}
 */
public class CreateMachineCheck {

    private static final int CONNECT_TIMEOUT = 3000;

    public Map<String, Object> CreateSingleMachineCheck(Map<String, Object> params, String token) {
        String ip = params.get("ip") == null ? null : String.valueOf(params.get("ip")).trim();
        String agentPort = params.get("agentPort") == null ? HttpClient.DEFAULT_AGENT_PORT : String.valueOf(params.get("agentPort")).trim();
        List<Map<String, Object>> checks = new ArrayList<>();
        boolean ipOk = IPUtil.isIp(ip, true);
        checks.add(check("IP格式", ipOk, ipOk ? ip : "IP格式错误: " + StringUtils.defaultString(ip)));
        if (ipOk) {
            boolean notManaged = MachineInfoManager.getInstance().getMachineInfoByIp(ip) == null;
            checks.add(check("是否已纳管", notManaged, notManaged ? "未纳管" : "机器已纳管"));
            boolean open = StringUtils.isNumeric(agentPort)
                    && StringUtils.stripStart(agentPort, "0").length() <= 5
                    && Integer.parseInt(agentPort) <= 65535
                    && NetUtil.isOpen(new InetSocketAddress(ip, Integer.parseInt(agentPort)), CONNECT_TIMEOUT);
            checks.add(check("代理端口", open, open ? agentPort + " 可连接" : agentPort + " 无法连接，请确认代理节点已启动且防火墙已放行"));
        }
        boolean pass = checks.stream().allMatch(c -> Boolean.TRUE.equals(c.get("pass")));
        Map<String, Object> result = CreateServerService.result(pass ? 1 : 0, pass ? "检查通过" : "检查未通过");
        result.put("data", checks);
        return result;
    }

    private static Map<String, Object> check(String item, boolean pass, String msg) {
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("item", item);
        check.put("pass", pass);
        check.put("msg", msg);
        return check;
    }
}
