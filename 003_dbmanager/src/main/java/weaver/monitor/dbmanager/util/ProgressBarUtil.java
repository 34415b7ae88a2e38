package weaver.monitor.dbmanager.util;

/**
 * 控制台进度条
 */
public class ProgressBarUtil {

    /**
     * 显示进度，例如 [=========>          ] 1/2 正在导入a.csv；current 达到 total 时换行
     */
    public static void showProgress(int current, int total, int width, String msg) {
        int shown = Math.max(0, Math.min(current, total));
        int filled = total <= 0 ? width : (int) ((long) shown * width / total);
        StringBuilder bar = new StringBuilder("\r[");
        for (int i = 0; i < width; i++) {
            bar.append(i < filled ? '=' : (i == filled ? '>' : ' '));
        }
        bar.append("] ").append(shown).append('/').append(total).append(' ').append(msg);
        System.out.print(bar);
        if (shown >= total) {
            System.out.println();
        }
        System.out.flush();
    }
}
