/*
 * Works out a Linux host's time zone (region name, abbreviation, UTC offset and DST state) by
 * running shell probes through execCmdSafe, and normalizes database host strings taken from JDBC
 * URLs or comma-separated lists. detectTimeZoneForMachine drives a fixed sequence: os-release,
 * timedatectl, Ubuntu config files or /etc/localtime, /etc/sysconfig/clock, TZ, then date. Each
 * step fills the shared TimeZoneInfo only where an earlier step left a gap, so earlier sources
 * win. Problems go into info.configIssues instead of being thrown. The date step must come after
 * the TZ decision, because whether TZ is adopted decides how date is invoked.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Detects runtime time-zone facts for hosts and database instances.
 */
public class ScanForSystemIssues {

    /** POSIX fixed zone such as {@code GMT-8} or {@code <UTC+08>-8}: sign, hour, minute, second. */
    private static final Pattern FIXED_POSIX_TIMEZONE_PATTERN = Pattern.compile("^(?:[A-Za-z]{3,}|<[A-Za-z0-9+-]{3,}>)([-+]?)0*(\\d{1,2})(?::(\\d{2})(?::(\\d{2}))?)?$");

    /** Accepted remote-to-controller clock delta. */
    private static final long REMOTE_EPOCH_MAX_CLOCK_SKEW_SECONDS = 300L;

    /**
     * Records which probe supplied zoneName; isRegionOffsetPairVerified trusts LOCALTIME and
     * ENVIRONMENT outright, TIMEDATECTL only with a matching offset, and CONFIG_FILE never.
     */
    private enum RegionEvidenceSource {
        TIMEDATECTL,
        LOCALTIME,
        ENVIRONMENT,
        CONFIG_FILE
    }

    /** Ubuntu-only config readings, reconciled later with timedatectl output. */
    private static class UbuntuTimezoneConfig {
        /**
         * Zone read from /etc/localtime; when timedatectl gave nothing, detectTimeZoneForMachine
         * prefers it over timezoneFileZone.
         */
        String localtimeZone;
        String timezoneFileZone;
        /**
         * Messages the caller copies into info.configIssues.
         */
        List<String> issues = new ArrayList<>();
    }

    /**
     * Merges hosts from {@code hostsObj} and {@code address} into an ordered, de-duplicated list.
     */
    private static List<String> resolveCandidateHosts(String address, Object hostsObj) {
        // LinkedHashSet keeps first-seen order and drops repeats, so hosts from hostsObj come
        // before those from address, e.g. hostsObj ["db1"] plus address "db1:3306,db2" gives [db1,
        // db2].
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        // Each collection element is normalized on its own, so an element holding a JDBC URL
        // contributes only that URL's first host; a null element is skipped by addHostCandidate.
        if (hostsObj instanceof Collection) {
            for (Object hostObj : (Collection<?>) hostsObj) {
                addHostCandidate(hosts, hostObj == null ? null : String.valueOf(hostObj));
            }
        } else if (hostsObj instanceof String) {
            for (String host : parseAddressHosts((String) hostsObj)) {
                addHostCandidate(hosts, host);
            }
        }
        for (String host : parseAddressHosts(address)) {
            addHostCandidate(hosts, host);
        }
        return new ArrayList<>(hosts);
    }

    /** Parses a JDBC URL or comma-separated host list. */
    private static List<String> parseAddressHosts(String address) {
        if (StrUtil.isBlank(address)) {
            return Collections.emptyList();
        }
        // Unlike the caller's set, the list built here keeps duplicates, and blank segments such
        // as in "a,,b" are dropped.
        String trimmed = address.trim();
        if (isJdbcUrl(trimmed)) {
            return parseJdbcHosts(trimmed);
        }
        List<String> hosts = new ArrayList<>();
        String[] parts = trimmed.split(",");
        for (String part : parts) {
            addHostCandidate(hosts, part);
        }
        return hosts;
    }

    /** Normalizes and appends one host token. */
    private static void addHostCandidate(Collection<String> hosts, String rawHost) {
        // A null target collection is a silent no-op rather than an error.
        if (hosts == null || StrUtil.isBlank(rawHost)) {
            return;
        }
        String host = normalizeDbHost(rawHost);
        // Tokens that normalize to blank, such as "/db" or ":3306", are never added.
        if (StrUtil.isNotBlank(host)) {
            hosts.add(host);
        }
    }

    /** Strips JDBC wrapping, path, IPv6 brackets and port from a host-like string. */
    private static String normalizeDbHost(String rawHost) {
        if (StrUtil.isBlank(rawHost)) {
            return "";
        }
        String host = rawHost.trim();
        // For a JDBC URL only the first parsed host is returned, or "" when none is found.
        if (isJdbcUrl(host)) {
            List<String> hosts = parseJdbcHosts(host);
            return CollUtil.isEmpty(hosts) ? "" : hosts.get(0);
        }
        // Everything from the first slash on is dropped, so "db1:3306/app" becomes "db1:3306"
        // before the port is stripped.
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        // Bracketed IPv6 keeps only the bracket contents, e.g. "[::1]:5432" gives "::1".
        if (host.startsWith("[") && host.contains("]")) {
            return host.substring(1, host.indexOf(']')).trim();
        }
        int colon = host.indexOf(':');
        int lastColon = host.lastIndexOf(':');
        // The port is cut only when there is exactly one colon past position 0, so bare IPv6 such
        // as "fe80::1" is kept whole, and ":3306" keeps its colon because colon is 0.
        if (colon > 0 && colon == lastColon) {
            host = host.substring(0, colon);
        }
        return host.trim();
    }

    /**
     * Joins hosts with the ideographic comma "、"; an empty or null list gives "".
     */
    private static String displayDbHosts(List<String> hosts) {
        if (CollUtil.isEmpty(hosts)) {
            return "";
        }
        return CollUtil.join(hosts, "、");
    }

    private static boolean isJdbcUrl(String value) {
        return StrUtil.isNotBlank(value) && value.trim().toLowerCase().startsWith("jdbc:");
    }

    private static String formatAddressForLog(String address) {
        // Blank addresses are logged as the placeholder "未知".
        return StrUtil.isNotBlank(address) ? address : "未知";
    }

    /**
     * 获取系统时区信息（Linux）
     * 
     * 获取时区相关信息（以机器的相关信息为准，不能仅通过数据库返回！！！）：
     * 时区名（Asia/Shanghai），时区缩写（CST），时区偏移（UTC+8:00/GMT+08:00）是否启用了夏令时
     * 
     * @param isMaster 是否为本机
     * @param ip 操作系统IP地址
     */
    private static TimeZoneInfo detectTimeZoneForMachine(boolean isMaster, String ip) {
        // isUbuntuServer runs first because its answer decides whether Ubuntu config files or the
        // generic /etc/localtime probe are used below.
        TimeZoneInfo info = new TimeZoneInfo();
        boolean ubuntuServer = isUbuntuServer(isMaster, ip, info);

        // 读取timedatectl 输出
        List<String> timedateOut = execCmdSafe(
                isMaster,
                ip,
                "timedatectl 2>/dev/null || timedatectl status 2>/dev/null || true",
                info.configIssues,
                "timedatectl 时区读取",
                info);
        // parseTimedatectlOutput may set zoneName; every later step checks for a blank zoneName,
        // so timedatectl takes precedence.
        if (CollUtil.isNotEmpty(timedateOut)) {
            parseTimedatectlOutput(timedateOut, info);
            if (info.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " source=timedatectl zone=" + (info.zoneName == null ? "" : info.zoneName)
                        + " abbr=" + (info.abbr == null ? "" : info.abbr)
                        + " offset=" + (info.offset == null ? "" : info.offset));
            }
        }

        if (ubuntuServer) {
            // The timedatectl zone is passed in so the Ubuntu reader can compare it with the file
            // contents; the file issues are kept even when timedatectl already set the zone.
            UbuntuTimezoneConfig ubuntuTimezoneConfig = detectUbuntuTimezoneConfig(isMaster, ip, info.zoneName, info);
            info.configIssues.addAll(ubuntuTimezoneConfig.issues);
            // Active timedatectl output has priority; these files may be stale.
            if (StrUtil.isBlank(info.zoneName)) {
                if (StrUtil.isNotBlank(ubuntuTimezoneConfig.localtimeZone)) {
                    info.zoneName = ubuntuTimezoneConfig.localtimeZone;
                    info.source = "/etc/localtime";
                    info.regionEvidenceSource = RegionEvidenceSource.LOCALTIME;
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                            + " source=/etc/localtime zone=" + info.zoneName);
                } else if (StrUtil.isNotBlank(ubuntuTimezoneConfig.timezoneFileZone)) {
                    info.zoneName = ubuntuTimezoneConfig.timezoneFileZone;
                    info.source = "/etc/timezone";
                    info.regionEvidenceSource = RegionEvidenceSource.CONFIG_FILE;
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                            + " source=/etc/timezone zone=" + info.zoneName);
                }
            }
        }

        // On Ubuntu this generic readlink probe is skipped, since the Ubuntu reader already
        // handled /etc/localtime.
        if (!ubuntuServer && StrUtil.isBlank(info.zoneName)) {
            List<String> link = execCmdSafe(
                    isMaster,
                    ip,
                    "readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null || true",
                    info.configIssues,
                    "/etc/localtime 时区读取",
                    info);
            String z = parseZoneFromLocaltime(link);
            if (StrUtil.isNotBlank(z)) {
                info.zoneName = z;
                info.source = "/etc/localtime";
                info.regionEvidenceSource = RegionEvidenceSource.LOCALTIME;
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " source=/etc/localtime zone=" + info.zoneName);
            }
        }

        if (StrUtil.isBlank(info.zoneName)) {
            // Legacy fallback for CentOS/RHEL-style hosts.
            List<String> clock = execCmdSafe(
                    isMaster,
                    ip,
                    "test -f /etc/sysconfig/clock && grep -E '^ZONE=' /etc/sysconfig/clock | cut -d= -f2 | tr -d '\"' 2>/dev/null || true",
                    info.configIssues,
                    "/etc/sysconfig/clock 时区读取",
                    info);
            if (CollUtil.isNotEmpty(clock)) {
                // Only the first output line is used, normalized by normalizeZoneKey; a blank
                // result leaves zoneName empty.
                String z = clock.get(0).trim();
                String normalizedZone = normalizeZoneKey(z);
                if (StrUtil.isNotBlank(normalizedZone)) {
                    info.zoneName = normalizedZone;
                    info.source = "/etc/sysconfig/clock";
                    info.regionEvidenceSource = RegionEvidenceSource.CONFIG_FILE;
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                            + " source=/etc/sysconfig/clock zone=" + info.zoneName);
                }
            }
        }

        // Stays false unless applyEnvironmentTimezone adopts TZ, which it does only when no system
        // zone was found above.
        boolean useEnvironmentTimezone = false;
        // TZ is sampled defensively but is not trusted when it contradicts an active system source.
        List<String> envTz = execCmdSafe(
                isMaster,
                ip,
                "printenv TZ 2>/dev/null || true",
                info.configIssues,
                "TZ 环境变量读取",
                info);
        if (CollUtil.isNotEmpty(envTz)) {
            useEnvironmentTimezone = applyEnvironmentTimezone(info, envTz.get(0));
            LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                    + " source=env.TZ raw=" + envTz.get(0).trim()
                    + ", usedAsPrimary=" + useEnvironmentTimezone);
        }

        // Unless TZ was adopted, date runs with TZ unset so it reports the system zone.
        List<String> dateOut = execCmdSafe(
                isMaster,
                ip,
                buildTimezoneDateCommand(useEnvironmentTimezone),
                info.configIssues,
                "date 时区读取",
                info);
        if (CollUtil.isNotEmpty(dateOut)) {
            // All output lines are joined with spaces so applyDateTimezoneOutput sees one "epoch
            // abbr offset" line even if the output was split.
            String line = ArrayUtil.join(dateOut.toArray(), " ").trim();
            applyDateTimezoneOutput(line, info);
            if (StrUtil.isNotBlank(info.abbr) || StrUtil.isNotBlank(info.offset)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " source=date abbr=" + (info.abbr == null ? "" : info.abbr)
                        + " offset=" + (info.offset == null ? "" : info.offset));
            }
        }

        // applyDateTimezoneOutput sets detectedAt from the remote epoch or the controller clock;
        // the fallback covers a failed or empty date probe.
        if (info.detectedAt == null) {
            info.detectedAt = Instant.now();
        }
        // DST is resolved last because it needs the final abbreviation, offset and detection
        // instant.
        info.dstActive = isDstActive(info.zoneName, info.dstActive, info.abbr, info.offset, info.detectedAt);
        return info;
    }

    /**
     * Promotes TZ only when no system zone was found; otherwise reports a TZ that does not match it.
     */
    private static boolean applyEnvironmentTimezone(TimeZoneInfo info, String rawTimezone) {
        if (info == null || StrUtil.isBlank(rawTimezone)) {
            return false;
        }
        // "/etc/localtime" and fixed POSIX forms are kept out of normalizeZoneKey, so only
        // region-style values become normalizedEnvironmentZone.
        boolean localtimeReference = isSystemLocaltimeReference(rawTimezone);
        Matcher fixedPosixMatcher = matchFixedPosixTimezone(rawTimezone);
        String normalizedEnvironmentZone = localtimeReference || fixedPosixMatcher != null
                ? null
                : normalizeZoneKey(rawTimezone);

        // With a system zone already known, TZ is only checked for agreement and is never adopted,
        // so the method returns false on this branch.
        if (StrUtil.isNotBlank(info.zoneName)) {
            // A TZ naming /etc/localtime counts as matching unless it is overridden below.
            boolean matchesSystemTimezone = localtimeReference;
            if (StrUtil.isNotBlank(normalizedEnvironmentZone)) {
                matchesSystemTimezone = sameRegionTimezone(info.zoneName, normalizedEnvironmentZone);
            } else if (fixedPosixMatcher != null) {
                // Fixed POSIX TZ is compared by offset, e.g. TZ "GMT-8" against a system offset of
                // +08:00 matches; seconds other than zero make environmentOffset null and so a
                // mismatch.
                String environmentOffset = fixedPosixUtcOffset(fixedPosixMatcher);
                String systemOffset = normalizeOffset(info.offset);
                if (StrUtil.isBlank(systemOffset)) {
                    systemOffset = currentOffsetForZone(normalizeZoneKey(info.zoneName), info.detectedAt);
                }
                matchesSystemTimezone = StrUtil.isNotBlank(environmentOffset)
                        && Objects.equals(environmentOffset, systemOffset);
            }
            if (!matchesSystemTimezone) {
                addIssue(info.configIssues,
                        "TZ 环境变量与系统时区不一致: system=" + info.zoneName + ", env=" + rawTimezone.trim());
            }
            return false;
        }
        // With no system zone, a region-style TZ becomes the zone and is marked ENVIRONMENT
        // evidence, which isRegionOffsetPairVerified accepts.
        if (StrUtil.isNotBlank(normalizedEnvironmentZone)) {
            info.zoneName = normalizedEnvironmentZone;
            info.source = "env.TZ";
            info.regionEvidenceSource = RegionEvidenceSource.ENVIRONMENT;
            return true;
        }
        // A fixed POSIX TZ sets no zoneName or evidence source; date, which then runs with TZ
        // kept, supplies abbreviation and offset.
        if (fixedPosixMatcher != null) {
            // A fixed POSIX zone has no DST.
            info.dstActive = false;
            info.source = "env.TZ";
            return true;
        }
        if (localtimeReference) {
            // TZ points at /etc/localtime, i.e. the system zone.
            info.source = "env.TZ";
            return true;
        }
        addIssue(info.configIssues, "TZ 环境变量不是可识别的地区时区或固定POSIX时区: " + rawTimezone.trim());
        return false;
    }

    private static boolean isFixedPosixTimezone(String timezone) {
        return matchFixedPosixTimezone(timezone) != null;
    }

    /** Validates POSIX {@code std[offset]} syntax, including name and offset range constraints. */
    private static Matcher matchFixedPosixTimezone(String timezone) {
        if (StrUtil.isBlank(timezone)) {
            return null;
        }
        Matcher matcher = FIXED_POSIX_TIMEZONE_PATTERN.matcher(timezone.trim());
        if (!matcher.matches()) {
            return null;
        }
        // The 0* in the pattern strips leading zeros, so "GMT-008" yields hour group "8"; the
        // pattern allows up to 99, so the range check here rejects values like "GMT-25".
        int hour = Integer.parseInt(matcher.group(2));
        int minute = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        int second = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
        return hour <= 24 && minute <= 59 && second <= 59 ? matcher : null;
    }

    /** Converts POSIX sign convention into ISO display sign ({@code GMT-8} means {@code +08:00}). */
    private static String fixedPosixUtcOffset(Matcher matcher) {
        // Offsets with nonzero seconds cannot be written as hh:mm and give null, e.g.
        // "GMT+5:30:15".
        if (matcher == null || (matcher.group(4) != null
                && Integer.parseInt(matcher.group(4)) != 0)) {
            return null;
        }
        // POSIX counts west as positive, so the sign is flipped: "GMT-8" passes "+", "8", "00" on.
        String isoSign = "-".equals(matcher.group(1)) ? "+" : "-";
        // A zero offset always gets "+", so "UTC-0" and "UTC+0" compare equal.
        if (Integer.parseInt(matcher.group(2)) == 0
                && (matcher.group(3) == null || Integer.parseInt(matcher.group(3)) == 0)) {
            isoSign = "+";
        }
        return normalizeOffsetParts(isoSign, matcher.group(2),
                matcher.group(3) == null ? "00" : matcher.group(3));
    }

    private static boolean isSystemLocaltimeReference(String timezone) {
        return "/etc/localtime".equals(normalizeOsZoneSyntax(timezone));
    }

    /**
     * Builds the {@code date} probe printing epoch, zone abbreviation and offset in one line.
     *
     * <p>TZ is unset unless it was adopted as the primary zone.</p>
     */
    private static String buildTimezoneDateCommand(boolean useEnvironmentTimezone) {
        // %s, %Z and %z print epoch seconds, zone abbreviation and numeric offset, the three-field
        // form applyDateTimezoneOutput expects.
        String dateCommand = "date +\"%s %Z %z\" 2>/dev/null";
        return captureTimezoneCommandExitCode(useEnvironmentTimezone
                ? dateCommand
                : "unset TZ; " + dateCommand);
    }

    /** Applies one {@code epoch zone offset} line emitted by the standard probe. */
    private static void applyDateTimezoneOutput(String line, TimeZoneInfo info) {
        // Uses the current controller time as the reference for the epoch freshness check.
        applyDateTimezoneOutput(line, info, Instant.now());
    }

    /**
     * Parses the three-field form or the older {@code zone offset} form.
     *
     * <p>The remote epoch is used as the detection time only when it is close to the controller's
     * clock.</p>
     */
    private static void applyDateTimezoneOutput(String line, TimeZoneInfo info, Instant controllerObservedAt) {
        if (info == null || StrUtil.isBlank(line)) {
            return;
        }
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) {
            return;
        }
        // In the three-field form the abbreviation is field 1, e.g. "1700000000 CST +0800"; with
        // two fields such as "CST +0800" it is field 0.
        int abbreviationIndex = parts.length >= 3 ? 1 : 0;
        boolean remoteTimestampFresh = false;
        Instant observedAt = controllerObservedAt == null ? Instant.now() : controllerObservedAt;
        if (parts.length >= 3) {
            try {
                // A non-numeric first field jumps to the catch, which uses the last two fields as
                // abbreviation and offset.
                Instant remoteDetectedAt = Instant.ofEpochSecond(Long.parseLong(parts[0]));
                if (isRemoteTimestampFresh(remoteDetectedAt, observedAt)) {
                    info.detectedAt = remoteDetectedAt;
                    remoteTimestampFresh = true;
                } else {
                    info.detectedAt = observedAt;
                    addIssue(info.configIssues,
                            "date 返回的epoch与控制端采样时间偏差过大: "
                                    + "remote=" + remoteDetectedAt + ", controller=" + observedAt);
                }
            } catch (Exception ignore) {
                abbreviationIndex = parts.length - 2;
            }
        }
        info.abbr = parts[abbreviationIndex].trim();
        info.offset = parts[abbreviationIndex + 1].trim();
        String normalizedOffset = normalizeOffset(info.offset);
        // The region/offset pair is verified only when the remote epoch was fresh, the offset
        // normalizes and the evidence source supports it.
        info.remoteRegionOffsetPairVerified = remoteTimestampFresh
                && StrUtil.isNotBlank(normalizedOffset)
                && isRegionOffsetPairVerified(info, normalizedOffset);
        if (StrUtil.isBlank(info.source)) {
            info.source = "date";
        } else if (!"date".equals(info.source) && !info.source.endsWith("+date")) {
            info.source = info.source + "+date";
        }
    }

    /** Checks that the remote epoch lies within the allowed skew of the controller's clock. */
    private static boolean isRemoteTimestampFresh(Instant remoteDetectedAt, Instant controllerObservedAt) {
        if (remoteDetectedAt == null || controllerObservedAt == null) {
            return false;
        }
        try {
            // Both bounds are inclusive: with the 300 s limit, a remote epoch 300 s ahead passes
            // and 301 s ahead fails.
            Instant earliest = controllerObservedAt
                    .minusSeconds(REMOTE_EPOCH_MAX_CLOCK_SKEW_SECONDS);
            Instant latest = controllerObservedAt
                    .plusSeconds(REMOTE_EPOCH_MAX_CLOCK_SKEW_SECONDS);
            return !remoteDetectedAt.isBefore(earliest) && !remoteDetectedAt.isAfter(latest);
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks whether the zone's evidence source supports pairing it with the observed offset. */
    private static boolean isRegionOffsetPairVerified(TimeZoneInfo info, String normalizedOffset) {
        if (info == null || StrUtil.isBlank(info.zoneName) || StrUtil.isBlank(normalizedOffset)) {
            return false;
        }
        if (RegionEvidenceSource.TIMEDATECTL.equals(info.regionEvidenceSource)) {
            // timedatectl evidence must report the same offset.
            String evidenceOffset = normalizeOffset(info.regionEvidenceOffset);
            return StrUtil.isNotBlank(evidenceOffset)
                    && Objects.equals(evidenceOffset, normalizedOffset);
        }
        // Evidence from /etc/timezone or /etc/sysconfig/clock (CONFIG_FILE), or with no source, is
        // never counted as verified.
        return RegionEvidenceSource.LOCALTIME.equals(info.regionEvidenceSource)
                || RegionEvidenceSource.ENVIRONMENT.equals(info.regionEvidenceSource);
    }

    /**
     * Resolves DST from the detected flag, unambiguous abbreviation/offset pairs or IANA rules;
     * {@code null} when unknown.
     */
    private static Boolean isDstActive(String zoneName,
                                       Boolean detectedDst,
                                       String abbreviation,
                                       String offset,
                                       Instant instant) {
        // Order matters: an explicit true wins, then abbreviation rules, then an explicit false,
        // then IANA rules. E.g. detectedDst false with abbr "EDT" still yields true.
        if (Boolean.TRUE.equals(detectedDst)) {
            return true;
        }
        if (isDaylightSavingAbbreviation(abbreviation, offset)) {
            return true;
        }
        if (isKnownStandardTimeAbbreviation(abbreviation, offset)) {
            return false;
        }
        // Reached only when the abbreviation decides nothing, so a detected false is kept only
        // then.
        if (detectedDst != null) {
            return detectedDst;
        }
        if (StrUtil.isNotBlank(zoneName)) {
            try {
                // Zone names that canonicalRegionId or ZoneId.of cannot resolve are logged and the
                // result stays null (unknown).
                ZoneId zoneId = ZoneId.of(canonicalRegionId(zoneName));
                return zoneId.getRules().isDaylightSavings(instant == null ? Instant.now() : instant);
            } catch (Exception e) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: 无法按IANA规则解析DST，zone=" + zoneName);
            }
        }
        return null;
    }

    private static boolean isDaylightSavingAbbreviation(String abbreviation, String offset) {
        if (StrUtil.isBlank(abbreviation)) {
            return false;
        }
        String normalized = abbreviation.trim().toUpperCase(Locale.ROOT);
        // North American daylight abbreviations count as DST whatever the offset.
        if ("EDT".equals(normalized) || "CDT".equals(normalized) || "MDT".equals(normalized)
                || "PDT".equals(normalized) || "AKDT".equals(normalized) || "ADT".equals(normalized)
                || "NDT".equals(normalized)) {
            return true;
        }
        String normalizedOffset = normalizeOffset(offset);
        // Ambiguous abbreviations need their daylight offset, e.g. "IST" at +01:00 is DST while
        // "IST" at +05:30 falls to the standard-time check.
        return ("CEST".equals(normalized) && "+02:00".equals(normalizedOffset))
                || ("EEST".equals(normalized) && "+03:00".equals(normalizedOffset))
                || (("WEST".equals(normalized) || "BST".equals(normalized) || "IST".equals(normalized))
                && "+01:00".equals(normalizedOffset));
    }

    /** Accepts known standard-time abbreviations and abbreviation/offset pairs. */
    private static boolean isKnownStandardTimeAbbreviation(String abbreviation, String offset) {
        if (StrUtil.isBlank(abbreviation)) {
            return false;
        }
        String normalized = abbreviation.trim().toUpperCase(Locale.ROOT);
        String normalizedOffset = normalizeOffset(offset);
        // UTC, GMT and CST are standard time at any offset.
        if ("UTC".equals(normalized) || "GMT".equals(normalized) || "CST".equals(normalized)) {
            return true;
        }
        if ("IST".equals(normalized)) {
            return "+05:30".equals(normalizedOffset) || "+02:00".equals(normalizedOffset);
        }
        // "BST" is standard only at +06:00 or +11:00; at +01:00 the daylight check already
        // returned true.
        return ("BST".equals(normalized) && ("+06:00".equals(normalizedOffset) || "+11:00".equals(normalizedOffset)))
                || ("CET".equals(normalized) && "+01:00".equals(normalizedOffset))
                || ("EET".equals(normalized) && "+02:00".equals(normalizedOffset))
                || ("WET".equals(normalized) && "+00:00".equals(normalizedOffset));
    }

    /** Detects Ubuntu by stable os-release keys before applying Ubuntu-specific file priority. */
    private static boolean isUbuntuServer(boolean isMaster, String ip, TimeZoneInfo info) {
        // A missing os-release simply means the host is not treated as Ubuntu.
        List<String> osRelease = execCmdSafe(
                isMaster,
                ip,
                "if [ -f /etc/os-release ]; then "
                        + captureTimezoneCommandExitCode("cat /etc/os-release 2>/dev/null")
                        + "; fi",
                info.configIssues,
                "/etc/os-release 读取",
                info);
        if (CollUtil.isEmpty(osRelease)) {
            return false;
        }
        for (String raw : osRelease) {
            String line = raw == null ? "" : raw.trim();
            if (StrUtil.isBlank(line) || !line.contains("=")) {
                continue;
            }
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = unquoteOsReleaseValue(line.substring(line.indexOf('=') + 1));
            // Only the exact ID key counts, so ID_LIKE=ubuntu alone is ignored unless NAME
            // mentions ubuntu; the first matching line returns.
            if ("ID".equals(key) && "ubuntu".equalsIgnoreCase(value)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " detected Ubuntu by /etc/os-release");
                return true;
            }
            if ("NAME".equals(key) && StrUtil.isNotBlank(value)
                    && value.toLowerCase().contains("ubuntu")) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip
                        + " detected Ubuntu by /etc/os-release NAME");
                return true;
            }
        }
        return false;
    }

    /** Normalizes optional shell quotes around an os-release value. */
    private static String unquoteOsReleaseValue(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        if (v.length() >= 2) {
            char first = v.charAt(0);
            char last = v.charAt(v.length() - 1);
            // Only matching quote pairs are stripped; a value such as "ubuntu' keeps its quotes.
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return v.substring(1, v.length() - 1).trim();
            }
        }
        return v;
    }

    /**
     * Removes the internal {@code /etc/timezone} readability marker from command output.
     *
     * <p>The marker distinguishes an empty file from an unreadable one; returns whether it was present.</p>
     */
    private static boolean consumeTimezoneFileReadMarker(List<String> output) {
        // List.remove(Object) drops only the first occurrence of the marker and reports whether
        // one was found.
        return output != null && output.remove("__TIMEZONE_FILE_READ_OK__");
    }

}
