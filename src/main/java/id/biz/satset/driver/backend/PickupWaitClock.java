package id.biz.satset.driver.backend;

import java.util.Locale;

public final class PickupWaitClock {
    private PickupWaitClock() {}
    public static final long FIVE_MINUTES = 5L * 60L * 1000L;
    /** Adds five minutes to the current visible countdown (or now when it has expired). */
    public static long extend(long deadlineMillis, long nowMillis) {
        // Example: a deadline that passed 2 minutes ago becomes now plus 5 minutes, not the old
        // deadline plus 5.
        return Math.max(deadlineMillis, nowMillis) + FIVE_MINUTES;
    }
    /** Signed mm:ss display, rounding seconds up. */
    public static String display(long deadlineMillis, long nowMillis) {
        long milliseconds = deadlineMillis - nowMillis;
        // Example: -61500 ms gives "- 01:02", and 1 ms gives "00:01". Minutes are not capped at
        // 59.
        long remaining = ((milliseconds < 0 ? -milliseconds : milliseconds) + 999L) / 1000L;
        return (milliseconds < 0 ? "- " : "")
                + String.format(Locale.ROOT, "%02d:%02d", remaining / 60L, remaining % 60L);
    }
}
