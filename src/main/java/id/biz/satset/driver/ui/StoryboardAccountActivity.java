/*
 * Base activity for the account screens: each subclass supplies a screen index, and onCreate
 * builds a ScrollView holding a StoryboardAccountView for that index. While resumed it listens to
 * DriverRuntime, and each change rebuilds the active WalletFlow view or reloads the page. Resume,
 * pause, back, activity-result, save and destroy events go to the WalletFlow when one exists;
 * otherwise the page and the default handling apply. Helper methods open the order, notice,
 * linked-detail and wallet-flow screens.
 */
package id.biz.satset.driver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import id.biz.satset.driver.OrderDetailActivity;
import id.biz.satset.driver.backend.DriverRuntime;

import org.json.JSONObject;

public abstract class StoryboardAccountActivity extends Activity {
    DriverRuntime runtime;
    StoryboardAccountView page;
    ScrollView scroll;
    WalletFlow walletFlow;
    /**
     * Runs on each runtime change and does nothing before the page exists or once finishing; a
     * wallet flow takes priority over the plain page.
     */
    private final DriverRuntime.Listener listener = () -> {
        if (page == null || isFinishing()) return;
        if (walletFlow != null) walletFlow.view.rebuild();
        else page.reload();
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF002D71);
        // Screen 0, the notice detail, gets a darker navigation bar than the other screens.
        getWindow().setNavigationBarColor(screen() == 0 ? 0xFF161D28 : 0xFF001B3E);
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        runtime = DriverRuntime.get(this);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(0xFFF3F7FF);
        scroll.setVerticalScrollBarEnabled(false);
        page = new StoryboardAccountView(this, screen());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the page scrolls
        // vertically, and fillViewport stretches it when it is shorter than the screen.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        setContentView(scroll);
        page.reload();
        // A wallet flow starts only on the wallet screen and only when the intent carries the
        // extra that openWalletFlow sets; savedInstanceState lets it restore after the activity is
        // recreated.
        if (screen() == 2 && getIntent().hasExtra("walletFlow")) {
            walletFlow = new WalletFlow(this,
                    getIntent().getStringExtra("walletFlow"), savedInstanceState);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered before refresh so that changes reported by the refresh reach this screen;
        // onPause removes it so a paused screen is not redrawn.
        runtime.observe(listener);
        if (walletFlow != null) walletFlow.resume();
        else page.reload();
        runtime.refresh();
        if (screen() == 1) runtime.pollOrders();
    }

    @Override protected void onPause() {
        runtime.remove(listener);
        if (walletFlow != null) walletFlow.pause();
        super.onPause();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode,
                                              Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (walletFlow != null) {
            walletFlow.result(requestCode, resultCode, data);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (walletFlow != null) walletFlow.save(outState);
    }

    @Override protected void onDestroy() {
        if (walletFlow != null) walletFlow.dispose();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (walletFlow != null) walletFlow.back();
        else super.onBackPressed();
    }

    /**
     * Starts a new wallet screen instead of switching this one, so the flow runs in its own
     * activity instance.
     */
    void openWalletFlow(String flow) {
        startActivity(new Intent(this, ComposeWalletActivity.class).putExtra("walletFlow", flow));
    }

    void info(String title, String body) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton("Mengerti", null).show();
    }

    void openOrder(StoryboardData.Order order) {
        startActivity(new Intent(this, OrderDetailActivity.class)
                .putExtra("orderId", order.id).putExtra("service", order.service)
                .putExtra("customer", order.customer).putExtra("pickup", order.pickup)
                .putExtra("destination", order.destination).putExtra("payment", order.payment)
                .putExtra("fare", order.fare).putExtra("stage", order.status));
    }

    void openNotice(StoryboardData.Notice notice) {
        // Marks the notice read under its normalized id in the notification prefs before opening
        // it; the detail screen reads the snapshot string.
        runtime.prefs("driver_notifications_v1").edit().putBoolean("read_" + notice.id, true).apply();
        startActivity(new Intent(this, ComposeNotificationDetailActivity.class)
                .putExtra("notificationId", notice.id).putExtra("index", notice.index)
                .putExtra("snapshot", notice.snapshot.toString()));
    }

    void openLinked(String kind, JSONObject payload) {
        startActivity(DriverRuntime.detail(this, kind, payload));
    }

    /**
     * Page selector: the subclasses use 0 for notice detail, 1 for order history, 2 for wallet and
     * 3 for notifications.
     */
    protected abstract int screen();
}
