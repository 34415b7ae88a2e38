package weaver.monitor.rule.common.syncData.entity;

/**
 * 数据同步支持的数据库类型（小写名，与 JDBC url 中的写法一致）。
 * equals(String) 按名称（不区分大小写）比较，SqlParseUtil 以此判断分支。
 */
public enum DbType {
    mysql,
    oracle,
    sqlserver,
    dm,
    oscar,
    presto,
    postgresql,
    other;

    public static DbType of(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return valueOf(name.toLowerCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean equals(String other) {
        return this == of(other);
    }
}
