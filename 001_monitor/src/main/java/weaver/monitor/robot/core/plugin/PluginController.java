package weaver.monitor.robot.core.plugin;

import java.util.Map;

/**
 * 机器人插件入口：/robot 收到的请求（JSON，已通过盐值校验）交给 pluginId 对应插件的 execute，
 * 返回 {status, msg, data}。
 */
public interface PluginController {

    Map<String, Object> execute(Object object);
}
