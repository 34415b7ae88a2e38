package weaver.monitor.dbmanager.service;

import java.io.File;
import java.sql.Connection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.h2.tools.Shell;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.FileUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.ProgressBarUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * H2数据库服务实现（运维平台内置数据库 &lt;根目录&gt;/db/monitordb）
 */
public class H2Service extends BaseService implements DatabaseService {

    private final Config config = Config.getInstance();

    private final DataSource dataSource;

    public H2Service(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    private JdbcTemplate jdc() {
        return new JdbcTemplate(dataSource);
    }

    @Override
    public boolean exportData(String dataDir) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("导出H2数据到: " + dataDir));
        DBUtil.exportDataToCsv(dataDir, config.getTables(), jdc());
        ConsoleOutput.println(AnsiUtil.info("H2数据导出成功"));
        return true;
    }

    @Override
    public boolean importDataByDir(String dataDir) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("从文件导入H2数据: " + dataDir));
        List<File> filesList = FileUtil.listFiles(dataDir, ".csv");
        if (filesList.isEmpty()) {
            throw new IllegalStateException("目录中没有CSV文件: " + dataDir);
        }
        filesList.sort(Comparator.comparingLong(f -> chunkStartRow(f.getName())));
        Map<String, Integer> tableCsvRowCount = new LinkedHashMap<>();
        Set<String> importedTables = new HashSet<>();
        int total = filesList.size();
        for (int i = 0; i < total; i++) {
            File file = filesList.get(i);
            ProgressBarUtil.showProgress(i, total, 50, "正在导入" + file.getName());
            String tableName = EmonitorBaseDbHelper.extractTableName(file.getName());
            tableCsvRowCount.merge(tableName, csvRowCount(file), Integer::sum);
            // 每个表只在第一个文件导入前清空
            importDataByFile(file.getAbsolutePath(), !importedTables.contains(tableName));
            importedTables.add(tableName);
        }
        ProgressBarUtil.showProgress(total, total, 50, "导入完成");
        int matched = verifyRowCounts(tableCsvRowCount, jdc());
        ConsoleOutput.println(AnsiUtil.info("H2数据导入完成，行数校验一致的表: " + matched + "/" + tableCsvRowCount.size()));
        // 行数不一致即导入失败（mysqltoh2 据此恢复MySQL配置）
        if (matched != tableCsvRowCount.size()) {
            throw new IllegalStateException("导入校验失败: " + (tableCsvRowCount.size() - matched) + " 个表的行数与CSV不一致");
        }
        executeRestoreSql(jdc());
        return true;
    }

    @Override
    public boolean importDataByFile(String dataFile, boolean truncateTbl) throws Exception {
        File dataFileObj = new File(dataFile);
        String tableName = EmonitorBaseDbHelper.extractTableName(dataFileObj.getName());
        if (truncateTbl) {
            try {
                jdc().update("TRUNCATE TABLE " + tableName);
            } catch (Exception e) {
                ConsoleOutput.println(AnsiUtil.error("清空表数据失败: " + e.getMessage()));
                return false;
            }
        }
        insertCsv(dataFileObj, tableName, jdc(), dataSource);
        return true;
    }

    @Override
    public boolean testConnection() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("测试H2数据库连接..."));
        try (Connection conn = dataSource.getConnection()) {
            conn.createStatement().execute("SELECT 1");
        }
        return true;
    }

    /**
     * H2没有独立的客户端程序，在当前控制台打开H2自带的SQL Shell
     */
    @Override
    public boolean openDBConsole() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 输入 'exit' 或 'quit' 退出H2控制台"));
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        try (Connection conn = dataSource.getConnection()) {
            Shell shell = new Shell();
            shell.setIn(InputUtil.lineInput());
            shell.setOut(System.out);
            shell.runTool(conn);
        }
        return true;
    }

    @Override
    public String getServiceName() {
        return "H2 Database";
    }

    @Override
    public boolean isNeedInitDatabase() {
        return !DBUtil.isTableExists(dataSource, "server_machine") && !DBUtil.isTableExists(dataSource, "machine_info");
    }
}
