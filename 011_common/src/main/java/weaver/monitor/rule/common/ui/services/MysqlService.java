package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.DBIptVO;
import weaver.monitor.vo.input.MysqlDataIptVO;

/**
 * 数据库监控(db_monitor 表)与 SQL 查询控制台：按数据库类型拼 JDBC 地址，直连目标库执行查询
 */
public class MysqlService {
    private static final Logger logger = Logger.getLogger(MysqlService.class);
    private static final MysqlService INSTANCE = new MysqlService();
    private static final int LOGIN_TIMEOUT_SECONDS = 5;

    /** 各类型的运行状态查询 */
    private static final Map<String, String> STATUS_SQL = new LinkedHashMap<>();

    static {
        STATUS_SQL.put("mysql", "show global status");
        STATUS_SQL.put("oracle", "select name, value from v$sysstat");
        STATUS_SQL.put("sqlserver", "select counter_name, cntr_value from sys.dm_os_performance_counters");
        STATUS_SQL.put("PG", "select * from pg_stat_database where datname = current_database()");
        STATUS_SQL.put("DM", "select name, stat_val from v$sysstat");
        STATUS_SQL.put("ST", "select * from v$sysstat");
    }

    public static MysqlService getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public List<Map<String, Object>> getMysqlMonitor() {
        return listMonitor("mysql");
    }

    public List<Map<String, Object>> getOracleMonitor() {
        return listMonitor("oracle");
    }

    public List<Map<String, Object>> getDBMonitorList(DBIptVO dbIptVO) {
        return listMonitor(dbIptVO.getDbType());
    }

    private List<Map<String, Object>> listMonitor(String dbType) {
        return jdbcTemplate().queryForList(
                "select id, name, db_type as dbType, ip, port, db_name as dbName, username from db_monitor where db_type = ? order by name",
                dbType);
    }

    public int delMysqlMonitor(String id, String name) {
        int rows = jdbcTemplate().update("delete from db_monitor where id = ?", id);
        logger.info("删除数据库监控 " + name + "(" + id + "):" + rows);
        return rows;
    }

    public List<Map<String, Object>> queryMysqlSqlResult(MysqlDataIptVO vo) {
        return query("mysql", vo.getIp(), vo.getPort(), vo.getDbName(), vo.getUsername(), vo.getPassword(), vo.getSql());
    }

    public List<Map<String, Object>> querySqlserverResult(Map<String, Object> params) {
        return query("sqlserver", params);
    }

    public List<Map<String, Object>> queryPGResult(Map<String, Object> params) {
        return query("PG", params);
    }

    public List<Map<String, Object>> queryDMResult(Map<String, Object> params) {
        return query("DM", params);
    }

    public List<Map<String, Object>> querySTResult(Map<String, Object> params) {
        return query("ST", params);
    }

    public List<Map<String, Object>> getMysqlData(Map<String, Object> params) {
        return monitorData("mysql", params);
    }

    public List<Map<String, Object>> getOracleData(Map<String, Object> params) {
        return monitorData("oracle", params);
    }

    public List<Map<String, Object>> getSqlserverData(Map<String, Object> params) {
        return monitorData("sqlserver", params);
    }

    public List<Map<String, Object>> getPGData(Map<String, Object> params) {
        return monitorData("PG", params);
    }

    public List<Map<String, Object>> getDMData(Map<String, Object> params) {
        return monitorData("DM", params);
    }

    public List<Map<String, Object>> getSTData(Map<String, Object> params) {
        return monitorData("ST", params);
    }

    /** 登记为 mysql 的服务 */
    public List<ServerInfo> getMysqlServerList(Map<String, Object> params) {
        List<ServerInfo> result = new ArrayList<>();
        List<ServerInfo> all = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (all == null) {
            return result;
        }
        for (ServerInfo serverInfo : all) {
            if (serverInfo.getServerName() != null && serverInfo.getServerName().toLowerCase().contains("mysql")) {
                result.add(serverInfo);
            }
        }
        return result;
    }

    /** 监控库(id)的运行状态 */
    private List<Map<String, Object>> monitorData(String dbType, Map<String, Object> params) {
        Object id = params == null ? null : params.get("id");
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select ip, port, db_name, username, password from db_monitor where id = ? and db_type = ?",
                id == null ? null : String.valueOf(id), dbType);
        if (rows.isEmpty()) {
            throw new BaseException("500", "数据库监控不存在: " + id);
        }
        Map<String, Object> m = rows.get(0);
        return execute(dbType, str(m.get("ip")), str(m.get("port")), str(m.get("db_name")),
                str(m.get("username")), str(m.get("password")), STATUS_SQL.get(dbType));
    }

    private List<Map<String, Object>> query(String dbType, Map<String, Object> params) {
        return query(dbType, str(params.get("ip")), str(params.get("port")), str(params.get("dbName")),
                str(params.get("username")), str(params.get("password")), str(params.get("sql")));
    }

    private List<Map<String, Object>> query(String dbType, String ip, String port, String dbName,
                                            String username, String password, String sql) {
        InterceptSqlService.getInstance().intercept(sql);
        return execute(dbType, ip, port, dbName, username, password, sql);
    }

    private List<Map<String, Object>> execute(String dbType, String ip, String port, String dbName,
                                              String username, String password, String sql) {
        if (ip == null || ip.isEmpty() || port == null || port.isEmpty()) {
            throw new BaseException("500", "ip和端口不能为空");
        }
        DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
        try (Connection connection = DriverManager.getConnection(jdbcUrl(dbType, ip, port, dbName), username, password);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(meta.getColumnLabel(i), value == null ? null : value instanceof Number ? value : String.valueOf(value));
                }
                result.add(row);
            }
            return result;
        } catch (SQLException e) {
            throw new BaseException("500", "执行sql失败: " + e.getMessage(), e);
        }
    }

    static String jdbcUrl(String dbType, String ip, String port, String dbName) {
        String db = dbName == null ? "" : dbName;
        switch (dbType) {
            case "mysql":
                return "jdbc:mysql://" + ip + ":" + port + "/" + db + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000&socketTimeout=60000";
            case "oracle":
                return "jdbc:oracle:thin:@" + ip + ":" + port + "/" + db;
            case "sqlserver":
                return "jdbc:sqlserver://" + ip + ":" + port + (db.isEmpty() ? "" : ";DatabaseName=" + db);
            case "PG":
                return "jdbc:postgresql://" + ip + ":" + port + "/" + db;
            case "DM":
                return "jdbc:dm://" + ip + ":" + port + (db.isEmpty() ? "" : "/" + db);
            case "ST":
                return "jdbc:oscar://" + ip + ":" + port + "/" + db;
            default:
                throw new BaseException("500", "不支持的数据库类型: " + dbType);
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
