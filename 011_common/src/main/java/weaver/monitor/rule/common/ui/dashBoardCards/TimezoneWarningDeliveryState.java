/*
 * Keeps, for each dashboard page and warning id, the scan result time and send time of the last
 * delivery, so the main warning rule resends a timezone warning only when it is new to the page,
 * comes from a newer scan, or the refresh interval has passed. Snapshot pairs a scan's warnings
 * with their production time as one unchangeable value.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.rule.common.entity.ServerDetInfo;

final class TimezoneWarningDeliveryState {
    private final Map<String, Map<String, Delivery>> deliveries = new ConcurrentHashMap<>();

    /**
     * Example: sent at 1,000 for resultTime 500 with an interval of 1,800,000 gives false at now
     * 1,801,000 and true at 1,801,001, or as soon as resultTime is above 500.
     */
    boolean shouldSend(String targetPage, String warningId, long resultTime, long now,
                       long refreshIntervalMs) {
        Map<String, Delivery> page = deliveries.get(targetPage);
        Delivery previous = page == null ? null : page.get(warningId);
        return previous == null
                || resultTime > previous.resultTime
                || now - previous.sentAt > refreshIntervalMs;
    }

    void recordSent(String targetPage, String warningId, long resultTime, long now) {
        deliveries.computeIfAbsent(targetPage, key -> new ConcurrentHashMap<>())
                .put(warningId, new Delivery(resultTime, now));
    }

    /**
     * Removing keys from the key set also removes the records of every page that is not in
     * targetPages.
     */
    void retainPages(Set<String> targetPages) {
        deliveries.keySet().retainAll(targetPages);
    }

    void clear() {
        deliveries.clear();
    }

    private static final class Delivery {
        final long resultTime;
        final long sentAt;

        Delivery(long resultTime, long sentAt) {
            this.resultTime = resultTime;
            this.sentAt = sentAt;
        }
    }

    static final class Snapshot {
        static final Snapshot EMPTY = new Snapshot(Collections.emptyList(), 0L);

        final List<ServerDetInfo> warnings;
        final long resultTime;

        /**
         * The list is copied and wrapped as unmodifiable, so later changes to the caller's list do
         * not reach it, and null becomes an empty list.
         */
        Snapshot(List<ServerDetInfo> warnings, long resultTime) {
            this.warnings = warnings == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(warnings));
            this.resultTime = resultTime;
        }
    }
}
