package id.biz.satset.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The run's setup that the tests and the start command share: the device parts of STANDINS.md §2 (the
 * AndroidKeyStore stand-in, the APK's signing certificate), fresh app singletons, and the ways a person
 * waits, looks and taps. The stand-in server itself is started by `bash stubs/start`.
 */
public final class Host {
    private Host() {}

    /** The signing certificate an installed APK would carry (any fixed bytes serve as its DER). */
    private static final byte[] CERTIFICATE = "SatSet Driver local signing certificate".getBytes(StandardCharsets.UTF_8);

    public static Application setUp() throws Exception {
        stubs.keystore.AndroidKeyStoreProvider.install();
        // Robolectric's Credential Manager never answers; a device without it takes the Play services sign-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        // Decodes a file once on the test's thread, so the native decoder's one-time JNI set-up never runs first on a
        // map tile thread (there it once aborted the whole JVM: "JniConstants: Class not found: java/nio/FloatBuffer").
        File warm = File.createTempFile("warm", ".png");
        try (OutputStream output = new FileOutputStream(warm)) { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output); }
        android.graphics.BitmapFactory.decodeFile(warm.getPath());
        warm.delete();
        // Robolectric keeps statics between tests; each test starts as a new process would. The fresh singletons are
        // bound to this test's Application at once, under the lock their get() takes: work an earlier test left running
        // (e.g. the registration check's load after a sign-in) would otherwise re-create them first, with that test's
        // Application, whose preferences still hold its sign-in.
        for (Class<?> type : new Class<?>[]{id.biz.satset.driver.backend.DriverSession.class, id.biz.satset.driver.backend.DriverRuntime.class}) {
            synchronized (type) {
                java.lang.reflect.Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
                type.getMethod("get", Context.class).invoke(null, app);
            }
        }
        return app;
    }

    /** Runs the main looper (and its clock) until the condition holds, as the app's threads and the server answer. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The visible views: the latest dialog's window first, then the activity's. */
    public static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    public static <T extends View> T find(View root, String text) {
        View found = search(root, text, true);
        if (found == null) found = search(root, text, false);
        @SuppressWarnings("unchecked") T view = (T) found;
        return view;
    }

    private static View search(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (exact ? shown.equals(text) : shown.contains(text)) return view;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getHint()))) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = search(group.getChildAt(index), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) { return find(root(activity), text) != null; }

    /** Taps the view showing the text, or its nearest clickable parent, as a finger would. */
    public static void tap(Activity activity, String text) {
        View view = find(root(activity), text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs app work that refuses the main thread (the test's thread) on another thread. */
    public static <T> T off(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task, "test-work").start();
        try { return task.get(); } catch (java.util.concurrent.ExecutionException e) { throw (Exception) e.getCause(); }
    }

    /** Types into the field showing the text or hint. */
    public static void type(Activity activity, String hint, String value) {
        TextView field = find(root(activity), hint);
        if (field == null) throw new AssertionError("no field \"" + hint + "\"");
        field.setText(value);
    }

    /** Saves what the window shows as target/screens/NAME.png (tests run with GraphicsMode NATIVE). */
    public static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("user.dir"), "target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        return file;
    }

    /** A fresh e-mail address, so tests never meet each other's accounts on the shared stand-in. */
    public static String email() { return "driver-" + UUID.randomUUID().toString().substring(0, 8) + "@satset.example"; }

    /** Plays another party (customer, merchant, operator) through the stand-in's own /stub/ calls. */
    public static JSONObject stub(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://driver-backend.example/stub/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        int status = connection.getResponseCode();
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new AssertionError("stub " + path + " answered " + status + ": " + text);
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }
    /** A complete registration form (the three steps) for the e-mail, and its five photos: {form, photos}. */
    public static JSONObject[] application(String email, String gender) throws Exception {
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        JSONObject form = new JSONObject().put("name", "Sari Wulandari").put("phone", "081234567890").put("email", email)
                .put("nik", "3507123456789012").put("birthPlace", "Malang").put("birthDate", "1995-04-12").put("gender", gender)
                .put("address", "Jl. Ijen 1").put("ktpDetail", "RT 1 RW 2").put("domicileAddress", "Jl. Ijen 1").put("domicileDetail", "RT 1 RW 2")
                .put("operationProvince", "Jawa Timur").put("operationCity", "Kota Malang").put("operationArea", "Klojen")
                .put("vehicleBrand", "Honda").put("vehicleModel", "Beat").put("vehicleYear", String.valueOf(year - 2)).put("vehicleColor", "Hitam")
                .put("plate", "N 1234 OK").put("simNumber", "123456789012").put("simExpiry", (year + 2) + "-01-01").put("stnkExpiry", (year + 2) + "-01-01")
                .put("services", new org.json.JSONArray().put("ride").put("food")).put("truth", true).put("terms", true).put("signature", "Sari Wulandari");
        JSONObject photos = new JSONObject();
        for (String key : new String[]{"profile", "ktp", "sim", "stnk", "vehicle"}) photos.put(key, "data:image/jpeg;base64,/9j/" + key);
        return new JSONObject[]{form, photos};
    }

    /** Signs up a new driver, submits the application through the app's DriverRepository, has the operator approve it; returns the uid. */
    public static String approvedDriver(Application app, String gender) throws Exception {
        String email = email();
        JSONObject[] application = application(email, gender);
        String uid = off(() -> {
            id.biz.satset.driver.backend.DriverSession.get(app).signUpEmail(email, "rahasia1");
            new id.biz.satset.driver.backend.DriverRepository(app).submitRegistration("req-" + UUID.randomUUID(), application[0], application[1]);
            return id.biz.satset.driver.backend.DriverSession.get(app).uid();
        });
        stub("registration", new JSONObject().put("uid", uid).put("decision", "approve"));
        return uid;
    }

    /** The Compose node (merged semantics) of the visible window whose text contains the text; null when none. */
    public static androidx.compose.ui.semantics.SemanticsNode semantics(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        androidx.compose.ui.node.RootForTest compose = composeRoot(root(activity));
        return compose == null ? null : semantics(compose.getSemanticsOwner().getRootSemanticsNode(), text);
    }

    private static androidx.compose.ui.node.RootForTest composeRoot(View view) {
        if (view instanceof androidx.compose.ui.node.RootForTest) return (androidx.compose.ui.node.RootForTest) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            androidx.compose.ui.node.RootForTest found = composeRoot(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static androidx.compose.ui.semantics.SemanticsNode semantics(androidx.compose.ui.semantics.SemanticsNode node, String text) {
        java.util.List<androidx.compose.ui.text.AnnotatedString> shown = node.getConfig().getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText(), () -> null);
        if (shown != null) for (androidx.compose.ui.text.AnnotatedString line : shown) if (line.getText().contains(text)) return node;
        for (androidx.compose.ui.semantics.SemanticsNode child : node.getChildren()) {
            androidx.compose.ui.semantics.SemanticsNode found = semantics(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the Compose element showing the text (or its nearest clickable parent) through its semantics action. */
    public static void press(Activity activity, String text) {
        androidx.compose.ui.semantics.SemanticsNode node = semantics(activity, text);
        if (node == null) throw new AssertionError("nothing shows \"" + text + "\"");
        androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<kotlin.jvm.functions.Function0<Boolean>>> click = androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick();
        while (!node.getConfig().contains(click) && node.getParent() != null) node = node.getParent();
        node.getConfig().get(click).getAction().invoke();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
