package weaver.monitor.rule.common.warn.ai.group;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * 采集系统时间（毫秒）：本机取当前时间，其他机器经代理节点执行 date +%s%3N
 */
public class SystemTimeCollector {

    private static final Logger logger = Logger.getLogger(SystemTimeCollector.class);

    public Long getLocalSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * ip 所在机器的系统时间；代理节点无响应或输出不是毫秒数时为 null
     */
    public Long getOtherSystemTime(String ip) {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "date +%s%3N");
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 60 * 1000, 10 * 1000);
        if (resp == null || resp.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            Object data = json.get("data");
            if (!"1".equals(json.getString("status")) || !(data instanceof JSONArray) || ((JSONArray) data).isEmpty()) {
                return null;
            }
            return Long.parseLong(((JSONArray) data).getString(0).trim());
        } catch (Exception e) {
            logger.warn("解析系统时间失败 ip=" + ip + " : " + resp);
            return null;
        }
    }
}
