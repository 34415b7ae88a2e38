/*
 * Deletes aged files from four log directories, trims an upgrade directory to a fixed number of
 * newest entries, then asks the schedule-execution log service to drop old records. Settings come
 * from core.logCleanRule properties injected by Spring. The scheduling getters expose them,
 * falling back to fixed defaults for priority, rule type and an unparsable cron text. A failure on
 * one log file is logged and the loop goes on; any other error ends the run with a log entry.
 */
package weaver.monitor.rule.file;

import java.io.File;
import java.text.ParseException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;
import weaver.monitor.service.system.ScheduleExecutionLogService;

@Component
public class LogCleanerRule implements CronScheduledExecutable {
    private static final Logger log = Logger.getLogger(LogCleanerRule.class);

    /**
     * The fully qualified class name serves as the rule id, so it is stable across runs.
     */
    private String id = LogCleanerRule.class.getName();

    @Value("${core.logCleanRule.timeout}")
    private long timeout;
    @Value("${core.logCleanRule.priority}")
    private String priority;
    @Value("${core.logCleanRule.delay}")
    private long delay;
    @Value("${core.logCleanRule.cronExpression}")
    private String cronExpression;
    @Value("${core.logCleanRule.version}")
    private String version;
    @Value("${core.logCleanRule.valid}")
    private boolean valid;
    @Value("${core.logCleanRule.name}")
    private String name;
    @Value("${core.logCleanRule.ruleType}")
    private String ruleType;
    @Value("${core.logCleanRule.commonMaxDay}")
    private int commonMaxDay;
    @Value("${core.logCleanRule.customMaxDay}")
    private int customMaxDay;
    @Value("${core.logCleanRule.upgradeFileMaxCount}")
    private int upgradeFileMaxCount;
    /**
     * Defaults to 7 days when the property is absent.
     */
    @Value("${core.logCleanRule.scheduleExecutionLogRetainDay:7}")
    private int scheduleExecutionLogRetainDay;

    //默认超时时间
    public static final int DEFAUL_TIMEOUT = 10000;
    //默认优先级
    public static final Priority DEFAUL_PRIORITY = Priority.DEFALUT_LEVEL;
    //默认延时
    public static final int DEFAUL_DELAY = 0;
    //默认执行表达式
    protected static CronExpression DEFAULT_CRON_EXPRESSION;

    static {
        try {
            // Fires at 01:00:00 on the first day of every month; getCronExpression falls back to
            // it when the configured text does not parse.
            DEFAULT_CRON_EXPRESSION = new CronExpression("0 0 1 1 * ?");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void process() {
        try {
            long current = System.currentTimeMillis();

            //常规日志目录
            File appLogDir = new File(RuntimeUtil.getAppLogPath());
            //自定义日志目录
            File customLogDir = new File(RuntimeUtil.getCustomLogPath());
            //待提交日志目录
            File toSubmitLogDir = new File(RuntimeUtil.getToSubmitLogPath());
            //已提交日志目录
            File submitLogDir = new File(RuntimeUtil.getSubmitedLogPath());

            // Non-positive limits become one day and are written back to the field, so later runs
            // also see 1.
            if (commonMaxDay <= 0)
                commonMaxDay = 1;
            if (customMaxDay <= 0)
                customMaxDay = 1;

            // The 24L forces long arithmetic: 30 days is 2,592,000,000 ms, above the int maximum
            // of 2,147,483,647.
            long commonMaxMillSeconds = commonMaxDay * 24L * 60 * 60 * 1000;
            long customMaxMillSeconds = customMaxDay * 24L * 60 * 60 * 1000;
            // The app log directory uses the common limit; the other three share the custom limit,
            // chosen by reference comparison against appLogDir.
            for (File logDir : new File[]{appLogDir, customLogDir, toSubmitLogDir, submitLogDir}) {
                if (logDir.isDirectory()) {
                    // A null extension filter lists every file, recursing into subdirectories; the
                    // directories themselves are never removed.
                    Collection<File> logs = FileUtils.listFiles(logDir, null, true);
                    for (File l : logs) {
                        try {
                            // File.lastModified returns 0 for a missing or unreadable file, so
                            // such an entry looks very old. Example: a two-day limit is 48 hours,
                            // so a file modified 50 hours ago is deleted.
                            if (current - l.lastModified() >= (logDir == appLogDir ? commonMaxMillSeconds : customMaxMillSeconds)) {
                                log.info("删除过期的日志文件, file: {}", l.getAbsolutePath());
                                // The boolean result is ignored, so a file that cannot be deleted
                                // stays and nothing is logged for it.
                                l.delete();
                            }
                        } catch (Exception e) {
                            log.error("删除日志文件异常 " + l.getAbsolutePath(), e);
                        }
                    }
                }
            }

            // Zero or a negative count turns upgrade trimming off.
            if (upgradeFileMaxCount > 0){
                String upgradeDir = RuntimeUtil.getUpgradeFilePath();
                // listFiles returns null when the path is not a readable directory, which the next
                // check skips.
                File[] upfileDirs = new File(upgradeDir).listFiles();
                if (upfileDirs != null && upfileDirs.length > upgradeFileMaxCount) {
                    //按修改时间从新到旧排序，保留最新的 upgradeFileMaxCount 个
                    for (int i = 0; i < upfileDirs.length; i++) {
                        for (int j = i + 1; j < upfileDirs.length;j++){
                            if (upfileDirs[j].lastModified() > upfileDirs[i].lastModified()){
                                File tmp = upfileDirs[i];
                                upfileDirs[i] = upfileDirs[j];
                                upfileDirs[j] = tmp;
                            }
                        }
                    }
                    // Example: a limit of 3 with 5 entries deletes indexes 3 and 4. deleteQuietly
                    // removes directories recursively and swallows errors.
                    for (int i = upgradeFileMaxCount;i < upfileDirs.length;i++){
                        log.info("删除过期的升级文件, file: {}", upfileDirs[i].getAbsolutePath());
                        FileUtils.deleteQuietly(upfileDirs[i]);
                    }
                }
            }

            //清理过期的定时任务执行日志
            try {
                // Has its own try so a failure here is logged separately from file cleanup.
                ScheduleExecutionLogService.getInstance().cleanup(scheduleExecutionLogRetainDay);
            } catch (Exception e) {
                log.error("清理定时任务执行日志异常", e);
            }
        } catch (Throwable t) {
            log.error("清理日志文件异常", t);
        }
    }

    @Override
    public Priority getPriority() {
        // An unrecognised priority string yields the default priority.
        return Priority.toPriority(priority, DEFAUL_PRIORITY);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RuleType getRuleType() {
        return RuleType.toRuleType(ruleType, RuleType.CORE);
    }

    public String getVersion() {
        return version;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public CronExpression getCronExpression() {
        try {
            // Parses on each call; a bad expression is printed and the monthly default is
            // returned.
            return new CronExpression(cronExpression);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DEFAULT_CRON_EXPRESSION;
    }
}
