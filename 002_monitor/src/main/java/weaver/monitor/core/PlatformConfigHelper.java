package weaver.monitor.core;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * 平台部署形态，取自 &lt;配置目录&gt;/platform.properties：
 * monitor.mid.type（监控所在中间件，默认 tomcat）、monitor.mid.path（中间件目录）、
 * services.mid.type（业务服务中间件：tomcat / tongweb / tongweb8 / aasv10）、xc（1 为信创环境）、
 * deploy.new（1 为新部署方式）、migration.target（迁移目标中间件）、usejdk。
 */
public class PlatformConfigHelper {

    private static final String CONFIG_FILE = "platform.properties";

    public static String monitorMidPath = get("monitor.mid.path", RuntimeUtil.E_MONITOR_ROOT_PATH);

    public static String migrationTarget = get("migration.target", "");

    public static String usejdk = get("usejdk", "");

    public static boolean newDeployType = "1".equals(get("deploy.new", "0"));

    private static String get(String key, String defaultValue) {
        String value = PropUtil.getProperties(RuntimeUtil.getMonitorAppConf() + File.separator + CONFIG_FILE, key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    public static boolean isNewDeployType() {
        return newDeployType;
    }

    public static boolean isTomcat() {
        return midTypeEnum.getMidType().equalsIgnoreCase("tomcat");
    }

    public static boolean isXC() {
        return "1".equals(get("xc", "0"));
    }

    private static String servicesMidType() {
        return get("services.mid.type", "tomcat");
    }

    public static boolean isServicesTomcat() {
        return "tomcat".equalsIgnoreCase(servicesMidType());
    }

    public static boolean isServicesTongWeb() {
        return "tongweb".equalsIgnoreCase(servicesMidType());
    }

    public static boolean isServicesTongWeb8() {
        return "tongweb8".equalsIgnoreCase(servicesMidType());
    }

    public static boolean isServicesAasV10() {
        return "aasv10".equalsIgnoreCase(servicesMidType());
    }

    /**
     * 监控所在中间件类型
     */
    public enum midTypeEnum {
        ;

        public static String getMidType() {
            return get("monitor.mid.type", "tomcat");
        }
    }
}
