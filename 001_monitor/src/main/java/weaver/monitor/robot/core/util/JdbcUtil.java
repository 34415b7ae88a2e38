package weaver.monitor.robot.core.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JDBC 连接与查询。url 自带用户与密码（如 jdbc:mysql://host:3306/db?user=x&amp;password=y）。
 */
public class JdbcUtil {

    private static final Logger logger = LogManager.getLogger(JdbcUtil.class.getName());

    private JdbcUtil() {
    }

    /**
     * 连接失败时返回 null；retry 为失败后再试的次数。
     */
    public static Connection getConnectionByUrl(int retry, String url) {
        for (int i = 0; i <= retry; i++) {
            try {
                return DriverManager.getConnection(url);
            } catch (SQLException e) {
                logger.error("get connection error, try {}", i + 1, e);
            }
        }
        return null;
    }

    /**
     * 执行查询，失败时返回 null。结果集随连接关闭。
     */
    public static ResultSet excuteQuery(Connection connection, String sql) {
        try {
            return connection.createStatement().executeQuery(sql);
        } catch (SQLException e) {
            logger.error("execute query error", e);
            return null;
        }
    }
}
