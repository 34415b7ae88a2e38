package weaver.monitor.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

public class JsonUtil {

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }

    public static Map<String, Object> toObjectMap(String json) throws IOException {
        return JSON.parseObject(json, JSONObject.class);
    }
}
