package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 临时日志级别设置（logging_level_config 表的一行）的入参
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggingConfigVO {
    private Long id;
}
