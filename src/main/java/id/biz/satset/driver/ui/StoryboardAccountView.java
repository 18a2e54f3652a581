/*
 * Draws four account screens onto a canvas and puts invisible buttons over their tappable spots: a
 * notification detail (mode 0), an order history (mode 1), a wallet (mode 2) and a notification
 * center (mode 3). reload reads the persisted history, wallet and notification data from
 * host.runtime preferences into fields, then calls rebuild. rebuild recreates the tap targets as
 * transparent child views, each paired with a rectangle in a 691-unit-wide design space. onMeasure
 * and onLayout scale those rectangles to pixels, and onDraw paints the matching screen at the same
 * coordinates. reload must run before the view is used, because rebuild and the mode 3 callbacks
 * rely on fields that only reload fills in. The history list sits in a nested ScrollView whose
 * OrderRows child draws the cards and hosts one button per order.
 */
package id.biz.satset.driver.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import id.biz.satset.driver.backend.DriverRuntime;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A hand-drawn screen whose layout lives in fixed design coordinates. The drawing methods and the
 * matching positions in rebuild repeat the same numbers, so moving a drawn element means moving
 * its tap rectangle as well.
 */
public final class StoryboardAccountView extends ViewGroup {
    /**
     * Brand colours shared by several drawing methods, for text, status accents and icons.
     */
    private static final int NAVY = 0xff080c2b, BLUE = 0xff0035de, GREEN = 0xff008e15, RED = 0xffe50020;
    private final StoryboardAccountActivity host;
    private final int mode;
    /**
     * One Paint serves every drawing helper. Each helper sets the style, shader and colour it
     * needs, and helpers that switch to STROKE or add a shader or shadow reset that state
     * afterwards, so the next helper starts from a plain fill.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    private final Typeface heavy = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Decoded asset bitmaps keyed by asset name, filled lazily by img and recycled in
     * onDetachedFromWindow.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Maps each child view to its rectangle in design units. The linked map keeps insertion order,
     * so children are measured and laid out in the order rebuild added them.
     */
    private final Map<View, RectF> areas = new LinkedHashMap<>();
    /**
     * Pixels per design unit, set in onMeasure to width / 691. It stays 1 until the first measure
     * pass.
     */
    private float scale = 1f;
    /**
     * Height of the screen in design units. onMeasure multiplies it by scale and uses the larger
     * of that and the usable screen height.
     */
    private float contentHeight = 1410f;
    /**
     * History filters: the selected service chip label, the selected status label and the live
     * search text. All three are passed to StoryboardData.filter.
     */
    private String service = "Semua", status = "Semua Status", query = "";
    /**
     * The known flags decide whether a figure is drawn or replaced by "—". known covers the
     * balance, txKnown the transactions, historyKnown the order history and profileKnown the
     * verification state.
     */
    private boolean balanceVisible = true, known, txKnown, historyKnown, profileKnown, verified;
    /**
     * Selected earnings period, 0 to 2, matching the three segments of the wallet summary. It also
     * offsets the highlighted segment by 209 units per step.
     */
    private int period;
    private long balance;
    private List<StoryboardData.Order> orders = new ArrayList<>();
    private List<StoryboardData.Order> shown = new ArrayList<>();
    private List<StoryboardData.Transaction> transactions = new ArrayList<>();
    /**
     * note is the notification JSON shown in mode 0, and linked is the stored order that
     * StoryboardData.linkedOrder matched to it, if any.
     */
    private JSONObject linked, note;
    private String linkedId = "";
    private String noticeTab = "Semua";
    /**
     * Time in milliseconds of the last "mark all read". unread treats every notice with a
     * timestamp at or before it as read.
     */
    private long readAllAt;
    private List<StoryboardData.Notice> notices = new ArrayList<>(), filteredNotices = new ArrayList<>();
    /**
     * search, orderRows and orderScroll are created once and reused by every rebuild, so the typed
     * query and the scroll position survive the removeAllViews that rebuild performs.
     */
    private EditText search;
    private OrderRows orderRows;
    private ScrollView orderScroll;
    private SharedPreferences noticePrefs;

    /**
     * setWillNotDraw(false) is required because a ViewGroup skips onDraw by default, and all
     * visible content of this view comes from onDraw.
     */
    public StoryboardAccountView(StoryboardAccountActivity host, int mode) { super(host); this.host = host; this.mode = mode; setWillNotDraw(false); setBackgroundColor(0xfff4f7ff); }

    /**
     * Reads every persisted value the screens need, loads the notification data that only modes 0
     * and 3 use, and finishes with rebuild so the tap targets match the fresh state.
     */
    public void reload() {
        // historyKnown only checks that the "entries" key exists, so an explicitly stored empty
        // list "[]" still counts as known and shows a count of 0 rather than "—".
        historyKnown = host.runtime.prefs("driver_order_history_v1").contains("entries");
        orders = StoryboardData.orders(host.runtime.prefs("driver_order_history_v1").getString("entries", "[]"));
        // The balance counts as known only when the balance_known flag is set and the stored
        // "balance" value is a Number. Reading it through getAll() accepts a value stored as
        // either int or long. For example, an Integer 50000 becomes 50000L, where getLong would
        // throw for an Integer. Otherwise the balance is 0 and is drawn as "—".
        SharedPreferences wallet = host.runtime.prefs("driver_wallet_v1"); known = wallet.getBoolean("balance_known", false) && wallet.getAll().get("balance") instanceof Number; balance = known ? ((Number) wallet.getAll().get("balance")).longValue() : 0L; txKnown = wallet.getBoolean("transactions_known", false); profileKnown = wallet.getBoolean("profile_known", false); verified = wallet.getBoolean("verified", false); transactions = StoryboardData.transactions(wallet.getString("transactions", "[]"));
        if (mode == 0) loadNotification();
        // Mode 3 restores the saved category tab and falls back to "Semua" for any value outside
        // the four tab labels. read_all_at is stored as a string, and a missing or unparsable
        // value gives 0, meaning no bulk read has happened.
        if (mode == 3) { noticePrefs = host.runtime.prefs("driver_notifications_v1"); noticeTab = noticePrefs.getString("selected_tab", "Semua"); if (!Arrays.asList("Semua", "Pesanan", "Akun", "Lainnya").contains(noticeTab)) noticeTab = "Semua"; notices = StoryboardData.notices(noticePrefs.getString("entries", "[]")); try { readAllAt = Long.parseLong(noticePrefs.getString("read_all_at", "0")); } catch (Exception error) { readAllAt = 0L; } }
        rebuild();
    }

    /**
     * Finds the notification to show. It looks up the stored entry by the intent's notificationId,
     * or by its index extra when there is no id, and falls back to the intent's snapshot JSON. It
     * then marks the notification read and resolves which stored order it refers to.
     */
    private void loadNotification() {
        SharedPreferences prefs = host.runtime.prefs("driver_notifications_v1");
        // note is cleared first, so a lookup that finds nothing leaves the empty state rather than
        // a notification from an earlier reload.
        String id = host.getIntent().getStringExtra("notificationId"); int index = host.getIntent().getIntExtra("index", -1); note = null;
        try {
            JSONArray entries = new JSONArray(prefs.getString("entries", "[]"));
            // With no id, the position is used directly. optJSONObject returns null for an
            // out-of-range position, including the default -1, which leads to the "not available"
            // card.
            if (id == null || id.isEmpty()) note = entries.optJSONObject(index);
            else for (int i = 0; i < entries.length(); i++) { JSONObject candidate = entries.optJSONObject(i); if (candidate != null && id.equals(candidate.optString("id"))) { note = candidate; break; } }
            // The snapshot is consulted only when an id was given but no stored entry carried it,
            // and it is accepted only if its own id matches.
            if ((note == null) && id != null) {
                JSONObject candidate = new JSONObject(host.getIntent().getStringExtra("snapshot"));
                if (id.equals(candidate.optString("id"))) note = candidate;
            }
            // The read marker key falls back to timestamp and index when the note has no id. For
            // example, timestamp 42 at index 3 gives "read_42_3". The write happens only when the
            // flag is not yet set, which avoids a needless preferences commit on every reload.
            if (note != null) { String read = note.optString("id"); if (read.isEmpty()) read = note.optLong("timestamp") + "_" + index; if (!prefs.getBoolean("read_" + read, false)) prefs.edit().putBoolean("read_" + read, true).apply(); }
            // Stored runtime orders form one JSON object keyed by order id. linkedOrder picks the
            // key, and optJSONObject returns null when no order carries that key.
            JSONObject linkedOrders = new JSONObject(host.runtime.prefs("driver_runtime_v1").getString("orders", "{}"));
            linkedId = StoryboardData.linkedOrder(note, linkedOrders); linked = linkedOrders.optJSONObject(linkedId);
        } catch (Exception error) { linked = null; linkedId = ""; }
    }


    /**
     * Adds a borderless, textless Button as a tap target. Its minimum sizes and padding are zeroed
     * so it can take exactly the scaled rectangle, and the description gives it an accessible
     * label. The rectangle is in design units, and the button is registered in areas so onMeasure
     * and onLayout can size it.
     */
    private void hit(String description, float x, float y, float width, float height, Runnable action) {
        Button button = new Button(getContext()); button.setBackground(new ColorDrawable(0)); button.setText(""); button.setContentDescription(description); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0); button.setOnClickListener(v -> action.run()); areas.put(button, new RectF(x, y, x + width, y + height)); addView(button);
    }

    /**
     * Tears down all children and recreates the tap targets for the current mode and state.
     * Callbacks that change state call it again, because labels such as the balance toggle and the
     * positions of notice cards depend on that state. The back target is always added first.
     */
    private void rebuild() {
        removeAllViews(); areas.clear(); hit("Kembali", 16f, 7f, 83f, 80f, host::finish);
        if (mode == 1) {
            // These chip positions and widths repeat those in history(). Changing one set without
            // the other misplaces the taps.
            String[] labels = {"Semua", "Ride", "Express", "Food", "Muslimah"}; float[] x = {14, 161, 282, 423, 543}, width = {135, 111, 131, 110, 134};
            // value is copied into a per-iteration local so each lambda captures its own label
            // rather than the loop index.
            for (int i = 0; i < labels.length; i++) { String value = labels[i]; hit("Layanan " + value, x[i], 261f, width[i], 60f, () -> { service = value; rebuild(); }); }
            // The search field is built once. Each keystroke updates query and calls
            // refreshOrderHits instead of rebuild, so the field is never detached and does not
            // lose focus while the user types.
            if (search == null) { search = new EditText(getContext()); search.setSingleLine(true); search.setTextColor(NAVY); search.setBackgroundColor(0); search.setPadding(0, 0, 0, 0); search.setHint("Cari Order (ID, pelanggan, atau lokasi)"); search.setHintTextColor(0xff4d5265); search.setTypeface(regular); search.setContentDescription("Cari order berdasarkan ID, pelanggan, atau lokasi"); search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { query = s.toString(); refreshOrderHits(); } @Override public void afterTextChanged(Editable s) {} }); }
            // The field starts at x 87, just right of the grey search-icon box that history()
            // draws from x 17 to 82.
            areas.put(search, new RectF(87f, 354f, 509f, 408f)); addView(search);
            // The dialog preselects the current status through indexOf. status is only ever set
            // from this same array, so the index is always valid. Picking an item refilters the
            // list without a full rebuild.
            hit("Filter status order", 529f, 350f, 148f, 62f, () -> { String[] statuses = {"Semua Status", "Selesai", "Dibatalkan"}; new AlertDialog.Builder(host).setTitle("Filter Order").setSingleChoiceItems(statuses, Arrays.asList(statuses).indexOf(status), (dialog, which) -> { status = statuses[which]; dialog.dismiss(); refreshOrderHits(); }).setNegativeButton("Tutup", null).show(); });
            refreshOrderHits();
        } else if (mode == 2) {
            // The accessible label names the action the tap will perform, so the toggle calls
            // rebuild to swap it.
            hit(balanceVisible ? "Sembunyikan saldo" : "Tampilkan saldo", 217f, 220f, 65f, 56f, () -> { balanceVisible = !balanceVisible; rebuild(); });
            hit("Isi Saldo", 15f, 374f, 663f, 136f, () -> host.openWalletFlow("select"));
            // The three period segments are 209 units wide from x 31, giving x 31, 240 and 449.
            // These match the highlight box that wallet() draws for period.
            for (int i = 0; i < 3; i++) { int value = i; hit(new String[]{"Hari ini", "7 hari", "30 hari"}[i], 31f + i * 209f, 726f, 209f, 46f, () -> { period = value; rebuild(); }); }
            // The page grows by 81 units per transaction row, capped at five rows. With 5 rows,
            // 1034 + 405 = 1439 exceeds 1410. With 4 rows, 1034 + 324 = 1358, so the 1410 minimum
            // applies.
            hit("Lihat semua transaksi", 514f, 883f, 153f, 60f, this::allTransactions); contentHeight = Math.max(1410f, 1034f + Math.min(5, transactions.size()) * 81f);
        } else if (mode == 3) {
            String[] labels = {"Semua", "Pesanan", "Akun", "Lainnya"}; float[] x = {20, 203, 377, 520}, width = {177, 166, 136, 158};
            // The chosen tab is persisted under selected_tab so reload restores it. noticePrefs is
            // non-null here only because reload assigned it for mode 3 before calling rebuild.
            for (int i = 0; i < labels.length; i++) { String value = labels[i]; hit("Kategori " + value, x[i], 257f, width[i], 57f, () -> { noticeTab = value; noticePrefs.edit().putString("selected_tab", value).apply(); rebuild(); }); }
            // Stores the current time as the read-all cutoff, as a string matching how reload
            // parses it. After this, unread reports no notice with an earlier or equal timestamp.
            hit("Tandai semua notifikasi dibaca", 402f, 334f, 275f, 55f, () -> { readAllAt = System.currentTimeMillis(); noticePrefs.edit().putString("read_all_at", String.valueOf(readAllAt)).apply(); rebuild(); });
            // "Semua" lets every notice through. The other tabs keep only notices whose category
            // equals the tab label exactly.
            filteredNotices = new ArrayList<>(); for (StoryboardData.Notice item : notices) if (noticeTab.equals("Semua") || noticeTab.equals(item.category)) filteredNotices.add(item);
            // This walk repeats notificationCenter's layout: each non-empty group adds a 67-unit
            // header, each card 132 units (a 112-unit card plus a 20-unit gap), and each group 4
            // more. For example, one group of two notices places cards at 475 and 607 and ends at
            // 743, so contentHeight stays at 1410.
            float y = 408f; long now = System.currentTimeMillis();
            for (int group = 0; group < 3; group++) {
                // Only group numbers 0, 1 and 2 are walked. A notice that noticeGroup puts
                // anywhere else gets neither a tap target here nor a card in notificationCenter.
                List<StoryboardData.Notice> sameDay = new ArrayList<>(); for (StoryboardData.Notice item : filteredNotices) if (StoryboardData.noticeGroup(item.timestamp, now) == group) sameDay.add(item);
                if (sameDay.isEmpty()) continue; y += 67f;
                for (StoryboardData.Notice item : sameDay) { hit("Buka notifikasi " + item.title, 20f, y, 655f, 112f, () -> host.openNotice(item)); y += 132f; }
                y += 4f;
            }
            contentHeight = Math.max(1410f, y + 30f);
        } else {
            // This branch covers mode 0 and every mode other than 1 to 3. Without a linked order,
            // the same rectangle opens an explanatory dialog instead of the order.
            if (linked != null) hit("Lihat Detail Pesanan", 20f, 1074f, 652f, 84f, () -> host.openLinked(linkedId, linked)); else hit("Informasi keterkaitan pesanan", 20f, 1074f, 652f, 84f, () -> host.info("Detail Pesanan", "Notifikasi ini belum memiliki ID pesanan yang cocok dengan data akun. Muat ulang notifikasi setelah sinkronisasi."));
            // Same rectangle as the outline drawn by backButton.
            hit("Kembali ke Notifikasi", 20f, 1183f, 652f, 80f, host::finish); contentHeight = 1410f;
        }
        // Children and contentHeight may both have changed, so a new measure and layout pass is
        // requested along with a redraw.
        requestLayout(); invalidate();
    }

    /**
     * Recomputes the filtered order list, creates the scroll container on first use, rebuilds one
     * button per shown order and places the container between design y 440 and 1210.
     */
    private void refreshOrderHits() {
        shown = StoryboardData.filter(orders, service, status, query);
        // fillViewport makes OrderRows at least as tall as the scroll area, so the cards'
        // background fills it even with few orders.
        if (orderScroll == null) { orderScroll = new ScrollView(getContext()); orderScroll.setFillViewport(true); orderScroll.setVerticalScrollBarEnabled(false); orderScroll.setBackgroundColor(0); orderRows = new OrderRows(); orderScroll.addView(orderRows, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); }
        // The ScrollView is re-added only when it has no parent. rebuild's removeAllViews detaches
        // it, while calls from the search field or the status dialog leave it attached.
        orderRows.rebuild(); areas.put(orderScroll, new RectF(0f, 440f, 691f, 1210f)); if (orderScroll.getParent() == null) addView(orderScroll); contentHeight = 1410f; requestLayout(); invalidate();
    }

    private void allTransactions() { host.openWalletFlow("history"); }
    // All drawing and hit areas use a 691-unit-wide design space scaled to the view width.
    @Override protected void onMeasure(int widthSpec, int heightSpec) { int width = MeasureSpec.getSize(widthSpec); scale = width / 691f; setMeasuredDimension(width, Math.max((int) (getResources().getDisplayMetrics().heightPixels - 48 * getResources().getDisplayMetrics().density), Math.round(contentHeight * scale))); if (search != null) search.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 23f); for (Map.Entry<View, RectF> item : areas.entrySet()) { float areaWidth = item.getValue().width() * scale, height = item.getValue().height() * scale; item.getKey().measure(MeasureSpec.makeMeasureSpec(Math.round(areaWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(height), MeasureSpec.EXACTLY)); } }
    /**
     * Places each child at its scaled left and top, rounded to whole pixels, using the size that
     * onMeasure fixed exactly from the same rectangle.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { for (Map.Entry<View, RectF> item : areas.entrySet()) { int x = Math.round(item.getValue().left * scale), y = Math.round(item.getValue().top * scale); item.getKey().layout(x, y, x + item.getKey().getMeasuredWidth(), y + item.getKey().getMeasuredHeight()); } }

    /**
     * Fills the whole view height with the background gradient, then draws the screen for mode in
     * design units. Modes 0, 1 and 2 are named, and any other value draws the notification center.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.save(); canvas.scale(scale, scale);
        // getHeight() is in pixels, so dividing by scale converts it to design units under the
        // scaled canvas.
        gradient(canvas, 0, 0, 691, getHeight() / scale, 0xfff4f8ff, 0xfff0f4ff);
        if (mode == 0) notification(canvas); else if (mode == 1) history(canvas); else if (mode == 2) wallet(canvas); else notificationCenter(canvas);
        canvas.restore();
    }

    /**
     * The shader is removed after the fill so later helpers draw with plain colours.
     */
    private void gradient(Canvas canvas, float x, float y, float width, float height, int start, int end) { paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(x, y, x + width, y + height, start, end, Shader.TileMode.CLAMP)); canvas.drawRect(x, y, x + width, y + height, paint); paint.setShader(null); }
    private void box(Canvas canvas, float x, float y, float width, float height, float radius, int color) { paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(color); canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint); }
    /**
     * The shadow layer is set only for this one rounded fill and then cleared, so other shapes
     * stay shadowless.
     */
    private void card(Canvas canvas, float x, float y, float width, float height, float radius, int color) { paint.setShadowLayer(5, 0, 3, 0x33566a9e); box(canvas, x, y, width, height, radius, color); paint.clearShadowLayer(); }
    /**
     * Draws a stroked rounded rectangle and restores FILL, which most other helpers assume.
     */
    private void outline(Canvas canvas, float x, float y, float width, float height, float radius, int color, float stroke) { paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setColor(color); canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint); paint.setStyle(Paint.Style.FILL); }
    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float stroke) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(color); paint.setShader(null); canvas.drawLine(x1, y1, x2, y2, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * A null value prints as "—". When maxWidth is positive and the text is wider, it is cut with
     * a trailing ellipsis, and a maxWidth of 0 or less disables cutting.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean strong, float maxWidth) { if (value == null) value = "—"; paint.setTypeface(strong ? bold : regular); paint.setTextSize(size); paint.setTextScaleX(1f); paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setShader(null); if (maxWidth > 0 && paint.measureText(value) > maxWidth) value = android.text.TextUtils.ellipsize(value, new TextPaint(paint), maxWidth, android.text.TextUtils.TruncateAt.END).toString(); canvas.drawText(value, x, y, paint); }
    /**
     * Shrinks the font in proportion to the overflow, but never below 15. For example, text 200
     * wide at size 22 in a 100-wide slot asks for size 11, is clamped to 15, and text then
     * ellipsizes what still overflows.
     */
    private void fitText(Canvas canvas, String value, float x, float y, float size, int color, boolean strong, float maxWidth) { paint.setTypeface(strong ? bold : regular); paint.setTextSize(size); float width = paint.measureText(value); text(canvas, value, x, y, Math.max(15f, width > maxWidth ? size * maxWidth / width : size), color, strong, maxWidth); }
    /**
     * Measures with the same typeface and size that text will use, so the string's midpoint lands
     * on x.
     */
    private void center(Canvas canvas, String value, float x, float y, float size, int color, boolean strong) { paint.setTypeface(strong ? bold : regular); paint.setTextSize(size); text(canvas, value, x - paint.measureText(value) / 2f, y, size, color, strong, 0f); }
    /**
     * Ellipsizes first, then measures the possibly shortened string so its right end sits on
     * rightEdge. It passes 0 to text so no second cut is made.
     */
    private void right(Canvas canvas, String value, float rightEdge, float y, float size, int color, boolean strong, float maxWidth) { paint.setTypeface(strong ? bold : regular); paint.setTextSize(size); String shown = maxWidth > 0 ? android.text.TextUtils.ellipsize(value, new TextPaint(paint), maxWidth, android.text.TextUtils.TruncateAt.END).toString() : value; text(canvas, shown, rightEdge - paint.measureText(shown), y, size, color, strong, 0f); }

    /**
     * Wraps text into at most maxLines lines with an ellipsis and returns the y below the block.
     * The extra line spacing is lineHeight minus the font's natural height, so lines advance by
     * exactly lineHeight. For example, a natural height of 34 and a lineHeight of 35 add 1 per
     * line.
     */
    private float paragraph(Canvas canvas, String value, float x, float y, float width, float size, int color, float lineHeight, int maxLines) {
        if (value == null) value = ""; TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG); textPaint.setTypeface(regular); textPaint.setTextSize(size); textPaint.setColor(color);
        // The layout width is kept at least 1, since StaticLayout cannot take a width below that.
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), textPaint, Math.max(1, Math.round(width))).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(lineHeight - (textPaint.descent() - textPaint.ascent()), 1f).setMaxLines(maxLines).setEllipsize(android.text.TextUtils.TruncateAt.END).build();
        // Translating by the ascent makes y the first line's baseline, as with drawText.
        canvas.save(); canvas.translate(x, y + textPaint.ascent()); layout.draw(canvas); canvas.restore(); return y + layout.getHeight();
    }

    /**
     * Loads account_storyboard/<name>.png from the assets on first use and caches it. A missing or
     * undecodable asset draws nothing, and because nothing is cached for it, loading is tried
     * again on every draw.
     */
    private void img(Canvas canvas, String name, float x, float y, float width, float height) {
        Bitmap image = images.get(name);
        if (image == null) try (InputStream in = getContext().getAssets().open("account_storyboard/" + name + ".png")) { image = BitmapFactory.decodeStream(in); if (image != null) images.put(name, image); } catch (Exception ignored) {}
        // A null source rectangle stretches the whole bitmap into the destination box.
        if (image != null) { paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(Color.WHITE); canvas.drawBitmap(image, null, new RectF(x, y, x + width, y + height), paint); }
    }

    /**
     * Draws a chevron that points right, or left when left is true. The left form adds a
     * horizontal shaft, giving the back-arrow shape.
     */
    private void arrow(Canvas canvas, float x, float y, boolean left, int color) { float direction = left ? -1f : 1f; line(canvas, x - 12f * direction, y - 13f, x + 2f * direction, y, color, 4f); line(canvas, x + 2f * direction, y, x - 12f * direction, y + 13f, color, 4f); if (left) line(canvas, x - 1f, y, x + 20f, y, color, 4f); }
    private void circle(Canvas canvas, float x, float y, float radius, int color) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); paint.setShader(null); canvas.drawCircle(x, y, radius, paint); }
    /**
     * A 42-unit-tall pill with its label centred horizontally and its baseline 29 units below the
     * top.
     */
    private void badge(Canvas canvas, String value, float x, float y, float width, int text, int background) { box(canvas, x, y, width, 42f, 23f, background); center(canvas, value, x + width / 2f, y + 29f, 25f, text, true); }

    /**
     * A map pin: a round head, a downward triangle ending 16 units below y, and a white centre
     * dot.
     */
    private void pin(Canvas canvas, float x, float y, int color) { circle(canvas, x, y - 6f, 11f, color); Path path = new Path(); path.moveTo(x - 9f, y); path.lineTo(x, y + 16f); path.lineTo(x + 9f, y); path.close(); paint.setColor(color); canvas.drawPath(path, paint); circle(canvas, x, y - 7f, 4f, Color.WHITE); }

    // Vector icons drawn on a 48x48 grid, scaled to the requested size.
    private void icon(Canvas canvas, String name, float x, float y, float size, int color) {
        // Translating then scaling maps the icon's 0 to 48 grid onto size units. For example, size
        // 29 gives a unit of about 0.60.
        canvas.save(); canvas.translate(x, y); float unit = size / 48f; canvas.scale(unit, unit);
        paint.setColor(color); paint.setStrokeWidth(3.5f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // Names matched by no branch draw nothing.
        if (name.equals("search")) { canvas.drawCircle(19, 19, 13, paint); canvas.drawLine(29, 29, 42, 42, paint); }
        else if (name.equals("calendar")) { canvas.drawRoundRect(5, 9, 43, 43, 4, 4, paint); canvas.drawLine(5, 19, 43, 19, paint); canvas.drawLine(14, 4, 14, 14, paint); canvas.drawLine(34, 4, 34, 14, paint); for (int col = 0; col < 3; col++) for (int row = 0; row < 2; row++) canvas.drawPoint(14 + col * 10, 27 + row * 9, paint); }
        else if (name.equals("clipboard")) { canvas.drawRoundRect(7, 8, 41, 45, 3, 3, paint); canvas.drawRoundRect(17, 3, 32, 13, 3, 3, paint); for (int i = 0; i < 3; i++) { float lineY = 23 + i * 7; canvas.drawLine(14, lineY, 33, lineY, paint); } }
        else if (name.equals("layers")) { for (int i = 0; i < 3; i++) { Path layer = new Path(); int offset = i * 8; layer.moveTo(3, offset + 16); layer.lineTo(24, offset + 5); layer.lineTo(45, offset + 16); layer.lineTo(24, offset + 27); layer.close(); canvas.drawPath(layer, paint); } }
        else if (name.equals("filter")) { for (int i = 0; i < 3; i++) { float lineY = 10 + i * 14; canvas.drawLine(4, lineY, 44, lineY, paint); box(canvas, i % 2 == 0 ? 13 : 30, lineY - 4, 6, 8, 2, color); } }
        else if (name.equals("chart")) { box(canvas, 3, 28, 9, 17, 2, color); box(canvas, 18, 16, 9, 29, 2, color); box(canvas, 33, 4, 9, 41, 2, color); }
        else if (name.equals("wallet") || name.equals("topup")) { canvas.drawRoundRect(4, 12, 44, 41, 5, 5, paint); canvas.drawArc(13, 3, 35, 22, 180, 180, false, paint); if (name.equals("topup")) { canvas.drawLine(24, 21, 24, 34, paint); canvas.drawLine(17, 27, 31, 27, paint); } else { canvas.drawRoundRect(29, 21, 46, 33, 3, 3, paint); canvas.drawPoint(35, 27, paint); } }
        else if (name.equals("coins")) { canvas.drawOval(3, 4, 43, 17, paint); for (int i = 0; i < 3; i++) { int offset = i * 10; canvas.drawArc(3, offset + 5, 43, offset + 24, 0, 180, false, paint); } canvas.drawLine(3, 10, 3, 37, paint); canvas.drawLine(43, 10, 43, 37, paint); }
        else if (name.equals("eye")) { Path eye = new Path(); eye.moveTo(2, 24); eye.quadTo(24, -3, 46, 24); eye.quadTo(24, 51, 2, 24); canvas.drawPath(eye, paint); canvas.drawCircle(24, 24, 7, paint); }
        else if (name.equals("bike")) { canvas.drawCircle(10, 36, 8, paint); canvas.drawCircle(38, 36, 8, paint); canvas.drawLine(10, 35, 18, 20, paint); canvas.drawLine(18, 20, 32, 35, paint); canvas.drawLine(10, 35, 32, 35, paint); canvas.drawLine(31, 14, 39, 35, paint); canvas.drawLine(30, 14, 39, 14, paint); canvas.drawCircle(23, 5, 4, paint); canvas.drawLine(22, 12, 18, 20, paint); canvas.drawLine(22, 12, 29, 20, paint); canvas.drawLine(29, 20, 34, 18, paint); }
        else if (name.equals("ticket")) { canvas.drawRect(5, 10, 43, 37, paint); canvas.drawLine(28, 12, 28, 35, paint); }
        else if (name.equals("hourglass")) { canvas.drawLine(9, 3, 39, 3, paint); canvas.drawLine(9, 45, 39, 45, paint); Path glass = new Path(); glass.moveTo(12, 4); glass.quadTo(10, 18, 24, 24); glass.quadTo(38, 30, 36, 44); glass.lineTo(12, 44); glass.quadTo(10, 30, 24, 24); glass.quadTo(38, 18, 36, 4); canvas.drawPath(glass, paint); }
        else if (name.equals("shield")) { Path shield = new Path(); shield.moveTo(24, 3); shield.lineTo(42, 11); shield.lineTo(40, 32); shield.lineTo(24, 45); shield.lineTo(8, 32); shield.lineTo(6, 11); shield.close(); canvas.drawPath(shield, paint); canvas.drawLine(15, 24, 22, 31, paint); canvas.drawLine(22, 31, 34, 17, paint); }
        else if (name.equals("arrowDown") || name.equals("arrowUp")) { float direction = name.equals("arrowDown") ? 1f : -1f; float tail = 24f - direction * 13f, tip = 24f + direction * 13f, wing = 24f + direction * 3f; canvas.drawLine(24, tail, 24, tip, paint); canvas.drawLine(14, wing, 24, tip, paint); canvas.drawLine(34, wing, 24, tip, paint); }
        else if (name.equals("plane")) { Path plane = new Path(); plane.moveTo(3, 19); plane.lineTo(45, 3); plane.lineTo(28, 45); plane.lineTo(21, 28); plane.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(plane, paint); }
        else if (name.equals("bell")) { Path bell = new Path(); bell.moveTo(7, 35); bell.quadTo(14, 27, 14, 16); bell.quadTo(14, 4, 24, 4); bell.quadTo(34, 4, 34, 16); bell.quadTo(34, 27, 41, 35); bell.close(); canvas.drawPath(bell, paint); canvas.drawArc(18, 34, 30, 46, 0, 180, false, paint); }
        else if (name.equals("percent")) { canvas.drawCircle(12, 12, 6, paint); canvas.drawCircle(36, 36, 6, paint); canvas.drawLine(8, 41, 40, 6, paint); }
        // FILL is restored because most icons leave the paint in STROKE, and the plane branch
        // switches it itself. restore undoes the translate and scale.
        paint.setStyle(Paint.Style.FILL); canvas.restore();
    }

    /**
     * Service names are matched case-insensitively, and anything unrecognised uses the ride art.
     * Only a cancelled ride has its own image. The height is 0.88 of the width to keep the art's
     * aspect.
     */
    private void serviceArt(Canvas canvas, String serviceName, float x, float y, float size, boolean cancelled) { String slug = serviceName.toLowerCase(Locale.ROOT); if (!Arrays.asList("ride", "express", "food", "muslimah").contains(slug)) slug = "ride"; String image = cancelled && slug.equals("ride") ? "ride_cancel" : slug; img(canvas, image, x, y, size, size * .88f); }

    /**
     * Draws the history screen's chrome: header, service chips, search box, filter button, empty
     * message and summary. The order cards themselves are drawn by OrderRows inside the scroll
     * view.
     */
    private void history(Canvas canvas) {
        header(canvas, false); box(canvas, 0, 244, 691, 100, 29, 0xfff4f7ff);
        String[] labels = {"Semua", "Ride", "Express", "Food", "Muslimah"};
        float[] x = {14, 161, 282, 423, 543}, w = {135, 111, 131, 110, 134};
        for (int i = 0; i < labels.length; i++) {
            // The highlighted chip is the one whose label equals the current service filter.
            boolean active = labels[i].equals(service); card(canvas, x[i], 261, w[i], 60, 30, active ? 0xff005bfa : Color.WHITE);
            // The first chip uses a vector icon, and the others use service art, which is why its
            // label starts farther right and has less width.
            if (i == 0) icon(canvas, "layers", x[i] + 16, 278, 29, active ? Color.WHITE : BLUE); else serviceArt(canvas, labels[i], x[i] + 11, 274, 30, false);
            fitText(canvas, labels[i], x[i] + (i == 0 ? 59 : 48), 298, 22, active ? Color.WHITE : NAVY, true, w[i] - (i == 0 ? 61 : 52));
        }
        card(canvas, 17, 351, 500, 60, 31, Color.WHITE); box(canvas, 17, 351, 65, 60, 30, 0xffe8edf7); icon(canvas, "search", 36, 367, 29, 0xff343b4d);
        card(canvas, 530, 350, 147, 62, 32, Color.WHITE); outline(canvas, 530, 350, 147, 62, 32, 0xff1010b5, 2); icon(canvas, "filter", 556, 367, 29, 0xff1010b5); text(canvas, "Filter", 598, 390, 27, 0xff1010b5, true, 70);
        // The empty message explains a failed search only when a query is typed. A list emptied by
        // the service or status filters alone shows the general message.
        if (shown.isEmpty()) { icon(canvas, "clipboard", 309, 508, 74, 0xff94acd2); center(canvas, "Belum ada riwayat order", 345, 631, 30, NAVY, true); center(canvas, query.isEmpty() ? "Order yang selesai atau dibatalkan akan tampil di sini." : "Tidak ada order yang cocok dengan pencarian.", 345, 670, 23, 0xff637088, false); }
        // The summary sits at y 1237, below the scroll area, which ends at 1210. It appears
        // whenever any order exists, even when the filters show none.
        if (!orders.isEmpty()) historySummary(canvas, 1237);
    }

    /**
     * Draws one order card at y within OrderRows' own coordinates, which start at 0 for the first
     * card.
     */
    private void orderCard(Canvas canvas, StoryboardData.Order order, float y) {
        card(canvas, 14, y, 663, 146, 33, 0xfffcfdff); boolean done = StoryboardData.complete(order), cancelled = StoryboardData.canceled(order);
        // The service colours take precedence. The cancelled red applies only to orders of any
        // other service.
        int colour = order.service.equalsIgnoreCase("Food") ? RED : order.service.equalsIgnoreCase("Express") ? 0xffe27a00 : order.service.equalsIgnoreCase("Muslimah") ? 0xff8000b5 : cancelled ? 0xffbd1244 : 0xff001bb8;
        // The tile background checks cancellation first, so a cancelled order of any service gets
        // the pink tile.
        box(canvas, 33, y + 16, 120, 113, 22, cancelled ? 0xfffde7ee : order.service.equalsIgnoreCase("Food") ? 0xffffe2e9 : order.service.equalsIgnoreCase("Express") ? 0xffffeedb : order.service.equalsIgnoreCase("Muslimah") ? 0xffefe6ff : 0xffdcefff);
        serviceArt(canvas, order.service, 55, y + 21, 77, cancelled); center(canvas, order.service, 93, y + 117, 28, colour, true); line(canvas, 165, y + 27, 165, y + 121, 0xffc9d2df, 2); text(canvas, "ID: " + order.id, 180, y + 34, 21, NAVY, true, 274); icon(canvas, "calendar", 181, y + 45, 23, NAVY); text(canvas, StoryboardData.date(order.timestamp), 210, y + 65, 22, NAVY, false, 247); pin(canvas, 191, y + 93, GREEN); text(canvas, StoryboardData.nonempty(order.pickup), 210, y + 95, 21, Color.BLACK, true, 242); pin(canvas, 191, y + 121, RED); text(canvas, StoryboardData.nonempty(order.destination), 210, y + 124, 21, Color.BLACK, true, 242);
        // Completed orders show their amount, or the raw fare text when the amount is unknown. All
        // other orders show "—". The badge falls back to the raw status for orders that are
        // neither complete nor cancelled.
        badge(canvas, done ? "✓  Selesai" : cancelled ? "×  Dibatalkan" : order.status, 464, y + 23, cancelled ? 153 : 128, done ? GREEN : cancelled ? RED : 0xff916100, done ? 0xffc9ffc9 : cancelled ? 0xffffc9d2 : 0xffffedbb); center(canvas, done ? (order.amountKnown ? StoryboardData.money(order.amount) : StoryboardData.nonempty(order.fare)) : "—", 532, y + 99, 34, 0xff05008c, true); arrow(canvas, 646, y + 73, false, 0xff101423);
    }

    /**
     * Totals are taken over shown, the filtered list, so the summary follows the active filters.
     * The date comes from the first entry of the unfiltered list.
     */
    private void historySummary(Canvas canvas, float y) {
        box(canvas, 15, y, 662, 131, 34, 0xffe0f1ff); icon(canvas, "chart", 33, y + 45, 44, 0xff0036db); text(canvas, "Ringkasan Order", 89, y + 58, 25, 0xff000ea1, true, 173); text(canvas, orders.isEmpty() ? "—" : StoryboardData.day(orders.get(0).timestamp), 90, y + 90, 23, 0xff40506c, false, 170); line(canvas, 266, y + 28, 266, y + 102, 0xff7ab5dc, 2); line(canvas, 375, y + 28, 375, y + 102, 0xff7ab5dc, 2); line(canvas, 487, y + 28, 487, y + 102, 0xff7ab5dc, 2);
        // The local known shadows the balance field. It turns false if any completed order in the
        // list lacks a known amount, which makes revenue display as "—".
        boolean known = true; int completed = 0, canceled = 0; long revenue = 0L;
        for (StoryboardData.Order order : shown) { if (StoryboardData.complete(order)) { completed++; revenue += order.amount; known &= order.amountKnown; } if (StoryboardData.canceled(order)) canceled++; }
        center(canvas, "Selesai", 320, y + 48, 22, NAVY, false); center(canvas, String.valueOf(completed), 320, y + 96, 43, GREEN, true); center(canvas, "Dibatalkan", 430, y + 48, 20, NAVY, false); center(canvas, String.valueOf(canceled), 430, y + 96, 43, RED, true); center(canvas, "Total Pendapatan", 580, y + 48, 21, NAVY, false); center(canvas, known ? StoryboardData.money(revenue) : "—", 580, y + 93, 35, 0xff030095, true);
    }

    /**
     * Fits the label and an optional check mark centred in a pill. The font shrinks from 22 when
     * needed. For example, with width 220 and trusted, the space left is 220 - 28 - 28 = 164, so a
     * label measuring 200 drops to about 18. The baseline is set from the font metrics so the text
     * is centred vertically.
     */
    private void accountBadge(Canvas canvas, String label, boolean trusted, float x, float y, float width, int text, int background) {
        box(canvas, x, y, width, 42, 21, background); paint.setTypeface(bold); paint.setTextScaleX(1f); paint.setTextSize(22f); float icon = trusted ? 20f : 0f; float available = width - 28f - (trusted ? icon + 8f : 0f); float measured = paint.measureText(label); if (measured > available) paint.setTextSize(available * 22f / measured); float contentWidth = paint.measureText(label) + (trusted ? icon + 8f : 0f); float start = x + (width - contentWidth) / 2f, centerY = y + 21f; Paint.FontMetrics m = paint.getFontMetrics(); float baseline = centerY - (m.ascent + m.descent) / 2f;
        // The check mark is two strokes, and start then moves past it so the label follows.
        if (trusted) { line(canvas, start + 2f, centerY, start + 8f, centerY + 6f, text, 3f); line(canvas, start + 8f, centerY + 6f, start + 18f, centerY - 6f, text, 3f); start += icon + 8f; }
        text(canvas, label, start, baseline, paint.getTextSize(), text, true, 0f); }

    /**
     * Draws the wallet screen: balance card, top-up button, today's income and expense, the period
     * summary and up to five recent transactions.
     */
    private void wallet(Canvas canvas) {
        header(canvas, true); card(canvas, 14, 202, 664, 157, 24, 0xff0332ec);
        // Clipping to the card's rounded shape keeps the gradient and the yellow swoosh inside the
        // corners. restore drops the clip before the white outline is drawn.
        canvas.save(); Path clipped = new Path(); clipped.addRoundRect(new RectF(14, 202, 678, 359), 24, 24, Path.Direction.CW); canvas.clipPath(clipped); gradient(canvas, 14, 202, 664, 157, 0xff070b99, 0xff0043ff); Path swoosh = new Path(); swoosh.moveTo(363, 359); swoosh.cubicTo(525, 340, 520, 280, 678, 342); swoosh.cubicTo(520, 305, 520, 355, 363, 359); paint.setColor(0xffffdb00); canvas.drawPath(swoosh, paint); canvas.restore(); outline(canvas, 14, 202, 664, 157, 24, Color.WHITE, 3);
        // The balance has three states: unknown ("—"), visible, and masked when the eye toggle
        // hides it.
        text(canvas, "Saldo Driver", 50, 258, 32, Color.WHITE, true, 189); icon(canvas, "eye", 234, 231, 36, Color.WHITE); text(canvas, !known ? "—" : balanceVisible ? StoryboardData.money(balance) : "Rp••••••", 50, 319, 56, Color.WHITE, true, 590);
        // The label has three states, but the badge colours follow only verified, and the check
        // mark appears only when the profile is both known and verified.
        String accountLabel = !profileKnown ? "Belum tersinkron" : verified ? "Akun Terverifikasi" : "Belum Terverifikasi"; accountBadge(canvas, accountLabel, profileKnown && verified, 434, 228, 220, verified ? 0xff0c660a : 0xff936300, verified ? 0xffe5ffc9 : 0xffffedcc);
        card(canvas, 15, 374, 663, 136, 25, Color.WHITE); box(canvas, 24, 382, 644, 118, 21, 0xffd9ebff); icon(canvas, "topup", 318, 394, 57, 0xff0800be); center(canvas, "Isi Saldo", 346, 481, 33, 0xff040728, true);
        moneyCard(canvas, 14, 532, 326, true); moneyCard(canvas, 352, 532, 326, false);
        // The highlight box moves by 209 units per period index, under the white label of the
        // selected segment.
        card(canvas, 15, 670, 663, 199, 24, Color.WHITE); icon(canvas, "chart", 32, 683, 36, 0xff002ddd); text(canvas, "Ringkasan Pendapatan", 81, 706, 29, 0xff0018bf, true, 560); box(canvas, 31, 726, 625, 46, 17, 0xffedf2ff); outline(canvas, 31, 726, 625, 46, 17, 0xffd0d8ee, 2); box(canvas, 31 + period * 209f, 726, 209, 46, 17, 0xff073bff); String[] periods = {"Hari Ini", "7 Hari", "30 Hari"}; for (int i = 0; i < periods.length; i++) center(canvas, periods[i], 135 + i * 209f, 757, 25, period == i ? Color.WHITE : NAVY, period == i);
        // Sums the transactions since the period start: positive amounts add to income, and
        // negative amounts add their magnitude to expense. For example, +50000 and -2000 give an
        // income of 50000 and an expense of 2000, so the net is 48000. Any transaction in the
        // period with an unknown amount blanks both figures. The order count covers only completed
        // orders since the start.
        long start = StoryboardData.periodStart(period, System.currentTimeMillis()); boolean txKnown = this.txKnown; long income = 0, expense = 0; for (StoryboardData.Transaction item : transactions) if (item.timestamp >= start) { txKnown &= item.amountKnown; if (item.amount > 0) income += item.amount; else expense -= item.amount; } int count = 0; for (StoryboardData.Order item : orders) if (item.timestamp >= start && StoryboardData.complete(item)) count++;
        // The order count shows "—" only when the history key was never stored.
        line(canvas, 191, 795, 191, 849, 0xffdbe4ef, 2); line(canvas, 431, 795, 431, 849, 0xffdbe4ef, 2); icon(canvas, "calendar", 34, 800, 38, 0xff0036db); text(canvas, "Total Order", 86, 809, 22, NAVY, false, 106); text(canvas, historyKnown ? String.valueOf(count) : "—", 86, 847, 32, NAVY, true, 100); icon(canvas, "coins", 209, 801, 41, 0xff0036db); text(canvas, "Pendapatan Kotor", 262, 809, 22, NAVY, false, 167); text(canvas, txKnown ? StoryboardData.money(income) : "—", 262, 847, 31, NAVY, true, 167); icon(canvas, "wallet", 450, 800, 35, 0xff0036db); text(canvas, "Pendapatan Bersih", 500, 809, 21, NAVY, false, 164); text(canvas, txKnown ? StoryboardData.money(income - expense) : "—", 500, 847, 31, GREEN, true, 167);
        // The card's bottom is max(1075, rows × 81 + 948). For example, 1 row gives 1029, so 1075
        // is used, while 5 rows reach 1353. The rows start at 944 and are 81 apart, and every row
        // but the last gets a divider.
        card(canvas, 15, 883, 663, Math.max(1075, Math.min(5, transactions.size()) * 81 + 948) - 883, 25, Color.WHITE); icon(canvas, "clipboard", 34, 893, 36, BLUE); text(canvas, "Riwayat Transaksi", 80, 921, 29, 0xff0018bf, true, 400); text(canvas, "Lihat Semua", 520, 918, 23, 0xff0018bf, true, 120); arrow(canvas, 647, 909, false, 0xff0018bf); if (transactions.isEmpty()) { center(canvas, this.txKnown ? "Belum ada transaksi" : "Belum tersinkron", 346, 1004, 27, NAVY, true); center(canvas, "Transaksi dompet akan tampil di sini.", 346, 1042, 23, 0xff637088, false); } for (int i = 0; i < Math.min(5, transactions.size()); i++) transactionRow(canvas, transactions.get(i), 944 + i * 81, i < Math.min(5, transactions.size()) - 1);
    }

    /**
     * Totals today's transactions only, using the start-of-day time. The income card sums positive
     * amounts, and the expense card sums the magnitudes of negative ones, so zero amounts count in
     * neither. An unknown amount today blanks the figure.
     */
    private void moneyCard(Canvas canvas, float x, float y, float width, boolean income) { boolean known = txKnown; long start = StoryboardData.startOfDay(System.currentTimeMillis()); long total = 0; for (StoryboardData.Transaction item : transactions) if (item.timestamp >= start) { known &= item.amountKnown; if (income && item.amount > 0) total += item.amount; if (!income && item.amount < 0) total -= item.amount; } card(canvas, x, y, width, 123, 24, income ? 0xffeffff2 : 0xffffeef2); circle(canvas, x + 57, y + 57, 43, income ? 0xffc8efc6 : 0xffffc6d0); img(canvas, income ? "income_wallet" : "expense_wallet", x + 14, y + 15, 87, 87); float left = x + 118, textWidth = width - 126; text(canvas, income ? "Pemasukan" : "Pengeluaran", left, y + 34, 26, income ? 0xff0c2114 : RED, true, textWidth); text(canvas, known ? StoryboardData.money(total) : "—", left, y + 78, 35, NAVY, true, textWidth); text(canvas, "(Hari ini)", left, y + 107, 23, NAVY, false, textWidth); }

    /**
     * Zero amounts count as positive. A row is treated as a fee when its type contains "fee" or
     * its title contains "biaya", which gives it a percent icon and a blue-grey accent instead of
     * green or red. The amount is right-aligned with its sign and the absolute value.
     */
    private void transactionRow(Canvas canvas, StoryboardData.Transaction item, float y, boolean divider) { boolean positive = item.amount >= 0; int colour = positive ? GREEN : RED; String type = item.type.toLowerCase(Locale.ROOT); boolean fee = type.contains("fee") || item.title.toLowerCase(Locale.ROOT).contains("biaya"); int accent = fee ? 0xff527ca4 : colour; circle(canvas, 69, y + 35, 36, positive ? 0xffc8efc6 : fee ? 0xffd4e3ef : 0xffffbdc5); circle(canvas, 69, y + 35, 23, accent); icon(canvas, fee ? "percent" : positive ? "arrowDown" : "arrowUp", 53, y + 19, 32, Color.WHITE); text(canvas, StoryboardData.nonempty(item.title), 117, y + 25, 26, Color.BLACK, true, 340); text(canvas, StoryboardData.date(item.timestamp), 117, y + 55, 24, NAVY, false, 350); right(canvas, item.amountKnown ? ((positive ? "+ " : "- ") + StoryboardData.money(Math.abs(item.amount))) : "—", 654, y + 41, 29, accent, true, 195); if (divider) line(canvas, 33, y + 76, 654, y + 76, 0xffdce2ef, 2); }

    /**
     * Draws the notification detail. When no notification was found, it draws a short "not
     * available" card and the back button and stops.
     */
    private void notification(Canvas canvas) {
        gradient(canvas, 0, 0, 691, 194, 0xff002460, 0xff0055b0); Path curve = new Path(); curve.moveTo(526, 0); curve.lineTo(691, 0); curve.lineTo(691, 147); curve.cubicTo(630, 145, 632, 175, 535, 194); curve.lineTo(400, 194); curve.cubicTo(569, 140, 630, 71, 691, 0); paint.setColor(0xff04448e); canvas.drawPath(curve, paint);
        img(canvas, "satset_driver_logo_light", 216, 20, 260, 69); arrow(canvas, 54, 60, true, Color.WHITE);
        center(canvas, "Detail Notifikasi", 345, 142, 42, Color.WHITE, true); box(canvas, 0, 175, 691, 49, 27, 0xfff3f6ff);
        if (note == null) { card(canvas, 14, 198, 663, 329, 27, Color.WHITE); center(canvas, "Notifikasi tidak tersedia", 345, 327, 35, NAVY, true); center(canvas, "Kembali dan muat ulang daftar notifikasi.", 345, 372, 25, 0xff4b5264, false); backButton(canvas); return; }
        // Orders get a green bike tile, and their heading becomes "Pesanan Baru" when the
        // lowercased title contains "baru" or "masuk". The read badge is fixed because
        // loadNotification has already stored the read flag. The clip keeps the long title and the
        // two-line body inside the top card.
        card(canvas, 14, 198, 663, 329, 27, 0xfffcfdff); boolean order = note.optString("category").equals("Pesanan"); box(canvas, 40, 226, 96, 96, 28, order ? 0xff00ae5a : 0xff0075e5); icon(canvas, order ? "bike" : "clipboard", 56, 245, 64, Color.WHITE); text(canvas, order ? (note.optString("title").toLowerCase(Locale.ROOT).matches(".*(baru|masuk).*") ? "Pesanan Baru" : "Pesanan") : note.optString("category", "Notifikasi"), 153, 257, 32, NAVY, true, 290); text(canvas, StoryboardData.notificationTime(note.optLong("timestamp")), 153, 296, 26, 0xff444657, false, 290); badge(canvas, "✓  Sudah dibaca", 455, 248, 199, 0xff155c3b, 0xffdeefe4); line(canvas, 39, 340, 655, 340, 0xffdce0e9, 1.5f); canvas.save(); canvas.clipRect(35, 360, 660, 514); text(canvas, StoryboardData.nonempty(note.optString("title")), 39, 404, 43, 0xff03051b, true, 610); paragraph(canvas, note.optString("body"), 39, 455, 610, 29, 0xff3c3c4b, 35, 2); canvas.restore();
        card(canvas, 20, 563, 652, 458, 24, Color.WHITE); box(canvas, 20, 563, 652, 106, 25, 0xff0057c5); Path info = new Path(); info.moveTo(510, 639); info.cubicTo(620, 625, 627, 566, 665, 563); info.lineTo(672, 640); info.close(); paint.setColor(0xff0c9bed); canvas.drawPath(info, paint); icon(canvas, "clipboard", 53, 579, 38, Color.WHITE); text(canvas, "Informasi Pesanan", 114, 607, 34, Color.WHITE, true, 530); box(canvas, 20, 636, 652, 385, 24, Color.WHITE);
        // Every value falls back to "—" when there is no linked order, and the status falls back
        // to "Belum tersinkron". first tries alternative keys because stored orders may carry the
        // address under any of them.
        String[] rowLabels = {"ID Pesanan", "Layanan", "Titik Jemput", "Tujuan", "Status"}; String[] rowValues = {linked == null ? "—" : "#" + linkedId, linked == null ? "—" : DriverRuntime.service(linked), linked == null ? "—" : first(linked, "pickupAddress", "from", "merchantAddress"), linked == null ? "—" : first(linked, "destinationAddress", "to", "deliveryAddress"), linked == null ? "Belum tersinkron" : statusLabel(linked.optString("status"))};
        // The rows are 76 units apart. Pickup and destination show pins, the others show icons.
        // Service and status appear as badges, the rest as right-aligned text, with dividers under
        // the first four rows.
        for (int i = 0; i < 5; i++) { float row = 646 + i * 76f; box(canvas, 44, row + 7, 58, 52, 18, i == 2 ? 0xffeaf7ef : i == 3 ? 0xffffeff3 : 0xffedf6ff); if (i == 2 || i == 3) pin(canvas, 73, row + 35, i == 2 ? 0xff009848 : 0xffdc0034); else icon(canvas, i == 0 ? "ticket" : i == 1 ? "bike" : "hourglass", 57, row + 18, 32, i == 4 ? 0xfff0a000 : 0xff0082de); text(canvas, rowLabels[i], 123, row + 40, 28, 0xff3d3f4c, false, 225); if (i == 1) badge(canvas, linked == null ? "—" : "SatSet " + rowValues[i], 482, row + 8, 171, 0xff004bba, 0xffcde8ff); else if (i == 4) badge(canvas, rowValues[i], 400, row + 8, 253, 0xff946200, 0xffffedbd); else right(canvas, rowValues[i], 647, row + 40, 29, Color.BLACK, true, 330); if (i < 4) line(canvas, 44, row + 68, 648, row + 68, 0xffdce0e8, 1.5f); }
        // The button is drawn in a muted blue when no order is linked, and the matching target in
        // rebuild then opens an information dialog instead.
        card(canvas, 20, 1074, 652, 84, 24, linked == null ? 0xff668cbb : 0xff0052cd); icon(canvas, "plane", 70, 1097, 39, Color.WHITE); text(canvas, "Lihat Detail Pesanan", 133, 1126, 34, Color.WHITE, true, 470); arrow(canvas, 619, 1116, false, Color.WHITE);
        backButton(canvas);
    }

    /**
     * Returns the first non-empty value among the keys in order, or "—" when all are empty or
     * absent.
     */
    private String first(JSONObject object, String... keys) { for (String key : keys) { String value = object.optString(key); if (!value.isEmpty()) return value; } return "—"; }
    /**
     * Each pattern must match the whole status, ignoring case, and they are tried in order. For
     * example, "delivered" becomes "Selesai", and "USER_CANCELLED" becomes "Dibatalkan" through
     * the CANCEL pattern. Other values are passed through nonempty.
     */
    private String statusLabel(String status) { if (status.matches("(?i)OFFERED|SEARCHING|PENDING|NEW|WAITING")) return "Menunggu respons"; if (status.matches("(?i)COMPLETED|DELIVERED|DONE|FINISHED|SELESAI")) return "Selesai"; if (status.matches("(?i).*CANCEL.*|DIBATALKAN")) return "Dibatalkan"; return StoryboardData.nonempty(status); }
    /**
     * A notice is unread only when its own read flag is unset and it is newer than the read-all
     * cutoff. It uses noticePrefs, which reload sets only in mode 3.
     */
    private boolean unread(StoryboardData.Notice item) { return !noticePrefs.getBoolean("read_" + item.id, false) && item.timestamp > readAllAt; }

    /**
     * Draws the notification center: the hero banner, the category tabs with counts, the read-all
     * control and the notices grouped by age.
     */
    private void notificationCenter(Canvas canvas) {
        gradient(canvas, 0, 0, 691, 244, 0xff002261, 0xff0054bf); Path hero = new Path(); hero.moveTo(379, 0); hero.lineTo(691, 0); hero.lineTo(691, 224); hero.lineTo(474, 224); hero.cubicTo(363, 164, 511, 57, 504, 0); paint.setColor(0xff006bc3); canvas.drawPath(hero, paint); img(canvas, "satset_driver_logo_light", 132, 20, 184, 49); arrow(canvas, 53, 45, true, Color.WHITE);
        text(canvas, "Notifikasi", 44, 131, 48, Color.WHITE, true, 400); text(canvas, "Pusat informasi, pesanan, akun,", 44, 164, 26, Color.WHITE, false, 430); text(canvas, "promo, dan update sistem.", 44, 193, 26, Color.WHITE, false, 430); img(canvas, "notification_bell", 474, 23, 194, 176); box(canvas, 0, 224, 691, 167, 25, 0xfff8fbff);
        String[] labels = {"Semua", "Pesanan", "Akun", "Lainnya"}; float[] x = {20, 203, 377, 520}, w = {177, 166, 136, 158};
        // Tab counts are taken over all notices, not the filtered list. A label that is too wide
        // shrinks in proportion. For example, a label measuring 150 in a 136-wide tab gets size
        // (136 - 18) × 25 / 150 ≈ 19.7.
        for (int i = 0; i < labels.length; i++) { boolean active = labels[i].equals(noticeTab); int count = 0; for (StoryboardData.Notice item : notices) if (i == 0 || labels[i].equals(item.category)) count++; String label = labels[i] + (count > 0 ? " (" + count + ")" : ""); card(canvas, x[i], 257, w[i], 57, 29, active ? 0xff005bea : 0xffe5eeff); paint.setTextSize(25f); paint.setTypeface(regular); float measured = paint.measureText(label); float size = Math.min(25f, (w[i] - 18f) * 25f / Math.max(1f, measured)); center(canvas, label, x[i] + w[i] / 2f, 292, size, active ? Color.WHITE : NAVY, active); }
        text(canvas, noticeTab.equals("Semua") ? "Semua Notifikasi" : noticeTab, 24, 371, 27, NAVY, true, 365); paintReadAll(canvas); long now = System.currentTimeMillis(); String[] groups = {"Hari Ini", "Kemarin", "Lebih Lama"};
        if (filteredNotices.isEmpty()) { img(canvas, "notification_bell", 286, 548, 120, 109); center(canvas, "Belum ada notifikasi", 345, 709, 29, NAVY, true); center(canvas, "Notifikasi baru akan tampil di sini.", 345, 751, 23, 0xff667084, false); return; }
        // Same vertical walk as the mode 3 branch of rebuild, so each card lines up with its tap
        // target. Each group header shows how many notices that group holds.
        float y = 408; for (int group = 0; group < 3; group++) { List<StoryboardData.Notice> sameDay = new ArrayList<>(); for (StoryboardData.Notice item : filteredNotices) if (StoryboardData.noticeGroup(item.timestamp, now) == group) sameDay.add(item); if (sameDay.isEmpty()) continue; box(canvas, 20, y, 655, 51, 15, 0xffdbe8ff); outline(canvas, 20, y, 655, 51, 15, 0xffc8dbff, 1); text(canvas, groups[group], 38, y + 34, 29, NAVY, true, 320); right(canvas, sameDay.size() + " notifikasi", 655, y + 33, 23, NAVY, false, 220); y += 67; for (StoryboardData.Notice item : sameDay) { noticeCard(canvas, item, y, group); y += 132; } y += 4; }
    }

    /**
     * Draws the circled check and its label inside the read-all tap rectangle, which runs from x
     * 402 to 677.
     */
    private void paintReadAll(Canvas canvas) { paint.setStyle(Paint.Style.STROKE); paint.setColor(0xff0035c5); paint.setStrokeWidth(2.5f); canvas.drawCircle(429, 360, 14, paint); paint.setStyle(Paint.Style.FILL); line(canvas, 422, 360, 428, 366, 0xff0035c5, 3); line(canvas, 428, 366, 441, 350, 0xff0035c5, 3); fitText(canvas, "Tandai semua dibaca", 458, 369, 24, 0xff002cb0, true, 212); }

    /**
     * Skips cards that fall entirely outside the canvas clip, which matters once the notice list
     * is long. An unread card gets a blue edge stripe and a red dot, and its title is narrowed
     * from 398 to 296 so it stops before the dot at x 440. Group 1 shows "Kemarin" and group 2 a
     * date above the time, which then moves lower. A timestamp of 0 or less shows "—".
     */
    private void noticeCard(Canvas canvas, StoryboardData.Notice item, float y, int group) {
        if (canvas.quickReject(20, y, 675, y + 112, Canvas.EdgeType.AA)) return;
        boolean isUnread = unread(item); card(canvas, 20, y, 655, 112, 20, 0xfffcfdff); if (isUnread) box(canvas, 20, y, 6, 112, 3, 0xff0079ff); box(canvas, 46, y + 23, 65, 65, 22, item.category.equals("Pesanan") ? 0xff00ac69 : item.category.equals("Akun") ? 0xff0786f7 : 0xffffb000); icon(canvas, item.category.equals("Pesanan") ? "bike" : item.category.equals("Akun") ? "shield" : "bell", 58, y + 35, 41, Color.WHITE); float titleWidth = isUnread ? 296f : 398f; text(canvas, StoryboardData.nonempty(item.title), 131, y + 33, 27, NAVY, true, titleWidth); if (isUnread) circle(canvas, 440, y + 24, 7, 0xffe80021); paragraph(canvas, item.body, 132, y + 63, 398, 23, 0xff3f4251, 26, 2); String timeText = item.timestamp <= 0 ? "—" : new SimpleDateFormat("HH.mm", Locale.ROOT).format(new Date(item.timestamp)); if (group == 1) center(canvas, "Kemarin", 585, y + 41, 21, 0xff41495d, false); else if (group == 2) center(canvas, StoryboardData.day(item.timestamp), 583, y + 41, 18, 0xff41495d, false); center(canvas, timeText, 585, group == 0 ? y + 51 : y + 69, 23, 0xff41495d, false); arrow(canvas, 645, y + 57, false, 0xff353d54);
    }

    /**
     * Drawn at the same rectangle as the "Kembali ke Notifikasi" target added in rebuild.
     */
    private void backButton(Canvas canvas) { outline(canvas, 20, 1183, 652, 80, 25, 0xff0055bd, 2.5f); arrow(canvas, 188, 1223, true, 0xff0046b3); center(canvas, "Kembali ke Notifikasi", 404, 1235, 34, 0xff0046b3, true); }

    /**
     * Shared header for history and wallet. The wallet flag raises the blue wave and the yellow
     * gloss and swaps the title, subtitle and illustrations.
     */
    private void header(Canvas canvas, boolean wallet) { box(canvas, 0, 0, 691, 110, 0, 0xfff8fcff); img(canvas, "satset_driver_logo", 214, 10, 263, 70); card(canvas, 25, 20, 69, 58, 16, Color.WHITE); arrow(canvas, 53, 49, true, BLUE); Path path = new Path(); path.moveTo(0, wallet ? 87 : 105); path.cubicTo(210, 40, 260, 143, 437, 91); path.cubicTo(560, 54, 607, 50, 691, wallet ? 73 : 96); path.lineTo(691, wallet ? 195 : 244); path.lineTo(0, wallet ? 195 : 244); path.close(); paint.setShader(new LinearGradient(0, 95, 691, 210, 0xff0043ed, 0xff04b5f2, Shader.TileMode.CLAMP)); canvas.drawPath(path, paint); paint.setShader(null); Path gloss = new Path(); gloss.moveTo(283, wallet ? 94 : 111); gloss.cubicTo(464, 91, 515, 34, 691, wallet ? 73 : 96); gloss.cubicTo(552, 45, 457, 105, 283, wallet ? 94 : 111); paint.setColor(0xffffd500); canvas.drawPath(gloss, paint); if (wallet) { img(canvas, "wallet_header_icon", 26, 96, 81, 84); text(canvas, "Dompet SatSet", 119, 130, 40, Color.WHITE, true, 400); text(canvas, "Kelola pendapatan Anda dengan mudah", 119, 165, 23, Color.WHITE, false, 380); img(canvas, "wallet_hero", 484, 57, 183, 132); } else { img(canvas, "history_header_icon", 30, 131, 69, 70); text(canvas, "Riwayat Order", 115, 170, 48, Color.WHITE, true, 380); text(canvas, "Lihat dan kelola semua riwayat order Anda", 115, 207, 22, Color.WHITE, false, 390); img(canvas, "history_hero", 478, 90, 192, 148); } }

    /**
     * Recycles every cached bitmap and empties the cache, so img decodes them again if the view is
     * attached and drawn later.
     */
    @Override protected void onDetachedFromWindow() { for (Bitmap bitmap : images.values()) bitmap.recycle(); images.clear(); super.onDetachedFromWindow(); }

    /**
     * The scrolling content of the history list. It draws the shown orders as cards and hosts one
     * transparent button per card, sized with the outer view's scale.
     */
    private final class OrderRows extends ViewGroup {
        OrderRows() { super(StoryboardAccountView.this.getContext()); setWillNotDraw(false); }
        /**
         * Replaces all order buttons to match the current shown list. refreshOrderHits calls it
         * after each filter change.
         */
        void rebuild() {
            removeAllViews();
            // Each lambda captures its own order, so a tap opens the order drawn at that position.
            for (StoryboardData.Order order : shown) { Button button = new Button(getContext()); button.setText(""); button.setBackgroundColor(0); button.setContentDescription("Detail order " + order.id + ", " + order.service + ", " + order.status); button.setOnClickListener(v -> host.openOrder(order)); addView(button); }
            requestLayout(); invalidate();
        }
        /**
         * Each order takes 156 units, a 146-unit card plus a 10-unit gap, and the trailing gap is
         * dropped. For example, six orders need 926 units. The height never falls below the
         * 770-unit viewport.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) { setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.max(Math.round(scale * 770f), Math.round((shown.size() * 156 - 10) * scale))); for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(scale * 663f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(scale * 146f), MeasureSpec.EXACTLY)); }
        /**
         * Buttons sit at x 14 and every 156 units, the same place orderCard draws each card.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); int x = Math.round(scale * 14f), y = Math.round(i * 156 * scale); child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight()); } }
        /**
         * Cards outside the visible scroll window are rejected before drawing, so only the ones on
         * screen are painted.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.save(); canvas.scale(scale, scale); for (int i = 0; i < shown.size(); i++) { float y = i * 156f; if (!canvas.quickReject(14, y, 677, y + 146, Canvas.EdgeType.AA)) orderCard(canvas, shown.get(i), y); } canvas.restore(); }
    }
}
