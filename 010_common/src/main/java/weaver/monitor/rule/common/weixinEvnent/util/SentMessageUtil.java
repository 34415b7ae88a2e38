package weaver.monitor.rule.common.weixinEvnent.util;

import java.util.Objects;

import weaver.monitor.common.SystemSetting;

/**
 * 告警发送限流：与上一条已发送的消息（标题+类型）不同，或距上次发送已超过间隔（系统设置 sentMessageIntervalMinutes，默认 10 分钟）时才发送
 */
public class SentMessageUtil {

    private static final Object LOCK = new Object();
    private static String lastTitle;
    private static String lastType;
    private static long lastSentTime;

    /**
     * 本条可以发送时返回 true，并记为最近一次发送
     */
    public boolean isSentMenssage(String title, String type) {
        long intervalMs = intervalMinutes() * 60L * 1000L;
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            boolean different = !Objects.equals(lastTitle, title) || !Objects.equals(lastType, type);
            if (different || now - lastSentTime >= intervalMs) {
                lastTitle = title;
                lastType = type;
                lastSentTime = now;
                return true;
            }
            return false;
        }
    }

    private static long intervalMinutes() {
        try {
            return Long.parseLong(SystemSetting.getProperty("sentMessageIntervalMinutes", "10").trim());
        } catch (Exception e) {
            return 10L;
        }
    }
}
