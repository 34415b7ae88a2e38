package weaver.monitor.rule.common.base;

import java.io.File;

import weaver.monitor.log.Logger;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 向机器安装 JDK：tools 目录下的 &lt;jdk 目录名&gt;.tar.gz（如 jdk17.tar.gz，包内可有一层顶级目录）解压到指定目录
 */
public class JdkInstallHelper {

    private static final Logger logger = Logger.getLogger(JdkInstallHelper.class);

    /**
     * 把 JDK 包发到 ip 并解压为 jdkDir；解压后 jdkDir/bin/java 存在返回 true
     */
    public boolean sendJdk(String ip, String jdkDir) {
        String dirName = new File(jdkDir).getName();
        File pkg = new File(InstallConstant.ECOLOGY_TOOLS + dirName + ".tar.gz");
        if (!pkg.isFile()) {
            logger.error("未找到JDK安装包:" + pkg);
            return false;
        }
        String parent = new File(jdkDir).getParent();
        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + jdkDir);
        XcShellResult send = XcShellUtils.sendFileRemoteWithResult(ip, pkg.getAbsolutePath(), parent);
        if (!send.isSuccess()) {
            logger.error(ip + "发送JDK包失败:" + send.getResult());
            return false;
        }
        String remotePkg = parent + "/" + pkg.getName();
        String cmd = "cd " + jdkDir + " && tar -xzf " + remotePkg + " && { [ -f bin/java ] || { d=$(ls -d */ | head -n 1); mv \"$d\"* . && rmdir \"$d\"; }; }"
                + " ; rm -f " + remotePkg + " ; test -f " + jdkDir + "/bin/java && echo true || echo false";
        String result = XcShellUtils.doLinuxShellRemote(ip, cmd);
        logger.info(ip + "安装JDK到" + jdkDir + "结果:" + result);
        return result.contains("true");
    }
}
