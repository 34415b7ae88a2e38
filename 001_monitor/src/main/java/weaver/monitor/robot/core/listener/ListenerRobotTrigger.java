/*
 * Logs Quartz misfires to RobotScheduleLogSender. Every other trigger callback does nothing and
 * jobs are never vetoed, leaving normal runs to the job listener. A misfire event uses the same
 * twelve keys as the job listener's events, with status MISFIRED, an execution ID that no other
 * event shares, and null start, end, cost and error fields.
 */
package weaver.monitor.robot.core.listener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

import weaver.monitor.robot.core.guice.impl.ImplGuiceSchedulerRobot;
import weaver.monitor.robot.core.schedule.RobotScheduleLogSender;
import weaver.monitor.util.IPUtil;

/**
 * 调度触发器监听器，用于捕获misfire事件
 */
public class ListenerRobotTrigger implements TriggerListener {
    
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Override
    public String getName() {
        return "ListenerRobotTrigger";
    }
    
    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        // 正常触发时不做处理，由ListenerRobotJob负责记录
    }
    
    /**
     * Returning false lets the job run; this listener only observes.
     */
    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        // 不否决任务执行
        return false;
    }
    
    @Override
    public void triggerMisfired(Trigger trigger) {
        try {
            // 生成唯一的执行ID
            String executionId = UUID.randomUUID().toString().replace("-", "");
            
            // 获取任务信息
            String jobId = trigger.getJobKey().getName();
            String jobGroup = trigger.getJobKey().getGroup();
            
            // 尝试从scheduler获取jobName
            String jobName = null;
            // A misfire callback gets only the trigger, so the description is fetched from the
            // scheduler held by ImplGuiceSchedulerRobot. If that scheduler is null, the job no
            // longer exists, or the lookup throws, jobName falls back to the job key name.
            try {
                Scheduler scheduler = ImplGuiceSchedulerRobot.getSchedulerStatic();
                if (scheduler != null && scheduler.checkExists(trigger.getJobKey())) {
                    JobDetail jobDetail = scheduler.getJobDetail(trigger.getJobKey());
                    if (jobDetail != null) {
                        jobName = jobDetail.getDescription();
                    }
                }
            } catch (Exception e) {
                // 获取失败时使用jobId作为jobName
            }
            
            if (jobName == null || jobName.isEmpty()) {
                jobName = jobId;
            }
            
            // 获取计划时间
            Date fireTime = trigger.getNextFireTime();
            if (fireTime == null) {
                fireTime = trigger.getPreviousFireTime();
            }
            
            // 当前服务器IP
            String nodeIp = getNodeIp();
            
            // 构建日志事件
            Map<String, Object> event = new HashMap<>();
            event.put("executionId", executionId);
            event.put("serverId", nodeIp);
            event.put("jobId", jobId);
            event.put("jobGroup", jobGroup);
            event.put("jobName", jobName);
            event.put("nodeIp", nodeIp);
            event.put("fireTime", formatDate(fireTime));
            event.put("startTime", null);
            event.put("endTime", null);
            event.put("status", "MISFIRED");
            event.put("costMs", null);
            event.put("errorMsg", null);
            
            // 交给日志服务发送
            RobotScheduleLogSender.getInstance().logEvent(event);
            
        } catch (Exception e) {
            // 监听器记录失败不应影响调度
        }
    }
    
    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context, 
                                Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        // 正常完成时不做处理
    }
    
    /**
     * 获取节点IP
     */
    private String getNodeIp() {
        try {
            return IPUtil.getInnerIp();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
    
    /**
     * 格式化日期
     */
    private String formatDate(Date date) {
        // A null date yields null, so an event with no known fire time is still sent with that
        // field null.
        if (date == null) {
            return null;
        }
        return DATE_FORMAT.format(date);
    }
}
