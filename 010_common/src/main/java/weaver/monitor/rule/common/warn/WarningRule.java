package weaver.monitor.rule.common.warn;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.dfault.warn.EsHealthWarning;
import weaver.monitor.rule.common.dfault.warn.EsReadTimeWarning;
import weaver.monitor.rule.common.dfault.warn.EsWriteTimeWarning;
import weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning;
import weaver.monitor.rule.common.dfault.warn.SystemTimeWarning;
import weaver.monitor.rule.common.dfault.warn.WarnData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 告警规则：定时对每台启用的机器取机器类告警项（agent 失联、系统时间偏差），
 * 对每个周边服务取 ES 告警项（健康状态、读写耗时），取到数据即记一条告警日志。
 * 告警项返回 null 表示正常。
 */
public class WarningRule extends CronScheduleRuleTemplate {

    private final Map<String, WarnData> machineWarnings = new LinkedHashMap<>();
    private final Map<String, WarnData> serverWarnings = new LinkedHashMap<>();

    public WarningRule() {
        machineWarnings.put("agent失联", new MonitorAgentLoseWarning());
        machineWarnings.put("系统时间偏差", new SystemTimeWarning());
        serverWarnings.put("ES健康状态", new EsHealthWarning());
        serverWarnings.put("ES读耗时", new EsReadTimeWarning());
        serverWarnings.put("ES写耗时", new EsWriteTimeWarning());
    }

    @Override
    public void process() {
        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            Map<String, Object> params = new HashMap<>();
            params.put("machine_id", machineInfo.getId());
            for (Map.Entry<String, WarnData> entry : machineWarnings.entrySet()) {
                check(entry.getKey(), entry.getValue(), machineInfo.getIp(), params);
            }
        }
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        for (ServerInfo serverInfo : servers) {
            Map<String, Object> params = new HashMap<>();
            params.put("SERVERID", serverInfo.getId());
            for (Map.Entry<String, WarnData> entry : serverWarnings.entrySet()) {
                check(entry.getKey(), entry.getValue(), serverInfo.getServerName(), params);
            }
        }
    }

    private void check(String name, WarnData warnData, String target, Map<String, Object> params) {
        try {
            MonitorDataSource dataSource = new MonitorDataSource();
            dataSource.setName(name);
            WarnRawDataList list = warnData.getData(dataSource, params);
            if (list == null) {
                return;
            }
            for (WarnRawData rawData : list) {
                if (rawData == null || rawData.getData() == null || Boolean.FALSE.equals(rawData.getData())) {
                    continue;
                }
                logger.warn("告警[{}] {}: {} {}", name, target, rawData.getData(),
                        rawData.getDetail() == null ? "" : rawData.getDetail());
            }
        } catch (Exception e) {
            logger.error("告警项检查异常[" + name + "] " + target, e);
        }
    }
}
