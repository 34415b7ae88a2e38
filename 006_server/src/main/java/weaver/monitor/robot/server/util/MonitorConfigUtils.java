package weaver.monitor.robot.server.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.core.util.StrUtil;

/**
 * 启动脚本(如 catalina.sh、startup.sh)中监控相关配置的查找与替换
 */
public class MonitorConfigUtils {

    private static final Logger logger = LogManager.getLogger(MonitorConfigUtils.class.getName());

    /**
     * 文件中包含 match 的非注释行(去掉首尾空白)
     */
    public static List<String> getMonitorConfigValue(String match, String path) {
        List<String> values = new ArrayList<>();
        if (StrUtil.isEmpty(match) || StrUtil.isEmpty(path) || !new File(path).isFile()) {
            return values;
        }
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.contains(match) && !trimmed.startsWith("#") && !trimmed.toLowerCase().startsWith("rem ")) {
                    values.add(trimmed);
                }
            }
        } catch (Exception e) {
            logger.error("读取配置失败:" + path, e);
        }
        return values;
    }

    /**
     * 把文件中所有 oldValue 替换为 newValue；文件不存在或不含 oldValue 时返回 false
     */
    public static boolean updateMonitorConfigValue(String oldValue, String newValue, String path) {
        if (StrUtil.isEmpty(oldValue) || newValue == null || StrUtil.isEmpty(path) || !new File(path).isFile()) {
            return false;
        }
        try {
            File file = new File(path);
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (!content.contains(oldValue)) {
                return false;
            }
            Files.write(file.toPath(), content.replace(oldValue, newValue).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            logger.error("修改配置失败:" + path, e);
            return false;
        }
    }
}
