package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.util.MD5;

/**
 * 机器人 servlet 的公共部分：读请求 JSON、盐值校验、来源 IP、写回 {status, msg}。
 * <p>
 * 盐值校验（与监控端 ScheduleManageService.buildMd5 相同）：time 为秒级时间戳，与本机时间相差不超过
 * TIME_WINDOW_SECONDS；md5 = MD5(除 md5 外所有键按名升序拼接 键+值，再拼接盐值)，比较时忽略大小写。
 */
public abstract class ServletBase extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(ServletBase.class.getName());

    public static final String SALT_KEY = "weaver.monitor.robot.salt";

    public static final String SALT_IP_KEY = "weaver.monitor.robot.salt.ip";

    /** 请求时间与本机时间允许相差的秒数 */
    public static final long TIME_WINDOW_SECONDS = 300;

    /**
     * 读取请求体并解析为 JSON；为空或不是 JSON 对象时返回 null。
     */
    protected JSONObject getRequestJsonObject(HttpServletRequest request) {
        try {
            request.setCharacterEncoding("UTF-8");
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = request.getReader();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            String body = sb.toString().trim();
            if (body.isEmpty()) {
                return null;
            }
            return JSON.parseObject(body);
        } catch (Exception e) {
            logger.warn("read request json error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 时间窗与 md5 都通过时为 true。
     */
    protected boolean checkSalt(JSONObject jsonObject) {
        String salt = (String) UtilProperties.getInstance().get(SALT_KEY);
        if (UtilString.isEmpty(salt) || jsonObject == null) {
            return false;
        }
        String md5 = jsonObject.getString("md5");
        String time = jsonObject.getString("time");
        if (UtilString.isEmpty(md5) || UtilString.isEmpty(time)) {
            return false;
        }
        long requestTime;
        try {
            requestTime = Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - requestTime) > TIME_WINDOW_SECONDS) {
            logger.warn("request time out of window, time: {}, now: {}", requestTime, now);
            return false;
        }
        List<String> keys = new ArrayList<>(jsonObject.keySet());
        keys.remove("md5");
        keys.sort(String::compareTo);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(jsonObject.get(key));
        }
        sb.append(salt);
        return md5.equalsIgnoreCase(new MD5().getMD5ofStr(sb.toString()));
    }

    /**
     * 请求来源 IP（连接的对端地址）。
     */
    protected String getIPAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * ip 与注册时记下的 IP（weaver.monitor.robot.salt.ip）相同时为 true。
     */
    protected boolean checkIp(String ip) {
        String registerIp = (String) UtilProperties.getInstance().get(SALT_IP_KEY);
        return !UtilString.isEmpty(ip) && !UtilString.isEmpty(registerIp) && registerIp.trim().equals(ip.trim());
    }

    protected void sendMsg(PrintWriter pw, int status, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        pw.write(JSON.toJSONString(result));
        pw.flush();
    }
}
