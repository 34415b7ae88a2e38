package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.util.stream.Collectors;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;

/**
 * Chrome补充安装：给检测出未安装Chrome的服务节点执行 google-chrome 安装包
 */
public class GoogleChromeInstallHelper {

    private static final Logger logger = Logger.getLogger(GoogleChromeInstallHelper.class);

    public boolean install() {
        try {
            return AroundPackageInstaller.installMissing("google-chrome",
                    ScanForSystemIssues.chromeDet().stream().map(ServerDetInfo::getIp).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("补充安装Chrome失败", e);
            return false;
        }
    }
}
