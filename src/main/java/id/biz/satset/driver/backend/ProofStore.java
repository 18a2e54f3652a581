/*
 * Keeps pickup and delivery proof photos in the app's no-backup files directory until they are
 * uploaded. save shrinks the bitmap to a JPEG of at most 48 KiB and writes it through a temporary
 * file and rename. upload reads the same file back and sends it to DriverRepository as a base64
 * data URL. Both build the path from the current DriverSession uid, so a photo is found only under
 * the same uid that saved it.
 */
package id.biz.satset.driver.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/** Private local photo staging before upload. */
public final class ProofStore {
    private final Context context;
    public ProofStore(Context context) { this.context = context.getApplicationContext(); }

    private File file(String uid, String bookingId, String phase) throws Exception {
        // Ids are limited to letters, digits, underscores and hyphens so they cannot add path
        // separators, and phase must be pickup or delivery. The directory is created on every
        // lookup, including from upload.
        if (!uid.matches("[A-Za-z0-9_-]{1,128}") || !bookingId.matches("[A-Za-z0-9_-]{1,128}") || !phase.matches("pickup|delivery"))
            throw new IllegalArgumentException("Identitas foto tidak valid.");
        File directory = new File(context.getNoBackupFilesDir(), "proofs/" + uid + "/" + bookingId);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Foto belum dapat disimpan.");
        return new File(directory, phase + ".jpg");
    }

    public void save(String bookingId, String phase, Bitmap bitmap) throws Exception {
        String uid = DriverSession.get(context).uid();
        byte[] bytes = null;
        // Up to eight passes use longest edges of 1280, 960, 720, 540, 405, 303, 227 and 170. The
        // minimum of 160 is never reached.
        int edge = 1280;
        // Shrink and lower JPEG quality until the image fits in 48 KiB.
        for (int pass = 0; pass < 8 && bytes == null; pass++, edge = Math.max(160, edge * 3 / 4)) {
            // Scale is capped at 1, so small images are not enlarged. A 4000 by 3000 image at edge
            // 1280 becomes 1280 by 960.
            float scale = Math.min(1f, edge / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            try {
                // Tries qualities 88, 78, 68, 58, 48 and 38 before shrinking further.
                for (int quality = 88; quality >= 35; quality -= 10) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, buffer))
                        throw new IOException("Foto belum dapat diproses.");
                    if (buffer.size() <= 48 * 1024) { bytes = buffer.toByteArray(); break; }
                }
            } finally {
                // Recycles only a new scaled copy, since createScaledBitmap can return the source
                // itself and the caller's bitmap must stay usable.
                if (scaled != bitmap) scaled.recycle();
            }
        }
        // Fails when no pass produced 48 KiB or less, or when the result is under 100 bytes.
        if (bytes == null || bytes.length < 100) throw new IllegalArgumentException("Foto belum memenuhi batas ukuran server.");
        File destination = file(uid, bookingId, phase);
        // The bytes are written and synced to the temporary file first, so the final jpg is
        // replaced only by a complete file.
        File staging = new File(destination.getParentFile(), phase + ".tmp");
        try (FileOutputStream output = new FileOutputStream(staging)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (!staging.renameTo(destination)) throw new IOException("Foto belum tersimpan.");
    }

    public JSONObject upload(String bookingId, String phase) throws Exception {
        String uid = DriverSession.get(context).uid();
        File photo = file(uid, bookingId, phase);
        // Uses the same bounds as save. A missing file has length 0 and fails here.
        if (photo.length() < 100 || photo.length() > 48 * 1024) throw new IllegalArgumentException("Foto belum tersedia.");
        byte[] bytes = new byte[(int) photo.length()];
        try (FileInputStream input = new FileInputStream(photo)) {
            int offset = 0;
            // Loops because one read may return fewer bytes than asked for. A file that turns out
            // shorter than its length throws.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read == -1) break;
                offset += read;
            }
            if (offset != bytes.length) throw new IOException("Foto tidak lengkap.");
        }
        // NO_WRAP keeps the base64 on one line, as the data URL needs.
        String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        return new DriverRepository(context).uploadProof(bookingId, phase, dataUrl);
    }
}
