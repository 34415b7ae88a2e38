package weaver.monitor.robot.e10.service.secondev;

import java.util.HashMap;
import java.util.Map;

/**
 * 二开接口的统一返回
 */
public class SecondevUtil {

    public static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", 1);
        result.put("msg", "success");
        result.put("data", data);
        return result;
    }

    static Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", 0);
        result.put("msg", msg);
        result.put("data", null);
        return result;
    }
}
