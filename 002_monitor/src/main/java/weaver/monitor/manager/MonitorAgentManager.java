package weaver.monitor.manager;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * agent 信息（monitoragent 表：machine_id, ip, port, monitorstatus）。
 * agent 的 netty 客户端以其 ip 作为标识。
 */
public class MonitorAgentManager {
    private static final Logger logger = Logger.getLogger(MonitorAgentManager.class);

    private final JdbcTemplate jdbcTemplate;

    private MonitorAgentManager() {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static class MonitorAgentManagerHolder {
        private static final MonitorAgentManager INSTANCE = new MonitorAgentManager();
    }

    public static MonitorAgentManager getInstance() {
        return MonitorAgentManagerHolder.INSTANCE;
    }

    /**
     * 本机 ip 变化后，本机 agent 记录同步为本机当前 ip
     */
    public void setLocalAgent() {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local == null) {
            logger.warn("未找到本机机器信息，agent信息未更新");
            return;
        }
        int count = jdbcTemplate.update("update monitoragent set ip=? where machine_id=?", local.getIp(), local.getId());
        logger.info("更新本机agent信息 {} 条, ip={}", count, local.getIp());
    }

    public String getClientIdByMachineId(String machineId) {
        List<String> ips = jdbcTemplate.queryForList("select ip from monitoragent where machine_id=?", String.class, machineId);
        if (!ips.isEmpty()) {
            return ips.get(0);
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machineInfo == null ? null : machineInfo.getIp();
    }
}
