package weaver.monitor.robot.e10.entity;

import lombok.Data;

/**
 * async-profiler 日志分析的入参：日志文件名、事件类型、取前多少条
 */
@Data
public class AsyncIptVO {
    private String fileName;
    private String event;
    private Integer top;
}
