package weaver.monitor.dbmanager;

import picocli.CommandLine;

import weaver.monitor.dbmanager.command.ConvertMysqlToH2Command;
import weaver.monitor.dbmanager.command.DBConsoleCommand;
import weaver.monitor.dbmanager.command.ExportDataCommand;
import weaver.monitor.dbmanager.command.ImportCommand;
import weaver.monitor.dbmanager.command.RestoreCommand;
import weaver.monitor.dbmanager.core.Banner;
import weaver.monitor.dbmanager.core.EmonitorInfo;
import weaver.monitor.dbmanager.core.Menu;
import weaver.monitor.dbmanager.core.ParameterExceptionHandler;
import weaver.monitor.dbmanager.core.Security;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.AdvancedConditionalOutput;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 数据库备份恢复工具主应用
 */
@CommandLine.Command(name = "dbmanager",
        version = "Database Manager 1.0",
        mixinStandardHelpOptions = true,
        description = "数据库备份恢复工具")
public class DBManagerApplication implements Runnable {

    @CommandLine.Parameters(index = "0", description = "操作类型")
    private String operation;

    /**
     * With no arguments the menu runs directly and picocli is never involved. With arguments,
     * picocli fills operation from the first positional value and then calls run().
     */
    public static void main(String[] args) {
        // 初始化日志输出
        AdvancedConditionalOutput.initialize();

        if (args.length == 0) {
            // 无参数 - 交互式菜单
            new DBManagerApplication().startInteractiveMode();
        } else {
            // 有参数 - 命令行模式
            System.exit(new CommandLine(new DBManagerApplication())
                    .setParameterExceptionHandler(new ParameterExceptionHandler())
                    .execute(args));
        }
    }

    private void startInteractiveMode() {
        Banner.print();
        // These checks run before any dispatch, in both the menu and the command-line paths.
        EmonitorRuntimeHelper.verifyWorkPath();
        Security.verify();
        EmonitorInfo.printEmonitorInfo();
        // operation is only non-null in command-line mode. The match ignores case, so "MySQLToH2"
        // also works. The database console is only reachable from the menu.
        if (operation != null) {
            try {
                switch (operation.toLowerCase()) {
                    case "restore" -> new RestoreCommand().execute();
                    case "export" -> new ExportDataCommand().execute();
                    case "import" -> new ImportCommand().execute();
                    case "mysqltoh2" -> new ConvertMysqlToH2Command().execute();
                    default -> throw new CommandLine.ParameterException(new CommandLine(this), "未知操作类型: " + operation);
                }
            } catch (CommandLine.ParameterException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions from a command are rethrown unchecked, which ends the run.
                throw new RuntimeException(e);
            }
        } else {
            initializeMenu().show();
        }
    }

    private Menu initializeMenu() {
        Menu menu = new Menu();

        // These numbers are the keys the user types, so keep them unique.
        menu.registerCommand(1, new RestoreCommand());
        menu.registerCommand(2, new ExportDataCommand());
        menu.registerCommand(3, new ImportCommand());
        menu.registerCommand(4, new DBConsoleCommand());
        menu.registerCommand(5, new ConvertMysqlToH2Command());
        return menu;
    }

    @Override
    public void run() {
        startInteractiveMode();
    }
}
