/*
 * Records each Quartz job run as two events sent to RobotScheduleLogSender. jobToBeExecuted emits
 * an EXECUTING event and stores a fresh execution ID in the JobExecutionContext. jobWasExecuted
 * reads that ID back and emits a SUCCESS or FAILED event for the same run. Both events carry the
 * same twelve keys, with the fields a phase does not know set to null, so a consumer can pair them
 * by executionId. Exceptions inside either callback are caught and dropped, so logging problems do
 * not reach Quartz.
 */
package weaver.monitor.robot.core.listener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

import weaver.monitor.robot.core.schedule.RobotScheduleLogSender;
import weaver.monitor.util.IPUtil;

/**
 * 调度任务监听器
 */
public class ListenerRobotJob implements JobListener {
    
    private static final String EXECUTION_CONTEXT_KEY = "SCHEDULE_EXECUTION_ID";
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by all concurrent job
     * callbacks, which is why formatDate synchronizes on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Override
    public String getName() {
        return "ListenerRobotJob";
    }
    
    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        try {
            // 生成唯一的执行ID
            String executionId = UUID.randomUUID().toString().replace("-", "");
            
            // 将执行ID存入context，供jobWasExecuted使用
            context.put(EXECUTION_CONTEXT_KEY, executionId);
            
            // 获取任务信息
            String jobId = context.getJobDetail().getKey().getName();
            String jobGroup = context.getJobDetail().getKey().getGroup();
            String jobName = context.getJobDetail().getDescription();
            if (jobName == null || jobName.isEmpty()) {
                jobName = jobId;
            }
            
            // 获取调度时间
            Date fireTime = context.getScheduledFireTime();
            if (fireTime == null) {
                fireTime = context.getFireTime();
            }
            
            // 获取启动时间
            Date startTime = new Date();
            
            // 获取IP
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
            event.put("startTime", formatDate(startTime));
            event.put("endTime", null);
            event.put("status", "EXECUTING");
            event.put("costMs", null);
            event.put("errorMsg", null);
            
            // 交给日志服务发送
            RobotScheduleLogSender.getInstance().logEvent(event);
            
        } catch (Exception e) {
            // 监听器记录失败不应影响任务执行
        }
    }
    
    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        // 任务被否决执行时不做处理
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        try {
            // 从context中获取执行ID
            Object executionIdObj = context.get(EXECUTION_CONTEXT_KEY);
            // Without the ID stored by jobToBeExecuted, no end event is sent, because it could not
            // be paired with a start event.
            if (executionIdObj == null) {
                return;
            }
            
            String executionId = (String) executionIdObj;
            
            // 获取任务信息
            String jobId = context.getJobDetail().getKey().getName();
            String jobGroup = context.getJobDetail().getKey().getGroup();
            
            // 获取时间信息
            Date endTime = new Date();
            
            // 计算耗时
            long costMs = context.getJobRunTime();
            if (costMs < 0 && context.getFireTime() != null) {
                costMs = endTime.getTime() - context.getFireTime().getTime();
            }
            
            // 确定执行状态
            String status;
            String errorMsg = null;
            if (jobException == null) {
                status = "SUCCESS";
            } else {
                status = "FAILED";
                errorMsg = truncateError(jobException);
            }
            
            // 获取IP
            String nodeIp = getNodeIp();
            
            // 构建日志事件
            Map<String, Object> event = new HashMap<>();
            event.put("executionId", executionId);
            event.put("serverId", nodeIp);
            event.put("jobId", jobId);
            event.put("jobGroup", jobGroup);
            // Unlike the start event, the raw description is sent here without the jobId fallback,
            // so it may be null.
            event.put("jobName", context.getJobDetail().getDescription());
            event.put("nodeIp", nodeIp);
            event.put("fireTime", null);
            event.put("startTime", null);
            event.put("endTime", formatDate(endTime));
            event.put("status", status);
            event.put("costMs", costMs);
            event.put("errorMsg", errorMsg);
            
            // 交给日志服务发送
            RobotScheduleLogSender.getInstance().logEvent(event);
            
        } catch (Exception e) {
            // 监听器记录失败不应影响任务执行
        }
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
        if (date == null) {
            return null;
        }
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }
    
    /**
     * 截断错误信息，避免过长
     */
    private String truncateError(JobExecutionException exception) {
        if (exception == null) {
            return null;
        }
        // An exception without a message is reported by its class name. Anything over 4000
        // characters keeps only the first 4000, so a 5000-character message loses its last 1000.
        String msg = exception.getMessage();
        if (msg == null || msg.isEmpty()) {
            msg = exception.getClass().getName();
        }
        // 限制长度，避免过大
        int maxLen = 4000;
        if (msg.length() > maxLen) {
            msg = msg.substring(0, maxLen);
        }
        return msg;
    }
}
