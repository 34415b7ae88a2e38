package weaver.monitor.rule.common.ui.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.bean.DbTypeInfo;
import weaver.monitor.util.PropUtil;

/**
 * 安装数据库配置（dbConfig.properties）中与连接串有关的项
 */
public class DBUtil {

    private DBUtil() {
    }

    /**
     * SQL Server 是否以 Windows 用户（集成认证）登录：sqlserverWinUser=1
     */
    public static boolean isSqlserverByWinUser() {
        return "1".equals(PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "sqlserverWinUser"));
    }

    /**
     * 该数据库类型配置的连接模板：&lt;类型&gt;.url 与 &lt;类型&gt;.driver 都配置时返回，否则 null
     */
    public static DbTypeInfo getDbTypeInfo(String dbType) {
        if (StringUtils.isBlank(dbType)) {
            return null;
        }
        String url = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, dbType + ".url");
        String driver = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, dbType + ".driver");
        if (StringUtils.isAnyBlank(url, driver)) {
            return null;
        }
        DbTypeInfo info = new DbTypeInfo();
        info.setUrl(url);
        info.setDriver(driver);
        return info;
    }
}
