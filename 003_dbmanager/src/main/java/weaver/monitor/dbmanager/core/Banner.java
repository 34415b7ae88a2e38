package weaver.monitor.dbmanager.core;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 启动横幅
 */
public class Banner {

    public static void print() {
        ConsoleOutput.println(AnsiUtil.borderedTitle(" 运维平台数据库备份恢复工具 dbmanager 1.0 ", 50));
        ConsoleOutput.println(AnsiUtil.info("  备份 / 导出 / 导入 / 数据库控制台 / MySQL转H2"));
        ConsoleOutput.println("");
    }
}
