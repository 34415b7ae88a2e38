package weaver.monitor.rule.common.warn.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 告警项取到的一条原始数据：data 为判断值（布尔、数值或文本），detail 为说明
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnRawData {
    private Object data;
    private String detail;
}
