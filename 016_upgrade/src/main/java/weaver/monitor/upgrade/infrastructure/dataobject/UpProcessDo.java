package weaver.monitor.upgrade.infrastructure.dataobject;

import java.util.List;

import lombok.Data;

/**
 * 升级过程表 up_process 的一行
 */
@Data
public class UpProcessDo {
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private String serverPort;
    /**
     * 服务目录名
     */
    private String projectName;
    private int processStatus;
    private String pgCodes;
    private String createTime;
    /**
     * 升级前服务中的 jar
     */
    private List<String> sourceJars;
    /**
     * 升级后服务中的 jar
     */
    private List<String> targetJars;
}
