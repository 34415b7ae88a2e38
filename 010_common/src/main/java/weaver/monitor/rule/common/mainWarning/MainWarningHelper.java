package weaver.monitor.rule.common.mainWarning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 首页强提醒推送的页面与用户延迟状态
 * targetUser：页面 -> 用户；userDelayAll：用户 -> 全部延迟的起始时间；userDelayOne：用户 -> (告警类型 -> 延迟起始时间)
 */
public class MainWarningHelper {
    public static Map<String, String> targetUser = new ConcurrentHashMap<>();
    public static Map<String, Long> userDelayAll = new ConcurrentHashMap<>();
    public static Map<String, Map<String, Long>> userDelayOne = new ConcurrentHashMap<>();
}
