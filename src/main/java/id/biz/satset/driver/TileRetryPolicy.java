/*
 * Computes retry waits in milliseconds: attempts 1, 2, 3 and 4 or more give 10, 20, 40 and 60
 * seconds, 401/403 gives 120 seconds, and a 429 waits at least Retry-After, capped at 300 seconds.
 */
package id.biz.satset.driver;

final class TileRetryPolicy {
    static long delay(int attempt, int httpStatus, long retryAfterSeconds) {
        long backoff = Math.min(60000L, 10000L * (1L << Math.min(3, Math.max(0, attempt - 1))));
        long value = (httpStatus == 401 || httpStatus == 403) ? 120000L : backoff;
        return httpStatus == 429 && retryAfterSeconds > 0L
                ? Math.max(value, Math.min(300L, retryAfterSeconds) * 1000L) : value;
    }

    private TileRetryPolicy() {}
}
