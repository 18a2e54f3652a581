/*
 * Drives the app's login screens under Robolectric, starting from the launcher intent. Each test
 * resets the host, sometimes first prepares an account through DriverSession off the main thread,
 * launches SplashActivity, waits for the login view, then taps and types by visible text as a
 * person would. A flow counts as successful once the root content view becomes a
 * DriverRegistrationView, meaning the app has moved on to checking registration.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import id.biz.satset.driver.backend.DriverSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1-5: launch, e-mail login, sign-up, password reset and Google sign-in, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    private android.app.Application app;

    /**
     * Host.setUp clears and rebinds the session and runtime singletons to this test's Application,
     * so no sign-in carries over from an earlier test.
     */
    @Before public void setUp() throws Exception { app = Host.setUp(); }

    /** Starts SplashActivity as the launcher intent does and runs past the splash. */
    static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Advances the main looper's clock by 1,700 ms, so every message SplashActivity posted
        // with a delay up to that time runs before the activity is returned.
        Host.idle(1_700);
        return controller.get();
    }

    /**
     * The first child of the content frame is whatever screen view the activity installed; the
     * tests tell screens apart by its class.
     */
    private static View content(Activity activity) { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    private static boolean registration(Activity activity) { return content(activity) instanceof DriverRegistrationView; }

    @Test public void launcherShowsLoginWithoutSession() throws Exception {
        Activity activity = launch();
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        assertTrue(Host.shows(activity, "Masuk ke Akun Driver"));
        // Saved with native graphics, so the PNG holds real pixels that can be read back below.
        java.io.File shot = Host.screenshot(activity.getWindow().getDecorView(), "launch");
        // The Google logo (a red placeholder) shows in its slot over the button's white: 74.5 x 43 of 633 design units in.
        View button = Host.find(activity.getWindow().getDecorView(), "Lanjutkan dengan Google");
        // Design units scale with the button's width, for example a 633-pixel-wide button gives
        // unit 1, so the sampled pixel is 75 right and 43 down from its corner (Math.round(74.5)
        // is 75).
        int[] at = new int[2]; button.getLocationInWindow(at); float unit = button.getWidth() / 633f;
        int pixel = android.graphics.BitmapFactory.decodeFile(shot.getPath()).getPixel(at[0] + Math.round(74.5f * unit), at[1] + Math.round(43 * unit));
        // White has green 255, so requiring red above 200 and green below 150 tells the red logo
        // from the button's background; the hex colour becomes the failure message.
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.red(pixel) > 200 && android.graphics.Color.green(pixel) < 150);
    }

    @Test public void launcherWithSessionChecksRegistration() throws Exception {
        // The sign-up leaves the session signed in, so the splash finds a session and goes
        // straight to the registration check.
        Host.off(() -> { DriverSession.get(app).signUpEmail(Host.email(), "rahasia1"); return null; });
        Activity activity = launch();
        Host.await("registration check", () -> registration(activity));
    }

    @Test public void emailLoginExplainsMistakesThenSignsIn() throws Exception {
        String email = Host.email();
        // Logging out after signing up leaves an account that exists with no session, so the
        // launch shows the login screen.
        Host.off(() -> { DriverSession.get(app).signUpEmail(email, "rahasia1"); DriverSession.get(app).logout(); return null; });
        Activity activity = launch();
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        Host.tap(activity, "Login dengan Email");
        Host.type(activity, "Email", email);
        Host.tap(activity, "Masuk");
        // Asserted right after the tap with no await, so the empty-password message must appear
        // without waiting on any server answer.
        assertTrue(Host.shows(activity, "Masukkan kata sandi."));
        Host.type(activity, "Kata sandi", "salah123");
        Host.tap(activity, "Masuk");
        Host.await("wrong password explained", () -> Host.shows(activity, "Email atau kata sandi tidak sesuai."));
        // A rejected password must leave no session behind, so uid() is empty.
        assertTrue(Host.off(() -> DriverSession.get(app).uid()).isEmpty());
        Host.type(activity, "Kata sandi", "rahasia1");
        Host.tap(activity, "Masuk");
        Host.await("registration check", () -> registration(activity));
    }

    @Test public void signUpNeedsSixCharactersAndFallsBackToLoginForAnExistingEmail() throws Exception {
        String email = Host.email();
        Host.off(() -> { DriverSession.get(app).signUpEmail(email, "rahasia1"); DriverSession.get(app).logout(); return null; });
        Activity activity = launch();
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        Host.tap(activity, "Daftar Sekarang");
        Host.type(activity, "Email", email);
        Host.type(activity, "Kata sandi", "12345");
        Host.tap(activity, "Daftar");
        // Five characters are refused at once, again before any server answer.
        assertTrue(Host.shows(activity, "Kata sandi minimal 6 karakter."));
        Host.type(activity, "Kata sandi", "rahasia1");
        Host.tap(activity, "Daftar");
        // The e-mail already has an account, so reaching the registration check shows the sign-up
        // fell back to logging in with the same password.
        Host.await("registration check", () -> registration(activity));
        assertEquals(DriverSession.get(app).uid(), Host.off(() -> DriverSession.get(app).accountProfile()).optString("localId"));
    }

    @Test public void newDriverSignsUp() throws Exception {
        Activity activity = launch();
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        Host.tap(activity, "Daftar Sekarang");
        Host.type(activity, "Email", Host.email());
        Host.type(activity, "Kata sandi", "rahasia1");
        Host.tap(activity, "Daftar");
        Host.await("registration check", () -> registration(activity));
    }

    @Test public void passwordResetIsSent() throws Exception {
        String email = Host.email();
        Host.off(() -> { DriverSession.get(app).signUpEmail(email, "rahasia1"); DriverSession.get(app).logout(); return null; });
        Activity activity = launch();
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        Host.tap(activity, "Login dengan Email");
        Host.tap(activity, "Lupa kata sandi");
        assertTrue(Host.shows(activity, "Isi email untuk mengatur ulang kata sandi."));
        Host.type(activity, "Email", email);
        Host.tap(activity, "Lupa kata sandi");
        Host.await("reset confirmation", () -> Host.shows(activity, "Permintaan reset telah diproses."));
    }

    @Test public void googleSignInThroughTheChooser() throws Exception {
        Activity activity = launch();
        Host.await("login", () -> content(activity) instanceof DriverLoginView);
        Host.tap(activity, "Lanjutkan dengan Google");
        // Lets the sign-in request reach the shadow activity before it is read.
        Host.idle(100);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Handing the chooser intent back with RESULT_OK under the request's code plays a user
        // picking an account.
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, chooser);
        Host.await("registration check", () -> registration(activity));
        assertEquals("driver.google@gmail.example", Host.off(() -> DriverSession.get(app).accountProfile()).optString("email"));
    }
}
