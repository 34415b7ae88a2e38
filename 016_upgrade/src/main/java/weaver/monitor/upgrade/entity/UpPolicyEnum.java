package weaver.monitor.upgrade.entity;

/**
 * 升级策略，key 存于升级任务表的 up_policy 列
 */
public enum UpPolicyEnum {
    UNKNOWN("", "未知策略"),
    ALL("all", "全部服务同时升级"),
    BATCH("batch", "分批升级");

    private final String key;
    private final String name;

    UpPolicyEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * 按 key 查找，找不到时返回 UNKNOWN
     */
    public static UpPolicyEnum keyOf(String key) {
        for (UpPolicyEnum policy : values()) {
            if (policy != UNKNOWN && policy.key.equals(key)) {
                return policy;
            }
        }
        return UNKNOWN;
    }
}
