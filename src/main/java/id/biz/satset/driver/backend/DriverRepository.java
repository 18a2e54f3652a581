/*
 * Connects the driver app to one backend host. Each public method builds a JSON request, sends it
 * through call, chatRead or foodMapRequest, and checks the reply before returning it. Every
 * request is tied to the signed-in driver: the session's uid, revision and token are read before
 * sending, and the reply is dropped if the session no longer matches afterwards. Most reads and
 * writes go through database, which sends a path, method and body to one endpoint and unwraps a
 * string body. Presence, push and registration writes go through the realtime helper instead, and
 * many writes are read back and compared.
 */
package id.biz.satset.driver.backend;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverRepository {
  private static final String BASE = "https://driver-backend.example";
  /**
   * The session is shared with the realtime helper built in the constructor, so both see the same
   * signed-in driver.
   */
  private final DriverSession session; private final DriverRealtime realtime;
  public DriverRepository(Context context) throws Exception { this.session = DriverSession.get(context); this.realtime = new DriverRealtime(context, session); }
  // Responses are discarded when the session changed while the request was in flight.
  private JSONObject call(String path, String method, JSONObject body) throws Exception {
    // The uid and revision are captured before the request and the token is taken for that same
    // uid, so the post-request check compares against the state the request was actually sent
    // under.
    String uid = session.uid(); long revision = session.revision(); String token = session.token(uid);
    JSONObject response = JsonHttp.request(BASE + path, method, body == null ? null : body.toString(), "application/json", token);
    // Throwing here rather than returning stops a reply meant for a previous driver from reaching
    // the caller after a logout or account switch mid-request.
    if (!session.matches(uid, revision)) throw new IllegalStateException("Sesi berubah; respons diabaikan.");
    return response;
  }
  public JSONObject smartStatus() throws Exception {
    // The uid is read before the call so the payload check is made against the driver who issued
    // the request.
    String uid = session.uid();
    return SmartPayload.status(call("/v1/driver/smart-order", "GET", null), uid);
  }
  public JSONObject acceptanceMode() throws Exception {
    return SmartPayload.acceptance(call("/v1/driver/acceptance-mode", "GET", null));
  }

  public JSONObject setAcceptanceMode(boolean automatic) throws Exception {
    return SmartPayload.acceptance(call("/v1/driver/acceptance-mode", "PUT",
        new JSONObject().put("mode", automatic ? "automatic" : "manual")));
  }
  public JSONObject muslimahPreferences() throws Exception { return muslimah(null); }
  public JSONObject setMuslimahEnabled(boolean enabled) throws Exception {
    return muslimah(new JSONObject().put("enabled", enabled));
  }
  /**
   * Shared by the read and the toggle. A null body selects GET, and a non-null body selects PUT
   * with that body.
   */
  private JSONObject muslimah(JSONObject body) throws Exception {
    // The uid is captured up front, and the response must echo this same uid.
    String uid = session.uid();
    JSONObject response = call("/v1/driver/muslimah/preferences", body == null ? "GET"
        : "PUT", body);
    // The reply must carry the expected contract number and confirmed set to exactly Boolean.TRUE.
    // The enabled, eligible and available fields must each be real JSON booleans, so a string
    // "true" or a missing field is rejected.
    if (response.optInt("contract") != 659 || !Boolean.TRUE.equals(response.opt("confirmed"))
        || !uid.equals(response.optString("uid"))
        || !(response.opt("enabled") instanceof Boolean)
        || !(response.opt("eligible") instanceof Boolean)
        || !(response.opt("available") instanceof Boolean))
      throw new IllegalArgumentException("Respons layanan Muslimah tidak valid.");
    return response;
  }
  public JSONObject walletTopups() throws Exception {
    JSONObject response = call("/v1/driver/topups", "GET", null);
    // Three gates before any entry is inspected: the contract number, the owner uid, and an
    // entries value that is a JSON array.
    if (response.optInt("contract") != 130
        || !session.uid().equals(response.optString("uid"))
        || response.optJSONArray("entries") == null) {
      throw new IllegalStateException("Data isi saldo belum terkonfirmasi.");
    }
    // Every entry is then checked one by one, and a single bad entry rejects the whole list.
    validateTopups(response.getJSONArray("entries"));
    return response;
  }
  public JSONObject submitWalletTopup(String requestId, long amount, String image,
      String qrisVersion, String replacement) throws Exception {
    JSONObject response = call("/v1/driver/topups", "POST", new JSONObject()
        .put("requestId", requestId).put("amount", amount).put("image", image)
        .put("qrisVersion", qrisVersion).put("replacement", replacement));
    // A missing entry and an unconfirmed entry get different messages. In both cases the caller is
    // told to check history before resending, since the top-up may already exist on the server.
    if (response.optInt("contract") != 130
        || !session.uid().equals(response.optString("uid"))
        || response.optJSONObject("entry") == null) {
      throw new IllegalStateException(
          "Konfirmasi belum pasti. Periksa riwayat sebelum mengirim ulang.");
    }
    // optBoolean is false for a missing confirmed field, so an absent flag counts as unconfirmed.
    if (!response.optBoolean("confirmed")) {
      throw new IllegalStateException("Konfirmasi belum pasti. Periksa riwayat.");
    }
    validateTopup(response.getJSONObject("entry"));
    return response;
  }
  /**
   * An entry must belong to this session's uid and have an id of TP130_ followed by exactly 32
   * lowercase hex characters. Its status must be pending, approved or rejected, and its amount
   * must be numeric within 10,000 to 10,000,000 inclusive. For example, amount 9999 fails, 10000
   * passes, and an amount sent as the string "50000" fails the Number check.
   */
  private void validateTopup(JSONObject entry) throws Exception {
    if (!session.uid().equals(entry.optString("uid"))
        || !entry.optString("id").matches("TP130_[a-f0-9]{32}")
        || !entry.optString("status").matches("pending|approved|rejected")
        || !(entry.opt("amount") instanceof Number)
        || entry.optLong("amount") < 10_000L || entry.optLong("amount") > 10_000_000L) {
      throw new IllegalStateException("Data transaksi tidak valid.");
    }
  }
  private void validateTopups(JSONArray entries) throws Exception {
    // More than 100 entries is rejected before any are validated, which bounds the per-entry loop.
    if (entries.length() > 100) {
      throw new IllegalStateException("Data transaksi terlalu banyak.");
    }
    for (int i = 0; i < entries.length(); i++) {
      validateTopup(entries.getJSONObject(i));
    }
  }
  public JSONObject walletTopupProof(String topupId) throws Exception {
    // key validates the id before it is placed in the URL path, so slashes or other characters
    // cannot alter the route.
    JSONObject response = call("/v1/driver/topups/" + key(topupId) + "/proof", "GET", null);
    if (response.optInt("contract") != 130
        || !session.uid().equals(response.optString("uid"))) {
      throw new IllegalStateException("Bukti bukan milik sesi ini.");
    }
    return response;
  }
  public JSONObject walletAndHistory() throws Exception {
    String uid = session.uid();
    JSONObject response = call("/v1/driver-wallet", "GET", null);
    // The wallet reply must echo the session uid and have readOnly set to exactly Boolean.TRUE.
    if (!uid.equals(response.optString("uid")) || !Boolean.TRUE.equals(response.opt("readOnly")))
      throw new IllegalArgumentException("Respons dompet bukan milik sesi ini.");
    return response;
  }
  public JSONObject nationalFleet() throws Exception { return call("/v1/driver/map-national", "GET", null); }
  public JSONObject mapLayers() throws Exception { return call("/v1/driver/map-layers", "GET", null); }
  /**
   * Sends a path, method and optional body to the single database endpoint. The reply must have
   * code 200 and a body that is a JSON-encoded string, which is then parsed as an object. A stored
   * null comes back as the text "null" and is treated as not yet available rather than as an empty
   * object.
   */
  private JSONObject database(String path, String method, JSONObject body) throws Exception {
    JSONObject request = new JSONObject().put("role", "driver").put("path", path).put("method", method);
    if (body != null) request.put("body", body);
    JSONObject response = call("/v1/database", "POST", request);
    if (response.optInt("code") != 200 || !(response.opt("body") instanceof String))
      throw new IllegalStateException("Database belum mengonfirmasi permintaan.");
    String bodyText = response.getString("body");
    if ("null".equals(bodyText)) throw new IllegalStateException("Data belum tersedia di server.");
    return new JSONObject(bodyText);
  }
  /**
   * Used wherever the uid goes into a database path. The pattern allows 1 to 128 letters, digits,
   * underscores and hyphens, so the uid is always a single path segment. An empty uid fails here
   * with a login-required message.
   */
  private String ownerKey() throws Exception {
    String uid = session.uid();
    if (!uid.matches("[A-Za-z0-9_-]{1,128}"))
      throw new IllegalStateException("Login Driver diperlukan.");
    return uid;
  }
  public JSONObject profile() throws Exception { return database("drivers/" + ownerKey(), "GET", null); }
  /**
   * Writes the online flag through the realtime helper, then reads the driver record back. The
   * method returns only when the stored online field is a boolean equal to the requested value. A
   * missing or non-boolean field counts as unconfirmed.
   */
  public JSONObject setOnline(boolean online) throws Exception {
    String uid = ownerKey();
    realtime.online(uid, online);
    JSONObject driver = database("drivers/" + uid, "GET", null);
    if (!(driver.opt("online") instanceof Boolean)
        || driver.getBoolean("online") != online)
      throw new IllegalStateException("Status Driver belum dikonfirmasi server.");
    return driver;
  }
  public JSONObject order(String orderId) throws Exception {
    // Order ids follow the same character rule as key, checked inline so the error message names
    // the order.
    if (orderId == null || !orderId.matches("[A-Za-z0-9_-]{1,128}"))
      throw new IllegalArgumentException("ID pesanan tidak valid.");
    return database("orders/" + orderId, "GET", null);
  }
  private static String key(String id) {
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}"))
      throw new IllegalArgumentException("Identitas tidak valid.");
    return id;
  }
  /**
   * Only an online driver whose profile passes RideFlow.scoped reads the whole orders node.
   * Otherwise the list is limited to orders assigned to this driver.
   */
  public JSONObject orders() throws Exception {
    JSONObject driver = profile();
    return driver.optBoolean("online") && RideFlow.scoped(driver)
        ? database("orders", "GET", null) : ownOrders();
  }
  public JSONObject ownOrders() throws Exception {
    // Built by hand rather than through database because the query needs the extra query object.
    // Here a "null" body is a normal empty result, not an error.
    JSONObject response = call("/v1/database", "POST", new JSONObject()
        .put("role", "driver").put("path", "orders").put("method", "GET")
        .put("query", new JSONObject().put("orderBy", JSONObject.quote("driverUid"))
            .put("equalTo", JSONObject.quote(ownerKey()))));
    if (response.optInt("code") != 200)
      throw new IllegalStateException("Pesanan belum tersinkron.");
    String body = response.optString("body");
    return "null".equals(body) ? new JSONObject() : new JSONObject(body);
  }
  public JSONObject activeOrder(String orderId) throws Exception {
    return ActiveOrderSelector.choose(ownOrders(), session.uid(), orderId);
  }
  /**
   * The order matters. The driver goes offline first, then services are set to ride only and
   * Muslimah is turned off. The profile is re-read to confirm the ride scope, and only then is the
   * driver put back online. If any step throws, the driver stays offline.
   */
  public JSONObject enableRide() throws Exception {
    setOnline(false);
    setServices(true, false, false);
    setMuslimahEnabled(false);
    if (!RideFlow.scoped(profile())) throw new IllegalStateException("Pengaturan layanan belum dikonfirmasi.");
    return setOnline(true);
  }
  public JSONObject rideReview(String orderId, int stars, String comment) throws Exception {
    // The star count must be between 1 and 5. The comment must be non-null and at most 1000
    // characters; an empty comment is allowed.
    if (stars < 1 || stars > 5 || comment == null || comment.length() > 1000)
      throw new IllegalArgumentException("Pilih bintang dan batasi catatan.");
    JSONObject response = call("/v1/ride/customer-review", "PUT", new JSONObject().put("orderId", key(orderId)).put("stars", stars).put("comment", comment));
    JSONObject review = response.optJSONObject("review");
    // The server must echo the same order id, this driver's uid and the same star count, with the
    // expected contract number and confirmed set to true.
    if (response.optInt("contract") != 664 || !response.optBoolean("confirmed") || review == null
        || !orderId.equals(review.optString("orderId")) || !ownerKey().equals(review.optString("driverUid"))
        || stars != review.optInt("stars")) throw new IllegalStateException("Penilaian belum dikonfirmasi server.");
    return response;
  }
  public JSONObject notifications() throws Exception { return database("userNotifications/" + ownerKey(), "GET", null); }
  public JSONObject announcements() throws Exception { return database("announcements", "GET", null); }
  public JSONObject command(String orderId, OrderCommands.Action action, String note) throws Exception {
    String uid = ownerKey();
    // Only ACCEPT needs the current driver profile to build its payload. Every other action passes
    // an empty object.
    JSONObject current = action == OrderCommands.Action.ACCEPT ? profile()
        : new JSONObject();
    JSONObject payload = OrderCommands.payload(action, uid, current, note,
        System.currentTimeMillis());
    JSONObject updated = database("orders/" + key(orderId), "PATCH", payload);
    // The patched order must name this driver as owner. driverId is used only when driverUid is
    // absent.
    if (!uid.equals(updated.optString("driverUid", updated.optString("driverId"))))
      throw new IllegalStateException("Pemilik pesanan tidak sesuai.");
    return updated;
  }
  public JSONObject rejectOffer(String orderId, String offerId) throws Exception {
    // The offer id must be 1 to 100 characters, and the reply must report rejected as true for the
    // same offer id.
    if (offerId == null || offerId.isEmpty() || offerId.length() > 100)
      throw new IllegalArgumentException("Penawaran tidak valid.");
    JSONObject response = database("orders/" + key(orderId) + "/dispatchOffer", "PATCH",
        new JSONObject().put("operation", "reject").put("offerId", offerId));
    if (!response.optBoolean("rejected") || !offerId.equals(response.optString("offerId")))
      throw new IllegalStateException("Penolakan belum dikonfirmasi.");
    return response;
  }
  public JSONObject verifyPickupPin(String orderId, String pin) throws Exception {
    // The PIN must be exactly 4 or exactly 6 digits. For example, 1234 and 123456 pass, but 12345
    // and 12a4 fail.
    if (pin == null || !pin.matches("[0-9]{4}|[0-9]{6}"))
      throw new IllegalArgumentException("PIN tidak valid.");
    return call("/v1/orders/" + key(orderId) + "/verify", "POST", new JSONObject().put("pin", pin));
  }
  public JSONObject uploadProof(String orderId, String stage, String imageBase64) throws Exception {
    if (!"pickup".equals(stage) && !"delivery".equals(stage)) throw new IllegalArgumentException("Tahap foto tidak valid.");
    // The 66,000-character limit covers the whole data URL, including the JPEG base64 prefix.
    if (imageBase64 == null || imageBase64.length() > 66_000
        || !imageBase64.startsWith("data:image/jpeg;base64,"))
      throw new IllegalArgumentException("Foto perlu dikompres sebelum dikirim.");
    return call("/v1/orders/" + key(orderId) + "/photo", "POST",
        new JSONObject().put("stage", stage).put("imageBase64", imageBase64));
  }
  /**
   * Reads two nodes and merges them. A key found in both takes the value from messages, because
   * those are written last.
   */
  public JSONObject chat(String orderId) throws Exception {
    JSONObject chat = readChatThread(orderId, "chat");
    JSONObject messages = readChatThread(orderId, "messages"); Iterator<String> it = messages.keys();
    while (it.hasNext()) { String key = it.next(); chat.put(key, messages.get(key)); }
    return chat;
  }
  /**
   * Same unwrapping rules as database, but a "null" body gives an empty thread instead of an
   * error, and the body is trimmed before parsing.
   */
  private JSONObject readChatThread(String orderId, String node) throws Exception {
    JSONObject response = chatRead(new JSONObject().put("role", "driver")
        .put("path", "orders/" + key(orderId) + "/" + node).put("method", "GET"));
    if (response.optInt("code") != 200 || !(response.opt("body") instanceof String))
      throw new IllegalStateException("Percakapan belum dapat dimuat. Coba lagi.");
    String body = response.getString("body").trim();
    return "null".equals(body) ? new JSONObject() : new JSONObject(body);
  }
  /**
   * Repeats the session guard from call, using the large-order-map request helper in place of the
   * regular request.
   */
  private JSONObject chatRead(JSONObject request) throws Exception {
    String uid = session.uid(); long revision = session.revision();
    JSONObject response = JsonHttp.requestLargeOrderMap(BASE + "/v1/database", request.toString(),
        session.token(uid));
    if (!session.matches(uid, revision))
      throw new IllegalStateException("Sesi berubah; respons chat diabaikan.");
    return response;
  }
  public JSONObject nearbyNotice(String orderId, double latitude, double longitude,
      float accuracy, long fixTime) throws Exception {
    String uid = session.uid();
    // The fix is checked first so a stale or inaccurate GPS reading is rejected before any network
    // request.
    if (!NearbyCustomerNotice.validFix(System.currentTimeMillis() - fixTime, accuracy))
      throw new IllegalArgumentException("Menunggu GPS terbaru.");
    JSONObject order = order(orderId);
    if (!NearbyCustomerNotice.eligible(order, uid))
      throw new IllegalStateException("Tahap pesanan tidak memerlukan pesan mendekat.");
    double[] target = NearbyCustomerNotice.target(order);
    if (!NearbyCustomerNotice.near(NearbyCustomerNotice.meters(latitude, longitude,
        target[0], target[1])))
      throw new IllegalStateException("Driver belum berada dalam radius 500 meter.");
    // Before sending, the message id built from the uid is looked up. If a message already exists
    // there, it is returned instead of being sent again, as long as its senderUid is this driver.
    String messageId = NearbyCustomerNotice.messageId(uid);
    JSONObject existing = chatRead(new JSONObject().put("role", "driver")
        .put("path", "orders/" + key(orderId) + "/messages/" + key(messageId))
        .put("method", "GET"));
    if (existing.optInt("code") != 200 || !(existing.opt("body") instanceof String))
      throw new IllegalStateException("Pesan otomatis belum dapat diperiksa.");
    String body = existing.getString("body").trim();
    if (!"null".equals(body)) {
      JSONObject message = new JSONObject(body);
      if (!uid.equals(message.optString("senderUid")))
        throw new IllegalStateException("Pengirim pesan otomatis tidak sesuai.");
      return message;
    }
    // The fix is checked a second time because reading the order and the existing message takes
    // time, and the fix may have become too old in the meantime.
    if (!NearbyCustomerNotice.validFix(System.currentTimeMillis() - fixTime, accuracy))
      throw new IllegalStateException("GPS perlu diperbarui.");
    return sendChat(orderId, messageId, NearbyCustomerNotice.message(order));
  }
  public JSONObject sendChatImage(String orderId, String messageId, String message, String image) throws Exception {
    if (image == null || !image.startsWith("data:image/jpeg;base64,") || image.length() > 66_000)
      throw new IllegalArgumentException("Foto belum siap dikirim.");
    // A null caption becomes an empty string. The 2,000-character limit applies to the trimmed
    // text.
    String text = message == null ? "" : message.trim();
    if (text.length() > 2_000) throw new IllegalArgumentException("Pesan maksimal 2.000 karakter.");
    return database("orders/" + key(orderId) + "/messages/" + key(messageId), "PUT",
        new JSONObject().put("message", text).put("image", image).put("senderUid", ownerKey()));
  }

  public JSONObject sendChat(String orderId, String messageId, String message) throws Exception {
    // Whitespace-only messages are rejected. The length limit is checked on the untrimmed text,
    // but the trimmed text is what gets stored.
    if (message == null || message.trim().isEmpty() || message.length() > 2_000)
      throw new IllegalArgumentException("Pesan maksimal 2.000 karakter.");
    return database("orders/" + key(orderId) + "/messages/" + key(messageId), "PUT",
        new JSONObject().put("message", message.trim()).put("senderUid", ownerKey()));
  }
  public JSONObject location(double latitude, double longitude, float accuracy, float heading,
      float speed, long fixTime) throws Exception {
    long now = System.currentTimeMillis();
    // A fix is accepted only if latitude is within ±85 and longitude within ±180, both finite, and
    // accuracy is between 0 and 100. The fix time may be at most 5 seconds in the future and at
    // most 120 seconds old. For example, a fix taken 130,000 ms ago is rejected.
    if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
        || Math.abs(latitude) > 85 || Math.abs(longitude) > 180 || !Float.isFinite(accuracy)
        || accuracy < 0 || accuracy > 100 || fixTime > now + 5_000 || now - fixTime > 120_000)
      throw new IllegalArgumentException("Menunggu GPS yang akurat.");
    // The same coordinates are written under several key names (latitude/lat, longitude/lng/lon).
    // locationUpdatedAt is sent as the {".sv": "timestamp"} object rather than the device clock.
    JSONObject body = new JSONObject().put("latitude", latitude).put("longitude", longitude)
        .put("lat", latitude).put("lng", longitude).put("lon", longitude)
        .put("accuracy", accuracy)
        .put("locationUpdatedAt", new JSONObject().put(".sv", "timestamp"));
    // The heading is wrapped into 0 to 360, even when negative. For example, -30 gives -30 % 360 =
    // -30, then 330 after adding 360, and 330 % 360 = 330. A heading of 725 gives 5.
    if (Float.isFinite(heading)) body.put("heading", ((heading % 360) + 360) % 360);
    if (Float.isFinite(speed) && speed >= 0) body.put("speed", speed);
    return realtime.presence(ownerKey(), body);
  }
  public JSONObject setServicePreference(String service, boolean enabled) throws Exception {
    // Muslimah goes through its own endpoint. The other three services are PATCHed into
    // servicePreferences, and that reply must echo a boolean equal to the requested value.
    if (!service.matches("ride|express|food|muslimah")) throw new IllegalArgumentException("Layanan tidak valid.");
    if ("muslimah".equals(service)) {
      if (setMuslimahEnabled(enabled).getBoolean("enabled") != enabled)
        throw new IllegalStateException("Pilihan layanan belum dikonfirmasi.");
    } else {
      JSONObject updated = database("drivers/" + ownerKey() + "/servicePreferences", "PATCH",
          new JSONObject().put(service, enabled));
      if (!(updated.opt(service) instanceof Boolean) || updated.getBoolean(service) != enabled)
        throw new IllegalStateException("Pilihan layanan belum dikonfirmasi.");
    }
    // The full profile is read back afterwards, so the change must also appear in the stored
    // preferences, not just in the write reply.
    JSONObject profile = profile(); JSONObject preferences = profile.optJSONObject("servicePreferences");
    if (preferences == null || !(preferences.opt(service) instanceof Boolean)
        || preferences.getBoolean(service) != enabled)
      throw new IllegalStateException("Pilihan layanan belum tersinkron.");
    return profile;
  }
  public JSONObject setServices(boolean ride, boolean express, boolean food) throws Exception {
    // Sets all three services in one PATCH, so a field omitted here cannot keep its old value.
    // Muslimah is not part of this write.
    return database("drivers/" + ownerKey() + "/servicePreferences", "PATCH",
        new JSONObject().put("ride", ride).put("express", express).put("food", food));
  }
  public void registerPush(String token, boolean enabled) throws Exception {
    if (token == null || token.isEmpty() || token.length() > 4096) throw new IllegalArgumentException("Token notifikasi tidak valid.");
    // The push record key is the SHA-256 of the token as 64 lowercase hex characters. The & 255
    // mask makes each byte 0 to 255, so each byte prints as exactly two digits. The same token
    // always maps to the same key, so re-registering updates that record instead of adding a new
    // one.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
    StringBuilder builder = new StringBuilder(); for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
    String uid = ownerKey();
    realtime.push(uid, builder.toString(), new JSONObject().put("token", token)
        .put("driverUid", uid).put("enabled", enabled)
        .put("updatedAt", new JSONObject().put(".sv", "timestamp")));
  }
  public JSONObject onboardingStatus() throws Exception {
    String uid = ownerKey();
    // Reads both the application record and the driver record. A missing record is stored as
    // JSONObject.NULL so both keys are always present in the result.
    JSONObject application = realtime.registration(uid, "driverApplications", null);
    JSONObject driver = realtime.registration(uid, "drivers", null);
    return new JSONObject()
        .put("application", application == null ? JSONObject.NULL : application)
        .put("driver", driver == null ? JSONObject.NULL : driver)
        .put("state", RegistrationForm.state(application, driver));
  }
  public JSONObject submitRegistration(String requestId, JSONObject registrationForm,
      JSONObject photos) throws Exception {
    String uid = ownerKey();
    JSONObject record = RegistrationForm.record(uid,
        session.accountProfile().getString("email"), key(requestId), registrationForm, photos);
    // If the submit throws but a read-back shows a matching application already stored, the error
    // is ignored, since the write evidently reached the server. Otherwise the original exception
    // is rethrown.
    try {
      realtime.submitDriverApplication(uid, record);
    } catch (Exception e) {
      if (!RegistrationForm.matches(
          realtime.registration(uid, "driverApplications", null), uid, requestId,
          registrationForm, photos)) throw e;
    }
    // Whether or not the submit threw, the application is read again and must match the requested
    // form and photos before it is returned.
    JSONObject status = realtime.registration(uid, "driverApplications", null);
    if (!RegistrationForm.matches(status, uid, requestId, registrationForm, photos))
      throw new IllegalStateException("Pengajuan belum terkonfirmasi. Muat ulang status sebelum mengirim lagi.");
    return status;
  }
  public JSONObject registrationStatus() throws Exception {
    return database("driverApplications/" + ownerKey(), "GET", null);
  }

  public JSONObject reapplyRegistration(String requestId, JSONObject registrationForm, JSONObject photos) throws Exception {
    return call("/v1/driver/registration/reapply", "POST",
        new JSONObject().put("requestId", key(requestId))
            .put("registrationForm", registrationForm)
            .put("photos", photos));
  }
  public JSONObject profileChanges() throws Exception { return call("/v1/driver/profile-change", "GET", null); }
  public JSONObject requestProfileChange(String kind, String requestId, JSONObject fields, String image) throws Exception {
    // Only the kinds vehicle, stnk, sim, ktp and photo are accepted. The image is optional and is
    // left out of the request when null.
    if (kind == null || !kind.matches("vehicle|stnk|sim|ktp|photo"))
      throw new IllegalArgumentException("Jenis pengajuan tidak valid.");
    JSONObject request = new JSONObject().put("kind", kind)
        .put("requestId", key(requestId)).put("fields", fields);
    if (image != null) request.put("image", image);
    return call("/v1/driver/profile-change", "POST", request);
  }
  public JSONObject emergencyContacts() throws Exception {
    return database("driverEmergencyContactsV1/" + ownerKey(), "GET", null);
  }

  public JSONObject saveEmergencyContacts(JSONObject contacts, long revision,
      String mutation) throws Exception {
    // The revision must be at least 1, and the mutation id must be 10 to 40 lowercase letters or
    // digits.
    if (revision < 1 || mutation == null || !mutation.matches("[a-z0-9]{10,40}"))
      throw new IllegalArgumentException("Revisi kontak tidak valid.");
    return database("driverEmergencyContactsV1/" + ownerKey(), "PUT", new JSONObject()
        .put("contacts", contacts).put("revision", revision).put("mutation", mutation));
  }

  public JSONObject reportOrder(String orderId, String issueId, String category,
      String description) throws Exception {
    // key validates the issue id's characters first, then the id must also start with driver-. The
    // description must have at least 5 characters after trimming and at most 1,500 before
    // trimming.
    if (!key(issueId).startsWith("driver-")
        || category == null || category.trim().isEmpty() || category.length() > 100
        || description == null || description.trim().length() < 5
        || description.length() > 1_500) {
      throw new IllegalArgumentException("Lengkapi kategori dan uraian laporan.");
    }
    return database("orders/" + key(orderId) + "/issues/" + issueId, "PUT",
        new JSONObject().put("category", category.trim())
            .put("description", description.trim()));
  }
  public JSONObject waitMode(String orderId, String operation, String sessionId) throws Exception {
    // Only start and resume are allowed, and the session id must pass the same id rule as order
    // ids.
    if (!"start".equals(operation) && !"resume".equals(operation)) {
      throw new IllegalArgumentException("Tindakan mode tunggu tidak valid.");
    }
    return database("orders/" + key(orderId) + "/waitMode", "PATCH",
        new JSONObject().put("operation", operation).put("sessionId", key(sessionId)));
  }
  public JSONObject appUpdate() throws Exception { return database("appVersions/driver", "GET", null); }

  public JSONObject foodPresentation(String orderId) throws Exception {
    // Only this order read can make the method throw. Each later fetch is optional, and a failure
    // just leaves its field out of the result.
    JSONObject order = order(orderId);
    JSONObject presentation = new JSONObject();
    try {
      presentation = foodMapRequest(orderId, new JSONObject().put("includePhotos", true));
    } catch (Exception ignored) {
    }
    try {
      presentation.put("customer",
          database("orders/" + key(orderId) + "/customerPresence", "GET", null));
    } catch (Exception ignored) {
    }
    try {
      JSONObject photoResponse = call("/v1/database", "POST", new JSONObject()
          .put("role", "driver")
          .put("path", "orders/" + key(orderId) + "/customerPhoto536")
          .put("method", "GET"));
      if (photoResponse.optInt("code") == 200) {
        // The body is parsed as a JSON value, and the photo is kept only if it is a JSON string. A
        // null, an object or unparseable text is skipped.
        Object photo = new org.json.JSONTokener(photoResponse.optString("body")).nextValue();
        if (photo instanceof String) {
          presentation.put("customerPhoto", photo);
        }
      }
    } catch (Exception ignored) {
    }
    String merchantId = FoodOrderData.text(order, "merchantId", "merchantUid", "storeId",
        "merchant.id", "food.merchantId");
    if (merchantId.matches("[A-Za-z0-9_-]{1,128}")) {
      // The merchant and its menus are fetched only if the map reply did not already include them,
      // and only when the order yields a merchant id that passes the id rule.
      if (!presentation.has("merchant")) {
        try {
          presentation.put("merchant", database("merchants/" + key(merchantId), "GET", null));
        } catch (Exception ignored) {
        }
      }
      if (!presentation.has("menus")) {
        try {
          presentation.put("menus", database("merchantMenus/" + key(merchantId), "GET", null));
        } catch (Exception ignored) {
        }
      }
    }
    return presentation;
  }

  public JSONObject foodMap(String orderId, double originLat, double originLon)
      throws Exception {
    return orderMap(orderId, originLat, originLon);
  }

  public JSONObject orderMap(String orderId, double originLat, double originLon) throws Exception {
    String uid = session.uid();
    long revision = session.revision();
    JSONObject order = order(orderId);
    // The phase is delivery once pickedUpAt is positive or the status matches ON_TRIP,
    // COMPLETION_PENDING or COMPLETED in any letter case. For example, "on_trip" with no
    // pickedUpAt gives delivery, while "ACCEPTED" gives pickup.
    String phase = order.optLong("pickedUpAt") > 0
        || order.optString("status").matches("(?i)ON_TRIP|COMPLETION_PENDING|COMPLETED")
        ? "delivery" : "pickup";
    JSONObject routeRequest = new JSONObject()
        .put("includePhotos", false)
        .put("provider", "valhalla")
        .put("costing", "motor_scooter")
        .put("phase", phase)
        .put("origin", new JSONObject().put("lat", originLat).put("lon", originLon));
    JSONObject foodRoute = null;
    // For supported food orders the server's map is tried first. It is returned only if it
    // contains a route whose origin passes validation. Any failure falls through to local routing,
    // unless the session changed, in which case the error is rethrown.
    if (FoodFlow.supported(order)) {
      try {
        foodRoute = foodMapRequest(orderId, routeRequest);
        if (foodRoute.optJSONObject("route") != null) {
          ValhallaRouteData.validateOrigin(foodRoute, originLat, originLon);
          return foodRoute;
        }
      } catch (Exception e) {
        if (!session.matches(uid, revision)) throw e;
      }
    }
    if (!session.matches(uid, revision)) {
      throw new IllegalStateException("Sesi berubah; respons peta diabaikan.");
    }
    // Local routing is only for the driver named on the order while it is not terminal. Otherwise
    // a food map without a route is still returned if one was received, and if not, the method
    // throws.
    if (!uid.equals(order.optString("driverUid", order.optString("driverId")))
        || OrderCommands.terminal(order)) {
      if (foodRoute != null) return foodRoute;
      throw new IllegalStateException("Rute hanya tersedia untuk driver pesanan aktif.");
    }
    boolean delivery = "delivery".equals(phase);
    double[] point = new RideOrderData(order).point(delivery);
    // For supported food orders, food pickup or delivery coordinates replace the ride point when
    // they are valid.
    if (FoodFlow.supported(order)) {
      FoodOrderData data = new FoodOrderData(order, null);
      double lat = delivery ? data.deliveryLat() : data.pickupLat();
      double lon = delivery ? data.deliveryLon() : data.pickupLon();
      if (RideOrderData.valid(lat, lon)) point = new double[] { lat, lon };
    }
    // The routing key combines uid, order id and phase, so each driver, order and phase gets its
    // own route entry.
    JSONObject route = SelectedValhallaRouting.route(uid + ":" + orderId + ":" + phase,
        originLat, originLon, point[0], point[1]);
    // The session is checked again because routing takes time and the driver may have changed
    // meanwhile.
    if (!session.matches(uid, revision)) {
      throw new IllegalStateException("Sesi berubah; respons peta diabaikan.");
    }
    return new JSONObject().put("contract", 683).put("orderId", orderId)
        .put("phase", phase).put("routeState", "ready").put("route", route);
  }

  public JSONObject orderCustomer(String orderId) throws Exception {
    JSONObject order = order(orderId);
    JSONObject presence = new JSONObject();
    try {
      presence = database("orders/" + key(orderId) + "/customerPresence", "GET", null);
    } catch (Exception ignored) {
    }
    try {
      JSONObject photoResponse = call("/v1/database", "POST", new JSONObject()
          .put("role", "driver")
          .put("path", "orders/" + key(orderId) + "/customerPhoto536")
          .put("method", "GET"));
      if (photoResponse.optInt("code") == 200) {
        Object photo = new org.json.JSONTokener(photoResponse.optString("body")).nextValue();
        if (photo instanceof String) {
          presence.put("customerPhoto", photo);
        }
      }
    } catch (Exception ignored) {
    }
    // The customer's name is taken from the first non-empty presence field in the listed order. If
    // there is none, the name from the order itself is used, and no name key is added when both
    // are empty.
    String name = FoodOrderData.text(presence, "name", "displayName", "fullName",
        "customerName", "customer.name", "customer.displayName", "profile.name");
    if (name.isEmpty()) name = new RideOrderData(order).customer();
    if (!name.isEmpty()) presence.put("name", name);
    return presence;
  }

  private JSONObject foodMapRequest(String orderId, JSONObject body) throws Exception {
    String uid = session.uid();
    long revision = session.revision();
    String token = session.token(uid);
    // The map is read from the order's driverMap682 node, with the route options sent as the
    // request body.
    JSONObject response = JsonHttp.requestLargeOrderMap(BASE + "/v1/database",
        new JSONObject().put("role", "driver")
            .put("path", "orders/" + key(orderId) + "/driverMap682")
            .put("method", "GET")
            .put("body", body).toString(), token);
    if (!session.matches(uid, revision)) {
      throw new IllegalStateException("Sesi berubah; respons peta diabaikan.");
    }
    // The phase is read from the request body and is empty when the body has none, as in the
    // includePhotos-only request from foodPresentation.
    return ValhallaRouteData.envelope(response, orderId,
        body.optString("phase", ""));
  }
}
