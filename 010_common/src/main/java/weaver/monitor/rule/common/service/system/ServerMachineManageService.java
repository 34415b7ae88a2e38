package weaver.monitor.rule.common.service.system;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.util.SpringContextUtil;

/**
 * 基础数据控制台：服务安装记录（server_machine）的查询与补录
 */
public class ServerMachineManageService {

    private static final Logger logger = Logger.getLogger(ServerMachineManageService.class);
    private static final ServerMachineManageService INSTANCE = new ServerMachineManageService();

    public static ServerMachineManageService getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 未删除的安装记录（附机器 ip）
     */
    public List<Map<String, Object>> listActiveMachines() {
        return jdbc().queryForList("select sm.id, sm.server_type, sm.server_name, sm.machine_id, mi.ip, sm.task_id, sm.server_port, "
                + "sm.install_path, sm.status, sm.enable from server_machine sm left join machine_info mi on sm.machine_id = mi.id "
                + "where sm.deleted = 0 order by sm.server_name, mi.ip");
    }

    /**
     * 新增一条安装记录（服务名、机器、任务必填）；成功为 true
     */
    public boolean saveServerMachine(ServerMachine dto) {
        if (StringUtils.isAnyBlank(dto.getServerName(), dto.getMachineId(), dto.getTaskId())) {
            return false;
        }
        try {
            return jdbc().update("insert into server_machine (id, machine_id, server_name, server_type, server_port, install_path, status, enable, deleted, task_id) "
                            + "values (?,?,?,?,?,?,4,1,0,?)", UUID.randomUUID().toString(), dto.getMachineId(), dto.getServerName(),
                    dto.getServerType(), dto.getServerPort(), dto.getInstallPath(), dto.getTaskId()) > 0;
        } catch (Exception e) {
            logger.error("保存安装记录失败", e);
            return false;
        }
    }

    public List<String> getServerTypeOptions() {
        return jdbc().queryForList("select distinct server_type from server_machine where deleted = 0 and server_type is not null order by server_type", String.class);
    }

    public List<String> getServerNamesByType(String serverType) {
        return jdbc().queryForList("select distinct server_name from server_machine where deleted = 0 and server_type = ? order by server_name", String.class, serverType);
    }

    public List<String> getServerPortsByName(String serverName) {
        return jdbc().queryForList("select distinct server_port from server_machine where deleted = 0 and server_name = ? and server_port is not null order by server_port", String.class, serverName);
    }

    public List<String> getInstallPathsByName(String serverName) {
        return jdbc().queryForList("select distinct install_path from server_machine where deleted = 0 and server_name = ? and install_path is not null order by install_path", String.class, serverName);
    }

    /**
     * 未删除的机器：id、ip
     */
    public List<Map<String, Object>> getMachineOptions() {
        return jdbc().queryForList("select id, ip from machine_info where isDeleted is null order by ip");
    }

    /**
     * 未删除的安装任务：id、状态、创建时间
     */
    public List<Map<String, Object>> getTaskOptions() {
        return jdbc().queryForList("select id, status, create_time from server_install_task where deleted = 0 order by create_time desc");
    }
}
