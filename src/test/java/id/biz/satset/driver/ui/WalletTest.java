/*
 * Exercises the wallet screens of ComposeWalletActivity under Robolectric: the home view, the QRIS
 * top-up flow, the operator's approve or reject decision, and the date filter of the history.
 * setUp seeds QRIS settings with a generated PNG, then starts a refresh and waits until
 * driver_wallet_v1 marks the balance as known. Each test therefore begins from a synced wallet.
 * The tests wait on the activity's walletFlow fields (screen, busy, ready, qris, selected,
 * proofData, remoteProof) while network work is running. They answer the activity's picker and
 * save requests with content URIs that Robolectric's content resolver shadow serves. An operator
 * decision is seeded with Host.stub, and the flow is only expected to show it after Host.idle has
 * moved the clock 15 seconds.
 */
package id.biz.satset.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import id.biz.satset.driver.Host;
import id.biz.satset.driver.backend.DriverRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the wallet and its QRIS top-up flow, with the operator's check through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {
    private Application app;
    private String uid;

    @Before public void setUp() throws Exception {
        app = Host.setUp();
        uid = Host.approvedDriver(app, "Perempuan");
        // The QRIS image is a data URL holding a 60×60 black PNG. shareUrl and supportPhone are
        // the values the share and WhatsApp checks expect later.
        Host.stub("qris", new JSONObject().put("enabled", true).put("image", "data:image/png;base64," + picture(Color.BLACK, Bitmap.CompressFormat.PNG))
                .put("shareUrl", "https://pay.satset.example/qris").put("supportPhone", "6281234567890"));
        // The wallet as the home screen's first sync leaves it.
        DriverRuntime.get(app).refresh();
        // Waiting on balance_known keeps a test from starting while the wallet store is still
        // unsynced.
        Host.await("wallet sync", () -> wallet().optBoolean("balance_known"));
    }

    /**
     * Fills a 60×60 ARGB bitmap with one colour and compresses it at quality 90 (PNG is lossless
     * and ignores quality). It returns Base64 without line breaks, so the text can follow a data:
     * prefix directly or be decoded again with the same NO_WRAP flag.
     */
    private static String picture(int colour, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Builds a ComposeWalletActivity from whatever intent from started last, without checking its
     * target. The return type holds because ComposeWalletActivity is a StoryboardAccountActivity.
     */
    private static StoryboardAccountActivity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ComposeWalletActivity.class, intent).setup().get();
    }

    /**
     * Copies every entry of driver_wallet_v1 into a new JSONObject on each call, so the conditions
     * being awaited see current values through optBoolean and optLong.
     */
    private JSONObject wallet() { return new JSONObject(DriverRuntime.get(app).prefs("driver_wallet_v1").getAll()); }

    /** The gallery's answer to the picker: a document provider that serves one JPEG. */
    public static final class Gallery extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * No cursor is served. The photo's bytes come from the input stream that pickProof
         * registers on the resolver shadow.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Picks a proof photo the way the document picker answers the flow. */
    private void pickProof(StoryboardAccountActivity flow) {
        Host.tap(flow, "Tambah Foto Bukti Transfer");
        // The tap must start a request for a result. The same request intent is handed back to
        // receiveResult, so the activity can match the answer to it.
        Intent request = shadowOf(flow).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Uri photo = Uri.parse("content://gallery.test/proof.jpg");
        // The provider is registered under the photo URI's authority before the result arrives.
        // The URI's stream is a blue 60×60 JPEG, decoded from the same NO_WRAP Base64.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(Base64.decode(picture(Color.BLUE, Bitmap.CompressFormat.JPEG), Base64.NO_WRAP)));
        shadowOf(flow).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked photo is processed asynchronously, so the helper returns only once proofData
        // is non-empty.
        Host.await("proof ready", () -> !flow.walletFlow.proofData.isEmpty());
    }

    @Test public void topUpThroughQrisIsApprovedByTheOperator() throws Exception {
        StoryboardAccountActivity home = Robolectric.buildActivity(ComposeWalletActivity.class).setup().get();
        Host.tap(home, "Sembunyikan saldo");
        assertTrue(Host.shows(home, "Tampilkan saldo"));
        Host.tap(home, "7 hari");
        Host.tap(home, "Isi Saldo");
        StoryboardAccountActivity flow = next(home);
        Host.tap(flow, "Nominal Lainnya");
        // 5000 is below the Rp10.000 minimum, so choosing it must show the range error. The
        // Rp20.000 preset is used after that.
        Host.type(flow, "Minimal Rp10.000", "5000");
        Host.tap(flow, "Pilih");
        assertTrue(Host.shows(flow, "Masukkan nominal Rp10.000–Rp10.000.000."));
        Host.tap(flow, "Mengerti");
        Host.tap(flow, "Pilih Rp20.000");
        Host.tap(flow, "Lanjutkan Pembayaran QRIS");
        // The payment screen can be used only when walletFlow is not busy, is ready and holds the
        // loaded QRIS.
        Host.await("QRIS", () -> !flow.walletFlow.busy && flow.walletFlow.ready && flow.walletFlow.qris != null);
        Host.tap(flow, "Kirim Konfirmasi Pembayaran");
        // Sending a confirmation before any proof is picked must be refused with this prompt.
        assertTrue(Host.shows(flow, "Tambahkan foto bukti pembayaran terlebih dahulu."));
        Host.tap(flow, "Mengerti");
        pickProof(flow);
        Host.tap(flow, "Kirim Konfirmasi Pembayaran");
        // Kirim confirms the send. Once the entry is pending, selected holds the new top-up, and
        // its id is what the operator decision names.
        Host.tap(flow, "Kirim");
        Host.await("pending", () -> flow.walletFlow.screen.equals("pending"));
        String id = flow.walletFlow.selected.getString("id");
        Host.stub("topup", new JSONObject().put("id", id).put("decision", "approve"));
        // 15 000 ms of idle time pass before the flow is expected to move from pending to success.
        Host.idle(15_000);
        Host.await("approval", () -> flow.walletFlow.screen.equals("success"));
        // The balance must equal exactly 20 000, the approved amount, so the wallet is expected to
        // hold nothing before the top-up.
        Host.await("balance", () -> wallet().optLong("balance") == 20_000);
        Host.screenshot(flow.getWindow().getDecorView(), "wallet-success");
        Host.tap(flow, "Kembali ke Dompet");
        // Kembali ke Dompet finishes the flow activity rather than moving inside it.
        assertTrue(flow.isFinishing());
        Host.tap(home, "Lihat semua transaksi");
        StoryboardAccountActivity history = next(home);
        Host.await("history", () -> !history.walletFlow.busy);
        Host.tap(history, "Pengeluaran");
        // Under the Pengeluaran filter the successful top-up must not be listed; under Isi Saldo
        // it is, and opening it must load remoteProof.
        assertFalse(Host.shows(history, "Detail Isi Saldo (QRIS Manual), Berhasil"));
        Host.tap(history, "Isi Saldo");
        Host.tap(history, "Detail Isi Saldo (QRIS Manual), Berhasil");
        Host.await("proof", () -> history.walletFlow.remoteProof != null);
    }

    @Test public void rejectedTopUpIsReplacedByANewProof() throws Exception {
        // The walletFlow extra "select" opens the flow directly on the amount choice. No amount is
        // tapped, so the 50 000 checked later is the amount the flow preselects.
        StoryboardAccountActivity flow = Robolectric.buildActivity(ComposeWalletActivity.class,
                new Intent(app, ComposeWalletActivity.class).putExtra("walletFlow", "select")).setup().get();
        Host.tap(flow, "Lanjutkan Pembayaran QRIS");
        Host.await("QRIS", () -> !flow.walletFlow.busy && flow.walletFlow.ready && flow.walletFlow.qris != null);
        Host.tap(flow, "Lihat QRIS lebih besar");
        Host.tap(flow, "Unduh");
        // Unduh must start a save request for a result titled SatSet-QRIS.png. Answering it with a
        // URI whose output stream is registered lets the test count the bytes written.
        ShadowActivity.IntentForResult save = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals("SatSet-QRIS.png", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://gallery.test/qris.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(flow).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("Gambar disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
        // The started-activity queue is cleared so that the next read returns the share chooser
        // and not an earlier intent.
        shadowOf(flow).clearNextStartedActivities();
        Host.tap(flow, "Bagikan QRIS");
        // The share goes through a chooser, so the text is read from the wrapped intent in
        // EXTRA_INTENT.
        Intent share = shadowOf(flow).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://pay.satset.example/qris", share.getStringExtra(Intent.EXTRA_TEXT));
        pickProof(flow);
        Host.tap(flow, "Kirim Konfirmasi Pembayaran");
        Host.tap(flow, "Kirim");
        Host.await("pending", () -> flow.walletFlow.screen.equals("pending"));
        String rejected = flow.walletFlow.selected.getString("id");
        // The rejection carries a reason, and the flow must expose it as rejectionReason on
        // selected.
        Host.stub("topup", new JSONObject().put("id", rejected).put("decision", "reject").put("reason", "Nominal tidak sesuai"));
        Host.idle(15_000);
        Host.await("rejection", () -> flow.walletFlow.screen.equals("rejected"));
        assertEquals("Nominal tidak sesuai", flow.walletFlow.selected.getString("rejectionReason"));
        shadowOf(flow).clearNextStartedActivities();
        Host.tap(flow, "Bantuan WhatsApp");
        // The help button must open wa.me with the supportPhone seeded in setUp.
        assertEquals("https://wa.me/6281234567890", shadowOf(flow).getNextStartedActivity().getDataString());
        // Re-uploading returns to the payment screen. The second send must create a new id that
        // names the rejected top-up under replaces and keeps its amount.
        Host.tap(flow, "Unggah Ulang Bukti Pembayaran");
        assertEquals("payment", flow.walletFlow.screen);
        pickProof(flow);
        Host.tap(flow, "Kirim Konfirmasi Pembayaran");
        Host.tap(flow, "Kirim");
        Host.await("pending again", () -> flow.walletFlow.screen.equals("pending") && !flow.walletFlow.selected.optString("id").equals(rejected));
        assertEquals(rejected, flow.walletFlow.selected.getString("replaces"));
        assertEquals(50_000, flow.walletFlow.selected.getLong("amount"));
        // Reading driverTopups130/<uid> directly must find exactly one entry, so the rejected
        // top-up is gone once its replacement is stored.
        JSONObject stored = Host.stub("data", new JSONObject().put("path", "driverTopups130/" + uid)).getJSONObject("value");
        assertEquals(1, stored.length());
    }

    @Test public void historyDateRangeMustEndAfterItStarts() throws Exception {
        StoryboardAccountActivity flow = Robolectric.buildActivity(ComposeWalletActivity.class,
                new Intent(app, ComposeWalletActivity.class).putExtra("walletFlow", "history")).setup().get();
        // The first pick is today, as the start, and the second is yesterday, as the end. An end
        // before the start must show the error and keep end at Long.MAX_VALUE.
        Host.tap(flow, "Pilih Rentang Tanggal");
        Calendar today = Calendar.getInstance();
        pickDate(today, 0);
        pickDate(today, -1);
        assertTrue(Host.shows(flow, "Tanggal akhir harus setelah tanggal mulai."));
        assertEquals(Long.MAX_VALUE, flow.walletFlow.end);
    }

    /**
     * Sets the newest dialog to day moved by offset days and presses its positive button.
     * Calendar.MONTH is zero-based, as updateDate expects. add rolls over month and year, so an
     * offset of -1 on the 1st gives the last day of the previous month. idle(10) lets the click be
     * handled, and the next dialog open, before the following call.
     */
    private static void pickDate(Calendar day, int offset) {
        Calendar date = (Calendar) day.clone();
        date.add(Calendar.DATE, offset);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(10);
    }
}
