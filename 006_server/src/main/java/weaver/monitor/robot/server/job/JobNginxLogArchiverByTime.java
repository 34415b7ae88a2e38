package weaver.monitor.robot.server.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.util.NginxLogArchiver;

/**
 * 每天零点归档 nginx 日志(日志目录为 robot 配置 nginx.log.path，未配置时不做任何事)
 */
@AnnotationJob(jobId = "JobNginxLogArchiverByTime", jobGroupId = "e-monitor-robot-server",
        triggerId = "JobNginxLogArchiverByTime", triggerGroupId = "e-monitor-robot-server",
        type = ConstantSchedulerType.CRON, cron = "0 0 0 * * ?")
public class JobNginxLogArchiverByTime implements Job {

    private static final Logger logger = LogManager.getLogger(JobNginxLogArchiverByTime.class.getName());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            new NginxLogArchiver().archiveByTime();
        } catch (Exception e) {
            logger.error("JobNginxLogArchiverByTime error", e);
        }
    }
}
