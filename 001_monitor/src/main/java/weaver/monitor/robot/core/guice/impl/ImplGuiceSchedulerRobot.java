/*
 * Schedules annotated jobs on a single Quartz scheduler and lets callers inspect, pause, resume,
 * fire and re-time them. The constructor builds that scheduler and registers the robot listeners;
 * start() must run before triggers fire, and after stop() the add and remove paths refuse to work.
 * addJob reads job, trigger and schedule settings from the job class's AnnotationJob and turns
 * them into a JobDetail plus a simple or cron trigger. getAllJobDetails flattens every job and
 * trigger into string-keyed maps, labelling each row with a module and developer. Module and
 * developer come from static lookup tables, and a module not in the table is worked out from the
 * class's code-source location and cached.
 */
package weaver.monitor.robot.core.guice.impl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ListenerManager;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.job.JobContainer;
import weaver.monitor.robot.core.listener.ListenerRobotJob;
import weaver.monitor.robot.core.listener.ListenerRobotScheduler;
import weaver.monitor.robot.core.listener.ListenerRobotTrigger;
import weaver.monitor.robot.core.util.UtilString;

/**
 * 机器人调度器，实现类，通过guice容器
 */
public class ImplGuiceSchedulerRobot implements GuiceSchedulerRobot {

    /**
     * Holds the most recently constructed instance so static callers can reach its scheduler; each
     * new construction replaces it.
     */
    private static ImplGuiceSchedulerRobot instance;

    /**
     * Publishes this object before init() runs, so getSchedulerStatic can see an instance whose
     * scheduler is still null if init fails.
     */
    public ImplGuiceSchedulerRobot() {
        instance = this;
        init();
    }

    /**
     * Returns null when no instance has been built yet, or when the latest instance failed to
     * create its scheduler.
     */
    public static Scheduler getSchedulerStatic() {
        return instance != null ? instance.scheduler : null;
    }

    /**
     * Locks on this instance, the same monitor as the private removeJob, so adding and removing do
     * not interleave. Only the job's class reaches Quartz; the passed object serves just to read
     * its annotation.
     */
    @Override
    public synchronized void addJob(Job job) throws Exception {
        if (null == scheduler || scheduler.isShutdown()) {
            logger.error("ImplGuiceCronSchedulerRobot add job error because of scheduler is null or scheduler is shutdown");
            return;
        }

        if (null == job) {
            logger.error("ImplGuiceCronSchedulerRobot add job error because of job is null");
            return;
        }

        // 任务相关的信息，从注解中获取
        AnnotationJob annotationJob = job.getClass().getAnnotation(AnnotationJob.class);
        // Without the annotation there are no identities or schedule to build from, so the job is
        // skipped.
        if (annotationJob == null) {
            logger.error("ImplGuiceCronSchedulerRobot add job error because of annotationJob is null");
            return;
        }

        String jobId = annotationJob.jobId();
        String jobGroupId = annotationJob.jobGroupId();
        String triggerId = annotationJob.triggerId();
        String triggerGroupId = annotationJob.triggerGroupId();
        ConstantSchedulerType type = annotationJob.type();
        logger.debug("The type of job is : {} ", type.getName());

        // The job and trigger identities are independent annotation values, so the job key and
        // trigger key can differ.
        JobDetail jobDetail = JobBuilder.newJob(job.getClass()).withIdentity(jobId, jobGroupId).build();

        Trigger trigger = null;
        // A DELAY job leaves trigger null and falls through to the "add job failed" log below, so
        // it is never scheduled.
        if (ConstantSchedulerType.DELAY.equals(type)) {
            // 延迟类型暂不支持，trigger 保持为空
        } else if (ConstantSchedulerType.SIMPLE.equals(type)) {
            long cycleTime = annotationJob.cycleTime();
            if (cycleTime <= 0) {
                logger.info("ImplGuiceSchedulerRobotFactory add job failed jobId because of cycleTime <= 0");
                return;
            }

            // No start time is set, so the trigger starts now and repeats with no end; for
            // example, a cycleTime of 60000 fires once a minute.
            trigger = TriggerBuilder.newTrigger().withIdentity(triggerId, triggerGroupId)
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(cycleTime)
                            .repeatForever())
                    .build();

        } else if (ConstantSchedulerType.CRON.equals(type)) {
            String cron = annotationJob.cron();
            if (UtilString.isEmpty(cron)) {
                logger.info("ImplGuiceSchedulerRobotFactory add job failed jobId because of null of cron");
                return;
            }
            // An invalid expression makes cronSchedule throw an unchecked exception, which leaves
            // addJob because the catch below handles only SchedulerException.
            trigger = TriggerBuilder.newTrigger().withIdentity(triggerId, triggerGroupId)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
        }

        // This is reached for DELAY and for any type not handled by the branches above.
        if (null == trigger) {
            logger.info(
                    "ImplGuiceSchedulerRobotFactory add job failed jobId: {} , jobGroupId: {} , triggerId: {} , triggerGroupId: {}",
                    jobId, jobGroupId, triggerId, triggerGroupId);
            return;
        }
        // Scheduling a job or trigger key that already exists raises a SchedulerException, so
        // adding the same class twice is logged here rather than replacing the first registration.
        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            logger.error("ImplGuiceSchedulerRobotFactory add job error : ", e);
        }
    }

    /**
     * Not synchronized itself; it resolves the four identities from the annotation and relies on
     * the synchronized overload for the Quartz calls.
     */
    @Override
    public void removeJob(Job job) throws Exception {

        if (null == scheduler || scheduler.isShutdown()) {
            logger.error("ImplGuiceCronSchedulerRobot remove job error because of scheduler is null or scheduler is shutdown");
            return;
        }

        if (null == job) {
            logger.error("ImplGuiceCronSchedulerRobot remove job error because of job is null");
            return;
        }

        AnnotationJob annotationJob = job.getClass().getAnnotation(AnnotationJob.class);
        if (annotationJob == null) {
            logger.error("ImplGuiceCronSchedulerRobot remove job error because of annotationJob is null");
            return;
        }
        String jobId = annotationJob.jobId();
        String jobGroupId = annotationJob.jobGroupId();
        String triggerId = annotationJob.triggerId();
        String triggerGroupId = annotationJob.triggerGroupId();

        removeJob(jobId, jobGroupId, triggerId, triggerGroupId);
    }

    /**
     * Removes the trigger first, then the job, and tolerates either being absent. Any exception is
     * logged rather than rethrown, so callers cannot tell whether removal happened.
     */
    synchronized private void removeJob(String jobId, String jobGroupId, String triggerId, String triggerGroupId) {

        try {
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerId, triggerGroupId);
            // Pausing before unscheduling stops further firings; Quartz may also delete a
            // non-durable job together with its last trigger, which the job check below then finds
            // already gone.
            if (scheduler.checkExists(triggerKey)) {
                scheduler.pauseTrigger(triggerKey);
                scheduler.unscheduleJob(triggerKey);
                logger.debug("ImplGuiceSchedulerRobotFactory remove job triggerId ： {} , triggerGroupId : {} ",
                        triggerId, triggerGroupId);
            }

            // Still needed when the job survived unscheduling, for example a job that had no
            // trigger under the given trigger key.
            JobKey jobKey = JobKey.jobKey(jobId, jobGroupId);
            if (scheduler.checkExists(jobKey)) {
                scheduler.deleteJob(jobKey);
                logger.debug("ImplGuiceSchedulerRobotFactory remove job jobId ： {} , jobGroupId : {} ", jobId,
                        jobGroupId);
            }
        } catch (Exception e) {
            logger.error("ImplGuiceSchedulerRobotFactory remove job error : ", e);
        }
    }

    /**
     * Reads registered jobs from JobContainer rather than from the scheduler, matching entries
     * whose "group" equals pluginId.
     */
    @Override
    public void removeAllJob(String pluginId) {
        List<Map<String, Object>> jobs = JobContainer.getInstance().jobList();
        if (null == jobs || jobs.isEmpty()) {
            return;
        }

        for (Map<String, Object> job : jobs) {
            String name = (String) job.get("name");
            String group = (String) job.get("group");
            if (group.equals(pluginId)) {
                // Passes name and group as both the job and the trigger identities, so a trigger
                // is found only when its id and group equal the job's.
                removeJob(name, group, name, group);
            }
        }
    }

    /**
     * Jobs added before this call are held without firing until the scheduler starts; a scheduler
     * that was shut down cannot start again, and that failure is only logged.
     */
    @Override
    public void start() {
        try {
            scheduler.start();
        } catch (SchedulerException e) {
            logger.error("ImplGuiceSchedulerRobotFactory start error : ", e);
        }
    }

    /**
     * Shuts down without waiting for running jobs to finish; afterwards addJob and removeJob
     * return early because isShutdown is true.
     */
    @Override
    public void stop() {
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            logger.error("ImplGuiceSchedulerRobotFactory stop error : ", e);
        }
    }

    /**
     * Produces one map per trigger, so a job with two triggers yields two rows. A
     * SchedulerException partway through returns the rows collected so far.
     */
    @Override
    public List<Map<String, Object>> getAllJobDetails() {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            // A single snapshot taken before the loop; a job that starts or finishes during the
            // walk is not reflected in its status.
            Set<String> executingTriggers = getExecutingTriggerKeys();
            for (String groupName : scheduler.getJobGroupNames()) {
                for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
                    JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                    List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
                    // A job with no trigger still gets one row, marked PAUSED with scheduleType
                    // NONE, and that row carries no trigger, module, developer or fire-time
                    // fields.
                    if (triggers == null || triggers.isEmpty()) {
                        Map<String, Object> jobInfo = new HashMap<>();
                        jobInfo.put("jobId", jobKey.getName());
                        jobInfo.put("jobGroupId", jobKey.getGroup());
                        jobInfo.put("jobClassName", jobDetail.getJobClass().getName());
                        jobInfo.put("scheduleType", "NONE");
                        jobInfo.put("status", "PAUSED");
                        result.add(jobInfo);
                        continue;
                    }
                    for (Trigger trigger : triggers) {
                        Map<String, Object> jobInfo = new HashMap<>();
                        jobInfo.put("jobId", jobKey.getName());
                        jobInfo.put("jobGroupId", jobKey.getGroup());
                        jobInfo.put("triggerId", trigger.getKey().getName());
                        jobInfo.put("triggerGroupId", trigger.getKey().getGroup());
                        Class<?> jobClass = jobDetail.getJobClass();
                        String className = jobClass.getName();
                        jobInfo.put("jobClassName", className);
                        jobInfo.put("module", resolveModule(className, jobClass));
                        jobInfo.put("developer", resolveDeveloper(className, jobClass));
                        // SimpleTrigger is reported as "INTERVAL", a value rescheduleJob accepts
                        // back as a schedule type.
                        if (trigger instanceof CronTrigger) {
                            jobInfo.put("scheduleType", "CRON");
                            jobInfo.put("cronExpression", ((CronTrigger) trigger).getCronExpression());
                        } else if (trigger instanceof SimpleTrigger) {
                            jobInfo.put("scheduleType", "INTERVAL");
                            jobInfo.put("intervalMs", ((SimpleTrigger) trigger).getRepeatInterval());
                        } else {
                            jobInfo.put("scheduleType", "OTHER");
                        }
                        // Status precedence: a PAUSED trigger reports PAUSED even while a run is
                        // in progress; otherwise a key in the executing set reports EXECUTING, and
                        // everything else, including BLOCKED or ERROR states, reports NORMAL.
                        Trigger.TriggerState state = scheduler.getTriggerState(trigger.getKey());
                        boolean executing = executingTriggers
                                .contains(trigger.getKey().getName() + "|" + trigger.getKey().getGroup());
                        String status;
                        if (state == Trigger.TriggerState.PAUSED) {
                            status = "PAUSED";
                        } else if (executing) {
                            status = "EXECUTING";
                        } else {
                            status = "NORMAL";
                        }
                        jobInfo.put("status", status);
                        jobInfo.put("previousFireTime", trigger.getPreviousFireTime());
                        jobInfo.put("nextFireTime", trigger.getNextFireTime());
                        result.add(jobInfo);
                    }
                }
            }
        } catch (SchedulerException e) {
            logger.error("getAllJobDetails error : ", e);
        }
        return result;
    }

    /**
     * Builds "name|group" strings for triggers whose runs are in progress on this scheduler, the
     * same format getAllJobDetails uses for lookup.
     */
    private Set<String> getExecutingTriggerKeys() throws SchedulerException {
        Set<String> set = new HashSet<>();
        for (JobExecutionContext ctx : scheduler.getCurrentlyExecutingJobs()) {
            Trigger trigger = ctx.getTrigger();
            if (trigger != null) {
                // For example, trigger "t1" in group "g1" becomes "t1|g1".
                set.add(trigger.getKey().getName() + "|" + trigger.getKey().getGroup());
            }
        }
        return set;
    }

    /**
     * Returns false both for an unknown job and for a scheduler error, so callers cannot
     * distinguish the two. Pausing a job pauses all of its triggers.
     */
    @Override
    public boolean pauseJob(String jobId, String jobGroupId) {
        try {
            JobKey jobKey = JobKey.jobKey(jobId, jobGroupId);
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            scheduler.pauseJob(jobKey);
            return true;
        } catch (SchedulerException e) {
            logger.error("pauseJob error, jobId: {}, jobGroupId: {} ", jobId, jobGroupId, e);
            return false;
        }
    }

    /**
     * Mirrors pauseJob: false for an unknown job or an error, otherwise resumes all of the job's
     * triggers.
     */
    @Override
    public boolean resumeJob(String jobId, String jobGroupId) {
        try {
            JobKey jobKey = JobKey.jobKey(jobId, jobGroupId);
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            scheduler.resumeJob(jobKey);
            return true;
        } catch (SchedulerException e) {
            logger.error("resumeJob error, jobId: {}, jobGroupId: {} ", jobId, jobGroupId, e);
            return false;
        }
    }

    /**
     * Fires the job once immediately through a separate one-off trigger, leaving the existing
     * triggers' schedules unchanged.
     */
    @Override
    public boolean triggerJobNow(String jobId, String jobGroupId) {
        try {
            JobKey jobKey = JobKey.jobKey(jobId, jobGroupId);
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            // Also returns true while the scheduler is in standby; the run then waits until
            // start().
            scheduler.triggerJob(jobKey);
            return true;
        } catch (SchedulerException e) {
            logger.error("triggerJobNow error, jobId: {}, jobGroupId: {} ", jobId, jobGroupId, e);
            return false;
        }
    }

    /**
     * Replaces the schedule of the job's first trigger while keeping its key, start time and end
     * time. It returns false for an unknown job, a job with no trigger, an unsupported type or a
     * missing value.
     */
    @Override
    public boolean rescheduleJob(String jobId, String jobGroupId, String scheduleType, String cronExpression,
            Long intervalMs) {
        try {
            JobKey jobKey = JobKey.jobKey(jobId, jobGroupId);
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
            if (triggers == null || triggers.isEmpty()) {
                return false;
            }
            // Only the first trigger returned by Quartz is replaced; any other triggers of the
            // same job keep their old schedules.
            Trigger oldTrigger = triggers.get(0);
            TriggerKey triggerKey = oldTrigger.getKey();
            oldTrigger.getTriggerBuilder();
            ScheduleBuilder<?> scheduleBuilder = null;
            // Type matching ignores case; for example, "interval" with intervalMs 30000 gives a
            // trigger that repeats every 30 seconds.
            if ("CRON".equalsIgnoreCase(scheduleType)) {
                if (UtilString.isEmpty(cronExpression)) {
                    return false;
                }
                // A malformed expression throws an unchecked exception from cronSchedule, which is
                // not caught by the SchedulerException handler.
                scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression);
            } else if ("SIMPLE".equalsIgnoreCase(scheduleType) || "INTERVAL".equalsIgnoreCase(scheduleType)) {
                if (intervalMs == null || intervalMs <= 0) {
                    return false;
                }
                scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(intervalMs)
                        .repeatForever();
            } else {
                return false;
            }
            // Reusing the old trigger key is what lets rescheduleJob swap triggers in place
            // instead of adding a second one.
            Trigger newTrigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                    .startAt(oldTrigger.getStartTime()).endAt(oldTrigger.getEndTime())
                    .withSchedule(scheduleBuilder).build();
            scheduler.rescheduleJob(triggerKey, newTrigger);
            return true;
        } catch (SchedulerException e) {
            logger.error("rescheduleJob error, jobId: {}, jobGroupId: {} ", jobId, jobGroupId, e);
            return false;
        }
    }

    /**
     * Static, so it is set during class initialisation before any constructor or static block code
     * below uses it.
     */
    private static Logger logger = LogManager.getLogger(ImplGuiceSchedulerRobot.class.getName());

    /**
     * Memoises location-based module names per class name. It is concurrent because
     * getAllJobDetails may run on several threads, and parseModule never returns null, so every
     * computed result is stored.
     */
    private static final Map<String, String> MODULE_CACHE = new ConcurrentHashMap<>();
    /**
     * Placeholder returned wherever a module or developer cannot be determined.
     */
    private static final String UNKNOWN = "-";
    /**
     * Fixed class-name-to-module table filled by the static block; its entries take priority over
     * location parsing.
     */
    private static final Map<String, String> MODULE_MAP = new HashMap<>();
    /**
     * Class-name-to-developer table assigned and filled only in the static block; classes not
     * listed resolve to "-".
     */
    private static final Map<String, String> AUTHOR_MAP;

    /**
     * Tries the fixed table first, then falls back to the cached result of location parsing.
     */
    private String resolveModule(String className, Class<?> clazz) {
        String mapped = MODULE_MAP.get(className);
        if (mapped != null) {
            return mapped;
        }
        // Computed once per class name; a class later loaded from a different location keeps its
        // first cached module.
        return MODULE_CACHE.computeIfAbsent(className, k -> parseModule(k, clazz));
    }

    /**
     * 根据全限定类名从静态映射表中获取开发者
     * 
     * @param className 类全限定名
     * @param clazz Job 类的 Class 对象
     * @return 开发者姓名或 "-"（未知时）
     */
    private String resolveDeveloper(String className, Class<?> clazz) {
        // Guards getOrDefault, because a HashMap lookup with a null key would return the "-"
        // default anyway but only by chance of the map's null handling.
        if (className == null) {
            return UNKNOWN;
        }
        return AUTHOR_MAP.getOrDefault(className, UNKNOWN);
    }

    /**
     * 智能解析 Job 类所属的模块名称。
     *
     * <p>
     * 解析策略（优先级从高到低）：
     * <ol>
     *   <li>根据类所在位置解析：jar 名称或开发目录中的模块目录名</li>
     *   <li>根据包名兜底：{@code weaver.monitor.robot.} 开头的类归为 e-monitor-robot</li>
     * </ol>
     * </p>
     *
     * @param className Job 类的全限定名
     * @param clazz Job 类的 Class 对象
     * @return 模块名称，无法确定时返回 "-"
     */
    private String parseModule(String className, Class<?> clazz) {
        // Any exception while inspecting the class is logged and reported as "-", so one bad class
        // does not break getAllJobDetails.
        try {
            String location = getClassLocation(clazz);
            if (location != null) {
                String module = parseModuleFromLocation(location);
                if (module != null) {
                    return module;
                }
            }

            // 兜底策略：robot 包下的类统一归为 e-monitor-robot
            if (className.startsWith("weaver.monitor.robot.")) {
                // Used only when the location yielded nothing, for example a class whose location
                // is neither a jar nor a recognised build directory.
                return "e-monitor-robot";
            }

            return UNKNOWN;
        } catch (Exception e) {
            logger.error("parseModule error, className: {}", className, e);
            return UNKNOWN;
        }
    }

    /**
     * 从 classpath location 中解析模块名。
     *
     * <ul>
     *   <li>jar 运行时：location 形如 {@code file:/path/to/emonitor-robot-server-xxx.jar!/}，提取 jar 名（去掉版本号和 .jar 后缀）</li>
     *   <li>IDEA 开发时：location 形如 {@code file:/path/emonitor-robot/emonitor-robot-xxx/target/classes/}，取 target/classes 上一级目录名</li>
     * </ul>
     *
     * @param location classpath 字符串形如 file:xxx
     * @return 模块名（自动去除版本号），无法解析时返回 null
     */
    private String parseModuleFromLocation(String location) {
        try {
            // Covers both a plain jar URL and one ending in "!/"; the suffix is cut before taking
            // the file name.
            if (location.endsWith(".jar") || location.endsWith(".jar!/")) {
                String jarPath = location.endsWith("!/") ? location.substring(0, location.length() - 2) : location;
                int lastSlash = jarPath.lastIndexOf('/');
                String jarName = jarPath.substring(lastSlash + 1);
                // 去掉版本号及 .jar 后缀（如：xxx-1.0.0.jar → xxx）
                jarName = jarName.replaceAll("-[\\d].*\\.jar$", "");
                // Reached when the version regex did not match, for example "tools.jar" becomes
                // "tools"; "emonitor-robot-server-1.0.0.jar" instead loses "-1.0.0.jar" in the
                // regex above and becomes "emonitor-robot-server".
                if (jarName.endsWith(".jar")) {
                    jarName = jarName.substring(0, jarName.length() - 4);
                }
                return jarName;
            }

            // IDEA 开发模式：classpath 路径中包含模块名
            String path = URLDecoder.decode(location, StandardCharsets.UTF_8.name());
            // Build markers are tried in order: Maven classes, then Gradle classes, then a source
            // directory. The path is URL-decoded first, so escapes such as %20 become spaces, and
            // a '+' also becomes a space.
            String marker = "/target/classes/";
            int idx = path.indexOf(marker);
            if (idx < 0) {
                marker = "/build/classes/java/main/";
                idx = path.indexOf(marker);
            }
            if (idx < 0) {
                marker = "/src/main/java/";
                idx = path.indexOf(marker);
            }
            // An index of 0 means nothing precedes the marker, so there is no module directory
            // name to take.
            if (idx <= 0) {
                return null;
            }
            // The module is the last path segment before the marker; for example,
            // "file:/work/emonitor-robot/emonitor-robot-core/target/classes/" gives
            // "emonitor-robot-core".
            String modulePath = path.substring(0, idx);
            int slash = modulePath.lastIndexOf('/');
            return modulePath.substring(slash + 1);
        } catch (Exception e) {
            logger.error("parseModuleFromLocation error, location: {}", location, e);
            return null;
        }
    }

    /**
     * 获取类的 classpath location 字符串
     *
     * @param clazz Java 类
     * @return classpath location 字符串，无法获取时返回 null
     */
    private String getClassLocation(Class<?> clazz) {
        try {
            // Classes from the bootstrap loader may have no code source, which is why each level
            // is null-checked before reading the URL.
            ProtectionDomain pd = clazz.getProtectionDomain();
            if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
                return null;
            }
            return pd.getCodeSource().getLocation().toString();
        } catch (Exception e) {
            logger.error("getClassLocation error, class: {}", clazz, e);
            return null;
        }
    }

    static {
        // These entries are written once at class load and only read afterwards, so the plain
        // HashMaps are shared across threads without further locking.
        MODULE_MAP.put("weaver.monitor.robot.backup.job.JobBackup", "emonitor-robot-backup");
        MODULE_MAP.put("weaver.monitor.robot.core.job.JobClearCollectLog", "emonitor-robot-core");
        MODULE_MAP.put("weaver.monitor.robot.core.job.JobScanJar", "emonitor-robot-core");
        MODULE_MAP.put("weaver.monitor.robot.dellog.job.JobDelLog", "emonitor-robot-delLog");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobApmAgentStatus", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10CheckDefender", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10DruidDbPool", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10Jstack", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10Jvm", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10ServerCPU", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectJstackLog", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobCollectProcessHandle", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.e10.job.JobServerConfigListening", "emonitor-robot-e10");
        MODULE_MAP.put("weaver.monitor.robot.server.job.JobArthasKillServer", "emonitor-robot-server");
        MODULE_MAP.put("weaver.monitor.robot.server.job.JobCheckServer", "emonitor-robot-server");
        MODULE_MAP.put("weaver.monitor.robot.server.job.JobCollectServer", "emonitor-robot-server");
        MODULE_MAP.put("weaver.monitor.robot.server.job.JobNginxLogArchiverBySize", "emonitor-robot-server");
        MODULE_MAP.put("weaver.monitor.robot.server.job.JobNginxLogArchiverByTime", "emonitor-robot-server");

        // Assigned here rather than at its declaration because it is final and populated in the
        // same static block; its keys match the module table's class names.
        AUTHOR_MAP = new HashMap<>();
        AUTHOR_MAP.put("weaver.monitor.robot.backup.job.JobBackup", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.core.job.JobClearCollectLog", "lmy");
        AUTHOR_MAP.put("weaver.monitor.robot.core.job.JobScanJar", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.dellog.job.JobDelLog", "liuchen");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobApmAgentStatus", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10CheckDefender", "liuchen");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10DruidDbPool", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10Jstack", "liuchen");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10Jvm", "liuchen");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectE10ServerCPU", "liuchen");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectJstackLog", "liuchen");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobCollectProcessHandle", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.e10.job.JobServerConfigListening", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.server.job.JobArthasKillServer", "zhoutao");
        AUTHOR_MAP.put("weaver.monitor.robot.server.job.JobCheckServer", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.server.job.JobCollectServer", "李明远");
        AUTHOR_MAP.put("weaver.monitor.robot.server.job.JobNginxLogArchiverBySize", "周涛");
        AUTHOR_MAP.put("weaver.monitor.robot.server.job.JobNginxLogArchiverByTime", "heqing");
    }

    /**
     * Creates the scheduler and attaches the robot listeners but does not start it. Any failure is
     * logged and leaves scheduler null or only partly configured.
     */
    private void init() {
        try {
            // With no properties passed, the factory reads its default configuration, so the
            // scheduler name and thread pool come from that configuration.
            SchedulerFactory schedulerFactory = new StdSchedulerFactory();
            scheduler = schedulerFactory.getScheduler();
            ListenerManager listenerManager = scheduler.getListenerManager();
            /**
             * 监听 trigger 触发器
             */
            listenerManager.addTriggerListener(new ListenerRobotTrigger());
            /**
             * 监听 job 工作
             */
            listenerManager.addJobListener(new ListenerRobotJob());
            /**
             * 监听 scheduler 调度器
             */
            listenerManager.addSchedulerListener(new ListenerRobotScheduler());

            logger.info("ImplGuiceSchedulerRobotFactory init success");
        } catch (Exception e) {
            logger.error("ImplGuiceSchedulerRobotFactory init error : ", e);
        }
    }

    /**
     * Assigned only by init(), which runs after this initializer in the constructor; it stays null
     * if the factory call failed.
     */
    private Scheduler scheduler = null;
}
