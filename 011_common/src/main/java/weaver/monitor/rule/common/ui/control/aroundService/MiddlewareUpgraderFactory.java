/*
 * Keeps a static registry of middleware upgraders keyed by the type each one reports, filled once
 * at class load with six implementations. getUpgrader throws IllegalArgumentException for an
 * unknown type, and isSupported lets callers test a type first without an exception. The map is
 * only written in the static block.
 */
package weaver.monitor.rule.common.ui.control.aroundService;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.DockerUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.JdkUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.NacosUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.NginxUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.RedisUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.TomcatUpgrader;

/**
 * 中间件升级器工厂类
 */
public class MiddlewareUpgraderFactory {

    /**
     * A plain HashMap is used; it is written only during class initialization, and every later
     * call only reads it.
     */
    private static final Map<String, MiddlewareUpgrader> UPGRADERS = new HashMap<String, MiddlewareUpgrader>();

    static {
        // 注册各种中间件的升级器
        registerUpgrader(new TomcatUpgrader());
        registerUpgrader(new JdkUpgrader());
        registerUpgrader(new NacosUpgrader());
        registerUpgrader(new RedisUpgrader());
        registerUpgrader(new NginxUpgrader());
        registerUpgrader(new DockerUpgrader());
    }

    private static void registerUpgrader(MiddlewareUpgrader upgrader) {
        // The key is whatever getType returns, so two upgraders with the same type would leave
        // only the later one.
        UPGRADERS.put(upgrader.getType(), upgrader);
    }

    /**
     * 根据类型获取对应的升级器
     */
    public static MiddlewareUpgrader getUpgrader(String type) {
        MiddlewareUpgrader upgrader = UPGRADERS.get(type);
        // A null type also ends here, because no upgrader is registered under a null key.
        if (upgrader == null) {
            throw new IllegalArgumentException("未找到对应的升级器: " + type);
        }
        return upgrader;
    }

    /**
     * 检查是否支持指定的中间件类型
     */
    public static boolean isSupported(String type) {
        return UPGRADERS.containsKey(type);
    }
}
