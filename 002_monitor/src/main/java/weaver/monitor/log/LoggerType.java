package weaver.monitor.log;

/**
 * 日志类型，按类型单独建立日志
 */
public enum LoggerType {
    NETTY_LOGGER,
    CONTAINER_OPERATION,
    SERVER_OPERATION
}
