/*
 * Lets an operator view and change scheduled jobs on the local Quartz scheduler and on remote
 * agent nodes, and switch execution-log collection on or off. Local jobs are read from the
 * RuleEngine's Scheduler, one row per trigger. Each successful local reschedule, pause or resume
 * is recorded in the SCHEDULE_OVERRIDE table; that table decorates the listing and is replayed by
 * applyOverridesOnStartup. Remote operations send a signed JSON body to the agent's robot path,
 * and only after the ip is matched against enabled machines in the database. The public update,
 * toggle, trigger and setLogEnabled methods check a verification code first, while the private do*
 * variants skip the check so the startup replay can reuse them.
 */
package weaver.monitor.service.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ClassUtils;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuleType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleEngine;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.util.MD5;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 定时任务管理服务
 *
 * 功能：
 * 1. 查询 master（主服务）定时任务列表/节点列表
 * 2. 调整定时任务（Cron/间隔）
 * 3. 任务暂停/恢复、执行
 * 4. 查询代理节点上的定时任务
 * 5. 代理节点定时任务的调整/暂停/恢复/执行（通过 robot 转发）
 */
public class ScheduleManageService {

    private static final Logger log = Logger.getLogger(ScheduleManageService.class);

    /**
     * Private, so the holder below creates the only instance.
     */
    private ScheduleManageService() {
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the singleton is
     * created lazily and exactly once, without explicit locking.
     */
    private static class ScheduleManageServiceHolder {
        private static final ScheduleManageService INSTANCE = new ScheduleManageService();
    }

    public static ScheduleManageService getInstance() {
        return ScheduleManageServiceHolder.INSTANCE;
    }

    // ============================================================
    // 验证码相关
    // ============================================================

    /**
     * 生成验证码，用于调整/暂停/恢复/执行等危险操作
     */
    public Map<String, String> generateKey() {
        // Delegates to VerifyCodeService, the same service verify() checks against, so codes
        // issued here are the ones the guarded methods accept.
        return VerifyCodeService.getInstance().generateKey();
    }

    /**
     * 验证验证码是否正确
     * @param verifyKey 前端传入的 verifyKey
     * @param verifyCode 用户输入的验证码
     * @return true-通过, false-失败
     */
    private boolean verify(String verifyKey, String verifyCode) {
        // Every public method that changes a schedule or pause state, runs a job, or flips the log
        // switch calls this first and stops on false. The private do* methods never call it.
        return VerifyCodeService.getInstance().verifyCode(verifyKey, verifyCode);
    }

    /**
     * 获取执行日志采集开关状态
     * 取自 schedule.execution.log.enable 配置
     */
    public boolean isLogEnabled() {
        // Any value other than "1" or a case-insensitive "true" means off, including null when the
        // setting is absent. For example, "TRUE" means on, and "0" or "yes" means off. A failing
        // lookup is logged and also reads as off.
        try {
            String value = MonitorSettingManager.getInstance()
                    .getSetting(MonitorSettingManager.MonitorSettingsName.SCHEDULE_EXECUTION_LOG_ENABLE);
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        } catch (Exception e) {
            log.error("读取 schedule.execution.log.enable 配置异常", e);
            return false;
        }
    }

    /**
     * 设置执行日志采集开关，并推送到所有代理节点实时生效
     * 需要验证码验证
     */
    public boolean setLogEnabled(boolean enabled, String verifyKey, String verifyCode) {
        // A wrong or expired code returns false before anything is stored or pushed.
        if (!verify(verifyKey, verifyCode)) {
            return false;
        }
        try {
            String value = enabled ? "1" : "0";
            boolean saved = MonitorSettingManager.getInstance()
                    .setSetting(MonitorSettingManager.MonitorSettingsName.SCHEDULE_EXECUTION_LOG_ENABLE, value);
            // Agents are contacted only after the setting is stored locally. If storing fails,
            // nothing is pushed.
            if (!saved) {
                return false;
            }
            // 推送到所有代理节点
            pushLogEnableToAgents(enabled);
            return true;
        } catch (Exception e) {
            log.error("设置 schedule.execution.log.enable 异常", e);
            return false;
        }
    }

    /**
     * 推送执行日志开关到所有可用的代理节点
     */
    public void pushLogEnableToAgents(boolean enabled) {
        try {
            List<Map<String, Object>> agents = getAvailableAgents();
            if (agents == null || agents.isEmpty()) {
                return;
            }
            for (Map<String, Object> agent : agents) {
                String ip = agent.get("ip") != null ? String.valueOf(agent.get("ip")) : null;
                if (org.apache.commons.lang3.StringUtils.isBlank(ip)) {
                    continue;
                }
                // Agents are pushed one after another and each per-agent result is ignored, so one
                // unreachable agent does not stop the rest. callAgent turns network errors into an
                // error map rather than throwing.
                pushLogEnableToAgent(ip, enabled);
            }
        } catch (Exception e) {
            log.error("推送执行日志开关到代理节点异常", e);
        }
    }

    /**
     * 推送执行日志开关到单个代理节点，通过 robot 调用 agent
     * Action: SCHEDULE_LOG_ENABLE，参数: enabled=true/false
     */
    private boolean pushLogEnableToAgent(String ip, boolean enabled) {
        try {
            java.util.Map<String, Object> data = new java.util.HashMap<>();
            data.put("enabled", enabled);
            // callAgent checks again that the ip is available and signs the request. On its own
            // failures it returns a map with status 0 and no success flag, which the test below
            // reads as failure.
            Map<String, Object> result = callAgent("SCHEDULE_LOG_ENABLE", ip, data);
            // The agent counts as having accepted when it answers success=true, or a status whose
            // string form is "1". Both a numeric 1 and the string "1" pass.
            return result != null && (Boolean.TRUE.equals(result.get("success"))
                    || "1".equals(String.valueOf(result.get("status"))));
        } catch (Exception e) {
            log.error("推送执行日志开关到代理节点异常, ip: {}", ip, e);
            return false;
        }
    }

    /**
     * Resolved once through SpringContextUtil when the singleton is constructed. Every query in
     * this class goes through this one template.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * One formatter is shared by all users of the singleton. SimpleDateFormat is not thread-safe,
     * so formatDate and parseDateParam lock on it around each use.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** 主服务标识 */
    private static final String MASTER_SERVER_ID = "MASTER";

    /** robot 插件标识 */
    private static final String ROBOT_PLUGIN_ID = "e-monitor-robot-e10";

    /** robot 接口路径 */
    private static final String ROBOT_PATH = "/robot";

    /** robot.properties 中盐值的配置项 */
    private static final String ROBOT_SALT_KEY = "weaver.monitor.robot.salt";

    /** 通过 ip 直接访问时使用的默认 agent 端口（未配置时） */
    private static final String DEFAULT_AGENT_PORT = "9081";

    // ============================================================
    // 主服务（master）相关接口
    // ============================================================

    /**
     * 获取主服务上的定时任务列表
     * 每条记录对应一个具体的 Trigger，方便前端对 Cron / 间隔任务分别展示与调整
     */
    public List<Map<String, Object>> getMasterJobList() {
        // If the scheduler throws part way through, the rows gathered so far are still returned,
        // not an error.
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            RuleEngine ruleEngine = SpringContextUtil.getBean(RuleEngine.class);
            Scheduler scheduler = ruleEngine.getScheduler();
            // No scheduler means there are no master jobs, so an empty list is returned.
            if (scheduler == null) {
                return result;
            }

            for (String groupName : scheduler.getJobGroupNames()) {
                // 仅当前正在执行的 Trigger（用于标记 EXECUTING 状态）
                Set<String> executingTriggers = getExecutingTriggerKeys(scheduler);
                for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
                    JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                    List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
                    // A job with no trigger has no schedule to show, so it is left out of the
                    // list.
                    if (triggers == null || triggers.isEmpty()) {
                        continue;
                    }
                    String ruleName = jobDetail.getJobDataMap().getString("ruleName");
                    // If the job data carries no ruleName, the Quartz job name is used so the row
                    // still has a display name.
                    if (StringUtils.isBlank(ruleName)) {
                        ruleName = jobKey.getName();
                    }

                    // 一个 JobDetail 可能对应多个 Trigger，每个 Trigger 单独作为一条记录
                    for (Trigger trigger : triggers) {
                        Map<String, Object> jobInfo = buildMasterJobInfo(
                                jobKey, jobDetail, ruleName, trigger, scheduler, executingTriggers);
                        // 应用覆盖层（调整后重启不丢失）
                        applyOverride(jobInfo, "MASTER", jobKey.getName(), jobKey.getGroup());
                        result.add(jobInfo);
                    }
                }
            }
        } catch (Exception e) {
            log.error("getMasterJobList error", e);
        }
        return result;
    }

    /**
     * 基于一个 JobDetail + 一个 Trigger 构建一条任务信息
     */
    private Map<String, Object> buildMasterJobInfo(JobKey jobKey,
                                                   JobDetail jobDetail,
                                                   String ruleName,
                                                   Trigger trigger,
                                                   Scheduler scheduler,
                                                   Set<String> executingTriggers) throws SchedulerException {
        Map<String, Object> jobInfo = new HashMap<>();

        // 获取实际规则类名（优先从 ruleInstance 获取，避免 CGLIB 代理后的 $$Enhanced 类名）
        Object ruleInstance = jobDetail.getJobDataMap().get("ruleInstance");
        Class<?> ruleClass = null;
        if (ruleInstance != null) {
            // For a CGLIB subclass, getUserClass returns the superclass, so a proxied rule reports
            // its own class name. Any other class is returned unchanged.
            ruleClass = ClassUtils.getUserClass(ruleInstance.getClass());
        }
        if (ruleClass == null) {
            // When the job data has no ruleInstance, the Quartz job class is reported instead.
            ruleClass = jobDetail.getJobClass();
        }
        String className = ruleClass.getName();

        // 1. 基础标识信息
        jobInfo.put("jobId", jobKey.getName());
        jobInfo.put("jobGroup", jobKey.getGroup());
        jobInfo.put("jobName", ruleName);
        jobInfo.put("jobClassName", className);
        jobInfo.put("module", ScheduleJobMetaUtil.getModuleName(className, ruleClass));
        jobInfo.put("developer", ScheduleJobMetaUtil.getAuthorName(className, ruleClass));

        // 2. 状态信息（PAUSED / EXECUTING / NORMAL）
        Trigger.TriggerState state = scheduler.getTriggerState(trigger.getKey());
        boolean executing = executingTriggers != null
                && executingTriggers.contains(triggerKeyString(trigger.getKey()));
        String status;
        if (state == Trigger.TriggerState.PAUSED) {
            status = "PAUSED";
        } else if (executing) {
            status = "EXECUTING";
        } else {
            status = "NORMAL";
        }
        jobInfo.put("status", status);

        // 3. 时间信息
        jobInfo.put("previousFireTime", formatDate(trigger.getPreviousFireTime()));
        jobInfo.put("nextFireTime", formatDate(trigger.getNextFireTime()));

        // 4. Trigger 信息（Cron 或间隔）
        if (trigger instanceof CronTrigger) {
            jobInfo.put("scheduleType", "CRON");
            jobInfo.put("cronExpression", ((CronTrigger) trigger).getCronExpression());
        } else if (trigger instanceof SimpleTrigger) {
            jobInfo.put("scheduleType", "INTERVAL");
            jobInfo.put("intervalMs", ((SimpleTrigger) trigger).getRepeatInterval());
        } else {
            jobInfo.put("scheduleType", "OTHER");
        }
        return jobInfo;
    }

    /**
     * 获取当前正在执行的 Trigger Key 集合（key = triggerName + "|" + triggerGroup）
     */
    private Set<String> getExecutingTriggerKeys(Scheduler scheduler) throws SchedulerException {
        // Contexts without a trigger are skipped. Keys are built with triggerKeyString so they
        // match the lookup in buildMasterJobInfo.
        Set<String> set = new HashSet<>();
        for (JobExecutionContext ctx : scheduler.getCurrentlyExecutingJobs()) {
            Trigger trigger = ctx.getTrigger();
            if (trigger != null) {
                set.add(triggerKeyString(trigger.getKey()));
            }
        }
        return set;
    }

    /** 构建 trigger 唯一标识字符串 */
    private String triggerKeyString(TriggerKey triggerKey) {
        // Joins name and group with "|"; for example, trigger t1 in group g1 gives "t1|g1". Both
        // sides of the EXECUTING check must use this same form.
        return triggerKey.getName() + "|" + triggerKey.getGroup();
    }

    /**
     * 获取可用的代理节点列表
     * 数据源：
     * - server_info 中 enable=1 的记录
     * - 关联 machine_info 取 ip，并排除指定的机器
     * 注：robot 调用通道为 {@link #callAgent(String, String, Map)}（按 ip 直连 agent）。
     */
    public List<Map<String, Object>> getAvailableAgents() {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            // 从 server_info 关联 machine_info 获取 ip
            String sql = "select m.id as machine_id, m.ip, max(s.server_name) as server_name"
                    + " from server_info s join machine_info m on s.machine_id=m.id"
                    + " where s.enable=1 and m.enable='1' and m.isDeleted is null"
                    + " and m.id<>?"
                    + " group by m.id, m.ip order by max(s.server_name)";
            // Returns one row per machine. Rows are grouped by machine id and ip; when several
            // enabled servers share a machine, the alphabetically largest server name is kept, and
            // the list is ordered by that name. The fixed id passed as the parameter excludes that
            // one machine.
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, "4a2d64d6-458d-4b37-98fd-045fd4ad22a5");

            for (Map<String, Object> row : list) {
                // Machines without an ip are dropped, because both the agent url and the
                // availability check in callAgent depend on it.
                String ip = (String) row.get("ip");
                if (StringUtils.isBlank(ip)) {
                    continue;
                }
                Map<String, Object> item = new HashMap<>();
                // serverId is the ip itself, not a server record id.
                item.put("serverId", ip);
                item.put("serverName", row.get("server_name"));
                item.put("ip", ip);
                item.put("machineId", row.get("machine_id"));
                result.add(item);
            }
        } catch (Exception e) {
            // A query failure is logged and gives an empty list, which isAvailableAgentIp then
            // treats as "no ip is available".
            log.error("getAvailableAgents error", e);
        }
        return result;
    }

    /**
     * 获取代理节点上的定时任务列表
     * 通过 robot 调用 agent 的 SCHEDULE_LIST action
     */
    public List<Map<String, Object>> getAgentJobsByIp(String ip) {
        Map<String, Object> data = new HashMap<>();
        // Errors from callAgent come back as a status-0 map without data and end in an empty list
        // below. An unreachable agent therefore looks the same as an agent with no jobs.
        Map<String, Object> response = callAgent("SCHEDULE_LIST", ip, data);
        if (response == null) {
            return new ArrayList<>();
        }
        Object dataObj = response.get("data");
        if (dataObj == null) {
            return new ArrayList<>();
        }
        try {
            // The data value is serialized back to JSON and read again as a List. A payload that
            // fastjson cannot read as a list is logged and gives an empty list.
            return JSON.parseObject(JSON.toJSONString(dataObj), List.class);
        } catch (Exception e) {
            log.error("parse agent job list error", e);
            return new ArrayList<>();
        }
    }

    /**
     * 修改主服务定时任务调度（Cron 或间隔）
     */
    public boolean updateMasterSchedule(String jobId,
                                        String ruleType,
                                        String scheduleType,
                                        String cronExpression,
                                        Long intervalMs,
                                        String verifyKey,
                                        String verifyCode) {
        if (!verify(verifyKey, verifyCode)) {
            return false;
        }
        return doUpdateMasterSchedule(jobId, ruleType, scheduleType, cronExpression, intervalMs);
    }

    /**
     * 修改主服务定时任务调度（不校验验证码）
     */
    private boolean doUpdateMasterSchedule(String jobId,
                                           String ruleType,
                                           String scheduleType,
                                           String cronExpression,
                                           Long intervalMs) {
        // jobId, ruleType and scheduleType are all required. If any is blank, false is returned
        // without touching the scheduler or the override table.
        if (StringUtils.isBlank(jobId) || StringUtils.isBlank(ruleType) || StringUtils.isBlank(scheduleType)) {
            return false;
        }
        try {
            // COMMON is passed as the default. The toggle and trigger methods use the string form
            // of this RuleType as the Quartz job group.
            RuleType rt = RuleType.toRuleType(ruleType, RuleType.COMMON);
            RuleEngine ruleEngine = SpringContextUtil.getBean(RuleEngine.class);
            long newInterval = 0;
            String newCron = null;
            // Exactly one of newCron and newInterval is set: CRON keeps the interval at 0 and
            // INTERVAL keeps the cron null. For example, INTERVAL with 60000 calls
            // updateSchedule(jobId, rt, 60000, null). The type match ignores case, and any other
            // type, or a missing value for the chosen type, returns false.
            if ("CRON".equalsIgnoreCase(scheduleType)) {
                if (StringUtils.isBlank(cronExpression)) {
                    return false;
                }
                newCron = cronExpression;
            } else if ("INTERVAL".equalsIgnoreCase(scheduleType)) {
                if (intervalMs == null || intervalMs <= 0) {
                    return false;
                }
                newInterval = intervalMs;
            } else {
                return false;
            }
            // RuleEngine performs the trigger change. The override row is written only when it
            // reports success, so a failed update leaves no record.
            boolean success = ruleEngine.updateSchedule(jobId, rt, newInterval, newCron);

            // 保存覆盖记录
            if (success) {
                // The type is stored upper-cased so applyOverride's checks match, and a cron
                // change stores its interval of 0 as null. On an existing row null fields stay as
                // they were, so an old INTERVAL_MS can remain next to a new CRON type. It is
                // ignored, because applyOverride reads only the field of the stored type. The raw
                // ruleType string becomes JOB_GROUP.
                saveOverride("MASTER", jobId, ruleType, scheduleType.toUpperCase(), newCron, newInterval == 0 ? null : newInterval, null);
            }

            return success;
        } catch (Exception e) {
            log.error("updateMasterSchedule error, jobId: {}, ruleType: {}", jobId, ruleType, e);
            return false;
        }
    }

    /**
     * 暂停/恢复主服务定时任务
     */
    public boolean toggleMasterJob(String jobId,
                                   String ruleType,
                                   boolean pause,
                                   String verifyKey,
                                   String verifyCode) {
        if (!verify(verifyKey, verifyCode)) {
            return false;
        }
        return doToggleMasterJob(jobId, ruleType, pause);
    }

    /**
     * 暂停/恢复主服务定时任务（不校验验证码）
     */
    private boolean doToggleMasterJob(String jobId,
                                      String ruleType,
                                      boolean pause) {
        if (StringUtils.isBlank(jobId) || StringUtils.isBlank(ruleType)) {
            return false;
        }
        try {
            RuleType rt = RuleType.toRuleType(ruleType, RuleType.COMMON);
            RuleEngine ruleEngine = SpringContextUtil.getBean(RuleEngine.class);
            Scheduler scheduler = ruleEngine.getScheduler();
            // The job key is built from jobId and the RuleType string. A job not found under that
            // key returns false and nothing is recorded.
            JobKey jobKey = JobKey.jobKey(jobId, rt.toString());
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            // pauseJob and resumeJob act on all triggers of the job, so every row of a
            // multi-trigger job changes together. Afterwards only ENABLED (!pause, stored as
            // "true" or "false") is saved, and saveOverride catches its own errors, so true can be
            // returned with nothing persisted.
            if (pause) {
                scheduler.pauseJob(jobKey);
            } else {
                scheduler.resumeJob(jobKey);
            }

            // 保存覆盖记录
            saveOverride("MASTER", jobId, ruleType, null, null, null, !pause);

            return true;
        } catch (Exception e) {
            log.error("toggleMasterJob error, jobId: {}, ruleType: {}, pause: {}", jobId, ruleType, pause, e);
            return false;
        }
    }

    /**
     * 立即执行主服务定时任务
     * 委托调度器 Scheduler.triggerJob
     */
    public boolean triggerMasterJob(String jobId,
                                    String ruleType,
                                    String verifyKey,
                                    String verifyCode) {
        if (!verify(verifyKey, verifyCode)) {
            return false;
        }
        return doTriggerMasterJob(jobId, ruleType);
    }

    /**
     * 立即执行主服务定时任务（不校验验证码）
     */
    private boolean doTriggerMasterJob(String jobId,
                                       String ruleType) {
        if (StringUtils.isBlank(jobId) || StringUtils.isBlank(ruleType)) {
            return false;
        }
        try {
            RuleType rt = RuleType.toRuleType(ruleType, RuleType.COMMON);
            RuleEngine ruleEngine = SpringContextUtil.getBean(RuleEngine.class);
            Scheduler scheduler = ruleEngine.getScheduler();
            JobKey jobKey = JobKey.jobKey(jobId, rt.toString());
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            // triggerJob fires the job once now and leaves its triggers unchanged. No override is
            // saved, so a manual run leaves no record in the override table.
            scheduler.triggerJob(jobKey);
            return true;
        } catch (Exception e) {
            log.error("triggerMasterJob error, jobId: {}, ruleType: {}", jobId, ruleType, e);
            return false;
        }
    }

    // ============================================================
    // 代理节点相关接口（通过 robot 转发）
    // ============================================================

    /**
     * 修改代理节点定时任务调度（Cron 或间隔）
     */
    public Map<String, Object> updateAgentSchedule(String ip,
                                                   String jobId,
                                                   String jobGroup,
                                                   String scheduleType,
                                                   String cronExpression,
                                                   Long intervalMs,
                                                   String verifyKey,
                                                   String verifyCode) {
        // A failed check returns the same status-0 shape that callAgent uses for its own errors,
        // so callers can handle both the same way.
        if (!verify(verifyKey, verifyCode)) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "验证码错误或已过期，请重新获取");
            return result;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("jobId", jobId);
        // The agent receives the group under the key jobGroupId. callAgent leaves out null values,
        // so when cronExpression or intervalMs is null only the other field is sent.
        data.put("jobGroupId", jobGroup);
        data.put("scheduleType", scheduleType);
        data.put("cronExpression", cronExpression);
        data.put("intervalMs", intervalMs);
        return callAgent("SCHEDULE_RESCHEDULE", ip, data);
    }

    /**
     * 暂停/恢复代理节点定时任务
     */
    public Map<String, Object> toggleAgentJob(String ip,
                                              String jobId,
                                              String jobGroup,
                                              boolean pause,
                                              String verifyKey,
                                              String verifyCode) {
        if (!verify(verifyKey, verifyCode)) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "验证码错误或已过期，请重新获取");
            return result;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("jobId", jobId);
        data.put("jobGroupId", jobGroup);
        // Pause and resume are separate agent actions; the boolean only chooses which one is sent.
        String action = pause ? "SCHEDULE_PAUSE" : "SCHEDULE_RESUME";
        return callAgent(action, ip, data);
    }

    /**
     * 立即执行代理节点定时任务
     */
    public Map<String, Object> triggerAgentJob(String ip,
                                               String jobId,
                                               String jobGroup,
                                               String verifyKey,
                                               String verifyCode) {
        if (!verify(verifyKey, verifyCode)) {
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "验证码错误或已过期，请重新获取");
            return result;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("jobId", jobId);
        data.put("jobGroupId", jobGroup);
        // The agent-side methods only forward the request and return the agent's map. None of them
        // write to SCHEDULE_OVERRIDE.
        return callAgent("SCHEDULE_TRIGGER", ip, data);
    }

    // ============================================================
    // 通过 robot 调用 agent 的底层方法
    // ============================================================

    /**
     * 通过 robot 接口调用 agent 的 Action
     * @param action agent Action 名称
     * @param ip 代理节点 IP（监控 IP 与 serverId 一致）
     * @param data 请求 data 参数
     * @return agent 返回结果
     */
    private Map<String, Object> callAgent(String action, String ip, Map<String, Object> data) {
        // Every early exit and every caught exception returns this map with status 0 plus a msg.
        Map<String, Object> errorResult = new HashMap<>();
        errorResult.put("status", 0);
        try {
            if (StringUtils.isBlank(ip)) {
                errorResult.put("msg", "代理节点 IP 不能为空");
                return errorResult;
            }
            // The ip must belong to an enabled machine from getAvailableAgents, whose database
            // query runs again on every call. Requests to hosts outside that list are not sent.
            if (!isAvailableAgentIp(ip)) {
                errorResult.put("msg", "代理节点 IP 不在可用节点列表中");
                return errorResult;
            }

            // 从 monitoragent 获取端口（按 ip 查询），未配置则使用默认端口
            String port = getAgentPortByIp(ip);

            String url = "http://" + ip + ":" + port + ROBOT_PATH;
            // The salt both encrypts the plugin id and action and ends the md5 input, so no
            // request can be built without it.
            String salt = getRobotSalt();
            if (StringUtils.isBlank(salt)) {
                errorResult.put("msg", "未配置 robot.salt，无法调用代理节点");
                return errorResult;
            }

            JSONObject json = new JSONObject();
            // pluginId and action are sent AES-encrypted with the salt. time is plain epoch
            // seconds as a string; for example, 12345678 ms gives "12345".
            json.put("pluginId", AESCoder.encrypt(ROBOT_PLUGIN_ID, salt));
            json.put("action", AESCoder.encrypt(action, salt));
            json.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            // Data entries are copied after the fixed fields, so a data key named action, pluginId
            // or time replaces that field. Null values are skipped: toJSONString() drops them, so
            // the md5 must not cover them either.
            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (entry.getValue() != null) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The md5 is computed after the data is merged and before the md5 key itself is added,
            // so it covers every field that will be sent.
            json.put("md5", buildMd5(json, salt));

            String response = doHttpPost(url, json.toJSONString());
            if (StringUtils.isBlank(response)) {
                errorResult.put("msg", "调用代理节点返回空");
                return errorResult;
            }
            // The response body is parsed into a plain map and returned as it is. A body that is
            // not a JSON object throws, and the catch turns it into the status-0 map with the
            // exception message.
            return JSON.parseObject(response, HashMap.class);
        } catch (Exception e) {
            log.error("callAgent error, action: {}, ip: {}", action, ip, e);
            errorResult.put("msg", "调用代理节点异常：" + e.getMessage());
            return errorResult;
        }
    }

    /**
     * 判断 ip 是否属于可用的代理节点（见 {@link #getAvailableAgents()}）
     */
    private boolean isAvailableAgentIp(String ip) {
        // Exact string match against the stored ip column, so the ip must be given in the same
        // form as stored.
        for (Map<String, Object> agent : getAvailableAgents()) {
            if (ip.equals(agent.get("ip"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据 ip 从 monitoragent 表获取端口
     * 未配置则返回默认端口 9081
     */
    private String getAgentPortByIp(String ip) {
        try {
            // queryForMap throws when the ip has no row or more than one. Both cases land in the
            // catch, are logged as errors and use the default port.
            Map<String, Object> agent = jdbcTemplate.queryForMap("select port from monitoragent where ip=?", ip);
            // A row with a null port also falls back to 9081. Otherwise the value is used as text;
            // for example, a numeric 9090 gives "9090".
            if (agent == null || agent.get("port") == null) {
                return DEFAULT_AGENT_PORT;
            }
            return String.valueOf(agent.get("port"));
        } catch (Exception e) {
            log.error("getAgentPortByIp error, ip: {}", ip, e);
            return DEFAULT_AGENT_PORT;
        }
    }

    /**
     * 获取 robot 盐值
     * 依次从候选路径下的 robot.properties 中读取 weaver.monitor.robot.salt，取第一个非空值
     *
     * @return 盐值，未配置返回 null
     */
    private String getRobotSalt() {
        try {
            // Candidates are tried in the order they are added: the monitor path (robot subfolder,
            // then its root), the root path's robot subfolder, the app conf folder, then the
            // webapp classes folder. A blank base path only skips its own entries.
            List<String> candidatePaths = new ArrayList<>();

            // 1. monitor 目录
            String monitorPath = RuntimeUtil.getMonitorPath();
            if (StringUtils.isNotBlank(monitorPath)) {
                candidatePaths.add(monitorPath + "/e-monitor-robot/robot.properties");
                candidatePaths.add(monitorPath + "/robot.properties");
            }

            // 2. 产品根目录兜底
            if (StringUtils.isNotBlank(RuntimeUtil.E_MONITOR_ROOT_PATH)) {
                candidatePaths.add(RuntimeUtil.E_MONITOR_ROOT_PATH + "/e-monitor-robot/robot.properties");
            }

            // 3. conf 目录
            String confPath = RuntimeUtil.getMonitorAppConf();
            if (StringUtils.isNotBlank(confPath)) {
                candidatePaths.add(confPath + "/robot.properties");
            }

            // 4. 当前 webapp classes 下的配置
            String webappPath = RuntimeUtil.getWebAppRootPath();
            if (StringUtils.isNotBlank(webappPath)) {
                candidatePaths.add(webappPath + "/WEB-INF/classes/robot.properties");
            }

            // The first file that gives a non-blank salt wins, so a value in an earlier path hides
            // values in later ones. The files are read again on every callAgent call.
            for (String path : candidatePaths) {
                String salt = PropUtil.getProperties(path, ROBOT_SALT_KEY);
                if (StringUtils.isNotBlank(salt)) {
                    return salt;
                }
            }
            return null;
        } catch (Exception e) {
            log.error("getRobotSalt error", e);
            return null;
        }
    }

    /**
     * 构建 MD5 校验值
     * 拼接逻辑：按属性名升序，拼接 属性名+属性值，再拼接 salt 后 MD5
     */
    private String buildMd5(JSONObject json, String salt) {
        // Every key except md5 is included. Keys are sorted in ascending, case-sensitive natural
        // String order; each key is followed by its value's string form, and the salt is appended
        // last. Example: time, action, jobId, jobGroupId and pluginId sort as action, jobGroupId,
        // jobId, pluginId, time, because 'G' sorts before 'I'. A Long 60000 contributes "60000"
        // and a Boolean contributes "true".
        Set<String> keys = json.keySet();
        List<String> keyList = new ArrayList<>();
        for (String key : keys) {
            if ("md5".equals(key)) {
                continue;
            }
            keyList.add(key);
        }
        keyList.sort(Comparator.comparing(String::valueOf));
        StringBuilder sb = new StringBuilder();
        for (String key : keyList) {
            sb.append(key).append(json.get(key));
        }
        sb.append(salt);
        return new MD5().getMD5ofStr(sb.toString());
    }

    /**
     * 发送 HTTP POST 请求
     */
    private String doHttpPost(String url, String body) throws Exception {
        // A new client is created for each request. try-with-resources closes both the response
        // and the client, even when reading the body fails. UTF-8 is used only when the response
        // declares no charset.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
        httpPost.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = httpClient;
             CloseableHttpResponse response = client.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    // ============================================================
    // 覆盖层持久化相关
    // ============================================================

    /**
     * 保存或更新覆盖记录
     */
    private void saveOverride(String serverId, String jobId, String jobGroup,
                              String scheduleType, String cronExpression,
                              Long intervalMs, Boolean enabled) {
        try {
            // Select then write. With no row, a full insert is done with nulls in unused columns.
            // With a row, only non-null arguments are written and UPDATE_TIME is always refreshed;
            // for example, a toggle on a row holding a cron schedule changes only ENABLED and
            // UPDATE_TIME.
            Map<String, Object> exist = queryOverride(serverId, jobId, jobGroup);
            // Times are stored as "yyyy-MM-dd HH:mm:ss" strings, and on insert CREATE_TIME equals
            // UPDATE_TIME.
            String now = formatDate(new java.util.Date());
            if (exist == null) {
                String sql = "INSERT INTO SCHEDULE_OVERRIDE (SERVER_ID, JOB_ID, JOB_GROUP, SCHEDULE_TYPE, CRON_EXPRESSION, INTERVAL_MS, ENABLED, CREATE_TIME, UPDATE_TIME) VALUES (?,?,?,?,?,?,?,?,?)";
                jdbcTemplate.update(sql, serverId, jobId, jobGroup, scheduleType, cronExpression, intervalMs,
                        enabled == null ? null : String.valueOf(enabled), now, now);
            } else {
                StringBuilder sql = new StringBuilder("UPDATE SCHEDULE_OVERRIDE SET UPDATE_TIME=?");
                List<Object> params = new ArrayList<>();
                params.add(now);
                if (scheduleType != null) {
                    sql.append(", SCHEDULE_TYPE=?");
                    params.add(scheduleType);
                }
                if (cronExpression != null) {
                    sql.append(", CRON_EXPRESSION=?");
                    params.add(cronExpression);
                }
                if (intervalMs != null) {
                    sql.append(", INTERVAL_MS=?");
                    params.add(intervalMs);
                }
                if (enabled != null) {
                    sql.append(", ENABLED=?");
                    params.add(String.valueOf(enabled));
                }
                sql.append(" WHERE SERVER_ID=? AND JOB_ID=? AND JOB_GROUP=?");
                params.add(serverId);
                params.add(jobId);
                params.add(jobGroup);
                jdbcTemplate.update(sql.toString(), params.toArray());
            }
        } catch (Exception e) {
            // Errors are only logged. The caller's scheduler change has already happened and stays
            // in effect even if it was not recorded.
            log.error("saveOverride error", e);
        }
    }

    /**
     * 查询覆盖记录
     */
    private Map<String, Object> queryOverride(String serverId, String jobId, String jobGroup) {
        try {
            String sql = "SELECT * FROM SCHEDULE_OVERRIDE WHERE SERVER_ID=? AND JOB_ID=? AND JOB_GROUP=?";
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, serverId, jobId, jobGroup);
            // If several rows match, the first one returned is used. No rows or an error gives
            // null, meaning no override.
            if (list == null || list.isEmpty()) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            log.error("queryOverride error", e);
            return null;
        }
    }

    /**
     * 将覆盖记录应用到 jobInfo（仅修正状态和调度信息）
     */
    private void applyOverride(Map<String, Object> jobInfo, String serverId, String jobId, String jobGroup) {
        Map<String, Object> override = queryOverride(serverId, jobId, jobGroup);
        if (override == null) {
            return;
        }
        // 状态覆盖
        Object enabledObj = override.get("ENABLED");
        // Only a disabled override changes the status, to PAUSED. ENABLED "true" keeps the live
        // state, so a running job still shows EXECUTING. Any text other than a case-insensitive
        // "true" counts as disabled.
        if (enabledObj != null) {
            boolean enabled = Boolean.parseBoolean(String.valueOf(enabledObj));
            if (!enabled) {
                jobInfo.put("status", "PAUSED");
            }
        }
        // 调度覆盖
        Object scheduleTypeObj = override.get("SCHEDULE_TYPE");
        if (scheduleTypeObj != null) {
            String scheduleType = String.valueOf(scheduleTypeObj);
            // The stored type replaces the live one, and only that type's field is copied. For
            // example, INTERVAL with INTERVAL_MS 60000 sets intervalMs to 60000, while a
            // cronExpression taken from a live cron trigger stays in the map.
            jobInfo.put("scheduleType", scheduleType);
            if ("CRON".equalsIgnoreCase(scheduleType)) {
                Object cronObj = override.get("CRON_EXPRESSION");
                if (cronObj != null) {
                    jobInfo.put("cronExpression", String.valueOf(cronObj));
                }
            } else if ("INTERVAL".equalsIgnoreCase(scheduleType)) {
                Object intervalObj = override.get("INTERVAL_MS");
                if (intervalObj != null) {
                    // String.valueOf first, so that whatever numeric type the database column
                    // comes back as can be parsed.
                    jobInfo.put("intervalMs", Long.parseLong(String.valueOf(intervalObj)));
                }
            }
        }
    }

    /**
     * 启动时从数据库加载覆盖层并应用到调度器
     */
    public void applyOverridesOnStartup() {
        try {
            String sql = "SELECT * FROM SCHEDULE_OVERRIDE WHERE SERVER_ID=?";
            // Only MASTER rows are replayed. The literal "MASTER" that doUpdateMasterSchedule and
            // doToggleMasterJob pass to saveOverride equals MASTER_SERVER_ID.
            List<Map<String, Object>> overrides = jdbcTemplate.queryForList(sql, MASTER_SERVER_ID);
            if (overrides == null || overrides.isEmpty()) {
                return;
            }
            log.info("applyOverridesOnStartup begin, count: {}", overrides.size());
            for (Map<String, Object> row : overrides) {
                String jobId = (String) row.get("JOB_ID");
                String jobGroup = (String) row.get("JOB_GROUP");
                String scheduleType = (String) row.get("SCHEDULE_TYPE");
                String cronExpression = (String) row.get("CRON_EXPRESSION");
                Object intervalObj = row.get("INTERVAL_MS");
                // INTERVAL_MS is converted through its string form. A value that does not parse
                // throws out of the loop, and the outer catch skips the remaining rows.
                Long intervalMs = intervalObj == null ? null : Long.parseLong(String.valueOf(intervalObj));
                String enabledStr = (String) row.get("ENABLED");

                // 应用调度实例
                if (StringUtils.isNotBlank(scheduleType)) {
                    boolean ok = doUpdateMasterSchedule(jobId, jobGroup, scheduleType, cronExpression, intervalMs);
                    log.info("apply override schedule, jobId: {}, jobGroup: {}, scheduleType: {}, ok: {}", jobId, jobGroup, scheduleType, ok);
                }
                // 应用暂停/恢复状态
                if (StringUtils.isNotBlank(enabledStr)) {
                    // ENABLED "false" pauses and "true" resumes. The do* methods catch their own
                    // errors and return false, which is logged as ok=false, so one failing job
                    // does not stop the loop.
                    boolean enabled = Boolean.parseBoolean(enabledStr);
                    boolean ok = doToggleMasterJob(jobId, jobGroup, !enabled);
                    log.info("apply override enabled, jobId: {}, jobGroup: {}, enabled: {}, ok: {}", jobId, jobGroup, enabled, ok);
                }
            }
            log.info("applyOverridesOnStartup end");
        } catch (Exception e) {
            log.error("applyOverridesOnStartup error", e);
        }
    }

    // ============================================================
    // 执行日志查询相关
    // ============================================================

    /**
     * 分页查询定时任务执行日志
     * 委托 {@link ScheduleExecutionLogService} 查询
     */
    public PageInfo<Map<String, Object>> queryExecutionLogs(Map<String, Object> params) {
        // Filters are cast straight to String, so they must arrive as strings. page and pageSize
        // accept numbers or numeric text.
        String serverId = (String) params.get("serverId");
        String jobId = (String) params.get("jobId");
        String jobGroup = (String) params.get("jobGroup");
        String status = (String) params.get("status");
        // Dates that fail to parse are passed on as null.
        Date startTimeFrom = parseDateParam(params.get("startTimeFrom"));
        Date startTimeTo = parseDateParam(params.get("startTimeTo"));
        Integer page = parseInt(params.get("page"));
        Integer pageSize = parseInt(params.get("pageSize"));
        // Missing, unparsable or below-1 values fall back to page 1 and size 20. For example, page
        // "0" and pageSize "abc" give page 1, size 20.
        if (page == null || page < 1) {
            page = 1;
        }
        if (pageSize == null || pageSize < 1) {
            pageSize = 20;
        }
        return ScheduleExecutionLogService.getInstance().queryLogs(
                serverId, jobId, jobGroup, status,
                startTimeFrom, startTimeTo, page, pageSize);
    }

    /**
     * 返回已存在执行日志记录的服务器列表
     */
    public List<String> queryExecutionLogServers() {
        return ScheduleExecutionLogService.getInstance().queryLogServers();
    }

    /**
     * 解析 Date 参数，支持 Date 对象或 "yyyy-MM-dd HH:mm:ss" 格式字符串
     */
    private Date parseDateParam(Object value) {
        // A Date is returned as it is. Any other object goes through its string form, which must
        // match "yyyy-MM-dd HH:mm:ss". Blank text gives null, and unparsable text gives null with
        // an error log.
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String str = String.valueOf(value);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(str);
            }
        } catch (ParseException e) {
            log.error("parseDateParam error, value: {}", value, e);
            return null;
        }
    }

    /**
     * 解析整型参数，支持 Number 或 String
     */
    private Integer parseInt(Object value) {
        if (value == null) {
            return null;
        }
        try {
            // Numbers are truncated by intValue; for example, 2.9 gives 2. Text must be a plain
            // integer, so " 3" or "2.0" give null.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ============================================================
    // 工具方法
    // ============================================================

    private String formatDate(Date date) {
        // Null becomes "-" rather than null, so every listed time field holds printable text.
        if (date == null) {
            return "-";
        }
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
}
