package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 资源中心清单：机器(machine_info)与其上的服务(server_info)的统计、检索
 * 检索条件 keyword 按 ip / 名称模糊匹配，为空时不过滤
 */
public class ResourceCenterService {
    private static final String DB_TYPES = "'mysql','oracle','sqlserver','postgresql','dm','st','mariadb'";

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static String like(Map<String, Object> params) {
        Object keyword = params == null ? null : params.get("keyword");
        return "%" + (keyword == null ? "" : StringUtils.trim(String.valueOf(keyword))) + "%";
    }

    /** 机器数、服务数及按服务类型的数量 */
    public Map<String, Object> serverCount(Map<String, Object> params) {
        JdbcTemplate jdbcTemplate = jdbcTemplate();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("machineCount", jdbcTemplate.queryForObject(
                "select count(1) from machine_info where (isDeleted is null or isDeleted <> '1')", Integer.class));
        result.put("serverCount", jdbcTemplate.queryForObject(
                "select count(1) from server_info where (enable is null or enable = 1)", Integer.class));
        Map<String, Object> byType = new LinkedHashMap<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(
                "select servertype, count(1) as cnt from server_info where (enable is null or enable = 1) group by servertype")) {
            byType.put(String.valueOf(row.get("servertype")), row.get("cnt"));
        }
        result.put("serverTypeCount", byType);
        return result;
    }

    public List<Map<String, Object>> searchMachine(Map<String, Object> params) {
        String like = like(params);
        return jdbcTemplate().queryForList(
                "select id, ip, machine_name as machineName, machine_type as machineType, monitor_dir as monitorDir, enable"
                        + " from machine_info where (isDeleted is null or isDeleted <> '1') and (ip like ? or machine_name like ?) order by ip",
                like, like);
    }

    /** 机器列表，每台机器带其上的服务 */
    public List<Map<String, Object>> getMahcineList(Map<String, Object> params) {
        List<Map<String, Object>> machines = searchMachine(params);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> machine : machines) {
            Map<String, Object> m = new LinkedHashMap<>(machine);
            m.put("servers", jdbcTemplate().queryForList(
                    "select id, server_name as serverName, servertype, install_path as installPath, serverport, serverstatus"
                            + " from server_info where machine_id = ? and (enable is null or enable = 1) order by server_name",
                    machine.get("id")));
            result.add(m);
        }
        return result;
    }

    /** 数据库类服务 */
    public List<Map<String, Object>> searchDb(Map<String, Object> params) {
        String like = like(params);
        return jdbcTemplate().queryForList(
                "select s.id, s.server_name as serverName, s.servertype, s.serverport, m.ip from server_info s"
                        + " left join machine_info m on s.machine_id = m.id"
                        + " where lower(s.server_name) in (" + DB_TYPES + ") and (s.server_name like ? or m.ip like ?) order by m.ip",
                like, like);
    }

    public List<Map<String, Object>> searchServer(Map<String, Object> params) {
        String like = like(params);
        return jdbcTemplate().queryForList(
                "select s.id, s.server_name as serverName, s.servertype, s.install_path as installPath, s.serverport, s.serverstatus, m.ip"
                        + " from server_info s left join machine_info m on s.machine_id = m.id"
                        + " where (s.enable is null or s.enable = 1) and (s.server_name like ? or m.ip like ?) order by s.server_name",
                like, like);
    }
}
