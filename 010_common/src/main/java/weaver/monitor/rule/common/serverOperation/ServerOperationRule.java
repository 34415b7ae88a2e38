package weaver.monitor.rule.common.serverOperation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 服务操作中的静态分析（jstack）状态，按服务 id 记录：正在分析的服务、开始时间、jstack 进程 pid。
 */
public class ServerOperationRule {

    /** 正在静态分析的服务 id */
    public static List<String> serverList = new CopyOnWriteArrayList<>();

    /** 服务 id -> 静态分析开始时间（毫秒） */
    public static Map<String, Long> staticTime = new ConcurrentHashMap<>();

    /** 服务 id -> 启动的 jstack 进程 pid */
    public static Map<String, Long> staticPid = new ConcurrentHashMap<>();
}
