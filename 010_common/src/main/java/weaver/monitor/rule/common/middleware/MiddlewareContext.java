package weaver.monitor.rule.common.middleware;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 业务服务所用中间件（迁移目标 migration.target，未设时取 services.mid.type：tomcat / tongweb / tongweb8 / aasv10）的
 * 目录布局、安装包与在目标机器上执行的配置脚本。脚本输出含 true 即为成功。
 * <pre>
 * 中间件源目录  &lt;package&gt;/xcTools/xc/&lt;中间件&gt;/（含 install.sh）
 * 安装包        &lt;package&gt;/xcMigration/&lt;中间件&gt;.zip（prepareInstallPacket 生成，另含 jdk.properties 与 jdk17 的 jvm 参数）
 * 服务目录      旧部署方式 &lt;安装根目录&gt;/&lt;getDomainDirFragment()&gt;/&lt;服务&gt;，新部署方式 &lt;安装根目录&gt;/&lt;服务&gt;
 * </pre>
 */
public class MiddlewareContext {

    private static final Logger logger = Logger.getLogger(MiddlewareContext.class);

    private MiddlewareContext() {
    }

    private static String midType() {
        if (StringUtils.isNotBlank(PlatformConfigHelper.migrationTarget)) {
            return PlatformConfigHelper.migrationTarget.trim().toLowerCase();
        }
        if (PlatformConfigHelper.isServicesTongWeb()) {
            return "tongweb";
        }
        if (PlatformConfigHelper.isServicesTongWeb8()) {
            return "tongweb8";
        }
        if (PlatformConfigHelper.isServicesAasV10()) {
            return "aasv10";
        }
        return "tomcat";
    }

    /**
     * 旧部署方式下服务目录在安装根目录下的相对路径
     */
    public static String getDomainDirFragment() {
        switch (midType()) {
            case "tongweb":
            case "tongweb8":
                return "middleware/domains";
            case "aasv10":
                return "middleware/aas/domains/mydomain";
            default:
                return "";
        }
    }

    /** 服务目录中 jvm 参数所在文件 */
    private static String jvmFile() {
        switch (midType()) {
            case "tongweb":
                return "bin/external.vmoptions";
            case "tongweb8":
                return "conf/tongweb.xml";
            case "aasv10":
                return "config/domain.xml";
            default:
                return "bin/catalina.sh";
        }
    }

    /** 服务目录中 http 端口所在文件 */
    private static String portFile() {
        switch (midType()) {
            case "tongweb":
            case "tongweb8":
                return "conf/tongweb.xml";
            case "aasv10":
                return "config/domain.xml";
            default:
                return "conf/server.xml";
        }
    }

    private static String serverDir(String installPath, String serverName) {
        String fragment = getDomainDirFragment();
        return PlatformConfigHelper.isNewDeployType() || fragment.isEmpty() ? installPath + "/" + serverName
                : installPath + "/" + fragment + "/" + serverName;
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * 接在 "cd 安装包目录" 之后执行的安装命令（以 ; 开头）：解开已发到该目录的中间件安装包，执行其 install.sh；
     * 服务名插在 |tail 之前作为 install.sh 的参数
     */
    public static String getInstallSh(String ip) {
        return ";unzip -oq " + new File(getMiddlewarePkgPath()).getName() + ";export XC_ARCH=" + (isArm(ip) ? "arm" : "x86")
                + ";sh install.sh|tail -n 100";
    }

    /**
     * 服务堆内存改为 xmx（M），-Xms 与 -Xmx 同值
     */
    public static String getMemUpdateSh(String installPath, Long xmx, String serverName) {
        String file = quote(serverDir(installPath, serverName) + "/" + jvmFile());
        return "test -f " + file + " && sed -i -E 's/-Xmx[0-9]+[mMgG]?/-Xmx" + xmx + "m/g;s/-Xms[0-9]+[mMgG]?/-Xms" + xmx + "m/g' " + file
                + " && grep -q -- '-Xmx" + xmx + "m' " + file + " && echo true || echo false";
    }

    /**
     * 服务 http 端口改为 port（server.xml 的 HTTP/1.1 Connector，tongweb 的 http-listener，aas 的 network-listener）
     */
    public static String getServerUpdatePortSh(String installPath, String serverName, Integer port) {
        String file = quote(serverDir(installPath, serverName) + "/" + portFile());
        return "test -f " + file + " && sed -i -E '/(<Connector[^>]*HTTP\\/1\\.1|<http-listener|<network-listener)/ s/port=\"[0-9]+\"/port=\"" + port
                + "\"/' " + file + " && grep -q 'port=\"" + port + "\"' " + file + " && echo true || echo false";
    }

    /**
     * 设置服务的 jvm 参数 -arg（arg 形如 Dkey=value）：已有同名参数时替换其值，没有时加入
     */
    public static String getServerUpdateJvmSh(String installPath, String serverName, String arg) {
        String file = quote(serverDir(installPath, serverName) + "/" + jvmFile());
        String option = "-" + arg;
        String key = option.contains("=") ? option.substring(0, option.indexOf('=') + 1) : option;
        String sedOption = option.replace("#", "\\#").replace("&", "\\&");
        String add;
        if (jvmFile().endsWith(".xml")) {
            add = "sed -i 's#</java-config>#<jvm-options>" + sedOption + "</jvm-options></java-config>#' " + file;
        } else if (jvmFile().endsWith("catalina.sh")) {
            // 放进已有的 JAVA_OPTS="..." 赋值中，没有时在首行后加一行
            add = "{ grep -q '^JAVA_OPTS=\"' " + file + " && sed -i '0,/^JAVA_OPTS=\"/s##JAVA_OPTS=\"" + sedOption + " #' " + file
                    + " || sed -i '1a JAVA_OPTS=\"$JAVA_OPTS " + sedOption + "\"' " + file + "; }";
        } else {
            add = "echo " + quote(option) + " >> " + file;
        }
        return "test -f " + file + " && { if grep -q -- " + quote(key) + " " + file + "; then sed -i 's#" + key.replace(".", "\\.") + "[^ \"<]*#"
                + sedOption + "#g' " + file + "; else " + add + "; fi; } && grep -q -- " + quote(option) + " " + file
                + " && echo true || echo false";
    }

    /**
     * 中间件源目录
     */
    public static String getMiddlewareSourceDir() {
        return InstallConstant.XC_TOOLS_XC + midType();
    }

    /**
     * 中间件安装包
     */
    public static String getMiddlewarePkgPath() {
        return InstallConstant.PACKAGE_PATH + "xcMigration" + File.separator + midType() + ".zip";
    }

    /**
     * 机器为 arm 架构
     */
    public static boolean isArm(String ip) {
        String arch = XcShellUtils.doLinuxShellRemote(ip, "uname -m");
        return arch != null && (arch.contains("aarch64") || arch.contains("arm"));
    }

    /**
     * 由中间件源目录生成安装包：源目录全部内容，加 jdk.properties（usejdk），usejdk 为 jdk17 时再加 jdk17 的 jvm 参数文件。
     * 源目录不存在或打包出错返回 false
     */
    public static boolean prepareInstallPacket() {
        File source = new File(getMiddlewareSourceDir());
        if (!source.isDirectory()) {
            logger.error("中间件源目录不存在:" + source);
            return false;
        }
        File staging = new File(getMiddlewarePkgPath() + "_build");
        try {
            FileUtil.del(staging);
            FileUtil.copyContent(source, staging, true);
            Files.write(new File(staging, "jdk.properties").toPath(),
                    ("usejdk=" + StringUtils.defaultString(PlatformConfigHelper.usejdk) + "\n").getBytes(StandardCharsets.UTF_8));
            File jvm17 = new File(InstallConfigConstant.JDK17_JVM_ARGS);
            if ("jdk17".equals(PlatformConfigHelper.usejdk) && jvm17.isFile()) {
                FileUtil.copy(jvm17, new File(staging, jvm17.getName()), true);
            }
            ZipUtil.zip(staging.getAbsolutePath(), getMiddlewarePkgPath(), false);
            logger.info("中间件安装包已生成:" + getMiddlewarePkgPath());
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("生成中间件安装包失败:" + e);
            return false;
        } finally {
            FileUtil.del(staging);
        }
    }
}
