package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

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
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.get("id"));
            m.put("machineId", row.get("machine_id"));
            m.put("ip", row.get("ip"));
            m.put("installPath", row.get("install_path"));
            m.put("serverPort", row.get("server_port"));
            result.add(m);
        }
        return result;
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
}
