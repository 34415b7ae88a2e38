package weaver.monitor.config;

import weaver.monitor.common.RuntimeUtil;

/**
 * 运维平台根目录等路径常量
 */
public class AnsibleConfig {
    public static final String E_MONITOR_ROOT_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH;
}
