/*
 * Puts an image from an https URL or a data:image URL into an ImageView without blocking the UI
 * thread. The view's tag records the URL it currently wants. A 6 MiB cache sized by bitmap bytes
 * is checked first; otherwise one of two shared background threads fetches or decodes the bytes,
 * downsamples, caches, and posts the bitmap only if the activity is alive and the tag still names
 * that URL. Any exception or rejected response just leaves the view unchanged.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FoodImageLoader {
    private FoodImageLoader() {}

    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    static void load(Activity activity, ImageView view, String url) {
        Object pendingTag = view.getTag();
        view.setTag(url);
        // The old image is dropped only when switching to a different URL, so a reused view does
        // not keep showing the previous item's picture.
        if (pendingTag instanceof String && !pendingTag.equals(url)) view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        Bitmap hit = CACHE.get(url);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        IO.execute(() -> {
            Bitmap decoded = null;
            try {
                byte[] bytes;
                // Data URLs at or above this length fall through to the URL branch; otherwise the
                // payload after the first comma is Base64-decoded.
                if (url.startsWith("data:image/") && url.length() < 2_000_000) {
                    int comma = url.indexOf(',');
                    bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                } else {
                    URL target = new URL(url);
                    if (!"https".equals(target.getProtocol()) || target.getUserInfo() != null) return;
                    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                    // Redirects are not followed, so a 3xx answer fails the 200 check below and
                    // yields no image.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                        try (InputStream stream = connection.getInputStream();
                             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[8192];
                            int read, total = 0;
                            while ((read = stream.read(chunk)) != -1) {
                                total += read;
                                // Downloads past 3 MiB are abandoned without an image.
                                if (total > 3 * 1024 * 1024) return;
                                buffer.write(chunk, 0, read);
                            }
                            bytes = buffer.toByteArray();
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                int sample = 1;
                while (bounds.outWidth / sample > 640 || bounds.outHeight / sample > 640) sample *= 2;
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = sample;
                decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (decoded != null) CACHE.put(url, decoded);
            } catch (Exception ignored) {}
            if (decoded == null) return;
            Bitmap result = decoded;
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed() && url.equals(view.getTag())) {
                    view.setImageBitmap(result);
                }
            });
        });
    }
}
