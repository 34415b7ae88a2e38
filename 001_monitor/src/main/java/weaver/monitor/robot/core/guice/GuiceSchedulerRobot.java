/*
 * Contract for a Quartz job scheduler: starting and stopping it, adding and removing jobs, and
 * pausing, resuming, firing or rescheduling one job by name and group.
 */
package weaver.monitor.robot.core.guice;

import java.util.List;
import java.util.Map;

import org.quartz.Job;

public interface GuiceSchedulerRobot {

	void start();
	
	void stop();
	
	void addJob(Job job) throws Exception;

	void removeJob(Job job) throws Exception;

	void removeAllJob(final String triggerGroup);
	
	List<Map<String, Object>> getAllJobDetails();
	
	boolean pauseJob(String jobName, String groupName);

	boolean resumeJob(String jobName, String groupName);

	boolean triggerJobNow(String jobName, String groupName);

	/**
	 * Takes the job's current name and group plus the new ones and a repeat interval.
	 */
	boolean rescheduleJob(String oldJobName, String oldGroupName, String jobName, String groupName, Long repeatInterval);
	
}
