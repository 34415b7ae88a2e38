package weaver.monitor.common;

/**
 * 规则优先级
 */
public enum Priority {
    DEFALUT_LEVEL;

    public static Priority toPriority(String value, Priority defaultPriority) {
        if (value == null) {
            return defaultPriority;
        }
        for (Priority priority : values()) {
            if (priority.name().equalsIgnoreCase(value.trim())) {
                return priority;
            }
        }
        return defaultPriority;
    }
}
