package andrey.martynov.util;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Checks device-clock times before they are sent. 0 means "omit, let the server decide".
 *
 * <p>A time is sent when it is
 * positive, not later than now (plus five minutes of clock skew) and not before the start of the
 * planned day in the device's zone. Start and completion times follow the same rule.</p>
 */
public final class ClientTimeSanitizer {
    private static final long CLOCK_SKEW_MS = 5 * 60_000L;

    private ClientTimeSanitizer() {
    }

    public static long forServer(long epochMs, String plannedDate, boolean completion) {
        if (epochMs <= 0 || epochMs > System.currentTimeMillis() + CLOCK_SKEW_MS) return 0;
        LocalDate planned = TaskDateFilter.parseDate(plannedDate);
        if (planned != null && epochMs < planned.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) return 0;
        return epochMs;
    }

    /** Both times present and the start not after the completion. */
    public static boolean validVisitInterval(long startedAtMs, long completedAtMs) {
        return startedAtMs > 0 && completedAtMs > 0 && startedAtMs <= completedAtMs;
    }
}
