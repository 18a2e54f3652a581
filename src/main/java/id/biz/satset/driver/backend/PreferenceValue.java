/*
 * Reads loosely typed stored preference values as text, integers, floats or booleans. When a value
 * can't be read exactly, the caller's fallback is returned instead of throwing. The integer
 * readers share number, so they accept exactly the same inputs.
 */
package id.biz.satset.driver.backend;

/** Lenient conversion of stored preference values; malformed values fall back instead of crashing. */
public final class PreferenceValue {
    private PreferenceValue() {}

    public static String string(Object value, String fallback) {
        // Only String, Number and Boolean values become text. Null and any other type give the
        // fallback.
        return (value instanceof String || value instanceof Number || value instanceof Boolean)
                ? String.valueOf(value) : fallback;
    }

    /** Exact integer conversion; fractions, out-of-range and malformed values give null. */
    private static Long number(Object value) {
        // Integral boxed types convert exactly with no range check needed.
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
            return ((Number) value).longValue();
        if (value instanceof Number) {
            double raw = ((Number) value).doubleValue();
            // Whole doubles within long range are accepted, so 3.0 gives 3 and 3.5 gives null. The
            // upper bound is exactly 2^63, exclusive, because casting it would clamp to
            // Long.MAX_VALUE.
            return Double.isFinite(raw) && raw == Math.rint(raw)
                    && raw >= Long.MIN_VALUE && raw < 9_223_372_036_854_775_808d ? (long) raw : null;
        }
        if (value instanceof String) {
            try {
                // Text is trimmed and must be a plain integer, so "3.0" or "1e3" give null.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    /** Whether the value holds an exact integer, without accepting fractions or other text. */
    public static boolean integerKnown(Object value) {
        return number(value) != null;
    }

    /** Exact integer conversion to long, or the fallback. */
    public static long longValue(Object value, long fallback) {
        Long parsed = number(value);
        return parsed != null ? parsed : fallback;
    }

    public static int integer(Object value, int fallback) {
        Long parsed = number(value);
        // Values outside int range give the fallback, for example 3000000000.
        return parsed != null && parsed >= Integer.MIN_VALUE && parsed <= Integer.MAX_VALUE
                ? parsed.intValue() : fallback;
    }

    public static float decimal(Object value, float fallback) {
        try {
            // Non-numbers go through String.valueOf, so null becomes "null" and fails to parse.
            // Parsed NaN or infinity also give the fallback.
            float parsed = value instanceof Number
                    ? ((Number) value).floatValue()
                    : Float.parseFloat(String.valueOf(value).trim());
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Accepts booleans, the numbers 1/0 and the texts true/false/1/0. */
    public static boolean bool(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) {
            // Only exactly 1 or 0 map to a boolean; 2 or 0.5 give the fallback. Text such as "yes"
            // also gives the fallback.
            double number = ((Number) value).doubleValue();
            if (number == 1) return true;
            if (number == 0) return false;
            return fallback;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) return true;
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) return false;
        }
        return fallback;
    }
}
