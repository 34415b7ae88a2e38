package weaver.monitor.bean;

import lombok.Data;

/**
 * 监控端（主控）信息
 */
@Data
public class MonitorInfo {
    private String id;
    private String ip;
    private String port;
}
