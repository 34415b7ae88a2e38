package weaver.monitor.rule.common.ui.manage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务安装记录(server_machine)管理
 */
public class ServerMachineManager {
    private static final ServerMachineManager INSTANCE = new ServerMachineManager();

    public static ServerMachineManager getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 指定任务下未删除的安装记录，键为下划线风格：id, machine_id, ip, server_name, server_type, server_port, install_path, status
     */
    public List<Map<String, Object>> getAll(String taskId) {
        return jdbcTemplate().queryForList(
                "select sm.id as id, sm.machine_id as machine_id, mi.ip as ip, sm.server_name as server_name, sm.server_type as server_type,"
                        + " sm.server_port as server_port, sm.install_path as install_path, sm.status as status"
                        + " from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                        + " where sm.task_id = ? and sm.deleted = 0",
                taskId);
    }

    /**
     * 正在使用的安装记录：安装成功、启用且未删除
     */
    public List<ServerMachine> getAllInUse() {
        return jdbcTemplate().query(
                "select id, server_type, server_name, machine_id, task_id, server_port, install_path, status, enable, deleted"
                        + " from server_machine where status = ? and enable = 1 and deleted = 0",
                new BeanPropertyRowMapper<>(ServerMachine.class), ServerInstallTaskManager.STATUS_SUCCESS);
    }

    /**
     * 安装成功且未删除的记录，最新的在前，键为下划线风格：id, machine_id, server_name, server_port, install_path
     */
    public List<Map<String, Object>> getAllSuccessNew() {
        return jdbcTemplate().queryForList(
                "select id, machine_id, server_name, server_port, install_path from server_machine"
                        + " where status = ? and deleted = 0 order by create_time desc",
                ServerInstallTaskManager.STATUS_SUCCESS);
    }

    /**
     * 该服务正在使用的一条安装记录，键为驼峰风格：id, machineId, installPath, serverPort；没有时为空 Map
     */
    public Map<String, Object> getByServerName(String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select id, machine_id, install_path, server_port from server_machine"
                        + " where server_name = ? and status = ? and enable = 1 and deleted = 0 order by create_time",
                serverName, ServerInstallTaskManager.STATUS_SUCCESS);
        Map<String, Object> result = new HashMap<>();
        if (!rows.isEmpty()) {
            Map<String, Object> row = rows.get(0);
            result.put("id", row.get("id"));
            result.put("machineId", row.get("machine_id"));
            result.put("installPath", row.get("install_path"));
            result.put("serverPort", row.get("server_port"));
        }
        return result;
    }
}
