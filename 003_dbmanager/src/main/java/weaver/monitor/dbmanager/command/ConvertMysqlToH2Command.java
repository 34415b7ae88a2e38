package weaver.monitor.dbmanager.command;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.config.DataSourceConfig;
import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.H2Service;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.ResourceUtils;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 一键MySQL转H2数据库
 */
public class ConvertMysqlToH2Command implements Command {

    /**
     * The service type is fixed from the config when this object is built, not on each execute.
     */
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    // 连接失败后通过重试恢复了MySQL连接
    private boolean mysqlRecovered;

    /**
     * H2连接URL后缀
     *
     * <p>关键参数说明：</p>
     * <ul>
     *   <li>AUTO_SERVER=FALSE - 禁用自动服务器模式（普通文件模式，非TCP模式）</li>
     *   <li>DATABASE_TO_UPPER=FALSE - 标识符保持原大小写（列别名与MySQL返回的一致）</li>
     *   <li>CASE_INSENSITIVE_IDENTIFIERS=TRUE - 标识符大小写不敏感</li>
     *   <li>DB_CLOSE_ON_EXIT=FALSE - 退出时不自动关闭数据库</li>
     *   <li>AUTO_RECONNECT=TRUE - 断开时自动重连</li>
     *   <li>FILE_LOCK=NO - 禁用文件锁</li>
     *   <li>DEFRAG_ALWAYS=true - 关闭数据库时整理碎片</li>
     * </ul>
     */
    private static final String H2_URL_SUFFIX = DataSourceConfig.H2_URL_SUFFIX;

    @Override
    public void execute() throws Exception {
        // 前置检查：必须当前使用MySQL
        if (!config.isUseMysql()) {
            ConsoleOutput.println(AnsiUtil.error(
                "当前数据库类型不是MySQL（当前为" + (config.isUseH2() ? "H2" : "未知") + "），无需进行转换操作！"));
            return;
        }

        ConsoleOutput.println(AnsiUtil.borderedTitle(" 一键MySQL转H2数据库工具 ", 40));
        ConsoleOutput.println(AnsiUtil.info("操作步骤："));
        ConsoleOutput.println("  [1/5] 停止运维平台服务");
        ConsoleOutput.println("  [2/5] 导出MySQL数据（或选择已有备份）");
        ConsoleOutput.println("  [3/5] 切换数据源配置为H2");
        ConsoleOutput.println("  [4/5] 初始化H2数据库");
        ConsoleOutput.println("  [5/5] 导入数据并启动服务");
        ConsoleOutput.println("");

        if (!InputUtil.getBoolInput(AnsiUtil.warning("确认开始执行？"))) {
            ConsoleOutput.println(AnsiUtil.info("操作已取消"));
            return;
        }

        // ===== 步骤1: 停止服务 =====
        ConsoleOutput.println(AnsiUtil.blue("\n[1/5] 停止运维平台服务..."));
        if (EmonitorRuntimeHelper.isRunning()) {
            EmonitorRuntimeHelper.stopEmonitor();
            ConsoleOutput.println(AnsiUtil.success("运维平台服务已停止"));
        } else {
            ConsoleOutput.println(AnsiUtil.info("运维平台服务未运行"));
        }

        // ===== 步骤2: 确定数据源并导出 =====
        ConsoleOutput.println(AnsiUtil.blue("\n[2/5] 获取数据源..."));
        File exportPath = null;        // 导出目录（用于步骤5导入）
        boolean skipExport = false;

        boolean mysqlConnected = false;
        try {
            mysqlConnected = service.testConnection();
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("MySQL连接失败: " + e.getMessage()));
        }

        if (!mysqlConnected) {
            // MySQL不可用，提供选择
            File backupDir = handleMysqlConnectionFailure();
            // Null with no recovery means the user cancelled. Null after a recovered retry means
            // the fresh-export path, because exportPath stays null.
            if (backupDir == null && !mysqlRecovered) {
                return;
            }
            exportPath = backupDir;
            skipExport = backupDir != null;
        }
        // Reached when MySQL is connected or was recovered by retry. The directory name is the
        // current time as yyyyMMddHHmmss, so each run gets its own folder.
        if (exportPath == null) {
            // MySQL可用，导出到单独的转换备份目录（使用时间戳）
            exportPath = new File(config.getEmonitorBackupPath(),
                "exportForH2_" + DateUtil.now().replace(":", "")
                    .replace(" ", "").replace("-", ""));

            if (!exportPath.exists()) {
                exportPath.mkdirs();
            }

            service.exportData(exportPath.getAbsolutePath());
        }

        ConsoleOutput.println(AnsiUtil.success("[2/5] 数据源就绪: " + exportPath.getAbsolutePath()));

        // 关闭MySQL连接
        DBUtil.closeConnections();

        // ===== 步骤3: 切换数据源配置 =====
        ConsoleOutput.println(AnsiUtil.blue("\n[3/5] 切换数据源配置..."));

        String dataSourceXmlPath = config.getEmonitorDataSourceXmlPath();
        Path xmlPath = Paths.get(dataSourceXmlPath);
        Path mysqlBakPath = Paths.get(dataSourceXmlPath + ".mysql");
        Path h2TemplatePath = Paths.get(dataSourceXmlPath + ".h2");

        if (!Files.exists(xmlPath)) {
            ConsoleOutput.println(AnsiUtil.error("数据源配置文件不存在: " + dataSourceXmlPath));
            return;
        }

        // 检查H2模板
        if (!Files.exists(h2TemplatePath)) {
            ConsoleOutput.println(AnsiUtil.warning("H2数据源模板不存在，正在生成..."));
            try {
                prepareH2Template(h2TemplatePath);
            } catch (IOException e) {
                ConsoleOutput.println(AnsiUtil.error("无法生成H2数据源模板，请手动准备 core-datasource.xml.h2"));
                return;
            }
        }

        // 备份MySQL配置，激活H2配置
        Files.move(xmlPath, mysqlBakPath, StandardCopyOption.REPLACE_EXISTING);

        Files.copy(h2TemplatePath, xmlPath, StandardCopyOption.REPLACE_EXISTING);

        ConsoleOutput.println(AnsiUtil.success("[3/5] 数据源已切换为H2"));

        // ===== 步骤4: 初始化H2数据库 =====
        ConsoleOutput.println(AnsiUtil.blue("\n[4/5] 初始化H2数据库..."));

        // 备份旧的H2数据库
        String timeSuffix = DateUtil.formatDateTime(DateUtil.date())
                .replace(":", "").replace("-", "").replace(" ", "");

        // The old H2 file is moved aside so the service start below builds a fresh schema. If a
        // later step fails, the moved-aside file is not restored.
        File dbFile = new File(config.getEmonitorDbPath());
        if (dbFile.exists()) {
            String bakPath = config.getEmonitorDbPath() + ".bak" + timeSuffix;
            FileUtil.move(dbFile, new File(bakPath), true);
            ConsoleOutput.println(AnsiUtil.info("已备份旧H2数据库: monitordb.mv.db → monitordb.mv.db.bak" + timeSuffix));
        }

        // 同时备份trace.db文件（H2数据库日志文件）
        String tracePath = config.getEmonitorDbPath().replace(".mv.db", ".trace.db");
        File traceFile = new File(tracePath);
        if (traceFile.exists()) {
            FileUtil.move(traceFile, new File(tracePath + ".bak" + timeSuffix), true);
        }

        // 通过启动运维平台服务，由Spring初始化H2数据库
        ConsoleOutput.println(AnsiUtil.info("正在重启运维平台服务，通过Spring初始化H2数据库..."));

        // 停止现有服务（如果在运行）
        if (EmonitorRuntimeHelper.isRunning()) {
            EmonitorRuntimeHelper.stopEmonitor();
        }

        // 启动服务
        if (!EmonitorRuntimeHelper.startEmonitor()) {
            ConsoleOutput.println(AnsiUtil.error("启动运维平台服务失败！正在恢复MySQL配置..."));
            recoverMysqlConfig(xmlPath, mysqlBakPath);
            return;
        }

        // 等待Spring初始化完成（约10秒）
        ConsoleOutput.println(AnsiUtil.info("等待H2数据库初始化（约10秒）..."));
        // This is a fixed wait, not a readiness check. A slower start leaves the schema incomplete
        // when the service is stopped below.
        ThreadUtil.sleep(10000);

        // 关闭服务
        EmonitorRuntimeHelper.stopEmonitor();
        
        // 执行额外的建表SQL（从配置中读取）
        String h2Url = buildH2Url();
        DataSource h2DataSource = null;
        try {
            // The H2 database is opened with an empty user and password, the same way the import
            // below does.
            h2DataSource = DBUtil.createdDataSource("org.h2.Driver", h2Url, "", "", "h2-init");
            JdbcTemplate h2Jdbc = new JdbcTemplate(h2DataSource);
            executeCreateTableSql(h2Jdbc);
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("H2建表失败: " + e.getMessage()));
            recoverMysqlConfig(xmlPath, mysqlBakPath);
            return;
        }

        ConsoleOutput.println(AnsiUtil.success("[4/5] H2数据库初始化完成"));

        // ===== 步骤5: 导入数据 =====
        ConsoleOutput.println(AnsiUtil.blue("\n[5/5] 导入数据并启动服务..."));

        // Any import failure restores the MySQL XML. Rows already written to H2 stay in the file.
        try {
            // 手动创建H2的DataSource
            String importH2Url = buildH2Url();
            DataSource importDataSource = DBUtil.createdDataSource(
                "org.h2.Driver",
                importH2Url,
                "",
                "",
                "h2-convert"
            );
            // 创建新的Service实例（这里直接使用H2Service）
            H2Service h2Service = new H2Service(importDataSource);
            h2Service.importDataByDir(exportPath.getAbsolutePath());
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("导入数据到H2失败: " + e.getMessage()));
            e.printStackTrace();
            // 恢复MySQL配置
            recoverMysqlConfig(xmlPath, mysqlBakPath);
            DBUtil.closeConnections();
            return;
        }

        // 启动服务前关闭H2导入使用的数据源
        DBUtil.closeConnections();

        // 启动服务
        boolean serviceStarted = EmonitorRuntimeHelper.startEmonitor();

        if (serviceStarted) {
            ConsoleOutput.println(AnsiUtil.success("\n========================================"));
            ConsoleOutput.println(AnsiUtil.success("  MySQL转H2数据库操作全部完成！"));
            ConsoleOutput.println(AnsiUtil.success("  运维平台已启动，请使用 admin/admin 登录"));
            ConsoleOutput.println(AnsiUtil.success("  登录后在右上角可重新设置密码"));
            ConsoleOutput.println(AnsiUtil.success("========================================"));
        } else {
            ConsoleOutput.println(AnsiUtil.warning("数据导入完成，但运维平台启动失败，请手动检查"));
            ConsoleOutput.println(AnsiUtil.warning("如需恢复MySQL，将 core-datasource.xml.mysql 重命名回 core-datasource.xml"));
        }
    }

    /**
     * 构建H2连接URL
     */
    private String buildH2Url() {
        // For example, an emonitor path of C:\app gives
        // "jdbc:h2:file:C:/app/db/monitordb;AUTO_SERVER=...". H2 adds ".mv.db" itself, so this
        // must name the same file as getEmonitorDbPath.
        String dbPath = config.getEmonitorPath().replace("\\", "/") + "/db/monitordb";
        return "jdbc:h2:file:" + dbPath + H2_URL_SUFFIX;
    }

    /**
     * 读取配置中以createTableSql.开头的建表SQL并执行
     */
    private void executeCreateTableSql(JdbcTemplate h2Jdbc) {
        ConsoleOutput.println(AnsiUtil.info("正在执行额外建表SQL..."));

        Properties properties = config.getProperties();
        // Properties iteration order is unspecified, so the statements must not depend on each
        // other. Keys are cast to String.
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            // For example, "createTableSql.t_x" drops and recreates t_x using that property's
            // value as the SQL.
            if (keyStr.startsWith("createTableSql.")) {
                String tableName = keyStr.substring("createTableSql.".length());
                // 先删除已有表
                String dropSql = "DROP TABLE IF EXISTS " + tableName;
                try {
                    // A failed drop is ignored and a failed create only prints a warning, so this
                    // step never aborts the conversion.
                    h2Jdbc.execute(dropSql);
                } catch (Exception e) {
                    // 忽略，可能本来就不存在
                }
                // 执行建表
                String createSql = properties.getProperty(keyStr);
                try {
                    h2Jdbc.execute(createSql);
                } catch (Exception e) {
                    ConsoleOutput.println(AnsiUtil.warning("  建表 " + tableName + " 失败（可能已存在或语法不兼容H2）: " + e.getMessage()));
                }
            }
        }
    }

    /**
     * 准备H2数据源xml文件
     * 从jar包资源中复制H2模板文件到目标路径
     */
    private void prepareH2Template(Path targetPath) throws IOException {
        // The template is only copied when no .h2 file exists. An existing one is reused as is.
        InputStream templateStream = ResourceUtils.getResourceAsStream("core-datasource-h2-template.xml");
        if (templateStream != null) {
            try {
                Files.copy(templateStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                templateStream.close();
            }
            return;
        }

        // 资源不存在时抛出异常让调用者处理
        throw new IOException("H2模板资源文件未找到");
    }

    /**
     * 恢复MySQL数据源配置
     */
    private void recoverMysqlConfig(Path xmlPath, Path mysqlBakPath) {
        try {
            // The H2 XML is deleted first. If the move then fails, no core-datasource.xml remains,
            // hence the manual-rename message.
            Files.deleteIfExists(xmlPath);
            Files.move(mysqlBakPath, xmlPath, StandardCopyOption.REPLACE_EXISTING);
            ConsoleOutput.println(AnsiUtil.info("已恢复MySQL数据源配置"));
        } catch (IOException e) {
            ConsoleOutput.println(AnsiUtil.error("恢复MySQL配置失败！请手动将 core-datasource.xml.mysql 重命名回 core-datasource.xml"));
            ConsoleOutput.println(AnsiUtil.error("当前目录: " + xmlPath.getParent()));
        }
    }

    /**
     * MySQL连接失败处理（可重试）
     */
    private File handleMysqlConnectionFailure() {
        // This loops until the user cancels, a retry succeeds, or a backup folder is chosen. A
        // failed retry shows the menu again.
        while (true) {
            ConsoleOutput.println("");
            ConsoleOutput.println(AnsiUtil.blue("MySQL数据库连接失败，请检查数据库是否正常运行!"));
            ConsoleOutput.println("  [1] 重试连接");
            ConsoleOutput.println("  [2] 使用已有备份数据（数据库损坏场景下使用）");
            ConsoleOutput.println("  [0] 取消操作");

            int choice = InputUtil.getIntInput("请选择: ", 0, 2);

            switch (choice) {
                case 0:
                    ConsoleOutput.println(AnsiUtil.info("操作已取消"));
                    return null;
                case 1:
                    ConsoleOutput.println(AnsiUtil.info("正在重新检查MySQL连接..."));
                    try {
                        if (service.testConnection()) {
                            ConsoleOutput.println(AnsiUtil.success("MySQL连接已恢复"));
                            // This flag tells execute that null means "export now" and not
                            // "cancelled".
                            mysqlRecovered = true;
                            return null; // 返回null表示使用导出方式（此时连接已恢复）
                        }
                    } catch (Exception e) {
                        ConsoleOutput.println(AnsiUtil.error("连接检查异常: " + e.getMessage()));
                    }
                    // 继续循环
                    break;
                case 2:
                    return selectBackupDir();
            }
        }
    }

    /**
     * 选择备份目录
     */
    private static File selectBackupDir() {
        File backupRoot = new File(Config.getInstance().getEmonitorBackupPath());
        if (backupRoot.exists() && backupRoot.isDirectory()) {
            File[] dirs = backupRoot.listFiles(File::isDirectory);
            if (dirs != null && dirs.length != 0) {
                List<File> backupDirs = Arrays.asList(dirs);
                // Newest first by last-modified time, so [1] is the most recent folder.
                backupDirs.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

                ConsoleOutput.println(AnsiUtil.blue("\n可用的备份数据目录（按时间倒序）："));

                for (int i = 0; i < backupDirs.size(); i++) {
                    File dir = backupDirs.get(i);
                    ConsoleOutput.printf("  [%d] %-20s %s%n", (i + 1), dir.getName(),
                        DateUtil.formatDateTime(new Date(dir.lastModified())));
                }

                ConsoleOutput.println("  [0] 取消");

                int choice = InputUtil.getIntInput("请选择要使用的备份目录: ", 0, backupDirs.size());

                if (choice == 0) {
                    ConsoleOutput.println(AnsiUtil.info("已取消"));
                    return null;
                }

                // Displayed numbers start at 1, so choice 1 maps to index 0. The chosen folder is
                // not checked for export data.
                File selectedDir = backupDirs.get(choice - 1);
                ConsoleOutput.println(AnsiUtil.info("已选择: " + selectedDir.getName()));
                return selectedDir;
            } else {
                ConsoleOutput.println(AnsiUtil.error("备份目录下没有可用的备份数据"));
                return null;
            }
        } else {
            ConsoleOutput.println(AnsiUtil.error("备份目录不存在"));
            return null;
        }
    }

    @Override
    public String getName() {
        return "MySQL转H2数据库";
    }

    @Override
    public String getDescription() {
        return "一键将MySQL数据库转换为H2数据库";
    }
}
