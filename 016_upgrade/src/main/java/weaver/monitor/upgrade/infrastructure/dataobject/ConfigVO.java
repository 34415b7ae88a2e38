package weaver.monitor.upgrade.infrastructure.dataobject;

import lombok.Data;

/**
 * 某次成功升级后某个配置项的值
 */
@Data
public class ConfigVO {
    private String taskId;
    private String lable;
    private String updateTime;
    private String dataId;
    private String key;
    private String value;
    /**
     * 升级后配置文件路径，供下载
     */
    private String configPath;
}
