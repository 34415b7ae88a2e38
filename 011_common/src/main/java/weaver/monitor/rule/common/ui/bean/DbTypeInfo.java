package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 按数据库类型配置的连接模板（覆盖内置的 url 与驱动）
 */
@Data
public class DbTypeInfo {
    private String url;
    private String driver;
}
