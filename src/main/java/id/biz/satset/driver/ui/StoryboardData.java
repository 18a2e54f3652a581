/*
 * Turns JSON array text into plain Order, Transaction and Notice rows, and supplies the filters,
 * local-midnight date math and Indonesian-locale formatting that the account screens use. Each
 * parser reads a capped number of array positions, skips items that are not objects, and returns
 * rows newest first; text that cannot be parsed as an array yields an empty list. linkedOrder ties
 * a notice to an order key by explicit id, by its own id, or by a unique mention in its text.
 */
package id.biz.satset.driver.ui;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoryboardData {
    /**
     * One order row; amountKnown tells a zero amount read from JSON apart from one that is absent
     * or not a number, while fare is kept as the raw string.
     */
    public static final class Order {
        public String id, service, customer, pickup;
        public String destination, payment, fare, status;
        public long timestamp, amount;
        public boolean amountKnown;
    }
    public static final class Transaction {
        public String id, title, type;
        public long timestamp, amount;
        public boolean amountKnown;
    }
    /**
     * index is the notice's position in the source array and goes into the detail intent; snapshot
     * is the raw JSON with its id replaced by the normalized one.
     */
    public static final class Notice {
        public String id, category, title, body;
        public long timestamp;
        public int index;
        public JSONObject snapshot;
    }

    public static List<Order> orders(String text) {
        List<Order> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            // Only the first 200 array positions are read, and skipped non-objects still count, so
            // items past position 200 are dropped before sorting.
            for (int i = 0; i < Math.min(200, array.length()); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                Order order = new Order();
                order.id = item.optString("id");
                order.service = item.optString("service", "Ride");
                order.customer = item.optString("customer");
                order.pickup = item.optString("pickup");
                order.destination = item.optString("destination");
                order.payment = item.optString("payment");
                order.fare = item.optString("fare");
                order.status = item.optString("status");
                order.timestamp = item.optLong("timestamp");
                // Only a real JSON number counts as a known amount.
                Object raw = item.opt("amount");
                order.amountKnown = raw instanceof Number;
                // For example, 12500.7 becomes 12500 through longValue, while the string "12500"
                // is not a Number, so amount stays 0 and amountKnown is false.
                order.amount = order.amountKnown ? ((Number) raw).longValue() : 0;
                list.add(order);
            }
        } catch (JSONException ignored) { }
        // Sorted descending by timestamp; rows with no timestamp read as 0 and end up last, and
        // the stable sort keeps array order among ties.
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return list;
    }

    /**
     * Same pattern as orders, for wallet rows, with Transaksi used when the title key is absent.
     */
    public static List<Transaction> transactions(String text) {
        List<Transaction> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < Math.min(200, array.length()); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                Transaction row = new Transaction();
                row.id = item.optString("id");
                row.title = item.optString("title", "Transaksi");
                row.type = item.optString("type");
                row.timestamp = item.optLong("timestamp");
                // Only a real JSON number counts as a known amount.
                Object raw = item.opt("amount");
                row.amountKnown = raw instanceof Number;
                row.amount = row.amountKnown ? ((Number) raw).longValue() : 0;
                list.add(row);
            }
        } catch (JSONException ignored) { }
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return list;
    }

    /**
     * The values Semua and Semua Status switch their tests off; any other service or status must
     * equal the row field, ignoring case. The query is a case-insensitive substring search over
     * id, customer, pickup and destination joined by spaces, so "jl" matches a pickup of "Jl.
     * Merdeka", and an empty query keeps every row that passes the other two tests.
     */
    public static List<Order> filter(List<Order> source, String service,
                                     String status, String query) {
        List<Order> result = new ArrayList<>();
        String search = query.toLowerCase(Locale.ROOT);
        for (Order row : source) {
            if (!service.equals("Semua") && !service.equalsIgnoreCase(row.service)) continue;
            if (!status.equals("Semua Status") && !status.equalsIgnoreCase(row.status)) continue;
            String text = (row.id + " " + row.customer + " " + row.pickup + " "
                    + row.destination).toLowerCase(Locale.ROOT);
            if (search.isEmpty() || text.contains(search)) result.add(row);
        }
        return result;
    }

    /**
     * Local midnight of the day that contains value, in the device's default time zone.
     */
    public static long startOfDay(long value) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(value);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTimeInMillis();
    }

    /**
     * Start of a window that ends today: 0 gives today's midnight, 1 goes back 6 days for seven
     * days including today, and any other positive value goes back 29 days for thirty days. Zero
     * or negative values give today.
     */
    public static long periodStart(int filter, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(now));
        if (filter > 0) calendar.add(Calendar.DAY_OF_YEAR, filter == 1 ? -6 : -29);
        return calendar.getTimeInMillis();
    }

    /**
     * Status names are compared ignoring case, so "selesai" also counts as complete.
     */
    public static boolean complete(Order row) {
        return "Selesai".equalsIgnoreCase(row.status);
    }

    public static boolean canceled(Order row) {
        return "Dibatalkan".equalsIgnoreCase(row.status);
    }

    /**
     * Uses id-ID digit grouping with dots, so 1500000 becomes Rp1.500.000.
     */
    public static String money(long value) {
        return "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(value);
    }

    /**
     * Zero or negative times, as left by a missing timestamp, show a placeholder instead of an
     * epoch date.
     */
    public static String date(long value) {
        return value > 0 ? new SimpleDateFormat("dd MMM yyyy \u2022 HH.mm",
                new Locale("id","ID")).format(new Date(value)) : "Waktu belum tersedia";
    }

    public static String day(long value) {
        return value > 0 ? new SimpleDateFormat("dd MMM yyyy",
                new Locale("id","ID")).format(new Date(value)) : "—";
    }

    /**
     * Works like orders but reads at most 100 positions; index records the original array
     * position, so skipped items leave gaps.
     */
    public static List<Notice> notices(String text) {
        List<Notice> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int index = 0; index < Math.min(array.length(), 100); index++) {
                JSONObject value = array.optJSONObject(index);
                if (value == null) continue;
                Notice notice = new Notice();
                notice.index = index;
                notice.timestamp = value.optLong("timestamp");
                String id = value.optString("id");
                // An id that is not 1 to 64 letters, digits, underscores or hyphens, including an
                // empty one, is replaced by position and timestamp: item 3 with timestamp 1700
                // gets 3_1700. openNotice builds a prefs key from this id.
                notice.id = id.matches("[A-Za-z0-9_-]{1,64}") ? id : index + "_"
                        + notice.timestamp;
                notice.category = value.optString("category", "Lainnya");
                notice.title = value.optString("title");
                notice.body = value.optString("body");
                // Copy of the raw row carrying the normalized id.
                notice.snapshot = new JSONObject(value.toString())
                        .put("id", notice.id);
                result.add(notice);
            }
        } catch (JSONException ignored) { }
        result.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return result;
    }

    /**
     * Buckets a time relative to local midnight: 0 for today, 1 for yesterday, 2 for older.
     * Stepping back one calendar day instead of a fixed 24 hours keeps the yesterday bound right
     * across daylight-saving shifts, and future times count as today.
     */
    public static int noticeGroup(long value, long now) {
        long today = startOfDay(now);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(today);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return value >= today ? 0 : value >= yesterday.getTimeInMillis() ? 1 : 2;
    }

    /**
     * Times from today read "Hari ini, " plus hour and minute, while other days include the date.
     * Today is judged against the current clock, so times later than today also use the Hari ini
     * form.
     */
    public static String notificationTime(long value) {
        if (value <= 0) return "Waktu belum tersedia";
        boolean today = value >= startOfDay(System.currentTimeMillis());
        return (today ? "Hari ini, " : new SimpleDateFormat("dd MMM yyyy, ",
                new Locale("id","ID")).format(new Date(value)))
                + new SimpleDateFormat("HH.mm", Locale.ROOT).format(new Date(value));
    }

    /**
     * Null, empty or whitespace-only values become a dash; other values come back untrimmed.
     */
    public static String nonempty(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value;
    }

    /**
     * orders is keyed by order id; the result is a key from it, or an empty string when no link is
     * found.
     */
    public static String linkedOrder(JSONObject notice, JSONObject orders) {
        if (notice == null || orders == null) return "";
        JSONObject data = notice.optJSONObject("data");
        // A top-level orderId takes priority over data.orderId, and either one counts only if
        // orders holds an object under that key.
        String explicit = notice.optString("orderId",
                data == null ? "" : data.optString("orderId"));
        if (!explicit.isEmpty() && orders.optJSONObject(explicit) != null) return explicit;
        String noticeId = notice.optString("id");
        // Next, the notice's own id is tried as an order key.
        if (orders.optJSONObject(noticeId) != null) return noticeId;
        String text = notice.optString("title") + " " + notice.optString("body");
        Iterator<String> keys = orders.keys();
        String match = "";
        // An order id mentioned in the text links only when it is the single match.
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys shorter than 6 characters are skipped in the text search.
            if (key.length() < 6) continue;
            // The lookarounds stop the key from touching a letter, digit, underscore or hyphen, so
            // ORD12345 matches in "order ORD12345." but not inside ORD123456.
            java.util.regex.Matcher matcher = Pattern.compile(
                    "(?<![A-Za-z0-9_-])" + Pattern.quote(key)
                            + "(?![A-Za-z0-9_-])").matcher(text);
            if (matcher.find()) {
                // A second mentioned key makes the link ambiguous, so nothing is returned,
                // whatever order the keys come in.
                if (!match.isEmpty()) return "";
                match = key;
            }
        }
        return match;
    }
}
