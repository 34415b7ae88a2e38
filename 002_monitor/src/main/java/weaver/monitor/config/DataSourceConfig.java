package weaver.monitor.config;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.log.Logger;

/**
 * 数据源：按 &lt;根目录&gt;/app/WEB-INF/classes/core-datasource.xml（dbmanager 切换的那份）建立，
 * 没有该文件时用 H2 文件库 &lt;根目录&gt;/db/monitordb（URL 与 dbmanager 相同）。
 * H2 的标识符保持原大小写（DATABASE_TO_UPPER=FALSE），列别名如 redisName 与 MySQL 返回的一致。
 */
@Configuration
public class DataSourceConfig {
    private static final Logger logger = Logger.getLogger(DataSourceConfig.class);

    public static final String H2_URL_SUFFIX = ";AUTO_SERVER=FALSE;MODE=MYSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;"
            + "DB_CLOSE_ON_EXIT=FALSE;AUTO_RECONNECT=TRUE;FILE_LOCK=NO;DEFRAG_ALWAYS=true";

    @Bean(destroyMethod = "close")
    public DataSource dataSource() {
        Config config = Config.getInstance();
        Map<String, String> settings = config.getDataSourceSettings();
        String url = settings.get("url");
        DruidDataSource dataSource = new DruidDataSource();
        if (StringUtils.isBlank(url)) {
            url = defaultH2Url(config.getEmonitorPath());
            dataSource.setDriverClassName("org.h2.Driver");
            dataSource.setUsername("");
            dataSource.setPassword("");
        } else {
            String driver = settings.get("driverClassName");
            if (StringUtils.isBlank(driver)) {
                driver = url.startsWith("jdbc:h2:") ? "org.h2.Driver" : "com.mysql.cj.jdbc.Driver";
            }
            dataSource.setDriverClassName(driver);
            dataSource.setUsername(StringUtils.defaultString(settings.get("username")));
            dataSource.setPassword(StringUtils.defaultString(settings.get("password")));
        }
        dataSource.setUrl(url);
        dataSource.setInitialSize(1);
        dataSource.setMaxActive(20);
        dataSource.setMaxWait(60000);
        dataSource.setValidationQuery("SELECT 1");
        logger.info("监控数据源: {}", url);
        return dataSource;
    }

    /** 默认 H2 文件库 &lt;根目录&gt;/db/monitordb 的 URL（没有 core-datasource.xml 时 dbmanager 也用它） */
    public static String defaultH2Url(String home) {
        return "jdbc:h2:file:" + new File(home, "db" + File.separator + "monitordb").getAbsolutePath().replace("\\", "/") + H2_URL_SUFFIX;
    }
}
