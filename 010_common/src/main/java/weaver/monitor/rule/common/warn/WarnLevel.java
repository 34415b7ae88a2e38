package weaver.monitor.rule.common.warn;

/**
 * 告警级别，levelMark 为 warning_message.level 中保存的值
 */
public enum WarnLevel {
    HIGH("high");

    private final String levelMark;

    WarnLevel(String levelMark) {
        this.levelMark = levelMark;
    }

    public String getLevelMark() {
        return levelMark;
    }
}
