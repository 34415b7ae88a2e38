package weaver.monitor.rule.common.entity.monitor;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控端系统设置（monitor_system_settings 表）：设置名与值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_system_settings")
public class MonitorSystemSettings {
    private String setName;
    private String setValue;
}
