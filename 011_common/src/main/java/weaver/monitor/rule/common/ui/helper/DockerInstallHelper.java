package weaver.monitor.rule.common.ui.helper;

import java.util.Arrays;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.services.aroundInstall.AroundPackageInstaller;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * 业务服务节点的 docker 插件：libreoffice、chrome、wkhtmltopdf 以容器运行，安装它们之前节点上要有 docker
 */
public class DockerInstallHelper {

    private static final Logger logger = Logger.getLogger(DockerInstallHelper.class);

    /**
     * 节点上已有 docker 返回 true；没有时执行 docker 安装包，装好后返回 true
     */
    public boolean install(String ip) {
        if (dockerInstalled(ip)) {
            logger.info(ip + "已安装docker");
            return true;
        }
        return AroundPackageInstaller.installOnHost("docker", ip) && dockerInstalled(ip);
    }

    private boolean dockerInstalled(String ip) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null) {
            return false;
        }
        String out = RemoteShellUtils.executeCommand(null, Arrays.asList("/bin/sh", "-c", "docker --version"),
                "dockerInstall", 60 * 1000L, machine.getId());
        return out != null && out.contains("Docker version");
    }
}
