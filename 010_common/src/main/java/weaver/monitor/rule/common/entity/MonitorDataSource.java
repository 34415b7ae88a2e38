package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 告警规则取数时的数据源描述（告警项 getData 的入参）
 */
@Data
public class MonitorDataSource {
    private String id;
    private String name;
    private String type;
}
