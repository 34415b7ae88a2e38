/*
 * Checks database timezone settings in two ways and reports problems as readable strings added to
 * caller-supplied lists. The first way takes the database hosts, from the connection context or
 * the JDBC URL, and looks each IP up in MACHINE_INFO. It detects and normalizes each host's OS
 * timezone, flags DST, and returns one shared host timezone only when every candidate resolved and
 * all agree. The second way runs a PostgreSQL or MySQL-style query that samples the session and
 * global timezone and its offset in seconds. It then checks each scope against a baseline zone or
 * offset. Failures become issue text or log entries; exceptions are not thrown.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 扫描系统问题
 */
public class ScanForSystemIssues {

    /**
     * One timezone reading. Offsets are seconds east of UTC, and null means unknown or outside ±18
     * hours. For PostgreSQL the global fields stay null unless the setting comes from a
     * server-level source.
     */
    private static class DatabaseTimezoneSample {
        String sessionZone;
        String globalZone;
        Long sessionOffsetSeconds;
        Long globalOffsetSeconds;
        Instant sampledAt;
    }

    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            // A null host list becomes an empty list, so resolveDbHostCandidates falls back to
            // parsing the JDBC URL. A non-null list is copied, so later changes to the caller's
            // list are not seen.
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        boolean hasUsableConnection() {
            return this.connection != null;
        }

        /**
         * Fallback order is label, then address, then the fixed text "未知", so messages always get
         * some connection name.
         */
        String displayLabel() {
            if (StrUtil.isNotBlank(this.label)) {
                return this.label;
            }
            if (StrUtil.isNotBlank(this.address)) {
                return this.address;
            }
            return "未知";
        }

        String displayDbHosts() {
            return ScanForSystemIssues.displayDbHosts(this.hosts);
        }
    }

    /**
     * Holds one resolved host. zoneKey is the normalized region and may be blank, in which case
     * offset is what comparisons and messages use.
     */
    private static class DbHostTz {
        String host;
        String zoneKey;
        String offset;
    }

    /**
     * A non-blank errorMsg marks the normalized result as invalid; display prefers the region and
     * never returns null.
     */
    private static class NormalizedTz {
        String region;
        String offset;
        String errorMsg;

        boolean hasError() {
            return StrUtil.isNotBlank(this.errorMsg);
        }

        String display() {
            return StrUtil.isNotBlank(this.region) ? this.region : this.offset == null ? "" : this.offset;
        }
    }

    /**
     * 解析数据库主机 IP，并通过 MACHINE_INFO 中登记的机器探测其时区。
     */
    private static DbHostTz resolveDbHostTimezone(String jdbcUrl, DbConnContext dbConnContext,
                                                  List<String> errorInfos, boolean ignoreMissingHosts) {
        MachineInfoManager manager = MachineInfoManager.getInstance();
        List<String> hosts = resolveDbHostCandidates(jdbcUrl, dbConnContext);
        LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: parsedHosts=" + JSON.toJSONString(hosts));
        // With no candidates the method returns null without adding any issue, so the caller
        // cannot tell this case from a disagreement.
        if (CollUtil.isEmpty(hosts)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 未解析到数据库主机");
            return null;
        }
        List<DbHostTz> resolvedHosts = new ArrayList<>();
        for (String host : hosts) {
            if (StrUtil.isBlank(host)) {
                continue;
            }
            // Hostnames are skipped and never counted as resolved, so any non-IP candidate makes
            // the size check below report incomplete resolution.
            if (!looksLikeIp(host)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: skip non-ip host=" + host);
                continue;
            }

            MachineInfo mi = manager.getMachineInfoByIp(host);
            if (mi == null) {
                // 不是本系统机器/未纳管，直接跳过
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + host + " not found in MACHINE_INFO");
                continue;
            }

            boolean isMaster = manager.isMasterMonitor(mi.getId());
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: resolve ip=" + host
                    + " machineId=" + mi.getId() + " isMaster=" + isMaster);
            // The master-monitor flag is passed along so detection can choose how to reach that
            // machine.
            TimeZoneInfo tz = detectTimeZoneForMachine(isMaster, host);
            if (tz != null && tz.isDetected()) {
                NormalizedTz normalizedTz = normalizeTimeZoneInfo(tz);
                // An invalid normalized timezone adds an issue and leaves the host out of the
                // resolved list, which also makes the resolution incomplete.
                if (normalizedTz.hasError()) {
                    addIssue(errorInfos, "数据库服务器 " + host + " 时区信息非法: "
                            + normalizedTz.errorMsg + "，当前=" + tz.humanReadable());
                    continue;
                }
                // DST being on and DST being unknown are both reported, but the host is still kept
                // for the consistency comparison.
                if (Boolean.TRUE.equals(tz.dstActive)) {
                    addIssue(errorInfos, "数据库服务器 " + host + " 检测到启用夏令时(DST): " + tz.humanReadable());
                } else if (tz.dstActive == null) {
                    addIssue(errorInfos, "数据库服务器 " + host + " 无法确认是否启用夏令时(DST): " + tz.humanReadable());
                }
                DbHostTz hostTz = new DbHostTz();
                hostTz.host = host;
                hostTz.zoneKey = normalizedTz.region;
                hostTz.offset = normalizedTz.offset;
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: tzResolved zoneKey="
                        + (hostTz.zoneKey == null ? "" : hostTz.zoneKey)
                        + " offset=" + (hostTz.offset == null ? "" : hostTz.offset)
                        + " src=" + (tz.source == null ? "" : tz.source));
                resolvedHosts.add(hostTz);
            }
            // 未拿到时区就不纳入一致性比较
        }
        // The return value is chosen before issues are reported. It is non-null only when every
        // candidate resolved and all agree, and is then the first resolved host.
        DbHostTz selected = selectCompleteDbHostTimezone(hosts, resolvedHosts);
        if (resolvedHosts.size() != hosts.size()) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: incomplete resolution, candidates="
                    + JSON.toJSONString(hosts) + ", resolved=" + JSON.toJSONString(resolvedHosts));
            if (!ignoreMissingHosts) {
                addIssue(errorInfos, appendConnLabel("数据库服务器时区未完整解析: 候选主机="
                        + displayDbHosts(hosts) + "，已解析=" + resolvedHosts.size() + "/" + hosts.size(), dbConnContext));
            }
        } else if (!isSameDbHostTimezone(resolvedHosts)) {
            addIssue(errorInfos, appendConnLabel("多个数据库服务器的系统时区不一致: "
                    + formatDbHostTimezones(resolvedHosts), dbConnContext));
        }
        return selected;
    }

    private static List<String> resolveDbHostCandidates(String jdbcUrl, DbConnContext dbConnContext) {
        // LinkedHashSet drops duplicates but keeps first-seen order, so [a, b, a] becomes [a, b].
        // Hosts from the context win outright, and the URL is not consulted.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (dbConnContext != null && CollUtil.isNotEmpty(dbConnContext.hosts)) {
            hosts.addAll(dbConnContext.hosts);
            return new ArrayList<>(hosts);
        }
        for (String host : parseAddressHosts(jdbcUrl)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

    private static boolean isSameDbHostTimezone(List<DbHostTz> resolvedHosts) {
        // Zero or one resolved host counts as consistent by definition.
        if (CollUtil.isEmpty(resolvedHosts) || resolvedHosts.size() == 1) {
            return true;
        }
        // Every pair is compared because the pair test can mix region and offset comparison. Hosts
        // with regions X and Y and a blank-region host with the same offset would each match the
        // blank one, yet differ from each other.
        for (int i = 0; i < resolvedHosts.size(); i++) {
            for (int j = i + 1; j < resolvedHosts.size(); j++) {
                if (!sameDbHostTimezone(resolvedHosts.get(i), resolvedHosts.get(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static DbHostTz selectCompleteDbHostTimezone(List<String> candidateHosts, List<DbHostTz> resolvedHosts) {
        if (CollUtil.isEmpty(candidateHosts) || CollUtil.isEmpty(resolvedHosts)) {
            return null;
        }
        if (candidateHosts.size() != resolvedHosts.size() || !isSameDbHostTimezone(resolvedHosts)) {
            return null;
        }
        return resolvedHosts.get(0);
    }

    private static boolean sameDbHostTimezone(DbHostTz left, DbHostTz right) {
        if (left == null || right == null) {
            return false;
        }
        // The region comparison is used only when both sides have a region. Otherwise offsets are
        // compared with Objects.equals, so two null offsets count as equal.
        if (StrUtil.isNotBlank(left.zoneKey) && StrUtil.isNotBlank(right.zoneKey)) {
            return sameRegionTimezone(left.zoneKey, right.zoneKey);
        }
        return Objects.equals(left.offset, right.offset);
    }

    private static String formatDbHostTimezones(List<DbHostTz> resolvedHosts) {
        if (CollUtil.isEmpty(resolvedHosts)) {
            return "";
        }
        List<String> values = new ArrayList<>();
        for (DbHostTz hostTz : resolvedHosts) {
            // Null entries and entries without a host are left out, and each remaining entry
            // prints as host=zone, falling back to the offset and then "未知".
            if (hostTz == null || StrUtil.isBlank(hostTz.host)) {
                continue;
            }
            String timezone = StrUtil.isNotBlank(hostTz.zoneKey) ? hostTz.zoneKey : hostTz.offset;
            values.add(hostTz.host + "=" + StrUtil.emptyToDefault(timezone, "未知"));
        }
        return CollUtil.join(values, ", ");
    }

    private static String concatBaseline(String baselineZoneKey, String baselineOffset) {
        // The zone key is preferred and the offset is used only when the zone key is blank.
        String baseline = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
        return ", 基线=" + baseline;
    }

    private static List<String> parseJdbcHosts(String url) {
        try {
            // 例：jdbc:mysql://a:3306,b:3306/db?x=y
            String trimmed = url.trim();
            int idx = trimmed.indexOf("://");
            if (idx < 0) {
                return new ArrayList<>();
            }
            String rest = trimmed.substring(idx + 3);
            int slash = rest.indexOf('/');
            int q = rest.indexOf('?');
            // The host section ends at whichever of '/' or '?' comes first, or at the end of the
            // string if neither appears.
            int end = -1;
            if (slash >= 0 && q >= 0) {
                end = Math.min(slash, q);
            } else if (slash >= 0) {
                end = slash;
            } else if (q >= 0) {
                end = q;
            } else {
                end = rest.length();
            }
            String hostPorts = rest.substring(0, end);
            // 去掉 user:pass@ 前缀
            int at = hostPorts.lastIndexOf('@');
            if (at >= 0) {
                hostPorts = hostPorts.substring(at + 1);
            }
            String[] parts = hostPorts.split(",");
            List<String> hosts = new ArrayList<>();
            for (String p : parts) {
                String hp = p.trim();
                if (hp.isEmpty()) {
                    continue;
                }
                // IPv6 例：[2001:db8::1]:3306
                if (hp.startsWith("[")) {
                    int bracket = hp.indexOf(']');
                    // bracket > 1 requires at least one character between the brackets, so "[]" or
                    // an unclosed "[" adds nothing.
                    if (bracket > 1) {
                        hosts.add(hp.substring(1, bracket));
                    }
                } else {
                    int colon = hp.indexOf(':');
                    // colon > 0 means a part that starts with ':' is kept whole rather than cut to
                    // an empty host.
                    hosts.add(colon > 0 ? hp.substring(0, colon) : hp);
                }
            }
            return hosts;
        } catch (Exception ignore) {
            return new ArrayList<>();
        }
    }

    private static boolean looksLikeIp(String host) {
        if (StrUtil.isBlank(host)) {
            return false;
        }
        String h = host.trim();
        // IPv6 含 ':'；IPv4 仅数字和'.'
        if (h.contains(":")) {
            return h.contains(":");
        }
        return h.matches("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$");
    }

    private static void validateDatabaseTimezone(List<String> issues, String baselineZone, String baselineOffset,
                                                 String dbType, String jdbcUrl, DbConnContext context,
                                                 TimezoneDetectionOptions options) {
        // Without a connection the method records that the check did not run and returns; no query
        // is attempted.
        if (context == null || !context.hasUsableConnection()) {
            issues.add(appendConnLabel("数据库时区未检查：没有可用连接", context));
            return;
        }
        // Only the exact strings "pg" and "postgre" select the PostgreSQL query; every other type
        // gets the MySQL-style query.
        boolean postgres = "pg".equals(dbType) || "postgre".equals(dbType);
        // Any failure while reading or validating, such as a SQL error, an empty result or an
        // unparsable epoch, is logged and turned into one generic issue.
        try {
            DatabaseTimezoneSample sample = readDatabaseTimezoneSample(context.connection, postgres);
            validateDatabaseTimezoneSample(issues, baselineZone, baselineOffset, context, sample, postgres,
                    options.checkApplicationConfig());
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库时区采集失败");
            issues.add(appendConnLabel("数据库时区未检查：无法取得实际时区偏移，请检查连接与查询权限", context));
        }
    }

    private static DatabaseTimezoneSample readDatabaseTimezoneSample(Connection connection, boolean postgres)
            throws SQLException {
        DatabaseTimezoneSample sample = new DatabaseTimezoneSample();
        // The PostgreSQL query reads the TimeZone setting and its source from pg_settings. The
        // MySQL query computes the session offset as the difference between NOW() and
        // UTC_TIMESTAMP() in seconds.
        String sql = postgres
                ? "SELECT setting AS session_zone, source AS setting_source, "
                + "EXTRACT(EPOCH FROM statement_timestamp()) AS sampled_epoch, "
                + "EXTRACT(TIMEZONE FROM statement_timestamp()) AS offset_seconds "
                + "FROM pg_settings WHERE name='TimeZone'"
                : "SELECT @@global.time_zone AS global_zone, @@session.time_zone AS session_zone, "
                + "UNIX_TIMESTAMP() AS sampled_epoch, "
                + "TIMESTAMPDIFF(SECOND, UTC_TIMESTAMP(), NOW()) AS offset_seconds";
        try (Statement statement = connection.createStatement()) {
            // Limits each timezone query to 5 seconds so a stalled database does not block the
            // check.
            statement.setQueryTimeout(5);
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                // An empty result is turned into an SQLException so it reaches the caller's
                // generic failure path.
                if (!resultSet.next()) {
                    throw new SQLException("时区查询没有返回结果");
                }
                sample.sessionZone = resultSet.getString("session_zone");
                sample.sessionOffsetSeconds = parseOffsetSeconds(resultSet.getString("offset_seconds"));
                String epoch = resultSet.getString("sampled_epoch");
                // The PostgreSQL epoch can have a fractional part, and BigDecimal.longValue
                // truncates it to whole seconds. A null epoch throws and fails the whole sample.
                sample.sampledAt = Instant.ofEpochSecond(new BigDecimal(epoch).longValue());
                if (postgres) {
                    String source = resultSet.getString("setting_source");
                    // When the setting comes from a server-level source, the session value is the
                    // server default, so it is copied into the global fields. Otherwise they stay
                    // null and the global scope cannot be compared.
                    boolean serverDefault = Arrays.asList(
                            "default", "environment variable", "configuration file", "command line")
                            .contains(source);
                    if (serverDefault) {
                        sample.globalZone = sample.sessionZone;
                        sample.globalOffsetSeconds = sample.sessionOffsetSeconds;
                    }
                } else {
                    sample.globalZone = resultSet.getString("global_zone");
                }
            }
        }
        if (!postgres) {
            // Zones that match ignoring case reuse the session offset and skip a second query. For
            // example, global "SYSTEM" with session "+08:00" triggers the CONVERT_TZ lookup.
            if (StrUtil.equalsIgnoreCase(sample.globalZone, sample.sessionZone)) {
                sample.globalOffsetSeconds = sample.sessionOffsetSeconds;
            } else {
                sample.globalOffsetSeconds = queryMysqlGlobalOffset(connection, sample.globalZone, sample.sampledAt);
            }
        }
        return sample;
    }

    private static Long queryMysqlGlobalOffset(Connection connection, String zone, Instant sampledAt) {
        // The sample instant is rendered as UTC wall time, so a zone with DST gets the offset that
        // was in effect when the sample was taken.
        String utcTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneOffset.UTC)
                .format(sampledAt);
        // The UTC time is converted into the zone, and the difference from the original time is
        // the offset; for zone "+08:00" it is 28800. An unknown zone makes CONVERT_TZ return NULL,
        // and parsing then yields null.
        String sql = "SELECT TIMESTAMPDIFF(SECOND, ?, CONVERT_TZ(?, '+00:00', ?))";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(5);
            statement.setString(1, utcTime);
            statement.setString(2, utcTime);
            statement.setString(3, zone);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? parseOffsetSeconds(resultSet.getString(1)) : null;
            }
        } catch (SQLException e) {
            LoggerUtil.writeErrorLog(e, "数据库全局时区偏移采集失败");
            return null;
        }
    }

    private static Long parseOffsetSeconds(String value) {
        try {
            // longValueExact rejects fractional values such as "3600.5", and null input also
            // fails, so both give null. Values outside ±64800 seconds (±18 hours) are also treated
            // as unknown.
            long seconds = new BigDecimal(value).longValueExact();
            return seconds >= -18 * 3600 && seconds <= 18 * 3600 ? seconds : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void validateDatabaseTimezoneSample(List<String> issues, String baselineZone, String baselineOffset,
                                                       DbConnContext context, DatabaseTimezoneSample sample,
                                                       boolean postgres, boolean checkServerDefault) {
        // A stale or skewed sample time is only logged; the offset check still goes ahead.
        if (!isRemoteTimestampFresh(sample.sampledAt, Instant.now())) {
            LoggerUtil.writeInfoLog(appendConnLabel("TimezoneCheck.DB: 数据库采样时间与控制端偏差过大，继续检查实际时区偏移",
                    context));
        }

        // MySQL always checks the global scope, while PostgreSQL checks it only when
        // checkServerDefault is set.
        boolean checkGlobal = !postgres || checkServerDefault;
        // When both scopes have the same known offset and a case-insensitive equal zone name, they
        // are checked once under a combined label, which avoids duplicate issues.
        boolean sameScopes = checkGlobal
                && sample.sessionOffsetSeconds != null
                && Objects.equals(sample.sessionOffsetSeconds, sample.globalOffsetSeconds)
                && StrUtil.equalsIgnoreCase(sample.sessionZone, sample.globalZone);
        if (sameScopes) {
            validateDatabaseScope(issues, postgres ? "服务器默认及当前连接" : "全局及当前连接",
                    sample.sessionZone, sample.sessionOffsetSeconds, baselineZone, baselineOffset, context);
        } else {
            validateDatabaseScope(issues, "会话", sample.sessionZone, sample.sessionOffsetSeconds,
                    baselineZone, baselineOffset, context);
            if (checkGlobal) {
                validateDatabaseScope(issues, postgres ? "服务器默认" : "全局", sample.globalZone,
                        sample.globalOffsetSeconds, baselineZone, baselineOffset, context);
            }
        }
        // Offsets are compared separately from names. For example, global 0 and session 28800 adds
        // an issue even after the scope checks, and nothing is compared when either offset is
        // unknown.
        if (sample.globalOffsetSeconds != null && sample.sessionOffsetSeconds != null
                && !sample.globalOffsetSeconds.equals(sample.sessionOffsetSeconds)) {
            issues.add(appendConnLabel("数据库全局时区与会话时区实际偏移不一致: 全局="
                            + displayOffsetSeconds(sample.globalOffsetSeconds)
                            + ", 会话=" + displayOffsetSeconds(sample.sessionOffsetSeconds),
                    context));
        }
    }

}
