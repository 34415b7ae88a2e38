/*
 * Decides whether a machine's monitor agent counts as lost and, when it does, adds a hint about a
 * firewall or a stopped agent. Four checks run first and each returns false early: a new container
 * deployment, one fixed machine id, a server created within the last hour, and the five minutes
 * after the latest platform update. Otherwise MonitorAgentStatusHelper gives the verdict. On a
 * non-Windows host, a remote shell probe reads firewalld or ufw state. On Windows, the
 * monitoragent rows, the local defender profile and per-IP system properties choose the message.
 * Detail links carry the loginJwt system property as their token.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.util.WindowsFirewallStateUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * monitor agent 丢失
 */
public class MonitorAgentLoseWarning implements WarnData {


    /**
     * Resolved once from the Spring context when the class loads, and shared by all instances.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper =
            SpringContextUtil.getBean(MonitorVersionLogsMapper.class);

    /**
     * Used only on the Windows branch, to read monitoragent rows by IP.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Supplies the master node info whose IP appears in one of the Windows firewall messages.
     */
    private MonitorAgentService server = new MonitorAgentService();

    @Override
    public WarnRawDataList getData(MonitorDataSource dataSource, Map<String, Object> params) {

        if (ContainerUtil.isNewContainerDeploy()) {
            return WarnRawDataList.newWarnRawDataList(
                    WarnRawData.builder().data(false).build()
            );
        }
        // machine_id must be present, since a null value makes the equals call below throw.
        String machineId = (String) params.get("machine_id");
        //容器server不检测
        if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            return WarnRawDataList.newWarnRawDataList(
                    WarnRawData.builder().data(false).build()
            );
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        // createServerMark maps IP to creation time in ms. A server created 30 minutes ago gives
        // 1,800,000, which is below 3,600,000, so no alert is raised.
        Long createTime = CreateServerService.createServerMark.get(machineInfo.getIp());
        //1个小时内的服务器直接返回正常
        if (createTime != null && System.currentTimeMillis() - createTime < 60 * 60 * 1000
        ) {
            return WarnRawDataList.newWarnRawDataList(
                    WarnRawData.builder().data(false).build()
            );
        }

        //监控平台部署完后的5分钟内不报警
        MonitorVersionLogs lastUpdateLog =
                monitorVersionLogsMapper.selectOne(new LambdaQueryWrapper<MonitorVersionLogs>()
                        .orderByDesc(MonitorVersionLogs::getUpdateTime).last("limit 1"));
        Calendar now = DateUtil.calendar(new Date());


        if (lastUpdateLog != null && lastUpdateLog.getUpdateTime() != null) {
            // The quiet window lies strictly between the update time and five minutes later. An
            // update at 10:00 silences a check at 10:03 but not one at exactly 10:05.
            Date after5Min = DateUtil.offset(lastUpdateLog.getUpdateTime(), DateField.MINUTE, 5);
            if (now.before(DateUtil.calendar(after5Min))
                    && now.after(DateUtil.calendar(lastUpdateLog.getUpdateTime()))) {
                return WarnRawDataList.newWarnRawDataList(
                        WarnRawData.builder().data(false).build()
                );
            }

        }

        // true means the agent is lost. Every later return reports either this verdict or a fresh
        // call to the helper.
        boolean result = MonitorAgentStatusHelper.checkAgentLose(machineInfo);
        if (result) {
            // 如果代理未启动,检查防火墙(非windows)
            if (!SystemUtils.IS_OS_WINDOWS) {
                // Any exception in the probe or in building the message is swallowed. Control then
                // falls to the final return, which reports data true with no detail.
                try {
                    String command = buildFirewallCheckCommand(machineInfo.getMachineType());
                    // Runs the probe on the target machine. parseFirewallEnabled reads the "msg"
                    // entry of the returned map.
                    Map<String, Object> result_ = CreateServerService.remoteExeShellForWarning(machineInfo.getIp(), command, "checkFirewall");
                    boolean isFirewallOn = parseFirewallEnabled(result_);
                    if (isFirewallOn) {
                        // 防火墙开启则报警
                        String jwt = System.getProperty("loginJwt");
                        return WarnRawDataList.newWarnRawDataList(
                                WarnRawData.builder().data(true).detail(machineInfo.getIp() +
                                        "服务器防火墙已开启" +
                                        ",请" + "<a href=/cd/downloadFile?fileName=参考手册.docx&" + "token" + "=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! "
                                ).build()
                        );
                    }
                    // 防火墙未开启或主机不可达则提示启动代理
                    String jwt = System.getProperty("loginJwt");
                    return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(true).
                            detail(machineInfo.getIp() + "服务器代理未启动" + ",请<a href=/cd/downloadFile?fileName=重启代理参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>启动代理!").build());
                } catch (Exception e) {
                    // 忽略异常,按原逻辑返回
                }
            } else {
                String jwt = System.getProperty("loginJwt");
                // Rows are checked in order, and the first row that meets a condition decides the
                // message. Nothing returns from this loop when there are no rows or every row is
                // skipped.
                List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from monitoragent where ip = ?", machineInfo.getIp());
                Map<String, Object> properties = new HashMap<String, Object>(1);
                for (Map<String, Object> stringObjectMap : mapList) {
                    // monitorstatus must be an Integer, or the cast throws, and a null value
                    // throws too. Status 0 leads straight to a message chosen by the defender
                    // check.
                    if (0 == (int) stringObjectMap.get("monitorstatus")) {
                        if (WindowsFirewallStateUtils.checkLocaleDefenderPublic()) {
                            // In this case the detail names the master's IP rather than the target
                            // machine's IP.
                            MonitorInfo masterInfo = server.getMasterInfo();
                            // data comes from a new checkAgentLose call, so it can differ from
                            // result if the agent state changed in the meantime.
                            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo)).
                                    detail(masterInfo.getIp() + "服务器防火墙已开启" + ",请<a href=/cd/downloadFile?fileName=参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! "
                                    ).build());
                        } else {
                            return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo)).
                                    detail(machineInfo.getIp() + "服务器代理未启动" + ",请<a href=/cd/downloadFile?fileName=重启代理参考手册.docx&token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>启动代理!").build());
                        }
                    }

                    // This per-IP property is passed to isEarlierThanOneMinute, and the row is
                    // skipped whenever that returns true.
                    String time = System.getProperty(machineInfo.getIp() + "CheckDefenderTime");
                    if (WindowsFirewallStateUtils.isEarlierThanOneMinute(time)) {
                        continue;
                    }

                    // Only the exact value "1" raises the firewall message. A null or any other
                    // value moves on to the next row.
                    String defender = System.getProperty(machineInfo.getIp() + "defender");
                    if ("1".equals(defender)) {
                        return WarnRawDataList.newWarnRawDataList(
                                WarnRawData.builder().data(MonitorAgentStatusHelper.checkAgentLose(machineInfo)).
                                        detail(machineInfo.getIp() +
                                                "服务器防火墙已开启" +
                                                ",请" + "<a href=/cd/downloadFile?fileName=参考手册.docx&" + "token=" + jwt + " target=\"_blank\"> <u>参考手册</u></a>关闭! "
                                        ).build()
                        );
                    }
                }
            }
        }
        // Reached when no branch returned earlier, including when there are no rows or the
        // Windows defender is found off.
        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(result).build());
    }

    /**
     * 构建防火墙检测命令
     */
    private String buildFirewallCheckCommand(String machineType) {
        // 优先检查 firewalld，其次 ufw；都未启用则视为关闭
        return String.join(" ",
                "if (systemctl is-active --quiet firewalld) || " +
                        "(command -v ufw >/dev/null 2>&1 && ufw status 2>/dev/null | grep -q \"Status: active\"); then\n" +
                        "    echo \"FIREWALL_ON\"\n" +
                        "else\n" +
                        "    echo \"FIREWALL_OFF\"\n" +
                        "fi"
        );
    }

    /**
     * A null result (host not reachable) counts as off. FIREWALL_ON in msg, ignoring case, wins
     * over FIREWALL_OFF. A non-string msg or other output counts as off.
     */
    private boolean parseFirewallEnabled(Map<String, Object> firewallResult) {
        // 无检查结果（主机不可达）时不视为防火墙开启
        if (firewallResult == null) {
            return false;
        }

        Object msg = firewallResult.get("msg");
        if (msg instanceof String) {
            String output = ((String) msg).toUpperCase();
            if (output.contains("FIREWALL_ON")) {
                return true;
            }
            if (output.contains("FIREWALL_OFF")) {
                return false;
            }
        }
        return false;
    }

    /**
     * 防火墙状态封装
     */
    static class FirewallStatus {
        /**
         * Maps each profile name to whether it is on. Adding the same name again overwrites the
         * earlier value.
         */
        private Map<String, Boolean> profileStatus = new HashMap<>();

        public void addProfileStatus(String profileName, boolean isOn) {
            this.profileStatus.put(profileName, isOn);
        }

        /**
         * Returns true when no profile is on, including when no profile was ever added.
         */
        public boolean isAllOff() {
            return profileStatus.values().stream().noneMatch(Boolean::booleanValue);
        }

        public Map<String, Boolean> getProfileStatus() {
            // Returns a copy, so callers cannot change the stored map through it.
            return new HashMap<>(profileStatus);
        }
    }


}
