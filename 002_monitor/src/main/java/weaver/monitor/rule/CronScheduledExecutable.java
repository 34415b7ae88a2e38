package weaver.monitor.rule;

import org.quartz.CronExpression;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;

/**
 * 按 cron 表达式定时执行的规则，由 RuleEngine 调度
 */
public interface CronScheduledExecutable {

    void process();

    String getId();

    String getName();

    RuleType getRuleType();

    String getVersion();

    boolean isValid();

    Priority getPriority();

    long getDelay();

    long getTimeout();

    CronExpression getCronExpression();
}
