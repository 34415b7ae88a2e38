package weaver.monitor.robot.core.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 插件 id（如 e-monitor-robot-e10）到插件实例的登记表，启动时填入，/robot 按解密后的 pluginId 取用。
 */
public class PluginRegistry {

    private static final PluginRegistry INSTANCE = new PluginRegistry();

    private final Map<String, PluginController> plugins = new ConcurrentHashMap<>();

    private PluginRegistry() {
    }

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String pluginId, PluginController controller) {
        plugins.put(pluginId, controller);
    }

    public PluginController get(String pluginId) {
        return pluginId == null ? null : plugins.get(pluginId);
    }
}
