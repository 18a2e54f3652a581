/*
 * Builds a fixed-layout driver onboarding screen for one of three stages: 0 waits for admin
 * verification, 1 announces acceptance with the allowed services, and any other value shows the
 * welcome guide. The constructor creates every child view through small helpers that all end in
 * place, which stores the child's rectangle in a 691-unit-wide, 1392-unit-tall design space and
 * adds it, so creation order is also drawing order. onMeasure converts those design units to
 * pixels from the real width, onLayout positions children with the same scale, and onDraw adds the
 * stage 0 progress line. Callers use the public error label and updateIdentity after construction.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import id.biz.satset.driver.backend.DriverIdentity;
import id.biz.satset.driver.backend.Onboarding;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class OnboardingScreen extends FrameLayout {
    private static final int BLUE = 0xFF063578;
    private static final int GOLD = 0xFFD7A529;
    /**
     * Created last in the constructor so it draws above other children; starts empty, and its
     * polite live region makes screen readers announce new text set by the caller.
     */
    public final TextView error;
    private final Activity activity;
    private final int stage;
    /**
     * Set only by profile when verified, which only stage 1 requests; stays null in other stages,
     * so updateIdentity then does nothing.
     */
    private TextView identityLabel;
    /**
     * Every child in the order it was added; onMeasure and onLayout walk this list rather than the
     * child list, so views added with addView directly would never be sized or positioned.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Keeps the current label (for example the "Menunggu penomoran" placeholder) when the
     * formatted value is empty, so a blank refresh never wipes a shown ID.
     */
    public void updateIdentity(String raw) {
        String value = DriverIdentity.display(raw);
        if (identityLabel != null && !value.isEmpty()) {
            identityLabel.setText("Driver ID : " + value);
        }
    }


    public OnboardingScreen(Activity activity, int stage, JSONObject account, JSONObject userDoc, JSONObject driverDoc, Runnable primary, Runnable secondary) {
        super(activity);
        this.activity = activity;
        this.stage = stage;
        // A FrameLayout skips its own onDraw by default; without this the stage 0 progress line
        // would never be drawn.
        setWillNotDraw(false);
        setBackgroundColor(0xFFF7FBFF);
        // Header and footer art come first so all later cards and text draw over them; header
        // height is 176, 486 or 451 units per stage.
        art(stage == 0 ? "pending_header" : (stage == 1 ? "accepted_header" : "welcome_header"), 0, 0, 691, stage == 0 ? 176 : (stage == 1 ? 486 : 451));
        art(stage == 0 ? "pending_footer" : (stage == 1 ? "accepted_footer" : "welcome_footer"), 0, stage == 0 ? 1310 : (stage == 1 ? 1321 : 1361), 691, stage == 2 ? 35 : 78);
        if (stage == 0) {
            txt("Menunggu verifikasi\nadmin", 40, 176, 611, 150, 62, true, true);
            txt("Pendaftaran Anda sudah kami terima.\nSilakan tunggu pemeriksaan dari\nadmin SatSet.", 53, 335, 585, 128, 32, false, true);
            profile(account, userDoc, driverDoc, false, 494);
            row(0, 707, "Pendaftaran terkirim", "Data pendaftaran Anda sudah kami terima.");
            row(1, 815, "Verifikasi admin", "Data Anda sedang diperiksa oleh tim admin.");
            row(2, 923, "Aktivasi akun", "Akun akan diaktifkan setelah verifikasi\nselesai.");
            button("Perbarui status", 28, 1088, 635, 96, true, primary);
            button("Keluar akun", 28, 1207, 635, 92, false, secondary);
        } else if (stage == 1) {
            txt("Pendaftaran diterima!", 24, 500, 643, 76, 61, true, true);
            txt("Selamat! Anda resmi menjadi mitra\nDriver SatSet.", 48, 582, 595, 98, 36, false, true);
            profile(account, userDoc, driverDoc, true, 706);
            txt("Layanan yang dapat Anda jalankan", 25, 910, 641, 52, 32, true, false);
            // Four services form a 2x2 grid of 307-unit cards 102 high; any other count shares one
            // 175-high row of 641 units with 16-unit gaps. For three services width is (641 - 32)
            // / 3 = 203, giving x = 25, 244 and 463, so the last card ends at 666 = 25 + 641.
            String[] values = Onboarding.services(account, userDoc);
            if (values.length == 0) {
                txt("Layanan mengikuti persetujuan admin.", 30, 985, 631, 80, 28, false, true);
            } else {
                for (int index = 0; index < values.length; index++) {
                    // In the grid, index 2 and 3 wrap to the second row at 968 + 113 = 1081, and x
                    // alternates between 25 and 25 + 323 = 348.
                    boolean grid = values.length == 4;
                    float width = grid ? 307 : (641 - 16 * (values.length - 1)) / (float) values.length;
                    float x = 25 + (grid ? index % 2 : index) * (width + 16);
                    float y = grid ? 968 + 113 * (index / 2) : 968;
                    service(values[index], x, y, width, grid ? 102 : 175);
                }
            }
            // Stages 1 and 2 offer no secondary action, so the secondary Runnable is used only in
            // stage 0.
            button("Lanjutkan", 23, 1235, 645, 92, true, primary);
        } else {
            txt("Selamat datang,\nMitra SatSet", 32, 451, 627, 154, 64, true, true);
            txt("Siap memulai perjalanan bersama\nSatSet?", 42, 609, 607, 94, 33.5f, false, true);
            guide(724, 143, "person", "Periksa profil Anda", "Pastikan data dan dokumen Anda\nsudah lengkap dan benar.");
            guide(887, 142, "pin", "Pastikan lokasi aktif", "Aktifkan izin lokasi agar Anda dapat\nmenerima pesanan di sekitar Anda.");
            guide(1051, 176, "boost", "Aktifkan status untuk\nmenerima pesanan", "Nyalakan status online saat Anda siap\nmenjalankan order.");
            button("Masuk ke beranda", 24, 1275, 643, 89, true, primary);
        }
        // The error slot sits just above the last button area of each stage and is shorter in the
        // welcome stage, where the guide cards leave less room.
        error = txt("", 32, stage == 0 ? 1040 : (stage == 1 ? 1165 : 1235), 627, stage == 2 ? 42 : 68, 22, false, true);
        error.setTextColor(0xFFB3261E);
        error.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }


    /**
     * size is the design-unit font size and is 0 for non-text views; nothing is sized here, only
     * recorded for the next measure pass.
     */
    private void place(View view, float x, float y, float w, float h, float size) {
        items.add(new Item(view, x, y, w, h, size));
        addView(view);
    }

    /**
     * The font size is not applied here; onMeasure sets it in pixels as size times scale.
     * Multi-line headings above 50 units get 0.88 line spacing so the two lines stay tight, all
     * other text 1.04.
     */
    private TextView txt(String value, float x, float y, float w, float h, float size, boolean bold, boolean center) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(bold ? BLUE : 0xFF384250);
        view.setTypeface(Typeface.create(bold ? "sans-serif-black" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity((center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, size > 50 && value.contains("\n") ? 0.88f : 1.04f);
        place(view, x, y, w, h, size);
        return view;
    }

    /**
     * Corner radius and stroke are computed from the display width, not this view's width;
     * onMeasure later replaces the radius through scaleBackground. On a 1080 px display the radius
     * is 27 * 1080 / 691 ≈ 42.2 px and the stroke rounds 2.34 to 2 px, never below 1; stroke 0
     * means no border.
     */
    private GradientDrawable shape(int start, int end, int stroke) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start, end});
        background.setCornerRadius(27f * getResources().getDisplayMetrics().widthPixels / 691f);
        if (stroke != 0) {
            background.setStroke(Math.max(1, Math.round(1.5f * getResources().getDisplayMetrics().widthPixels / 691f)), stroke);
        }
        return background;
    }

    /**
     * A plain background panel; the elevated variant uses the warm gold tones of service cards,
     * the other the white-to-blue tones of profile and guide cards.
     */
    private void card(float x, float y, float w, float h, boolean elevated) {
        View view = new View(activity);
        view.setBackground(shape(elevated ? 0xFFFFFCF0 : 0xFFFFFFFF, elevated ? 0xFFFFF6DF : 0xFFEFF8FF,
                elevated ? 0xFFEFD58D : 0xFFD3E7F4));
        place(view, x, y, w, h, 0);
    }

    /**
     * Buttons are bold TextViews with a ripple over a gradient; filled ones get white text on
     * blue, outlined ones blue text on pale blue with a border.
     */
    private void button(String label, float x, float y, float w, float h, boolean filled, Runnable action) {
        TextView button = txt(label, x, y, w, h, 36, true, true);
        // The refresh button keeps its label right-aligned; onMeasure adds a 125-unit right
        // padding once the scale is known, and the icon sits at x 205 on the left.
        if (label.equals("Perbarui status")) {
            button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        button.setTextColor(filled ? 0xFFFFFFFF : BLUE);
        // RippleDrawable is a LayerDrawable, so scaleBackground can reach the gradient inside it
        // and rescale its corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33003280),
                shape(filled ? 0xFF009AFF : 0xFFE6F5FF, filled ? 0xFF0052B9 : 0xFFD9EDFB, filled ? 0 : 0xFFA7CCE9), null));
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription(label);
        button.setOnClickListener(view -> action.run());
        if (label.equals("Perbarui status")) {
            // Added after the button so it draws on top; y + 25 with height 46 centres it in the
            // 96-unit button (25 + 46 + 25 = 96).
            glyph("refresh", 205, 25 + y, 46, 46, 0xFFFFFFFF);
        }
    }

    /**
     * Loads onboarding/<name>.png from assets; on any failure the exception is swallowed and no
     * view or Item is added, so that image is simply absent while every other rectangle stays
     * where it was.
     */
    private void art(String name, float x, float y, float w, float h) {
        try (InputStream in = activity.getAssets().open("onboarding/" + name + ".png")) {
            ImageView view = new ImageView(activity);
            view.setImageBitmap(BitmapFactory.decodeStream(in));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            place(view, x, y, w, h, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Kinds in this list are always bitmap assets named icon_<kind>, with no vector fallback if
     * the asset is missing; every other kind is drawn by Glyph in the given color.
     */
    private void glyph(String kind, float x, float y, float w, float h, int color) {
        if (Arrays.asList("ride", "express", "food", "person", "pin", "boost", "hourglass").contains(kind)) {
            art("icon_" + kind, x, y, w, h);
        } else {
            place(new Glyph(activity, kind, color), x, y, w, h, 0);
        }
    }

    /**
     * Stacks a card, a tinted placeholder, the default avatar and, when a photo reference exists,
     * a second image loaded over them. The photo comes from the first non-empty of account, user
     * and driver, and each null source is skipped.
     */
    private void profile(JSONObject account, JSONObject user, JSONObject driver, boolean verified, float y) {
        card(25, y, 641, 175, false);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(shape(0xFFDCEEFF, 0xFFC8E6FC, 0));
        // All avatar images are 128 or 133 units wide below y 490 (profile y is 494 or 706), so
        // onMeasure swaps this rounded outline for an oval.
        image.setClipToOutline(true);
        place(image, 46, y + 25, 128, 128, 0);
        art("avatar_default", 46, y + 20, 133, 133);
        String photo = "";
        if (account != null) photo = DriverIdentity.photo(account);
        if (photo.isEmpty() && user != null) photo = DriverIdentity.photo(user);
        if (photo.isEmpty() && driver != null) photo = DriverIdentity.photo(driver);
        if (!photo.isEmpty()) {
            ImageView real = new ImageView(activity);
            real.setBackgroundColor(0);
            real.setClipToOutline(true);
            real.setScaleType(ImageView.ScaleType.CENTER_CROP);
            place(real, 46, y + 25, 128, 128, 0);
            FoodImageLoader.load(activity, real, photo);
        }
        String name = Onboarding.text(account, user, driver, "name", "fullName", "displayName");
        // A missing name falls back to "Mitra SatSet" instead of leaving the title empty.
        if (name.isEmpty()) name = "Mitra SatSet";
        // Verified cards narrow the text column to 242 units to leave room for the badge at x 448;
        // unverified cards use 330 and show an hourglass instead.
        TextView title = txt(name, 195, y + 17, verified ? 242 : 330, 76, 30, true, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        String identity = account == null ? "" : DriverIdentity.fromProfile(account);
        if (identity.isEmpty() && user != null) identity = DriverIdentity.fromProfile(user);
        // Verified cards show the driver ID from account, then user, with a placeholder when
        // neither has one; unverified cards show the driver's email.
        TextView second = txt(verified ? "Driver ID : " + (identity.isEmpty() ? "Menunggu penomoran" : DriverIdentity.display(identity))
                                       : Onboarding.text(null, null, driver, "email"),
                195, y + 99, verified ? 242 : 330, 66, 24, false, false);
        second.setMaxLines(2);
        second.setEllipsize(TextUtils.TruncateAt.END);
        if (verified) identityLabel = second;
        if (verified) {
            TextView badge = txt("\u2713 Terverifikasi", 448, y + 56, 204, 57, 25, true, true);
            badge.setTextColor(0xFF168132);
            badge.setBackground(shape(0xFFE5FFDF, 0xFFDDF7D7, 0xFFA4D998));
        } else {
            glyph("hourglass", 560, y + 44, 82, 82, GOLD);
        }
    }

    /**
     * Step 0 is drawn done, step 1 in progress and step 2 pending. Body text with a line break
     * starts 5 units higher and is 10 taller, so two lines fit under the title.
     */
    private void row(int step, float y, String title, String text) {
        glyph(step == 0 ? "checked" : (step == 1 ? "current" : "waiting"), 57, y + 8, 53, 53,
                step == 0 ? 0xFF2FAD44 : (step == 1 ? GOLD : 0xFFBFC9D2));
        txt(title, 151, y, 507, 47, 32, true, false);
        txt(text, 151, y + (text.contains("\n") ? 39 : 44), 507, text.contains("\n") ? 72 : 62, 24, false, false);
    }

    /**
     * The divider at x 155 is inset 25 units from the card's top and bottom; a two-line title
     * pushes the body from y + 61 down to y + 100.
     */
    private void guide(float y, float height, String icon, String title, String text) {
        card(25, y, 641, height, false);
        glyph(icon, 70, y + 38, 59, 70, icon.equals("boost") ? GOLD : BLUE);
        View line = new View(activity);
        line.setBackgroundColor(0xFFD4E8F5);
        place(line, 155, y + 25, 2, height - 50, 0);
        boolean multi = title.contains("\n");
        txt(title, 178, y + 15, 469, multi ? 80 : 46, 31, true, false);
        txt(text, 178, y + (multi ? 100 : 61), 469, 67, 27, false, false);
    }

    /**
     * Keys other than ride, express and food all get the Muslimah label. Cards under 120 units
     * tall (the grid) put a 60-unit icon left of the text; taller cards centre a 70-unit icon
     * above a centred label.
     */
    private void service(String key, float x, float y, float w, float h) {
        card(x, y, w, h, true);
        String label = key.equals("ride") ? "SatSet\nRide" : key.equals("express") ? "SatSet\nExpress" :
                key.equals("food") ? "SatSet\nFood" : "SatSet\nMuslimah";
        float iconSize = h < 120 ? 60 : 70;
        float iconX = h < 120 ? x + 17 : x + w / 2 - iconSize / 2;
        float iconY = h < 120 ? 20 + y : 17 + y;
        int color = key.equals("ride") ? BLUE : GOLD;
        glyph(key, iconX, iconY, iconSize, iconSize, color);
        if (h < 120) txt(label, x + 88, y + 12, w - 100, h - 24, 27, true, false);
        else txt(label, x + 8, y + 84, w - 16, h - 92, 30, true, true);
    }

    /**
     * Resets each gradient's corners to radius design units times the view's own scale, recursing
     * through layers; other drawable types are left as they are.
     */
    private void scaleBackground(Drawable drawable, float scale, float radius) {
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setCornerRadius(radius * scale);
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int index = 0; index < layers.getNumberOfLayers(); index++) {
                scaleBackground(layers.getDrawable(index), scale, radius);
            }
        }
    }

    // Item coordinates are in a 691-unit-wide design space, scaled to the actual width.
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // heightSpec is ignored: height is always 1392 design units. On a 1080 px width the scale
        // is about 1.563, the height 2176 px, and a 36-unit button font 56.3 px. Text sizes and
        // paddings are reapplied on every pass, so a width change rescales them.
        int width = MeasureSpec.getSize(widthSpec);
        float scale = width / 691f;
        setMeasuredDimension(width, Math.round(1392 * scale));
        for (Item item : items) {
            if (item.v instanceof TextView) {
                ((TextView) item.v).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, item.font * scale);
            }
            // The refresh button is found by its label text, so changing that string in button
            // would also drop its padding here.
            if (item.v instanceof TextView && ((TextView) item.v).getText().toString().equals("Perbarui status")) {
                item.v.setPadding(0, 0, Math.round(125 * scale), 0);
            }
            scaleBackground(item.v.getBackground(), scale, 27);
            // Only avatar images match: width 128 or 133 below y 490; header and footer art is 691
            // wide and icons are 46 to 82 wide.
            if (item.v instanceof ImageView && item.y > 490 && (item.w == 133 || item.w == 128)) {
                item.v.setClipToOutline(true);
                item.v.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                });
            }
            // EXACTLY specs force each child to its design rectangle whatever its content, which
            // the layout depends on for overlapping layers.
            item.v.measure(MeasureSpec.makeMeasureSpec(Math.round(item.w * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(item.h * scale), MeasureSpec.EXACTLY));
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each edge is rounded on its own, so items that share a design edge also share a pixel
        // edge without gaps.
        float scale = getWidth() / 691f;
        for (Item item : items) {
            item.v.layout(Math.round(item.x * scale), Math.round(item.y * scale),
                    Math.round((item.x + item.w) * scale), Math.round((item.y + item.h) * scale));
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the stage 0 timeline has a connector line.
        if (stage != 0) return;
        float scale = getWidth() / 691f;
        canvas.save();
        // Drawing happens in design units, so the 5-unit stroke scales with the screen. x 83 is
        // the centre of the 53-unit glyphs placed at x 57, and the line runs from the first to the
        // third glyph centre. The gold overlay reaches 857, near the second glyph. A ViewGroup
        // draws onDraw before its children, so the glyphs cover the line's ends.
        canvas.scale(scale, scale);
        paint.setShader(null);
        paint.setColor(0xFFC5CDD3);
        paint.setStrokeWidth(5);
        canvas.drawLine(83, 748, 83, 957, paint);
        paint.setColor(GOLD);
        canvas.drawLine(83, 748, 83, 857, paint);
        canvas.restore();
    }

    /**
     * Design-space rectangle plus font size in design units, 0 for views without text.
     */
    private static final class Item {
        View v; float x, y, w, h, font;
        Item(View v, float x, float y, float w, float h, float font) {
            this.v = v; this.x = x; this.y = y; this.w = w; this.h = h; this.font = font;
        }
    }

    /**
     * Vector icon drawn in a 100 by 100 box stretched to the view's size, so a non-square view
     * distorts it; the 7-unit stroke scales the same way.
     */
    private static final class Glyph extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        final int color;

        Glyph(Context context, String name, int tint) {
            super(context);
            kind = name;
            color = tint;
            setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 100f, getHeight() / 100f);
            // Branches change color and style as they draw, so both are reset at the start of
            // every draw.
            paint.setShader(null);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(7);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind.equals("hourglass")) {
                // A radius of 46 plus half of the 7-unit stroke reaches 49.5, just inside the
                // 100-unit box.
                canvas.drawCircle(50, 50, 46, paint);
                canvas.drawLine(32, 22, 68, 22, paint);
                canvas.drawLine(32, 78, 68, 78, paint);
                Path path = new Path();
                path.moveTo(35, 25); path.lineTo(35, 36); path.lineTo(63, 66); path.lineTo(63, 75);
                path.moveTo(65, 25); path.lineTo(65, 36); path.lineTo(37, 66); path.lineTo(37, 75);
                canvas.drawPath(path, paint);
            } else if (kind.equals("checked")) {
                // A filled disc in the tint, then the stroke color switches to white for the tick
                // drawn over it.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(50, 50, 46, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFFFFFFF);
                canvas.drawLine(29, 50, 44, 65, paint);
                canvas.drawLine(44, 65, 74, 33, paint);
            } else if (kind.equals("current") || kind.equals("waiting")) {
                // The waiting ring stays empty; the current one also gets a solid inner disc of
                // radius 26.
                canvas.drawCircle(50, 50, 44, paint);
                if (kind.equals("current")) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(50, 50, 26, paint);
                }
            } else if (kind.equals("person") || kind.equals("muslimah")) {
                canvas.drawCircle(50, 24, 14, paint);
                canvas.drawRoundRect(new RectF(19, 51, 81, 88), 16, 16, paint);
            } else if (kind.equals("pin")) {
                Path path = new Path();
                path.moveTo(50, 95);
                path.cubicTo(0, 45, 15, 5, 50, 5);
                path.cubicTo(85, 5, 100, 45, 50, 95);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawCircle(50, 35, 13, paint);
            } else if (kind.equals("boost")) {
                Path path = new Path();
                path.moveTo(61, 4); path.lineTo(16, 57); path.lineTo(46, 57);
                path.lineTo(35, 96); path.lineTo(87, 40); path.lineTo(55, 40); path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            } else if (kind.equals("refresh")) {
                // The arc starts at 35 degrees and sweeps 295, leaving a 30-degree gap where the
                // open arrowhead path sits.
                canvas.drawArc(new RectF(12, 12, 85, 85), 35, 295, false, paint);
                Path heads = new Path();
                heads.moveTo(87, 10); heads.lineTo(87, 38); heads.lineTo(61, 36);
                canvas.drawPath(heads, paint);
            } else if (kind.equals("express")) {
                Path path = new Path();
                path.moveTo(50, 6); path.lineTo(90, 28); path.lineTo(90, 74); path.lineTo(50, 96);
                path.lineTo(10, 74); path.lineTo(10, 28); path.close();
                path.moveTo(10, 28); path.lineTo(50, 51); path.lineTo(90, 28); path.moveTo(50, 51); path.lineTo(50, 96);
                canvas.drawPath(path, paint);
            } else if (kind.equals("food")) {
                for (int value : new int[] {22, 33, 44}) canvas.drawLine(value, 8, value, 33, paint);
                canvas.drawLine(22, 33, 44, 33, paint);
                canvas.drawLine(33, 33, 33, 90, paint);
                canvas.drawLine(75, 8, 75, 90, paint);
                canvas.drawLine(62, 8, 62, 44, paint);
                canvas.drawLine(62, 44, 75, 44, paint);
            } else {
                // Drawn for any kind not matched above, built from two circles, connecting lines
                // and a small circle at the top.
                canvas.drawCircle(22, 73, 17, paint);
                canvas.drawCircle(80, 73, 17, paint);
                canvas.drawLine(22, 73, 43, 39, paint); canvas.drawLine(43, 39, 68, 73, paint);
                canvas.drawLine(68, 73, 22, 73, paint); canvas.drawLine(43, 39, 62, 39, paint);
                canvas.drawLine(62, 39, 80, 73, paint); canvas.drawCircle(49, 14, 8, paint);
            }
            canvas.restore();
        }
    }
}
