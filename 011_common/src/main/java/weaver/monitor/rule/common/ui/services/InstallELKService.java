package weaver.monitor.rule.common.ui.services;

import java.io.File;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 日志采集（filebeat）安装：tools 目录下的 filebeat*.tar.gz（含其 filebeat.yml）解压到机器的 &lt;运维目录&gt;/filebeat 并启动
 */
public class InstallELKService {

    private static final Logger logger = Logger.getLogger(InstallELKService.class);

    /**
     * 在一台机器上安装并启动 filebeat；安装后 filebeat 可执行返回 true
     */
    public boolean installFileBeatForOneMachine(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            logger.error("安装filebeat失败，机器不存在:" + machineId);
            return false;
        }
        File[] packages = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().startsWith("filebeat") && f.getName().endsWith(".tar.gz"));
        if (packages == null || packages.length == 0) {
            logger.error("未找到filebeat安装包:" + InstallConstant.ECOLOGY_TOOLS);
            return false;
        }
        String ip = machineInfo.getIp();
        String pkgDir = machineInfo.getMonitorDir() + "/package/filebeat";
        String home = machineInfo.getMonitorDir() + "/filebeat";
        XcShellResult send = XcShellUtils.sendFileRemoteWithResult(ip, packages[0].getAbsolutePath(), pkgDir);
        if (!send.isSuccess()) {
            logger.error(ip + "发送filebeat安装包失败:" + send.getResult());
            return false;
        }
        String cmd = "mkdir -p " + home + " && tar -xzf " + pkgDir + "/" + packages[0].getName() + " -C " + home + " --strip-components=1"
                + " && cd " + home + " && chmod +x filebeat && (nohup ./filebeat -c filebeat.yml >/dev/null 2>&1 &)"
                + " && test -x " + home + "/filebeat && echo true || echo false";
        String result = XcShellUtils.doLinuxShellRemote(ip, cmd);
        logger.info(ip + "安装filebeat结果:" + result);
        return result.contains("true");
    }
}
