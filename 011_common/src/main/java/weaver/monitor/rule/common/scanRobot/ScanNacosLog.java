/*
 * Runs as a scheduled rule that does two separate cleanups. For each server reported as local, it
 * drops that server's entries from the shared static maps in ServerOperationRule. It also kills
 * the process whose PID is stored there, using taskkill on Windows and kill -9 through a shell on
 * other systems. It then loads every LoggingLevelConfig row and asks LogManagementService to
 * delete each one whose time is already past.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LogManagementService;
import weaver.monitor.util.SecurityProcessProxy;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ScanNacosLog extends CronScheduleRuleTemplate {

    /**
     * Resolved once from the Spring context when the class is initialized and shared by all
     * instances; it is used only by the expiry sweep at the end of process.
     */
    private static LogginfLevelConfigMapper logginfLevelConfigMapper = SpringContextUtil.getBean(LogginfLevelConfigMapper.class);

    @Override
    public void process(){
        try {
            // An exception not caught by the per-kill handlers ends this loop early, but the outer
            // catch lets the logging-config sweep below still run.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            for (ServerInfo serverInfo : serverInfos) {
                String serverId = serverInfo.getId();

                // 清除静态分析状态
                ServerOperationRule.serverList.remove(serverId);
                ServerOperationRule.staticTime.remove(serverId);

                // 终止之前启动的Jstack进程
                Long serverPid = ServerOperationRule.staticPid.get(serverId);
                // A missing or non-positive PID means there is nothing to kill, and such an entry
                // stays in staticPid.
                if (serverPid != null && serverPid > 0) {
                    // 判断操作系统类型，根据不同的系统使用不同的终止进程命令
                    if (SystemUtils.IS_OS_WINDOWS) {
                        try {
                            List<String> kill = new ArrayList<>();
                            kill.add("taskkill");
                            kill.add("/T");
                            kill.add("/F");
                            kill.add("/PID");
                            kill.add(String.valueOf(serverPid));
                            SecurityProcessProxy.processStart(new ProcessBuilder(kill).redirectErrorStream(true));
                            // The PID entry is removed only if the kill was started without an
                            // exception; on failure it stays in staticPid, so the next run tries
                            // again.
                            ServerOperationRule.staticPid.remove(serverId);
                        } catch (Exception e) {
                            logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                        }
                    } else {
                        try {
                            List<String> killCmd = new ArrayList<>();
                            killCmd.add("/bin/sh");
                            killCmd.add("-c");
                            // The whole command is one string for sh -c, so for PID 4321 the shell
                            // runs kill -9 4321.
                            killCmd.add("kill -9 " + serverPid);
                            String result = UtilShell.getInstance().doLinuxShell(killCmd, null, "\n", 10000L, "kill_jstack_process");
                            logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
                            ServerOperationRule.staticPid.remove(serverId);
                        } catch (Exception e) {
                            logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null wrapper selects all rows, so every stored logging-level config is checked on each
        // run.
        List<LoggingLevelConfig> loggingLevelConfigs = logginfLevelConfigMapper.selectList(null);
        for (LoggingLevelConfig loggingLevelConfig : loggingLevelConfigs) {
            Date time = loggingLevelConfig.getTime();
            Date currentDate = new Date();
            long timeDifference = getTimeDifference(currentDate, time);
            // Positive only when the config's time lies before now; for example, a time one minute
            // ago gives 60000 and the row is deleted by id, while a future time gives a negative
            // value and the row is kept.
            if(timeDifference > 0){
                LogManagementService logManagementService = LogManagementService.getInstance();
                logManagementService.deleteLoggingConfig(LoggingConfigVO.builder()
                        .id(loggingLevelConfig.getId())
                        .build());
            }
        }
    }

    // 定义一个计算时间差的方法
    private long getTimeDifference(Date date1, Date date2) {
        // Returns date1 minus date2 in milliseconds; process passes the current time first, so
        // times in the past give positive results.
        long timestamp1 = date1.getTime();
        long timestamp2 = date2.getTime();
        return timestamp1 - timestamp2;
    }

}
