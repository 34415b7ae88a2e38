package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * jar 变更链的展示行：列表字段以文本展示（BeanUtils.copyProperties 跳过类型不同的列表字段）
 */
@Data
public class FileChangeChainInfoVO {
    private String createTime;
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    private String ipPort;
    private String pgCode;
    private String pgName;
    private String pgLable;
    private String jarList;
    private String delHis;
    private String sourceJars;
    private String targetJars;
}
