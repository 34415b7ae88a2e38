package weaver.monitor.rule.common.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.util.SpringContextUtil;

/**
 * 监控端访问二级路径（monitor_second_path 表）的读取
 */
public class MonitorSecondPathMapper {

    /**
     * 启用的二级路径：{secondPath, status}；没有启用的记录时为 null
     */
    public JSONObject acquireEnableSecondPath() {
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select second_path, status from monitor_second_path where enable=1 order by id desc");
        if (rows.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("secondPath", rows.get(0).get("second_path"));
        json.put("status", rows.get(0).get("status") == null ? null : String.valueOf(rows.get(0).get("status")));
        return json;
    }
}
