package weaver.monitor.dbmanager.core;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.config.DataSourceConfig;
import weaver.monitor.dbmanager.util.DBUtil;

/**
 * 运维平台目录与数据源配置
 * <p>
 * 运维平台根目录与监控服务相同，取自 RuntimeUtil.getMonitorPath()（系统属性 weaver.monitor.home，
 * 其次 weaver.monitor.robot.home，都未设置时为当前工作目录）。目录结构：
 * <pre>
 * &lt;根目录&gt;/start.sh, stop.sh                      运维平台启停脚本（Windows: start.bat, stop.bat）
 * &lt;根目录&gt;/app/WEB-INF/classes/core-datasource.xml  数据源配置（MySQL或H2），mysqltoh2 切换它；没有时为默认H2库
 * &lt;根目录&gt;/app/config/deploy.properties             deploy.type（docker 等）
 * &lt;根目录&gt;/app/config/dbmanager.properties          createTableSql.&lt;表名&gt;、restoreSql.&lt;序号&gt;（可选）
 * &lt;根目录&gt;/db/monitordb.mv.db                       H2 数据库文件
 * &lt;根目录&gt;/backup/db                                导出的备份目录（exportXXX、exportForH2_XXX）
 * </pre>
 */
public class Config {

    public static final String ROOT_PROPERTY = "weaver.monitor.home";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");

    private static volatile Config instance;

    private final String emonitorPath;

    private Properties properties;

    private Config(String emonitorPath) {
        this.emonitorPath = emonitorPath;
    }

    /**
     * 根目录改变（例如系统属性被重新设置）后返回新的实例
     */
    public static Config getInstance() {
        String root = resolveRoot();
        Config config = instance;
        if (config == null || !config.emonitorPath.equals(root)) {
            synchronized (Config.class) {
                if (instance == null || !instance.emonitorPath.equals(root)) {
                    instance = new Config(root);
                }
                config = instance;
            }
        }
        return config;
    }

    private static String resolveRoot() {
        return new File(RuntimeUtil.getMonitorPath()).getAbsoluteFile().toPath().normalize().toString();
    }

    public String getEmonitorPath() {
        return emonitorPath;
    }

    public String getEmonitorBackupPath() {
        return new File(emonitorPath, "backup" + File.separator + "db").getPath();
    }

    public String getEmonitorDataSourceXmlPath() {
        return new File(emonitorPath, String.join(File.separator, "app", "WEB-INF", "classes", "core-datasource.xml")).getPath();
    }

    public String getEmonitorDbPath() {
        return new File(emonitorPath, "db" + File.separator + "monitordb.mv.db").getPath();
    }

    public boolean isUseMysql() {
        String url = getDataSourceSettings().get("url");
        return url != null && (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:"));
    }

    public boolean isUseH2() {
        String url = getDataSourceSettings().get("url");
        return url != null && url.startsWith("jdbc:h2:");
    }

    /**
     * 从 core-datasource.xml 读取数据源的 driverClassName、url、username、password；
     * 其中的 ${weaver.monitor.home} 换成根目录，其它 ${key:默认值} 取系统属性或默认值。文件不存在时为监控服务的默认H2库
     * （DataSourceConfig），无法解析时返回空Map
     */
    public Map<String, String> getDataSourceSettings() {
        Map<String, String> settings = new HashMap<>();
        File xml = new File(getEmonitorDataSourceXmlPath());
        if (!xml.isFile()) {
            settings.put("url", DataSourceConfig.defaultH2Url(emonitorPath));
            settings.put("driverClassName", "org.h2.Driver");
            return settings;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(xml);
            NodeList props = doc.getElementsByTagNameNS("*", "property");
            for (int i = 0; i < props.getLength(); i++) {
                Element prop = (Element) props.item(i);
                String value = prop.hasAttribute("value") ? prop.getAttribute("value") : prop.getTextContent().trim();
                String key = switch (prop.getAttribute("name")) {
                    case "url", "jdbcUrl" -> "url";
                    case "username", "user" -> "username";
                    case "password" -> "password";
                    case "driverClassName", "driverClass" -> "driverClassName";
                    default -> null;
                };
                if (key != null && !settings.containsKey(key)) {
                    settings.put(key, resolvePlaceholders(value));
                }
            }
        } catch (Exception e) {
            System.err.println("读取数据源配置失败: " + xml + ", " + e.getMessage());
        }
        return settings;
    }

    private String resolvePlaceholders(String value) {
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String replacement = ROOT_PROPERTY.equals(key) ? emonitorPath.replace("\\", "/") : System.getProperty(key, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * app/config/dbmanager.properties 的内容（createTableSql.&lt;表名&gt;、restoreSql.&lt;序号&gt;），不存在时为空
     */
    public synchronized Properties getProperties() {
        if (properties == null) {
            Properties p = new Properties();
            File file = new File(emonitorPath, String.join(File.separator, "app", "config", "dbmanager.properties"));
            if (file.isFile()) {
                try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                    p.load(reader);
                } catch (Exception e) {
                    System.err.println("读取配置失败: " + file + ", " + e.getMessage());
                }
            }
            properties = p;
        }
        return properties;
    }

    /**
     * 当前数据库（MySQL 的当前库 / H2 的当前schema）中的全部表
     */
    public List<String> getTables() {
        List<String> tables = new ArrayList<>();
        DataSource ds = DBUtil.getDataSource();
        try (Connection conn = ds.getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            try (ResultSet rs = md.getTables(conn.getCatalog(), conn.getSchema(), "%", null)) {
                while (rs.next()) {
                    String type = rs.getString("TABLE_TYPE");
                    if ("TABLE".equalsIgnoreCase(type) || "BASE TABLE".equalsIgnoreCase(type)) {
                        tables.add(rs.getString("TABLE_NAME"));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("读取数据库表失败: " + e.getMessage(), e);
        }
        tables.sort(String::compareTo);
        return tables;
    }
}
