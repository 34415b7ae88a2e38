package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.util.SpringContextUtil;

/**
 * 配置中心读写：微服务部署走 nacos open-api（地址取 around_server 中 type=nacos 的记录，命名空间取参数文件 nameSpace），
 * 单体且使用本地配置时读 E10 安装目录下的 config-center 文件。
 */
public class NacosUtil {
    private static final Logger logger = Logger.getLogger(NacosUtil.class);
    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final String CONFIG_CENTER_REL = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";
    /** 形如 ${env.xxx} 或 ${env.xxx:默认值} 的引用 */
    private static final Pattern ENV_REF = Pattern.compile("^\\s*\\$\\{(env\\.[^}:]+)(?::[^}]*)?}\\s*$");
    private static final int TIMEOUT = 10000;

    /** nacos 地址，如 http://ip:port/nacos */
    public static String getNacosAddr() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select ip, port from around_server where deleted = '0' and type = 'nacos'");
        if (list.isEmpty()) {
            throw new IllegalStateException("未查询到nacos地址(around_server表中无nacos记录)");
        }
        Map<String, Object> row = list.get(0);
        return "http://" + row.get("ip") + ":" + row.get("port") + "/nacos";
    }

    private static String getNameSpace() {
        String ns = SharedUtility.getSetting(ConfigPath.PARAM_PATH, "nameSpace");
        return ns == null ? "" : ns.trim();
    }

    /** 值是否为 ${env.xxx} 形式的环境变量引用 */
    public static boolean isEnvValue(String value) {
        return value != null && ENV_REF.matcher(value).matches();
    }

    /** 取 ${env.xxx} 中的 env.xxx */
    public static String getEnvKey(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = ENV_REF.matcher(value);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /** 读取单个配置项，读取失败或不存在时返回 null */
    public static String getSingleConfigByDataId(String dataId, String key) {
        try {
            return getSingleConfigByDataIdOrThrow(dataId, key);
        } catch (Exception e) {
            logger.error("读取配置失败 dataId=" + dataId + ", key=" + key, e);
            return null;
        }
    }

    /** 读取单个配置项，配置文件不可读时抛出异常，配置项不存在时返回 null */
    public static String getSingleConfigByDataIdOrThrow(String dataId, String key) {
        try {
            String content = getConfigContent(DEFAULT_GROUP, dataId);
            Properties properties = new Properties();
            properties.load(new StringReader(content));
            return properties.getProperty(key);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * 把配置下载到本机临时目录，返回文件路径；读取失败返回 null
     */
    public static String getProp(String group, String dataId) {
        try {
            String content = getConfigContent(group, dataId);
            File file = new File(ConfigPath.TEMP_DIR_PATH + "nacos" + File.separator + group + File.separator + dataId);
            FileUtil.writeString(content, file, StandardCharsets.UTF_8);
            return file.getAbsolutePath();
        } catch (Exception e) {
            logger.error("下载配置失败 dataId=" + dataId, e);
            return null;
        }
    }

    /**
     * 升级中心还原前备份配置：下载到目录 dir，文件名为 dataId
     */
    public static void getProp4Upgrade(String group, String dataId, String dir) throws Exception {
        String content = getConfigContent(group, dataId);
        FileUtil.writeString(content, new File(dir, dataId), StandardCharsets.UTF_8);
    }

    /** 发布配置到 nacos */
    public static boolean pushConfig(String group, String dataId, String filePath) {
        try {
            String content = FileUtil.readString(new File(filePath), StandardCharsets.UTF_8);
            HttpResponse response = HttpRequest.post(getNacosAddr() + "/v1/cs/configs")
                    .form("dataId", dataId).form("group", group).form("tenant", getNameSpace())
                    .form("content", content).timeout(TIMEOUT).execute();
            boolean ok = response.isOk() && "true".equals(response.body().trim());
            logger.info("发布nacos配置 " + dataId + " 结果:" + ok);
            return ok;
        } catch (Exception e) {
            logger.error("发布nacos配置失败 dataId=" + dataId, e);
            return false;
        }
    }

    public static boolean push(String dataId, String filePath) {
        return pushConfig(DEFAULT_GROUP, dataId, filePath);
    }

    /**
     * 单体环境：把本机配置文件放到指定机器的 config-center 目录(targetDir)
     */
    public static boolean pushLocalConfig(String machineId, String filePath, String targetDir) {
        File source = new File(filePath);
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            FileUtil.copy(source, new File(targetDir, source.getName()), true);
            return true;
        }
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        List<String> files = new ArrayList<>();
        files.add(source.getAbsolutePath());
        String resp = HttpClient.postUpdateSecurity(ip, false, targetDir, files);
        return resp != null && JSONObject.parseObject(resp).getIntValue("status") == 1;
    }

    /** 导出全部配置到目录 dir，每个 dataId 一个文件 */
    public static void getAllConfig(String dir) throws Exception {
        for (Map.Entry<String, String> entry : listConfigs().entrySet()) {
            FileUtil.writeString(entry.getValue(), new File(dir, entry.getKey()), StandardCharsets.UTF_8);
        }
    }

    /**
     * 读取全部配置的原始键值（不解析 env 引用），读不到的 dataId 记入 unavailable
     */
    public static Map<String, Map<String, String>> getRawTimezoneConfigs(List<String> unavailable) throws Exception {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : listConfigs().entrySet()) {
            try {
                Properties properties = new Properties();
                properties.load(new StringReader(entry.getValue()));
                Map<String, String> values = new LinkedHashMap<>();
                for (String name : properties.stringPropertyNames()) {
                    values.put(name, properties.getProperty(name));
                }
                result.put(entry.getKey(), values);
            } catch (Exception e) {
                unavailable.add(entry.getKey());
            }
        }
        return result;
    }

    /** dataId -> 内容 */
    private static Map<String, String> listConfigs() throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        if (NacosService.useLocalConfig()) {
            File dir = localConfigFile(null);
            File[] files = dir.listFiles(File::isFile);
            if (files != null) {
                for (File f : files) {
                    result.put(f.getName(), FileUtil.readString(f, StandardCharsets.UTF_8));
                }
            }
            return result;
        }
        HttpResponse response = HttpRequest.get(getNacosAddr() + "/v1/cs/configs")
                .form("dataId", "").form("group", "").form("search", "accurate")
                .form("pageNo", 1).form("pageSize", 1000).form("tenant", getNameSpace())
                .timeout(TIMEOUT).execute();
        if (!response.isOk()) {
            throw new IllegalStateException("查询nacos配置列表失败:" + response.getStatus());
        }
        JSONArray items = JSONObject.parseObject(response.body()).getJSONArray("pageItems");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.put(item.getString("dataId"), StringUtils.defaultString(item.getString("content")));
            }
        }
        return result;
    }

    private static String getConfigContent(String group, String dataId) throws Exception {
        if (NacosService.useLocalConfig()) {
            File file = localConfigFile(dataId);
            if (!file.isFile()) {
                throw new IllegalStateException("config data not exist: " + file.getAbsolutePath());
            }
            return FileUtil.readString(file, StandardCharsets.UTF_8);
        }
        HttpResponse response = HttpRequest.get(getNacosAddr() + "/v1/cs/configs")
                .form("dataId", dataId).form("group", group).form("tenant", getNameSpace())
                .timeout(TIMEOUT).execute();
        if (response.getStatus() == 404) {
            throw new IllegalStateException("config data not exist: " + dataId);
        }
        if (!response.isOk()) {
            throw new IllegalStateException("读取nacos配置失败 " + dataId + ":" + response.getStatus());
        }
        return response.body();
    }

    /**
     * 单体的本地配置文件(dataId 为空时为 config-center 目录)；E10 不在主节点时从代理下载该文件到本机临时目录
     */
    private static File localConfigFile(String dataId) {
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByLastTaskAndServerName("E10");
        if (list.isEmpty()) {
            list = MicroServerManager.getInstance().queryByLastTaskAndServerName("weaver-allinone");
        }
        if (list.isEmpty()) {
            throw new IllegalStateException("未找到单体服务安装记录");
        }
        Map<String, Object> e10 = list.get(0);
        String dir = SharedUtility.formatLinuxPath(String.valueOf(e10.get("install_path"))) + CONFIG_CENTER_REL;
        String machineId = String.valueOf(e10.get("machine_id"));
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return dataId == null ? new File(dir) : new File(dir, dataId);
        }
        if (dataId == null) {
            throw new IllegalStateException("单体服务不在主节点，无法列出本地配置: " + e10.get("ip"));
        }
        File local = new File(ConfigPath.TEMP_DIR_PATH + "config-center-" + machineId, dataId);
        FileUtil.mkParentDirs(local);
        if (!HttpClient.postDownLoadSecurity(String.valueOf(e10.get("ip")), dir + dataId, local.getAbsolutePath(), 600000, 5000)) {
            throw new IllegalStateException("config data not exist: " + e10.get("ip") + ":" + dir + dataId);
        }
        return local;
    }
}
