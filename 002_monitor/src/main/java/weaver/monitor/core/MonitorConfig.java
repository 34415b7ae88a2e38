package weaver.monitor.core;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * 监控配置：&lt;配置目录&gt;/monitor.properties（ecologyCid、ecologyCompanyName、ecologyRootDirectory 等）
 */
public class MonitorConfig {

    public static String getConfigPath() {
        return RuntimeUtil.getMonitorAppConf() + File.separator + "monitor.properties";
    }

    /**
     * 未配置时返回 null
     */
    public static String getProperty(String key) {
        return PropUtil.getProperties(getConfigPath(), key);
    }
}
