package weaver.monitor.rule.common.util;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 容器部署文件生成的工作目录
 */
public class DockerUtils {

    private DockerUtils() {
    }

    /** k8s 部署文件生成目录（含 values_change.sh、docker.config、outputs/），以分隔符结尾 */
    public static final String XC_DOCKER = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "package" + File.separator + "xcDocker" + File.separator;
}
