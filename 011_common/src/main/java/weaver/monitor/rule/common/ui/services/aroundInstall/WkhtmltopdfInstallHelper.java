package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.util.stream.Collectors;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;

/**
 * wkhtmltopdf补充安装：给检测出未安装wkhtmltopdf的服务节点执行 wkhtmltopdf 安装包
 */
public class WkhtmltopdfInstallHelper {

    private static final Logger logger = Logger.getLogger(WkhtmltopdfInstallHelper.class);

    public boolean install() {
        try {
            return AroundPackageInstaller.installMissing("wkhtmltopdf",
                    ScanForSystemIssues.pdfDet().stream().map(ServerDetInfo::getIp).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("补充安装wkhtmltopdf失败", e);
            return false;
        }
    }
}
