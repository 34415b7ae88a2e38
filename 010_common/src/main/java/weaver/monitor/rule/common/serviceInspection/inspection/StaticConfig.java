package weaver.monitor.rule.common.serviceInspection.inspection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条巡检采集结果：机器 ip、服务、文件（不适用时为 "-"）、巡检项与实际值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StaticConfig {
    private String ip;
    private String server;
    private String file;
    private String item;
    private String value;
}
