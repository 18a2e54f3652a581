/*
 * Lists driver notifications stored as a JSON array string in the "driver_notifications_v1"
 * preferences, filtered by a category tab and grouped into today, yesterday and older. The
 * selected tab and a read-all cutoff are also kept there. An entry shows as new when it is later
 * than the cutoff and has no "read_" flag under its entryId. onCreate builds the views in code.
 * renderTabs and renderList rebuild everything from preferences on each call, including on resume.
 * Tapping a card opens NotificationDetailActivity with the entry's array index.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.biz.satset.common.HomeBanner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationActivity extends Activity {
    private static final int BLUE = 0xff0069d4;

    private static final int NAVY = 0xff142b49;

    private final String[] tabs = {"Semua", "Pesanan", "Akun", "Lainnya"};

    private SharedPreferences prefs;

    private LinearLayout list, tabBar;

    private TextView sectionTitle;

    private String category = "Semua";

    private int dp(int v) {

    // Rounds to the nearest pixel: 18 dp at density 2.75 is 49.5, plus 0.5, giving 50.
    return (int) (v * getResources().getDisplayMetrics().density + .5f);

    }

    private TextView text(String s, int size, int color, boolean bold) {

    TextView v = new TextView(this);

    v.setText(s);

    v.setTextColor(color);

    v.setTextSize(size);

    v.setGravity(Gravity.CENTER_VERTICAL);

    if (bold) v.setTypeface(null, Typeface.BOLD);

    return v;

    }

    private GradientDrawable round(int color, int radius) {

    GradientDrawable d = new GradientDrawable();

    d.setColor(color);

    d.setCornerRadius(dp(radius));

    return d;

    }

    @Override
    public void onCreate(Bundle state) {

    super.onCreate(state);

    prefs = getSharedPreferences("driver_notifications_v1", MODE_PRIVATE);

    category = prefs.getString("selected_tab", "Semua");

    // A stored tab name that is not one of the four tabs falls back to "Semua".
    boolean known = false;

    for (String t : tabs)
        if (t.equals(category)) known = true;

    if (!known) category = "Semua";

    LinearLayout root = new LinearLayout(this);

    root.setOrientation(LinearLayout.VERTICAL);

    root.setBackgroundColor(0xfff9fbfe);

    FrameLayout header = new FrameLayout(this);

    // The banner is added first, so it is drawn underneath the text layer that fills the same
    // frame.
    header.addView(new NotificationBannerView(this), new FrameLayout.LayoutParams(-1, -1));

    LinearLayout headerText = new LinearLayout(this);

    headerText.setOrientation(LinearLayout.VERTICAL);

    // The 140 dp right padding keeps the header text out of the right part of the banner.
    headerText.setPadding(dp(18), dp(9), dp(140), dp(14));

    LinearLayout top = new LinearLayout(this);

    top.setGravity(Gravity.CENTER_VERTICAL);

    TextView back = text("‹", 36, 0xffffffff, true);

    top.addView(back, new LinearLayout.LayoutParams(dp(42), dp(38)));

    back.setOnClickListener(v -> finish());

    ImageView logo = new ImageView(this);

    logo.setImageResource(R.drawable.satset_driver_logo_light);

    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

    top.addView(logo, new LinearLayout.LayoutParams(dp(135), dp(42)));

    headerText.addView(top);

    headerText.addView(text("Notifikasi", 25, 0xffffffff, true));

    headerText.addView(text("Pusat informasi, pesanan, akun, promo, dan update sistem.", 13, 0xffffffff, false));

    header.addView(headerText, new FrameLayout.LayoutParams(-1, -1));

    root.addView(header, new LinearLayout.LayoutParams(-1, dp(126)));

    Button history = new Button(this);

    history.setText("Notifikasi Gabungan & Pengumuman");

    history.setOnClickListener(v -> HomeBanner.history(this));

    root.addView(history, new LinearLayout.LayoutParams(-1, dp(48)));

    tabBar = new LinearLayout(this);

    tabBar.setPadding(dp(8), dp(14), dp(8), dp(10));

    root.addView(tabBar);

    LinearLayout head = new LinearLayout(this);

    head.setGravity(Gravity.CENTER_VERTICAL);

    head.setPadding(dp(14), 0, dp(14), 0);

    sectionTitle = text("Semua Notifikasi", 16, 0xff111b35, true);

    head.addView(sectionTitle, new LinearLayout.LayoutParams(0, dp(42), 1));

    TextView readAll = text("✓  Tandai semua dibaca", 13, 0xff003ec4, true);

    head.addView(readAll);

    // Every entry stamped at or before this moment then shows as read, and later entries as new.
    readAll.setOnClickListener(v -> {

    // Store a read-all cutoff timestamp.

    prefs.edit().putString("read_all_at", String.valueOf(System.currentTimeMillis())).apply();

    renderList();

    });

    root.addView(head);

    list = new LinearLayout(this);

    list.setPadding(dp(11), dp(6), dp(11), dp(18));

    list.setOrientation(LinearLayout.VERTICAL);

    ScrollView scroll = new ScrollView(this);

    scroll.addView(list);

    // Zero height with weight 1 makes the scroll area take all the height left below the header,
    // buttons and tabs.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    setContentView(root);

    renderTabs();

    renderList();

    }

    /**
     * Missing or unparsable JSON yields an empty array, so the screen shows no entries instead of
     * failing.
     */
    private JSONArray entries() {

    try {

    return new JSONArray(prefs.getString("entries", "[]"));

    } catch (Exception e) {

    return new JSONArray();

    }

    }

    private void renderTabs() {

    tabBar.removeAllViews();

    JSONArray all = entries();

    for (String tab : tabs) {

    int count = 0;

    // Only the first 100 entries are counted, the same cap renderList uses, so tab counts match
    // the listed cards. An entry without a category counts as "Lainnya".
    for (int i = 0; i < Math.min(all.length(), 100); i++) {

    JSONObject item = all.optJSONObject(i);

    if (item != null && (tab.equals("Semua") || tab.equals(item.optString("category", "Lainnya")))) count++;

    }

    TextView tabText = text(tab + (count > 0 ? " (" + count + ")" : ""), 12, tab.equals(category) ? 0xffffffff : NAVY, true);

    tabText.setGravity(Gravity.CENTER);

    tabText.setBackground(round(tab.equals(category) ? BLUE : 0xffe6effb, 22));

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(35), 1);

    params.leftMargin = dp(2);

    params.rightMargin = dp(2);

    tabBar.addView(tabText, params);

    // A tab tap saves the choice, then rebuilds the tabs to move the highlight and rebuilds the
    // list for the new filter.
    tabText.setOnClickListener(v -> {

    category = tab;

    prefs.edit().putString("selected_tab", tab).apply();

    renderTabs();

    renderList();

    });

    }

    }

    // Groups entries into today, yesterday and older.

    private void renderList() {

    list.removeAllViews();

    sectionTitle.setText(category.equals("Semua") ? "Semua Notifikasi" : category);

    JSONArray all = entries();

    // Today starts at local midnight from the default Calendar. Yesterday starts exactly 24 h
    // earlier, which on a daylight-saving change day is not the previous calendar midnight.
    Calendar today = Calendar.getInstance();

    today.set(Calendar.HOUR_OF_DAY, 0);

    today.set(Calendar.MINUTE, 0);

    today.set(Calendar.SECOND, 0);

    today.set(Calendar.MILLISECOND, 0);

    long startToday = today.getTimeInMillis();

    long startYesterday = startToday - 86400000L;

    long readAllAt = 0;

    try {

    readAllAt = Long.parseLong(prefs.getString("read_all_at", "0"));

    } catch (NumberFormatException ignored) {

    }

    String[] titles = {"Hari Ini", "Kemarin", "Lebih Lama"};

    // Makes one pass over the entries per group, so cards keep array order within each group; a
    // group with no matching entries gets no header.
    for (int group = 0; group < 3; group++) {

    LinearLayout box = new LinearLayout(this);

    box.setOrientation(LinearLayout.VERTICAL);

    int count = 0;

    for (int i = 0; i < Math.min(all.length(), 100); i++) {

    JSONObject item = all.optJSONObject(i);

    if (item == null) continue;

    String tag = item.optString("category", "Lainnya");

    if (!category.equals("Semua") && !category.equals(tag)) continue;

    long time = item.optLong("timestamp", 0);

    // Example: an entry at 23:00 yesterday lies between startYesterday and startToday and goes to
    // group 1. A missing timestamp reads as 0 and lands in the older group, and any future time
    // counts as today.
    int itemGroup = time >= startToday ? 0 : time >= startYesterday ? 1 : 2;

    if (itemGroup != group) continue;

    addCard(box, item, i, tag, time > readAllAt && !prefs.getBoolean("read_" + entryId(item, i), false));

    count++;

    }

    if (count == 0) continue;

    // The header row with the group title and its count is added before the box holding that
    // group's cards.
    LinearLayout row = new LinearLayout(this);

    row.setGravity(Gravity.CENTER_VERTICAL);

    row.setPadding(dp(12), 0, dp(10), 0);

    row.setBackground(round(0xffdceafe, 9));

    row.addView(text(titles[group], 15, 0xff111b35, true), new LinearLayout.LayoutParams(0, -1, 1));

    row.addView(text(count + " notifikasi", 12, NAVY, false));

    LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(30));

    parameters.bottomMargin = dp(8);

    if (group > 0) parameters.topMargin = dp(10);

    list.addView(row, parameters);

    list.addView(box);

    }

    }

    private void addCard(LinearLayout parent, JSONObject item, int index, String tag, boolean isNew) {

    LinearLayout card = new LinearLayout(this);

    card.setGravity(Gravity.CENTER_VERTICAL);

    card.setPadding(dp(8), dp(8), dp(8), dp(8));

    GradientDrawable shape = round(0xffffffff, 15);

    shape.setStroke(dp(1), 0xffdfe8f2);

    card.setBackground(shape);

    card.setElevation(dp(2));

    // Pesanan and Akun each get their own colour and a round icon; any other tag, including
    // unknown ones, shares a third colour and a diamond.
    int tagColor = tag.equals("Pesanan") ? 0xff00b26e : tag.equals("Akun") ? 0xff168aeb : 0xff9a2be2;

    String icon = tag.equals("Pesanan") || tag.equals("Akun") ? "●" : "◆";

    TextView dot = text(icon, 22, 0xffffffff, true);

    dot.setGravity(Gravity.CENTER);

    dot.setBackground(round(tagColor, 12));

    card.addView(dot, new LinearLayout.LayoutParams(dp(43), dp(43)));

    LinearLayout content = new LinearLayout(this);

    content.setOrientation(LinearLayout.VERTICAL);

    content.addView(text(item.optString("title"), 15, 0xff0c1930, true));

    TextView body = text(item.optString("body"), 12, 0xff4b5668, false);

    body.setMaxLines(2);

    body.setEllipsize(TextUtils.TruncateAt.END);

    content.addView(body);

    LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, -2, 1);

    contentParams.leftMargin = dp(10);

    card.addView(content, contentParams);

    LinearLayout side = new LinearLayout(this);

    side.setOrientation(LinearLayout.VERTICAL);

    side.setGravity(Gravity.CENTER);

    if (isNew) side.addView(text("●", 12, 0xffff0000, true));

    // Only hour and minute are shown, even for cards in the older group.
    side.addView(text(new SimpleDateFormat("HH.mm", new Locale("id", "ID")).format(new Date(item.optLong("timestamp", 0))), 11, 0xff515a69, false));

    TextView arrow = text("›", 24, 0xff354253, false);

    arrow.setGravity(Gravity.CENTER);

    side.addView(arrow);

    card.addView(side, new LinearLayout.LayoutParams(dp(42), -1));

    LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(70));

    parameters.bottomMargin = dp(8);

    parent.addView(card, parameters);

    card.setOnClickListener(v -> {

    Intent intent = new Intent(this, NotificationDetailActivity.class);

    // The extra is the array position, so it points at the right entry only while the stored array
    // is unchanged.
    intent.putExtra("index", index);

    startActivity(intent);

    });

    }

    @Override
    protected void onResume() {

    super.onResume();

    // Rebuilds from preferences so entries or read flags changed while the screen was away are
    // shown on return.
    if (list != null) {

    renderTabs();

    renderList();

    }

    }

    /**
     * Uses the stored id when it is 1 to 64 letters, digits, underscores or hyphens; otherwise it
     * builds index_timestamp, for example "3_1700" for index 3 and timestamp 1700.
     */
    static String entryId(JSONObject item, int index) {

    String id = item.optString("id", "");

    return id.matches("[A-Za-z0-9_-]{1,64}") ? id : index + "_" + item.optLong("timestamp", 0);

    }

}
