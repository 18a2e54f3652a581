/*
 * Runs a wallet screen inside the host activity: choosing a top-up amount, a payment page with a
 * payment-code image and a proof photo the user picks, sending the top-up request, and a filtered
 * history list with a detail page. All state sits in fields that WalletFlowView reads when
 * rebuild() or invalidate() is called, and the screen string chooses which page it draws.
 * refresh() writes repository data into a shared-preferences cache, and cached() loads that cache
 * back into the fields. Images decode on background threads and are posted to the main handler,
 * where a stale revision or key drops them. The host must forward save, resume, pause, dispose and
 * result calls.
 */
package id.biz.satset.driver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import id.biz.satset.driver.backend.DriverIdentity;
import id.biz.satset.driver.backend.DriverSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletFlow {

    final StoryboardAccountActivity host;
    final WalletFlowView view;
    final ScrollView scroll;
    String owner = "";
    /**
     * Holds "select", "history", "detail", "payment" or whatever WalletFlowData.state returns for
     * an entry; back() maps each to the page it returns to.
     */
    String screen = "select";
    /**
     * Passed to WalletFlowData.matches in history() together with start and end.
     */
    String filter = "Semua";
    String error = "";
    boolean busy;
    /**
     * A 32-character hex id with the dashes removed; a new one is made whenever the amount or
     * payment attempt changes, and the saved bundle keeps it across activity recreation.
     */
    String requestId = UUID.randomUUID().toString().replace("-", "");
    long amount = 50000L;
    /**
     * The defaults 0 and Long.MAX_VALUE let every entry through the date filter until dates()
     * narrows the range.
     */
    long start = 0L;
    long end = Long.MAX_VALUE;
    JSONObject selected = new JSONObject();
    JSONObject config = new JSONObject();
    JSONArray entries = new JSONArray();
    /**
     * Data URI of the compressed JPEG proof; empty means no proof is chosen, and submit() refuses
     * to send in that case.
     */
    String proofData = "";
    /**
     * Source string of the image last requested for qris, so loadImages() does not reload the same
     * source.
     */
    String imageKey = "";
    /**
     * Id whose remote proof is loaded or loading; failures clear it so a later loadProof() can
     * retry.
     */
    String proofKey = "";
    /**
     * Cache file name of the picked proof; it is stored in the bundle for restore and deleted when
     * replaced or after a successful submit.
     */
    String localProof = "";
    /**
     * Each proof request takes a new value, and a callback whose value no longer matches is
     * ignored.
     */
    private int proofRevision;
    Bitmap qris, proof, remoteProof, avatar;
    String avatarKey = "";
    /**
     * ready is true only when the cached config is enabled and names an image; visible gates the
     * polling loop.
     */
    boolean ready, hideBalance, visible;
    /**
     * Same role as proofRevision, but for the payment-code image loaded by loadImages().
     */
    private int imageRevision;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 15 seconds while visible; pause() clears visible and removes
     * pending posts, which ends the chain.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                refresh();
                main.postDelayed(this, 15000L);
            }
        }
    };

    WalletFlow(StoryboardAccountActivity host, String route, Bundle saved) {
        this.host = host;
        try {
            // Snapshot of the session uid; validOwner() later compares against it, so a changed
            // session closes the screen.
            owner = DriverSession.get(host).uid();
        } catch (Exception error) {
            // Owner stays empty when no session is available.
        }
        // The route only picks the starting page; a saved bundle below overrides it.
        screen = "history".equals(route) ? "history" : "select";
        if (saved != null) {
            screen = saved.getString("wallet_screen", screen);
            amount = saved.getLong("wallet_amount", amount);
            requestId = saved.getString("wallet_request", requestId);
            try {
                selected = new JSONObject(saved.getString("wallet_selected", "{}"));
            } catch (Exception error) {
                selected = new JSONObject();
            }
        }
        // A cached proof is restored only for the same owner who saved it.
        if (saved != null && owner.equals(saved.getString("wallet_owner", ""))) {
            String name = saved.getString("wallet_local_proof", "");
            // Only names in the exact form result() writes are opened, so no other path from the
            // bundle reaches the cache directory lookup.
            if (name.matches("topup130_[a-f0-9]+_[a-f0-9]+\\.jpg")) {
                try {
                    byte[] bytes;
                    try (InputStream input = new FileInputStream(new File(host.getCacheDir(), name))) {
                        // The 180,000-byte cap equals the size limit the picked proof is
                        // compressed to in result().
                        bytes = read(input, 180_000);
                    }
                    proof = smallBitmap(bytes);
                    proofData = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
                    localProof = name;
                } catch (Exception error) {
                    // An unreadable cached proof is skipped.
                }
            }
        }
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(0xFFF8FAFF);
        view = new WalletFlowView(this);
        scroll.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // cached() runs after the view exists and before the first rebuild, so the first draw
        // already shows cached entries.
        host.setContentView(scroll);
        cached();
        view.rebuild();
    }

    /**
     * Keys must match those read in the constructor.
     */
    void save(Bundle output) {
        output.putString("wallet_owner", owner);
        output.putString("wallet_local_proof", localProof);
        output.putString("wallet_screen", screen);
        output.putLong("wallet_amount", amount);
        output.putString("wallet_request", requestId);
        output.putString("wallet_selected", selected.toString());
    }
    /**
     * False when owner is empty, when the session lookup throws, or when the signed-in uid
     * differs.
     */
    boolean validOwner() {
        try { return !owner.isEmpty() && owner.equals(DriverSession.get(host).uid()); }
        catch (Exception error) { return false; }
    }
    /**
     * Removing poll before posting it keeps at most one poll pending, even if resume() is called
     * twice.
     */
    void resume() { if (!validOwner()) { host.finish(); return; } visible = true; refresh();
        main.removeCallbacks(poll); main.postDelayed(poll, 15000L); }
    void pause() { visible = false; main.removeCallbacks(poll); }
    /**
     * Raising both revisions makes any image or proof callback still in flight discard its result.
     */
    void dispose() { pause(); imageRevision++; proofRevision++; }

    /**
     * When the cache belongs to another owner, everything is cleared; with an empty config,
     * loadImages() then picks the bundled image.
     */
    void cached() {
        if (!owner.equals(host.runtime.prefs("driver_wallet_v1").getString("owner", ""))) {
            entries = new JSONArray(); config = new JSONObject(); ready = false; loadImages(); return;
        }
        try {
            JSONObject cache = new JSONObject(host.runtime.prefs("driver_wallet_v1").getString("manual_topups", "{}"));
            entries = cache.optJSONArray("entries"); if (entries == null) entries = new JSONArray();
            config = cache.optJSONObject("qris"); if (config == null) config = new JSONObject();
            // Example: {"enabled":true,"image":""} gives ready false, because both conditions are
            // required.
            ready = config.optBoolean("enabled") && !config.optString("image").isEmpty();
        } catch (Exception error) {
            // An unreadable cache keeps the previous state.
        }
        loadImages(); loadAvatar();
    }

    void refresh() {
        // busy stops overlapping requests; submit() also checks it, so a refresh and a submit
        // never run together.
        if (!validOwner()) { host.finish(); return; } if (busy) return; busy = true;
        host.runtime.submit(repository -> repository.walletTopups(), (response, failure) -> {
            busy = false; if (host.isFinishing() || host.isDestroyed()) return;
            if (failure == null) {
                // The runtime is refreshed only when the new response text differs from the stored
                // one.
                error = ""; if (!response.toString().equals(host.runtime.prefs("driver_wallet_v1").getString("manual_topups", "")))
                    host.runtime.refresh();
                host.runtime.prefs("driver_wallet_v1").edit().putString("manual_topups", response.toString()).apply();
                // The selected entry is swapped for its fresh copy by id, so a status change
                // shows; list pages also jump to the state page for that entry.
                cached(); String id = selected.optString("id");
                for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i);
                    if (item != null && id.equals(item.optString("id"))) { selected = item; if (!screen.equals("detail")
                        && !screen.equals("payment")) screen = WalletFlowData.state(item); break; } }
            } else error = failure;
            view.rebuild();
        });
    }

    void show(String next) { screen = next; scroll.scrollTo(0, 0); view.rebuild(); }
    /**
     * Status pages returned by WalletFlowData.state fall to the last branch and return to history.
     */
    void back() { if (screen.equals("select") || screen.equals("history")) host.finish();
        else if (screen.equals("detail")) show("history"); else if (screen.equals("payment")) show("select"); else show("history"); }

    /**
     * A parse failure and an out-of-range value both show the same range message; success also
     * issues a new requestId.
     */
    void nominal() {
        EditText input = new EditText(host); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Minimal Rp10.000");
        new AlertDialog.Builder(host).setTitle("Nominal Lainnya").setView(input)
            .setPositiveButton("Pilih", (dialog, which) -> {
                try { long value = Long.parseLong(input.getText().toString());
                    if (!WalletFlowData.validAmount(value)) throw new Exception(); amount = value;
                    requestId = UUID.randomUUID().toString().replace("-", ""); view.rebuild();
                } catch (Exception invalid) { host.info("Nominal Isi Saldo", "Masukkan nominal Rp10.000–Rp10.000.000."); }
            }).setNegativeButton("Batal", null).show();
    }

    /**
     * Clears any earlier selection and proof, then refreshes so the payment page gets the latest
     * config.
     */
    void payment() { if (!WalletFlowData.validAmount(amount)) return; requestId = UUID.randomUUID().toString().replace("-", "");
        selected = new JSONObject(); proof = null; proofData = ""; show("payment"); refresh(); }
    /**
     * Request code 1301 is handled by the proof branch in result().
     */
    void upload() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/jpeg", "image/png"}); host.startActivityForResult(intent, 1301); }

    /**
     * Codes 1302 and 1303 are destinations chosen in download(); 1301 is a picked proof photo.
     */
    void result(int request, int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (request == 1302) { saveImage(data.getData(), false); return; }
        if (request == 1303) { saveImage(data.getData(), true); return; }
        if (request != 1301) return;
        Uri uri = data.getData();
        // Reading, decoding and compressing run off the main thread; results come back through
        // main.post.
        new Thread(() -> {
            try {
                String mime = host.getContentResolver().getType(uri);
                if (!"image/jpeg".equals(mime) && !"image/png".equals(mime)) throw new IOException("Gunakan foto JPG atau PNG.");
                byte[] raw;
                // read() caps the raw file at 5 MiB and throws when it is larger.
                try (InputStream input = host.getContentResolver().openInputStream(uri)) { raw = read(input, 5 * 1024 * 1024); }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Foto tidak dapat dibaca.");
                // Example: 4000x3000 gives 4000>1600, then 2000>1600, then 1000, so inSampleSize
                // becomes 4 and the decode is about 1000x750.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) options.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                if (decoded == null) throw new IOException("Foto tidak dapat dibaca.");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Tries quality 88, 78, 68, 58, 48 and 38, keeping the first result of at most
                // 180,000 bytes; if even 38 is too large, the next line throws.
                for (int quality = 88; quality >= 38; quality -= 10) { output.reset();
                    decoded.compress(Bitmap.CompressFormat.JPEG, quality, output); if (output.size() <= 180_000) break; }
                if (output.size() > 180_000) throw new IOException("Foto terlalu rumit. Gunakan foto bukti yang lebih kecil.");
                // toHexString gives lowercase hex even for a negative hash, so the name always
                // fits the restore pattern in the constructor.
                String name = "topup130_" + Integer.toHexString(owner.hashCode()) + "_"
                        + UUID.randomUUID().toString().replace("-", "") + ".jpg";
                try (OutputStream file = new FileOutputStream(new File(host.getCacheDir(), name))) {
                    file.write(output.toByteArray());
                }
                String encoded = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                // The result is dropped if the screen closed or the owner changed; the old cache
                // file is deleted only once the new one replaces it.
                main.post(() -> { if (host.isFinishing() || host.isDestroyed() || !validOwner()) return;
                    if (!localProof.isEmpty()) new File(host.getCacheDir(), localProof).delete();
                    localProof = name; proof = decoded; proofData = encoded; view.rebuild(); });
            } catch (Exception e) { main.post(() -> host.info("Bukti Pembayaran",
                e.getMessage() == null ? "Foto tidak dapat dibaca." : e.getMessage())); }
        }, "SatSet-Topup-Photo").start();
    }

    /**
     * Sending needs a ready config, a loaded payment-code image and a proof.
     */
    void submit() { if (busy) return; if (!ready || qris == null) { host.info("QRIS Pembayaran",
        "Gambar QRIS sudah tersedia. Layanan konfirmasi belum terhubung. Muat ulang setelah layanan diaktifkan oleh pengelola."); return; }
        if (proofData.isEmpty()) { host.info("Bukti Pembayaran", "Tambahkan foto bukti pembayaran terlebih dahulu."); return; }
        new AlertDialog.Builder(host).setTitle("Kirim Konfirmasi Pembayaran")
            .setMessage("Pastikan pembayaran " + StoryboardData.money(amount) + " dan bukti sudah benar.")
            .setNegativeButton("Periksa lagi", null).setPositiveButton("Kirim", (dialog, which) -> {
                // When the selected entry was rejected, its id is sent as replace so the new
                // submission supersedes it; otherwise replace is empty.
                if (busy) return; busy = true; view.rebuild(); String replace = selected.optString("status").equals("rejected")
                    ? selected.optString("id") : "";
                host.runtime.submit(repository -> repository.submitWalletTopup(requestId, amount,
                        proofData, config.optString("version"), replace), (response, failure) -> {
                    busy = false; if (failure != null) { host.info("Konfirmasi belum terkirim", failure); view.rebuild(); return; }
                    // A response without an entry leaves the outcome unknown, so the user is sent
                    // to history to check.
                    selected = response.optJSONObject("entry"); if (selected == null) {
                        selected = new JSONObject(); host.info("Konfirmasi belum pasti",
                            "Muat ulang riwayat untuk memeriksa pengajuan ini."); show("history"); return; }
                    // After success, the proof data and cache file are cleared, the page for the
                    // new entry's state opens, and a refresh syncs the list.
                    proofData = ""; if (!localProof.isEmpty()) new File(host.getCacheDir(), localProof).delete();
                    localProof = ""; show(WalletFlowData.state(selected)); refresh();
                });
            }).show(); }

    /**
     * Reuses the selected entry's amount with a fresh request id and an empty proof.
     */
    void retry() { amount = selected.optLong("amount"); requestId = UUID.randomUUID().toString().replace("-", "");
        proofData = ""; proof = null; show("payment"); }

    /**
     * Top-ups that are not approved open their state page; everything else opens detail with the
     * amount as stored.
     */
    void open(JSONObject item) { selected = item; amount = item.optLong("amount"); proofKey = ""; remoteProof = null;
        show(WalletFlowData.isTopup(item) && !item.optString("status").equals("approved") ? WalletFlowData.state(item) : "detail"); loadProof(); }
    /**
     * Always opens detail; the amount is made positive because history() stores outgoing amounts
     * as negative.
     */
    void details(JSONObject item) { selected = item; amount = Math.abs(item.optLong("amount")); proofKey = ""; remoteProof = null;
        show("detail"); loadProof(); }

    /**
     * Skips non-top-ups, entries without an id, and ids already loaded or loading.
     */
    void loadProof() {
        String id = selected.optString("id"); if (!WalletFlowData.isTopup(selected) || id.isEmpty() || id.equals(proofKey)) return;
        proofKey = id; int revision = ++proofRevision; host.runtime.submit(
            repository -> repository.walletTopupProof(id), (response, failure) -> {
                // Ignores the reply if a newer request started or the user selected another entry.
                if (revision != proofRevision || !id.equals(selected.optString("id"))) return;
                if (failure != null) { proofKey = ""; return; }
                // invalidate() only redraws; the page layout does not change when the proof
                // arrives.
                try { remoteProof = decode(response.optString("image")); view.invalidate(); }
                catch (Exception error) { proofKey = ""; }
            });
    }

    /**
     * Reads the cached profile; avatarKey stops repeat loads of the same source, and a result is
     * applied only if the source and owner still match.
     */
    void loadAvatar() {
        try {
            JSONObject profile = new JSONObject(host.runtime.prefs("driver_profile_v1").getString("raw", "{}"));
            String source = DriverIdentity.photo(profile);
            if (source.equals(avatarKey)) return; avatarKey = source; avatar = null;
            if (source.isEmpty()) return;
            new Thread(() -> { Bitmap bitmap = null; try { bitmap = decode(source); } catch (Exception error) {}
                Bitmap loaded = bitmap; main.post(() -> {
                    if (validOwner() && source.equals(avatarKey)) { avatar = loaded; view.invalidate(); } }); },
                "SatSet-Driver-Avatar").start();
        } catch (Exception error) {}
    }

    /**
     * Source order: the config image; otherwise "disabled" when the config's disabled flag is
     * true; otherwise the bundled asset key.
     */
    void loadImages() { String source = config.optString("image"); if (source.isEmpty()) source =
        config.optBoolean("disabled", false) ? "disabled" : "bundled:satset-20261126";
        // qris stays null until the new image arrives, so the view never shows the previous
        // source's image.
        if (source.equals(imageKey)) return; imageKey = source; qris = null; int revision = ++imageRevision;
        if (source.equals("disabled")) return; String target = source; new Thread(() -> {
            Bitmap bitmap = null;
            // A "bundled:" source loads the packaged asset; any other source goes through
            // decode().
            try { if (target.startsWith("bundled:")) try (InputStream input = host.getAssets()
                .open("wallet_storyboard/satset_qris_original.jpg")) { bitmap = BitmapFactory.decodeStream(input); }
                else bitmap = decode(target); } catch (Exception error) {}
            Bitmap loaded = bitmap;
            // Applied only if no newer load started and the activity is still alive; a failed load
            // leaves qris null.
            main.post(() -> { if (revision == imageRevision && !host.isFinishing() && !host.isDestroyed()) { qris = loaded; view.invalidate(); } });
        }, "SatSet-QRIS-Image").start(); }

    /**
     * A data URI is decoded from the Base64 after its first comma. A URL must be https with a host
     * and no user info; redirects are not followed, timeouts are 12 seconds, only status 200 is
     * accepted, and the body is capped at 3 MiB.
     */
    static Bitmap decode(String source) throws Exception {
        if (source.startsWith("data:image/")) { byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT); return smallBitmap(bytes); }
        URI uri = new URI(source); if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection(); connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000); connection.setInstanceFollowRedirects(false);
        try { if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream()) { return smallBitmap(read(input, 3 * 1024 * 1024)); }
        } finally { connection.disconnect(); }
    }

    /**
     * Two-pass decode: bounds first, then a power-of-two sample so the longest side is at most
     * 1600. Example: 3300 gives 1650>1600, so the sample is 4 and the side is 825. The second pass
     * can still return null.
     */
    static Bitmap smallBitmap(byte[] bytes) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException();
        int sample = 1; while (Math.max(options.outWidth, options.outHeight) / sample > 1_600) sample *= 2;
        options.inJustDecodeBounds = false; options.inSampleSize = sample; return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Throws on a null stream, and throws before buffering past max; a total of exactly max bytes
     * is accepted.
     */
    static byte[] read(InputStream input, int max) throws Exception {
        if (input == null) throw new IOException(); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int length;
        while ((length = input.read(buffer)) != -1) { if (output.size() + length > max) throw new IOException("Ukuran foto maksimal 5 MB."); output.write(buffer, 0, length); }
        return output.toByteArray();
    }

    /**
     * Shows either the remote proof or the payment-code image in a dialog; the neutral button
     * starts download().
     */
    void image(boolean paymentProof) { Bitmap bitmap = paymentProof ? remoteProof : qris; if (bitmap == null) { host.info(paymentProof ? "Bukti Pembayaran" : "QRIS Pembayaran", "Gambar belum tersedia. Muat ulang untuk mencoba lagi."); return; }
        ImageView preview = new ImageView(host); preview.setImageBitmap(bitmap); preview.setAdjustViewBounds(true);
        new AlertDialog.Builder(host).setView(preview).setPositiveButton("Tutup", null)
            .setNeutralButton("Unduh", (dialog, which) -> download(paymentProof)).show(); }
    /**
     * If the bitmap is gone, image() shows the not-available message instead; the PNG name and
     * request code depend on which image is meant.
     */
    void download(boolean paymentProof) { if ((paymentProof ? remoteProof : qris) == null) { image(paymentProof); return; }
        host.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png")
            .putExtra(Intent.EXTRA_TITLE, paymentProof ? "SatSet-Bukti-" + selected.optString("id") + ".png" : "SatSet-QRIS.png"),
            paymentProof ? 1303 : 1302); }
    /**
     * PNG is lossless, so the quality argument of 100 has no effect; a null stream or a failed
     * compress goes to the error dialog.
     */
    void saveImage(Uri uri, boolean paymentProof) { Bitmap bitmap = paymentProof ? remoteProof : qris; if (bitmap == null) return;
        try (OutputStream output = host.getContentResolver().openOutputStream(uri)) { if (output == null
            || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
            Toast.makeText(host, "Gambar disimpan", Toast.LENGTH_SHORT).show(); }
        catch (Exception error) { host.info("Simpan Gambar", "Gambar belum berhasil disimpan."); } }
    void share() { String url = config.optString("shareUrl"); if (!url.startsWith("https://")) { host.info("Bagikan QRIS", "Unduh gambar QRIS untuk membagikannya dari galeri."); return; }
        host.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url), "Bagikan QRIS SatSet")); }
    /**
     * The number comes from the config or its default; anything other than 9 to 15 digits does
     * nothing, and a missing app shows a dialog.
     */
    void support() { String phone = config.optString("supportPhone", "6280000000000"); if (!phone.matches("[0-9]{9,15}")) return;
        try { host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + phone))); }
        catch (Exception error) { host.info("WhatsApp", "WhatsApp belum tersedia di perangkat."); } }
    /**
     * Two pickers in a row: the start date is set to 00:00:00.000 and the end date to
     * 23:59:59.999, and the second picker opens on the first date. Picker months and Calendar
     * months are both zero-based.
     */
    void dates() { Calendar calendar = Calendar.getInstance(); new DatePickerDialog(host,
        (first, y1, m1, d1) -> { Calendar from = Calendar.getInstance(); from.set(y1, m1, d1, 0, 0, 0); from.set(Calendar.MILLISECOND, 0);
            new DatePickerDialog(host, (second, y2, m2, d2) -> { Calendar to = Calendar.getInstance();
                to.set(y2, m2, d2, 23, 59, 59); to.set(Calendar.MILLISECOND, 999);
                if (to.before(from)) { host.info("Rentang Tanggal", "Tanggal akhir harus setelah tanggal mulai."); return; }
                start = from.getTimeInMillis(); end = to.getTimeInMillis(); view.rebuild();
            }, y1, m1, d1).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show(); }
    /**
     * Combines server entries with older stored transactions, skipping older ids equal to
     * "topup130_" plus an entry id. Copies are edited so the stored JSON stays untouched; the list
     * is filtered, then sorted newest first. Example: a non-deposit amount 20000 becomes -20000.
     */
    List<JSONObject> history() { List<JSONObject> result = new ArrayList<>();
        if (!owner.equals(host.runtime.prefs("driver_wallet_v1").getString("owner", ""))) return result;
        Set<String> spent = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i);
            if (item != null) { result.add(item); spent.add("topup130_" + item.optString("id")); } }
        try { JSONArray legacy = new JSONArray(host.runtime.prefs("driver_wallet_v1").getString("transactions", "[]"));
            for (int i = 0; i < legacy.length(); i++) { JSONObject item = legacy.optJSONObject(i);
                if (item == null || spent.contains(item.optString("id"))) continue; JSONObject copy = new JSONObject(item.toString());
                long signed = copy.optLong("amount"); if (!"deposit".equals(copy.optString("type"))) signed = -Math.abs(signed);
                copy.put("amount", signed).put("status", "approved"); result.add(copy); } }
        catch (Exception error) { /* Preserve known entries. */ }
        result.removeIf(item -> !WalletFlowData.matches(item, filter, start, end));
        result.sort((first, second) -> Long.compare(WalletFlowData.time(second), WalletFlowData.time(first))); return result; }
    /**
     * Returns -1 when the cache belongs to another owner, the balance is not marked known, or the
     * stored value is not a number.
     */
    long balance() { SharedPreferences prefs = host.runtime.prefs("driver_wallet_v1");
        return !owner.equals(prefs.getString("owner", "")) ? -1L
            : prefs.getBoolean("balance_known", false) && prefs.getAll().get("balance") instanceof Number
            ? ((Number) prefs.getAll().get("balance")).longValue() : -1L; }
    /**
     * Hidden shows bullets; an unknown balance (-1) shows a dash.
     */
    String balanceLabel() { return hideBalance ? "••••••" : balance() < 0 ? "—" : StoryboardData.money(balance()); }
    void copy() { ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("ID Transaksi", selected.optString("id"))); Toast.makeText(host, "ID transaksi disalin", Toast.LENGTH_SHORT).show(); }
}
