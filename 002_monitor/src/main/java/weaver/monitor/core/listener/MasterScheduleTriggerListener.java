/*
 * Writes a misfire record to the schedule execution log when Quartz reports that a trigger missed
 * its fire time, provided logging is enabled. triggerMisfired is the only callback that does work;
 * the others leave normal runs to the job listener, and vetoJobExecution never vetoes. The job's
 * display name is looked up through the rule engine's scheduler and falls back to the job key
 * name. Each misfire gets a fresh id, because no start record exists to link it to.
 */
package weaver.monitor.core.listener;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

import weaver.monitor.core.RuleEngine;
import weaver.monitor.log.Logger;
import weaver.monitor.service.system.ScheduleExecutionLogService;
import weaver.monitor.service.system.ScheduleManageService;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 主控定时任务触发监听器
 * 监听触发器错过触发事件
 *
 */
public class MasterScheduleTriggerListener implements TriggerListener {

    private static final Logger log = Logger.getLogger(MasterScheduleTriggerListener.class);

    /**
     * 主控端标识
     */
    private static final String MASTER_SERVER_ID = "MASTER";

    /**
     * Quartz keeps this listener under the returned name, so it must be unique among the
     * registered trigger listeners.
     */
    @Override
    public String getName() {
        return "MasterScheduleTriggerListener";
    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        // 触发时，jobToBeExecuted 会被调用，这里不需要额外处理
    }

    /**
     * Returning false lets every fired trigger go on to run its job.
     */
    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        // 不否决任何执行
        return false;
    }

    @Override
    public void triggerMisfired(Trigger trigger) {
        // 未开启采集时不记录执行日志
        if (!ScheduleManageService.getInstance().isLogEnabled()) return;
        try {
            // 错过触发，记录错过日志
            String executionId = UUID.randomUUID().toString().replace("-", "");

            // 获取 Job 信息
            String jobId = trigger.getJobKey().getName();
            String jobGroup = trigger.getJobKey().getGroup();

            // 从 JobDetail 获取任务名称
            String jobName = null;
            // A failure in this lookup only loses the display name; the misfire is still recorded
            // under the job key name.
            try {
                RuleEngine ruleEngine = SpringContextUtil.getBean(RuleEngine.class);
                if (ruleEngine != null) {
                    Scheduler scheduler = ruleEngine.getScheduler();
                    // The existence check skips the lookup for a job key that is no longer stored,
                    // which leaves jobName null.
                    if (scheduler != null && scheduler.checkExists(trigger.getJobKey())) {
                        JobDetail jobDetail = scheduler.getJobDetail(trigger.getJobKey());
                        if (jobDetail != null) {
                            jobName = jobDetail.getJobDataMap().getString("ruleName");
                        }
                    }
                }
            } catch (Exception e) {
                log.error("triggerMisfired 获取 JobDetail 异常", e);
            }

            // For example, a job key "r7" whose JobDetail has no ruleName is recorded with the
            // name "r7".
            if (jobName == null || jobName.isEmpty()) {
                jobName = jobId;
            }

            // 计算理论执行时间
            Date fireTime = trigger.getNextFireTime();
            // At misfire notification the next fire time is the missed scheduled time. If it is
            // not known, the previous fire time is recorded instead.
            if (fireTime == null) {
                fireTime = trigger.getPreviousFireTime();
            }

            // 获取节点IP
            String nodeIp = getNodeIp();

            // 记录错过触发
            ScheduleExecutionLogService.getInstance().misfireExecution(
                    MASTER_SERVER_ID,
                    jobId,
                    jobGroup,
                    jobName,
                    nodeIp,
                    fireTime,
                    executionId
            );

        } catch (Exception e) {
            // Logging errors are swallowed so the scheduler's misfire handling continues.
            log.error("triggerMisfired 采集执行日志异常", e);
        }
    }

    /**
     * Completion of normal runs is already logged by the job listener.
     */
    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        // 触发完成时不需要额外处理
    }

    /**
     * 获取本机IP
     */
    private String getNodeIp() {
        try {
            List<String> ips = IPUtil.getInnerIps();
            if (ips == null || ips.isEmpty()) {
                return "127.0.0.1";
            }
            return ips.get(0);
        } catch (Exception e) {
            log.error("获取本机IP异常", e);
            return "127.0.0.1";
        }
    }
}
