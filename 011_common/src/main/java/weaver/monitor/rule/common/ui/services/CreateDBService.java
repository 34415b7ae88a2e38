package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.log.Logger;

/**
 * 资源中心创建业务库：在 MySQL 上建库(utf8mb4)。参数 ip, port, username, password, dbName
 */
public class CreateDBService {
    private static final Logger logger = Logger.getLogger(CreateDBService.class);

    public Map<String, Object> rcCreateDB(Map<String, Object> params) {
        Map<String, Object> result = new LinkedHashMap<>();
        String ip = str(params.get("ip"));
        String port = str(params.get("port"));
        String dbName = str(params.get("dbName"));
        if (ip.isEmpty() || port.isEmpty() || dbName.isEmpty()) {
            return fail(result, "ip、端口和库名不能为空");
        }
        // 库名拼进 DDL，只允许字母、数字和下划线
        if (!dbName.matches("[A-Za-z0-9_]{1,64}")) {
            return fail(result, "库名只能包含字母、数字和下划线");
        }
        // ip 和端口拼进连接串，只允许主机名/地址字符和数字端口
        if (!ip.matches("[A-Za-z0-9.\\-:\\[\\]]+") || !port.matches("[0-9]{1,5}")) {
            return fail(result, "ip或端口格式不正确");
        }
        String url = "jdbc:mysql://" + ip + ":" + port + "/?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
        DriverManager.setLoginTimeout(5);
        try (Connection connection = DriverManager.getConnection(url, str(params.get("username")), str(params.get("password")));
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS `" + dbName + "` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
        } catch (Exception e) {
            logger.error("创建数据库失败 " + ip + ":" + port + "/" + dbName, e);
            return fail(result, "创建数据库失败: " + e.getMessage());
        }
        result.put("status", 1);
        result.put("msg", "创建数据库成功");
        return result;
    }

    private static Map<String, Object> fail(Map<String, Object> result, String msg) {
        result.put("status", 0);
        result.put("msg", msg);
        return result;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }
}
