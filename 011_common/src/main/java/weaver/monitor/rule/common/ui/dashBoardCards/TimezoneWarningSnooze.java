/*
 * Keeps a per-user one-hour snooze for timezone popup warnings in MainWarningHelper.userDelayOne,
 * mapping each user to warning IDs and the time they were snoozed. delay accepts only IDs in the
 * form warningId produces, and isDelayed reports whether a snooze is under an hour old.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.rule.common.mainWarning.MainWarningHelper;

final class TimezoneWarningSnooze {
    private static final long DELAY_MS = 60L * 60L * 1000L;

    private TimezoneWarningSnooze() {
    }

    static boolean delay(String user, String warningId, long now) {
        // Lowercase hex is required, which matches UUID.toString. Any other ID returns false and
        // records nothing.
        if (warningId == null || !warningId.matches("timezone:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            return false;
        }
        record(user, warningId, now);
        return true;
    }

    static void record(String user, String warningId, long now) {
        // Each update copies the user's map and replaces it, and snoozing again overwrites the
        // time. This class never removes entries.
        MainWarningHelper.userDelayOne.compute(user, (key, previous) -> {
            Map<String, Long> delays = previous == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(previous);
            delays.put(warningId, now);
            return delays;
        });
    }

    /**
     * Snoozed at 0: a now of 3,599,999 is still delayed, while 3,600,000 is not.
     */
    static boolean isDelayed(String user, String warningId, long now) {
        Map<String, Long> delays = MainWarningHelper.userDelayOne.get(user);
        Long delayedAt = delays == null ? null : delays.get(warningId);
        return delayedAt != null && now - delayedAt < DELAY_MS;
    }
}
