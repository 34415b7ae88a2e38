package weaver.monitor.rule.common.bus.complexOpe;

import java.util.Date;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务启动耗时记录（server_start_time_log 表）
 */
public class ServerStartTimeLogManager {

    private ServerStartTimeLogManager() {
    }

    private static class Holder {
        private static final ServerStartTimeLogManager INSTANCE = new ServerStartTimeLogManager();
    }

    public static ServerStartTimeLogManager getInstance() {
        return Holder.INSTANCE;
    }

    public void putServerStartTimeLog(ServerInfo serverInfo, boolean success, Date startTime, Date endTime, long runtime) {
        SpringContextUtil.getBean(JdbcTemplate.class).update(
                "insert into server_start_time_log (id, server_id, server_name, ip, success, start_time, end_time, run_time) values (?,?,?,?,?,?,?,?)",
                UUID.randomUUID().toString(), serverInfo.getId(), serverInfo.getServerName(),
                serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp(),
                success ? 1 : 0, startTime, endTime, runtime);
    }
}
