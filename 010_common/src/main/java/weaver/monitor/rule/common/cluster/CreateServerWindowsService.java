package weaver.monitor.rule.common.cluster;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 资源中心纳管 Windows 机器：代理节点由用户在该机器上手动安装启动，监控端先记入机器（monitoragent.monitorstatus 为 0，
 * 告警侧据此提示"代理未启动"），代理节点注册成功后 monitorstatus 置 1，并记下代理节点的主目录（monitor_dir）。
 */
public class CreateServerWindowsService {

    private static final Logger logger = Logger.getLogger(CreateServerWindowsService.class);

    /**
     * 纳管一台 Windows 机器：ip、agentPort（默认 9081）、machineName
     */
    public Map<String, Object> rcCreateServer(Map<String, Object> params, String token) {
        return CreateServerService.onboard(params, "windows", true);
    }

    /**
     * 批量纳管 Windows 机器：每台以 params（可为 null）加上其 ip 纳管，返回 ip -> 结果
     */
    public Map<String, String> windowsBatchReportServer(Map<String, Object> params, List<MachineCheckInfo> machineCheckInfos, String token) {
        Map<String, String> results = new LinkedHashMap<>();
        for (MachineCheckInfo machineCheckInfo : machineCheckInfos) {
            Map<String, Object> request = params == null ? new HashMap<>() : new HashMap<>(params);
            request.put("ip", machineCheckInfo.getIp());
            results.put(machineCheckInfo.getIp(), String.valueOf(rcCreateServer(request, token).get("msg")));
        }
        return results;
    }

    /**
     * 检查机器（ip 或 id）的代理节点是否已注册，未注册时向代理节点注册
     */
    public Map<String, Object> checkRobotRegistered(Map<String, Object> params) {
        String id = params.get("id") == null ? null : String.valueOf(params.get("id"));
        MachineInfo machine = StringUtils.isNotBlank(id) ? MachineInfoManager.getInstance().getMachineInfoById(id)
                : MachineInfoManager.getInstance().getMachineInfoByIp(params.get("ip") == null ? null : String.valueOf(params.get("ip")).trim());
        if (machine == null || "1".equals(machine.getIsDeleted())) {
            return CreateServerService.result(0, "机器未纳管");
        }
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Integer> status = jdbc.queryForList("select monitorstatus from monitoragent where machine_id=?", Integer.class, machine.getId());
        if (status.contains(1)) {
            return CreateServerService.result(1, "代理节点已注册");
        }
        String error = CreateServerService.registerRobot(machine.getIp());
        if (error != null) {
            logger.warn("代理节点注册失败 " + machine.getIp() + ": " + error);
            return CreateServerService.result(0, error);
        }
        if (status.isEmpty()) {
            jdbc.update("insert into monitoragent (machine_id, ip, monitorstatus) values (?, ?, 1)", machine.getId(), machine.getIp());
        } else {
            jdbc.update("update monitoragent set monitorstatus=1 where machine_id=?", machine.getId());
        }
        String home = CreateServerService.robotHome(machine.getIp());
        if (home != null) {
            jdbc.update("update machine_info set monitor_dir=? where id=?", home, machine.getId());
        }
        CreateServerService.createServerMark.put(machine.getIp(), System.currentTimeMillis());
        return CreateServerService.result(1, "代理节点注册成功");
    }
}
