package weaver.monitor.robot.e10.service;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.robot.e10.action.ActionECology;

/**
 * E10 的 SQL 公共缓存：查询状态与开关
 */
public class CommCacheService {

    public static Map<String, Object> getCommCache() {
        return ActionECology.remoteAll("commcache", null);
    }

    public static Map<String, Object> changeCommCache(String isOpen) {
        if (!"0".equals(isOpen) && !"1".equals(isOpen) && !"true".equalsIgnoreCase(isOpen) && !"false".equalsIgnoreCase(isOpen)) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "isOpen只能是0/1或true/false");
            result.put("data", null);
            return result;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("isOpen", isOpen);
        return ActionECology.remoteAll("commcache/set", params);
    }
}
