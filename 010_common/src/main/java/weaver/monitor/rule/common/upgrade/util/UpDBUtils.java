/*
 * Queries the office system's own database (the E10 common database). The connection settings are
 * read from the config centre's weaver.properties, as the database checks beside it do:
 * spring.datasource.url/username/password/driver-class-name, or the commondb.spring.datasource.*
 * keys when the main url is blank. executeQuery reads every row into memory and closes the
 * connection at once; next() and getString() then walk those rows.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedCaseInsensitiveMap;

import cn.hutool.core.util.StrUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class UpDBUtils {

    private static final Logger logger = Logger.getLogger(UpDBUtils.class);

    private static final String CONFIG_DATA_ID = "weaver.properties";

    private final List<Map<String, String>> rows = new ArrayList<>();

    private int cursor = -1;

    /**
     * 公共库的原始数据库类型（spring.datasource.dbType，小写）
     */
    public static String getCommondbOrgindbtype() {
        String dbType = NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, "spring.datasource.dbType");
        if (StrUtil.isBlank(dbType)) {
            dbType = NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, "commondb.spring.datasource.dbType");
        }
        return dbType == null ? null : dbType.trim().toLowerCase();
    }

    /**
     * 在 E10 库上执行查询
     *
     * @param serverId 发起查询的服务，只用于日志
     */
    public void executeQuery(String serverId, String sql) throws Exception {
        rows.clear();
        cursor = -1;
        String primaryUrl = NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, "spring.datasource.url");
        String prefix = StrUtil.isBlank(primaryUrl) ? "commondb.spring.datasource" : "spring.datasource";
        String url = StrUtil.isBlank(primaryUrl) ? NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, prefix + ".url") : primaryUrl;
        if (StrUtil.isBlank(url)) {
            throw new IllegalStateException("未读取到E10数据库连接配置（" + CONFIG_DATA_ID + "）");
        }
        String username = NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, prefix + ".username");
        String password = NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, prefix + ".password");
        String driver = NacosUtil.getSingleConfigByDataIdOrThrow(CONFIG_DATA_ID, prefix + ".driver-class-name");
        if (StrUtil.isNotBlank(driver)) {
            try {
                Class.forName(driver.trim());
            } catch (ClassNotFoundException e) {
                logger.warn("数据库驱动不存在：" + driver);
            }
        }
        try (Connection conn = DriverManager.getConnection(url.trim(), username, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedCaseInsensitiveMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            logger.error("服务" + serverId + "查询E10库失败：" + sql, e);
            throw e;
        }
    }

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        return false;
    }

    public String getString(String column) {
        if (cursor < 0 || cursor >= rows.size()) {
            return null;
        }
        return rows.get(cursor).get(column);
    }
}
