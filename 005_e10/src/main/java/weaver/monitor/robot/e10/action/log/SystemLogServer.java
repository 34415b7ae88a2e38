package weaver.monitor.robot.e10.action.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 日志打包时的按日期统计：日期 -> (日志前缀 -> 当天该前缀的文件个数)。
 * 个数不超过5的整文件打包，超过的跳过，不在表里的按修改时间筛选（见 ZipUtils）。
 */
public class SystemLogServer {
    public static Map<String, Map<String, Integer>> stringMapMap = new ConcurrentHashMap<>();
}
