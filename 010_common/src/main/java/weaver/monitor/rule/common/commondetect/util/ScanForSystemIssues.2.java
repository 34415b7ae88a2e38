/*
 * Checks server time zones on every normal monitored machine and returns problems as a list of
 * messages. An empty list means either nothing was found or the check was skipped. Each machine's
 * detected zone data is gathered into an IP-keyed map. Every entry's OS settings are validated,
 * then a strict-majority baseline region or offset is chosen. Machines that differ from that
 * baseline are flagged, and finally application and database connection time zones are checked
 * against it. Problems are appended to one shared list as they are found.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;
import java.sql.Connection;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ScanForSystemIssues {

    /**
     * Entry point; a null options argument falls back to the defaults. Skipped environments return
     * an empty list, indistinguishable from a clean result.
     */
    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType, TimezoneDetectionOptions options) {
        TimezoneDetectionOptions effectiveOptions = options == null ? TimezoneDetectionOptions.defaultOptions() : options;
        // 如果是windows环境或者是容器环境，跳过时区检测
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        List<String> errorInfos = new ArrayList<>();
        // With no machines there is nothing to compare, so a single message is returned and the
        // later stages never run.
        if (CollUtil.isEmpty(machineInfos)) {
            errorInfos.add("未找到可用的机器进行时区检测");
            return errorInfos;
        }

        // A null database type becomes an empty string, so later stages never receive null for it.
        String callerDbType = dbType == null ? "" : dbType.trim();
        LoggerUtil.writeInfoLog("TimezoneCheck: 调用方提供的数据库类型=" + callerDbType);
        // Insertion order is kept so candidate order, tie-breaking and the baseline's firstIp
        // follow the machine list. Because the map is keyed by IP, a later machine with the same
        // IP replaces an earlier one.
        Map<String, TimeZoneInfo> machineTz = new LinkedHashMap<>();
        LoggerUtil.writeInfoLog("TimezoneCheck: 开始时区检测，目标机器数量=" + machineInfos.size());
        for (MachineInfo machineInfo : machineInfos) {
            // Failures are caught per machine so one bad host does not stop the scan. A failed
            // machine gets no map entry and is therefore not counted when the baseline is chosen.
            try {
                boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
                TimeZoneInfo info = detectTimeZoneForMachine(isMaster, machineInfo.getIp());
                machineTz.put(machineInfo.getIp(), info);
                LoggerUtil.writeInfoLog("TimezoneCheck: 机器=" + machineInfo.getIp()
                        + ", zoneName=" + (info == null ? "" : info.zoneName)
                        + ", offset=" + (info == null ? "" : info.offset)
                        + ", abbr=" + (info == null ? "" : info.abbr)
                        + ", dstActive=" + (info == null ? "" : String.valueOf(info.dstActive)));
            } catch (Exception e) {
                errorInfos.add(machineInfo.getIp() + " 时区检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "时区检测失败：" + machineInfo.getIp());
            }

        }

        // 校验服务器时区是否符合要求（优先使用IANA region ID，退化到offset）
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null) {
                errorInfos.add(ip + " 时区检测失败: 未返回检测结果");
                continue;
            }
            // When the command channel was down and nothing was detected, only this "cannot check"
            // message is reported and the other checks are skipped for that IP.
            if (tz.commandChannelUnavailable && !tz.isDetected()) {
                String reason = StrUtil.emptyToDefault(tz.commandChannelUnavailableReason, "未知原因");
                errorInfos.add(ip + " 无法检测时区: 代理链路不可用，原因=" + reason);
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " 代理链路不可用，时区状态标记为未检查，reason=" + reason);
                continue;
            }
            // Configuration issues are reported before the detection check, so they appear even
            // when no zone was detected.
            if (CollUtil.isNotEmpty(tz.configIssues)) {
                for (String issue : tz.configIssues) {
                    if (StrUtil.isNotBlank(issue)) {
                        errorInfos.add(ip + " " + issue);
                    }
                }
            }
            if (!tz.isDetected()) {
                errorInfos.add(ip + " 无法检测到有效时区信息，请检查timedatectl、date配置文件");
                continue;
            }
            validateOsTimezoneInfo(errorInfos, ip, tz);
        }

        // A null baseline means no strict majority exists, nothing valid was detected, or the
        // leading offset-only group conflicts with differently named regions.
        BaselineTimezone baseline = resolveBaselineTimezone(machineTz);
        if (baseline == null) {
            // If every machine failed only because of the channel, the run counts as unchecked and
            // gets no extra baseline message.
            if (isOnlyCommandChannelUnavailable(machineTz)) {
                LoggerUtil.writeInfoLog("TimezoneCheck: 所有机器均因代理链路不可用未采集到时区，本次结果为未检查");
                return errorInfos;
            }
            if (hasDetectedTimezone(machineTz)) {
                errorInfos.add("无法确定服务器基准时区（检测结果未形成严格多数，请统一各节点时区）");
            } else {
                LoggerUtil.writeInfoLog("TimezoneCheck: 未能获取到任何有效时区或偏移，本次结果为未检查");
            }
            return errorInfos;
        }
        String baselineZoneKey = baseline.zoneKey;
        String baselineOffset = baseline.offset;
        LoggerUtil.writeInfoLog("TimezoneCheck: 已按严格多数派确定基线，baselineZone="
                + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : "") + ", baselineOffset="
                + (StrUtil.isNotBlank(baselineOffset) ? baselineOffset : "") + ", count=" + baseline.count
                + ", totalDetected=" + baseline.totalDetected + ", firstIp=" + baseline.firstIp);
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            // Entries that fail normalization are skipped here because validateOsTimezoneInfo
            // already reported them, which avoids a duplicate message.
            if (tz != null && tz.isDetected() && !normalizeTimeZoneInfo(tz).hasError()
                    && !matchesBaseline(tz, baselineZoneKey, baselineOffset)) {
                errorInfos.add(ip + " 服务器时区与基线不一致: 当前=" + tz.humanReadable()
                        + ", 基线=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
            }
        }

        LoggerUtil.writeInfoLog("TimezoneCheck: OS时区一致性检查完成，开始校验应用与数据库时区");
        // 应用与数据库连接时区一致性检查
        List<DbConnContext> dbConnContexts = resolveDbConnections(eteamsConnections);
        validateAppAndDbTimezone(errorInfos, baselineZoneKey, baselineOffset, callerDbType, dbConnContexts, effectiveOptions);
        LoggerUtil.writeInfoLog("TimezoneCheck: 完成，errorCount=" + errorInfos.size());

        return errorInfos;
    }

    /**
     * Returns true only when the map is non-empty and every entry is non-null, undetected and
     * marked channel-unavailable. A single detected or otherwise failed entry returns false.
     */
    private static boolean isOnlyCommandChannelUnavailable(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return false;
        }
        boolean hasUnavailable = false;
        for (TimeZoneInfo tz : machineTz.values()) {
            if (tz == null) {
                return false;
            }
            if (tz.isDetected()) {
                return false;
            }
            if (!tz.commandChannelUnavailable) {
                return false;
            }
            hasUnavailable = true;
        }
        return hasUnavailable;
    }

    /**
     * True as soon as one non-null entry reports a detected zone; a null map yields false.
     */
    private static boolean hasDetectedTimezone(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null) {
            return false;
        }
        for (TimeZoneInfo timeZoneInfo : machineTz.values()) {
            if (timeZoneInfo != null && timeZoneInfo.isDetected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups detected results by normalized region, or by offset when no region exists, then folds
     * offset-only groups into their single matching named group. Example: A and B report
     * Asia/Shanghai, C reports only Shanghai's offset, and D reports Europe/London, so
     * totalDetected is 4. C merges into Shanghai, giving count 3, and 3*2 > 4 selects Shanghai.
     */
    private static BaselineTimezone resolveBaselineTimezone(Map<String, TimeZoneInfo> machineTz) {
        if (machineTz == null || machineTz.isEmpty()) {
            return null;
        }
        Map<String, BaselineTimezone> candidates = new LinkedHashMap<>();
        // Counts every detected entry, including those that fail normalization or are blank.
        // Invalid results still enlarge the denominator and can prevent a majority.
        int totalDetected = 0;
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (tz == null || !tz.isDetected()) {
                continue;
            }
            totalDetected++;
            NormalizedTz normalized = normalizeTimeZoneInfo(tz);
            if (normalized.hasError()) {
                continue;
            }
            String zoneKey = normalized.region;
            String offset = normalized.offset;
            if (StrUtil.isBlank(zoneKey) && StrUtil.isBlank(offset)) {
                continue;
            }
            // Region keys are lower-cased so names differing only in case share one candidate;
            // offsets are used exactly as normalized.
            String key = StrUtil.isNotBlank(zoneKey)
                    ? "zone:" + zoneKey.toLowerCase(Locale.ROOT)
                    : "offset:" + offset;
            BaselineTimezone candidate = candidates.get(key);
            if (candidate == null) {
                // The constructor leaves count at zero; the include call below counts the first
                // machine as well.
                candidate = new BaselineTimezone(zoneKey, offset, ip, tz.detectedAt);
                candidates.put(key, candidate);
            }
            candidate.include(offset, tz.detectedAt);
        }
        mergeCompatibleOffsetCandidates(candidates);
        BaselineTimezone selected = null;
        for (BaselineTimezone candidate : candidates.values()) {
            candidate.totalDetected = totalDetected;
            // Strict greater-than means a tie keeps the earlier candidate in insertion order.
            if (selected == null || candidate.count > selected.count) {
                selected = candidate;
            }
        }
        if (selected != null && StrUtil.isBlank(selected.zoneKey)
                && hasConflictingNamedCandidates(candidates.values())) {
            return null;
        }
        // Strict majority: 2 of 4 fails because 4 > 4 is false, while 3 of 4 passes.
        return selected != null && selected.count * 2 > totalDetected ? selected : null;
    }

    /**
     * Each named candidate is compared only with the first named one, and the first region
     * mismatch reports a conflict.
     */
    private static boolean hasConflictingNamedCandidates(Collection<BaselineTimezone> candidates) {
        String referenceZone = null;
        for (BaselineTimezone candidate : candidates) {
            if (candidate == null || StrUtil.isBlank(candidate.zoneKey)) {
                continue;
            }
            if (referenceZone == null) {
                referenceZone = candidate.zoneKey;
                continue;
            }
            if (!sameRegionTimezone(referenceZone, candidate.zoneKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An offset-only candidate is merged only when exactly one named candidate has the same
     * offset. With two or more matches it is ambiguous and stays separate.
     */
    private static void mergeCompatibleOffsetCandidates(Map<String, BaselineTimezone> candidates) {
        List<String> mergedKeys = new ArrayList<>();
        for (Map.Entry<String, BaselineTimezone> entry : candidates.entrySet()) {
            BaselineTimezone offsetCandidate = entry.getValue();
            if (StrUtil.isNotBlank(offsetCandidate.zoneKey) || StrUtil.isBlank(offsetCandidate.offset)) {
                continue;
            }
            BaselineTimezone compatibleNamedCandidate = null;
            for (BaselineTimezone candidate : candidates.values()) {
                if (StrUtil.isBlank(candidate.zoneKey) || !Objects.equals(offsetCandidate.offset, candidate.offset)) {
                    continue;
                }
                // A second match cancels the first, so the offset group is left unmerged.
                if (compatibleNamedCandidate != null) {
                    compatibleNamedCandidate = null;
                    break;
                }
                compatibleNamedCandidate = candidate;
            }
            if (compatibleNamedCandidate != null) {
                compatibleNamedCandidate.count += offsetCandidate.count;
                mergedKeys.add(entry.getKey());
            }
        }
        // Keys are removed after the loop because removing them while iterating entrySet would
        // throw ConcurrentModificationException.
        for (String key : mergedKeys) {
            candidates.remove(key);
        }
    }

    /**
     * When both the baseline and the machine have a region, the regions are compared. Otherwise
     * the offsets must both be present and equal; any normalization error means no match.
     */
    private static boolean matchesBaseline(TimeZoneInfo tz, String baselineZoneKey, String baselineOffset) {
        if (tz == null) {
            return false;
        }
        NormalizedTz normalized = normalizeTimeZoneInfo(tz);
        if (normalized.hasError()) {
            return false;
        }
        String zoneKey = normalized.region;
        String offset = normalized.offset;
        if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(zoneKey)) {
            return sameRegionTimezone(baselineZoneKey, zoneKey);
        }
        return StrUtil.isNotBlank(baselineOffset)
                && StrUtil.isNotBlank(offset)
                && Objects.equals(baselineOffset, offset);
    }

    /**
     * A forbidden name takes precedence over the generic invalid message, so each machine gets at
     * most one naming or validity message.
     */
    private static void validateOsTimezoneInfo(List<String> errorInfos, String ip, TimeZoneInfo tz) {
        NormalizedTz normalizedOsTimezone = normalizeTimeZoneInfo(tz);
        boolean forbiddenName = isForbiddenTimezoneName(tz.zoneName);
        if (forbiddenName) {
            errorInfos.add(ip + " 服务器时区命名不合规: " + tz.zoneName + "，"
                    + normalizeTzString(tz.zoneName).errorMsg + "，请使用标准地区名或GMT±H格式");
        } else if (normalizedOsTimezone.hasError()) {
            errorInfos.add(ip + " 服务器时区信息非法: " + normalizedOsTimezone.errorMsg + "，当前="
                    + tz.humanReadable());
        }
        // An active DST is always reported. An unknown DST state is reported only when
        // normalization succeeded, since a failed normalization was already reported above.
        if (Boolean.TRUE.equals(tz.dstActive)) {
            errorInfos.add(ip + " 检测到启用夏令时(DST): " + tz.humanReadable() + "，请使用非DST的标准时区");
        } else if (tz.dstActive == null && !normalizedOsTimezone.hasError()) {
            errorInfos.add(ip + " 无法确认是否启用夏令时(DST): " + tz.humanReadable() + "，请配置可识别的地区时区");
        }
        if (StrUtil.isNotBlank(tz.abbr)) {
            String ab = tz.abbr.trim();
            // The ambiguous CST warning fires only when the name is allowed and no recognizable
            // region could be derived from it.
            if (!forbiddenName && "CST".equalsIgnoreCase(ab) && StrUtil.isBlank(normalizeZoneKey(tz.zoneName))) {
                errorInfos.add(ip + " 服务器时区缩写含糊不清: " + ab + ", 请显式设置地区名（如 Asia/Shanghai）");
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure returns with only errorMsg set. A blank
     * zone name or offset is not an error by itself. Only a present value that cannot be
     * normalized is.
     */
    private static NormalizedTz normalizeTimeZoneInfo(TimeZoneInfo tz) {
        NormalizedTz normalized = new NormalizedTz();
        if (tz == null) {
            normalized.errorMsg = "检测结果为空";
            return normalized;
        }
        String zoneKey = normalizeZoneKey(tz.zoneName);
        if (StrUtil.isNotBlank(tz.zoneName) && StrUtil.isBlank(zoneKey)) {
            normalized.errorMsg = "无法识别的地区时区: " + tz.zoneName.trim();
            return normalized;
        }
        String offset = normalizeOffset(tz.offset);
        if (StrUtil.isNotBlank(tz.offset) && StrUtil.isBlank(offset)) {
            normalized.errorMsg = "无法识别的时区偏移: " + tz.offset.trim();
            return normalized;
        }
        String regionEvidenceOffset = normalizeOffset(tz.regionEvidenceOffset);
        // This comparison runs only when the region evidence came from timedatectl and both
        // offsets normalized.
        if (RegionEvidenceSource.TIMEDATECTL.equals(tz.regionEvidenceSource)
                && StrUtil.isNotBlank(regionEvidenceOffset)
                && StrUtil.isNotBlank(offset)
                && !Objects.equals(regionEvidenceOffset, offset)) {
            normalized.errorMsg = "timedatectl 与 date 的时区偏移不一致: timedatectl="
                    + regionEvidenceOffset + ", date=" + offset;
            return normalized;
        }
        if (StrUtil.isNotBlank(zoneKey)) {
            // The expected offset is computed at the detection instant, so DST-dependent regions
            // are judged by when the sample was taken.
            String expectedOffset = currentOffsetForZone(zoneKey, tz.detectedAt);
            if (StrUtil.isBlank(offset) && StrUtil.isBlank(expectedOffset)) {
                normalized.errorMsg = "无法获取地区时区当前偏移: " + zoneKey;
                return normalized;
            }
            // A remotely verified region and offset pair bypasses the local rules comparison.
            if (StrUtil.isNotBlank(offset)
                    && !isRemoteRegionOffsetPairVerified(tz)
                    && !Objects.equals(expectedOffset, offset)) {
                normalized.errorMsg = "地区时区与当前偏移不一致: region=" + zoneKey
                        + ", expected=" + expectedOffset + ", actual=" + offset;
                return normalized;
            }
            normalized.region = zoneKey;
            // With no detected offset, the offset derived from the region's rules is used instead.
            normalized.offset = StrUtil.isNotBlank(offset) ? offset : expectedOffset;
            return normalized;
        }
        normalized.offset = offset;
        return normalized;
    }

    private static boolean isRemoteRegionOffsetPairVerified(TimeZoneInfo tz) {
        return tz != null && tz.remoteRegionOffsetPairVerified;
    }

    /**
     * A null instant means now. Any exception, such as an unknown zone ID, yields null, which
     * becomes an error upstream when no detected offset exists.
     */
    private static String currentOffsetForZone(String zoneKey, Instant instant) {
        if (StrUtil.isBlank(zoneKey)) {
            return null;
        }
        try {
            ZoneId zoneId = ZoneId.of(zoneKey);
            return formatZoneOffset(zoneId.getRules().getOffset(instant == null ? Instant.now() : instant));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * In the code shown, only TIMEDATECTL changes behavior: it enables the timedatectl versus date
     * offset comparison.
     */
    private enum RegionEvidenceSource {
        TIMEDATECTL,
        LOCALTIME,
        ENVIRONMENT,
        CONFIG_FILE
    }

    /**
     * A result with a non-blank errorMsg has neither region nor offset set. display prefers the
     * region, then the offset, then an empty string.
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

    /**
     * One majority candidate. zoneKey and firstIp are fixed, count is the number of machines
     * grouped in, and totalDetected is filled in during selection.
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
         * Offset-only candidates keep their first offset, which matches every member because the
         * offset is their key. Named candidates take the offset of the most recent detection. A
         * null latestDetectedAt is replaced by the incoming value even when that value is also
         * null.
         */
        void include(String detectedOffset, Instant detectedAt) {
            count++;
            if (StrUtil.isNotBlank(zoneKey) && StrUtil.isNotBlank(detectedOffset)) {
                if (latestDetectedAt == null || (detectedAt != null && detectedAt.isAfter(latestDetectedAt))) {
                    offset = detectedOffset;
                    latestDetectedAt = detectedAt;
                }
            }
        }
    }

    /**
     * Holds one database connection to check. A null hosts list becomes an empty list, and a
     * non-null one is copied, so later changes by the caller are not seen.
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

        /**
         * Usable here means only that a connection object is present; its open state is not
         * checked.
         */
        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Falls back from label to address, then to the fixed text "未知" when both are blank.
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
}
