package weaver.monitor.rule.common.ui.services;

import java.util.Locale;

import weaver.monitor.model.BaseException;

/**
 * SQL 控制台拦截：只放行查询类语句(select / show / desc / explain / with)，且只允许单条语句
 */
public class InterceptSqlService {
    private static final InterceptSqlService INSTANCE = new InterceptSqlService();
    private static final String[] ALLOWED = {"select", "show", "desc", "describe", "explain", "with"};

    public static InterceptSqlService getInstance() {
        return INSTANCE;
    }

    /**
     * 不允许执行时抛出 BaseException(500)，控制台收到其提示
     */
    public void intercept(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new BaseException("500", "sql不能为空");
        }
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.contains(";")) {
            throw new BaseException("500", "只允许执行单条sql");
        }
        String first = s.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        for (String allowed : ALLOWED) {
            if (allowed.equals(first)) {
                return;
            }
        }
        throw new BaseException("500", "只允许执行查询语句: " + first);
    }
}
