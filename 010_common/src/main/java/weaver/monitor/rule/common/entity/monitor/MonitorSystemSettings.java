package weaver.monitor.rule.common.entity.monitor;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控端系统设置（monitor_system_settings 表）：设置名与值
 */
@Data
@NoArgsConstructor
@TableName("monitor_system_settings")
public class MonitorSystemSettings {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String setName;
    private String setValue;

    public MonitorSystemSettings(String setName, String setValue) {
        this.setName = setName;
        this.setValue = setValue;
    }
}
