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
 * 临时日志级别设置（logging_level_config 表），time 为到期时间
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("logging_level_config")
public class LoggingLevelConfig {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String serverId;
    private String loggerName;
    private String level;
    private Date time;
}
