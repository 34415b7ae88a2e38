package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控端版本更新记录（monitor_version_logs 表）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_version_logs")
public class MonitorVersionLogs {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String version;
    private Date updateTime;
}
