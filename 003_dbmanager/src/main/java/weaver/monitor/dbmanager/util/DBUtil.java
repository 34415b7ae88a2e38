package weaver.monitor.dbmanager.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 数据源与CSV导出/导入
 * <p>
 * CSV：首行为列名；空值写为 \N；二进制列为Base64；布尔值写为 1/0。文件按平台默认字符集读写（与导入时的 FileReader 一致）。
 */
public class DBUtil {

    /**
     * 每个CSV文件的行数
     */
    public static final int EXPORT_CHUNK_SIZE = 10000;

    public static final String NULL_VALUE = "\\N";

    private static final List<DruidDataSource> DATA_SOURCES = new CopyOnWriteArrayList<>();

    private static DataSource dataSource;

    private static JdbcTemplate jdbcTemplate;

    static {
        // 退出前关闭连接：H2 使用 DB_CLOSE_ON_EXIT=FALSE，不关闭时最后写入的数据可能未落盘
        Runtime.getRuntime().addShutdownHook(new Thread(DBUtil::closeConnections, "dbmanager-close-connections"));
    }

    /**
     * 运维平台当前使用的数据源（按 core-datasource.xml 创建），在 closeConnections 之前一直复用
     */
    public static synchronized DataSource getDataSource() {
        if (dataSource == null) {
            Config config = Config.getInstance();
            Map<String, String> settings = config.getDataSourceSettings();
            String url = settings.get("url");
            if (url == null || url.isEmpty()) {
                throw new IllegalStateException("数据源配置不存在或无法解析: " + config.getEmonitorDataSourceXmlPath());
            }
            String driver = settings.get("driverClassName");
            if (driver == null || driver.isEmpty()) {
                driver = url.startsWith("jdbc:h2:") ? "org.h2.Driver" : "com.mysql.cj.jdbc.Driver";
            }
            dataSource = createdDataSource(driver, url, settings.getOrDefault("username", ""),
                    settings.getOrDefault("password", ""), "emonitor");
        }
        return dataSource;
    }

    public static synchronized JdbcTemplate getJdbcTemplate() {
        if (jdbcTemplate == null || jdbcTemplate.getDataSource() != getDataSource()) {
            jdbcTemplate = new JdbcTemplate(getDataSource());
        }
        return jdbcTemplate;
    }

    /**
     * 创建连接池；连接失败时立即报错（不无限等待），数据库恢复后可再次取得连接
     */
    public static DataSource createdDataSource(String driver, String url, String user, String pwd, String name) {
        DruidDataSource ds = new DruidDataSource();
        ds.setName(name);
        ds.setDriverClassName(driver);
        ds.setUrl(url);
        ds.setUsername(user == null ? "" : user);
        ds.setPassword(pwd == null ? "" : pwd);
        ds.setInitialSize(0);
        ds.setMaxActive(4);
        ds.setMaxWait(10000);
        ds.setFailFast(true);
        ds.setTimeBetweenConnectErrorMillis(2000);
        ds.setValidationQuery("SELECT 1");
        ds.setTestWhileIdle(false);
        DATA_SOURCES.add(ds);
        return ds;
    }

    /**
     * 关闭本进程创建的全部连接池（释放H2数据库文件），之后 getDataSource 按当前配置重新创建
     */
    public static synchronized void closeConnections() {
        for (DruidDataSource ds : DATA_SOURCES) {
            try {
                ds.close();
            } catch (Exception e) {
                System.err.println("关闭数据源失败: " + ds.getName() + ", " + e.getMessage());
            }
        }
        DATA_SOURCES.clear();
        dataSource = null;
        jdbcTemplate = null;
    }

    /**
     * 每个表按 EXPORT_CHUNK_SIZE 行一个文件导出为 <表名>_<起始行>_<结束行>.csv；空表导出只有列名的 <表名>_0_0.csv
     */
    public static void exportDataToCsv(String dir, List<String> tables, JdbcTemplate jdbc) throws Exception {
        File outDir = new File(dir);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IllegalStateException("无法创建导出目录: " + dir);
        }
        int index = 0;
        for (String table : tables) {
            Integer total = jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
            int rows = total == null ? 0 : total;
            ProgressBarUtil.showProgress(index, tables.size(), 50, "正在导出 " + table + " (" + rows + " 行)");
            int start = 0;
            String order = orderByAllColumns(jdbc, table);
            do {
                int end = Math.min(start + EXPORT_CHUNK_SIZE, rows);
                File file = new File(outDir, table + "_" + start + "_" + end + ".csv");
                writeCsv(jdbc, "SELECT * FROM " + table + order + " LIMIT " + EXPORT_CHUNK_SIZE + " OFFSET " + start, file);
                start = end;
            } while (start < rows);
            index++;
        }
        ProgressBarUtil.showProgress(tables.size(), tables.size(), 50, "导出完成");
        ConsoleOutput.println("共导出 " + tables.size() + " 个表到 " + outDir.getAbsolutePath());
    }

    private static String orderByAllColumns(JdbcTemplate jdbc, String table) {
        return jdbc.execute((Connection conn) -> {
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                int count = rs.getMetaData().getColumnCount();
                StringBuilder order = new StringBuilder(" ORDER BY ");
                for (int i = 1; i <= count; i++) {
                    order.append(i > 1 ? ", " : "").append(i);
                }
                return order.toString();
            }
        });
    }

    private static void writeCsv(JdbcTemplate jdbc, String sql, File file) throws Exception {
        jdbc.execute((Connection conn) -> {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql);
                    Writer writer = Files.newBufferedWriter(file.toPath(), Charset.defaultCharset())) {
                ResultSetMetaData md = rs.getMetaData();
                int count = md.getColumnCount();
                String[] header = new String[count];
                for (int i = 1; i <= count; i++) {
                    header[i - 1] = md.getColumnLabel(i);
                }
                CSVFormat format = CSVFormat.DEFAULT.builder().setHeader(header).setNullString(NULL_VALUE).build();
                try (CSVPrinter printer = new CSVPrinter(writer, format)) {
                    List<Object> row = new ArrayList<>(count);
                    while (rs.next()) {
                        row.clear();
                        for (int i = 1; i <= count; i++) {
                            row.add(readValue(rs, i, md.getColumnType(i)));
                        }
                        printer.printRecord(row);
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException("写入文件失败: " + file + ", " + e.getMessage(), e);
            }
            return null;
        });
    }

    private static Object readValue(ResultSet rs, int i, int type) throws SQLException {
        if (isBinary(type)) {
            byte[] bytes = rs.getBytes(i);
            return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
        }
        if (type == Types.BOOLEAN || type == Types.BIT) {
            Object value = rs.getObject(i);
            if (value instanceof Boolean) {
                return (Boolean) value ? "1" : "0";
            }
            return value == null ? null : String.valueOf(value);
        }
        return rs.getString(i);
    }

    private static boolean isBinary(int type) {
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
    }

    public static String buildInsertSql(String table, List<String> columns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(columns.get(i));
            values.append('?');
        }
        return sql.append(") VALUES (").append(values).append(')').toString();
    }

    /**
     * 当前MySQL库中是否有该表
     */
    public static boolean isTableExistsMySQL(String table) {
        Integer count = getJdbcTemplate().queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?",
                Integer.class, table);
        return count != null && count > 0;
    }

    /**
     * 数据源的当前schema中是否有该表（表名不区分大小写）
     */
    public static boolean isTableExists(DataSource ds, String table) {
        try (Connection conn = ds.getConnection();
                ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%", null)) {
            while (rs.next()) {
                if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IllegalStateException("查询表失败: " + e.getMessage(), e);
        }
    }

    /**
     * 把CSV记录按目标表的列类型写入批量语句：\N 为空值，二进制列按Base64解码，其余按字符串交给驱动转换
     */
    public static class SimpleBatchPreparedStatementSetter implements BatchPreparedStatementSetter {

        private final List<CSVRecord> records;
        private final int[] types;

        public SimpleBatchPreparedStatementSetter(List<CSVRecord> records, List<String> columns, String table,
                DataSource dataSource) throws SQLException {
            this.records = records;
            Map<String, Integer> columnTypes = new HashMap<>();
            try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columnTypes.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
                }
            }
            this.types = new int[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                Integer type = columnTypes.get(columns.get(i).toLowerCase(Locale.ROOT));
                if (type == null) {
                    throw new SQLException("表 " + table + " 中没有列 " + columns.get(i));
                }
                types[i] = type;
            }
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            CSVRecord record = records.get(i);
            for (int c = 0; c < types.length; c++) {
                String value = record.get(c);
                if (NULL_VALUE.equals(value)) {
                    ps.setNull(c + 1, types[c]);
                } else if (isBinary(types[c])) {
                    ps.setBytes(c + 1, Base64.getDecoder().decode(value));
                } else {
                    ps.setString(c + 1, value);
                }
            }
        }

        @Override
        public int getBatchSize() {
            return records.size();
        }
    }
}
