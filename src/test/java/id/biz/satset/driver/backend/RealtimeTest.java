/*
 * Robolectric tests for the conditional writes that protect a driver's registration and the
 * refusal of going online before approval, checked against the database Host runs. signUp creates
 * a session, and applicationUrl builds the record's REST address from the bundled
 * google-services.json plus the session token. refusal reports the HTTP status of a failed write.
 * reported runs work through DriverRuntime and returns the error string its callback gives. The
 * tests compare what the repository reports with what the database ends up storing.
 */
package id.biz.satset.driver.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import id.biz.satset.driver.Host;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: DriverRealtime's rules against the Realtime Database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    private String signUp() throws Exception {
        // Signs up off the main thread with a fresh email and a fixed password, then returns the
        // new session's uid.
        return Host.off(() -> { DriverSession.get(app).signUpEmail(Host.email(), "rahasia1"); return DriverSession.get(app).uid(); });
    }

    /** The application's REST address as DriverRealtime builds it. */
    private String applicationUrl(String uid) throws Exception {
        // The database base URL is project_info.firebase_url from the bundled config; the path and
        // ?auth=<token> are appended to it.
        String config = new String(app.getAssets().open("config/google-services.json").readAllBytes(), StandardCharsets.UTF_8);
        String database = new JSONObject(config).getJSONObject("project_info").getString("firebase_url");
        return database + "/driverApplications/" + uid + ".json?auth=" + Host.off(() -> DriverSession.get(app).token(uid));
    }

    private int refusal(java.util.concurrent.Callable<?> write) throws Exception {
        // Returns the HTTP status carried by JsonHttp.Failure; a write that succeeds fails the
        // test instead.
        try { Host.off(write); } catch (JsonHttp.Failure failure) { return failure.status; }
        throw new AssertionError("write was not refused");
    }

    /** Runs the work as the app's screens do and returns the error the callback reports. */
    private String reported(DriverRuntime.Work work) {
        String[] error = new String[1];
        // A null failure is mapped to "", so any non-null value means the callback ran, and ""
        // means success.
        DriverRuntime.get(app).submit(work, (response, failure) -> error[0] = failure == null ? "" : failure);
        Host.await("callback", () -> error[0] != null);
        return error[0];
    }

    @Test public void firstApplicationIsCreatedOnlyWhereNothingStood() throws Exception {
        String uid = signUp();
        DriverRepository repository = new DriverRepository(app);
        // Before any submission, the onboarding status is "missing".
        assertEquals("missing", Host.off(repository::onboardingStatus).getString("state"));
        String email = Host.off(() -> DriverSession.get(app).accountProfile().getString("email"));
        // Host.application yields the two objects the repository takes for a registration.
        JSONObject[] application = Host.application(email, "Laki-laki");
        Host.off(() -> repository.submitRegistration("first-1", application[0], application[1]));
        assertEquals("pending", Host.off(repository::onboardingStatus).getString("state"));
        // A create (If-Match: null_etag) over the stored application is refused by the database.
        assertEquals(412, refusal(() -> JsonHttp.registrationRequest(applicationUrl(uid), "PUT", "{\"status\":\"PENDING\"}", true)));
        // A second submission finds a submitted record and is reported, leaving the first in place.
        assertEquals("Status pendaftaran Driver sudah berubah. Perbarui status sebelum mengirim.",
                reported(r -> r.submitRegistration("second-2", application[0], application[1])));
        // Called with null data, registration returns the stored record, which must still carry
        // the first submission's id.
        assertEquals("first-1", Host.off(() -> new DriverRealtime(app, DriverSession.get(app)).registration(uid, "driverApplications", null))
                .getString("submissionRequestId177"));
    }

    @Test public void writeOverAStaleVersionIsRefused() throws Exception {
        String uid = signUp();
        DriverRealtime realtime = new DriverRealtime(app, DriverSession.get(app));
        // Writes a PENDING placeholder that the submission will later merge into.
        Host.off(() -> realtime.registration(uid, "driverApplications", new JSONObject().put("status", "PENDING").put("uid", uid)));
        // The snapshot holds the record under "data" together with the "etag" of the version that
        // was read.
        JSONObject before = Host.off(() -> JsonHttp.registrationSnapshot(applicationUrl(uid)));
        // The submission merges into the placeholder over the version it read.
        String email = Host.off(() -> DriverSession.get(app).accountProfile().getString("email"));
        JSONObject[] application = Host.application(email, "Laki-laki");
        Host.off(() -> new DriverRepository(app).submitRegistration("merge-1", application[0], application[1]));
        // The old data plus a note is put back under the etag from before the submission; the
        // submission changed the record, so the etag no longer matches and the database answers
        // 412.
        JSONObject stale = before.getJSONObject("data").put("note", "stale");
        assertEquals(412, refusal(() -> JsonHttp.registrationConditionalPut(applicationUrl(uid), stale, before.getString("etag"))));
        JSONObject stored = Host.off(() -> realtime.registration(uid, "driverApplications", null));
        assertEquals("merge-1", stored.getString("submissionRequestId177"));
        // No "note" field means the refused write left nothing behind.
        assertFalse(stored.has("note"));
    }

    @Test public void goingOnlineWritesAndReadsBackOnline() throws Exception {
        String uid = signUp();
        // A driver still under review is refused by the database, and the screen hears of it.
        assertEquals("Sesi login perlu diperbarui.", reported(r -> r.setOnline(true)));
        // After the refusal, the online node reads back as JSON null, not false.
        assertEquals(JSONObject.NULL, Host.stub("data", new JSONObject().put("path", "drivers/" + uid + "/online")).get("value"));
        // Logs out before signing in as an approved driver, so the second attempt runs under a
        // different uid.
        Host.off(() -> { DriverSession.get(app).logout(); return null; });
        String approved = Host.approvedDriver(app, "Laki-laki");
        Object[] result = new Object[1];
        // result holds the response, or the error string when there is no response.
        DriverRuntime.get(app).online(true, (response, error) -> result[0] = response == null ? error : response);
        Host.await("online", () -> result[0] != null);
        // The message prints the result, so a failure shows what came back instead.
        assertTrue(String.valueOf(result[0]), result[0] instanceof JSONObject && ((JSONObject) result[0]).optBoolean("online"));
        assertEquals(true, Host.stub("data", new JSONObject().put("path", "drivers/" + approved + "/online")).get("value"));
    }
}
