package weaver.monitor.dbmanager.service;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.DBUtil;

/**
 * 数据库服务的公共部分：CSV分批导入、导入后行数校验、restoreSql 还原
 */
public abstract class BaseService {

    protected static final int IMPORT_BATCH_SIZE = 10000;

    private static final Pattern CHUNK_SUFFIX = Pattern.compile("_(\\d+)_(\\d+)\\.csv$");

    /**
     * 文件名中的起始行，例如 t_20000_30000.csv 为 20000，不符合命名规则时为0
     */
    protected static long chunkStartRow(String fileName) {
        Matcher m = CHUNK_SUFFIX.matcher(fileName);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /**
     * CSV数据行数（不含表头），读取失败为0
     */
    protected static int csvRowCount(File csvFile) {
        try (FileReader reader = new FileReader(csvFile);
                CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
            return parser.getRecords().size();
        } catch (Exception e) {
            System.err.println("[导入校验异常] 统计CSV行数失败: " + csvFile.getName() + ", " + e.getMessage());
            return 0;
        }
    }

    /**
     * 按 IMPORT_BATCH_SIZE 行一批插入，每批之后暂停200毫秒；某批失败时抛出异常，已插入的批次保留
     */
    protected static int insertCsv(File dataFile, String tableName, JdbcTemplate jdbc, DataSource ds) throws Exception {
        int totalProcessed = 0;
        try (FileReader reader = new FileReader(dataFile);
                CSVParser csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
            List<CSVRecord> allRecords = csvParser.getRecords();
            List<String> columns = csvParser.getHeaderNames();
            String insertSql = DBUtil.buildInsertSql(tableName, columns);
            for (int i = 0; i < allRecords.size(); i += IMPORT_BATCH_SIZE) {
                int endIndex = Math.min(i + IMPORT_BATCH_SIZE, allRecords.size());
                List<CSVRecord> batchRecords = allRecords.subList(i, endIndex);
                System.out.printf("处理批次 %s %d-%d/%d%n", tableName, i + 1, endIndex, allRecords.size());
                jdbc.batchUpdate(insertSql, new DBUtil.SimpleBatchPreparedStatementSetter(batchRecords, columns, tableName, ds));
                totalProcessed += batchRecords.size();
                System.out.println("批次处理完成，本批次: " + batchRecords.size() + " 条");
                Thread.sleep(200);
            }
        }
        System.out.printf("表：%s 总处理记录数: %d%n", tableName, totalProcessed);
        return totalProcessed;
    }

    /**
     * 比较每个表的CSV总行数与数据库行数，不一致时输出；返回行数一致的表数量
     */
    protected static int verifyRowCounts(Map<String, Integer> tableCsvRowCount, JdbcTemplate jdbc) {
        int matched = 0;
        for (Map.Entry<String, Integer> entry : tableCsvRowCount.entrySet()) {
            String tableName = entry.getKey();
            int csvRows = entry.getValue();
            try {
                Integer dbRows = jdbc.queryForObject("SELECT COUNT(*) FROM " + tableName, Integer.class);
                if (dbRows == null || dbRows != csvRows) {
                    System.err.println(String.format("[导入校验异常] 表 %s 行数不一致: CSV行数=%d, 数据库行数=%d, 差异=%d",
                            tableName, csvRows, dbRows, csvRows - (dbRows == null ? 0 : dbRows)));
                } else {
                    matched++;
                }
            } catch (Exception e) {
                System.err.println("[导入校验异常] 表 " + tableName + " 行数查询失败: " + e.getMessage());
            }
        }
        return matched;
    }

    /**
     * 执行配置中 restoreSql. 开头的还原SQL
     */
    protected static void executeRestoreSql(JdbcTemplate jdbc) {
        Properties properties = Config.getInstance().getProperties();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("restoreSql.")) {
                jdbc.execute(properties.getProperty(key));
            }
        }
    }
}
