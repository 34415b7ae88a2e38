package weaver.monitor.common;

/**
 * 规则类型，同时作为 Quartz 的任务分组名
 */
public enum RuleType {
    COMMON,
    CORE;

    public static RuleType toRuleType(String value, RuleType defaultType) {
        if (value == null) {
            return defaultType;
        }
        for (RuleType type : values()) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return defaultType;
    }
}
