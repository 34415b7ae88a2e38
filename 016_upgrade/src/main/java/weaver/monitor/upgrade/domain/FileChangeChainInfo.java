package weaver.monitor.upgrade.domain;

import java.util.List;

import lombok.Data;

/**
 * 一次升级中某个服务的 jar 变更链
 */
@Data
public class FileChangeChainInfo {
    private String createTime;
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    private String pgCode;
    private String pgName;
    private String pgLable;
    /**
     * 升级包中的 jar
     */
    private List<String> jarList;
    /**
     * 升级包要求删除的 jar
     */
    private List<String> delHis;
    /**
     * 升级前服务中的 jar
     */
    private List<String> sourceJars;
    /**
     * 升级后服务中的 jar
     */
    private List<String> targetJars;
}
