/*
 * Records the start and completion of each scheduler job run in the execution log, but only while
 * schedule management reports logging as enabled. jobToBeExecuted creates a 32-character id,
 * stores it in the job execution context and logs the start. jobWasExecuted reads that id back
 * from the same context to log the completion, so a completion is only logged when its start was
 * recorded. Exceptions inside the logging steps are caught and logged, so the listener returns
 * normally to the scheduler.
 */
package weaver.monitor.core.listener;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

import weaver.monitor.log.Logger;
import weaver.monitor.service.system.ScheduleExecutionLogService;
import weaver.monitor.service.system.ScheduleManageService;
import weaver.monitor.util.IPUtil;

/**
 * 主控定时任务执行监听器
 * 监听Job执行前后事件，采集执行日志
 *
 */
public class MasterScheduleJobListener implements JobListener {

    private static final Logger log = Logger.getLogger(MasterScheduleJobListener.class);

    /**
     * 执行记录ID（用于关联开始和结束事件）
     */
    private static final String EXECUTION_CONTEXT_KEY = "SCHEDULE_EXECUTION_ID";

    /**
     * 主控端标识（定时任务都在主控端执行）
     */
    private static final String MASTER_SERVER_ID = "MASTER";

    /**
     * Quartz keeps this listener under the returned name, so it must be unique among the
     * registered job listeners.
     */
    @Override
    public String getName() {
        return "MasterScheduleJobListener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        // 未开启采集时不记录执行日志
        if (!ScheduleManageService.getInstance().isLogEnabled()) return;
        // The enabled check sits before the try, so only failures after it are caught here.
        try {
            // 生成执行记录ID
            String executionId = UUID.randomUUID().toString().replace("-", "");
            // jobWasExecuted receives this same context object for the run, so this key is how the
            // start record and the completion record are linked.
            context.put(EXECUTION_CONTEXT_KEY, executionId);

            // 获取 Job 信息
            String jobId = context.getJobDetail().getKey().getName();
            String jobGroup = context.getJobDetail().getKey().getGroup();

            // 从 JobDataMap 获取 ruleName 作为任务名称
            String jobName = context.getJobDetail().getJobDataMap().getString("ruleName");
            // An absent or empty ruleName falls back to the job key name; for example, job key
            // "r42" with no ruleName is logged under the name "r42".
            if (jobName == null || jobName.isEmpty()) {
                jobName = jobId;
            }

            // 获取触发时间（理论执行时间）
            Date fireTime = context.getScheduledFireTime();
            // When no planned time is available, the actual fire time is used so the start record
            // still carries a time.
            if (fireTime == null) {
                fireTime = context.getFireTime();
            }

            // 获取实际开始时间
            Date startTime = new Date();

            // 获取节点IP
            String nodeIp = getNodeIp();

            // 记录开始执行
            ScheduleExecutionLogService.getInstance().startExecution(
                    MASTER_SERVER_ID,
                    jobId,
                    jobGroup,
                    jobName,
                    nodeIp,
                    fireTime,
                    startTime,
                    executionId
            );

        } catch (Exception e) {
            // A failed log write is swallowed so it does not affect the job run.
            log.error("jobToBeExecuted 采集执行日志异常", e);
        }
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        // 任务被否决执行时不需要处理
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        // 未开启采集时不记录执行日志
        if (!ScheduleManageService.getInstance().isLogEnabled()) return;
        try {
            // 获取执行记录ID
            Object executionIdObj = context.get(EXECUTION_CONTEXT_KEY);
            // This also happens when logging was off at start and switched on before completion,
            // so no completion is written without a start record.
            if (executionIdObj == null) {
                return; // 如果没有执行ID，说明是从未开始执行的
            }
            String executionId = (String) executionIdObj;

            // 获取 Job 信息
            String jobId = context.getJobDetail().getKey().getName();
            String jobGroup = context.getJobDetail().getKey().getGroup();

            // 获取结束时间
            Date endTime = new Date();

            // 获取执行耗时
            long costMs = context.getJobRunTime();
            // Quartz reports -1 until the run time is set. A negative value is replaced by end
            // time minus actual fire time; for example, fire 1000 ms and end 3500 ms gives 2500
            // ms.
            if (costMs < 0 && context.getFireTime() != null) {
                // 如果 getJobRunTime 返回负数，手动计算耗时
                costMs = endTime.getTime() - context.getFireTime().getTime();
            }

            // 记录执行完成
            ScheduleExecutionLogService.getInstance().completeExecution(
                    MASTER_SERVER_ID,
                    jobId,
                    jobGroup,
                    executionId,
                    endTime,
                    costMs,
                    jobException
            );

        } catch (Exception e) {
            log.error("jobWasExecuted 采集执行日志异常", e);
        }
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
