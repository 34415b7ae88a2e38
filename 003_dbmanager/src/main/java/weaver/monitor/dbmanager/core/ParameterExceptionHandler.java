package weaver.monitor.dbmanager.core;

import picocli.CommandLine;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 命令行参数错误：提示错误、可用操作和用法
 */
public class ParameterExceptionHandler implements CommandLine.IParameterExceptionHandler {

    @Override
    public int handleParseException(CommandLine.ParameterException ex, String[] args) {
        CommandLine cmd = ex.getCommandLine();
        ConsoleOutput.println(AnsiUtil.error("参数错误: " + ex.getMessage()));
        ConsoleOutput.println(AnsiUtil.info("可用操作: restore | export | import | mysqltoh2，不带参数进入交互菜单"));
        cmd.usage(System.out);
        return cmd.getCommandSpec().exitCodeOnInvalidInput();
    }
}
