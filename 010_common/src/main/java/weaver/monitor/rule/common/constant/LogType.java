package weaver.monitor.rule.common.constant;

/**
 * 业务日志类型（LoggerUtil.writeBizLog 的分类）
 */
public enum LogType {
    /** 升级回退与备份恢复 */
    RESTORE
}
