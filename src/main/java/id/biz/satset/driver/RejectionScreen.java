/*
 * Shows a screen telling a driver that their registration needs fixing. It has a header image, a
 * profile card with photo, name, email and status pill, the admin's note, and edit, refresh and
 * logout actions that run the caller's Runnables. Nothing is built in the constructor. onMeasure
 * calls rebuild when the measured width changes or nothing has been built yet, and rebuild throws
 * away every child and recreates it. Sizes are given in units of a 691-wide design, and px
 * converts them to pixels. The error TextView is created once and re-attached on each rebuild, so
 * any message set on it survives a resize.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.biz.satset.driver.backend.DriverIdentity;
import id.biz.satset.driver.backend.Onboarding;

import java.io.InputStream;

import org.json.JSONObject;

public final class RejectionScreen extends FrameLayout {
    /**
     * Colours are ARGB ints with full alpha (0xff prefix). BLUE is the strong-text and
     * secondary-button label colour.
     */
    private static final int BLUE = 0xff063578, GOLD = 0xffd7a529;
    private final Activity activity; private final Runnable edit, refresh, logout;
    /**
     * error is public so callers can put a message on it. Its listener shows or hides it from its
     * text.
     */
    private final JSONObject profile, application, account; public TextView error;
    /**
     * body, scale and width are only set by rebuild. width starts at 0 and body at null, so the
     * first onMeasure always builds.
     */
    private LinearLayout body; private float scale; private int width;

    public RejectionScreen(Activity activity, JSONObject profile, JSONObject application, JSONObject account,
                       Runnable edit, Runnable refresh, Runnable logout) {
        super(activity); this.activity = activity; this.profile = profile; this.application = application;
        this.account = account; this.edit = edit; this.refresh = refresh; this.logout = logout;
        // The error label starts GONE, so it takes no space until it has text. The polite live
        // region makes screen readers announce new messages.
        setBackgroundColor(0xfff7fbff); error = new TextView(activity); error.setTextColor(0xffb3261e);
        error.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); error.setVisibility(GONE);
        error.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the label and any text shows it, so callers only need to set or
                // clear the text.
                error.setVisibility(s.length() == 0 ? GONE : VISIBLE);
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Converts design units to pixels, for example width 1382 gives scale 2, so px(28) = 56. scale
     * is 0 before the first rebuild, so every px call then returns 0.
     */
    private int px(float value) { return Math.round(value * scale); }
    private LinearLayout vertical() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Builds a diagonal two-colour gradient with rounded corners. A stroke colour of 0 means no
     * border. The border is at least 1px, for example scale 0.5 gives round(0.7) = 1.
     */
    private GradientDrawable bg(int top, int bottom, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        drawable.setCornerRadius(px(radius));
        if (stroke != 0) drawable.setStroke(Math.max(1, px(1.4f)), stroke);
        return drawable;
    }
    /**
     * strong text is bold, sans-serif-black and BLUE, other text is grey. The size is in design
     * units. Sizes above 50 (only the 58 title here) get tighter 0.9 line spacing.
     */
    private TextView text(String value, float size, boolean strong, boolean center) {
        TextView view = new TextView(activity); view.setText(value); view.setTextColor(strong ? BLUE : 0xff454b52);
        view.setTypeface(Typeface.create(strong ? "sans-serif-black" : "sans-serif", strong ? Typeface.BOLD : Typeface.NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * size); view.setIncludeFontPadding(false);
        view.setLineSpacing(0, size > 50 ? .9f : 1.04f); view.setGravity((center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        return view;
    }
    /**
     * Width and height are raw pixels or LayoutParams constants, while top is in design units.
     */
    private void add(LinearLayout parent, View view, int viewWidth, int viewHeight, float top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        params.topMargin = px(top); parent.addView(view, params);
    }
    /**
     * Adds a full-width child to body with 28-unit side margins. A negative height means wrap
     * content (-2). It needs body, so it only works during rebuild.
     */
    private void block(View view, float height, float top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height < 0 ? -2 : px(height));
        params.leftMargin = params.rightMargin = px(28f); params.topMargin = px(top); body.addView(view, params);
    }
    /**
     * Loads assets/onboarding/<name>.png. If the asset is missing or unreadable, the exception is
     * swallowed and the ImageView stays empty. The image is decorative, so it is hidden from
     * accessibility.
     */
    private ImageView image(String name) {
        ImageView view = new ImageView(activity);
        try (InputStream source = activity.getAssets().open("onboarding/" + name + ".png")) {
            view.setImageBitmap(BitmapFactory.decodeStream(source));
        } catch (Exception ignored) {}
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); return view;
    }

    private void rebuild(int width) {
        // scale must be set before any px call below. removeAllViews drops the old body, and a new
        // one replaces it.
        this.width = width; scale = width / 691f; removeAllViews();
        body = vertical(); addView(body, new LayoutParams(-1, -2));
        add(body, image("rejected_header"), -1, px(376), 0);
        // Children are added top to bottom in reading order: header, title, message, cards, hint,
        // two buttons, logout link, error, footer.
        TextView title = text("Pendaftaran perlu\ndiperbaiki", 58, true, true); title.setMinHeight(px(128)); block(title, -1, 9);
        TextView message = text("Silakan periksa catatan admin dan\nlengkapi kembali data Anda.", 31, false, true);
        message.setMinHeight(px(83)); block(message, -1, 13); block(profileCard(), -1, 27); block(noteCard(), -1, 26);
        TextView kept = text("Data yang sudah Anda isi tetap tersimpan.", 25, false, true); kept.setMinHeight(px(40));
        block(kept, -1, 23); block(action("Perbaiki pendaftaran", true, "edit", edit), 88, 28);
        block(action("Perbarui status", false, "refresh", refresh), 82, 20);
        // The logout link is a plain TextView, so it is made focusable and given a description so
        // it can be reached as a control.
        TextView exit = text("Keluar akun", 34, true, true); exit.setContentDescription("Keluar akun");
        exit.setFocusable(true); exit.setOnClickListener(v -> logout.run()); block(exit, 57, 16);
        // error may still be a child of the previous body, which removeAllViews does not touch. A
        // view with a parent cannot be added again, so it is detached first.
        if (error.getParent() instanceof ViewGroup) ((ViewGroup) error.getParent()).removeView(error);
        // The text size is set again because scale may have changed with the width.
        error.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 23); error.setGravity(Gravity.CENTER);
        block(error, -1, 4); add(body, image("rejected_footer"), -1, px(35), 0);
    }

    /**
     * Builds a horizontal card: a circular 128-unit avatar, a thin divider, then a column taking
     * the remaining width with name, email and a "Perlu perbaikan" pill.
     */
    private View profileCard() {
        LinearLayout card = new LinearLayout(activity); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(px(32), px(20), px(20), px(20)); card.setMinimumHeight(px(168));
        card.setBackground(bg(0xfff4fbff, 0xffe4f3ff, 0xffc7e2f4, 27));
        ImageView photo = image("rejected_avatar"); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With clipToOutline and the oval outline below, the square centre-cropped photo is shown
        // as a circle that fits the view's bounds.
        photo.setClipToOutline(true);
        photo.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        add(card, photo, px(128), px(128), 0);
        // The photo URL comes from the first of profile, application and account that yields a
        // non-empty value. Null objects are skipped.
        String photoUrl = profile == null ? "" : DriverIdentity.photo(profile);
        if (photoUrl.isEmpty() && application != null) photoUrl = DriverIdentity.photo(application);
        if (photoUrl.isEmpty() && account != null) photoUrl = DriverIdentity.photo(account);
        // The bundled avatar stays as it is unless a URL was found.
        if (!photoUrl.isEmpty()) FoodImageLoader.load(activity, photo, photoUrl);
        View divider = new View(activity); divider.setBackgroundColor(0xffc5dfef);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(px(2), px(112));
        dividerParams.leftMargin = px(18); dividerParams.rightMargin = px(27); card.addView(divider, dividerParams);
        // A zero width with weight 1 makes the info column fill whatever the avatar and divider
        // leave.
        LinearLayout info = vertical(); card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        String name = Onboarding.text(profile, application, account, "name", "fullName", "displayName");
        // An empty name shows the default "Mitra SatSet".
        add(info, text(name.isEmpty() ? "Mitra SatSet" : name, 32, true, false), -1, -2, 0);
        // The email is looked up in account first. Only if that is empty are profile and
        // application tried.
        String email = Onboarding.text(null, null, account, "email");
        if (email.isEmpty()) email = Onboarding.text(profile, application, null, "email");
        add(info, text(email, 26, false, false), -1, -2, 4);
        TextView status = text("Perlu perbaikan", 25, true, true); status.setTextColor(0xffad750e);
        status.setPadding(px(18), px(7), px(18), px(7)); status.setBackground(bg(0xfffff3d8, 0xffffe9b6, 0, 22));
        // The pill uses -2 × -2, so it wraps its text instead of stretching across the column.
        add(info, status, -2, -2, 11); return card;
    }

    /**
     * Builds the admin-note card: a short gold bar on the left and a column with the "Catatan
     * admin" heading and the note.
     */
    private View noteCard() {
        LinearLayout card = new LinearLayout(activity); card.setPadding(px(28), px(21), px(28), px(23));
        card.setMinimumHeight(px(166)); card.setBackground(bg(0xffffffff, 0xfffbfdff, 0xffe4c76d, 26));
        View bar = new View(activity); bar.setBackground(bg(0xffe9b743, 0xffdca52c, 0, 5));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(px(10), px(43));
        barParams.topMargin = px(2); barParams.rightMargin = px(22); card.addView(bar, barParams);
        LinearLayout text = vertical(); card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        add(text, text("Catatan admin", 34, true, false), -1, -2, 0);
        // The note is "reviewNote", then "reason", then a fixed fallback. Values are trimmed, so a
        // note that is only whitespace counts as empty.
        String note = application == null ? "" : application.optString("reviewNote", "").trim();
        if (note.isEmpty() && application != null) note = application.optString("reason", "").trim();
        if (note.isEmpty()) note = "Belum ada catatan dari admin. Silakan periksa kembali data pendaftaran Anda.";
        TextView content = text(note, 28, false, false);
        // The tag lets other code find this TextView with findViewWithTag.
        content.setTag("adminNote188");
        add(text, content, -1, -2, 11); return card;
    }

    /**
     * Builds a clickable button row: an Icon and a label centred over a ripple on a gradient. A
     * primary button has a bright blue fill with no border and a white (-1) icon and label. A
     * secondary button is light blue with a border and blue content.
     */
    private View action(String label, boolean primary, String icon, Runnable run) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220052b9),
                bg(primary ? 0xff009dff : 0xffe6f4ff, primary ? 0xff0054bb : 0xffd9efff, primary ? 0 : 0xff79b8e7, 27), null));
        row.setFocusable(true); row.setClickable(true); row.setContentDescription(label); row.setOnClickListener(v -> run.run());
        add(row, new Icon(activity, icon, primary ? -1 : 0xff0068c8), px(44), px(44), 0);
        TextView text = text(label, 34, true, true); text.setTextColor(primary ? -1 : BLUE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = px(24); row.addView(text, params);
        return row;
    }

    /**
     * The layout is rebuilt only when the width changes. body is measured at the exact width with
     * an unspecified height, and this view takes body's height whatever height the parent offered.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int measured = MeasureSpec.getSize(widthSpec); if (width != measured || body == null) rebuild(measured);
        body.measure(MeasureSpec.makeMeasureSpec(measured, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(measured, body.getMeasuredHeight());
    }
    /**
     * body is placed at the top-left at its measured height, so anything taller than this view is
     * clipped by the parent.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { body.layout(0, 0, getWidth(), body.getMeasuredHeight()); }

    // Stroked "edit" (pencil) or "refresh" glyph drawn on a 100x100 grid.
    private static final class Icon extends View {
        /**
         * The paint fields are reused on every draw.
         */
        private final String icon; private final int color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(Context context, String name, int iconColor) { super(context); icon = name; color = iconColor; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Scaling the canvas maps the 100×100 grid onto the view, for example a 44px icon
            // draws 0.44px per unit, and the 7-unit stroke scales the same way. The save/restore
            // pair keeps the scale from leaking into later drawing.
            canvas.save(); canvas.scale(getWidth() / 100f, getHeight() / 100f); paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(7); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if (icon.equals("refresh")) {
                // Angles run clockwise from 3 o'clock, so starting at 35° and sweeping 295° leaves
                // a gap on the right where the arrow head goes.
                canvas.drawArc(new RectF(12, 12, 85, 85), 35, 295, false, paint);
                Path arrow = new Path(); arrow.moveTo(87, 10); arrow.lineTo(87, 38); arrow.lineTo(61, 36); canvas.drawPath(arrow, paint);
            } else {
                // The pencil is one closed outline from the tip at lower left up to the rounded
                // end at upper right. A second subpath draws a band across the upper end.
                Path pencil = new Path(); pencil.moveTo(12, 88); pencil.lineTo(18, 64); pencil.lineTo(72, 10); pencil.quadTo(80, 2, 90, 12);
                pencil.quadTo(98, 20, 90, 28); pencil.lineTo(36, 82); pencil.close();
                pencil.moveTo(65, 17); pencil.lineTo(84, 36); canvas.drawPath(pencil, paint);
            }
            canvas.restore();
        }
    }
}
