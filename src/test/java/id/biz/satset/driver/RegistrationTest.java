/*
 * Runs the driver registration flow from the launcher under Robolectric. Before each test a fresh
 * account is signed up; then SplashActivity is launched, the three-step form is filled, photo
 * pickers are answered through a local content provider, and the stored application is read back
 * through Host.stub's 'data' call. Other tests send a complete application through
 * DriverRepository.submitRegistration. They then check the pending, rejected, approved and logout
 * screens, the form's state across recreation, and how a repeated request id is confirmed while a
 * new one is refused. Helpers find list rows, dialogs and texts by walking the view tree.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 7 and the registration screens' logout: the form, pending, rejected and approved, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
    /**
     * Authority shared by the provider registered in setUp and the URIs built in photo, so the
     * resolver routes picked files to Documents.
     */
    private static final String DOCUMENTS = "id.biz.satset.driver.test.documents";
    /**
     * Computed from the clock when the class loads, so expiry dates and vehicle years stay
     * relative to the run's year: NEXT_YEAR - 3 is two years before the current one.
     */
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
    private Application app;
    /**
     * Set in setUp from a fresh Host.email address and the uid of the account signed up with it;
     * photo URIs and the stored application's path both use uid.
     */
    private String uid, email;

    /** The device's document provider: it names a picked file's type, as a gallery's provider does. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports PNG whatever its path, so each picked document is taken as an image;
         * the other operations do nothing, and the bytes come from streams registered on the
         * resolver.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Signs up with a new email for each test, so every test has its own uid and no earlier
     * application; the uid is read only after the sign-up call returns.
     */
    @Before public void setUp() throws Exception {
        app = Host.setUp();
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        email = Host.email();
        Host.off(() -> { DriverSession.get(app).signUpEmail(email, "rahasia1"); return null; });
        uid = DriverSession.get(app).uid();
    }

    /**
     * Launches SplashActivity with the same action and category as a home-screen launch, then
     * gives it 1.7 s of idle time before the caller looks at it; the controller is returned so a
     * test can recreate the activity.
     */
    private static ActivityController<SplashActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Host.idle(1_700);
        return controller;
    }

    /**
     * The first child under android.R.id.content, the view set as the activity's content; tests
     * check its class to tell which screen the splash activity is showing.
     */
    private static View content(Activity activity) { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /**
     * Depth-first search for the first ListView at or under view; it returns null when there is
     * none, which row treats as the list not being shown yet.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row showing the text in the showing dialog's list, once the list holds it. */
    private static void row(Activity activity, String text) {
        // A one-element array, because the lambda cannot assign a local; it keeps the index of the
        // matching row, the last one if several match.
        int[] at = {-1};
        Host.await("row " + text, () -> {
            ListView list = list(Host.root(activity));
            Adapter rows = list == null ? null : list.getAdapter();
            // Rows match on the adapter item's toString, so the text must equal the item exactly.
            for (int i = 0; rows != null && i < rows.getCount(); i++) if (rows.getItem(i).toString().equals(text)) at[0] = i;
            return at[0] >= 0;
        });
        // The list is looked up again after the wait; performItemClick gets the row's view from
        // the adapter, so the click listener receives the same position and id a real tap would.
        ListView list = list(Host.root(activity));
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], list.getAdapter().getItemId(at[0]));
        Host.idle(100);
    }

    /**
     * Taps the field, then picks each row in turn; cascading pickers take several rows, such as
     * province, city, district and village for a region.
     */
    private static void choose(Activity activity, String caption, String... rows) {
        Host.tap(activity, caption);
        for (String text : rows) row(activity, text);
    }

    /**
     * The month is 1-based as written in the tests and becomes DatePicker's 0-based month, so 5
     * turns into 4; the latest dialog must be the date picker the tap opened.
     */
    private static void date(Activity activity, String caption, int year, int month, int day) {
        Host.tap(activity, caption);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /**
     * Builds a 64×48 bitmap filled with one color and compresses it; quality 90 matters for JPEG
     * but not for PNG, and different colors give different bytes.
     */
    private static byte[] image(int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** Taps the photo's row and answers the document picker with a PNG, as a device's gallery would. */
    private void photo(Activity activity, String caption, int color) {
        // Captured before the tap, because picking a photo detaches this row, which is what the
        // final wait checks.
        View row = Host.find(Host.root(activity), caption);
        Host.tap(activity, caption);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        // The URI is unique per uid and request code under the Documents authority, so its type
        // comes back as image/png and the registered stream supplies its bytes.
        Uri uri = Uri.parse("content://" + DOCUMENTS + "/" + uid + "/" + asked.requestCode + ".png");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image(color, Bitmap.CompressFormat.PNG)));
        // Delivers the picker's answer to the pending request, as an approved document pick would.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Host.await(caption + " picked", () -> !row.isAttachedToWindow());
    }

    /**
     * Counts the TextViews in the tree whose whole text equals text, so a test can check how many
     * photo rows show as picked.
     */
    private static int count(View view, String text) {
        int found = view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found += count(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

    /** Step 1 of the form, all but the WhatsApp number. */
    private static void identity(Activity activity) {
        Host.type(activity, "Nama lengkap", "Budi Santoso");
        Host.type(activity, "NIK (16 angka)", "3171010101900001");
        Host.type(activity, "Tempat lahir", "Jakarta");
        date(activity, "Tanggal lahir", 1990, 5, 17);
        choose(activity, "Jenis kelamin", "Laki-laki");
        // Each region picker cascades, so the four rows are chosen in order and each narrows the
        // next list; the operating city at the end takes only province and city.
        choose(activity, "Wilayah sesuai KTP", "DKI Jakarta", "Kota Jakarta Selatan", "Tebet", "Tebet Barat");
        Host.type(activity, "Alamat lengkap sesuai KTP", "Jl. Tebet Raya 12");
        choose(activity, "Wilayah domisili", "Jawa Barat", "Kota Bandung", "Sukasari", "Sarijadi");
        Host.type(activity, "Alamat lengkap domisili", "Jl. Sarijadi 4");
        choose(activity, "Kota operasional", "Jawa Barat", "Kota Bandung");
    }

    @Test public void formExplainsAnEmptyFieldThenSubmitsForReview() throws Exception {
        Activity activity = start().get();
        Host.await("registration form", () -> Host.shows(activity, "Pendaftaran Mitra Driver"));
        identity(activity);
        // Tapping Lanjut with the WhatsApp number still empty keeps step 1 and shows the
        // required-field message.
        Host.tap(activity, "Lanjut");
        assertTrue(Host.shows(activity, "Nomor WhatsApp wajib diisi."));
        Host.type(activity, "Nomor WhatsApp", "081234567890");
        Host.tap(activity, "Lanjut");
        assertTrue(Host.shows(activity, "Langkah 2 dari 3"));
        choose(activity, "Jenis kendaraan", "Matik");
        choose(activity, "Merek kendaraan", "Honda");
        choose(activity, "Model kendaraan", "Vario 125");
        choose(activity, "Tahun kendaraan", String.valueOf(NEXT_YEAR - 3));
        choose(activity, "Warna kendaraan", "Hitam");
        // The plate is typed in lower case with no spaces; the stored application expects it in
        // upper case with spaces between its parts.
        Host.type(activity, "Nomor polisi (contoh AG 3542 TT)", "d1234abc");
        Host.type(activity, "Nomor SIM", "1234567890");
        date(activity, "Masa berlaku SIM", NEXT_YEAR, 3, 1);
        date(activity, "Masa berlaku STNK", NEXT_YEAR, 8, 1);
        String[] photos = {"Foto profil", "Foto KTP", "Foto SIM", "Foto STNK", "Foto kendaraan"};
        // Each of the five photos gets its own color, the base plus i × 0x1000, so the picked
        // images differ.
        for (int i = 0; i < photos.length; i++) photo(activity, photos[i], 0xFF2060A0 + i * 0x1000);
        Host.tap(activity, "Lanjut");
        assertTrue(Host.shows(activity, "Langkah 3 dari 3"));
        // Both services are tapped in this order, and the stored services list is expected as ride
        // then food.
        Host.tap(activity, "SatSet Ride");
        Host.tap(activity, "SatSet Food");
        Host.tap(activity, "Saya menyatakan data dan dokumen yang saya kirim benar.");
        Host.tap(activity, "Saya menyetujui syarat dan ketentuan Mitra SatSet.");
        // The signature is typed in lower case and still accepted, as the pending screen that
        // follows shows.
        Host.type(activity, "Ketik nama lengkap sebagai tanda tangan", "budi santoso");
        Host.tap(activity, "Kirim pendaftaran");
        Host.await("pending screen", () -> content(activity) instanceof DriverRegistrationView && Host.shows(activity, "Menunggu verifikasi"));
        JSONObject stored = Host.stub("data", new JSONObject().put("path", "driverApplications/" + uid)).getJSONObject("value");
        assertEquals("PENDING", stored.getString("registrationStatus"));
        assertEquals("D 1234 ABC", stored.getString("plate"));
        // The stored address is the typed detail followed by village, district with a Kecamatan
        // prefix, city and province, the reverse of the picker order; the replace drops the detail
        // so only the region part is compared.
        assertEquals("Tebet Barat, Kecamatan Tebet, Kota Jakarta Selatan, DKI Jakarta", stored.getJSONObject("registrationForm").getString("address").replace("Jl. Tebet Raya 12, ", ""));
        assertEquals("Kota Bandung", stored.getString("operationCity"));
        assertEquals(new JSONArray().put("ride").put("food").toString(), stored.getJSONArray("services").toString());
        // A PNG was picked, yet the stored photo is a JPEG data URL, so the form re-encodes
        // pictures before sending them.
        assertTrue(stored.getString("vehiclePhotoImageBase64").startsWith("data:image/jpeg;base64,/9j/"));
    }

    /** The driver's application, sent through the call the form sends it with. */
    private JSONObject submitted(String requestId) throws Exception {
        // All five photos share one gray JPEG data URL; the rejection test later compares the
        // stored SIM photo against it.
        String image = "data:image/jpeg;base64," + Base64.encodeToString(image(0xFF808080, Bitmap.CompressFormat.JPEG), Base64.NO_WRAP);
        JSONObject photos = new JSONObject();
        for (String key : new String[]{"profile", "ktp", "sim", "stnk", "vehicle"}) photos.put(key, image);
        // The same region chain and address serve both the KTP and the domicile fields.
        String region = "DKI Jakarta • Kota Jakarta Selatan • Tebet • Tebet Barat", address = "Jl. Tebet Raya 12, Tebet Barat, Kecamatan Tebet, Kota Jakarta Selatan, DKI Jakarta";
        JSONObject form = new JSONObject().put("name", "Siti Aminah").put("phone", "081234567890").put("email", email)
                .put("nik", "3171010101900002").put("birthPlace", "Jakarta").put("birthDate", "1992-02-02").put("gender", "Perempuan")
                .put("ktpRegion", region).put("ktpDetail", "Jl. Tebet Raya 12").put("address", address)
                .put("domicileRegion", region).put("domicileDetail", "Jl. Tebet Raya 12").put("domicileAddress", address)
                .put("operationProvince", "DKI Jakarta").put("operationCity", "Kota Jakarta Selatan").put("operationArea", "Kota Jakarta Selatan")
                .put("vehicleType", "Matik").put("vehicleBrand", "Honda").put("vehicleModel", "Scoopy").put("vehicleYear", String.valueOf(NEXT_YEAR - 2))
                .put("vehicleColor", "Putih").put("plate", "B 4321 SA").put("simNumber", "987654321").put("simExpiry", NEXT_YEAR + "-01-01")
                .put("stnkExpiry", NEXT_YEAR + "-01-01").put("services", new JSONArray().put("ride").put("muslimah"))
                .put("truth", true).put("terms", true).put("signature", "Siti Aminah");
        // Returns the repository's answer, from which tests read submittedAt and simImageBase64.
        return Host.off(() -> new DriverRepository(app).submitRegistration(requestId, form, photos));
    }

    /**
     * Launches fresh and waits for the pending-review screen; callers submit first, so there is an
     * application to be pending.
     */
    private static Activity pending() {
        Activity activity = start().get();
        Host.await("pending screen", () -> Host.shows(activity, "Menunggu verifikasi"));
        return activity;
    }

    /**
     * Reads the stored application at driverApplications/<uid> through the 'data' call.
     */
    private JSONObject application() throws Exception {
        return Host.stub("data", new JSONObject().put("path", "driverApplications/" + uid)).getJSONObject("value");
    }

    @Test public void rejectedApplicationShowsTheNoteAndIsResubmittedAfterEditing() throws Exception {
        // The SIM photo as first sent, kept to prove later that the mended application replaced
        // it.
        String sim = submitted("first").getString("simImageBase64");
        Activity activity = pending();
        // Records a reject decision with a note for this uid; the screen shows it only after
        // Perbarui status refreshes it.
        Host.stub("registration", new JSONObject().put("uid", uid).put("decision", "reject").put("note", "Foto SIM buram, unggah ulang."));
        Host.tap(activity, "Perbarui status");
        Host.await("rejection screen", () -> Host.shows(activity, "Foto SIM buram, unggah ulang."));
        Host.tap(activity, "Perbaiki pendaftaran");
        Host.await("form to mend", () -> Host.shows(activity, "Perbaiki Pendaftaran Driver"));
        // The mend form opens filled from the stored application, including the name and the
        // region chain.
        assertTrue(Host.shows(activity, "Siti Aminah"));
        assertTrue(Host.shows(activity, "DKI Jakarta • Kota Jakarta Selatan • Tebet • Tebet Barat"));
        // The first Lanjut moves to step 2, where the SIM photo is replaced; the second Lanjut
        // leads to step 3 and its submit button.
        Host.tap(activity, "Lanjut");
        photo(activity, "Foto SIM", 0xFF20A060);
        Host.tap(activity, "Lanjut");
        Host.tap(activity, "Kirim perbaikan");
        Host.await("pending again", () -> Host.shows(activity, "Menunggu verifikasi"));
        JSONObject stored = application();
        assertEquals("PENDING", stored.getString("registrationStatus"));
        // A resubmission sets resubmittedAt and clears reviewNote.
        assertTrue(stored.getLong("resubmittedAt") > 0 && stored.isNull("reviewNote"));
        // A green PNG replaced the gray JPEG, so the stored SIM photo changes, and it is stored as
        // a JPEG again.
        assertTrue(!sim.equals(stored.getString("simImageBase64")) && stored.getString("simImageBase64").startsWith("data:image/jpeg;base64,"));
    }

    @Test public void approvedDriverPassesBothOnboardingStagesToHome() throws Exception {
        submitted("first");
        // Approving answers with the driverId that the accepted screen must show.
        String driverId = Host.stub("registration", new JSONObject().put("uid", uid).put("decision", "approve")).getString("driverId");
        Activity activity = start().get();
        Host.await("stage 1", () -> Host.shows(activity, "Pendaftaran diterima!"));
        assertTrue(Host.shows(activity, "Driver ID : " + driverId));
        Host.screenshot(activity.getWindow().getDecorView(), "onboarding-accepted");
        Host.tap(activity, "Lanjutkan");
        assertTrue(Host.shows(activity, "Selamat datang"));
        Host.tap(activity, "Masuk ke beranda");
        // The second onboarding stage starts HybridHomeActivity and finishes the splash activity.
        assertEquals(HybridHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Onboarding done: a later launch goes straight home.
        Activity again = start().get();
        // The relaunch should go home with no onboarding step, so the wait is on the activity
        // finishing by itself.
        Host.await("home", again::isFinishing);
        assertEquals(HybridHomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void logoutFromThePendingScreenReturnsToLogin() throws Exception {
        submitted("first");
        Activity activity = pending();
        Host.tap(activity, "Keluar akun");
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        // Host.off reads the session's uid; an empty string means no one is signed in.
        assertTrue(Host.off(() -> DriverSession.get(app).uid()).isEmpty());
    }

    @Test public void formKeepsItsStepChoicesAndPhotosAcrossRecreation() throws Exception {
        // The controller is kept so the same activity can be recreated, as after a configuration
        // change.
        ActivityController<SplashActivity> controller = start();
        Activity activity = controller.get();
        Host.await("registration form", () -> Host.shows(activity, "Pendaftaran Mitra Driver"));
        identity(activity);
        Host.type(activity, "Nomor WhatsApp", "081234567890");
        Host.tap(activity, "Lanjut");
        choose(activity, "Merek kendaraan", "Honda");
        photo(activity, "Foto KTP", 0xFF2060A0);
        // Recreation builds a new activity instance; the splash idle is repeated before checking
        // that step 2, the chosen brand and the one picked KTP photo came back.
        Activity again = controller.recreate().get();
        Host.idle(1_700);
        Host.await("form restored", () -> Host.shows(again, "Langkah 2 dari 3"));
        assertTrue(Host.shows(again, "Honda"));
        // Exactly one row shows as picked, the KTP photo, so it is neither lost nor duplicated.
        assertEquals(1, count(Host.root(again), "✓ Sudah dipilih • ketuk untuk mengganti"));
    }

    @Test public void aRetriedSubmissionIsConfirmedButAnotherOverItIsRefused() throws Exception {
        long submittedAt = submitted("first").getLong("submittedAt");
        // The same request again, as after a reply lost on the way: the stored application confirms it.
        assertEquals(submittedAt, submitted("first").getLong("submittedAt"));
        try {
            // A new request id over a submitted application must be refused with
            // IllegalStateException; if it is not, the AssertionError fails the test, and being an
            // Error it escapes the catch.
            submitted("second");
            throw new AssertionError("a second application was written over the first");
        } catch (IllegalStateException refused) {
            assertEquals("Status pendaftaran Driver sudah berubah. Perbarui status sebelum mengirim.", refused.getMessage());
        }
        // The stored application still carries the first request id, so the refused call wrote
        // nothing.
        assertEquals("first", application().getString("submissionRequestId177"));
    }
}
