package weaver.monitor.dbmanager.command;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.FileUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 从备份目录中选择一个备份还原到数据库
 */
public class RestoreCommand implements Command {

    @Override
    public void execute() throws Exception {
        Config config = Config.getInstance();
        List<File> backups = new ArrayList<>();
        File[] dirs = new File(config.getEmonitorBackupPath()).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                if (!FileUtil.listFiles(dir.getAbsolutePath(), ".csv").isEmpty()) {
                    backups.add(dir);
                }
            }
        }
        if (backups.isEmpty()) {
            ConsoleOutput.println(AnsiUtil.error("备份目录下没有可用的备份数据: " + config.getEmonitorBackupPath()));
            return;
        }
        backups.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
        ConsoleOutput.println(AnsiUtil.blue("可用的备份（按时间倒序）："));
        for (int i = 0; i < backups.size(); i++) {
            File dir = backups.get(i);
            ConsoleOutput.printf("  [%d] %-24s %s  %d 个文件%n", i + 1, dir.getName(),
                    DateUtil.formatDateTime(new Date(dir.lastModified())),
                    FileUtil.listFiles(dir.getAbsolutePath(), ".csv").size());
        }
        ConsoleOutput.println("  [0] 取消");
        int choice = InputUtil.getIntInput("请选择要还原的备份: ", 0, backups.size());
        if (choice == 0) {
            ConsoleOutput.println(AnsiUtil.info("操作已取消"));
            return;
        }
        ImportCommand.importDir(backups.get(choice - 1));
    }

    @Override
    public String getName() {
        return "还原备份";
    }

    @Override
    public String getDescription() {
        return "选择备份目录中的一个备份还原到数据库";
    }
}
