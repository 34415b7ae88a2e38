package weaver.monitor.common;

/**
 * 操作类型：取服务器信息时标明用途
 */
public enum ActionType {
    OTHER,
    UPGRADE
}
