package weaver.monitor.core;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;

import weaver.monitor.common.RuleType;
import weaver.monitor.core.listener.MasterScheduleJobListener;
import weaver.monitor.core.listener.MasterScheduleTriggerListener;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.service.system.ScheduleManageService;

/**
 * 规则引擎：在 Quartz 上调度全部 CronScheduledExecutable。
 * 规则来源：Spring 管理的规则 Bean（如 LogCleanerRule）+ 类路径 weaver.monitor 下的模板规则子类；
 * 无效（isValid 为 false，模板规则即未配置 cronExpression）的不调度。
 * 任务：JobKey(规则 id, ruleType)，JobDataMap 含 ruleName、ruleInstance。
 */
@Component
public class RuleEngine {
    private static final Logger logger = Logger.getLogger(RuleEngine.class);

    public static final String RULE_NAME = "ruleName";
    public static final String RULE_INSTANCE = "ruleInstance";

    private static final String RULE_PACKAGE = "weaver.monitor";

    private final ObjectProvider<CronScheduledExecutable> ruleBeans;

    private Scheduler scheduler;

    public RuleEngine(ObjectProvider<CronScheduledExecutable> ruleBeans) {
        this.ruleBeans = ruleBeans;
    }

    /**
     * 执行规则的 Quartz 任务，同一规则不并发执行
     */
    @DisallowConcurrentExecution
    public static class RuleJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            CronScheduledExecutable rule = (CronScheduledExecutable) context.getMergedJobDataMap().get(RULE_INSTANCE);
            long begin = System.currentTimeMillis();
            rule.process();
            long cost = System.currentTimeMillis() - begin;
            if (rule.getTimeout() > 0 && cost > rule.getTimeout()) {
                logger.warn("规则执行超时: {} 耗时 {}ms, 超时设置 {}ms", rule.getId(), cost, rule.getTimeout());
            }
        }
    }

    /**
     * 创建调度器、注册监听器、调度全部规则、回放调度覆盖记录，然后启动
     */
    public synchronized void start() throws SchedulerException {
        if (scheduler != null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "MonitorRuleEngine");
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.threadPool.threadCount", "10");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        Scheduler created = new StdSchedulerFactory(props).getScheduler();
        created.getListenerManager().addJobListener(new MasterScheduleJobListener());
        created.getListenerManager().addTriggerListener(new MasterScheduleTriggerListener());
        scheduler = created;

        for (CronScheduledExecutable rule : findRules()) {
            try {
                scheduleRule(rule);
            } catch (Exception e) {
                logger.error("规则调度失败: " + rule.getClass().getName(), e);
            }
        }
        ScheduleManageService.getInstance().applyOverridesOnStartup();
        scheduler.start();
        logger.info("规则引擎已启动");
    }

    private List<CronScheduledExecutable> findRules() {
        Map<String, CronScheduledExecutable> rules = new LinkedHashMap<>();
        for (CronScheduledExecutable bean : ruleBeans) {
            rules.put(bean.getId(), bean);
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(CronScheduledExecutableTemplate.class));
        for (BeanDefinition definition : scanner.findCandidateComponents(RULE_PACKAGE)) {
            try {
                Class<?> clazz = Class.forName(definition.getBeanClassName());
                if (Modifier.isAbstract(clazz.getModifiers())) {
                    continue;
                }
                CronScheduledExecutable rule = (CronScheduledExecutable) clazz.getDeclaredConstructor().newInstance();
                rules.putIfAbsent(rule.getId(), rule);
            } catch (Throwable e) {
                logger.error("规则加载失败: " + definition.getBeanClassName(), e);
            }
        }
        return new ArrayList<>(rules.values());
    }

    /**
     * 调度一条规则：无效的跳过，首次触发在 delay 毫秒之后
     */
    public boolean scheduleRule(CronScheduledExecutable rule) throws SchedulerException {
        if (!rule.isValid()) {
            logger.info("规则未启用，不调度: {}", rule.getId());
            return false;
        }
        CronExpression cron = rule.getCronExpression();
        if (cron == null) {
            logger.warn("规则没有 cron 表达式，不调度: {}", rule.getId());
            return false;
        }
        String group = rule.getRuleType().toString();
        JobDataMap data = new JobDataMap();
        data.put(RULE_NAME, rule.getName());
        data.put(RULE_INSTANCE, rule);
        JobDetail job = JobBuilder.newJob(RuleJob.class)
                .withIdentity(rule.getId(), group)
                .usingJobData(data)
                .storeDurably()
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(rule.getId(), group)
                .startAt(new Date(System.currentTimeMillis() + Math.max(0, rule.getDelay())))
                .withSchedule(CronScheduleBuilder.cronSchedule(cron.getCronExpression()))
                .build();
        scheduler.scheduleJob(job, trigger);
        logger.info("规则已调度: {} [{}] {}", rule.getId(), group, cron.getCronExpression());
        return true;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * 修改规则调度：cron 非空时改为 Cron 触发，否则 intervalMs &gt; 0 时改为固定间隔重复触发。
     * 任务不存在或参数都无效时返回 false
     */
    public boolean updateSchedule(String jobId, RuleType ruleType, long intervalMs, String cron) {
        if (scheduler == null) {
            return false;
        }
        try {
            JobKey jobKey = JobKey.jobKey(jobId, ruleType.toString());
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger()
                    .withIdentity(TriggerKey.triggerKey(jobId, ruleType.toString()))
                    .forJob(jobKey);
            Trigger trigger;
            if (StringUtils.isNotBlank(cron)) {
                if (!CronExpression.isValidExpression(cron)) {
                    return false;
                }
                trigger = builder.withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
            } else if (intervalMs > 0) {
                trigger = builder.startAt(new Date(System.currentTimeMillis() + intervalMs))
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(intervalMs).repeatForever()).build();
            } else {
                return false;
            }
            List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
            for (Trigger old : triggers) {
                scheduler.unscheduleJob(old.getKey());
            }
            scheduler.scheduleJob(trigger);
            return true;
        } catch (Exception e) {
            logger.error("修改规则调度失败: " + jobId, e);
            return false;
        }
    }

    @PreDestroy
    public synchronized void shutdown() {
        if (scheduler != null) {
            try {
                scheduler.shutdown(false);
            } catch (SchedulerException e) {
                logger.error("规则引擎关闭失败", e);
            }
        }
    }
}
