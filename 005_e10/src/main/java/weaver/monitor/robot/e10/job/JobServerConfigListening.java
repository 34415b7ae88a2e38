/*
 * Keeps a ServerCoreConfigListener running on the single-thread pool named ServerConfigListener,
 * but only when isAasV9 or isAasV10 is true. The static block starts it when the class loads. Each
 * scheduled execute starts it again whenever that pool shows no active thread.
 */
package weaver.monitor.robot.e10.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.e10.listener.ServerCoreConfigListener;

@AnnotationJob(jobId = "JobServerConfigListening", jobGroupId = "e-monitor-robot-e10",
        triggerId = "JobServerConfigListening", triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.SIMPLE,
        cycleTime = 10 * 1000)
public class JobServerConfigListening implements Job {
    static {
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ServerConfigListener", 1);
        // The cast assumes the factory returns a ThreadPoolExecutor. An active count of zero means
        // no listener task is currently running there.
        if (((ThreadPoolExecutor) executorService).getActiveCount() == 0
                && (PlatformConfigHelper.isAasV9() || PlatformConfigHelper.isAasV10())) {
            executorService.execute(new ServerCoreConfigListener());
        }
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) {
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ServerConfigListener", 1);
        // The same check as the static block, so a listener that has ended is resubmitted at the
        // next cycle.
        if (((ThreadPoolExecutor) executorService).getActiveCount() == 0
                && (PlatformConfigHelper.isAasV9() || PlatformConfigHelper.isAasV10())) {
            executorService.execute(new ServerCoreConfigListener());
        }
    }
}
