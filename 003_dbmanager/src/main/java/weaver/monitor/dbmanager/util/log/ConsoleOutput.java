package weaver.monitor.dbmanager.util.log;

/**
 * 控制台输出：不支持ANSI时去掉颜色码后输出
 */
public class ConsoleOutput {

    private static final String ANSI_PATTERN = "\u001B\\[[0-9;]*m";

    public static void println(String msg) {
        System.out.println(filter(msg));
    }

    public static void printf(String format, Object... args) {
        System.out.print(filter(String.format(format, args)));
        System.out.flush();
    }

    static String filter(String msg) {
        if (msg == null || AdvancedConditionalOutput.isAnsiEnabled()) {
            return msg;
        }
        return msg.replaceAll(ANSI_PATTERN, "");
    }
}
