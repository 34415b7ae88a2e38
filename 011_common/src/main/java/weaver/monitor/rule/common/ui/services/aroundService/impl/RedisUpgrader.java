package weaver.monitor.rule.common.ui.services.aroundService.impl;

/**
 * Redis升级器：校验 redis-update 目录下的升级包，见 {@link PackageOnlyUpgrader}。
 */
public class RedisUpgrader extends PackageOnlyUpgrader {

    public RedisUpgrader() {
        super("redis", "Redis");
    }
}
