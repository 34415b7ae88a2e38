package weaver.monitor.dbmanager.util;

import java.util.List;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 执行外部命令，输入输出直接接到当前控制台（用于交互式命令，如数据库控制台）
 */
public class ExternalCommandUtil {

    /**
     * 执行命令并等待结束，返回退出码
     */
    public static int exec(List<String> cmds) {
        try {
            Process process = new ProcessBuilder(cmds).inheritIO().start();
            int code = process.waitFor();
            if (code != 0) {
                ConsoleOutput.println(AnsiUtil.warning("命令退出码: " + code));
            }
            return code;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("执行命令失败: " + e.getMessage()));
            return -1;
        }
    }
}
