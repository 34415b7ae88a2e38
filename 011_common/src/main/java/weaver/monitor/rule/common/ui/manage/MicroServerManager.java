package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.util.SpringContextUtil;

/**
 * 微服务安装记录(server_machine 关联 machine_info)查询
 */
public class MicroServerManager {
    private static final MicroServerManager INSTANCE = new MicroServerManager();

    public static MicroServerManager getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 最近一次成功安装任务下该服务的有效实例，键为下划线风格：id, machine_id, ip, install_path, server_port
     */
    public List<Map<String, Object>> queryByLastTaskAndServerName(String serverName) {
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (taskId == null) {
            return new ArrayList<>();
        }
        return jdbcTemplate().queryForList(
                "select sm.id as id, sm.machine_id as machine_id, mi.ip as ip, sm.install_path as install_path, sm.server_port as server_port"
                        + " from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                        + " where sm.server_name = ? and sm.task_id = ? and sm.deleted = 0 and sm.enable = 1",
                serverName, taskId);
    }

    /**
     * 指定任务下该服务的安装记录，键为驼峰风格：id, machineId, ip, installPath, serverPort
     */
    public List<Map<String, Object>> queryByServerNameAndTid(String serverName, String taskId) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select sm.id as id, sm.machine_id as machine_id, mi.ip as ip, sm.install_path as install_path, sm.server_port as server_port"
                        + " from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                        + " where sm.server_name = ? and sm.task_id = ? and sm.deleted = 0",
                serverName, taskId);
        return camelRows(rows);
    }

    /**
     * 该服务（未删除的安装记录）在 nacos 中的配置，键 data_id：服务名.properties
     */
    public List<Map<String, Object>> queryAllByServerName(String serverName) {
        return jdbcTemplate().queryForList(
                "select distinct server_name, concat(server_name, '.properties') as data_id from server_machine where server_name = ? and deleted = 0",
                serverName);
    }

    /**
     * 服务最终部署时使用的服务名。本系统不记录模块合并部署，服务名即其本身。
     */
    public String getFinalServiceName(String serviceName) {
        return serviceName;
    }

    /**
     * 微服务目录(server_relation)中该服务的记录：server_name, module, init_xmx；没有时为 null
     */
    public Map<String, Object> queryMicroByServerName(String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select server_name, module, init_xmx from server_relation where server_name = ?", serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 微服务目录中的所有服务及其初始堆内存
     */
    public List<ServerRelation> getAll() {
        return jdbcTemplate().query("select server_name, init_xmx from server_relation order by id",
                new BeanPropertyRowMapper<>(ServerRelation.class));
    }

    /**
     * 该服务在节点复制任务 taskId 下分配的节点；尚未分配时为该服务正在使用的节点。
     * 键为驼峰风格：id, machineId, ip, machineName, installPath, serverPort
     */
    public List<Map<String, Object>> queryMigrationAndPort(String serverName, String taskId) {
        String select = "select sm.id as id, sm.machine_id as machine_id, mi.ip as ip, mi.machine_name as machine_name,"
                + " sm.install_path as install_path, sm.server_port as server_port"
                + " from server_machine sm left join machine_info mi on sm.machine_id = mi.id";
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                select + " where sm.server_name = ? and sm.task_id = ? and sm.deleted = 0 order by sm.create_time", serverName, taskId);
        if (rows.isEmpty()) {
            rows = jdbcTemplate().queryForList(
                    select + " where sm.server_name = ? and sm.status = ? and sm.enable = 1 and sm.deleted = 0 order by sm.create_time",
                    serverName, ServerInstallTaskManager.STATUS_SUCCESS);
        }
        return camelRows(rows);
    }

    /** 安装记录行转为驼峰键：id, machineId, ip, machineName（查询带 machine_name 时）, installPath, serverPort */
    private static List<Map<String, Object>> camelRows(List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.get("id"));
            m.put("machineId", row.get("machine_id"));
            m.put("ip", row.get("ip"));
            if (row.containsKey("machine_name")) {
                m.put("machineName", row.get("machine_name"));
            }
            m.put("installPath", row.get("install_path"));
            m.put("serverPort", row.get("server_port"));
            result.add(m);
        }
        return result;
    }
}
