package weaver.monitor.robot.e10.service;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.e10.util.BakupSystemLogger;
import weaver.monitor.util.UtilShell;

/**
 * E10 内嵌 Tomcat 的升级：先由 version.sh 读出当前版本，再用代理节点 app/upgrade/tomcat 下的新版 Tomcat
 * 替换安装目录的 lib 与 bin 下的 jar（原文件备份到 bak_tomcat_&lt;dataStr&gt;）。
 */
public class TomcatUpgradeService {
    private static final Logger logger = LogManager.getLogger(TomcatUpgradeService.class.getName());

    /** 最近一次解析出的 Tomcat 版本 */
    public static String tomcatVersion;

    private static final Pattern SERVER_NUMBER = Pattern.compile("Server number:\\s*([\\d.]+)");

    public String parseInstallPathFroTomcat(String catalinaPath, String versionSh) {
        if (!new File(catalinaPath).isFile()) {
            return "找不到catalina.sh:" + catalinaPath;
        }
        if (!new File(versionSh).isFile()) {
            return "找不到version.sh:" + versionSh;
        }
        String out = UtilShell.doLinuxShellByJava("sh " + versionSh);
        Matcher m = SERVER_NUMBER.matcher(out == null ? "" : out);
        if (!m.find()) {
            BakupSystemLogger.info("解析Tomcat版本失败:" + out);
            return "解析Tomcat版本失败";
        }
        tomcatVersion = m.group(1);
        BakupSystemLogger.info("当前Tomcat版本:" + tomcatVersion);
        return "success";
    }

    static File newTomcatHome() {
        return new File(RuntimeUtil.getAppPath() + File.separator + "upgrade" + File.separator + "tomcat");
    }

    public String startUpgrade(String installPath, String dataStr) {
        File install = new File(installPath);
        File source = newTomcatHome();
        if (!install.isDirectory()) {
            return "安装目录不存在:" + installPath;
        }
        if (!new File(source, "lib").isDirectory()) {
            return "找不到新版Tomcat:" + source;
        }
        File bak = new File(install, "bak_tomcat_" + dataStr);
        try {
            for (String dir : new String[]{"lib", "bin"}) {
                File[] jars = new File(source, dir).listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
                if (jars == null) {
                    continue;
                }
                File targetDir = new File(install, dir);
                // 旧版本的同类 jar 先移到备份目录
                File[] old = targetDir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar") && isTomcatJar(f.getName(), source, dir));
                if (old != null) {
                    for (File f : old) {
                        FileUtil.move(f, new File(bak, dir + File.separator + f.getName()), true);
                    }
                }
                for (File jar : jars) {
                    FileUtil.copy(jar, new File(targetDir, jar.getName()), true);
                }
            }
            BakupSystemLogger.info("Tomcat升级完成:" + installPath + "，备份目录:" + bak);
            return "success";
        } catch (Exception e) {
            logger.error("Tomcat升级失败", e);
            BakupSystemLogger.info("Tomcat升级失败:" + e);
            return "Tomcat升级失败:" + e.getMessage();
        }
    }

    /** 新版 Tomcat 对应目录下有同名（去掉版本号）的 jar 才算 Tomcat 自带的 */
    private static boolean isTomcatJar(String name, File source, String dir) {
        String base = name.replaceAll("-[\\d.]+\\.jar$", ".jar");
        File[] jars = new File(source, dir).listFiles();
        if (jars == null) {
            return false;
        }
        for (File jar : jars) {
            if (jar.getName().replaceAll("-[\\d.]+\\.jar$", ".jar").equals(base)) {
                return true;
            }
        }
        return false;
    }
}
