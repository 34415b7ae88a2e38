package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.util.stream.Collectors;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;

/**
 * LibreOffice补充安装：给检测出未安装LibreOffice的服务节点执行 libreoffice 安装包
 */
public class LibreofficeInstallHelper {

    private static final Logger logger = Logger.getLogger(LibreofficeInstallHelper.class);

    public boolean install() {
        try {
            return AroundPackageInstaller.installMissing("libreoffice",
                    ScanForSystemIssues.libreofficeDet().stream().map(ServerDetInfo::getIp).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("补充安装LibreOffice失败", e);
            return false;
        }
    }
}
