package weaver.monitor.rule.common.util;

import cn.hutool.core.util.StrUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * 部署方式：升级设置 containerType 为 docker 或 k8s 时为容器部署
 */
public class ContainerUtil {

    private ContainerUtil() {
    }

    public static boolean isContainerDeploy() {
        String containerType = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.UPGRADE_SETTING, "containerType"), "no-container");
        return StrUtil.equalsAnyIgnoreCase(containerType, "docker", "k8s");
    }
}
