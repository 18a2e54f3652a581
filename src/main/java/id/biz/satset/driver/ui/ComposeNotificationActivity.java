/*
 * Keeps the notification screen (screen 3) in sync while it is visible. onResume starts a
 * main-thread loop that asks HomeBanner to refresh the center and, if the screen is still visible
 * when that callback runs, reload it. The loop then reposts itself every 30 seconds, and onPause
 * and onDestroy cancel it.
 */
package id.biz.satset.driver.ui;

import android.os.Handler;
import android.os.Looper;

import id.biz.satset.common.HomeBanner;

public final class ComposeNotificationActivity extends StoryboardAccountActivity {
    private final Handler handler = new Handler(Looper.getMainLooper()
    );
    private boolean visible;
    private final Runnable sync = new Runnable() {
        public void run() {
            if (!visible) return;
            HomeBanner.refreshCenter(ComposeNotificationActivity.this,
                    () -> {
                        if (visible) HomeBanner.reloadCenter(ComposeNotificationActivity.this);
                    }
            );
            handler.postDelayed(this, 30000);
        }
    };

    @Override protected int screen() { return 3; }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Removing any pending run first keeps a repeated resume from starting a second loop.
        handler.removeCallbacks(sync);
        handler.post(sync);
    }

    @Override protected void onPause() { visible = false; handler.removeCallbacks(sync); super.onPause(); }
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
