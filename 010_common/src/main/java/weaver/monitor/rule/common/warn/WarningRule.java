package weaver.monitor.rule.common.warn;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.hutool.core.util.StrUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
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
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 * 告警规则：定时对每台启用的机器取机器类告警项（agent 失联、系统时间偏差），
 * 对每个周边服务取 ES 告警项（健康状态、读写耗时）。取到告警即存一条 warning_message（级别 high，
 * 消息类型为告警项类名）并经 SentMessage 发送。告警项返回 null 表示正常；
 * 数值只在超过阈值（系统设置，见 thresholds）时告警，未设置阈值且无默认值的数值项不告警。
 */
public class WarningRule extends CronScheduleRuleTemplate {

    private final Map<String, WarnData> machineWarnings = new LinkedHashMap<>();
    private final Map<String, WarnData> serverWarnings = new LinkedHashMap<>();
    /** 数值告警项 -> {阈值的系统设置名, 默认值}：系统时间偏差为秒（默认 3 分钟），ES 读写耗时为毫秒（无默认值） */
    private final Map<String, String[]> thresholds = new HashMap<>();
    private final WarningMessageMapper warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);

    public WarningRule() {
        machineWarnings.put("agent失联", new MonitorAgentLoseWarning());
        machineWarnings.put("系统时间偏差", new SystemTimeWarning());
        serverWarnings.put("ES健康状态", new EsHealthWarning());
        serverWarnings.put("ES读耗时", new EsReadTimeWarning());
        serverWarnings.put("ES写耗时", new EsWriteTimeWarning());
        thresholds.put("系统时间偏差", new String[]{"warn.systemTime.threshold", "180"});
        thresholds.put("ES读耗时", new String[]{"warn.es.readTime.threshold", null});
        thresholds.put("ES写耗时", new String[]{"warn.es.writeTime.threshold", null});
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
                check(entry.getKey(), entry.getValue(), serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp(), params);
            }
        }
    }

    private void check(String name, WarnData warnData, String ip, Map<String, Object> params) {
        try {
            MonitorDataSource dataSource = new MonitorDataSource();
            dataSource.setName(name);
            WarnRawDataList list = warnData.getData(dataSource, params);
            if (list == null) {
                return;
            }
            for (WarnRawData rawData : list) {
                Object data = rawData == null ? null : rawData.getData();
                if (data == null || Boolean.FALSE.equals(data) || (data instanceof Number && !overThreshold(name, (Number) data))) {
                    continue;
                }
                logger.warn("告警[{}] {}: {} {}", name, ip, data,
                        rawData.getDetail() == null ? "" : rawData.getDetail());
                String title = StrUtil.sub(name + (data instanceof Boolean ? "" : "：" + data)
                        + (StrUtil.isEmpty(rawData.getDetail()) ? "" : "，" + StrUtil.removePrefix(rawData.getDetail(), "，")), 0, 500);
                String msgType = warnData.getClass().getSimpleName();
                warningMessageMapper.insert(WarningMessage.builder().ip(ip).title(title).msgType(msgType)
                        .level(WarnLevel.HIGH.getLevelMark()).inWhiteList(0).time(new Date()).build());
                SentMessage.getInstance().message(ip, title, msgType);
            }
        } catch (Exception e) {
            logger.error("告警项检查异常[" + name + "] " + ip, e);
        }
    }

    private boolean overThreshold(String name, Number value) {
        String[] setting = thresholds.get(name);
        String threshold = setting == null ? null : StrUtil.blankToDefault(SystemSetting.getProperty(setting[0]), setting[1]);
        return threshold != null && value.doubleValue() > Double.parseDouble(threshold.trim());
    }
}
