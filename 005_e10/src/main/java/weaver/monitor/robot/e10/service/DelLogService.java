package weaver.monitor.robot.e10.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.action.ActionECology;

/**
 * 删除 E10 日志目录下超过保留天数的日志
 */
public class DelLogService {

    public static Map<String, Object> delLog(JSONObject jsonObject, ActionECology actionECology) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        String logPath;
        String day;
        try {
            logPath = AESCoder.decrypt(jsonObject.getString("logPath"), salt);
            day = AESCoder.decrypt(jsonObject.getString("day"), salt);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "decrypt DELOG params error");
            result.put("data", null);
            return result;
        }
        if (StringUtils.isEmpty(logPath) || !new File(logPath).isDirectory()) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "日志目录不存在:" + logPath);
            result.put("data", null);
            return result;
        }
        return actionECology.clearLog(logPath, "true", "true", day);
    }
}
