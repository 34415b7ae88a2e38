package weaver.monitor.rule.template;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.core.env.Environment;

import weaver.monitor.common.Priority;
import weaver.monitor.common.RuleType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduledExecutable;
import weaver.monitor.util.SpringContextUtil;

/**
 * 定时规则模板：子类只实现 process()。
 * 规则配置取自 application.properties，前缀 rule.&lt;类名&gt;.：
 * cronExpression、delay、timeout、priority、valid、name、ruleType、version。
 * 未配置 cronExpression 的规则视为无效，不调度。
 */
public abstract class CronScheduledExecutableTemplate implements CronScheduledExecutable {

    public static final long DEFAULT_TIMEOUT = 10000;

    protected Logger logger = Logger.getLogger(this.getClass());

    @Override
    public String getId() {
        return this.getClass().getName();
    }

    protected String getConfig(String key) {
        Environment environment = SpringContextUtil.getBean(Environment.class);
        if (environment == null) {
            return null;
        }
        return environment.getProperty("rule." + this.getClass().getSimpleName() + "." + key);
    }

    @Override
    public String getName() {
        String name = getConfig("name");
        return StringUtils.isBlank(name) ? this.getClass().getSimpleName() : name;
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.toRuleType(getConfig("ruleType"), RuleType.COMMON);
    }

    @Override
    public String getVersion() {
        String version = getConfig("version");
        return version == null ? "1.0" : version;
    }

    @Override
    public boolean isValid() {
        String valid = getConfig("valid");
        return getCronExpression() != null && (valid == null || Boolean.parseBoolean(valid.trim()));
    }

    @Override
    public Priority getPriority() {
        return Priority.toPriority(getConfig("priority"), Priority.DEFALUT_LEVEL);
    }

    @Override
    public long getDelay() {
        String delay = getConfig("delay");
        return StringUtils.isBlank(delay) ? 0 : Long.parseLong(delay.trim());
    }

    @Override
    public long getTimeout() {
        String timeout = getConfig("timeout");
        return StringUtils.isBlank(timeout) ? DEFAULT_TIMEOUT : Long.parseLong(timeout.trim());
    }

    @Override
    public CronExpression getCronExpression() {
        String cron = getConfig("cronExpression");
        if (StringUtils.isBlank(cron)) {
            return null;
        }
        try {
            return new CronExpression(cron.trim());
        } catch (ParseException e) {
            logger.error("规则 cron 表达式错误: " + getId() + " " + cron, e);
            return null;
        }
    }
}
