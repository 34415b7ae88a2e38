/*
 * Moves monitoring data between a MySQL database and CSV files, and gives a few admin helpers: a
 * connection test, an interactive console and a check for whether the schema needs initialising.
 * Export writes the configured tables to CSV through DBUtil. Import sorts a directory of CSV
 * chunks, truncates each table before its first chunk and batch-inserts every file. It then
 * compares per-table row counts and runs the restore statements found in the configuration. All
 * database access goes through jdc() and ds(), which prefer the injected DataSource over DBUtil's
 * shared one.
 */
package weaver.monitor.dbmanager.service;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.druid.pool.ha.PropertiesUtils;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.ExternalCommandUtil;
import weaver.monitor.dbmanager.util.FileUtil;
import weaver.monitor.dbmanager.util.ProgressBarUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * MySQL数据库服务实现
 */
public class MySQLService extends BaseService implements DatabaseService {

    private Config config = Config.getInstance();

    /**
     * When null, every query falls back to DBUtil's shared DataSource and JdbcTemplate.
     */
    private final DataSource externalDataSource;

    public MySQLService() {
        this(null);
    }

    public MySQLService(DataSource externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    private JdbcTemplate jdc() {
        // With an injected source a new JdbcTemplate is built on each call, so callers must not
        // rely on template-level state between calls.
        return externalDataSource != null ? new JdbcTemplate(externalDataSource) : DBUtil.getJdbcTemplate();
    }

    private DataSource ds() {
        return externalDataSource != null ? externalDataSource : DBUtil.getDataSource();
    }

    /* ---------------------------导出部分--------------------------- */

    @Override
    public boolean exportData(String dataDir) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("导出MySQL数据到: " + dataDir));
        DBUtil.exportDataToCsv(dataDir, config.getTables(), jdc());
        ConsoleOutput.println(AnsiUtil.info("MySQL数据导出成功"));
        return true;
    }

    /* ---------------------------导入部分--------------------------- */

    @Override
    public boolean importDataByDir(String dataDir) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("从文件导入MySQL数据: " + dataDir));

        // Sorting puts chunks of one table in row order, e.g. t_1_10000.csv before
        // t_10001_20000.csv. Names without the _start_end.csv suffix get key 0 and come first.
        List<File> filesList = FileUtil.listFiles(dataDir, ".csv");
        // 按文件名中的 startRow 排序
        filesList.sort(Comparator.comparingLong(f -> extractStartRow(f.getName())));
        int i = 0;
        int total = filesList.size();
        // With no CSV files, get(0) throws IndexOutOfBoundsException before anything is imported.
        ProgressBarUtil.showProgress(i, total, 50, "正在导入" + filesList.get((i)).getName());
        // 记录每个表的CSV总行数
        Map<String, Integer> tableCsvRowCount = new HashMap<>();
        // Holds tables already seen, so only a table's first chunk truncates it and later chunks
        // append.
        Set<String> importedTables = new HashSet<>();
        for (File file : filesList) {
            String tableName = EmonitorBaseDbHelper.extractTableName(file.getName());
            // 统计CSV文件实际数据行数（排除表头）
            int csvRowCount = countCsvDataRows(file);
            // Counts add up per table, e.g. chunks of 10000 and 500 rows expect 10500 rows in the
            // database.
            tableCsvRowCount.merge(tableName, csvRowCount, Integer::sum);
            // A false result stops the whole import at once, skipping the row-count check and the
            // restore statements.
            if (!importDataByFile(file.getAbsolutePath(), !importedTables.contains(tableName))) {
                return false;
            }
            // The bar advances after each file. With 3 files it shows 0/3 at start, 1/3 after
            // the first, 2/3 after the second, and 3/3 "done" after the last.
            ProgressBarUtil.showProgress((i + 1), total, 50,
                    (i + 1) < total ? "正在导入" + filesList.get(i + 1).getName() : "导入完成");
            importedTables.add(tableName);
            i++;
        }
        // 导入后校验
        for (Map.Entry<String, Integer> entry : tableCsvRowCount.entrySet()) {
            String tableName = entry.getKey();
            int csvRows = entry.getValue();
            try {
                // The table name comes from the file name and is concatenated into the SQL. A
                // mismatch or a failed query is only printed and never changes the return value.
                int dbRows = jdc().queryForObject("SELECT COUNT(*) FROM " + tableName, Integer.class);
                if (dbRows != csvRows) {
                    System.err.println(String.format("[导入校验异常] 表 %s 行数不一致: CSV行数=%d, 数据库行数=%d, 差异=%d",
                            tableName, csvRows, dbRows, csvRows - dbRows));
                }
            } catch (Exception e) {
                System.err.println("[导入校验异常] 表 " + tableName + " 行数查询失败: " + e.getMessage());
            }
        }
        ConsoleOutput.println(AnsiUtil.info("MySQL数据导入成功"));

        // 处理sql还原
        Properties properties = Config.getInstance().getProperties();
        // Runs every property whose key starts with "restoreSql.". Properties key order is
        // unspecified, so these statements must not depend on each other's order.
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            if (keyStr.startsWith("restoreSql.")) {
                String restoreSql = properties.getProperty(keyStr);
                jdc().execute(restoreSql);
            }
        }
        return true;
    }

    @Override
    public boolean importDataByFile(String dataFile, boolean truncateTbl) throws Exception {
        File dataFileObj = new File(dataFile);
        String tableName = EmonitorBaseDbHelper.extractTableName(dataFileObj.getName());

        // If the truncate fails the method returns false instead of throwing, which
        // importDataByDir treats as a stop signal.
        if (truncateTbl) {
            try {
                jdc().update("TRUNCATE TABLE " + tableName);
            } catch (Exception e) {
                ConsoleOutput.println(AnsiUtil.error("清空表数据失败: " + e.getMessage()));
                e.printStackTrace();
                return false;
            }
        }

        // With 25000 records the loop makes three batches: 1-10000, 10001-20000 and 20001-25000.
        final int BATCH_SIZE = 10000;
        int totalProcessed = 0;

        try (FileReader reader = new FileReader(dataFile);
                CSVParser csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {

            // Loads the entire file into memory before inserting, so memory use grows with file
            // size.
            List<CSVRecord> allRecords = csvParser.getRecords();
            List<String> columns = csvParser.getHeaderNames();
            String insertSql = DBUtil.buildInsertSql(tableName, columns);

            for (int i = 0; i < allRecords.size(); i += BATCH_SIZE) {

                int endIndex = Math.min(i + BATCH_SIZE, allRecords.size());

                List<CSVRecord> batchRecords = allRecords.subList(i, endIndex);

                System.out.printf("处理批次 %s %d-%d/%d%n",
                        tableName, i + 1, endIndex, allRecords.size());

                try {
                    // SimpleBatchPreparedStatementSetter binds each record's values in header
                    // order to the columns of insertSql.
                    jdc().batchUpdate(
                            insertSql,
                            new DBUtil.SimpleBatchPreparedStatementSetter(
                                    batchRecords,
                                    columns,
                                    tableName,
                                    ds()));

                    totalProcessed += batchRecords.size();
                    System.out.println("批次处理完成，本批次: " + batchRecords.size() + " 条");

                    // Pauses 200 ms after each batch, including the last one.
                    Thread.sleep(200);

                } catch (Exception e) {
                    System.err.println("批次处理失败: " + e.getMessage());
                    // Rethrows so the failure reaches importDataByDir's caller; batches already
                    // sent are not rolled back here.
                    throw e;
                }
            }

            System.out.printf("表：%s 总处理记录数: %d%n", tableName, totalProcessed);
        }

        return true;
    }

    // 辅助方法：提取startRow
    private static long extractStartRow(String fileName) {
        // Captures the first number before .csv, e.g. "orders_20001_30000.csv" gives 20001.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("_(\\d+)_(\\d+)\\.csv$");
        java.util.regex.Matcher m = p.matcher(fileName);
        if (m.find()) {
            return Long.parseLong(m.group(1));
        }
        return 0;
    }

    // 辅助方法：统计CSV文件实际数据行数（排除表头）
    private static int countCsvDataRows(File csvFile) {
        // Parses with the same header-first format as the import, so both count the same records.
        try (java.io.FileReader reader = new java.io.FileReader(csvFile);
                org.apache.commons.csv.CSVParser parser = org.apache.commons.csv.CSVFormat.DEFAULT
                        .withFirstRecordAsHeader().parse(reader)) {
            return parser.getRecords().size();
        } catch (Exception e) {
            System.err.println("[导入校验异常] 统计CSV行数失败: " + csvFile.getName() + ", " + e.getMessage());
            // Returning 0 on error makes the later check report a mismatch for any rows that were
            // actually imported.
            return 0;
        }
    }

    @Override
    public boolean testConnection() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("测试MySQL数据库连接..."));

        // A failed connection or query throws rather than returning false; the connection is
        // closed either way.
        try (Connection conn = ds().getConnection();) {
            conn.createStatement().execute("SELECT 1");
        }

        return true;
    }

    @Override
    public boolean openDBConsole() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 输入 'exit' 或 'quit' 退出MySQL"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 使用 Ctrl+D 退出MySQL"));
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));

        // The console works only for docker deployments, by exec-ing the mysql client inside the
        // container named "mysql" on port 3308.
        if (isDockerDeploy()) {
            List<String> cmds = CollectionUtil.newArrayList("/bin/sh", "-c",
                    "docker exec -it mysql /opt/mysql/mysql/base/bin/mysql -uroot -pYOUR_PASSWORD -h127.0.0.1 -P3308 weaverops");
            ExternalCommandUtil.exec(cmds);
        } else {
            ConsoleOutput.println("非docker部署mysql，暂不支持");
        }

        return true;
    }

    @Override
    public String getServiceName() {
        return "MySQL Database";
    }

    @Override
    public boolean isNeedInitDatabase() {
        // Initialisation is needed only when both server_machine and machine_info are absent.
        boolean isIpTableExist = DBUtil.isTableExistsMySQL("server_machine");
        return !isIpTableExist && !DBUtil.isTableExistsMySQL("machine_info");
    }

    private boolean isDockerDeploy() {
        try {
            // Reads <emonitorPath>/app/config/deploy.properties.
            String deployPath = Paths.get(config.getEmonitorPath(), "app", "config", "deploy.properties").normalize()
                    .toString();
            System.out.println("deployPath:" + deployPath);
            Properties deployProp = PropertiesUtils.loadProperties(deployPath);
            String deployType = deployProp.getProperty("deploy.type");
            // deploy.type is compared ignoring case; a missing key (null) counts as not docker.
            if (!StringUtils.equalsIgnoreCase(deployType, "docker")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to build the path or load the file also counts as not docker.
            return false;
        }
        return true;
    }
}
