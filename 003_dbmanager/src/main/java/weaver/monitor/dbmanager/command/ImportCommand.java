package weaver.monitor.dbmanager.command;

import java.io.File;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.FileUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 从指定目录的CSV文件导入数据库（对应表先清空，导入后校验行数）
 */
public class ImportCommand implements Command {

    @Override
    public void execute() throws Exception {
        String dir = InputUtil.readLine("请输入CSV数据目录（直接回车取消）: ");
        if (dir == null || dir.isEmpty()) {
            ConsoleOutput.println(AnsiUtil.info("操作已取消"));
            return;
        }
        importDir(new File(dir));
    }

    /**
     * 确认后导入。运维平台运行中时先停止（停止后才访问数据库），导入后关闭连接再启动
     */
    static boolean importDir(File dir) throws Exception {
        int files = FileUtil.listFiles(dir.getAbsolutePath(), ".csv").size();
        if (files == 0) {
            ConsoleOutput.println(AnsiUtil.error("目录不存在或其中没有CSV文件: " + dir.getAbsolutePath()));
            return false;
        }
        boolean running = EmonitorRuntimeHelper.isRunning();
        ConsoleOutput.println(AnsiUtil.info("将从 " + dir.getAbsolutePath() + " 导入 " + files
                + " 个文件，对应表的现有数据会被清空" + (running ? "；运维平台运行中，导入前会停止，导入后重新启动" : "")));
        if (!InputUtil.getBoolInput(AnsiUtil.warning("确认导入？"))) {
            ConsoleOutput.println(AnsiUtil.info("操作已取消"));
            return false;
        }
        if (running) {
            EmonitorRuntimeHelper.stopEmonitor();
        }
        try {
            DatabaseService service = ServiceFactory.createService(Config.getInstance());
            try {
                service.testConnection();
            } catch (Exception e) {
                ConsoleOutput.println(AnsiUtil.error(service.getServiceName() + " 连接失败: " + e.getMessage()));
                return false;
            }
            if (service.isNeedInitDatabase()) {
                ConsoleOutput.println(AnsiUtil.error("数据库中还没有运维平台的表，请先启动一次运维平台完成初始化"));
                return false;
            }
            if (!service.importDataByDir(dir.getAbsolutePath())) {
                return false;
            }
            ConsoleOutput.println(AnsiUtil.success("导入完成: " + dir.getAbsolutePath()));
            return true;
        } finally {
            DBUtil.closeConnections();
            if (running) {
                if (EmonitorRuntimeHelper.startEmonitor()) {
                    ConsoleOutput.println(AnsiUtil.success("运维平台已重新启动"));
                } else {
                    ConsoleOutput.println(AnsiUtil.warning("运维平台启动失败，请手动启动"));
                }
            }
        }
    }

    @Override
    public String getName() {
        return "导入数据";
    }

    @Override
    public String getDescription() {
        return "从指定目录的CSV文件导入数据库";
    }
}
