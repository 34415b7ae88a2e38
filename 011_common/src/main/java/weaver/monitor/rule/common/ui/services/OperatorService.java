package weaver.monitor.rule.common.ui.services;

/**
 * 工具页操作服务（ToolControl 持有实例，当前无对外操作）
 */
public class OperatorService {
}
