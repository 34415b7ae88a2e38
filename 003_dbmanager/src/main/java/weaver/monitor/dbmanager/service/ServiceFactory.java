package weaver.monitor.dbmanager.service;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.DBUtil;

/**
 * 按 core-datasource.xml 中的数据库类型创建数据库服务
 */
public class ServiceFactory {

    public static DatabaseService createService(Config config) {
        if (config.isUseMysql()) {
            return new MySQLService();
        }
        if (config.isUseH2()) {
            return new H2Service(DBUtil.getDataSource());
        }
        throw new IllegalStateException("无法识别数据库类型，请检查数据源配置: " + config.getEmonitorDataSourceXmlPath());
    }
}
