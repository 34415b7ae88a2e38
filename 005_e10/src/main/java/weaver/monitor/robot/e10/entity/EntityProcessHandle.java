package weaver.monitor.robot.e10.entity;

import lombok.Data;

/**
 * @Description: 进程句柄信息
 */
@Data
public class EntityProcessHandle {
    /**
     * 时间戳
     */
    private long time;
    /**
     * 服务器ID
     */
    private String serverId;
    /**
     * 进程PID
     */
    private String pid;

    /**
     * 进程名称
     */
    private String processName;

    /**
     * 当前句柄数
     */
    private long currentHandles;
    /**
     * 峰值句柄数
     */
    private long maxHandles;
}
