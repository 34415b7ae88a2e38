package weaver.monitor.robot.dellog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.job.JobContainer;
import weaver.monitor.robot.dellog.job.JobDelLog;

/**
 * 日志清理插件初始化：把 JobDelLog 加入机器人调度器并登记到 JobContainer。
 */
public class DelLogInit {

    private static Logger logger = LogManager.getLogger(DelLogInit.class.getName());

    public void init() {
        try {
            GuiceSchedulerRobot schedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
            schedulerRobot.addJob(new JobDelLog());
            AnnotationJob annotationJob = JobDelLog.class.getAnnotation(AnnotationJob.class);
            JobContainer.getInstance().add(annotationJob.jobId(), annotationJob.jobGroupId());
            logger.info("DelLogInit init success");
        } catch (Exception e) {
            logger.error("DelLogInit init error", e);
        }
    }
}
