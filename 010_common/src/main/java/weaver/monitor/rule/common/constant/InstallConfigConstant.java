package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 安装配置文件
 */
public class InstallConfigConstant {

    private InstallConfigConstant() {
    }

    /** 与 InstallConstant.INSTALL_CONFIG_PATH 为同一文件 */
    public static final String INSTALL_CONFIG_PATH = InstallConstant.INSTALL_CONFIG_PATH;

    /** jdk17 的 jvm 参数文件 */
    public static final String JDK17_JVM_ARGS = RuntimeUtil.getAppConfPath() + File.separator + "jdk17_jvm_args";
}
