package weaver.monitor.robot.core.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.listeners.SchedulerListenerSupport;

/**
 * 调度器监听器：记录调度器启停、任务增删和调度错误。
 */
public class ListenerRobotScheduler extends SchedulerListenerSupport {

    private static final Logger logger = LogManager.getLogger(ListenerRobotScheduler.class.getName());

    @Override
    public void jobScheduled(Trigger trigger) {
        logger.info("robot job scheduled, job: {}, trigger: {}", trigger.getJobKey(), trigger.getKey());
    }

    @Override
    public void jobUnscheduled(org.quartz.TriggerKey triggerKey) {
        logger.info("robot job unscheduled, trigger: {}", triggerKey);
    }

    @Override
    public void jobAdded(JobDetail jobDetail) {
        logger.info("robot job added: {}", jobDetail.getKey());
    }

    @Override
    public void jobDeleted(org.quartz.JobKey jobKey) {
        logger.info("robot job deleted: {}", jobKey);
    }

    @Override
    public void schedulerError(String msg, SchedulerException cause) {
        logger.error("robot scheduler error: {}", msg, cause);
    }

    @Override
    public void schedulerStarted() {
        logger.info("robot scheduler started");
    }

    @Override
    public void schedulerShutdown() {
        logger.info("robot scheduler shutdown");
    }
}
