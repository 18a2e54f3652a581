/*
 * Shows one saved notification chosen by the "index" extra. It parses the JSON array in private
 * preferences, marks that entry read under the key built by NotificationActivity.entryId, then
 * builds a plain vertical layout with a back header, the title and the body.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationDetailActivity extends Activity {
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    SharedPreferences sp = getSharedPreferences("driver_notifications_v1", MODE_PRIVATE);
    // A missing extra gives -1, for which optJSONObject returns null, so the screen closes.
    int index = getIntent().getIntExtra("index", -1);
    JSONObject item = null;
    // A parse failure leaves item null, which closes the screen on the next line.
    try { item = new JSONArray(sp.getString("entries", "[]")).optJSONObject(index); } catch (Exception ignored) {}
    if (item == null) { finish(); return; }
    String key = NotificationActivity.entryId(item, index);
    // The read flag is stored as "read_" plus the entry key and is written asynchronously before
    // any view is built, so opening the detail is enough to mark it read.
    sp.edit().putBoolean("read_" + key, true).apply();
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    float d = getResources().getDisplayMetrics().density; root.setPadding((int) (20*d), (int) (24*d), (int) (20*d), (int) (20*d)); root.setBackgroundColor(0xFFF7F9FC);
    TextView back = text("‹    Detail Notifikasi", 22, 0xFF142B49); root.addView(back);
    // Tapping the header text acts as the back button.
    back.setOnClickListener(v -> finish());
    TextView title = text(item.optString("title"), 21, 0xFF142B49); title.setPadding(0, (int) (40*d), 0, (int) (16*d)); root.addView(title);
    root.addView(text(item.optString("body"), 16, 0xFF444444)); setContentView(root);
  }
  private TextView text(String v, int s, int c) { TextView t=new TextView(this); t.setText(v); t.setTextSize(s); t.setTextColor(c); t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); return t; }
}
