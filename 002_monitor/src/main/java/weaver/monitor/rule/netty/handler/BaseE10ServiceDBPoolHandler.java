package weaver.monitor.rule.netty.handler;

/**
 * 包处理器分组基类（按来源插件/数据类别归类），本身不含处理逻辑
 */
public abstract class BaseE10ServiceDBPoolHandler {
}
