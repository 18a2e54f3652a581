/*
 * Swaps whole pages inside one ScrollView according to the screen string, whose values are
 * loading, form, pending, rejected, approved or anything else, which shows the disabled notice.
 * Every asynchronous step (load, edit, submit, logout) checks and sets busy, takes a fresh
 * generation token and ignores a callback whose token is stale or that arrives after release();
 * busy also swallows taps on buttons and pick rows. Form input lives in JSON objects and
 * RegionSelections that save() writes to a Bundle and the constructor reads back, while photos
 * come back from cache files through the first load(). A successful submission deletes those
 * files, resets the form, creates a new request id and loads the status again.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverSession;
import id.biz.satset.driver.backend.Onboarding;
import id.biz.satset.driver.backend.RegistrationForm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration host shown by SplashActivity once a session exists. It loads the onboarding status
 * off the main thread and shows the three-step form ("missing"), the pending or onboarding screens,
 * the rejection screen, or goes home.
 */
public final class DriverRegistrationView extends FrameLayout {
    private static final int NAVY = 0xFF142B49;
    /**
     * One request code per RegistrationForm.PHOTO_KEYS entry, 1790 to 1794, clear of the login
     * view's 7415.
     */
    private static final int PHOTO_REQUEST = 1790;
    /**
     * Smaller than the wallet proof's 180_000 bytes: five photos as base64 stay under the 1 MiB
     * response cap that reapplyRegistration's reply goes through.
     */
    private static final int PHOTO_BYTES = 120_000;
    /**
     * Indexed in parallel with RegistrationForm.PHOTO_KEYS and PHOTO_FIELDS, so the three arrays
     * must keep the same order.
     */
    private static final String[] PHOTO_LABELS = {"Foto profil", "Foto KTP", "Foto SIM", "Foto STNK", "Foto kendaraan"};
    /**
     * Vehicle type choices; picking a different one clears the chosen model.
     */
    private static final String[] CATEGORIES = {"Matik", "Manual / bebek / kopling", "Motor listrik"};
    /**
     * Step titles indexed by step, which form() keeps within 0 to 2.
     */
    private static final String[] STEPS = {"Data diri", "Kendaraan dan dokumen", "Layanan dan persetujuan"};
    /**
     * Preferences file holding one completed_<uid> flag per driver.
     */
    private static final String ONBOARDING_PREFS = "driver_onboarding185";
    private final Activity activity;
    /**
     * home runs when onboarding is finished; login runs after a successful logout.
     */
    private final Runnable home, login;
    private final DriverRuntime runtime;
    private final ScrollView scroll;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every background call takes a new generation; a callback whose generation is no longer
     * current, or that arrives after release, is dropped.
     */
    private int generation;
    /**
     * busy blocks a second action while one is running; reapply marks an edit of a rejected
     * application; restoreForm is a one-shot flag taken from saved state; completed mirrors the
     * per-uid onboarding flag.
     */
    private boolean released, busy, reapply, restoreForm, completed;
    /**
     * owner is the uid the form and cached photos belong to; requestId is a random UUID with its
     * dashes removed, 32 hex chars.
     */
    private String screen = "loading", owner = "", requestId = UUID.randomUUID().toString().replace("-", "");
    /**
     * step is the form page from 0 to 2; dots is the approved-onboarding stage, 1 or 2, passed to
     * Onboarding.stage.
     */
    private int step, dots = 1;
    /**
     * profile holds the form fields, photos maps each photo key to a data URL, and photoFiles maps
     * the same keys to cache file names.
     */
    private JSONObject profile = new JSONObject(), photos = new JSONObject(), photoFiles = new JSONObject();
    /**
     * The last status response's application, driver and account objects, each possibly null.
     */
    private JSONObject application, driver, account;
    private RegionSelection ktp = new RegionSelection(), domicile = new RegionSelection(),
            operation = new RegionSelection();
    /**
     * Belongs to the current page and is replaced whenever a page is built; message() and status()
     * write to it.
     */
    private TextView error;
    /**
     * The last dialog opened, kept so release() can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * state is non-null only when the activity is being recreated from save().
     */
    public DriverRegistrationView(Activity activity, Runnable enterHome, Runnable showLogin, Bundle state) {
        super(activity);
        this.activity = activity;
        this.home = enterHome;
        this.login = showLogin;
        runtime = DriverRuntime.get(activity);
        setBackgroundColor(0xFFF7FBFF);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (state != null) {
            // A form open at save time is reopened once the status confirms it still applies.
            restoreForm = "form".equals(state.getString("screen"));
            step = state.getInt("step");
            dots = state.getInt("dots", 1);
            reapply = state.getBoolean("reapply");
            requestId = state.getString("request", requestId);
            owner = state.getString("owner", "");
            // A JSON failure stops the restore partway, and any field not yet read keeps its
            // default; photo data is restored later by load().
            try {
                profile = new JSONObject(state.getString("profile", "{}"));
                photoFiles = new JSONObject(state.getString("photo_files", "{}"));
                ktp = new RegionSelection(new JSONObject(state.getString("ktp", "{}")));
                domicile = new RegionSelection(new JSONObject(state.getString("home", "{}")));
                operation = new RegionSelection(new JSONObject(state.getString("work", "{}")));
            } catch (JSONException ignored) {
            }
        }
        // screen still holds "loading" here, so the first load shows the loading notice.
        load();
    }

    private int dp(int value) {
        // Rounds rather than truncates: 12 dp at density 2.625 is 31.5, which becomes 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static void put(JSONObject target, String key, Object value) {
        // A JSONException, as JSONObject.put raises for a null key or a NaN number, is dropped.
        try { target.put(key, value); } catch (JSONException ignored) {}
    }

    private static boolean has(JSONArray values, String value) {
        // A null array counts as not containing the value.
        for (int i = 0; values != null && i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    private static JSONObject copy(JSONObject source) {
        // Deep copy by round-tripping through text, so later edits to the copy leave the source
        // alone.
        try { return new JSONObject(source.toString()); } catch (JSONException e) { return new JSONObject(); }
    }

    private TextView label(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(bold ? NAVY : 0xFF58677A);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(12));
        // A stroke colour of 0 means no border.
        if (stroke != 0) background.setStroke(dp(1), stroke);
        return background;
    }

    private void add(LinearLayout page, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        page.addView(view, params);
    }

    private void button(LinearLayout page, String value, boolean primary, Runnable action) {
        TextView view = label(value, 15, true);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(primary ? 0xFFFFFFFF : NAVY);
        view.setBackground(box(primary ? NAVY : 0xFFFFFFFF, primary ? 0 : 0xFFB8CCE1));
        view.setMinHeight(dp(48));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setContentDescription(value);
        // A tap while busy is ignored.
        view.setOnClickListener(clicked -> { if (!busy) action.run(); });
        add(page, view, 12);
    }

    private void field(LinearLayout page, String caption, String value, int type, Consumer<String> changed) {
        EditText input = new EditText(activity);
        input.setHint(caption);
        // The text is set before the watcher is attached, so filling in the stored value does not
        // call changed.
        input.setText(value);
        input.setInputType(type);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(NAVY);
        input.setPadding(dp(14), dp(8), dp(14), dp(8));
        input.setBackground(box(0xFFF5F8FC, 0xFFC9D6E6));
        input.setMinHeight(dp(52));
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Called after every edit with the full current text.
            public void afterTextChanged(Editable s) { changed.accept(s.toString()); }
        });
        add(page, input, 12);
    }

    private void field(LinearLayout page, String caption, String key, int type) {
        // Stores the trimmed text under key, while the box keeps what was typed.
        field(page, caption, profile.optString(key), type, value -> put(profile, key, value.trim()));
    }

    /** A caption over its value, or "Pilih"; without an action it only shows the value. */
    private void pick(LinearLayout page, String caption, String value, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(8), dp(14), dp(10));
        // Rows without an action get a flat grey fill and no border, marking them as read-only.
        row.setBackground(box(action == null ? 0xFFEAF0F7 : 0xFFF5F8FC, action == null ? 0 : 0xFFC9D6E6));
        row.setContentDescription(caption);
        row.addView(label(caption, 13, false));
        TextView shown = label(value.isEmpty() ? "Pilih" : value, 16, false);
        shown.setTextColor(value.isEmpty() ? 0xFF8A96A8 : NAVY);
        row.addView(shown);
        if (action != null) row.setOnClickListener(clicked -> { if (!busy) action.run(); });
        add(page, row, 12);
    }

    private TextView errorLabel() {
        TextView view = label("", 14, false);
        view.setTextColor(0xFFB3261E);
        // A polite live region, so screen readers announce new error text.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    private void message(String text) {
        status(text, true);
    }

    /** Progress text is grey, failures red, on whichever error label the current page has. */
    private void status(String text, boolean failure) {
        // Before any page has an error label, status text is dropped.
        if (error == null) return;
        error.setTextColor(failure ? 0xFFB3261E : 0xFF58677A);
        error.setText(text);
    }

    private void setPage(View page) {
        // The page becomes the ScrollView's only child.
        scroll.removeAllViews();
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /** A plain centred page for loading, a failed first load and a blocked account. */
    private void notice(String title, String body, boolean actions) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView heading = label(title, 22, true);
        heading.setGravity(Gravity.CENTER);
        add(page, heading, 0);
        TextView text = label(body, 15, false);
        text.setGravity(Gravity.CENTER);
        add(page, text, 10);
        error = errorLabel();
        error.setGravity(Gravity.CENTER);
        add(page, error, 10);
        // Retry and logout are offered for a failed first load and for a disabled account.
        if (actions) {
            button(page, "Perbarui status", true, this::load);
            button(page, "Keluar akun", false, this::logout);
        }
        setPage(page);
    }

    /**
     * Reads the onboarding status, the Firebase account and the per-uid onboarding flag. On the
     * first load it also reads back photos a previous instance kept in the cache.
     */
    private void load() {
        // The guard keeps a second load from starting while any action is running.
        if (busy) return;
        busy = true;
        // The first load shows the loading notice; later loads keep the page and clear its error.
        if (screen.equals("loading")) notice("SatSet Driver", "Memuat status pendaftaran…", false);
        else message("");
        int token = ++generation;
        // Copied so the worker compares the uid against the owner as it was when the load started.
        String savedOwner = owner;
        // Cached photos are read back only on a load started from the loading screen; other loads
        // pass an empty map.
        JSONObject files = screen.equals("loading") ? copy(photoFiles) : new JSONObject();
        runtime.submit(repository -> {
            JSONObject result = repository.onboardingStatus();
            DriverSession session = DriverSession.get(activity);
            String uid = session.uid();
            // The response carries the account, the uid and that uid's completed flag read from
            // ONBOARDING_PREFS.
            result.put("account", session.accountProfile()).put("uid", uid)
                    .put("completed", runtime.prefs(ONBOARDING_PREFS).getBoolean("completed_" + uid, false));
            JSONObject restored = new JSONObject();
            // Only files of the same owner, named the way handleActivityResult names them.
            Iterator<String> keys = files.keys();
            // Only runs when the signed-in uid matches the saved owner, so another driver never
            // gets these photos.
            while (uid.equals(savedOwner) && keys.hasNext()) {
                String key = keys.next(), name = files.optString(key);
                // The pattern is registration179_, lowercase hex, an underscore, more hex, then
                // .jpg; any other stored name is skipped without opening a file.
                if (!name.matches("registration179_[a-f0-9]+_[a-f0-9]+\\.jpg")) continue;
                try (InputStream input = new FileInputStream(new File(activity.getCacheDir(), name))) {
                    // A file larger than PHOTO_BYTES throws inside read() and is skipped like an
                    // unreadable one.
                    restored.put(key, "data:image/jpeg;base64," + Base64.encodeToString(read(input, PHOTO_BYTES), Base64.NO_WRAP));
                } catch (Exception ignored) {
                    // An unreadable cached photo is picked again.
                }
            }
            return result.put("photos", restored);
        }, (response, failure) -> {
            // Stale or released callbacks return before busy is cleared.
            if (released || token != generation) return;
            busy = false;
            if (failure != null) {
                // A failure on the first load replaces the loading notice with retry and logout; a
                // later failure only shows red text.
                if (screen.equals("loading")) notice("Status pendaftaran belum dapat dimuat", failure, true);
                else message(failure);
                return;
            }
            show(response);
        });
    }

    private void show(JSONObject response) {
        application = response.optJSONObject("application");
        driver = response.optJSONObject("driver");
        account = response.optJSONObject("account");
        owner = response.optString("uid");
        completed = response.optBoolean("completed");
        JSONObject restored = response.optJSONObject("photos");
        for (String key : RegistrationForm.PHOTO_KEYS) {
            // A restored photo fills only a key that is still empty, so a photo picked while the
            // load was running is kept.
            if (restored != null && !restored.optString(key).isEmpty() && photos.optString(key).isEmpty())
                put(photos, key, restored.optString(key));
        }
        String state = response.optString("state");
        boolean resume = restoreForm;
        // The saved-form flag is used once, by the first status response.
        restoreForm = false;
        // The form's email must equal the account's (RegistrationForm.record), so it is taken
        // from the account and not typed.
        put(profile, "email", account == null ? "" : account.optString("email"));
        if (state.equals("missing")) {
            // A brand-new form starts at step 0; a form restored from saved state keeps its step.
            if (!resume) step = 0;
            reapply = false;
            form();
        } else if (state.equals("rejected") && resume && reapply) {
            applicationPhotos();
            form();
        } else {
            // Any other state becomes the screen and render() chooses the page; an unknown value
            // falls to the disabled notice.
            screen = state;
            render();
        }
    }

    private void render() {
        if (screen.equals("form")) { form(); return; }
        if (screen.equals("pending")) {
            // The screens read the drivers node, then the application, then the account.
            OnboardingScreen page = new OnboardingScreen(activity, 0, driver, application, account, this::load, this::logout);
            error = page.error;
            setPage(page);
        } else if (screen.equals("rejected")) {
            RejectionScreen page = new RejectionScreen(activity, driver, application, account, this::edit, this::load, this::logout);
            error = page.error;
            setPage(page);
        } else if (screen.equals("approved")) {
            // Stage 3 means onboarding is complete and goes straight home. Stage 1's button moves
            // dots to 2 and renders again, and the other stage's button stores the completed flag.
            int stage = Onboarding.stage("approved", completed, dots);
            if (stage == 3) { home.run(); return; }
            OnboardingScreen page = new OnboardingScreen(activity, stage, driver, application, account, stage == 1
                    ? () -> { dots = 2; render(); }
                    : () -> {
                        // The per-uid flag lets later launches go straight home.
                        runtime.prefs(ONBOARDING_PREFS).edit().putBoolean("completed_" + owner, true).apply();
                        completed = true;
                        home.run();
                    }, null);
            error = page.error;
            setPage(page);
        } else {
            notice("Akun Driver dinonaktifkan", "Hubungi admin SatSet untuk informasi lebih lanjut.", true);
        }
        // Every rendered page starts scrolled to the top.
        scroll.scrollTo(0, 0);
    }

    /** Reopens the form filled from the rejected application, its regions rebuilt off the main thread. */
    private void edit() {
        if (busy) return;
        busy = true;
        message("");
        // Null when there is no application or it has no registrationForm; the form then opens
        // empty.
        JSONObject form = application == null ? null : application.optJSONObject("registrationForm");
        int token = ++generation;
        // RegionDirectory.restore runs on the runtime's worker, and its regions object holds ktp,
        // home and work.
        runtime.submit(repository -> RegionDirectory.restore(activity, form), (regions, failure) -> {
            if (released || token != generation) return;
            busy = false;
            if (failure != null) { message(failure); return; }
            // The form is rebuilt from a copy of the stored application, and the email is reset
            // from the account.
            profile = form == null ? new JSONObject() : copy(form);
            put(profile, "email", account == null ? "" : account.optString("email"));
            // Photos picked earlier are dropped and refilled from the application's stored photo
            // fields.
            photos = new JSONObject();
            applicationPhotos();
            ktp = new RegionSelection(regions.optJSONObject("ktp"));
            domicile = new RegionSelection(regions.optJSONObject("home"));
            operation = new RegionSelection(regions.optJSONObject("work"));
            reapply = true;
            step = 0;
            scroll.scrollTo(0, 0);
            form();
        });
    }

    /** Fills the photos not picked anew from the application's stored photo fields. */
    private void applicationPhotos() {
        for (int index = 0; index < RegistrationForm.PHOTO_KEYS.length; index++) {
            // PHOTO_FIELDS[index] names the application field for PHOTO_KEYS[index].
            String value = application == null ? "" : application.optString(RegistrationForm.PHOTO_FIELDS[index]);
            if (!value.isEmpty() && photos.optString(RegistrationForm.PHOTO_KEYS[index]).isEmpty())
                put(photos, RegistrationForm.PHOTO_KEYS[index], value);
        }
    }

    private void form() {
        // A rebuild of the same step keeps the scroll position; step changes scroll to the top first.
        int keep = screen.equals("form") ? scroll.getScrollY() : 0;
        screen = "form";
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(24), dp(20), dp(28));
        add(page, label(reapply ? "Perbaiki Pendaftaran Driver" : "Pendaftaran Mitra Driver", 24, true), 0);
        // For step 1 the header reads "Langkah 2 dari 3 • Kendaraan dan dokumen".
        add(page, label("Langkah " + (step + 1) + " dari 3 • " + STEPS[step], 14, false), 4);
        if (step == 0) {
            field(page, "Nama lengkap", "name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            field(page, "Nomor WhatsApp", "phone", InputType.TYPE_CLASS_PHONE);
            // No action, so the email shows as a read-only row.
            pick(page, "Email", profile.optString("email"), null);
            field(page, "NIK (16 angka)", "nik", InputType.TYPE_CLASS_NUMBER);
            field(page, "Tempat lahir", "birthPlace", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            pick(page, "Tanggal lahir", profile.optString("birthDate"), () -> date("birthDate"));
            pick(page, "Jenis kelamin", profile.optString("gender"), () -> choose("Jenis kelamin", new String[]{"Laki-laki", "Perempuan"}, "gender"));
            // The region label appears only once the selection is complete; otherwise the row
            // shows "Pilih".
            pick(page, "Wilayah sesuai KTP", ktp.complete() ? ktp.label() : "",
                    () -> RegionPicker.open(activity, ktp, chosen -> { if (!released) { ktp = chosen; form(); } }));
            // Each edit updates the selection's detail and the profile's ktpDetail together.
            field(page, "Alamat lengkap sesuai KTP", ktp.detail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                    value -> { ktp.detail = value; put(profile, "ktpDetail", value.trim()); });
            pick(page, "Wilayah domisili", domicile.complete() ? domicile.label() : "",
                    () -> RegionPicker.open(activity, domicile, chosen -> { if (!released) { domicile = chosen; form(); } }));
            field(page, "Alamat lengkap domisili", domicile.detail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                    value -> { domicile.detail = value; put(profile, "domicileDetail", value.trim()); });
            // Only the first two levels, names[0] and names[1], are needed for the operation city.
            pick(page, "Kota operasional", operation.complete(2) ? operation.names[0] + " • " + operation.names[1] : "",
                    () -> RegionPicker.openCity(activity, operation, chosen -> { if (!released) { operation = chosen; form(); } }));
        } else if (step == 1) {
            pick(page, "Jenis kendaraan", profile.optString("vehicleType"), () -> choose("Jenis kendaraan", CATEGORIES, "vehicleType"));
            pick(page, "Merek kendaraan", profile.optString("vehicleBrand"), () -> choose("Merek kendaraan", VehicleOptions.BRANDS, "vehicleBrand"));
            pick(page, "Model kendaraan", profile.optString("vehicleModel"), () -> {
                // The model list depends on both brand and type, so it stays empty until both are
                // chosen.
                String[] models = VehicleCatalog.models(profile.optString("vehicleBrand"), profile.optString("vehicleType"));
                if (models.length == 0) message("Pilih jenis dan merek kendaraan yang tersedia terlebih dahulu.");
                else choose("Model kendaraan", models, "vehicleModel");
            });
            pick(page, "Tahun kendaraan", profile.optString("vehicleYear"), () -> choose("Tahun kendaraan",
                    VehicleOptions.years(Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta")).get(Calendar.YEAR)), "vehicleYear"));
            pick(page, "Warna kendaraan", profile.optString("vehicleColor"), () -> choose("Warna kendaraan", VehicleOptions.COLORS, "vehicleColor"));
            field(page, "Nomor polisi (contoh AG 3542 TT)", "plate", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            field(page, "Nomor SIM", "simNumber", InputType.TYPE_CLASS_NUMBER);
            pick(page, "Masa berlaku SIM", profile.optString("simExpiry"), () -> date("simExpiry"));
            pick(page, "Masa berlaku STNK", profile.optString("stnkExpiry"), () -> date("stnkExpiry"));
            for (int index = 0; index < PHOTO_LABELS.length; index++) {
                int photo = index;
                // A row shows the tick text once photos holds data for that key.
                pick(page, PHOTO_LABELS[index], photos.optString(RegistrationForm.PHOTO_KEYS[index]).isEmpty() ? ""
                        : "✓ Sudah dipilih • ketuk untuk mengganti", () -> photo(photo));
            }
        } else {
            add(page, label("Layanan yang ingin dijalankan", 15, true), 16);
            // Only the services offered for the chosen gender stay selected.
            String[] allowed = RegistrationForm.serviceKeys(profile.optString("gender"));
            JSONArray chosen = profile.optJSONArray("services"), services = new JSONArray();
            // Rebuilds the stored services list from the chosen services that this gender allows,
            // keeping the allowed order.
            for (String key : allowed) if (has(chosen, key)) services.put(key);
            put(profile, "services", services);
            for (String key : allowed) {
                // The key's first letter is upper-cased for the label, so "food" shows as "SatSet
                // Food".
                CheckBox box = check(page, "SatSet " + key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1), has(services, key));
                box.setOnCheckedChangeListener((view, checked) -> {
                    JSONArray current = profile.optJSONArray("services"), next = new JSONArray();
                    // Builds the new list in allowed order from the current list, with the toggled
                    // key set to checked.
                    for (String service : allowed) if (service.equals(key) ? checked : has(current, service)) next.put(service);
                    put(profile, "services", next);
                });
            }
            add(page, label("Persetujuan", 15, true), 18);
            check(page, "Saya menyatakan data dan dokumen yang saya kirim benar.", profile.optBoolean("truth"))
                    .setOnCheckedChangeListener((view, checked) -> put(profile, "truth", checked));
            check(page, "Saya menyetujui syarat dan ketentuan Mitra SatSet.", profile.optBoolean("terms"))
                    .setOnCheckedChangeListener((view, checked) -> put(profile, "terms", checked));
            field(page, "Ketik nama lengkap sebagai tanda tangan", "signature", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        }
        error = errorLabel();
        add(page, error, 16);
        // The last step's button text depends on whether this is a new application or a fix of a
        // rejected one.
        button(page, step < 2 ? "Lanjut" : reapply ? "Kirim perbaikan" : "Kirim pendaftaran", true, this::next);
        // During a reapply the back button also shows on step 0, where back() returns to the
        // rejection screen.
        if (step > 0 || reapply) button(page, "Kembali", false, this::back);
        button(page, "Keluar akun", false, this::logout);
        setPage(page);
        // Posted so the scroll is applied after the new page has been laid out.
        scroll.post(() -> scroll.scrollTo(0, keep));
    }

    private CheckBox check(LinearLayout page, String text, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextSize(15);
        box.setTextColor(NAVY);
        box.setChecked(checked);
        box.setMinHeight(dp(48));
        add(page, box, 4);
        return box;
    }

    private void choose(String title, String[] items, String key) {
        // The dialog is stored so release() can dismiss it; a choice arriving after release does
        // nothing.
        dialog = new AlertDialog.Builder(activity).setTitle(title).setItems(items, (shown, which) -> {
            if (released) return;
            // A new type or brand has another model list.
            if ((key.equals("vehicleType") || key.equals("vehicleBrand")) && !items[which].equals(profile.optString(key)))
                profile.remove("vehicleModel");
            put(profile, key, items[which]);
            form();
        }).setNegativeButton("Tutup", null).create();
        dialog.show();
    }

    private void date(String key) {
        // The picker defaults to today in the Asia/Jakarta time zone.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH), day = today.get(Calendar.DATE);
        String value = profile.optString(key);
        if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            year = Integer.parseInt(value.substring(0, 4));
            // Calendar months start at 0, so a stored month of 07 opens the picker on 6.
            month = Integer.parseInt(value.substring(5, 7)) - 1;
            day = Integer.parseInt(value.substring(8));
        }
        dialog = new DatePickerDialog(activity, (picker, y, m, d) -> {
            if (released) return;
            // Stored as yyyy-MM-dd with zero padding, and the month is shifted back up by one.
            put(profile, key, String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d));
            form();
        }, year, month, day);
        dialog.show();
    }

    private void photo(int index) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/jpeg", "image/png"});
        // Each photo gets its own request code; index 2 uses 1792, which handleActivityResult maps
        // back to PHOTO_KEYS[2].
        activity.startActivityForResult(intent, PHOTO_REQUEST + index);
    }

    private void next() {
        if (busy) return;
        // The plate is normalised before validation, so validateStep sees the stored form.
        put(profile, "plate", RegistrationForm.normalizePlate(profile.optString("plate")));
        try {
            // A failure here is ignored, and validation runs on whatever profile holds.
            RegionSelection.apply(profile, ktp, domicile, operation);
        } catch (Exception ignored) {
        }
        // validateStep returns a message for the first problem on this step, or null.
        String problem = RegistrationForm.validateStep(profile, photos, step);
        if (problem != null) { message(problem); return; }
        if (step < 2) {
            step++;
            scroll.scrollTo(0, 0);
            form();
            return;
        }
        busy = true;
        status("Mengirim pendaftaran…", false);
        // Copies are sent, so edits made while submitting cannot change the request in flight.
        JSONObject form = copy(profile), sent = copy(photos);
        String id = requestId;
        // Captured so a later change to reapply cannot switch the submission mid-flight.
        boolean again = reapply;
        int token = ++generation;
        // The request id is kept until a submission succeeds, so a retry of the same form is
        // recognised as the same request.
        runtime.submit(repository -> again ? repository.reapplyRegistration(id, form, sent)
                : repository.submitRegistration(id, form, sent), (result, failure) -> {
            if (released || token != generation) return;
            busy = false;
            if (failure != null) { message(failure); return; }
            Iterator<String> keys = photoFiles.keys();
            while (keys.hasNext()) new File(activity.getCacheDir(), photoFiles.optString(keys.next())).delete();
            photoFiles = new JSONObject();
            photos = new JSONObject();
            profile = new JSONObject();
            ktp = new RegionSelection();
            domicile = new RegionSelection();
            operation = new RegionSelection();
            // A new request id starts the next submission as a different request.
            requestId = UUID.randomUUID().toString().replace("-", "");
            reapply = false;
            step = 0;
            // Going back to loading makes load() show the notice and start from the new status.
            screen = "loading";
            load();
        });
    }

    private void logout() {
        if (busy) return;
        busy = true;
        status("Sedang keluar…", false);
        int token = ++generation;
        // On success the login callback runs; a failure is shown as red text.
        runtime.logout((result, failure) -> {
            if (released || token != generation) return;
            busy = false;
            if (failure != null) { message(failure); return; }
            login.run();
        });
    }

    private static byte[] read(InputStream input, int max) throws IOException {
        // A null stream, which openInputStream may return, is reported as an unreadable photo.
        if (input == null) throw new IOException("Foto tidak dapat dibaca.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            // With a max of 120000, an output of 118000 plus an 8192-byte chunk is 126192, which
            // throws.
            if (output.size() + length > max) throw new IOException("Ukuran foto maksimal 5 MB.");
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    /**
     * Photo results (1790 to 1794): a JPEG or PNG, scaled to at most 1280 px and re-encoded as a
     * JPEG of at most PHOTO_BYTES, kept as a data URL and as a cache file for save().
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - PHOTO_REQUEST;
        // Any other request code returns false, leaving it to the caller.
        if (index < 0 || index >= RegistrationForm.PHOTO_KEYS.length) return false;
        // Returning true consumes a cancelled or empty result, or one arriving after release,
        // without any work.
        if (released || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        // The hex hash of owner in the file name ties the cache file to the driver, matching the
        // name pattern in load().
        String key = RegistrationForm.PHOTO_KEYS[index], prefix = Integer.toHexString(owner.hashCode());
        // The read, decode and compress run on a new thread for each pick.
        new Thread(() -> {
            try {
                String mime = activity.getContentResolver().getType(uri);
                // The type comes from the content resolver, not the file name.
                if (!"image/jpeg".equals(mime) && !"image/png".equals(mime)) throw new IOException("Gunakan foto JPG atau PNG.");
                byte[] raw;
                // The original file may be up to 5 MiB before any scaling.
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) { raw = read(input, 5 * 1024 * 1024); }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                // A non-positive width or height means the bytes are not a decodable image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Foto tidak dapat dibaca.");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1280) options.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                if (decoded == null) throw new IOException("Foto tidak dapat dibaca.");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Tries quality 88, 78, 68, 58, 48 and 38, stopping at the first JPEG that fits in
                // PHOTO_BYTES.
                for (int quality = 88; quality >= 38; quality -= 10) {
                    output.reset();
                    decoded.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    if (output.size() <= PHOTO_BYTES) break;
                }
                if (output.size() > PHOTO_BYTES) throw new IOException("Foto terlalu rumit. Gunakan foto yang lebih kecil.");
                String name = "registration179_" + prefix + "_" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                try (OutputStream file = new FileOutputStream(new File(activity.getCacheDir(), name))) {
                    file.write(output.toByteArray());
                }
                String encoded = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                // Applied on the main thread. After release the new file is deleted, otherwise the
                // previous file for the same key is.
                main.post(() -> {
                    if (released) { new File(activity.getCacheDir(), name).delete(); return; }
                    String old = photoFiles.optString(key);
                    if (!old.isEmpty()) new File(activity.getCacheDir(), old).delete();
                    put(photoFiles, key, name);
                    put(photos, key, encoded);
                    // The form is rebuilt only if it is the current screen, so the tick shows on
                    // the photo row.
                    if (screen.equals("form")) form();
                });
            } catch (Exception e) {
                // The exception's own message is shown, with a default when it has none.
                main.post(() -> { if (!released) message(e.getMessage() == null ? "Foto tidak dapat dibaca." : e.getMessage()); });
            }
        }, "SatSet-Registration-Photo").start();
        return true;
    }

    /**
     * Keeps the screen, step, form, region selections, request id and the photos' cache file
     * names; the photos' data stays out of the Bundle.
     */
    public Bundle save() {
        Bundle state = new Bundle();
        state.putString("screen", screen);
        state.putInt("step", step);
        state.putInt("dots", dots);
        state.putBoolean("reapply", reapply);
        state.putString("request", requestId);
        // Saved so that load() can check the cache files against the signed-in uid.
        state.putString("owner", owner);
        state.putString("profile", profile.toString());
        state.putString("ktp", ktp.json().toString());
        state.putString("home", domicile.json().toString());
        state.putString("work", operation.json().toString());
        state.putString("photo_files", photoFiles.toString());
        return state;
    }

    /** Steps back within the form, from an edit to the rejection screen, or from stage 2 to 1. */
    public boolean back() {
        if (released) return false;
        if (screen.equals("form") && step > 0) {
            step--;
            scroll.scrollTo(0, 0);
            form();
            return true;
        }
        if (screen.equals("form") && reapply) {
            screen = "rejected";
            render();
            return true;
        }
        if (screen.equals("approved") && !completed && dots == 2) {
            dots = 1;
            render();
            return true;
        }
        // False leaves the back press to the caller.
        return false;
    }

    public void release() {
        released = true;
        // Bumping generation makes every pending callback stale; a dismissed dialog cannot deliver
        // a choice.
        generation++;
        if (dialog != null) dialog.dismiss();
    }
}
