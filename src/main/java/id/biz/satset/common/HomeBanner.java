/*
 * Fetches driver announcements in the background, stores them in the signed-in driver's archive,
 * and then shows the first eligible one as a card on the home screen or as a full page in the
 * notification detail. All network and preference work runs on one worker thread, and every view
 * change is posted back through a single main-thread Handler. home() and pause() form a pair for
 * each visit to the home screen. Both bump generation, so work started in an earlier visit finds a
 * different value and does nothing. The card itself is filtered through the fetched revision set
 * that the latest refresh replaced.
 */
package id.biz.satset.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.ui.ComposeNotificationActivity;
import id.biz.satset.driver.ui.ComposeNotificationDetailActivity;
import id.biz.satset.driver.ui.StoryboardAccountView;
import id.biz.satset.driver.ui.StoryboardData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Announcements: fetched into the AnnouncementInbox archive, shown as a card over the home
 * screen and as their own page in the notification detail.
 */
public final class HomeBanner {
    private static final int NAVY = 0xFF002D71;
    /**
     * A single worker thread, so refreshes, banner images and detail-page images run one at a time
     * in the order they were submitted; a slow image download holds back the next refresh.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every view change made after background work is posted through it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Work and card started by home(); pause() cancels and removes them. A result from an earlier
     * resume sees another generation and does nothing.
     */
    private static final List<Future<?>> homeWork = new ArrayList<>();
    /**
     * The card attached by show(), or null. Only main-thread code sets it: show() and pause().
     */
    private static View banner;
    private static int generation;
    /** Revisions of the driver announcements the latest fetch held; only these may show on home. */
    private static volatile Set<String> fetched = new HashSet<>();

    /**
     * The application context keeps the Activity out of the background task itself, although done
     * may still capture it.
     */
    public static void refreshCenter(Activity activity, Runnable done) { refresh(activity.getApplicationContext(), done); }

    /**
     * Reads the announcements node, keeps the records BroadcastPolicy accepts for drivers and
     * merges them into the owner's archive. done runs on the main thread in every case.
     */
    private static Future<?> refresh(Context context, Runnable done) {
        // The returned Future lets home() record the task so that pause() can cancel it;
        // cancel(true) interrupts the worker only while this task is running.
        return io.submit(() -> {
            try {
                // With no signed-in owner, nothing is fetched and fetched keeps its previous set,
                // but done is still posted.
                String uid = AnnouncementInbox.owner(context);
                if (!uid.isEmpty()) {
                    JSONObject all = new DriverRepository(context).announcements(); List<JSONObject> fresh = new ArrayList<>(); Set<String> revisions = new HashSet<>();
                    // Each key of the announcements object is taken as an id. Non-object values,
                    // and records that BroadcastPolicy.record rejects, are skipped; for example an
                    // id with a space fails the id pattern and is dropped.
                    for (Iterator<String> ids = all.keys(); ids.hasNext();) { String id = ids.next(); JSONObject source = all.optJSONObject(id); JSONObject record = source == null ? null : BroadcastPolicy.record(id, source, "driver"); if (record != null) { fresh.add(record); revisions.add(record.getString("revision")); } }
                    // The whole set is replaced only after every record has been built, so an
                    // exception in the loop leaves the previous set in place. The volatile write
                    // makes the new set visible to show() on the main thread.
                    fetched = revisions;
                    SharedPreferences archive = AnnouncementInbox.archive(context, uid);
                    // A fresh record replaces the stored one with the same kind and id, records no
                    // longer sent stay, and the result is capped at 100, newest first. apply()
                    // updates the in-memory preferences at once, so the done callback already
                    // reads the merged history.
                    archive.edit().putString("history", BroadcastPolicy.merge(new JSONArray(archive.getString("history", "[]")), fresh).toString()).apply();
                }
            } catch (Exception ignored) {}
            finally { main.post(done); }
        });
    }

    /**
     * The centre page is the StoryboardAccountView inside the content view; reload() reads the
     * merged entries again.
     */
    public static void reloadCenter(Activity activity) { reload(activity.findViewById(android.R.id.content)); }
    private static void reload(View view) {
        // Searches depth-first and reloads every StoryboardAccountView it finds; it does not
        // descend into a view it has just reloaded.
        if (view instanceof StoryboardAccountView) ((StoryboardAccountView) view).reload();
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) reload(((ViewGroup) view).getChildAt(i));
    }

    public static void history(Activity activity) { activity.startActivity(new Intent(activity, ComposeNotificationActivity.class)); }

    public static void home(Activity activity) {
        // shown captures this visit's generation. A later home() or pause() changes generation, so
        // this refresh's callback then skips show().
        int shown = ++generation;
        // Futures pile up in homeWork across repeated home() calls until pause() clears them; the
        // callback also checks that the activity is still alive before building the card.
        homeWork.add(refresh(activity.getApplicationContext(), () -> { if (shown == generation && !activity.isFinishing() && !activity.isDestroyed()) show(activity, shown); }));
    }

    public static void pause(Activity activity) {
        // Incremented before the cancels, so callbacks that are already queued on the main thread
        // find a mismatched generation and stop.
        generation++;
        for (Future<?> work : homeWork) work.cancel(true);
        homeWork.clear();
        // The card is detached from whatever parent it has; pause() is also how the card's own
        // close and tap handlers remove it.
        if (banner != null && banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
    }

    /**
     * Shows the newest unread banner announcement of the merged notification entries that the
     * latest fetch still holds (the archive keeps withdrawn ones). Reads go through
     * driver_notifications_v1 read_<id>, which CompatiblePreferences mirrors to the inbox.
     */
    private static void show(Activity activity, int shown) {
        SharedPreferences notices = DriverRuntime.get(activity).prefs("driver_notifications_v1");
        JSONArray entries;
        // Unparsable entries mean no card is shown for this visit.
        try { entries = new JSONArray(notices.getString("entries", "[]")); } catch (Exception ignored) { return; }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i); JSONObject announcement = item == null ? null : item.optJSONObject("announcement195");
            // An entry is skipped without an announcement195 object, without banner set
            // (optBoolean defaults to false here), when its revision is absent from the latest
            // fetch, or when read_<id> is already true.
            if (announcement == null || !announcement.optBoolean("banner") || !fetched.contains(announcement.optString("revision")) || notices.getBoolean("read_" + item.optString("id"), false)) continue;
            // index is the entry's position in entries and is passed to the detail screen with the
            // snapshot.
            float d = activity.getResources().getDisplayMetrics().density; int index = i;
            // Sizes are dp multiplied by density and truncated; at density 2.75 the 56 dp
            // thumbnail becomes (int) (56 * 2.75) = 154 px.
            LinearLayout card = new LinearLayout(activity); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding((int) (12 * d), (int) (10 * d), (int) (4 * d), (int) (10 * d)); card.setElevation(8 * d);
            GradientDrawable background = new GradientDrawable(); background.setColor(Color.WHITE); background.setCornerRadius(16 * d); card.setBackground(background);
            // Hidden until a bitmap arrives, so a failed or absent image leaves no empty square.
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setVisibility(View.GONE);
            LinearLayout.LayoutParams imageSize = new LinearLayout.LayoutParams((int) (56 * d), (int) (56 * d)); imageSize.setMargins(0, 0, (int) (10 * d), 0); card.addView(image, imageSize);
            LinearLayout texts = new LinearLayout(activity); texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(activity, "Pengumuman", 11, 0xFF0055B0, true, 1));
            texts.addView(text(activity, announcement.optString("title"), 15, NAVY, true, 1));
            if (!announcement.optString("body").isEmpty()) texts.addView(text(activity, announcement.optString("body"), 13, 0xFF444657, false, 2));
            // Width 0 with weight 1 lets the text column take whatever width remains between the
            // thumbnail and the close button.
            card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            TextView close = text(activity, "×", 24, 0xFF4B5264, false, 1); close.setGravity(Gravity.CENTER); close.setContentDescription("Tutup pengumuman");
            card.addView(close, new LinearLayout.LayoutParams((int) (44 * d), (int) (44 * d)));
            card.setContentDescription("Pengumuman: " + announcement.optString("title"));
            // Dismissing marks it read; a tap marks it read too and opens it like a notification card.
            close.setOnClickListener(v -> { notices.edit().putBoolean("read_" + item.optString("id"), true).apply(); pause(activity); });
            // pause() removes the card and cancels pending work before the detail screen starts.
            card.setOnClickListener(v -> { notices.edit().putBoolean("read_" + item.optString("id"), true).apply(); pause(activity);
                activity.startActivity(new Intent(activity, ComposeNotificationDetailActivity.class).putExtra("notificationId", item.optString("id")).putExtra("index", index).putExtra("snapshot", item.toString())); });
            // Placed below the page's 84 dp top bar, inside the home's own frame over the map and the
            // page, so the panels that StoryboardPanels adds to the content frame lie over it.
            FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP); place.setMargins((int) (12 * d), (int) (92 * d), (int) (12 * d), 0);
            ((FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(card, place); banner = card;
            String imageUrl = announcement.optString("imageUrl");
            // The download is added to homeWork so pause() can cancel it, and the posted update
            // checks generation so that a card already removed is never filled in.
            if (!imageUrl.isEmpty()) homeWork.add(io.submit(() -> { Bitmap bitmap = bitmap(imageUrl); main.post(() -> { if (shown == generation && bitmap != null) { image.setImageBitmap(bitmap); image.setVisibility(View.VISIBLE); } }); }));
            // Only the first qualifying entry gets a card.
            return;
        }
    }

    /**
     * For a snapshot carrying announcement195 the detail screen becomes the announcement page:
     * title, time, image, body and its https link. Other notices keep the page as built.
     */
    public static void announcementPage(Activity activity, String snapshot) {
        if (snapshot == null) return;
        JSONObject item, announcement;
        try { item = new JSONObject(snapshot); announcement = item.optJSONObject("announcement195"); } catch (Exception ignored) { return; }
        // Invalid JSON, or a snapshot without announcement195, returns early and leaves the detail
        // page as its activity built it.
        if (announcement == null) return;
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding((int) (20 * d), (int) (24 * d), (int) (20 * d), (int) (20 * d));
        // Tapping the back label finishes the activity.
        TextView back = text(activity, "‹    Pengumuman", 22, NAVY, false, 1); back.setOnClickListener(v -> activity.finish()); root.addView(back);
        // A line count of 0 leaves the title unlimited, since text() caps lines only for positive
        // counts.
        TextView title = text(activity, announcement.optString("title"), 21, NAVY, true, 0); title.setPadding(0, (int) (32 * d), 0, (int) (4 * d)); root.addView(title);
        root.addView(text(activity, StoryboardData.notificationTime(item.optLong("timestamp")), 13, 0xFF444657, false, 1));
        ImageView image = new ImageView(activity); image.setAdjustViewBounds(true); image.setVisibility(View.GONE);
        LinearLayout.LayoutParams imageSize = new LinearLayout.LayoutParams(-1, -2); imageSize.setMargins(0, (int) (16 * d), 0, 0); root.addView(image, imageSize);
        TextView body = text(activity, announcement.optString("body"), 16, 0xFF444444, false, 0); body.setPadding(0, (int) (16 * d), 0, 0); root.addView(body);
        String link = announcement.optString("linkUrl");
        if (!link.isEmpty()) {
            Button open = new Button(activity); open.setText("Buka Tautan");
            // With no app able to open the link, the ActivityNotFoundException becomes a short
            // toast instead of a crash.
            open.setOnClickListener(v -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (ActivityNotFoundException none) { Toast.makeText(activity, "Tidak ada aplikasi untuk membuka tautan.", Toast.LENGTH_SHORT).show(); } });
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-1, (int) (48 * d)); size.setMargins(0, (int) (24 * d), 0, 0); root.addView(open, size);
        }
        // setContentView replaces the detail screen's whole layout with this scrolling page.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setBackgroundColor(0xFFF7F9FC); scroll.addView(root); activity.setContentView(scroll);
        String imageUrl = announcement.optString("imageUrl");
        // This download uses execute() and is not added to homeWork, so pause() does not cancel
        // it; only isDestroyed guards the update.
        if (!imageUrl.isEmpty()) io.execute(() -> { Bitmap bitmap = bitmap(imageUrl); if (bitmap != null) main.post(() -> { if (!activity.isDestroyed()) { image.setImageBitmap(bitmap); image.setVisibility(View.VISIBLE); } }); });
    }

    private static TextView text(Context context, String value, int size, int color, boolean bold, int lines) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // lines > 0 caps the text at that many lines with an end ellipsis; 0 leaves it uncapped.
        if (lines > 0) { view.setMaxLines(lines); view.setEllipsize(TextUtils.TruncateAt.END); }
        return view;
    }

    /**
     * Downloads through AnnouncementImage and decodes at most about 1080 px on the long side;
     * any failure gives null and the image stays hidden.
     */
    private static Bitmap bitmap(String url) {
        try {
            byte[] bytes = AnnouncementImage.fetch(url);
            // A bounds-only decode of bytes that are not an image leaves the width and height at
            // -1, so the sample stays 1 and the real decode returns null.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // The sample doubles while half the long side, at the current sample, is still at
            // least 1080. For 4000 px, 4000 / 2 = 2000 gives 2, and 4000 / 4 = 1000 stops there,
            // so the decode is 2000 px; for 2000 px, 2000 / 2 = 1000 keeps 1.
            int sample = 1; while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1080) sample *= 2;
            options = new BitmapFactory.Options(); options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception | OutOfMemoryError ignored) { return null; }
    }

    private HomeBanner() {}
}
