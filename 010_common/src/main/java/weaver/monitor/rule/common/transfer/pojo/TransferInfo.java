package weaver.monitor.rule.common.transfer.pojo;

import lombok.Data;

/**
 * 一个服务的应用包从源机器拉取到运维平台的结果
 */
@Data
public class TransferInfo {
    /** 服务目录名，如 weaver-demo */
    private String name;
    /** 拉回的包相对运维平台根目录的路径 */
    private String serverPathInEmonitor;
    private boolean success;
    /** 源机器 */
    private String ip;
    /** 失败原因 */
    private String reason;
}
