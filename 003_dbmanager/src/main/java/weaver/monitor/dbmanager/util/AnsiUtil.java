package weaver.monitor.dbmanager.util;

/**
 * ANSI颜色文本（是否真正输出颜色由 ConsoleOutput 决定）
 */
public class AnsiUtil {

    private static final String RESET = "\u001B[0m";
    private static final String RED = "\u001B[31m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";
    private static final String BLUE = "\u001B[34m";
    private static final String CYAN = "\u001B[36m";
    private static final String BOLD = "\u001B[1m";

    public static String error(String msg) {
        return RED + "[错误] " + msg + RESET;
    }

    public static String warning(String msg) {
        return YELLOW + "[警告] " + msg + RESET;
    }

    public static String info(String msg) {
        return CYAN + msg + RESET;
    }

    public static String success(String msg) {
        return GREEN + msg + RESET;
    }

    public static String blue(String msg) {
        return BLUE + msg + RESET;
    }

    /**
     * 带边框的标题，width 为边框内的显示宽度（中文按两个字符宽度计算）
     */
    public static String borderedTitle(String title, int width) {
        int titleWidth = displayWidth(title);
        int inner = Math.max(width, titleWidth);
        int left = (inner - titleWidth) / 2;
        int right = inner - titleWidth - left;
        String line = "+" + "-".repeat(inner) + "+";
        return BOLD + BLUE + line + "\n|" + " ".repeat(left) + title + " ".repeat(right) + "|\n" + line + RESET;
    }

    private static int displayWidth(String s) {
        int w = 0;
        for (char c : s.toCharArray()) {
            w += c > 0x2E80 ? 2 : 1;
        }
        return w;
    }
}
