/*
 * Audits time zone settings by normalizing zone strings into a region id and/or a `±HH:MM` offset.
 * It then compares a database's session or global zone value, and its measured offset, against the
 * server's baseline zone and offset. Every mismatch or unconfirmed check is appended as a labelled
 * message to a caller-supplied issue list rather than thrown. Helpers read the zone parameter from
 * a JDBC URL query string and resolve whole-value `${...}` references through NacosUtil. Small
 * holder classes carry detection samples, baselines, connection contexts, fetch results and
 * options.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {
    /**
     * Runs the checks in a fixed order. Missing input ends the check at once with an "unconfirmed"
     * message. A naming error is recorded but does not stop the offset and region comparisons, so
     * one call can add up to three messages. For example, offset 28800 with systemOffset "+08:00"
     * gives equal 28800-second values and no offset message.
     */
    private static void validateDatabaseScope(List<String> systemIssues, String scopeName,
                                              String dbTimezoneValue, Long dbTimezoneOffsetSeconds,
                                              String systemZoneId, String systemOffset,
                                              DbConnContext ctx) {
        String checkScopeName = "数据库" + scopeName + "时区";
        if (StrUtil.isBlank(dbTimezoneValue) || dbTimezoneOffsetSeconds == null) {
            systemIssues.add(appendConnLabel(checkScopeName + "未确认：无法取得独立的配置值或实际偏移", ctx));
            return;
        }
        // 28800 seconds becomes "+08:00". Passing this measured offset lets
        // normalizeComparableDatabaseTimezone clear errors for names that are unrecognized but not
        // forbidden.
        String actualOffset = displayOffsetSeconds(dbTimezoneOffsetSeconds);
        NormalizedTz normalizedTz = normalizeComparableDatabaseTimezone(dbTimezoneValue, actualOffset);
        if (normalizedTz.hasError()) {
            systemIssues.add(appendConnLabel(checkScopeName + "命名不合规: " + normalizedTz.errorMsg
                    + ", 原始值=" + dbTimezoneValue, ctx));
        }
        Long baseOffsetSeconds = null;
        try {
            // ZoneOffset.of throws on an unparseable baseline such as a blank string. The
            // exception is swallowed, so baseOffsetSeconds stays null and the "baseline
            // unavailable" branch reports it.
            baseOffsetSeconds = (long) ZoneOffset.of(systemOffset).getTotalSeconds();
        } catch (Exception ignored) {
        }
        if (baseOffsetSeconds == null) {
            systemIssues.add(appendConnLabel(checkScopeName + "未确认：服务器基线偏移不可用", ctx));
        } else if (!dbTimezoneOffsetSeconds.equals(baseOffsetSeconds)) {
            systemIssues.add(appendConnLabel(checkScopeName + "与服务器时区偏移不一致: 原始值="
                    + dbTimezoneValue + ", 实际偏移=" + actualOffset + ", 基线偏移=" + systemOffset, ctx));
        }
        // Runs independently of the offset check, so a value can have matching offsets yet still
        // be reported for a different region. It only applies when normalization produced a
        // region.
        if (StrUtil.isNotBlank(normalizedTz.region)
                && StrUtil.isNotBlank(systemZoneId)
                && !sameRegionTimezone(normalizedTz.region, systemZoneId)) {
            systemIssues.add(appendConnLabel(checkScopeName + "地区标识与服务器不一致: 当前="
                + normalizedTz.region + ", 基线=" + systemZoneId
                + "，实际偏移=" + actualOffset, ctx));
        }
    }

    private static String displayOffsetSeconds(long offsetSeconds) {
        // ZoneOffset.ofTotalSeconds throws DateTimeException outside ±18 hours, and nothing here
        // catches it.
        ZoneOffset offset = ZoneOffset.ofTotalSeconds((int) offsetSeconds);
        return formatZoneOffset(offset);
    }

    /**
     * Holds the session and global zone strings with their offsets in seconds and the instant they
     * were sampled.
     */
    private static class DatabaseTimezoneSample {
        String sessionZone;
        String globalZone;
        Long sessionOffsetSeconds;
        Long globalOffsetSeconds;
        Instant sampledAt;
    }

    /**
     * Returns a NormalizedTz holding a region with its current offset, an offset alone, or an
     * errorMsg. Steps run in order: URL-decode, alias mapping, canonicalRegionId, rejection of
     * forbidden forms, region lookup, then the GMT-prefixed, bare-offset, UTC and SYSTEM cases.
     */
    private static NormalizedTz normalizeTzString(String tzRaw) {
        NormalizedTz n = new NormalizedTz();
        if (StrUtil.isBlank(tzRaw)) {
            n.errorMsg = "值为空";
            return n;
        }
        String v = tzRaw.trim();
        // If decoding throws, for example on a malformed escape like "%zz", v keeps the trimmed,
        // undecoded input.
        try {
            // 兼容已被URL编码的输入，同时保留+号不被解码为空格
            v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignore) {

        }
        String vLower = v.toLowerCase();
        // Keys are lowercase and are looked up with vLower, so "PRC" and "prc" both map to
        // "Asia/Shanghai".
        Map<String, String> tzAlias = new HashMap<>();
        tzAlias.put("prc", "Asia/Shanghai");
        tzAlias.put("hongkong", "Asia/Hong_Kong");
        tzAlias.put("roc", "Asia/Taipei");
        tzAlias.put("japan", "Asia/Tokyo");
        tzAlias.put("zulu", "UTC");
        tzAlias.put("uct", "UTC");
        tzAlias.put("gmt0", "UTC");
        tzAlias.put("greenwich", "UTC");
        tzAlias.put("universal", "UTC");
        if (tzAlias.containsKey(vLower)) {
            String mapped = tzAlias.get(vLower);
            LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias '" + v + "' -> '" + mapped + "'");
            v = mapped;
            vLower = v.toLowerCase();
        }
        if ("asia/calcutta".equals(vLower)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias 'Asia/Calcutta' -> 'Asia/Kolkata'");
            v = "Asia/Kolkata";
            vLower = v.toLowerCase();
        }
        // vLower is recomputed after each step because v may have been replaced by an alias or
        // canonical id.
        v = canonicalRegionId(v);
        vLower = v.toLowerCase();
        // The forbidden forms are rejected before region lookup, so "Etc/GMT-8" fails here even
        // though ZoneId.of would accept it.
        if (vLower.startsWith("utc+") || vLower.startsWith("utc-")) {
            n.errorMsg = "不允许UTC±H格式";
            return n;
        }
        if (vLower.startsWith("etc/gmt-") || vLower.startsWith("etc/gmt+")) {
            n.errorMsg = "不允许Etc/GMT±N形式（IANA符号方向与直觉相反）";
            return n;
        }
        if ("cst".equalsIgnoreCase(v)) {
            n.errorMsg = "不允许使用歧义缩写CST";
            return n;
        }
        String regionZone = normalizeZoneKey(v);
        if (StrUtil.isNotBlank(regionZone)) {
            try {
                ZoneId zoneId = ZoneId.of(regionZone);
                n.region = zoneId.getId();
                // The offset is taken at Instant.now(), so for a zone with daylight saving it
                // reflects the offset on the current date.
                n.offset = formatZoneOffset(zoneId.getRules().getOffset(Instant.now()));
            } catch (Exception e) {
                n.errorMsg = "无法识别的地区时区: " + regionZone;
            }
            // Returns whether or not ZoneId parsing succeeded, so a value that normalizeZoneKey
            // treats as a region never falls through to offset parsing.
            return n;
        }
        // "GMT+8" leaves remain "+8", which normalizeOffset turns into "+08:00". A bare "GMT"
        // returns "+00:00" before any parsing.
        if (vLower.startsWith("gmt")) {
            String remain = v.substring(3);
            if ("gmt".equalsIgnoreCase(v)) {
                n.offset = "+00:00";
                return n;
            }
            String off = normalizeOffset(remain);
            if (off == null) {
                n.errorMsg = "GMT偏移解析失败: " + v;
                return n;
            }
            n.offset = off;
            return n;
        }
        // Bare offsets such as "+0800" or "-5" become "+08:00" and "-05:00".
        String off = normalizeOffset(v);
        if (off != null) {
            n.offset = off;
            return n;
        }
        // Reached only when normalizeZoneKey gave a blank key for the value.
        if ("utc".equalsIgnoreCase(v)) {
            n.offset = "+00:00";
            return n;
        }
        if ("system".equalsIgnoreCase(v)) {
            n.errorMsg = "SYSTEM 值不可直接比对，请改为明确时区";
            return n;
        }
        n.errorMsg = "无法识别的时区值: " + v;
        return n;
    }

    private static String formatZoneOffset(ZoneOffset offset) {
        // ZoneOffset.UTC has id "Z". Returning "+00:00" for it, and for null, keeps every offset
        // string in `±HH:MM` form so that string comparisons line up.
        if (offset == null || ZoneOffset.UTC.equals(offset)) {
            return "+00:00";
        }
        return offset.getId();
    }

    /**
     * The measured offset always replaces the parsed one when it is valid. If displayOffset does
     * not parse, the name-only result is returned unchanged. For example, "SYSTEM" with "+08:00"
     * loses its error and gets offset "+08:00", while "CST" keeps its error.
     */
    private static NormalizedTz normalizeComparableDatabaseTimezone(String tzRaw, String displayOffset) {
        NormalizedTz normalized = normalizeTzString(tzRaw);
        String offset = normalizeOffset(displayOffset);
        if (offset == null) {
            return normalized;
        }
        normalized.offset = offset;
        if (normalized.hasError() && !isForbiddenTimezoneName(tzRaw)) {
            // Names rejected by ZoneId parsing but not explicitly forbidden are accepted;
            // the measured offset decides consistency.
            normalized.errorMsg = null;
        }
        return normalized;
    }

    private static boolean isForbiddenTimezoneName(String tzRaw) {
        // Checks the raw value after trim and lowercase, without URL decoding or alias mapping. A
        // null value becomes "" and is never forbidden.
        String tz = tzRaw == null ? "" : tzRaw.trim().toLowerCase(Locale.ROOT);
        return "cst".equals(tz) || tz.startsWith("utc+") || tz.startsWith("utc-")
                || tz.startsWith("etc/gmt+") || tz.startsWith("etc/gmt-");
    }

    private static boolean normalizedEquals(NormalizedTz a, NormalizedTz b) {
        // Any error on either side means "not equal". Regions are compared when both sides have
        // one; otherwise the comparison falls back to offset strings.
        if (a == null || b == null || a.hasError() || b.hasError()) {
            return false;
        }
        if (StrUtil.isNotBlank(a.region) && StrUtil.isNotBlank(b.region)) {
            return sameRegionTimezone(a.region, b.region);
        }
        return StrUtil.isNotBlank(a.offset)
                && StrUtil.isNotBlank(b.offset)
                && Objects.equals(a.offset, b.offset);
    }

    /**
     * Compares regions when both the baseline key and the candidate region are present; otherwise
     * it compares offsets after normalizing both. For example, "+8" and "+08:00" both normalize to
     * "+08:00" and match. The candidate's errorMsg is not consulted.
     */
    private static boolean matchesBaseline(NormalizedTz candidate, String baseZoneKey, String baseOffset) {
        if (candidate == null) {
            return false;
        }
        if (StrUtil.isNotBlank(baseZoneKey) && StrUtil.isNotBlank(candidate.region)) {
            return sameRegionTimezone(baseZoneKey, candidate.region);
        }
        return StrUtil.isNotBlank(baseOffset)
                && StrUtil.isNotBlank(candidate.offset)
                && Objects.equals(normalizeOffset(baseOffset), normalizeOffset(candidate.offset));
    }

    /**
     * The patterns are tried in order: "H:MM" or "HH:MM", then four digits "HHMM", then one or two
     * hour digits. For example, "8:00" gives "+08:00", "-0530" gives "-05:30" and "+8" gives
     * "+08:00". A three-digit value like "123" matches none and yields null. A missing sign is
     * read as positive.
     */
    private static String normalizeOffset(String s) {
        if (StrUtil.isBlank(s)) {
            return null;
        }
        String v = s.trim();
        Matcher m1 = Pattern.compile("^([+-]?)(\\d{1,2}):(\\d{2})$").matcher(v);
        if (m1.matches()) {
            String sign = m1.group(1);
            String h = m1.group(2);
            String mm = m1.group(3);
            return normalizeOffsetParts(sign, h, mm);
        }
        Matcher m2 = Pattern.compile("^([+-]?)(\\d{2})(\\d{2})$").matcher(v);
        if (m2.matches()) {
            String sign = m2.group(1);
            String h = m2.group(2);
            String mm = m2.group(3);
            return normalizeOffsetParts(sign, h, mm);
        }
        Matcher m3 = Pattern.compile("^([+-]?)(\\d{1,2})$").matcher(v);
        if (m3.matches()) {
            String sign = m3.group(1);
            String h = m3.group(2);
            return normalizeOffsetParts(sign, h, "00");
        }
        return null;
    }

    private static String normalizeOffsetParts(String sign, String h, String mm) {
        // Pads a single hour digit and maps any sign other than "-" to "+", so "7" and "30" become
        // "+07:30".
        String hh = h.length() == 1 ? ("0" + h) : h;
        String result = (("-".equals(sign)) ? "-" : "+") + hh + ":" + mm;
        return validateNormalizedOffset(result);
    }

    private static String validateNormalizedOffset(String offset) {
        try {
            // ZoneOffset.of rejects minutes above 59 and magnitudes beyond ±18:00, so a value such
            // as "+24:00" becomes null. "+00:00" parses to UTC and is reformatted back to
            // "+00:00".
            return formatZoneOffset(ZoneOffset.of(offset));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 仅从 JDBC URL 提取显式配置的时区参数，connectionTimeZone 优先于 serverTimezone。
     */
    private static String extractServerTimezone(String jdbcUrl) {
        // Returns null when the URL has no query string or neither parameter is present.
        JdbcTimezoneParameter parameter = extractJdbcTimezoneParameter(jdbcUrl);
        return parameter == null ? null : parameter.value;
    }

    /**
     * Parameters may be separated by '&' or ';' and keys match case-insensitively. Values are
     * trimmed but not decoded, and the split limit of 2 keeps any '=' inside a value. A later
     * duplicate of the same key overwrites the earlier one. For
     * "?serverTimezone=UTC&connectionTimeZone=Asia/Shanghai", the result is connectionTimeZone
     * with value "Asia/Shanghai".
     */
    private static JdbcTimezoneParameter extractJdbcTimezoneParameter(String jdbcUrl) {
        if (StrUtil.isBlank(jdbcUrl)) {
            return null;
        }
        int qIdx = jdbcUrl.indexOf('?');
        if (qIdx < 0) {
            return null;
        }
        String query = jdbcUrl.substring(qIdx + 1);
        JdbcTimezoneParameter legacy = null;
        JdbcTimezoneParameter connection = null;
        for (String part : query.split("[&;]")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            if ("serverTimezone".equalsIgnoreCase(kv[0].trim())) {
                legacy = new JdbcTimezoneParameter("serverTimezone", kv[1].trim());
            } else if ("connectionTimeZone".equalsIgnoreCase(kv[0].trim())) {
                connection = new JdbcTimezoneParameter("connectionTimeZone", kv[1].trim());
            }
        }
        return connection != null ? connection : legacy;
    }

    /**
     * name records which of the two parameters supplied the value.
     */
    private static class JdbcTimezoneParameter {
        final String name;
        final String value;

        JdbcTimezoneParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Only a value wrapped entirely in "${...}" is resolved, and "${env.…}" values are returned
     * unchanged. Text after the first colon is dropped, so "${tz:UTC}" looks up key "tz" in
     * contextDataId. A blank lookup result returns the original raw string. A lookup exception
     * returns null, which lets callers tell a failed lookup apart from an unresolved value.
     */
    private static String resolveInnerRef(String contextDataId, String raw) {
        if (StrUtil.isBlank(raw)) {
            return raw;
        }
        String val = raw.trim();
        if (val.startsWith("${") && val.endsWith("}")) {
            if (val.startsWith("${env.")) {
                return raw;
            }
            try {
                String inner = val.substring(2, val.length() - 1);
                String keyName = inner.split(":", 2)[0];
                if (StrUtil.isBlank(keyName)) {
                    return raw;
                }
                String resolved = NacosUtil.getSingleConfigByDataIdOrThrow(contextDataId, keyName);
                return StrUtil.isBlank(resolved) ? raw : resolved;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "TimezoneCheck.Config: 读取Nacos引用配置失败，dataId=" + contextDataId + ", raw=" + raw);
                return null;
            }
        }
        return raw;
    }

    private enum RegionEvidenceSource {
        // 地区时区来自 timedatectl
        TIMEDATECTL,
        // 地区时区来自 localtime
        LOCALTIME,
        // 地区时区来自环境变量
        ENVIRONMENT,
        // 地区时区来自配置文件
        CONFIG_FILE
    }

    /**
     * Describes one host's detected zone along with where the region evidence came from and any
     * configuration issues found.
     */
    private static class TimeZoneInfo {
        String zoneName;
        String offset;
        String abbr;
        Boolean dstActive;
        Instant detectedAt;
        RegionEvidenceSource regionEvidenceSource;
        String regionEvidenceOffset;
        boolean remoteRegionOffsetPairVerified;
        String source;
        List<String> configIssues = new ArrayList<>();
        boolean commandChannelUnavailable;
        String commandChannelUnavailableReason;

        boolean isDetected() {
            // Only zoneName, offset or abbr count as a detection. A source or a list of issues on
            // its own does not.
            return StrUtil.isNotBlank(zoneName)
                    || StrUtil.isNotBlank(offset)
                    || StrUtil.isNotBlank(abbr);
        }

        /**
         * The flag is set on every call, but only the first non-blank reason is kept.
         */
        void markCommandChannelUnavailable(String reason) {
            commandChannelUnavailable = true;
            if (StrUtil.isBlank(commandChannelUnavailableReason)) {
                commandChannelUnavailableReason = sanitizeDetail(reason);
            }
        }

        /**
         * Joins the non-blank parts with spaces, for example "Asia/Shanghai +08:00 src=x".
         */
        String humanReadable() {
            List<String> parts = new ArrayList<>();
            if (StrUtil.isNotBlank(zoneName)) {
                parts.add(zoneName);
            }
            if (StrUtil.isNotBlank(abbr)) {
                parts.add(abbr);
            }
            if (StrUtil.isNotBlank(offset)) {
                parts.add(offset);
            }
            if (StrUtil.isNotBlank(source)) {
                parts.add("src=" + source);
            }
            return CollUtil.join(parts, " ");
        }

        /**
         * 一致性比较键：优先使用规范化后的地区标识（小写），否则回退到偏移量。
         */
        String getConsistencyKey() {
            String zoneKey = normalizeZoneKey(zoneName);
            if (StrUtil.isNotBlank(zoneKey)) {
                return zoneKey.toLowerCase(Locale.ROOT);
            }
            if (StrUtil.isNotBlank(offset)) {
                return offset;
            }
            return null;
        }
    }

    /**
     * 基线时区：以地区标识为键，偏移量跟随最近一次检测结果更新。
     */
    private static class BaselineTimezone {
        final String zoneKey;
        String offset;
        final String firstIp;
        Instant latestDetectedAt;
        int count;
        int totalDetected;

        BaselineTimezone(String zoneKey, String offset, String firstIp, Instant detectedAt) {
            this.zoneKey = zoneKey;
            this.offset = offset;
            this.firstIp = firstIp;
            this.latestDetectedAt = detectedAt;
        }

        /**
         * count grows on every call, even when the sample is skipped. The offset is replaced only
         * by a strictly newer sample, or by any sample when no detection time is stored yet. For
         * example, a baseline at T1 with "+08:00" that includes ("+09:00", T0), where T0 is
         * earlier, keeps "+08:00".
         */
        void include(String sampleOffset, Instant detectedAt) {
            count++;
            if (StrUtil.isBlank(zoneKey) || StrUtil.isBlank(sampleOffset)) {
                return;
            }
            boolean moreRecent = latestDetectedAt == null
                    || (detectedAt != null && detectedAt.isAfter(latestDetectedAt));
            if (moreRecent) {
                offset = sampleOffset;
                latestDetectedAt = detectedAt;
            }
        }
    }

    private static class UbuntuTimezoneConfig {
        String localtimeZone;
        String timezoneFileZone;
        List<String> issues = new ArrayList<>();
    }

    private static class RuntimeTimezoneDbContext {
        String dbType = "";
        final List<Map<String, Object>> connectionCandidates = new ArrayList<>();
        final List<Connection> ownedConnections = new ArrayList<>();
        final List<String> issues = new ArrayList<>();

        /**
         * Closes only ownedConnections, never connectionCandidates. A failure on one connection is
         * logged and the loop continues with the rest.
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
     * Each setting is stored next to the key it was read under.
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

    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;
        final List<String> hosts;

        DbConnContext(Connection connection, String address, String label, List<String> hosts) {
            this.connection = connection;
            this.address = address;
            this.label = label;
            // The host list is copied, so later changes to the caller's list are not seen, and
            // null becomes an empty list.
            this.hosts = hosts == null ? Collections.emptyList() : new ArrayList<>(hosts);
        }

        /**
         * A context may carry a null connection. This check is its only usability test.
         */
        boolean hasUsableConnection() {
            return connection != null;
        }

        String displayLabel() {
            // Falls back from label to address, then to a fixed placeholder, so the result is
            // never blank.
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
     * missing() and failed() both set missing to true. Only failed() sets configUnavailable and an
     * error message. fetchFailed depends on that message being non-blank, so failed() with a blank
     * message still reports configUnavailable but not fetchFailed.
     */
    private static class ConfigFetchResult {
        final String dataId;
        final String key;
        final String value;
        final boolean missing;
        final String errorMsg;
        final boolean configUnavailable;

        private ConfigFetchResult(String dataId, String key, String value, boolean missing,
                                  String errorMsg, boolean configUnavailable) {
            this.dataId = dataId;
            this.key = key;
            this.value = value;
            this.missing = missing;
            this.errorMsg = errorMsg;
            this.configUnavailable = configUnavailable;
        }

        static ConfigFetchResult missing(String dataId, String key) {
            return new ConfigFetchResult(dataId, key, null, true, null, false);
        }

        static ConfigFetchResult failed(String dataId, String key, String errorMsg) {
            return new ConfigFetchResult(dataId, key, null, true, errorMsg, true);
        }

        static ConfigFetchResult of(String dataId, String key, String value) {
            return new ConfigFetchResult(dataId, key, value, false, null, false);
        }

        boolean fetchFailed() {
            return StrUtil.isNotBlank(errorMsg);
        }

        boolean configUnavailable() {
            return configUnavailable;
        }
    }

    private static class DbHostTz {
        String host;
        String zoneKey;
        String offset;
    }

    /**
     * installationOptions ignores the system zone when the host is missing and skips application
     * config. defaultOptions does neither. create sets only the first flag and always checks
     * application config.
     */
    public static class TimezoneDetectionOptions {
        private final boolean ignoreSystemTimezoneWhenHostMissing;
        private final boolean checkApplicationConfig;

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing) {
            this(ignoreSystemTimezoneWhenHostMissing, true);
        }

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing,
                                         boolean checkApplicationConfig) {
            this.ignoreSystemTimezoneWhenHostMissing = ignoreSystemTimezoneWhenHostMissing;
            this.checkApplicationConfig = checkApplicationConfig;
        }

        public static TimezoneDetectionOptions installationOptions() {
            return new TimezoneDetectionOptions(true, false);
        }

        public boolean checkApplicationConfig() {
            return checkApplicationConfig;
        }

        public static TimezoneDetectionOptions defaultOptions() {
            return new TimezoneDetectionOptions(false);
        }

        public static TimezoneDetectionOptions create(boolean ignoreSystemTimezoneWhenHostMissing) {
            return new TimezoneDetectionOptions(ignoreSystemTimezoneWhenHostMissing);
        }

        public boolean ignoreSystemTimezoneWhenHostMissing() {
            return ignoreSystemTimezoneWhenHostMissing;
        }
    }

    /**
     * A non-blank errorMsg marks the result as failed. region is set only after ZoneId parsing
     * succeeds. display prefers region, then offset, then "".
     */
    private static class NormalizedTz {
        String region;
        String offset;
        String errorMsg;

        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        String display() {
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
        }
    }
}
