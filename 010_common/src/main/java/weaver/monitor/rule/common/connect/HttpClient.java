package weaver.monitor.rule.common.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.MD5;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 监控端调用代理节点（robot）与普通 http 接口的客户端。
 * <p>
 * 调用 robot：POST http://&lt;ip&gt;:&lt;port&gt;/robot，端口取 monitoragent 表，未配置为 9081；
 * JSON 中 pluginId、action 用盐值（robot.properties 的 weaver.monitor.robot.salt）AES 加密，time 为秒级时间戳，
 * 参数值为字符串时同样加密，md5 = MD5(除 md5 外的键按名升序拼接 键+值，再拼接盐值)。返回 robot 的 {status, msg, data} 文本。
 * 不可达或出错时返回 null。
 * <p>
 * 文件传输：上传 POST /robot/upload，请求头 X-Robot-Auth 为同样签名的 JSON（action=upload，含 path、fileName、unzip），
 * 请求体为文件内容，返回 {status, msg}；下载 POST /robot/download，请求体为签名 JSON（action=download，含 filePath），
 * 成功时（200）响应体为文件内容。
 */
public class HttpClient {

    private static final Logger logger = Logger.getLogger(HttpClient.class);

    public static final String DEFAULT_AGENT_PORT = "9081";
    public static final String ROBOT_SALT_KEY = "weaver.monitor.robot.salt";
    private static final String DEFAULT_PLUGIN_ID = "e-monitor-robot-e10";
    private static final String UPLOAD_PLUGIN_ID = "e-monitor-robot-server";

    private HttpClient() {
    }

    public static String doPostSecurity(String action, String pluginId, String ip, Map<String, ?> params,
                                        int socketTimeout, int connectTimeout) {
        try {
            String salt = getRobotSalt();
            if (StringUtils.isBlank(salt)) {
                logger.error("未配置 robot 盐值，无法调用代理节点 " + ip);
                return null;
            }
            JSONObject json = buildSecurityJson(action, pluginId, params, salt, true);
            String resp = post(robotUrl(ip, "/robot"), json.toJSONString(), socketTimeout, connectTimeout);
            return "execSystemCommand".equals(action) ? withSuccess(resp) : resp;
        } catch (Exception e) {
            logger.error("调用代理节点失败 ip=" + ip + " action=" + action + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * execSystemCommand 的读取方（ScanForSystemIssues）读 success、message：由 robot 回复的 status、msg 补上
     */
    private static String withSuccess(String resp) {
        try {
            JSONObject json = JSON.parseObject(resp);
            if (json == null || json.containsKey("success")) {
                return resp;
            }
            json.put("success", "1".equals(json.getString("status")));
            json.put("message", json.getString("msg"));
            return json.toJSONString();
        } catch (Exception e) {
            return resp;
        }
    }

    /**
     * 代理节点盐值注册接口 POST /robot/salt（action：register、unregister），返回 robot 的 {status, msg} 文本，失败为 null
     */
    public static String doPostSalt(String action, String ip, int socketTimeout, int connectTimeout) {
        try {
            String salt = getRobotSalt();
            if (StringUtils.isBlank(salt)) {
                logger.error("未配置 robot 盐值，无法调用代理节点 " + ip);
                return null;
            }
            JSONObject json = buildSecurityJson(action, DEFAULT_PLUGIN_ID, null, salt, true);
            return post(robotUrl(ip, "/robot/salt"), json.toJSONString(), socketTimeout, connectTimeout);
        } catch (Exception e) {
            logger.error("调用代理节点失败 ip=" + ip + " action=" + action + " : " + e.getMessage());
            return null;
        }
    }

    public static String doPostSecurityByIp(String action, String pluginId, String ip, Map<String, ?> params,
                                            int socketTimeout, int connectTimeout) {
        return doPostSecurity(action, pluginId, ip, params, socketTimeout, connectTimeout);
    }

    public static String doPostSecurityByIp(String action, String ip, Map<String, ?> params,
                                            int socketTimeout, int connectTimeout) {
        return doPostSecurity(action, DEFAULT_PLUGIN_ID, ip, params, socketTimeout, connectTimeout);
    }

    /**
     * 上传文件到代理节点的 targetDir 目录，unzip 为 true 时由 robot 解压。返回最后一个文件的上传结果；任一失败即返回该失败结果。
     */
    public static String postUpdateSecurity(String ip, boolean unzip, String targetDir, List<String> files) {
        return postUpdateSecurity(ip, unzip, targetDir, files, 30 * 60 * 1000, 60 * 1000);
    }

    public static String postUpdateSecurity(String ip, boolean unzip, String targetDir, List<String> files,
                                            int socketTimeout, int connectTimeout) {
        String result = null;
        try {
            String salt = getRobotSalt();
            if (StringUtils.isBlank(salt)) {
                logger.error("未配置 robot 盐值，无法向代理节点 " + ip + " 传输文件");
                return null;
            }
            for (String path : files) {
                File file = new File(path);
                Map<String, Object> params = new HashMap<>();
                params.put("path", targetDir);
                params.put("fileName", file.getName());
                params.put("unzip", String.valueOf(unzip));
                JSONObject auth = buildSecurityJson("upload", UPLOAD_PLUGIN_ID, params, salt, true);
                HttpPost post = new HttpPost(robotUrl(ip, "/robot/upload"));
                post.setConfig(config(socketTimeout, connectTimeout));
                post.setHeader("X-Robot-Auth", URLEncoder.encode(auth.toJSONString(), "UTF-8"));
                try (InputStream in = new FileInputStream(file)) {
                    post.setEntity(new InputStreamEntity(in, file.length(), ContentType.APPLICATION_OCTET_STREAM));
                    result = execute(post);
                }
                JSONObject res = StringUtils.isBlank(result) ? null : JSON.parseObject(result);
                if (res == null || !"1".equals(res.getString("status"))) {
                    logger.error("向代理节点 " + ip + " 传输文件失败: " + path + " " + result);
                    return result;
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("向代理节点 " + ip + " 传输文件异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从代理节点下载 remotePath 到本地 localPath（文件路径；是已存在的目录时存为目录下同名文件）。成功为 true。
     */
    public static boolean postDownLoadSecurity(String ip, String remotePath, String localPath,
                                               int socketTimeout, int connectTimeout) {
        try {
            String salt = getRobotSalt();
            if (StringUtils.isBlank(salt)) {
                logger.error("未配置 robot 盐值，无法从代理节点 " + ip + " 下载文件");
                return false;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("filePath", remotePath);
            JSONObject json = buildSecurityJson("download", UPLOAD_PLUGIN_ID, params, salt, true);
            HttpPost post = new HttpPost(robotUrl(ip, "/robot/download"));
            post.setConfig(config(socketTimeout, connectTimeout));
            post.setEntity(new StringEntity(json.toJSONString(), ContentType.APPLICATION_JSON));
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(post)) {
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                    logger.error("从代理节点 " + ip + " 下载文件失败: " + remotePath + " "
                            + (entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8)));
                    return false;
                }
                File target = new File(localPath);
                if (target.isDirectory()) {
                    target = new File(target, new File(remotePath).getName());
                }
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                try (InputStream in = entity.getContent()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            }
        } catch (Exception e) {
            logger.error("从代理节点 " + ip + " 下载文件异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 普通 JSON POST（参数不加密），返回响应文本，失败为 null
     */
    public static String doPostNormal(String url, Map<String, ?> params) {
        try {
            return post(url, JSON.toJSONString(params), 30 * 1000, 10 * 1000);
        } catch (Exception e) {
            logger.error("请求 " + url + " 失败: " + e.getMessage());
            return null;
        }
    }

    public static String doPost(String url, String json, int socketTimeout, int connectTimeout) {
        try {
            return post(url, json, socketTimeout, connectTimeout);
        } catch (Exception e) {
            logger.error("请求 " + url + " 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * GET 请求，返回 {code: 响应码（失败为 0）, content: 响应文本}
     */
    public static Map<String, Object> doGetAndTimeOut(String url, String charset, Map<String, String> headers, int timeout) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("content", "");
        HttpGet get = new HttpGet(url);
        get.setConfig(config(timeout, timeout));
        if (headers != null) {
            headers.forEach(get::setHeader);
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            result.put("code", response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            result.put("content", entity == null ? "" : EntityUtils.toString(entity, StringUtils.defaultIfBlank(charset, "UTF-8")));
        } catch (Exception e) {
            logger.error("请求 " + url + " 失败: " + e.getMessage());
            result.put("content", e.getMessage());
        }
        return result;
    }

    /**
     * 同 doGetAndTimeOut；容器部署时服务经 serverInfo 所在机器 ip 的 port 端口访问，路径不变。
     */
    public static Map<String, Object> doGetAndTimeOutForK8s(String url, ServerInfo serverInfo, String charset, String port, int timeout) {
        String target = url;
        if (serverInfo != null && serverInfo.getMachineInfo() != null && ContainerUtil.isContainerDeploy()) {
            URI uri = URI.create(url);
            target = uri.getScheme() + "://" + serverInfo.getMachineInfo().getIp() + ":" + port + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        return doGetAndTimeOut(target, charset, null, timeout);
    }

    // ------------------------------------------------------------------

    static JSONObject buildSecurityJson(String action, String pluginId, Map<String, ?> params, String salt, boolean encryptParams) throws Exception {
        JSONObject json = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (encryptParams && value instanceof String) {
                    value = AESCoder.encrypt((String) value, salt);
                }
                json.put(entry.getKey(), value);
            }
        }
        json.put("pluginId", AESCoder.encrypt(pluginId, salt));
        json.put("action", AESCoder.encrypt(action, salt));
        json.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // md5 取值的文本须与 robot 解析请求后得到的一致：先按 JSON 往返一次（Map、List 等参数值的文本形式随之一致）
        JSONObject wire = JSON.parseObject(json.toJSONString());
        wire.put("md5", buildMd5(wire, salt));
        return wire;
    }

    static String buildMd5(JSONObject json, String salt) {
        List<String> keys = new ArrayList<>(json.keySet());
        keys.remove("md5");
        keys.sort(String::compareTo);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(json.get(key));
        }
        sb.append(salt);
        return new MD5().getMD5ofStr(sb.toString());
    }

    private static String robotUrl(String ip, String path) {
        String host = ip != null && ip.contains(":") && !ip.startsWith("[") ? "[" + ip + "]" : ip;
        return "http://" + host + ":" + getAgentPort(ip) + path;
    }

    private static String getAgentPort(String ip) {
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            List<Map<String, Object>> rows = jdbcTemplate.queryForList("select port from monitoragent where ip=?", ip);
            if (!rows.isEmpty() && rows.get(0).get("port") != null && StringUtils.isNotBlank(String.valueOf(rows.get(0).get("port")))) {
                return String.valueOf(rows.get(0).get("port")).trim();
            }
        } catch (Exception e) {
            logger.debug("读取代理节点端口失败，使用默认端口: " + e.getMessage());
        }
        return DEFAULT_AGENT_PORT;
    }

    /**
     * robot 盐值：依次读 &lt;monitor&gt;/e-monitor-robot/robot.properties、&lt;monitor&gt;/robot.properties、
     * conf/robot.properties、webapp 的 WEB-INF/classes/robot.properties，取第一个非空值
     */
    static String getRobotSalt() {
        List<String> candidates = new ArrayList<>();
        candidates.add(RuntimeUtil.getMonitorPath() + File.separator + "e-monitor-robot" + File.separator + "robot.properties");
        candidates.add(RuntimeUtil.getMonitorPath() + File.separator + "robot.properties");
        candidates.add(RuntimeUtil.getMonitorAppConf() + File.separator + "robot.properties");
        candidates.add(RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "robot.properties");
        for (String path : candidates) {
            if (!new File(path).isFile()) {
                continue;
            }
            String salt = PropUtil.getProperties(path, ROBOT_SALT_KEY);
            if (StringUtils.isNotBlank(salt)) {
                return salt.trim();
            }
        }
        return null;
    }

    private static RequestConfig config(int socketTimeout, int connectTimeout) {
        return RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).build();
    }

    private static String post(String url, String body, int socketTimeout, int connectTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(config(socketTimeout, connectTimeout));
        post.setHeader("Content-Type", "application/json;charset=UTF-8");
        post.setEntity(new StringEntity(body == null ? "" : body, StandardCharsets.UTF_8));
        return execute(post);
    }

    private static String execute(HttpPost post) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }
}
