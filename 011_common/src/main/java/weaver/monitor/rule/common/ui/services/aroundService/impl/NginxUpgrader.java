package weaver.monitor.rule.common.ui.services.aroundService.impl;

/**
 * Nginx升级器：校验 nginx-update 目录下的升级包，见 {@link PackageOnlyUpgrader}。
 */
public class NginxUpgrader extends PackageOnlyUpgrader {

    public NginxUpgrader() {
        super("nginx", "Nginx");
    }
}
