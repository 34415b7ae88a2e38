package weaver.monitor.robot.upgrade.toolupgrade.entity;

import lombok.Data;

/**
 * 工具升级时对一个配置项的修改：filePath 为相对升级目录的配置文件（properties 格式），key 为配置项；
 * value 为新值，为空时沿用备份目录中同一文件的原值。
 */
@Data
public class UpgradeEditDetail {

    private String filePath;

    private String key;

    private String value;
}
