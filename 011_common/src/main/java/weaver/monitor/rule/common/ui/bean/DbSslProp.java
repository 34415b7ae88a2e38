package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * 数据库 SSL 连接的信任库
 */
@Data
public class DbSslProp {
    private String keyStorPath;
    private String keyStorePassword;
}
