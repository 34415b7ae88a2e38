/*
 * Prepares a database time zone check and normalises time zone names so that two spellings of one
 * zone compare equal. Datasource settings are read from weaver.properties, the database type is
 * resolved, and one JDBC connection is opened; every problem found becomes an issue message
 * instead of an exception. resolveRuntimeTimezoneDbContext fills a RuntimeTimezoneDbContext with
 * candidate maps, and resolveDbConnections later turns such maps into DbConnContext objects. The
 * context owns the connections it opened, so its close() must run once the checks are done. The
 * appendConnLabel and appendDbHosts helpers add database host and connection details to issue
 * messages.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import com.ibm.icu.util.TimeZone;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {

    /**
     * Holds the result of one runtime lookup. dbType stays "" when the lookup stops early,
     * connectionCandidates use the same map keys that resolveDbConnections reads, and issues holds
     * the messages meant for the user.
     */
    private static class RuntimeTimezoneDbContext {
        String dbType = "";
        final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
        /**
         * Only connections opened by this class go here, so close() never touches connections
         * supplied by a caller.
         */
        final List<Connection> ownedConnections = new ArrayList<>();
        final List<String> issues = new ArrayList<>();

        /**
         * Each close failure is logged and the loop goes on, so one bad connection does not keep
         * the others open. Null entries are skipped.
         */
        void close() {
            for (Connection connection : ownedConnections) {
                if (connection == null) {
                    continue;
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 关闭运行期数据库连接失败");
                }
            }
        }
    }

    /**
     * Each *Key field holds the property name that was actually read, so an issue message names
     * the key the user must set, such as the commondb prefix or the ".driver" fallback.
     */
    private static class RuntimeDbConfig {
        String dbType;
        String url;
        String urlKey;
        String driver;
        String driverKey;
        String username;
        String usernameKey;
        String password;
        String passwordKey;
    }

    /**
     * hosts is copied, or set to an immutable empty list when null, so later changes to the
     * caller's list do not reach this object. A null connection marks a placeholder that only
     * carries address details for messages.
     */
    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Prefers the label, then the address, then the literal "未知", so the result is never
         * blank.
         */
        String displayLabel() {
            if (StrUtil.isNotBlank(label)) {
                return label;
            }
            if (StrUtil.isNotBlank(address)) {
                return address;
            }
            return "未知";
        }

        String displayDbHosts() {
            return ScanForSystemIssues.displayDbHosts(hosts);
        }
    }

    /**
     * Returns a region id only when the name is neither ambiguous nor a bare offset.
     * ":/usr/share/zoneinfo/Asia/Harbin" loses its prefix, maps to "Asia/Shanghai" and is
     * returned. "CST" and "UTC+8" give null, and so does any id that ZoneId.of parses as a
     * ZoneOffset or cannot parse at all.
     */
    private static String normalizeZoneKey(String zoneName) {
        if (StrUtil.isBlank(zoneName)) {
            return null;
        }
        String canonical = canonicalRegionId(zoneName);
        if (StrUtil.isBlank(canonical) || isAmbiguousOrOffsetZoneId(canonical)) {
            return null;
        }
        try {
            if (!(ZoneId.of(canonical) instanceof ZoneOffset)) {
                return canonical;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Two names count as the same when their canonical forms match without regard to case; for
     * example "PRC" and "Asia/Chongqing" both become "Asia/Shanghai". A blank side always gives
     * false.
     */
    private static boolean sameRegionTimezone(String left, String right) {
        if (StrUtil.isBlank(left) || StrUtil.isBlank(right)) {
            return false;
        }
        String canonicalLeft = canonicalRegionId(left);
        String canonicalRight = canonicalRegionId(right);
        return canonicalLeft.equalsIgnoreCase(canonicalRight);
    }

    /**
     * Fixed aliases are handled before the ICU lookup so that legacy names end up on one modern
     * id. "UTC" and "GMT" both become "Etc/UTC". "CST" and the utc±/gmt± forms come back unchanged
     * so that isAmbiguousOrOffsetZoneId can still spot them. When ICU gives a blank result or
     * "Etc/Unknown", the cleaned input is returned, so the result is never null.
     */
    private static String canonicalRegionId(String zoneName) {
        String value = normalizeOsZoneSyntax(zoneName);
        if ("prc".equalsIgnoreCase(value)
                || "asia/chongqing".equalsIgnoreCase(value)
                || "asia/chungking".equalsIgnoreCase(value)
                || "asia/harbin".equalsIgnoreCase(value)) {
            return "Asia/Shanghai";
        }
        if ("asia/calcutta".equalsIgnoreCase(value)) {
            return "Asia/Kolkata";
        }
        if ("hongkong".equalsIgnoreCase(value)) {
            return "Asia/Hong_Kong";
        }
        if ("roc".equalsIgnoreCase(value)) {
            return "Asia/Taipei";
        }
        if ("japan".equalsIgnoreCase(value)) {
            return "Asia/Tokyo";
        }
        if ("us/eastern".equalsIgnoreCase(value)) {
            return "America/New_York";
        }
        if ("utc".equalsIgnoreCase(value) || "gmt".equalsIgnoreCase(value)) {
            return "Etc/UTC";
        }
        if ("cst".equalsIgnoreCase(value)
                || value.toLowerCase(Locale.ROOT).startsWith("utc+")
                || value.toLowerCase(Locale.ROOT).startsWith("utc-")
                || value.toLowerCase(Locale.ROOT).startsWith("gmt+")
                || value.toLowerCase(Locale.ROOT).startsWith("gmt-")) {
            return value;
        }
        String canonical = TimeZone.getCanonicalID(value);
        if (StrUtil.isNotBlank(canonical) && !"Etc/Unknown".equals(canonical)) {
            return canonical;
        }
        return value;
    }

    /**
     * A blank id counts as ambiguous, so callers treat it as unusable.
     */
    private static boolean isAmbiguousOrOffsetZoneId(String zoneId) {
        if (StrUtil.isBlank(zoneId)) {
            return true;
        }
        String lower = zoneId.trim().toLowerCase(Locale.ROOT);
        return "cst".equals(lower)
                || lower.startsWith("utc+")
                || lower.startsWith("utc-")
                || lower.startsWith("gmt+")
                || lower.startsWith("gmt-");
    }

    /**
     * Strips the ":" prefix used in the TZ environment variable and the zoneinfo directory path,
     * so ":/usr/share/zoneinfo/Asia/Tokyo" becomes "Asia/Tokyo". A null input becomes "".
     */
    private static String normalizeOsZoneSyntax(String zoneName) {
        String value = zoneName == null ? "" : zoneName.trim();
        if (value.startsWith(":")) {
            value = value.substring(1).trim();
        }
        if (value.startsWith("/usr/share/zoneinfo/")) {
            value = value.substring("/usr/share/zoneinfo/".length()).trim();
        }
        return value;
    }

    /**
     * Always returns a non-null context. A missing or unreadable configuration gives an empty
     * context with no issue. An unsupported database type is only logged. A missing URL or
     * username, an unknown driver, or a failed driver load or connection adds an issue and stops.
     */
    private static RuntimeTimezoneDbContext resolveRuntimeTimezoneDbContext() {
        RuntimeTimezoneDbContext context = new RuntimeTimezoneDbContext();
        RuntimeDbConfig config = readRuntimeDbConfig();
        if (config == null) {
            return context;
        }

        context.dbType = resolveDbTypeForTimezone(config.dbType, config.url, config.driver);
        if (StrUtil.isBlank(context.dbType)) {
            context.issues.add("无法识别数据库类型，无法检测数据库全局/会话时区");
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 无法识别数据库类型"
                    + "，dbType=" + config.dbType
                    + ", url.present=" + StrUtil.isNotBlank(config.url)
                    + ", driver=" + config.driver);
            return context;
        }
        if (!isSupportedDbTimezoneType(context.dbType)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 数据库类型不支持全局/会话时区检测"
                    + "，dbType=" + context.dbType);
            return context;
        }

        // The URL and username are checked before the driver so that the first missing setting is
        // the one reported.
        if (StrUtil.isBlank(config.url)) {
            context.issues.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法检测数据库全局/会话时区");
            return context;
        }
        if (StrUtil.isBlank(config.username)) {
            context.issues.add("weaver.properties 中缺少 " + config.usernameKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }

        // A configured driver wins. Otherwise a driver is inferred from the resolved type, for
        // example "pg" looked up through DBTypeEnum.
        String driver = StrUtil.isNotBlank(config.driver) ? config.driver.trim() : inferDriverForTimezoneDb(context.dbType);
        if (StrUtil.isBlank(driver)) {
            context.issues.add("weaver.properties 中缺少 " + config.driverKey + " 配置，无法建立数据库连接进行时区检测");
            return context;
        }

        List<String> dbHosts = parseJdbcHosts(config.url);
        try {
            // The driver class is loaded before DriverManager is asked, so a missing driver jar is
            // reported as a driver failure, not as a connection failure.
            Class.forName(driver);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            context.issues.add("数据库驱动加载失败: " + driver + ", " + StrUtil.emptyToDefault(detail, "未知错误"));
            LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 加载数据库驱动失败，driver=" + driver);
            return context;
        }

        try {
            Connection connection = DriverManager.getConnection(
                    config.url,
                    config.username,
                    StrUtil.emptyToDefault(config.password, "")
            );
            // The connection is registered as owned before the candidate map is built, so close()
            // releases it even if later steps fail.
            context.ownedConnections.add(connection);
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("connection", connection);
            candidate.put("address", CollUtil.isEmpty(dbHosts) ? "" : CollUtil.join(dbHosts, ","));
            candidate.put("hosts", dbHosts);
            // The label is the property key, not the URL, so appendConnLabel never shows
            // credentials that may sit in the URL.
            candidate.put("label", config.urlKey);
            context.connectionCandidates.add(candidate);
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 已基于 weaver.properties 建立数据库连接"
                    + "，dbType=" + context.dbType
                    + ", urlKey=" + config.urlKey
                    + ", address=" + formatAddressForLog((String) candidate.get("address")));
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            context.issues.add(appendDbHosts("数据库连接建立失败，无法检测数据库全局/会话时区: "
                    + StrUtil.emptyToDefault(detail, "未知错误"), dbHosts));
            LoggerUtil.writeErrorLog(e, "TimezoneCheck.DB: 建立数据库连接失败，urlKey=" + config.urlKey);
        }
        return context;
    }

    /**
     * Returns null, which skips the check, when any fetch reports the configuration unavailable or
     * when the type key and both URL keys are all missing.
     */
    private static RuntimeDbConfig readRuntimeDbConfig() {
        RuntimeDbConfig config = new RuntimeDbConfig();
        ConfigFetchResult dbTypeRes = fetchConfigValue("weaver.properties", "spring.datasource.dbType");
        ConfigFetchResult primaryUrlRes = fetchConfigValue("weaver.properties", "spring.datasource.url");
        ConfigFetchResult secondaryUrlRes = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");

        if (hasConfigUnavailable(dbTypeRes, primaryUrlRes, secondaryUrlRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        if (dbTypeRes.missing && primaryUrlRes.missing && secondaryUrlRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未读取到 weaver.properties 数据库基础配置，跳过运行期数据库连接预检测");
            return null;
        }

        config.dbType = dbTypeRes.value;
        // The secondary prefix is used only when the primary URL is blank and the secondary URL is
        // set. The username, password and driver keys then follow the same prefix, so the
        // credentials match the chosen URL.
        boolean useSecondary = StrUtil.isBlank(primaryUrlRes.value) && StrUtil.isNotBlank(secondaryUrlRes.value);
        config.url = selectEffectiveJdbcUrl(primaryUrlRes.value, secondaryUrlRes.value);
        String prefix = useSecondary ? "commondb.spring.datasource" : "spring.datasource";
        config.urlKey = prefix + ".url";
        config.usernameKey = prefix + ".username";
        config.passwordKey = prefix + ".password";
        config.driverKey = prefix + ".driver-class-name";
        ConfigFetchResult usernameRes = fetchConfigValue("weaver.properties", config.usernameKey);
        ConfigFetchResult passwordRes = fetchConfigValue("weaver.properties", config.passwordKey);
        ConfigFetchResult driverRes = fetchConfigValue("weaver.properties", config.driverKey);
        // Falls back to ".driver" only when ".driver-class-name" is truly absent. A failed fetch
        // keeps the original key so that the check below can report the failure.
        if (driverRes.missing && !driverRes.fetchFailed()) {
            config.driverKey = prefix + ".driver";
            driverRes = fetchConfigValue("weaver.properties", config.driverKey);
        }
        // The second availability check covers the credential keys, which are read only after the
        // prefix is known.
        if (hasConfigUnavailable(usernameRes, passwordRes, driverRes)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: weaver.properties 数据库连接配置暂不可用，跳过运行期数据库连接预检测");
            return null;
        }
        config.username = usernameRes.value;
        config.password = passwordRes.value;
        config.driver = driverRes.value;
        return config;
    }

    private static String selectEffectiveJdbcUrl(String primaryUrl, String secondaryUrl) {
        return StrUtil.isNotBlank(primaryUrl) ? primaryUrl : secondaryUrl;
    }

    /**
     * A null array or null entries count as available.
     */
    private static boolean hasConfigUnavailable(ConfigFetchResult... results) {
        if (results == null) {
            return false;
        }
        for (ConfigFetchResult result : results) {
            if (result != null && result.configUnavailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The configured type comes first, then the URL scheme, then the driver class name. Because
     * any non-blank configured value is returned, "Oracle" becomes "oracle" and stops inference;
     * isSupportedDbTimezoneType later rejects it.
     */
    private static String resolveDbTypeForTimezone(String dbType, String jdbcUrl, String driver) {
        String normalized = normalizeDbTypeForTimezone(dbType);
        if (StrUtil.isNotBlank(normalized)) {
            return normalized;
        }

        normalized = inferDbTypeFromJdbcUrl(jdbcUrl);
        if (StrUtil.isNotBlank(normalized)) {
            return normalized;
        }

        return inferDbTypeFromDriver(driver);
    }

    /**
     * Only the PostgreSQL and OceanBase spellings are renamed. Any other value comes back trimmed
     * and in lower case.
     */
    private static String normalizeDbTypeForTimezone(String dbType) {
        if (StrUtil.isBlank(dbType)) {
            return "";
        }
        String lower = dbType.trim().toLowerCase();
        if ("postgresql".equals(lower) || "postgres".equals(lower)) {
            return "pg";
        }
        if ("oceanbase".equals(lower)) {
            return "ob";
        }
        return lower;
    }

    private static String inferDbTypeFromJdbcUrl(String jdbcUrl) {
        if (StrUtil.isBlank(jdbcUrl)) {
            return "";
        }
        String lower = jdbcUrl.trim().toLowerCase();
        if (lower.startsWith("jdbc:mysql:")) {
            return "mysql";
        }
        if (lower.startsWith("jdbc:oceanbase:")) {
            return "ob";
        }
        if (lower.startsWith("jdbc:postgresql:")) {
            return "pg";
        }
        return "";
    }

    /**
     * Matches substrings in the class name without regard to case, so "org.postgresql.Driver"
     * gives "pg". Unknown names give "".
     */
    private static String inferDbTypeFromDriver(String driver) {
        if (StrUtil.isBlank(driver)) {
            return "";
        }
        String lower = driver.trim().toLowerCase();
        if (lower.contains("mysql")) {
            return "mysql";
        }
        if (lower.contains("oceanbase")) {
            return "ob";
        }
        if (lower.contains("postgresql")) {
            return "pg";
        }
        return "";
    }

    /**
     * "postgre" is accepted because a configured "postgre" passes through normalisation unchanged.
     */
    private static boolean isSupportedDbTimezoneType(String dbTypeLower) {
        return "mysql".equals(dbTypeLower)
                || "ob".equals(dbTypeLower)
                || "pg".equals(dbTypeLower)
                || "postgre".equals(dbTypeLower);
    }

    /**
     * DBTypeEnum is asked first. "postgre" falls back to the PG driver, and anything else gives
     * "", which the caller reports as a missing driver setting.
     */
    private static String inferDriverForTimezoneDb(String dbTypeLower) {
        DBTypeEnum dbTypeEnum = DBTypeEnum.nameOf(dbTypeLower);
        if (dbTypeEnum != null && StrUtil.isNotBlank(dbTypeEnum.driver())) {
            return dbTypeEnum.driver();
        }
        if ("postgre".equals(dbTypeLower)) {
            return DBTypeEnum.PG.driver();
        }
        return "";
    }

    /**
     * Returns one context for each open connection. If candidates were given but none can be used,
     * it returns a single placeholder with a null connection that carries the last non-blank host
     * display, so callers can still name the database in messages.
     */
    private static List<DbConnContext> resolveDbConnections(List<Map<String, Object>> connectionCandidates) {
        if (CollUtil.isEmpty(connectionCandidates)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未提供数据库连接，安装阶段跳过数据库时区检测");
            return Collections.emptyList();
        }

        List<DbConnContext> contexts = new ArrayList<>();
        boolean candidateProvided = false;
        String lastAddress = null;
        int index = 0;
        for (Map<String, Object> candidate : connectionCandidates) {
            // index counts every entry, nulls included, so "candidate#N" labels match positions in
            // the input list.
            index++;
            candidateProvided = true;
            if (candidate == null) {
                continue;
            }
            Object connObj = candidate.get("connection");
            Object addrObj = candidate.get("address");
            Object labelObj = candidate.get("label");
            Object dbNameObj = candidate.get("dbName");
            Object hostsObj = candidate.get("hosts");
            Connection connection = connObj instanceof Connection ? (Connection) connObj : null;
            String address = addrObj instanceof String ? (String) addrObj : null;
            String label = labelObj instanceof String ? (String) labelObj : null;
            // "dbName" serves as the label only when no label is given; maps built in this class
            // never set it.
            if (StrUtil.isBlank(label) && dbNameObj instanceof String) {
                label = (String) dbNameObj;
            }
            List<String> hosts = resolveCandidateHosts(address, hostsObj);
            String hostDisplay = displayDbHosts(hosts);
            // Keeps the most recent non-blank host display across entries, so the placeholder
            // names the last address that was seen.
            lastAddress = StrUtil.isNotBlank(hostDisplay) ? hostDisplay : lastAddress;
            if (connection == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过无效的数据库连接，address=" + formatAddressForLog(hostDisplay));
                continue;
            }
            try {
                // Closed connections and connections whose state check fails are logged and
                // dropped, never added as contexts.
                if (connection.isClosed()) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 传入的数据库连接已关闭，address=" + formatAddressForLog(hostDisplay));
                } else {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 使用调用方提供的数据库连接，address=" + formatAddressForLog(hostDisplay));
                    contexts.add(new DbConnContext(
                            connection,
                            address,
                            StrUtil.isNotBlank(label) ? label : resolveCandidateLabel(hostDisplay, index),
                            hosts
                    ));
                }
            } catch (SQLException e) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 检测数据库连接状态失败，address=" + formatAddressForLog(hostDisplay) + ", err=" + e.getMessage());
            }
        }
        if (CollUtil.isNotEmpty(contexts)) {
            return contexts;
        }

        if (candidateProvided) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未找到可用数据库连接，安装阶段跳过数据库时区检测");
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 提供的连接列表为空，安装阶段跳过数据库时区检测");
        }
        if (!candidateProvided) {
            return Collections.emptyList();
        }
        // hasUsableConnection() is false for this placeholder, and its hosts come only from
        // lastAddress.
        return Collections.singletonList(new DbConnContext(
                null,
                lastAddress,
                resolveCandidateLabel(lastAddress, index),
                resolveCandidateHosts(lastAddress, null)
        ));
    }

    /**
     * A non-blank address wins; otherwise the position gives, for example, "candidate#2".
     */
    private static String resolveCandidateLabel(String address, int index) {
        if (StrUtil.isNotBlank(address)) {
            return address;
        }
        return "candidate#" + index;
    }

    /**
     * With host display "db1" and label "spring.datasource.url", the result is message plus
     * "（数据库IP: db1）（连接: spring.datasource.url）". The label is left out when it equals the host
     * display or is a JDBC URL, and the message is returned unchanged when nothing is added.
     */
    private static String appendConnLabel(String message, DbConnContext context) {
        if (context == null) {
            return message;
        }
        String label = context.displayLabel();
        String dbHosts = context.displayDbHosts();
        StringBuilder suffix = new StringBuilder();
        if (StrUtil.isNotBlank(dbHosts)) {
            suffix.append("（数据库IP: ").append(dbHosts).append("）");
        }
        if (StrUtil.isNotBlank(label) && !label.equals(dbHosts) && !isJdbcUrl(label)) {
            suffix.append("（连接: ").append(label).append("）");
        }
        if (suffix.length() == 0) {
            return message;
        }
        return message + suffix;
    }

    /**
     * Adds the same host suffix as appendConnLabel when only a host list is at hand. A blank host
     * display leaves the message unchanged.
     */
    private static String appendDbHosts(String message, List<String> hosts) {
        String dbHosts = displayDbHosts(hosts);
        if (StrUtil.isBlank(dbHosts)) {
            return message;
        }
        return message + "（数据库IP: " + dbHosts + "）";
    }
}
