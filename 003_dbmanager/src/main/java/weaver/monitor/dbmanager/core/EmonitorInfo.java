package weaver.monitor.dbmanager.core;

import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 输出运维平台信息：目录、数据库类型与连接、备份目录、运行状态
 */
public class EmonitorInfo {

    public static void printEmonitorInfo() {
        Config config = Config.getInstance();
        ConsoleOutput.println(AnsiUtil.blue("运维平台信息"));
        ConsoleOutput.println("  运维平台目录: " + config.getEmonitorPath());
        ConsoleOutput.println("  数据库类型  : " + (config.isUseMysql() ? "MySQL" : config.isUseH2() ? "H2" : "未知"));
        ConsoleOutput.println("  数据库连接  : " + config.getDataSourceSettings().getOrDefault("url", "-"));
        ConsoleOutput.println("  数据源配置  : " + config.getEmonitorDataSourceXmlPath());
        ConsoleOutput.println("  备份目录    : " + config.getEmonitorBackupPath());
        List<ProcessHandle> processes = EmonitorRuntimeHelper.findEmonitorProcesses();
        ConsoleOutput.println("  运行状态    : " + (processes.isEmpty() ? "未运行"
                : "运行中 (pid " + processes.stream().map(p -> String.valueOf(p.pid())).collect(Collectors.joining(",")) + ")"));
        ConsoleOutput.println("");
    }
}
