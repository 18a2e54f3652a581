/*
 * Calls DriverRepository methods against Host's test server for an approved driver and checks both
 * the replies and the values stored at database paths. Each call goes through Host.off; stored
 * reads a path back through the 'data' call, and refused returns the message of the exception a
 * rejected call throws. The tests cover smart and Muslimah settings, fleet and map layers, app
 * update, profile changes, emergency contacts, push-token registration, the pickup PIN and order
 * reports.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.OrderCommands;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: the DriverRepository calls no screen uses yet, and push registration, answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    private <T> T call(Callable<T> work) throws Exception { return Host.off(work); }

    private DriverRepository repository() throws Exception { return new DriverRepository(app); }

    /**
     * Returns the raw value at the path, which may be a boolean, number or object, so callers cast
     * it.
     */
    private static Object stored(String path) throws Exception {
        return Host.stub("data", new JSONObject().put("path", path)).get("value");
    }

    /**
     * Returns the message of whatever exception the work throws; if the work completes, the
     * AssertionError after the try fails the test instead of being swallowed.
     */
    private String refused(Callable<?> work) {
        try { call(work); } catch (Exception e) { return e.getMessage(); }
        throw new AssertionError("not refused");
    }

    @Test public void smartMuslimahNationalLayersStatusAndAppUpdate() throws Exception {
        // An approved female driver, which makes the Muslimah setting eligible.
        String uid = Host.approvedDriver(app, "Perempuan");
        DriverRepository repository = repository();
        JSONObject smart = call(repository::smartStatus);
        assertEquals(uid, smart.getString("uid"));
        assertFalse(smart.getBoolean("enabled"));
        JSONObject muslimah = call(repository::muslimahPreferences);
        assertTrue(muslimah.getBoolean("eligible"));
        assertFalse(muslimah.getBoolean("enabled"));
        // Enabling the setting is reflected both in the reply and under the driver's
        // servicePreferences.
        assertTrue(call(() -> repository.setMuslimahEnabled(true)).getBoolean("enabled"));
        assertEquals(true, stored("drivers/" + uid + "/servicePreferences/muslimah"));
        assertTrue(call(repository::nationalFleet).has("onlineDrivers"));
        // A location report is sent first; mapLayers then reports the driver as ready.
        call(() -> repository.location(-7.9666, 112.6326, 8f, 90f, 4f, System.currentTimeMillis()));
        JSONObject layers = call(repository::mapLayers);
        assertEquals("ready", layers.getString("driverState"));
        assertEquals("APPROVED", call(repository::registrationStatus).getString("registrationStatus"));
        // Nothing published yet is a state the call reports, not an empty answer (a stand-in that ran this before holds one).
        Host.stub("data", new JSONObject().put("path", "appVersions/driver").put("method", "PUT"));
        // The PUT with no body leaves appVersions/driver empty, so appUpdate throws the
        // not-yet-available message rather than returning an empty record.
        assertEquals("Data belum tersedia di server.", refused(repository::appUpdate));
        Host.stub("data", new JSONObject().put("path", "appVersions/driver").put("method", "PUT")
                .put("body", new JSONObject().put("latestVersion", "1.3.3").put("minimumVersion", "1.3.0")));
        // After a PUT with a body, appUpdate returns that record.
        assertEquals("1.3.3", call(repository::appUpdate).getString("latestVersion"));
    }

    @Test public void profileChangeEmergencyContactsAndPushToken() throws Exception {
        // An approved male driver, so enabling Muslimah is refused.
        String uid = Host.approvedDriver(app, "Laki-laki");
        DriverRepository repository = repository();
        assertEquals("SatSet Muslimah khusus Driver perempuan.", refused(() -> repository.setMuslimahEnabled(true)));
        JSONObject fields = new JSONObject().put("plate", "N 4321 AB");
        JSONObject change = call(() -> repository.requestProfileChange("vehicle", "change-1", fields, "data:image/jpeg;base64,/9j/x"));
        assertEquals("pending", change.getJSONObject("request").getString("status"));
        assertEquals("N 4321 AB", call(repository::profileChanges).getJSONArray("requests").getJSONObject(0).getJSONObject("fields").getString("plate"));
        // Only known request kinds such as vehicle are accepted, so motor is rejected.
        assertEquals("Jenis pengajuan tidak valid.", refused(() -> repository.requestProfileChange("motor", "change-2", fields, null)));
        JSONObject contacts = new JSONObject().put("c1", new JSONObject().put("name", "Ibu").put("phone", "081200000001"));
        // With the same contacts and mutation id, revision 0 is refused and revision 1 accepted.
        assertEquals("Revisi kontak tidak valid.", refused(() -> repository.saveEmergencyContacts(contacts, 0, "mutation0001")));
        call(() -> repository.saveEmergencyContacts(contacts, 1, "mutation0001"));
        assertEquals("Ibu", call(repository::emergencyContacts).getJSONObject("contacts").getJSONObject("c1").getString("name"));

        // Hands a push token to the runtime; registration finishes asynchronously and shows up as
        // the registered flag in the driver_push_v1 preferences.
        DriverRuntime.get(app).token("push-token-1");
        Host.await("push registered", () -> DriverRuntime.get(app).prefs("driver_push_v1").getBoolean("registered", false));
        JSONObject tokens = (JSONObject) stored("driverPushTokens/" + uid);
        // Tokens are stored under a key the test does not know, so it takes the first one.
        JSONObject record = tokens.getJSONObject(tokens.keys().next());
        assertEquals("push-token-1", record.getString("token"));
        assertTrue(record.getBoolean("enabled"));
        assertTrue(record.get("updatedAt") instanceof Number);
    }

    @Test public void pickupPinAndOrderReport() throws Exception {
        String uid = Host.approvedDriver(app, "Laki-laki");
        // The order is offered to this driver with a known pickup PIN, so both a wrong and the
        // right PIN can be tried.
        String orderId = Host.stub("order", new JSONObject().put("offerTo", uid).put("service", "express").put("customerName", "Budi")
                .put("pickupAddress", "Jl. Ijen 1").put("pickupLat", -7.9666).put("pickupLng", 112.6326).put("destinationAddress", "Jl. Kawi 2")
                .put("destinationLat", -7.9750).put("destinationLng", 112.6250).put("fare", 15000).put("paymentMethod", "cash")
                .put("pickupPin", "4821")).getString("orderId");
        DriverRepository repository = repository();
        // The order is accepted before its PIN is checked.
        call(() -> repository.command(orderId, OrderCommands.Action.ACCEPT, null));
        assertEquals("PIN tidak sesuai.", refused(() -> repository.verifyPickupPin(orderId, "1111")));
        assertTrue(call(() -> repository.verifyPickupPin(orderId, "4821")).getBoolean("verified"));
        assertTrue(stored("orders/" + orderId + "/pickupPinVerifiedAt") instanceof Number);
        // A description of only spaces counts as empty and is refused; the accepted one is stored
        // trimmed.
        assertEquals("Lengkapi kategori dan uraian laporan.", refused(() -> repository.reportOrder(orderId, "driver-1", "Pelanggan", "   ")));
        call(() -> repository.reportOrder(orderId, "driver-1", "Pelanggan", " Pelanggan tidak di lokasi "));
        assertEquals("Pelanggan tidak di lokasi", ((JSONObject) stored("orders/" + orderId + "/issues/driver-1")).getString("description"));
    }
}
