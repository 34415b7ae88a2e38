package weaver.monitor.rule.common.ui.services.aroundInstall;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * 周边组件安装包的执行：安装包放在 运维平台目录/package/aroundInstall/组件名/ 下，入口为 install.sh。
 * 主节点在该目录本地执行；其他节点先经代理节点上传到 机器的运维目录/package/aroundInstall/组件名/，再经代理节点执行。
 */
public final class AroundPackageInstaller {

    private static final Logger logger = Logger.getLogger(AroundPackageInstaller.class);

    /** install.sh 正常结束后输出的标记 */
    private static final String DONE_MARK = "AROUND_INSTALL_DONE";

    private AroundPackageInstaller() {
    }

    /**
     * 在 ip 对应的机器上执行组件 tool 的安装包，install.sh 退出码为 0 时返回 true
     */
    public static boolean installOnHost(String tool, String ip) {
        File pkgDir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "aroundInstall", tool);
        File[] files = pkgDir.listFiles(File::isFile);
        if (!new File(pkgDir, "install.sh").isFile() || files == null) {
            logger.error("缺少" + tool + "安装包：" + pkgDir.getAbsolutePath() + File.separator + "install.sh");
            return false;
        }
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null) {
            logger.error("找不到机器信息：" + ip);
            return false;
        }
        String workDir = pkgDir.getAbsolutePath();
        if (!MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
            workDir = machine.getMonitorDir() + "/package/aroundInstall/" + tool;
            List<String> uploadList = new ArrayList<>();
            for (File file : files) {
                uploadList.add(file.getAbsolutePath());
            }
            String resp = HttpClient.postUpdateSecurity(ip, false, workDir, uploadList);
            JSONObject obj = resp == null ? null : JSONObject.parseObject(resp);
            if (obj == null || obj.getIntValue("status") != 1) {
                logger.error(ip + "上传" + tool + "安装包失败：" + resp);
                return false;
            }
        }
        String out = RemoteShellUtils.executeCommand(null,
                Arrays.asList("/bin/sh", "-c", "cd '" + workDir + "' && bash install.sh && echo " + DONE_MARK),
                "aroundInstall", 60L * 60 * 1000, machine.getId());
        logger.info(ip + "安装" + tool + "输出：" + out);
        return out != null && out.contains(DONE_MARK);
    }

    /**
     * 给检测结果中每台未安装该组件的机器执行安装包，全部成功（或都已安装）返回 true
     */
    static boolean installMissing(String tool, List<String> missingIps) {
        boolean result = true;
        for (String ip : missingIps.stream().distinct().toArray(String[]::new)) {
            boolean one = installOnHost(tool, ip);
            logger.info(ip + "补充安装" + tool + "结果：" + one);
            result = result && one;
        }
        return result;
    }
}
