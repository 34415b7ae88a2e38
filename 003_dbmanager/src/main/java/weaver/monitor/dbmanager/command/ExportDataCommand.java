package weaver.monitor.dbmanager.command;

import cn.hutool.core.date.DateUtil;

import java.io.File;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.FileUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 导出数据库到备份目录 &lt;备份目录&gt;/export&lt;yyyyMMddHHmmss&gt;
 */
public class ExportDataCommand implements Command {

    @Override
    public void execute() throws Exception {
        Config config = Config.getInstance();
        DatabaseService service = ServiceFactory.createService(config);
        try {
            service.testConnection();
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error(service.getServiceName() + " 连接失败: " + e.getMessage()));
            return;
        }
        File exportPath = new File(config.getEmonitorBackupPath(),
                "export" + DateUtil.now().replace(":", "").replace(" ", "").replace("-", ""));
        if (!exportPath.exists()) {
            exportPath.mkdirs();
        }
        service.exportData(exportPath.getAbsolutePath());
        ConsoleOutput.println(AnsiUtil.success("导出完成: " + exportPath.getAbsolutePath() + "（"
                + FileUtil.listFiles(exportPath.getAbsolutePath(), ".csv").size() + " 个文件）"));
    }

    @Override
    public String getName() {
        return "导出数据";
    }

    @Override
    public String getDescription() {
        return "把数据库的表导出为CSV文件到备份目录";
    }
}
