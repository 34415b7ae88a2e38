package weaver.monitor.rule.common.ui.util;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.bean.DbSslProp;
import weaver.monitor.util.PropUtil;

/**
 * 数据库 SSL 连接配置（dbConfig.properties）
 */
public class JdbcUtil {

    private JdbcUtil() {
    }

    /**
     * 是否开启数据库 SSL 连接：dbSSL=1
     */
    public static boolean isOpenDbSSL() {
        return "1".equals(PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "dbSSL"));
    }

    /**
     * 信任库路径与密码：dbSSLKeyStorePath、dbSSLKeyStorePassword
     */
    public static DbSslProp getDbSslProp() {
        DbSslProp prop = new DbSslProp();
        prop.setKeyStorPath(PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "dbSSLKeyStorePath"));
        prop.setKeyStorePassword(PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "dbSSLKeyStorePassword"));
        return prop;
    }
}
