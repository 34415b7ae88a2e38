package weaver.monitor.common;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统参数，持久化在设置表 monitor_system_settings（set_name / set_value）
 */
public class SystemSetting {
    private static final Logger logger = Logger.getLogger(SystemSetting.class);

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 直接从设置表读取，未配置或读取失败返回 null
     */
    public static String getRealProperty(String key) {
        JdbcTemplate jdbcTemplate = jdbc();
        if (jdbcTemplate == null || key == null) {
            return null;
        }
        try {
            List<String> values = jdbcTemplate.queryForList(
                    "select set_value from monitor_system_settings where set_name=? order by id", String.class, key);
            return values.isEmpty() ? null : values.get(0);
        } catch (Exception e) {
            logger.error("读取系统参数失败: " + key, e);
            return null;
        }
    }

    public static String getRealProperty(String key, String defaultValue) {
        String value = getRealProperty(key);
        return value == null ? defaultValue : value;
    }

    public static String getProperty(String key) {
        return getRealProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getRealProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * 保存参数；value 为 null 时删除
     */
    public static void setProperty(String key, String value) {
        JdbcTemplate jdbcTemplate = jdbc();
        if (jdbcTemplate == null || key == null) {
            return;
        }
        try {
            if (value == null) {
                jdbcTemplate.update("delete from monitor_system_settings where set_name=?", key);
                return;
            }
            int count = jdbcTemplate.update("update monitor_system_settings set set_value=? where set_name=?", value, key);
            if (count == 0) {
                jdbcTemplate.update("insert into monitor_system_settings(set_name, set_value) values(?,?)", key, value);
            }
        } catch (Exception e) {
            logger.error("保存系统参数失败: " + key, e);
        }
    }
}
