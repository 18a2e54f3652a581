/*
 * Shows a full-screen splash image with the system bars hidden. After 1.6 seconds it checks on a
 * background thread whether the stored driver session has a uid, then on the UI thread shows
 * either the login view or the registration view. A successful login goes on to registration.
 * Registration can enter the home activity, which finishes this one, or go back to login. Only one
 * of the two views is kept, and the one replaced is released. The registration view's state is
 * saved across recreation and handed once to the next registration view.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import id.biz.satset.driver.backend.DriverSession;

public final class SplashActivity extends Activity {
    private static final long SPLASH_DURATION_MS = 1_600L;
    /**
     * This Handler is bound to the main looper, so openHome runs on the UI thread and can be
     * cancelled in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DriverLoginView login; private DriverRegistrationView registration;
    private Bundle registrationState;
    private final Runnable openHome = () -> {
        // The activity is checked before the thread starts and again when the result returns,
        // because the session lookup can finish after the activity has gone.
        if (isFinishing() || isDestroyed()) return;
        new Thread(() -> {
            boolean registered;
            // An empty uid or any exception counts as signed out and leads to the login view.
            try { registered = !DriverSession.get(this).uid().isEmpty(); }
            catch (Exception ignored) { registered = false; }
            final boolean registeredResult = registered;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (registeredResult) checkRegistration(); else showLogin();
            });
        }, "driver-session-restore").start();
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores registration state saved before recreation. checkRegistration uses it once and
        // then clears it.
        registrationState = state == null ? null : state.getBundle("registration");
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.satset_driver_splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setBackgroundColor(Color.rgb(229, 244, 255));
        // The splash image is decorative, so it gets no spoken description.
        splash.setContentDescription(null);
        setContentView(splash);
        showImmersive();
        handler.postDelayed(openHome, SPLASH_DURATION_MS);
    }

    private void enterHome() {
        startActivity(new Intent(this, HybridHomeActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Switches from immersive mode to visible dark system bars and releases any registration view
     * first. The light-bar appearance flags are cleared, so bar icons draw light on the dark
     * colours. Below API 30 all system UI flags are reset instead.
     */
    private void showLogin() {
        if (registration != null) { registration.release(); registration = null; }
        login = new DriverLoginView(this, this::checkRegistration);
        setContentView(login);
        Window window = getWindow();
        window.setStatusBarColor(Color.rgb(4, 45, 112));
        window.setNavigationBarColor(Color.rgb(3, 40, 100));
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true);
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.show(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsAppearance(0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    private void checkRegistration() {
        // Any current login or registration view is released before a new one is built. This also
        // applies when registration is shown again.
        if (login != null) { login.release(); login = null; }
        if (registration != null) registration.release();
        registration = new DriverRegistrationView(this, this::enterHome, this::showLogin, registrationState);
        // The restored state is cleared so only the first registration view after recreation
        // receives it.
        registrationState = null;
        setContentView(registration);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setStatusBarColor(Color.rgb(20, 43, 73));
        window.setNavigationBarColor(Color.rgb(20, 43, 73));
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true);
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.show(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsAppearance(0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the registration view's state is kept. The login view is rebuilt from scratch after
        // recreation.
        if (registration != null) outState.putBundle("registration", registration.save());
    }

    /**
     * The registration view gets the first chance at back. Only when back() returns false does the
     * activity handle it.
     */
    @Override public void onBackPressed() { if (registration == null || !registration.back()) super.onBackPressed(); }

    /**
     * Hides both system bars and lets content draw behind them. On API 30+ a swipe shows the bars
     * briefly. Older versions use the fullscreen flag and sticky immersive system UI flags.
     */
    private void showImmersive() {
        Window window = getWindow();
        window.setStatusBarColor(0x00000000);
        window.setNavigationBarColor(0x00000000);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setFlags(flags, flags);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Results are forwarded to whichever of the two views exists, since either may be null.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (login != null) login.handleActivityResult(requestCode, resultCode, data);
        if (registration != null) registration.handleActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onDestroy() {
        // Removing the callback stops openHome from firing after destroy. A lookup thread already
        // started is handled by the isDestroyed checks in openHome.
        handler.removeCallbacks(openHome);
        if (registration != null) registration.release();
        if (login != null) login.release();
        super.onDestroy();
    }
}
