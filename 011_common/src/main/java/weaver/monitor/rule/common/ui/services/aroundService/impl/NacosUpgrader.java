package weaver.monitor.rule.common.ui.services.aroundService.impl;

/**
 * Nacos升级器：校验 nacos-update 目录下的升级包，见 {@link PackageOnlyUpgrader}。
 */
public class NacosUpgrader extends PackageOnlyUpgrader {

    public NacosUpgrader() {
        super("nacos", "Nacos");
    }
}
