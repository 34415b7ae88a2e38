package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务实例的查询入口（server_info 视图：server_machine 中安装成功且未删除的服务节点，只取 enable=1 的记录）。
 * 每次查询都读库，返回新的可修改列表。ActionType 标明调用用途，各用途一个实例。
 */
public class ServerInfoManager {

    private static final Logger logger = Logger.getLogger(ServerInfoManager.class);

    private static final String SELECT = "select id, machine_id, server_name, servertype, server_dir, install_path, serverport, pid, "
            + "serverstatus, is_container_deploy, task_id, enable from server_info where enable=1";

    private static final Map<ActionType, ServerInfoManager> INSTANCES = new EnumMap<>(ActionType.class);

    private final ActionType actionType;

    private ServerInfoManager(ActionType actionType) {
        this.actionType = actionType;
    }

    public static synchronized ServerInfoManager getInstance(ActionType actionType) {
        return INSTANCES.computeIfAbsent(actionType == null ? ActionType.OTHER : actionType, ServerInfoManager::new);
    }

    private List<ServerInfo> query(String where, Object... args) {
        List<ServerInfo> result = new ArrayList<>();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (Map<String, Object> row : jdbcTemplate.queryForList(SELECT + where + " order by server_name, id", args)) {
            result.add(toServerInfo(row));
        }
        return result;
    }

    static ServerInfo toServerInfo(Map<String, Object> row) {
        ServerInfo info = new ServerInfo();
        info.setId(str(row.get("id")));
        info.setMachineId(str(row.get("machine_id")));
        info.setServerName(str(row.get("server_name")));
        info.setServertype(str(row.get("servertype")));
        info.setServerDir(str(row.get("server_dir")));
        info.setInstallPath(str(row.get("install_path")));
        info.setServerport(str(row.get("serverport")));
        info.setPid(integer(row.get("pid")));
        info.setServerstatus(integer(row.get("serverstatus")));
        info.setIsContainerDeploy(integer(row.get("is_container_deploy")));
        info.setTaskId(str(row.get("task_id")));
        info.setEnable(integer(row.get("enable")));
        return info;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static Integer integer(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    public List<ServerInfo> getAllServerInfos() {
        return query("");
    }

    public List<ServerInfo> getServerInfosByServerName(String serverName) {
        return query(" and server_name=?", serverName);
    }

    public List<ServerInfo> getServerInfosByID(String id) {
        return query(" and id=?", id);
    }

    public List<ServerInfo> getServerInfosByType(String servertype) {
        return query(" and servertype=?", servertype);
    }

    public List<ServerInfo> getServerInfosByIp(String ip) {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (machineId == null) {
            return new ArrayList<>();
        }
        return query(" and machine_id=?", machineId);
    }

    /**
     * E10 的 java 微服务（servertype=E10_MICRO）
     */
    public List<ServerInfo> getAllE10JavaServerInfos() {
        return getServerInfosByType("E10_MICRO");
    }

    /**
     * 主监控所在机器上的服务
     */
    public List<ServerInfo> getLocalServerInfos() {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local == null) {
            logger.warn("未找到本机机器信息，本机服务为空");
            return new ArrayList<>();
        }
        return query(" and machine_id=?", local.getId());
    }

    /**
     * 服务名等于 serverName 的服务；没有时取服务名包含 serverName 的服务
     */
    public List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName) {
        List<ServerInfo> list = getServerInfosByServerName(serverName);
        if (!list.isEmpty()) {
            return list;
        }
        return getAllServerInfos().stream()
                .filter(s -> s.getServerName() != null && s.getServerName().contains(serverName))
                .collect(Collectors.toList());
    }
}
