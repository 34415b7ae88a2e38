package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * 服务的数据库版本：应用库中的版本（verEcDb）与运维平台记录的版本（verEmDb）
 */
@Data
public class UpServerVer {
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    /**
     * 是否合并部署的服务：1 是
     */
    private int isMerge;
    private String verEcDb;
    private String verEmDb;
}
