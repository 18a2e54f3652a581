/*
 * Draws one of two fixed-layout panels, either driver feature toggles or map display settings, as
 * a full-screen overlay, scaled from a design grid to the screen. Over each drawn control it
 * places an invisible, focusable child button, so taps and accessibility focus land on real views.
 * Clicks call updateService or updateMap, which change driver preferences through the runtime or
 * flip map state. Both then call sync, which rebuilds the values map, pushes checked, enabled and
 * description state into the children, and redraws. onDraw paints toggles from the same values and
 * pending collections. The static show and close methods add and remove the overlay in the
 * activity's content frame.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import id.biz.satset.driver.backend.DriverRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Full-screen overlay that draws either the driver feature panel or the map settings panel. */
public final class StoryboardPanels extends ViewGroup {
    /**
     * Passed as kind; the constructor and sync choose their branch by comparing with FEATURES,
     * while measuring, touch handling and drawing compare with MAP.
     */
    public static final int FEATURES = 0;
    public static final int MAP = 1;
    private static final int NAVY = 0xFF001343;
    private static final int PURPLE = 0xFF87009C;
    private final DriverRuntime runtime;
    private final TileMapView map;
    private final int kind;
    private final Runnable onClose;
    private final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Decoded asset bitmaps keyed by asset name, filled lazily by image() and recycled on detach.
     */
    private final Map<String, Bitmap> art = new HashMap<>();
    /**
     * Linked maps keep insertion order, so children are measured and laid out in creation order;
     * bounds uses the same keys, with rectangles in unscaled design units.
     */
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, RectF> bounds = new LinkedHashMap<>();
    /**
     * Known state per control key. A missing key means not yet known: the toggle shows "…", the
     * description says it is not synced, and updateService refuses to act.
     */
    private final Map<String, Boolean> values = new HashMap<>();
    /**
     * Keys with a request in flight; updateService returns early while this is non-empty, so at
     * most one request runs at a time.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Held in a field so the same listener instance is passed to observe on attach and to remove
     * on detach.
     */
    private final DriverRuntime.Listener listener = this::sync;
    private boolean attached, boostKnown, boostLocked;
    /**
     * Set in onMeasure: the design-to-pixel factor and the panel's top-left corner in view pixels.
     */
    private float scale = 1, px, py;

    /**
     * Registers one child per control, with bounds matching the drawing coordinates. For example,
     * service row i sits at 297 + i*97, so express (i=1) is at 394, the same y featureRow uses.
     */
    public StoryboardPanels(Context context, TileMapView map, int kind, Runnable onClose) {
        super(context);
        this.map = map;
        this.kind = kind;
        this.onClose = onClose;
        runtime = DriverRuntime.get(context);
        // ViewGroups skip onDraw by default; this enables it.
        setWillNotDraw(false);
        // Lets requestFocus in show succeed in touch mode, so key events such as back reach the
        // panel.
        setFocusableInTouchMode(true);
        // Software rendering lets the shadow layers from shadow() and toggle() render on shapes
        // rather than only on text on older hardware-accelerated canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription(kind == MAP ? "Tampilan & Pengaturan Peta" : "Fitur Driver");
        control("close", kind == MAP ? 461 : 450, 0, 70, 78, false, () -> this.onClose.run());
        if (kind == FEATURES) {
            // AutoBoost is checkable, so its description gets a state suffix and accessibility
            // reports it as a switch.
            control("boost", 18, 119, 487, 97, true, () -> updateService("boost"));
            String[] services = {"ride", "express", "food", "muslimah"};
            for (int i = 0; i < services.length; i++) {
                final String service = services[i];
                control(service, 18, 297 + (i * 97), 487, 94, true, () -> updateService(service));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                final int colorMode = i;
                // Palette cards step 127 units apart, so palette2 starts at x 279, matching
                // settings().
                control("palette" + i, 25 + i * 127, 145, 117, 114, false, () -> {
                    map.setColorMode(colorMode);
                    sync();
                });
            }
            String[] layers = {"buildings", "pin", "road", "fire", "drivers", "north", "gps"};
            for (int i = 0; i < layers.length; i++) {
                final String layer = layers[i];
                // Layer rows step 73 units, so gps (i=6) sits at y 728.
                control(layer, 15, 290 + i * 73, 501, 68, true, () -> updateMap(layer));
            }
            control("minus", 19, 833, 69, 62, false, () -> {
                map.zoomOut();
                sync();
            });
            control("plus", 99, 833, 69, 62, false, () -> {
                map.zoomIn();
                sync();
            });
            control("reset", 302, 839, 211, 51, false, () -> {
                map.resetSettings();
                sync();
            });
        }
        // Populates values and child descriptions before the panel is attached.
        sync();
    }

    /**
     * Removes any existing panels first, so at most one panel is present after each call. It
     * iterates from the end so removals don't shift the indices still to be visited.
     */
    public static StoryboardPanels show(Activity activity, TileMapView map, int kind) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof StoryboardPanels) root.removeViewAt(i);
        }
        // The close action needs a reference to the panel before its constructor returns, and a
        // lambda cannot capture the variable being initialised; the one-element array carries it.
        StoryboardPanels[] holder = new StoryboardPanels[1];
        StoryboardPanels panel = new StoryboardPanels(activity, map, kind, () -> {
            // The parent check makes a repeated close a no-op once the panel is already removed.
            if (holder[0] != null && holder[0].getParent() instanceof ViewGroup) {
                ((ViewGroup) holder[0].getParent()).removeView(holder[0]);
            }
        });
        holder[0] = panel;
        // Filling the whole content frame lets taps outside the drawn panel reach onTouchEvent and
        // close it.
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        panel.requestFocus();
        return panel;
    }

    /**
     * Removes only the topmost panel, the highest child index. It returns false when none is
     * present.
     */
    public static boolean close(Activity activity) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof StoryboardPanels) {
                root.removeViewAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The click listener ignores the clicked view and runs the stored action; bounds are in design
     * units and are scaled only in onMeasure and onLayout.
     */
    private void control(String key, float x, float y, float width, float height, boolean checkable, Runnable action) {
        Control view = new Control(getContext(), checkable);
        view.setOnClickListener(value -> action.run());
        bounds.put(key, new RectF(x, y, x + width, y + height));
        controls.put(key, view);
        addView(view);
    }

    /**
     * Returns the spoken label for a key. Any key not listed is treated as "paletteN":
     * substring(7) skips the seven letters of "palette", so "palette2" gives names[2], "Malam". A
     * key without a numeric suffix would throw.
     */
    private String label(String key) {
        switch (key) {
            case "ride": return "SatSet Ride";
            case "express": return "SatSet Express";
            case "food": return "SatSet Food";
            case "muslimah": return "SatSet Muslimah";
            case "buildings": return "Detail bangunan";
            case "pin": return "Penanda tempat sekitar";
            case "road": return "Label jalan & tempat";
            case "fire": return "Heatmap orderan ramai";
            case "drivers": return "Driver SatSet di sekitar";
            case "north": return "Utara tetap di atas";
            case "gps": return "Ikuti lokasi GPS";
            case "plus": return "Perbesar peta";
            case "minus": return "Perkecil peta";
            case "close": return "Tutup panel";
            case "reset": return "Setel ulang";
            case "boost": return "AutoBoost";
            default: String[] names = {"Standar", "Sejuk", "Malam", "Kontras"};
                return names[Integer.parseInt(key.substring(7))];
        }
    }

    /**
     * Rebuilds values, then refreshes every child and redraws. In feature mode, values is cleared
     * first, so anything the stored preferences no longer provide becomes unknown.
     */
    private void sync() {
        if (kind == FEATURES) {
            SharedPreferences profile = runtime.prefs("driver_profile_v1");
            SharedPreferences boost = runtime.prefs("driver_auto_boost_v1");
            values.clear();
            boostKnown = boost.getBoolean("confirmed", false);
            boostLocked = boost.getBoolean("locked", false);
            // AutoBoost gets a value only after the stored "confirmed" flag is true; otherwise it
            // stays unknown.
            if (boostKnown) values.put("boost", boost.getBoolean("enabled", false));
            // A missing profile yields "{}", which has no servicePreferences, so all four services
            // stay unknown. Malformed JSON throws during parsing, which the empty catch swallows,
            // leaving the services unknown.
            try {
                JSONObject account = new JSONObject(profile.getString("raw", "{}"));
                JSONObject preferences = account.optJSONObject("servicePreferences");
                if (preferences != null) {
                    String[] services = {"ride", "express", "food", "muslimah"};
                    for (String service : services) {
                        // Ride also reads "bike" and express also reads "kirim"; food and muslimah
                        // read the same key twice.
                        String alternative = "ride".equals(service) ? "bike" : "express".equals(service) ? "kirim" : service;
                        // Worked case: {"ride":true,"bike":false} gives noneFalse false, so ride
                        // is off. {"bike":true} gives anyTrue true and noneFalse true, because
                        // opt("ride") is null, so ride is on. If neither key is boolean, the
                        // service is known and off.
                        if (preferences.opt(service) instanceof Boolean || preferences.opt(alternative) instanceof Boolean) {
                            boolean noneFalse = !Boolean.FALSE.equals(preferences.opt(service))
                                    && !Boolean.FALSE.equals(preferences.opt(alternative));
                            boolean anyTrue = Boolean.TRUE.equals(preferences.opt(service))
                                    || Boolean.TRUE.equals(preferences.opt(alternative));
                            values.put(service, noneFalse && anyTrue);
                        } else {
                            values.put(service, false);
                        }
                    }
                }
            } catch (JSONException ignored) {}
        } else {
            // Map mode does not clear values. Buildings, pins and roads are always shown as on,
            // and updateMap only shows a toast for them.
            values.put("buildings", true);
            values.put("pin", true);
            values.put("road", true);
            values.put("fire", map.isHeatmapEnabled());
            values.put("drivers", map.isNearbyDriversEnabled());
            values.put("north", map.isNorthUp());
            values.put("gps", map.isFollowing());
        }
        // Checked follows values, and a pending key disables its child. For example, a pending
        // ride reads "SatSet Ride, menyimpan", and a palette card gains ", dipilih" when the map's
        // colour mode equals its index.
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            String key = entry.getKey();
            Control view = entry.getValue();
            Boolean active = values.get(key);
            view.setChecked(Boolean.TRUE.equals(active));
            view.setEnabled(!pending.contains(key));
            String description = label(key);
            if (view.checkable) description += pending.contains(key) ? ", menyimpan"
                    : active == null ? ", belum tersinkron" : active ? ", aktif" : ", nonaktif";
            if (key.startsWith("palette")) description += map.getColorMode() == Integer.parseInt(key.substring(7)) ? ", dipilih" : "";
            view.setContentDescription(description);
        }
        // Toggles are painted in onDraw from values, so a redraw is needed after every sync.
        invalidate();
    }

    private void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Order matters. The single-request guard comes first; unknown state triggers a refresh
     * instead of a request. AutoBoost needs a confirmed, unlocked setting. Then the key is marked
     * pending and synced before the request, so its child is disabled and its toggle shows "…"
     * while the request runs.
     */
    private void updateService(String service) {
        if (!pending.isEmpty()) return;
        if (!values.containsKey(service)) {
            toast("Data akun belum tersinkron. Periksa koneksi dan coba lagi.");
            runtime.refresh();
            return;
        }
        if ("boost".equals(service) && (!boostKnown || boostLocked)) {
            toast("Mode AutoBoost mengikuti pengaturan akun dan Admin.");
            return;
        }
        // The request target is the inverse of the shown value: on gives false, off gives true.
        boolean target = !Boolean.TRUE.equals(values.get(service));
        pending.add(service);
        sync();
        // The callback clears pending and resyncs, so the toggle then shows whatever sync reads
        // back, not the requested target.
        DriverRuntime.Callback callback = (response, error) -> {
            pending.remove(service);
            if (error != null) toast(error);
            sync();
        };
        // AutoBoost goes through acceptance and each service through servicePreference; both share
        // the same callback.
        if ("boost".equals(service)) runtime.acceptance(target, callback);
        else runtime.servicePreference(service, target, callback);
    }

    private void updateMap(String layer) {
        // Only heatmap, nearby drivers, north-up and GPS follow are flipped on the map; the other
        // layers just show a toast. Either way sync refreshes the display.
        if ("north".equals(layer)) map.setNorthUp(!map.isNorthUp());
        else if ("gps".equals(layer)) map.setFollowing(!map.isFollowing());
        else if ("fire".equals(layer)) map.setHeatmapEnabled(!map.isHeatmapEnabled());
        else if ("drivers".equals(layer)) map.setNearbyDriversEnabled(!map.isNearbyDriversEnabled());
        else toast("Lapisan ini menyatu dengan tile peta dan belum dapat diubah terpisah.");
        sync();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Tells the home activity which panel kind is open; detaching reports -1.
        if (getContext() instanceof HybridHomeActivity) {
            ((HybridHomeActivity) getContext()).panelSelection(kind);
        }
        // Only the feature panel observes the runtime and requests fresh data; the map panel reads
        // its state from the map on each sync.
        if (kind == FEATURES) {
            runtime.observe(listener);
            runtime.refresh();
        }
        sync();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        if (getContext() instanceof HybridHomeActivity) {
            ((HybridHomeActivity) getContext()).panelSelection(-1);
        }
        runtime.remove(listener);
        // Cached bitmaps are recycled and the cache emptied, so a later draw reloads them from
        // assets instead of using recycled bitmaps.
        for (Bitmap bitmap : art.values()) bitmap.recycle();
        art.clear();
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        float design = kind == MAP ? 531f : 525f, tall = kind == MAP ? 916f : 705f;
        // The design is 525x705 for features and 531x916 for the map. Worked example at 1080x2340
        // for features: 1080/691 ≈ 1.563, and (2340 − 1080*110/691)/705 ≈ 3.075, so scale ≈ 1.563.
        scale = Math.min(width / 691f, (height - width * 110 / 691f) / tall);
        // Centres the panel horizontally; the feature panel is shifted 8 design units left. In the
        // example, (1080 − 820.6)/2 − 12.5 ≈ 117.2.
        px = kind == MAP ? (width - design * scale) / 2f : (width - design * scale) / 2f - 8f * scale;
        // Top is a fraction of the height, kept at least 76 units down and at least 40 units above
        // the bottom. In the example, max(118.8, min(546.3, 1175.6)) = 546.3.
        py = kind == MAP ? Math.max(76f * scale, Math.min(height * .12455004f, height - 916f * scale - 40f * scale))
                : Math.max(76f * scale, Math.min(height * .23345196f, height - 705f * scale - 40f * scale));
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            RectF bound = bounds.get(entry.getKey());
            // Each child is measured exactly at its scaled design size; the boost row at 1.563
            // becomes 761x152 pixels.
            entry.getValue().measure(
                    MeasureSpec.makeMeasureSpec(Math.round(bound.width() * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(bound.height() * scale), MeasureSpec.EXACTLY));
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            RectF bound = bounds.get(entry.getKey());
            // Position and size are rounded separately, so a child edge can differ by a pixel from
            // the drawn shape.
            int x = Math.round(px + bound.left * scale), y = Math.round(py + bound.top * scale);
            entry.getValue().layout(x, y, x + entry.getValue().getMeasuredWidth(),
                    y + entry.getValue().getMeasuredHeight());
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Children under the touch take their own clicks. Only a lift outside the panel rectangle
        // closes it, and returning true consumes every touch, so views beneath never receive one.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float width = (kind == MAP ? 531f : 525f) * scale, height = (kind == MAP ? 916f : 705f) * scale;
            if (!new RectF(px, py, px + width, py + height).contains(event.getX(), event.getY())) onClose.run();
        }
        return true;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the panel through the same onClose as the close control.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClose.run();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Translate then scale, so every drawing helper works in design units, the same units as
        // bounds.
        canvas.translate(px, py);
        canvas.scale(scale, scale);
        if (kind == FEATURES) features(canvas); else settings(canvas);
        canvas.restore();
    }

    /**
     * The paint is shared across helpers, so each one resets the shader and style it depends on.
     */
    private void round(Canvas canvas, float x, float y, float width, float height, float radius, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    private void shadow(Canvas canvas, float x, float y, float width, float height, float radius, int color) {
        // The shadow is applied to this one fill and cleared right after, so later shapes on the
        // shared paint cast none.
        paint.setShadowLayer(7, 0, 4, 0x557092BB);
        round(canvas, x, y, width, height, radius, color);
        paint.clearShadowLayer();
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean strong) {
        paint.setShader(null);
        paint.setTypeface(strong ? bold : regular);
        paint.setTextSize(size);
        paint.setTextScaleX(1f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Loads storyboard/<name>.png on first use and caches it only if decoding succeeds. A missing
     * asset is skipped silently and retried on each redraw. The bitmap is stretched to fill the
     * given rectangle.
     */
    private void image(Canvas canvas, String name, float x, float y, float width, float height) {
        Bitmap bitmap = art.get(name);
        if (bitmap == null) {
            try (InputStream stream = getContext().getAssets().open("storyboard/" + name + ".png")) {
                bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null) art.put(name, bitmap);
            } catch (IOException ignored) { return; }
        }
        if (bitmap == null) return;
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height), paint);
    }

    /**
     * Draws two 24-unit diagonals crossing at (x, y), then restores the butt cap for later lines.
     */
    private void closeIcon(Canvas canvas, float x, float y) {
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(4.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x - 12, y - 12, x + 12, y + 12, paint);
        canvas.drawLine(x + 12, y - 12, x - 12, y + 12, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void wave(Canvas canvas, float top, float width) {
        Path fill = new Path();
        // The filled band runs roughly from top−17 to top+24 with a horizontal yellow gradient; a
        // lighter stroked curve is then drawn over it.
        fill.moveTo(0, top + 14); fill.cubicTo(width * .22f, top - 17, width * .37f, top + 21, width * .6f, top + 1);
        fill.cubicTo(width * .82f, top - 15, width * .93f, top - 14, width, top + 3); fill.lineTo(width, top + 24); fill.lineTo(0, top + 24); fill.close();
        paint.setShader(new LinearGradient(0, top, width, top, new int[]{0xFFFFD914, 0xFFFFF7A3, 0xFFFFCB00}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(fill, paint);
        paint.setShader(null);
        Path stroke = new Path();
        stroke.moveTo(0, top + 17); stroke.cubicTo(width * .2f, top - 2, width * .4f, top + 30, width * .66f, top + 8);
        stroke.cubicTo(width * .86f, top - 2, width * .92f, top + 5, width, top + 9);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5); paint.setColor(0xFFFFEF75);
        canvas.drawPath(stroke, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void toggle(Canvas canvas, String key, float x, float y, float width, float height, boolean feature) {
        Boolean active = values.get(key);
        boolean on = Boolean.TRUE.equals(active), loading = pending.contains(key);
        // Feature toggles use a green gradient when on, map toggles solid purple, and both are
        // grey when off.
        int color = on ? (feature ? 0xFF009300 : 0xFFA300B5) : 0xFF96959F;
        paint.setShader(new LinearGradient(x, y, x + width, y + height, on && feature ? new int[]{0xFF00BD00, 0xFF008300} : new int[]{color, color}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(x, y, x + width, y + height, height / 2, height / 2, paint);
        paint.setShader(null); paint.setShadowLayer(2, 0, 1, 0x66000000); paint.setColor(0xFFFFFFFF);
        // The knob sits at the right end when on and the left end when off, with radius height/2 −
        // 4, which is 18 for height 44.
        canvas.drawCircle(on ? x + width - height / 2 : x + height / 2, y + height / 2, height / 2 - 4, paint);
        paint.clearShadowLayer();
        // Text goes on the side opposite the knob: x+12 when on, past the knob at x+height+1 when
        // off. It shows "…" while pending or unknown.
        if (feature) text(canvas, loading || active == null ? "…" : on ? "ON" : "OFF", on ? x + 12 : x + height + 1, y + height * .71f, 23, 0xFFFFFFFF, true);
    }

    /**
     * Draws one feature card 486x94 at x 19, with icon, divider, title, body lines and a toggle.
     */
    private void featureRow(Canvas canvas, String key, float y, String title, String[] body) {
        shadow(canvas, 19, y, 486, 94, 26, 0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, y, 0, y + 95, new int[]{0xFFFFFFFF, 0xFFEAF2FF}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(19, y, 505, y + 94, 26, 26, paint); paint.setShader(null);
        image(canvas, key, 36, y + 10, 82, 74);
        paint.setColor(0xFFB7B9C3); paint.setStrokeWidth(1.2f); canvas.drawLine(134, y + 10, 134, y + 80, paint);
        text(canvas, title, 153, y + 32, 27, NAVY, true);
        // AutoBoost has three body lines, so it uses tighter spacing and smaller text: its last
        // line sits at 51+2*17 = 85, inside the 94-unit card; services end at 56+19 = 75.
        for (int i = 0; i < body.length; i++) text(canvas, body[i], 153, y + (key.equals("boost") ? 51 : 56) + i * (key.equals("boost") ? 17 : 19), key.equals("boost") ? 17 : 20, 0xFF11182F, false);
        toggle(canvas, key, key.equals("boost") ? 390 : 395, y + (key.equals("boost") ? 29 : 25), key.equals("boost") ? 100 : 97, 44, true);
    }

    private void features(Canvas canvas) {
        shadow(canvas, 0, 0, 525, 705, 40, 0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, 0, 0, 130, new int[]{0xFF0345BC, 0xFF001360}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(0, 0, 525, 151, 39, 39, paint); paint.setShader(null);
        image(canvas, "gear", 29, 15, 74, 75);
        text(canvas, "Fitur Driver", 114, 40, 38, 0xFFFFFFFF, true);
        text(canvas, "Atur fitur dan layanan yang aktif", 114, 65, 19, 0xFFFFFFFF, false);
        text(canvas, "sesuai kebutuhan Anda.", 114, 86, 19, 0xFFFFFFFF, false);
        closeIcon(canvas, 478, 34); wave(canvas, 96, 525);
        // Painted after the wave, the white body from y 102 covers the wave's lower part, leaving
        // only its crest above the cards.
        round(canvas, 0, 102, 525, 603, 40, 0xFFFFFFFF);
        featureRow(canvas, "boost", 119, "AutoBoost", new String[]{"Terima order otomatis", "untuk meningkatkan", "pendapatan."});
        // The service banner fills the gap between the AutoBoost card (ends at 213) and the first
        // service row (297); its wave is shifted 14 units to start at the banner's left edge.
        paint.setShader(new LinearGradient(0, 234, 0, 305, new int[]{0xFF0646BE, 0xFF001066}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(14, 234, 510, 320, 36, 36, paint); paint.setShader(null);
        canvas.save(); canvas.translate(14, 0); wave(canvas, 284, 496); canvas.restore();
        image(canvas, "wing", 85, 238, 65, 51);
        text(canvas, "Layanan SatSet", 158, 273, 34, 0xFFFFFFFF, true);
        featureRow(canvas, "ride", 297, "SatSet Ride", new String[]{"Layanan antar", "penumpang."});
        featureRow(canvas, "express", 394, "SatSet Express", new String[]{"Layanan antar", "jemput paket."});
        featureRow(canvas, "food", 491, "SatSet Food", new String[]{"Layanan antar", "makanan & minuman."});
        featureRow(canvas, "muslimah", 588, "SatSet Muslimah", new String[]{"Layanan khusus", "perempuan."});
    }

    private void settings(Canvas canvas) {
        shadow(canvas, 0, 0, 531, 916, 31, 0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, 0, 531, 0, new int[]{0xFF77008D, 0xFF8B00A5, 0xFF740088}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(0, 0, 531, 110, 30, 30, paint); paint.setShader(null);
        image(canvas, "layers", 27, 17, 43, 40);
        text(canvas, "Tampilan & Pengaturan Peta", 85, 44, 27, 0xFFFFFFFF, true);
        closeIcon(canvas, 490, 35); round(canvas, 0, 72, 531, 844, 31, 0xFFFFFFFF);
        round(canvas, 1, 73, 529, 59, 28, 0xFFFAF7FF); image(canvas, "palette", 28, 89, 36, 35); text(canvas, "Warna Peta", 74, 113, 28, NAVY, true);
        String[] names = {"Standar", "Sejuk", "Malam", "Kontras"};
        for (int i = 0; i < 4; i++) {
            float x = 25 + i * 127;
            boolean selected = map.getColorMode() == i;
            shadow(canvas, x, 145, 117, 114, 18, 0xFFFDFCFF);
            // Only the selected colour mode gets a purple outline and, below, a check badge in its
            // top-right corner.
            if (selected) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.7f); paint.setColor(0xFFA000B1); canvas.drawRoundRect(x, 145, x + 117, 259, 18, 18, paint); paint.setStyle(Paint.Style.FILL); }
            image(canvas, "palette" + i, x + 10, 155, 97, 62);
            // Sets the same typeface and size text() will use, so the measured width centres the
            // name within the 117-unit card.
            paint.setTypeface(bold); paint.setTextSize(24); float textWidth = paint.measureText(names[i]);
            text(canvas, names[i], x + (117 - textWidth) / 2, 243, 24, selected ? PURPLE : 0xFF00356F, true);
            if (selected) {
                paint.setColor(0xFFFFFFFF); canvas.drawCircle(x + 107, 154, 17, paint);
                paint.setColor(0xFF9B00B2); canvas.drawCircle(x + 107, 154, 15, paint);
                paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(3); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(x + 100, 154, x + 105, 159, paint); canvas.drawLine(x + 105, 159, x + 114, 149, paint); paint.setStrokeCap(Paint.Cap.BUTT);
            }
        }
        String[] layers = {"buildings", "pin", "road", "fire", "drivers", "north", "gps"};
        for (int i = 0; i < layers.length; i++) {
            // The row coordinates and step must stay equal to the constructor's layer bounds, or
            // taps will miss the drawn rows.
            String key = layers[i]; float y = 290 + i * 73;
            round(canvas, 15, y, 501, 68, 24, 0xFFF6EFFB);
            image(canvas, key, 29, y + 14, 40, 40); text(canvas, label(key), 85, y + 43, 25, NAVY, true);
            toggle(canvas, key, 433, y + 15, 70, 40, false);
        }
        round(canvas, 19, 833, 69, 62, 18, 0xFFF1E3FB); round(canvas, 99, 833, 69, 62, 18, 0xFFF1E3FB);
        // Minus is one horizontal stroke; plus adds a vertical stroke crossing at (133, 864).
        paint.setColor(PURPLE); paint.setStrokeWidth(5); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(44, 864, 61, 864, paint); canvas.drawLine(124, 864, 142, 864, paint); canvas.drawLine(133, 855, 133, 873, paint); paint.setStrokeCap(Paint.Cap.BUTT);
        round(canvas, 302, 839, 211, 51, 26, 0xFFFFFFFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(PURPLE); canvas.drawRoundRect(302, 839, 513, 890, 26, 26, paint); paint.setStyle(Paint.Style.FILL);
        image(canvas, "reset", 326, 846, 35, 35); text(canvas, "Setel ulang", 373, 872, 24, PURPLE, true);
    }

    /**
     * Transparent button that supplies only the hit area, focus and accessibility; all visuals
     * come from the parent's onDraw.
     */
    private static final class Control extends CompoundButton {
        final boolean checkable;

        Control(Context context, boolean checkable) {
            super(context);
            this.checkable = checkable;
            setButtonDrawable(null);
            setBackgroundColor(Color.TRANSPARENT);
            setMinWidth(0);
            setMinHeight(0);
            setPadding(0, 0, 0, 0);
            setFocusable(true);
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reports a switch for checkable controls and a plain button otherwise, with checked
            // state taken from what sync set.
            info.setClassName(checkable ? "android.widget.Switch" : "android.widget.Button");
            info.setCheckable(checkable);
            if (checkable) info.setChecked(isChecked());
        }
        @Override protected void onDraw(Canvas canvas) {}
        /**
         * CompoundButton flips its own checked state when clicked through toggle(); leaving this
         * empty means checked changes only through setChecked in sync.
         */
        @Override public void toggle() {}
    }
}
