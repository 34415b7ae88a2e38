package weaver.monitor.rule.common.ui.util;

import weaver.monitor.rule.common.ui.constant.ImConfigConstant;

/**
 * IM 配置工具
 */
public class ImUtil {

    /**
     * weaver-im 是否使用 E10 的密钥(weaver.im.use.secret=true)；此时 im 的配置目录以 E10 为准
     */
    public static boolean useSecret(String taskId) {
        String value = NacosUtil.getSingleConfigByDataIdOrThrow("weaver-im.properties", ImConfigConstant.WEAVER_IM_USE_SECRET);
        return "true".equalsIgnoreCase(value == null ? null : value.trim());
    }
}
