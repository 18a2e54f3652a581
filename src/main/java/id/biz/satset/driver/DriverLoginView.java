/*
 * Builds a driver login screen laid out by hand on a fixed design grid, then signs the driver in
 * by email and password or by Google, and runs the supplied callback once a session exists.
 * layoutPage scales every coordinate from a 691-unit width and places views absolutely, and its
 * buttons open either the email dialog or the Google flow. Sign-in calls run on one background
 * thread and report back on the UI thread, while the shared busy flag blocks overlapping attempts.
 * Google sign-in tries the platform credential manager on newer releases and falls back to the
 * Play services sign-in intent, whose result the host activity must pass to handleActivityResult.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;

import id.biz.satset.driver.backend.AuthFailure;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverLoginView extends FrameLayout {
    /**
     * Unlike Runnable, this lets background work throw checked exceptions, which run and
     * authenticateForm turn into user-facing text through authError.
     */
    interface Task { void run() throws Exception; }

    /**
     * Request code for the sign-in intent, so handleActivityResult can pick out its own result and
     * hand every other result back to the host.
     */
    private static final int GOOGLE_REQUEST = 7415;
    private final Activity activity;
    /**
     * Invoked on the UI thread after any successful sign-in, once DriverRuntime has been
     * refreshed.
     */
    private final Runnable done;
    /**
     * A single thread, so sign-in, sign-up and reset calls never run at the same time and finish
     * in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final int navy = 0xFF05245A;
    private FrameLayout page;
    private TextView google;
    private TextView email;
    private TextView register;
    /**
     * Kept so release can abort a credential manager request that is still pending.
     */
    private CancellationSignal cancellation;
    /**
     * Shared by the page buttons, the email dialog and both Google flows. It is set on the UI
     * thread before async work starts and cleared when that work reports back, and every click
     * handler checks it first.
     */
    private boolean busy;
    /**
     * Pixels per design unit. It stays 0 until layoutPage runs, and until then toPixels returns 0
     * for every input.
     */
    private float scale;

    public DriverLoginView(Activity activity, Runnable done) {
        super(activity);
        this.activity = activity;
        this.done = done;
        setBackgroundColor(Color.WHITE);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        page = new FrameLayout(activity);
        page.setBackgroundColor(Color.WHITE);
        scrollView.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The first layout is deferred until after the view is measured so that getWidth is known.
        // If the width is still 0 at that point, the page stays empty.
        page.post(() -> { if (getWidth() > 0) layoutPage(); });
    }

    // Converts a design unit (page is laid out on a 691-unit wide grid) to pixels.
    private int toPixels(float value) {
        // Example: on a 1080 px wide view the scale is 1080 / 691 ≈ 1.563, so 82 units round to
        // 128 px.
        return Math.round(value * scale);
    }

    /**
     * Width, height and position are all in design units. Views are stacked on page in call order,
     * so among views of equal elevation a later call draws on top.
     */
    private void place(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(toPixels(width), toPixels(height));
        parameters.leftMargin = toPixels(x);
        parameters.topMargin = toPixels(y);
        page.addView(view, parameters);
    }

    private ImageView image(String name) {
        ImageView view = new ImageView(activity);
        // A missing or unreadable asset is swallowed, which leaves an empty ImageView that still
        // takes its place in the layout.
        try (InputStream input = getContext().getAssets().open("login/" + name + ".png")) {
            view.setImageDrawable(Drawable.createFromStream(input, null));
        } catch (IOException ignored) {
        }
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private TextView text(String label, int size, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(label);
        // Sizes are in design units, converted to pixels, and then grown by the user's font scale
        // up to at most 1.3×. Example: 44 units at scale 0.5 is 22 px, and with fontScale 2.0 that
        // becomes 22 × 1.3 = 28.6 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(size)
                * Math.min(1.3f, getResources().getConfiguration().fontScale));
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    private GradientDrawable background(boolean primary, int radius) {
        // Primary buttons get a three-stop top-to-bottom gradient. Secondary ones get a flat white
        // fill with an outline kept at least 1 px wide even on very small scales.
        GradientDrawable drawable = primary
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0874D7, 0xFF003481, 0xFF052464})
                : new GradientDrawable();
        if (!primary) drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(toPixels(radius));
        if (!primary) drawable.setStroke(Math.max(1, toPixels(2)), 0xFFC4D6E4);
        return drawable;
    }

    private void layoutPage() {
        // Every position below depends on this scale being set first. Example: at 1080 px the
        // 1496-unit page needs about 2338 px, which is taller than most screens, so the ScrollView
        // scrolls.
        scale = getWidth() / 691f;
        // Clearing first means a repeated call rebuilds the page instead of stacking duplicate
        // views.
        page.removeAllViews();
        // The page fills at least the visible height, so on wide, short screens the footer still
        // sits at the bottom of the viewport.
        page.setMinimumHeight(Math.max(getHeight(), toPixels(1496)));

        place(image("hero"), 0, 0, 691, 674);
        place(text("Masuk ke Akun Driver", 44, navy, true), 28, 690, 635, 56);
        place(text("Pilih metode login untuk melanjutkan\nke SatSet Driver", 28, 0xFF505763, false), 45, 750, 601, 67);

        // Only the label TextView is kept in the field; clicks go to the surrounding frame that
        // button builds.
        google = button("Lanjutkan dengan Google", false, 841, this::google);
        // Each icon takes its button's elevation, so it draws over the button (placed after it).
        ImageView googleLogo = image("google"); googleLogo.setElevation(toPixels(5));
        // Must come after the Google button and carry at least its elevation, or the button
        // frame's shadow layer would cover the logo.
        place(googleLogo, 74, 853, 59, 62);
        email = button("Login dengan Email", true, 942, () -> emailForm(false));
        // Elevation 3 matches the primary button's frame, and because the icon is added after the
        // frame it draws above it.
        LoginIcon emailIcon = new LoginIcon(activity, "email", 0xFFFFFFFF); emailIcon.setElevation(toPixels(3));
        place(emailIcon, 77, 963, 50, 40);

        View leftLine = new View(activity); leftLine.setBackgroundColor(0xFFB7C8D8);
        place(leftLine, 50, 1063, 233, 2);
        View rightLine = new View(activity); rightLine.setBackgroundColor(0xFFB7C8D8);
        place(rightLine, 407, 1063, 234, 2);
        // The label sits in the 124-unit gap between the two divider lines (283 to 407).
        place(text("atau", 28, 0xFF505763, false), 290, 1048, 110, 34);
        place(text("Belum punya akun?", 26, 0xFF505763, false), 100, 1097, 491, 38);

        register = text("Daftar Sekarang", 27, 0xFF0755A0, true);
        // The left padding leaves room for the user icon placed at x 213 over the left part of
        // this pill.
        register.setPadding(toPixels(45), 0, 0, 0);
        GradientDrawable registerBackground = background(false, 33);
        // This overrides the outline colour that background(false, …) set, keeping the same width.
        registerBackground.setStroke(Math.max(1, toPixels(2)), 0xFF0878BA);
        register.setBackground(registerBackground);
        place(register, 136, 1148, 419, 60);
        register.setOnClickListener(ignored -> { if (!busy) emailForm(true); });

        // No elevation is needed here because register has none, and adding the icon later puts it
        // on top.
        place(new LoginIcon(activity, "user", 0xFF1686C3), 213, 1162, 39, 32);
        FrameLayout safety = new FrameLayout(activity);
        GradientDrawable safetyBackground = new GradientDrawable();
        safetyBackground.setColor(0xFFE5F2FF);
        safetyBackground.setCornerRadius(toPixels(24));
        safety.setBackground(safetyBackground);
        place(safety, 30, 1240, 631, 124);
        place(image("shield"), 62, 1253, 97, 99);
        TextView safetyTitle = text("Aman & Terpercaya", 27, navy, true);
        safetyTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        place(safetyTitle, 192, 1255, 420, 37);
        TextView safetyBody = text("Data Anda terenkripsi dan aman\nbersama SatSet Driver.", 24, 0xFF424E5B, false);
        safetyBody.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        place(safetyBody, 192, 1291, 420, 61);
        place(image("footer"), 0, 1365, 691, 131);
    }

    /**
     * Builds a 633 × 82 unit pill at the given y and returns its label. The frame is the
     * clickable, focusable part, and its content description carries the label for accessibility.
     */
    private TextView button(String label, boolean primary, int y, Runnable action) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(background(primary, 45));
        frame.setElevation(toPixels(primary ? 3 : 5));
        place(frame, 29, y, 633, 82);

        TextView textView = text(label, 31, primary ? Color.WHITE : navy, true);
        FrameLayout.LayoutParams textParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 144-unit left margin keeps the label to the right of the separator at 137 units and
        // the icon area in front of it.
        textParameters.leftMargin = toPixels(144);
        textParameters.rightMargin = toPixels(58);
        frame.addView(textView, textParameters);

        View separator = new View(activity);
        separator.setBackgroundColor(primary ? 0xFFB4D9F5 : 0xFFBBCAD9);
        FrameLayout.LayoutParams separatorParameters = new FrameLayout.LayoutParams(toPixels(2), toPixels(48));
        separatorParameters.leftMargin = toPixels(137);
        separatorParameters.gravity = Gravity.CENTER_VERTICAL;
        frame.addView(separator, separatorParameters);

        TextView chevron = text("›", 50, primary ? Color.WHITE : 0xFF6B8EA9, false);
        FrameLayout.LayoutParams chevronParameters = new FrameLayout.LayoutParams(toPixels(54),
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        chevronParameters.rightMargin = toPixels(12);
        frame.addView(chevron, chevronParameters);

        frame.setContentDescription(label);
        frame.setFocusable(true);
        // Clicks are ignored while any sign-in work is in flight.
        frame.setOnClickListener(ignored -> { if (!busy) action.run(); });
        return textView;
    }

    /**
     * Runs task off the UI thread and then, back on the UI thread, shows an error dialog or runs
     * ready. Does nothing if busy, so a second tap during work is dropped.
     */
    private void run(Task task, Runnable ready) {
        if (busy) return;
        busy = true;
        setEnabled(false);
        io.execute(() -> {
            String message = null;
            try {
                task.run();
            } catch (Exception error) {
                message = authError(error);
            }
            final String errorMessage = message;
            activity.runOnUiThread(() -> {
                // busy is cleared before the lifecycle check, so the flag never stays set even
                // when the activity is going away. In that case neither the dialog nor ready runs.
                busy = false;
                setEnabled(true);
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (errorMessage != null) message(errorMessage);
                else ready.run();
            });
        });
    }

    private String authError(Exception error) {
        // A null exception message becomes an empty string, so AuthFailure.explain always receives
        // a non-null value.
        String raw = error.getMessage() == null ? "" : error.getMessage();
        return AuthFailure.explain(raw);
    }

    private void message(String text) {
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton("Oke", null).show();
    }

    /**
     * The dialog is sized in density-independent pixels rather than design units, so it does not
     * depend on scale or on layoutPage having run.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView formText(String value, int sizeSp, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        // The single-argument setTextSize interprets the value as sp, so dialog text follows the
        // user's font scale without the 1.3 cap used on the page.
        textView.setTextSize(sizeSp);
        textView.setTextColor(navy);
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    private TextView formButton(String label, boolean primary) {
        TextView view = formText(label, 15, true);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? navy : Color.WHITE);
        background.setCornerRadius(dp(12));
        if (!primary) background.setStroke(dp(1), 0xFFB8CCE1);
        view.setBackground(background);
        view.setTextColor(primary ? Color.WHITE : navy);
        view.setMinHeight(dp(48));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        return view;
    }

    /**
     * Shows one dialog for either mode. register switches the title, hint and button labels, the
     * minimum password length and what the secondary button does. Input is checked locally before
     * any background call.
     */
    private void emailForm(boolean register) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(24), dp(22), dp(22));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(22));
        content.setBackground(card);

        content.addView(formText(register ? "Daftar Akun Driver" : "Login dengan Email", 22, true));
        TextView hint = formText(register
                ? "Email yang sama boleh dipakai pada Driver, Customer dan Merchant. Gunakan kata sandi akun masuk SatSet."
                : "Masuk untuk melanjutkan ke SatSet Driver.", 13, false);
        hint.setTextColor(0xFF58677A);
        LinearLayout.LayoutParams hintParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParameters.topMargin = dp(8); hintParameters.bottomMargin = dp(20);
        content.addView(hint, hintParameters);

        EditText emailView = new EditText(activity);
        emailView.setHint("Email");
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setSingleLine(true);
        EditText passwordView = new EditText(activity);
        passwordView.setHint("Kata sandi");
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setSingleLine(true);
        passwordView.setTypeface(Typeface.DEFAULT);
        // Setting the typeface before the transformation keeps the hint in the default font, which
        // the password input type would otherwise change.
        passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        for (EditText field : new EditText[]{emailView, passwordView}) {
            field.setTextSize(16);
            field.setTextColor(navy);
            field.setPadding(dp(14), dp(8), dp(14), dp(8));
            GradientDrawable field_background = new GradientDrawable();
            field_background.setColor(0xFFF5F8FC); field_background.setCornerRadius(dp(12));
            field_background.setStroke(dp(1), 0xFFC9D6E6); field.setBackground(field_background);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
            p.bottomMargin = dp(12); content.addView(field, p);
        }

        // This text view shows validation errors, progress and the reset notice in turn. The
        // polite live region makes accessibility services read each change.
        TextView messageView = formText("", 13, false); messageView.setTextColor(0xFFBD2432); messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(messageView);
        TextView submit = formButton(register ? "Daftar" : "Masuk", true);
        LinearLayout.LayoutParams submitParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); submitParameters.topMargin = dp(12); content.addView(submit, submitParameters);
        TextView switchButton = formButton(register ? "Sudah punya akun? Login" : "Lupa kata sandi", false);
        LinearLayout.LayoutParams switchParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); switchParameters.topMargin = dp(10); content.addView(switchButton, switchParameters);
        TextView dismiss = formText("Batal", 14, true); dismiss.setGravity(Gravity.CENTER); dismiss.setPadding(0, dp(16), 0, dp(4)); content.addView(dismiss, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll).create();
        // While a request is in flight, Batal is ignored, and authenticateForm also makes the
        // dialog non-cancelable, so it cannot be dismissed under a running call.
        dismiss.setOnClickListener(clicked -> { if (!busy) dialog.dismiss(); });
        submit.setOnClickListener(clicked -> {
            if (busy) return;
            String user = emailView.getText().toString().trim(), pass = passwordView.getText().toString();
            if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()) { messageView.setText("Masukkan email yang valid."); emailView.requestFocus(); return; }
            // Sign-up needs at least 6 characters. Login only needs a non-empty password and
            // leaves any further checks to the backend.
            if (pass.length() < (register ? 6 : 1)) { messageView.setText(register ? "Kata sandi minimal 6 karakter." : "Masukkan kata sandi."); passwordView.requestFocus(); return; }
            // Passes true, so a successful sign-in or sign-up closes the dialog and completes
            // login.
            authenticateForm(dialog, emailView, passwordView, submit, switchButton, dismiss, messageView, () -> { DriverSession session = DriverSession.get(activity); if (register) session.signUpEmail(user, pass); else session.signInEmail(user, pass); }, true);
        });
        switchButton.setOnClickListener(clicked -> {
            if (busy) return;
            // In register mode this button only swaps to the login form. No network call is made,
            // and the email typed so far is not carried over.
            if (register) { dialog.dismiss(); emailForm(false); return; }
            String user = emailView.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()) { messageView.setText("Isi email untuk mengatur ulang kata sandi."); emailView.requestFocus(); return; }
            // Passes false, so success leaves the dialog open with a confirmation message instead
            // of finishing login.
            authenticateForm(dialog, emailView, passwordView, submit, switchButton, dismiss, messageView, () -> DriverSession.get(activity).resetPassword(user), false);
        });
        dialog.show();
        // Window settings are applied after show, once the dialog window exists. The transparent
        // background lets the rounded card show through.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of the screen width minus 32 dp and 420 dp. Example: a 1080 px
            // screen at density 3 gives min(1080 − 96, 1260) = 984 px.
            dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(420)), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Form counterpart of run: it does not check busy itself, because callers already do, but it
     * locks the inputs and the dialog while action runs on the io thread.
     */
    private void authenticateForm(AlertDialog dialog, EditText email, EditText password, TextView submit, TextView secondary, TextView dismiss, TextView message, Task action, boolean loginComplete) {
        busy = true; dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
        for (View item : new View[]{email,password,submit,secondary,dismiss}) item.setEnabled(false);
        message.setTextColor(0xFF58677A); message.setText("Memproses…");
        io.execute(() -> { String error = null; try { action.run(); } catch (Exception exception) { error = authError(exception); }
            final String failure = error; activity.runOnUiThread(() -> {
                // If the activity is finishing, the dialog is left as it is, still locked, and
                // neither the result nor done is delivered.
                busy = false; if (activity.isFinishing() || activity.isDestroyed()) return;
                for (View item : new View[]{email,password,submit,secondary,dismiss}) item.setEnabled(true);
                dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(true);
                if (failure != null) { message.setTextColor(0xFFBD2432); message.setText(failure); return; }
                // Refreshing the runtime before done means the callback sees the new session's
                // state.
                if (loginComplete) { dialog.dismiss(); DriverRuntime.get(activity).refresh(); done.run(); }
                else { message.setTextColor(0xFF13764A); message.setText("Permintaan reset telah diproses. Periksa kotak masuk dan folder Spam email Anda."); }
            }); });
    }

    // Reads the server client id: the OAuth client of type 3 configured for this package.
    private String googleClient() throws Exception {
        // The whole asset is read into memory and parsed as JSON. A missing file, a malformed
        // document or an entry without client_info or android_client_info throws, and callers
        // treat that as unavailable configuration.
        try (InputStream input = activity.getAssets().open("config/google-services.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            JSONObject configuration = new JSONObject(output.toString("UTF-8"));
            JSONArray clients = configuration.getJSONArray("client");
            String clientId = "";
            // Only entries whose package name equals this app's are searched. If several type-3
            // clients match, the last one wins.
            for (int i = 0; i < clients.length(); i++) {
                JSONObject client = clients.getJSONObject(i);
                if (!"id.biz.satset.driver".equals(client.getJSONObject("client_info")
                        .getJSONObject("android_client_info").getString("package_name"))) continue;
                JSONArray oauthClients = client.optJSONArray("oauth_client");
                if (oauthClients == null) continue;
                for (int j = 0; j < oauthClients.length(); j++) {
                    if (oauthClients.getJSONObject(j).optInt("client_type") == 3) {
                        clientId = oauthClients.getJSONObject(j).getString("client_id");
                    }
                }
            }
            // Throws rather than returning an empty id, so neither Google flow is ever started
            // without a client id.
            if (clientId.isEmpty()) throw new IllegalStateException("Missing client");
            return clientId;
        }
    }

    private void google() {
        if (busy) return;
        // UPSIDE_DOWN_CAKE is API 34. Below it, only the Play services intent flow is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            googleCompatibility();
            return;
        }
        try {
            googleNative();
        } catch (Exception error) {
            busy = false;
            googleCompatibility();
        }
    }

    private void googleNative() throws Exception {
        String serverClientId = googleClient();
        Bundle filter = new Bundle();
        // These bundle keys and type strings are the values the Google ID credential library
        // reads, so the platform credential manager can route the request to a Google ID token
        // provider.
        filter.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId);
        // Auto-select is off, so the user always confirms an account instead of being signed in
        // silently.
        filter.putBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED", false);
        filter.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE",
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL");
        CredentialOption option = new CredentialOption.Builder(
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
                filter, new Bundle(filter))
                .setIsSystemProviderRequired(false).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder(new Bundle())
                .addCredentialOption(option).build();
        CredentialManager manager = activity.getSystemService(CredentialManager.class);
        if (manager == null) throw new IllegalStateException("Credential manager unavailable");
        cancellation = new CancellationSignal();
        // Set only after every step that can throw synchronously, so the fallback in google never
        // sees a stale true.
        busy = true;
        manager.getCredential(activity, request, cancellation, activity.getMainExecutor(),
                new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) {
                        // busy must be cleared here, or run's guard would drop the sign-in call
                        // that follows.
                        busy = false;
                        String token = response.getCredential().getData()
                                .getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", "");
                        if (token.isEmpty()) {
                            message("Token Google belum diterima. Silakan coba lagi.");
                            return;
                        }
                        run(() -> DriverSession.get(activity).signInGoogle(token), () -> {
                            DriverRuntime.get(activity).refresh();
                            done.run();
                        });
                    }

                    @Override public void onError(GetCredentialException error) {
                        busy = false;
                        // A user cancel ends quietly. Any other credential error retries through
                        // the intent flow.
                        if (error.getType().contains("USER_CANCELED")) return;
                        googleCompatibility();
                    }
                });
    }

    private void googleCompatibility() {
        // Also stops if the activity is on its way out, because it would launch UI for a dead
        // host.
        if (busy || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            String serverClientId = googleClient();
            // Set only after the client id is read, so a config failure leaves busy false and
            // shows the catch message.
            busy = true;
            Identity.getSignInClient(activity).getSignInIntent(
                    GetSignInIntentRequest.builder()
                            .setServerClientId(serverClientId)
                            .build())
                    .addOnSuccessListener(activity, pendingIntent -> {
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            busy = false;
                            return;
                        }
                        try {
                            // The result comes back through the host activity's onActivityResult,
                            // which must forward it to handleActivityResult for sign-in to
                            // continue.
                            activity.startIntentSenderForResult(
                                    pendingIntent.getIntentSender(), GOOGLE_REQUEST,
                                    null, 0, 0, 0);
                        } catch (Exception error) {
                            busy = false;
                            message("Pemilih Google belum dapat dibuka. Gunakan Email dan periksa layanan Google Play.");
                        }
                    })
                    .addOnFailureListener(activity, error -> {
                        busy = false;
                        // Non-API failures are reported as code -1. Code 10 gets the configuration
                        // message, and every other code is shown in the generic message.
                        int code = error instanceof ApiException
                                ? ((ApiException) error).getStatusCode() : -1;
                        message(code == 10
                                ? "Konfigurasi login Google belum cocok. Periksa OAuth Android, nama paket dan SHA-1 APK Driver pada Firebase."
                                : "Login Google belum tersedia (kode " + code
                                + "). Perbarui Google Play services atau gunakan Email.");
                    });
        } catch (Exception error) {
            busy = false;
            message("Konfigurasi login Google belum dapat dimuat. Gunakan Email dan hubungi admin SatSet.");
        }
    }

    /**
     * Returns false only for request codes it does not own, so the host can keep handling them.
     * Its own result is consumed even when sign-in fails, and busy is cleared in every case.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != GOOGLE_REQUEST) return false;
        busy = false;
        if (resultCode == Activity.RESULT_CANCELED) return true;
        try {
            String token = Identity.getSignInClient(activity)
                    .getSignInCredentialFromIntent(intent).getGoogleIdToken();
            if (token == null || token.isEmpty()) {
                message("Token login Google belum diterima. Silakan coba lagi.");
                return true;
            }
            // busy was cleared above, so run accepts this call. It starts the backend sign-in with
            // the Google ID token and, on success, refreshes the runtime and calls done.
            run(() -> DriverSession.get(activity).signInGoogle(token), () -> {
                DriverRuntime.get(activity).refresh();
                done.run();
            });
        } catch (ApiException error) {
            // Status 16 ends quietly with no dialog. Every other failure shows its status code.
            if (error.getStatusCode() != 16) {
                message("Login Google belum berhasil (kode " + error.getStatusCode()
                        + "). Periksa konfigurasi akun Google.");
            }
        }
        return true;
    }

    /**
     * Cancels a pending credential request and stops the executor from taking new work. After
     * this, run and authenticateForm can no longer submit tasks, so it belongs at the end of the
     * view's life.
     */
    public void release() {
        if (cancellation != null) cancellation.cancel();
        io.shutdown();
    }

    /**
     * Draws a stroked vector icon in a 50 × 40 design box stretched to the view's size. kind
     * "email" gives an envelope, and any other value gives a person with a plus sign.
     */
    static final class LoginIcon extends View {
        final String kind;
        final int color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        LoginIcon(Context context, String kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Scaling the canvas lets coordinates and the 3-unit stroke width stay in the 50 × 40
            // box. Example: a 78 × 62 px view scales by 1.56 × 1.55.
            canvas.scale(getWidth() / 50f, getHeight() / 40f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            if (kind.equals("email")) {
                canvas.drawRoundRect(2, 3, 48, 37, 3, 3, paint);
                Path path = new Path();
                path.moveTo(3, 5);
                path.lineTo(25, 23);
                path.lineTo(47, 5);
                canvas.drawPath(path, paint);
            } else {
                canvas.drawCircle(18, 10, 7, paint);
                canvas.drawRoundRect(4, 23, 32, 38, 7, 7, paint);
                canvas.drawLine(40, 16, 40, 30, paint);
                canvas.drawLine(33, 23, 47, 23, paint);
            }
            // Restoring undoes the scale, so later drawing on this canvas uses normal pixel
            // coordinates.
            canvas.restore();
        }
    }
}
