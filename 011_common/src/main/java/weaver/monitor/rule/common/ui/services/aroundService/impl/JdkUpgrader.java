package weaver.monitor.rule.common.ui.services.aroundService.impl;

/**
 * JDK升级器：校验 jdk-update 目录下的升级包，见 {@link PackageOnlyUpgrader}。
 */
public class JdkUpgrader extends PackageOnlyUpgrader {

    public JdkUpgrader() {
        super("jdk", "JDK");
    }
}
