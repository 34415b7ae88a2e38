package weaver.monitor.rule.common.service.system.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * CMD 监控统计：经代理节点（e-monitor-robot-server 的 getAllCommands、getRealTimeCmdLogs）取命令执行记录
 */
public class CommandStatisticsService {

    private static final Logger logger = Logger.getLogger(CommandStatisticsService.class);
    private static final String PLUGIN = "e-monitor-robot-server";
    private static final CommandStatisticsService INSTANCE = new CommandStatisticsService();

    public static CommandStatisticsService getInstance() {
        return INSTANCE;
    }

    private static Object call(String ip, String action, Map<String, Object> params) {
        String resp = HttpClient.doPostSecurity(action, PLUGIN, ip, params, 5 * 60 * 1000, 10 * 1000);
        if (resp == null || resp.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(resp);
        return "1".equals(json.getString("status")) ? json.get("data") : null;
    }

    /**
     * ip 所在机器的命令统计；代理节点不可达时为 null
     */
    public Object getAllCommands(String ip) {
        return call(ip, "getAllCommands", new HashMap<>());
    }

    /**
     * ip 所在机器的实时命令记录（分页）；代理节点不可达时为 null
     */
    public Object getRealTimeCmdLogs(String ip, int page, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        return call(ip, "getRealTimeCmdLogs", params);
    }

    /**
     * 把 ip 所在机器的命令统计写成 zip（内含 commands_&lt;dateString&gt;.json），供下载
     */
    public void packing(String ip, File file, String dateString) {
        Object commands = getAllCommands(ip);
        if (commands == null) {
            logger.warn("获取命令统计失败，未生成文件：" + ip);
            return;
        }
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("commands_" + dateString + ".json"));
            zip.write(JSON.toJSONString(commands, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            logger.error("生成命令统计文件失败：" + file, e);
            file.delete();
        }
    }
}
