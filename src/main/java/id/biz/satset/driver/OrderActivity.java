/*
 * Builds the order list screen in code and asks DriverRuntime to run DriverRepository::orders. It
 * then fills the list from the result callback. The status line moves from loading to an error,
 * empty or heading text, and an error message goes into the secondary label. Each row shows the
 * service and order id, and tapping it starts the activity returned by DriverRuntime.detail.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverRuntime;

import java.util.Iterator;

import org.json.JSONObject;

/** Lists the driver's orders; tapping a row opens its detail. */
public final class OrderActivity extends Activity {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    float d = getResources().getDisplayMetrics().density;
    root.setPadding((int) (20*d), (int) (24*d), (int) (20*d), (int) (20*d));
    root.setBackgroundColor(Color.rgb(247, 249, 252));

    TextView title = label("‹     Pesanan SatSet", 24, Color.rgb(20, 43, 73));
    title.setGravity(Gravity.LEFT);
    root.addView(title);
    title.setOnClickListener(v -> finish());

    TextView status = label("Memuat pesanan…", 20, Color.rgb(20, 43, 73));
    status.setPadding(0, (int) (32*d), 0, (int) (12*d));
    root.addView(status);

    TextView empty = label("", 15, Color.DKGRAY);
    root.addView(empty);

    ScrollView scroll = new ScrollView(this);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    // The callback gets either the orders object keyed by order id or an error string, and only
    // touches views already created in this method.
    DriverRuntime.get(this).submit(DriverRepository::orders, (orders, error) -> {
      // The load can finish after the screen has closed, so views of a finishing or destroyed
      // activity are left alone.
      if (isFinishing() || isDestroyed()) return;
      if (error != null) {
        status.setText("Pesanan belum dapat dimuat");
        empty.setText(error);
        return;
      }
      status.setText(orders.length() == 0 ? "Belum ada pesanan" : "Pesanan SatSet");
      Iterator<String> keys = orders.keys();
      while (keys.hasNext()) {
        String id = keys.next();
        JSONObject order = orders.optJSONObject(id);
        // Values under a key that are not JSON objects are skipped and get no row.
        if (order == null) continue;
        TextView row = label("SatSet " + DriverRuntime.service(order) + " • " + id + "    ›", 18, Color.rgb(20, 43, 73));
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.setPadding((int) (16*d), 0, 0, 0);
        row.setBackgroundColor(Color.WHITE);
        // -1 is MATCH_PARENT; each row is 58dp tall with a 10dp gap above it.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, (int) (58*d)); rowParams.topMargin = (int) (10*d);
        list.addView(row, rowParams);
        // The id and order are captured per loop pass, so each row opens its own order.
        row.setOnClickListener(v -> startActivity(DriverRuntime.detail(this, id, order)));
      }
    });
    scroll.addView(list);
    // Zero height with weight 1 makes the scroll area fill whatever space is left below the
    // labels.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
  }
  private TextView label(String text,int sp,int color){TextView t=new TextView(this);t.setText(text);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER);return t;}
}
