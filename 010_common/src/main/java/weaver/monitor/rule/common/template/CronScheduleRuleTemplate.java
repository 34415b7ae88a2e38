package weaver.monitor.rule.common.template;

import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * 定时规则模板（规则包用名），配置方式同 CronScheduledExecutableTemplate
 */
public abstract class CronScheduleRuleTemplate extends CronScheduledExecutableTemplate {
}
