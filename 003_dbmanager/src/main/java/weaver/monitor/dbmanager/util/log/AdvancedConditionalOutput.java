package weaver.monitor.dbmanager.util.log;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * 初始化日志输出：控制台只显示工具自己的输出
 * <p>
 * 依赖库（连接池、JdbcTemplate 等）的日志只保留 WARN 以上；ANSI 颜色只在真实终端（TERM 不为 dumb，
 * Windows Terminal）上输出，输出被重定向到文件或管道时去掉颜色码。可用 -Ddbmanager.ansi=true|false 强制指定。
 */
public class AdvancedConditionalOutput {

    private static volatile boolean ansiEnabled = false;

    public static void initialize() {
        if (LoggerFactory.getILoggerFactory() instanceof ch.qos.logback.classic.LoggerContext) {
            ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        }
        String forced = System.getProperty("dbmanager.ansi");
        if (forced != null) {
            ansiEnabled = Boolean.parseBoolean(forced);
            return;
        }
        String term = System.getenv("TERM");
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        ansiEnabled = System.console() != null
                && (windows ? System.getenv("WT_SESSION") != null : term != null && !"dumb".equals(term));
    }

    public static boolean isAnsiEnabled() {
        return ansiEnabled;
    }
}
