/*
 * Stands in for the driver backend, https://driver-backend.example and https://api.driver-backend.example,
 * inside the local stand-in (StandIn.java). Every /v1 call needs "Authorization: Bearer <idToken>" from the
 * Auth stand-in and acts for that uid; errors are {"error":"<Indonesian text>"} with 400/403/409 (401 for a
 * missing or stale token, 404 for an unknown route). State: StandIn.root, the tree the Realtime Database
 * host serves too.
 *
 * driver-backend.example
 *   POST /v1/database                     {role:"driver", path, method:GET|PUT|PATCH, body?, query?:{orderBy,equalTo}}
 *                                         -> {code:200, body:"<json text>"} ("null" when absent). Paths:
 *        drivers/<uid> GET; drivers/<uid>/servicePreferences PATCH {ride?,express?,food?: bool} -> the whole map;
 *        orders GET (only the caller's orders and live offers addressed to the caller; {} when there are none);
 *        orders/<id> GET | PATCH (the status commands; answers the whole merged order);
 *        orders/<id>/dispatchOffer PATCH {operation:"reject", offerId} -> {rejected:true, offerId};
 *        orders/<id>/waitMode PATCH {operation:"start"|"resume", sessionId} -> {order};
 *        orders/<id>/messages/<msgId> PUT {message, senderUid, image?} -> stored message (createdAt stamped);
 *        orders/<id>/issues/<issueId> PUT {category, description};
 *        orders/<id>/driverMap682 GET with body {includePhotos, phase?, origin?:{lat,lon}} -> {contract:682, ...};
 *        orders/<id>/<any other child> GET; userNotifications/<uid>, driverApplications/<uid>, any <node>/<uid> GET;
 *        driverEmergencyContactsV1/<uid> PUT {contacts, revision, mutation}; announcements, appVersions,
 *        merchants, merchantMenus GET.
 *   GET  /v1/driver/smart-order           -> {confirmed, contract:654, smartVersion:653, uid, enabled, online, features, metrics}
 *   GET|PUT /v1/driver/acceptance-mode    PUT {mode:"automatic"|"manual"} -> {confirmed, uid, locked, mode, modes{ride,express,food}}
 *   GET|PUT /v1/driver/muslimah/preferences  PUT {enabled} -> {contract:659, confirmed, uid, enabled, eligible, available}
 *   GET  /v1/driver/topups                -> {contract:130, uid, entries[], qris}
 *   POST /v1/driver/topups                {requestId, amount, image, qrisVersion, replacement} -> {contract:130, uid, confirmed, entry}
 *   GET  /v1/driver/topups/<id>/proof     -> {contract:130, uid, id, image}
 *   GET  /v1/driver-wallet                -> {uid, readOnly:true, profile:{commissionBalance, commissionTransactions}, orders}
 *   GET  /v1/driver/map-national          -> {asOf, onlineDrivers, activeOrders, openOffers}
 *   GET  /v1/driver/map-layers[?layer=&lat=&lon=]  as below (without lat/lon: the caller's last location)
 *   PUT  /v1/ride/customer-review         {orderId, stars, comment} -> {contract:664, confirmed, review:{orderId, driverUid, stars, comment}}
 *   POST /v1/orders/<id>/verify           {pin} -> {confirmed, verified:true, orderId}
 *   POST /v1/orders/<id>/photo            {stage:"pickup"|"delivery", imageBase64} -> {confirmed, orderId, stage, uploadedAt}
 *   POST /v1/driver/registration/reapply  {requestId, registrationForm, photos} -> {confirmed, uid, requestId, registrationStatus, resubmittedAt}
 *   GET|POST /v1/driver/profile-change    POST {kind, requestId, fields, image?} -> {confirmed, uid, request}; GET -> {uid, requests[]}
 * api.driver-backend.example
 *   GET  /v1/driver/map-layers?layer=heat|drivers|both&lat=<lat/0.005>&lon=<lon/0.005>
 *        -> {asOf, heat:[{lat,lon,count}] (pickups of the last 30 min), driverState:"ready"|"gps", drivers:[{lat,lon,count}]}
 *
 * The other parties' acts (no token; JSON bodies; each answers what it stored):
 *   GET  /stub/health
 *   POST /stub/order          a customer places an order, offered to one driver:
 *        {offerTo:"<driver uid>", offerSeconds?:120, id?, service:"ride"|"bike"|"food"|"express" (muslimah: service "ride"
 *         with serviceVariant659:"muslimah"), customerName, customerPhone, customerUid?, pickupAddress, pickupLat, pickupLng,
 *         destinationAddress, destinationLat, destinationLng, fare, paymentMethod, driverCommission?, driverIncome?, ...
 *         food: merchantId, merchant:{name,address,phone,photoUrl,lat,lng}, merchantName, merchantLat, merchantLng,
 *         items:[{name, quantity, price, totalPrice, menuId}], deliveryFee, menus?:{<menuId>:{...}};
 *         express: packageName, packageSize, packageWeight, recipientName, recipientPhone, senderName;
 *         pickupPin?:"1234", customerPhoto?:"https://..|data:image/..", customerPresence?:{name,...}}
 *        -> {orderId, order}. Stored at orders/<id> with status "SEARCHING" and dispatchOffer445 {offerId, driverUid,
 *        offeredAt, expiresAt}; a driver who is online, has the service on and acceptance mode "automatic" gets it assigned.
 *   POST /stub/chat           a customer's chat message {orderId, message, image?, senderName?} -> {orderId, messageId, message}
 *   POST /stub/registration   the operator's review {uid, decision:"approve"|"reject", note (required to reject), reviewedBy?}
 *   POST /stub/notification   {uid, title, body, category?:"Pesanan"|"Akun"|"Lainnya", type?, orderId?} -> userNotifications/<uid>/<id>
 *   POST /stub/announcement   {title, body, imageUrl?, linkUrl?, banner?:true, audience?:"driver", active?:true, id?}
 *                             -> announcements/<id> {title, body, imageUrl, linkUrl, banner, audience, active, createdAt, updatedAt}
 *   POST /stub/topup          the operator's check of a top-up {id:"TP130_...", decision:"approve"|"reject", reason (to reject)}
 *   POST /stub/qris           the operator's QRIS payment settings {enabled, image, version?, shareUrl?, supportPhone?, supportDisplay?, disabled?}
 *   POST /stub/data           raw tree access for seeding and checking {path, method?:"GET"|"PUT"|"PATCH", body?} -> {path, value}
 */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverBackend {
    static final String KEY = "[A-Za-z0-9_-]{1,128}";
    static final long STARTED = System.currentTimeMillis();

    static StandIn.Reply handle(StandIn.Req r) throws Exception {
        if (r.path.startsWith("/stub/")) synchronized (StandIn.LOCK) { return new StandIn.Reply(200, stub(r)); }
        String uid = r.uid();
        synchronized (StandIn.LOCK) { return new StandIn.Reply(200, api(r, uid)); }
    }

    static StandIn.Reply layerHost(StandIn.Req r) {
        if (!"GET".equals(r.method) || !r.path.equals("/v1/driver/map-layers")) throw StandIn.fail(404, "Endpoint tidak dikenal.");
        String uid = r.uid();
        synchronized (StandIn.LOCK) { return new StandIn.Reply(200, mapLayers(uid, r.query)); }
    }

    static JSONObject api(StandIn.Req r, String uid) {
        String route = r.method + " " + r.path;
        String[] p = r.path.split("/");
        switch (route) {
            case "POST /v1/database": return database(uid, r.json());
            case "GET /v1/driver/smart-order": return smartOrder(uid);
            case "GET /v1/driver/acceptance-mode": return acceptance(uid);
            case "PUT /v1/driver/acceptance-mode": return setAcceptance(uid, r.json());
            case "GET /v1/driver/muslimah/preferences": return muslimah(uid, null);
            case "PUT /v1/driver/muslimah/preferences": return muslimah(uid, r.json());
            case "GET /v1/driver/topups": return topups(uid);
            case "POST /v1/driver/topups": return submitTopup(uid, r.json());
            case "GET /v1/driver-wallet": return wallet(uid);
            case "GET /v1/driver/map-national": return national();
            case "GET /v1/driver/map-layers": return mapLayers(uid, r.query);
            case "PUT /v1/ride/customer-review": return review(uid, r.json());
            case "POST /v1/driver/registration/reapply": return reapply(uid, r.json());
            case "GET /v1/driver/profile-change": return profileChanges(uid);
            case "POST /v1/driver/profile-change": return requestProfileChange(uid, r.json());
            default:
        }
        if (p.length == 6 && route.startsWith("GET /v1/driver/topups/") && p[5].equals("proof")) return proof(uid, p[4]);
        if (p.length == 5 && route.startsWith("POST /v1/orders/") && p[4].equals("verify")) return verifyPin(uid, p[3], r.json());
        if (p.length == 5 && route.startsWith("POST /v1/orders/") && p[4].equals("photo")) return photo(uid, p[3], r.json());
        throw StandIn.fail(404, "Endpoint tidak dikenal.");
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject driver(String uid) { return StandIn.readObject("drivers/" + uid); }

    static JSONObject approvedDriver(String uid) {
        JSONObject driver = driver(uid);
        if (driver == null || !active(driver)) throw StandIn.fail(403, "Akun Driver belum aktif.");
        return driver;
    }

    static boolean active(JSONObject driver) {
        String status = driver.optString("approvalStatus", driver.optString("status")).toUpperCase();
        return (driver.optBoolean("approved") || driver.optBoolean("verified") || status.matches("APPROVED|ACTIVE|VERIFIED"))
                && !driver.optBoolean("disabled") && !driver.optBoolean("adminDisabled")
                && !driver.optBoolean("suspended") && !driver.optBoolean("suspended419");
    }

    static String owner(JSONObject order) { return order.optString("driverUid", order.optString("driverId")); }

    static boolean terminal(JSONObject order) {
        return order.optString("status").toUpperCase().matches("COMPLETED|DELIVERED|DONE|FINISHED|SELESAI|.*CANCEL.*|.*EXPIRED.*|.*REJECTED.*|DIBATALKAN");
    }

    /** The caller's own orders, and unassigned orders with a live offer addressed to the caller. */
    static boolean visible(String uid, JSONObject order) {
        if (uid.equals(owner(order))) return true;
        JSONObject offer = order.optJSONObject("dispatchOffer445");
        return offer != null && owner(order).isEmpty() && !terminal(order) && uid.equals(offer.optString("driverUid"))
                && offer.optLong("expiresAt") > StandIn.now();
    }

    static double number(JSONObject object, double fallback, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) return ((Number) value).doubleValue();
        }
        return fallback;
    }

    static final String[] PICKUP_LAT = {"merchantLat", "pickupLat", "fromLat"};
    static final String[] PICKUP_LON = {"merchantLng", "merchantLon", "pickupLng", "pickupLon", "fromLng", "fromLon"};
    static final String[] DEST_LAT = {"destinationLat", "deliveryLat", "toLat"};
    static final String[] DEST_LON = {"destinationLng", "destinationLon", "deliveryLng", "deliveryLon", "toLng", "toLon"};

    static boolean valid(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 85 && Math.abs(lon) <= 180;
    }

    static String text(JSONObject object, String... keys) {
        for (String key : keys) if (object.opt(key) instanceof String && !object.optString(key).isEmpty()) return object.optString(key);
        return "";
    }

    static String service(JSONObject order) {
        String value = text(order, "displayService659", "service", "serviceType").toLowerCase();
        if (value.contains("muslimah") || "muslimah".equals(order.optString("serviceVariant659"))) return "muslimah";
        if (value.contains("food")) return "food";
        if (value.contains("express")) return "express";
        return "ride";
    }

    static JSONObject notify(String uid, String category, String type, String title, String body) {
        String id = StandIn.pushId();
        JSONObject item = new JSONObject().put("category", category).put("type", type).put("title", title)
                .put("body", body).put("createdAt", StandIn.now());
        StandIn.write("userNotifications/" + uid + "/" + id, item);
        return item.put("id", id);
    }

    /** Moves the commission balance and records the movement under commissionTransactions. */
    static void charge(String uid, String id, String title, long amount, long time) {
        JSONObject driver = driver(uid);
        long balance = (driver == null ? 0 : Math.round(number(driver, 0, "commissionBalance"))) + amount;
        StandIn.write("drivers/" + uid + "/commissionBalance", balance);
        StandIn.write("drivers/" + uid + "/commissionTransactions/" + id, new JSONObject().put("title", title)
                .put("amount", amount).put("createdAt", time).put("balanceAfter", balance));
    }

    // ---------------------------------------------------------------- /v1/database

    static JSONObject database(String uid, JSONObject request) {
        if (!"driver".equals(request.optString("role"))) throw StandIn.fail(403, "Peran tidak diizinkan.");
        String path = request.optString("path"), method = request.optString("method").toUpperCase();
        if (!path.matches("[A-Za-z0-9_-]+(/[A-Za-z0-9_-]+)*")) throw StandIn.fail(400, "Path database tidak valid.");
        if (!method.matches("GET|PUT|PATCH")) throw StandIn.fail(400, "Metode database tidak valid.");
        JSONObject body = request.optJSONObject("body");
        Map<String, String> query = new HashMap<>();
        JSONObject q = request.optJSONObject("query");
        if (q != null) for (String key : q.keySet()) query.put(key, q.optString(key));
        List<String> p = StandIn.segments(path);
        Object result = p.get(0).equals("orders") ? orders(uid, p, path, method, body, query) : node(uid, p, path, method, body, query);
        return new JSONObject().put("code", 200).put("body", StandIn.text(result));
    }

    static Object node(String uid, List<String> p, String path, String method, JSONObject body, Map<String, String> query) {
        boolean own = p.size() >= 2 && p.get(1).equals(uid);
        if (method.equals("GET")) {
            if (!own && !StandIn.PUBLIC.contains(p.get(0))) throw StandIn.fail(403, "Akses data ditolak.");
            return StandIn.query(StandIn.read(path), query);
        }
        if (body == null) throw StandIn.fail(400, "Isi permintaan wajib berupa objek.");
        if (method.equals("PATCH") && path.equals("drivers/" + uid + "/servicePreferences")) {
            approvedDriver(uid);
            for (String key : body.keySet()) {
                if (key.equals("muslimah")) throw StandIn.fail(400, "Gunakan pengaturan SatSet Muslimah.");
                if (!key.matches("ride|express|food") || !(body.opt(key) instanceof Boolean)) throw StandIn.fail(400, "Pilihan layanan tidak valid.");
            }
            StandIn.patch(path, body);
            return StandIn.read(path);
        }
        if (method.equals("PUT") && path.equals("driverEmergencyContactsV1/" + uid)) {
            JSONObject stored = StandIn.readObject(path);
            long revision = body.optLong("revision");
            if (revision < 1 || !body.optString("mutation").matches("[a-z0-9]{10,40}")) throw StandIn.fail(400, "Revisi kontak tidak valid.");
            if (stored != null && stored.optString("mutation").equals(body.optString("mutation"))) return stored;
            if (stored != null && revision <= stored.optLong("revision"))
                throw StandIn.fail(409, "Kontak darurat sudah diperbarui dari perangkat lain. Muat ulang lalu coba lagi.");
            StandIn.write(path, new JSONObject().put("contacts", body.opt("contacts")).put("revision", revision)
                    .put("mutation", body.getString("mutation")).put("updatedAt", StandIn.now()));
            return StandIn.read(path);
        }
        throw StandIn.fail(403, "Akses data ditolak.");
    }

    static Object orders(String uid, List<String> p, String path, String method, JSONObject body, Map<String, String> query) {
        if (p.size() == 1) {
            if (!method.equals("GET")) throw StandIn.fail(403, "Akses data ditolak.");
            JSONObject all = StandIn.readObject("orders"), out = new JSONObject();
            if (all != null) for (String id : all.keySet()) {
                JSONObject order = all.optJSONObject(id);
                if (order != null && visible(uid, order)) out.put(id, order);
            }
            return StandIn.query(out, query);
        }
        String id = p.get(1), base = "orders/" + id;
        JSONObject order = StandIn.readObject(base);
        if (method.equals("GET") && !p.get(p.size() - 1).equals("driverMap682")) {
            if (order == null) return null;
            if (!visible(uid, order)) throw StandIn.fail(403, "Pesanan tidak tersedia untuk akun ini.");
            return StandIn.query(StandIn.read(path), query);
        }
        if (order == null) throw StandIn.fail(409, "Pesanan tidak ditemukan.");
        if (body == null) throw StandIn.fail(400, "Isi permintaan wajib berupa objek.");
        String sub = p.size() > 2 ? p.get(2) : "";
        boolean mine = uid.equals(owner(order));
        if (p.size() == 2 && method.equals("PATCH")) return command(uid, id, order, body);
        if (p.size() == 3 && sub.equals("dispatchOffer") && method.equals("PATCH")) return reject(uid, id, order, body);
        if (p.size() == 3 && sub.equals("waitMode") && method.equals("PATCH")) return waitMode(uid, id, order, body);
        if (p.size() == 3 && sub.equals("driverMap682")) return orderMap(uid, id, order, body);
        if (!mine) throw StandIn.fail(403, "Pesanan ini bukan milik akun Anda.");
        if (p.size() == 4 && sub.equals("messages") && method.equals("PUT")) {
            String text = body.optString("message");
            String image = body.optString("image");
            if (!uid.equals(body.optString("senderUid"))) throw StandIn.fail(403, "Pengirim pesan tidak sesuai.");
            if (text.length() > 2000 || text.trim().isEmpty() && image.isEmpty()) throw StandIn.fail(400, "Pesan kosong atau terlalu panjang.");
            if (!image.isEmpty() && !image.startsWith("data:image/") && !image.startsWith("https://")) throw StandIn.fail(400, "Gambar pesan tidak valid.");
            JSONObject existing = StandIn.readObject(path);
            JSONObject message = new JSONObject().put("message", text).put("senderUid", uid).put("senderRole", "driver")
                    .put("senderName", text(driver(uid) == null ? new JSONObject() : driver(uid), "name", "driverName"))
                    .put("createdAt", existing == null ? StandIn.now() : existing.optLong("createdAt"));
            if (!image.isEmpty()) message.put("image", image);
            StandIn.write(path, message);
            unlockContact(base);
            return StandIn.read(path);
        }
        if (p.size() == 4 && sub.equals("issues") && method.equals("PUT")) {
            if (body.optString("category").trim().isEmpty() || body.optString("description").trim().length() < 5)
                throw StandIn.fail(400, "Lengkapi kategori dan uraian laporan.");
            StandIn.write(path, new JSONObject().put("category", body.getString("category")).put("description", body.getString("description"))
                    .put("driverUid", uid).put("status", "open").put("createdAt", StandIn.now()));
            return StandIn.read(path);
        }
        throw StandIn.fail(403, "Akses data ditolak.");
    }

    static final Map<String, List<String>> COMMAND_KEYS = Map.of(
            "ACCEPTED", List.of("status", "driverUid", "acceptedAt", "driverName", "driverPhone", "driverPlate"),
            "TO_PICKUP", List.of("status", "pickupArrivedAt"),
            "ON_TRIP", List.of("status", "pickedUpAt", "destinationArrivedAt"),
            "COMPLETED", List.of("status"),
            "CANCELLED", List.of("status", "cancelReason"));

    /** 1 accepted, 2 at pickup, 3 on the trip, 4 at the destination. */
    static int stage(JSONObject order) {
        String status = order.optString("status").toUpperCase();
        if (status.equals("ON_TRIP")) return order.optLong("destinationArrivedAt") > 0 ? 4 : 3;
        return status.equals("TO_PICKUP") ? 2 : 1;
    }

    /** The driver's status commands on orders/<id>; answers the whole merged order. */
    static JSONObject command(String uid, String id, JSONObject order, JSONObject patch) {
        String status = patch.optString("status");
        List<String> keys = COMMAND_KEYS.get(status);
        if (keys == null) throw StandIn.fail(400, "Status pesanan tidak dikenali.");
        for (String key : patch.keySet()) if (!keys.contains(key)) throw StandIn.fail(400, "Perubahan pesanan tidak diizinkan: " + key);
        long now = StandIn.now();
        boolean mine = uid.equals(owner(order));
        if (status.equals("ACCEPTED")) {
            if (mine && !terminal(order)) return order;
            if (terminal(order)) throw StandIn.fail(409, "Pesanan sudah selesai atau dibatalkan.");
            if (!owner(order).isEmpty()) throw StandIn.fail(409, "Pesanan sudah diambil Driver lain.");
            JSONObject offer = order.optJSONObject("dispatchOffer445");
            if (offer == null || !uid.equals(offer.optString("driverUid"))) throw StandIn.fail(403, "Penawaran ini bukan untuk akun Anda.");
            if (offer.optLong("expiresAt") <= now) throw StandIn.fail(409, "Penawaran sudah kedaluwarsa.");
            if (!uid.equals(patch.optString("driverUid"))) throw StandIn.fail(403, "Identitas Driver tidak sesuai.");
            order.remove("dispatchOffer445");
        } else {
            if (!mine) throw StandIn.fail(403, "Pesanan ini bukan milik akun Anda.");
            if (terminal(order)) throw StandIn.fail(409, "Pesanan sudah selesai atau dibatalkan.");
            int stage = stage(order);
            boolean inOrder = status.equals("TO_PICKUP") ? stage <= 2
                    : status.equals("ON_TRIP") ? (patch.has("destinationArrivedAt") ? stage >= 3 : stage <= 3)
                    : !status.equals("COMPLETED") || stage >= 3;
            if (!inOrder) throw StandIn.fail(409, "Tahap pesanan sudah berubah. Muat ulang pesanan.");
            if (status.equals("CANCELLED") && patch.optString("cancelReason").trim().isEmpty())
                throw StandIn.fail(400, "Alasan pembatalan diperlukan.");
        }
        for (String key : patch.keySet()) order.put(key, patch.get(key));
        order.put("updatedAt", now);
        JSONObject wait = order.optJSONObject("waitMode121");
        if ((status.equals("COMPLETED") || status.equals("CANCELLED")) && wait != null && wait.optBoolean("active")) {
            stopWait(wait, now);
            order.put("waitFee121", wait.optLong("totalSeconds") / 60 * 500);
        }
        if (status.equals("CANCELLED")) order.put("cancelledAt", now);
        if (status.equals("COMPLETED")) {
            long waitFee = wait == null ? 0 : wait.optLong("totalSeconds") / 60 * 500;
            long commission = Math.round(number(order, 0, "driverCommission"));
            double income = number(order, Double.NaN, "driverIncome", "estimatedDriverIncome");
            if (Double.isNaN(income)) income = number(order, 0, "fare", "deliveryFee") - commission;
            order.put("completedAt", now).put("waitFee121", waitFee).put("driverCommission", commission)
                    .put("driverIncome", Math.round(income) + waitFee);
            if (commission > 0) charge(uid, "commission_" + id, "Potongan Platform " + text(order, "orderCode", "orderNumber") + " " + id, -commission, now);
        }
        StandIn.write("orders/" + id, order);
        return StandIn.readObject("orders/" + id);
    }

    static JSONObject reject(String uid, String id, JSONObject order, JSONObject body) {
        if (!"reject".equals(body.optString("operation"))) throw StandIn.fail(400, "Operasi penawaran tidak dikenali.");
        String offerId = body.optString("offerId");
        JSONObject done = StandIn.readObject("orders/" + id + "/dispatchRejections445/" + uid);
        JSONObject reply = new JSONObject().put("rejected", true).put("offerId", offerId).put("orderId", id);
        if (done != null && offerId.equals(done.optString("offerId"))) return reply;
        JSONObject offer = order.optJSONObject("dispatchOffer445");
        if (offer == null || !uid.equals(offer.optString("driverUid")) || !offerId.equals(offer.optString("offerId")) || !owner(order).isEmpty())
            throw StandIn.fail(409, "Penawaran sudah tidak berlaku.");
        long now = StandIn.now();
        StandIn.write("orders/" + id + "/dispatchOffer445", null);
        StandIn.write("orders/" + id + "/dispatchRejections445/" + uid, new JSONObject().put("offerId", offerId).put("rejectedAt", now));
        StandIn.write("orders/" + id + "/updatedAt", now);
        return reply;
    }

    static void stopWait(JSONObject wait, long now) {
        wait.put("totalSeconds", wait.optLong("totalSeconds") + Math.max(0, (now - wait.optLong("startedAt")) / 1000))
                .put("active", false).put("endedAt", now);
    }

    /** Pay-wait sessions: Rp500 for every full minute over all sessions, kept as waitFee121. */
    static JSONObject waitMode(String uid, String id, JSONObject order, JSONObject body) {
        if (!uid.equals(owner(order))) throw StandIn.fail(403, "Pesanan ini bukan milik akun Anda.");
        if (terminal(order)) throw StandIn.fail(409, "Pesanan sudah selesai atau dibatalkan.");
        String operation = body.optString("operation"), session = body.optString("sessionId");
        if (!session.matches(KEY)) throw StandIn.fail(400, "Sesi mode tunggu tidak valid.");
        JSONObject wait = order.optJSONObject("waitMode121");
        if (wait == null) wait = new JSONObject().put("active", false).put("totalSeconds", 0);
        long now = StandIn.now();
        if (operation.equals("start")) {
            if (wait.optBoolean("active") && !session.equals(wait.optString("sessionId"))) throw StandIn.fail(409, "Mode tunggu lain masih berjalan.");
            if (!wait.optBoolean("active")) { wait.put("active", true).put("sessionId", session).put("startedAt", now); wait.remove("endedAt"); }
        } else if (operation.equals("resume")) {
            if (!session.equals(wait.optString("sessionId"))) throw StandIn.fail(409, "Sesi mode tunggu tidak sesuai.");
            if (wait.optBoolean("active")) stopWait(wait, now);
        } else throw StandIn.fail(400, "Tindakan mode tunggu tidak valid.");
        order.put("waitMode121", wait).put("waitFee121", wait.optLong("totalSeconds") / 60 * 500).put("updatedAt", now);
        StandIn.write("orders/" + id, order);
        return new JSONObject().put("order", StandIn.readObject("orders/" + id));
    }

    static JSONObject route(double fromLat, double fromLon, double toLat, double toLon) {
        JSONArray points = new JSONArray();
        for (double[] point : StandIn.line(fromLat, fromLon, toLat, toLon)) points.put(new JSONObject().put("lat", point[0]).put("lon", point[1]));
        double km = StandIn.distanceKm(fromLat, fromLon, toLat, toLon), seconds = Math.round(km / StandIn.SPEEDS.get("motor_scooter") * 3600);
        return new JSONObject().put("points", points).put("distanceKm", Math.round(km * 1000) / 1000.0)
                .put("etaMinutes", Math.ceil(seconds / 60)).put("durationSeconds", seconds).put("source", "Valhalla");
    }

    /** The order map: route from the driver's position to the phase's target, merchant and menu photos. */
    static JSONObject orderMap(String uid, String id, JSONObject order, JSONObject body) {
        if (!visible(uid, order)) throw StandIn.fail(403, "Pesanan tidak tersedia untuk akun ini.");
        JSONObject out = new JSONObject().put("contract", 682).put("orderId", id);
        String phase = body == null ? "" : body.optString("phase");
        if (!phase.isEmpty()) out.put("phase", phase);
        if (body != null && body.optBoolean("includePhotos")) {
            String merchantId = text(order, "merchantId", "merchantUid", "storeId");
            if (merchantId.matches(KEY)) {
                out.putOpt("merchant", StandIn.readObject("merchants/" + merchantId));
                out.putOpt("menus", StandIn.readObject("merchantMenus/" + merchantId));
            }
            Object photo = StandIn.read("orders/" + id + "/customerPhoto536");
            if (photo instanceof String) out.put("customerPhoto", photo);
        }
        JSONObject origin = body == null ? null : body.optJSONObject("origin");
        if (origin != null && !phase.isEmpty() && !terminal(order)) {
            boolean delivery = phase.equals("delivery");
            double lat = origin.optDouble("lat"), lon = origin.optDouble("lon");
            double toLat = number(order, Double.NaN, delivery ? DEST_LAT : PICKUP_LAT), toLon = number(order, Double.NaN, delivery ? DEST_LON : PICKUP_LON);
            if (!valid(lat, lon)) out.put("routeState", "waiting_gps");
            else if (!valid(toLat, toLon)) out.put("routeState", "waiting_destination");
            else if (StandIn.distanceKm(lat, lon, toLat, toLon) > 1000) out.put("routeState", "destination_too_far");
            else out.put("route", route(lat, lon, toLat, toLon)).put("routeState", "ready");
        }
        return out;
    }

    /** The customer's phone opens once the driver and the customer have both written in the chat. */
    static void unlockContact(String base) {
        JSONObject messages = StandIn.readObject(base + "/messages");
        boolean driver = false, customer = false;
        if (messages != null) for (String key : messages.keySet()) {
            String role = messages.getJSONObject(key).optString("senderRole");
            driver |= role.equals("driver");
            customer |= role.equals("customer");
        }
        if (driver && customer && StandIn.read(base + "/customerContact545") == null)
            StandIn.write(base + "/customerContact545", new JSONObject().put("unlocked", true).put("unlockedAt", StandIn.now()));
    }

    // ---------------------------------------------------------------- REST endpoints

    static JSONObject smartOrder(String uid) {
        JSONObject driver = approvedDriver(uid);
        boolean enabled = "automatic".equals(acceptance(uid).getString("mode"));
        JSONObject features = new JSONObject();
        for (String key : new String[]{"smartMatching", "fairDistribution", "antiMonopoly", "longWaiting", "backToBack", "smartPickupPoint", "profitability"})
            features.put(key, enabled);
        long hourAgo = StandIn.now() - 3_600_000L;
        int offers = 0, assignments = 0;
        JSONObject log = StandIn.readObject("dispatchLog445/" + uid);
        if (log != null) for (String key : log.keySet()) if (log.optLong(key) >= hourAgo) offers++;
        JSONObject all = StandIn.readObject("orders");
        if (all != null) for (String id : all.keySet()) {
            JSONObject order = all.optJSONObject(id);
            if (order != null && uid.equals(owner(order)) && order.optLong("acceptedAt") >= hourAgo) assignments++;
        }
        return new JSONObject().put("confirmed", true).put("contract", 654).put("smartVersion", 653).put("uid", uid)
                .put("enabled", enabled).put("online", driver.optBoolean("online")).put("features", features)
                .put("metrics", new JSONObject().put("waitingSeconds", JSONObject.NULL).put("offersLastHour", offers)
                        .put("assignmentsLastHour", assignments).put("coverageSince", JSONObject.NULL));
    }

    static JSONObject acceptance(String uid) {
        JSONObject stored = StandIn.readObject("driverAcceptanceMode/" + uid);
        if (stored == null) stored = new JSONObject().put("mode", "default")
                .put("modes", new JSONObject().put("ride", "manual").put("express", "manual").put("food", "manual"));
        return stored.put("confirmed", true).put("uid", uid).put("locked", stored.optBoolean("locked"));
    }

    static JSONObject setAcceptance(String uid, JSONObject body) {
        approvedDriver(uid);
        String mode = body.optString("mode");
        if (!mode.matches("automatic|manual")) throw StandIn.fail(400, "Mode penerimaan tidak valid.");
        if (acceptance(uid).optBoolean("locked")) throw StandIn.fail(409, "Mode penerimaan sedang dikunci admin.");
        StandIn.patch("driverAcceptanceMode/" + uid, new JSONObject().put("mode", mode).put("updatedAt", StandIn.now())
                .put("modes", new JSONObject().put("ride", mode).put("express", mode).put("food", mode)));
        return acceptance(uid);
    }

    static JSONObject muslimah(String uid, JSONObject body) {
        JSONObject driver = approvedDriver(uid);
        JSONObject application = StandIn.readObject("driverApplications/" + uid);
        String gender = driver.optString("gender", application == null ? "" : application.optString("gender"));
        boolean eligible = gender.trim().equalsIgnoreCase("Perempuan");
        if (body != null) {
            if (!(body.opt("enabled") instanceof Boolean)) throw StandIn.fail(400, "Pilihan layanan tidak valid.");
            if (body.getBoolean("enabled") && !eligible) throw StandIn.fail(403, "SatSet Muslimah khusus Driver perempuan.");
            StandIn.write("drivers/" + uid + "/servicePreferences/muslimah", body.getBoolean("enabled"));
            driver = driver(uid);
        }
        JSONObject preferences = driver.optJSONObject("servicePreferences");
        return new JSONObject().put("contract", 659).put("confirmed", true).put("uid", uid)
                .put("enabled", preferences != null && preferences.optBoolean("muslimah"))
                .put("eligible", eligible).put("available", eligible && active(driver));
    }

    static List<JSONObject> entries(String uid) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject stored = StandIn.readObject("driverTopups130/" + uid);
        if (stored != null) for (String id : stored.keySet()) out.add(stored.getJSONObject(id));
        out.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
        return out;
    }

    static JSONObject qris() {
        JSONObject qris = StandIn.readObject("walletConfig/qris");
        return qris == null ? new JSONObject().put("enabled", false) : qris;
    }

    static JSONObject topups(String uid) {
        JSONArray list = new JSONArray();
        for (JSONObject entry : entries(uid)) if (list.length() < 100) list.put(entry);
        return new JSONObject().put("contract", 130).put("uid", uid).put("entries", list).put("qris", qris());
    }

    static JSONObject submitTopup(String uid, JSONObject body) {
        String requestId = body.optString("requestId");
        if (!requestId.matches(KEY)) throw StandIn.fail(400, "Permintaan isi saldo tidak valid.");
        for (JSONObject entry : entries(uid))
            if (requestId.equals(entry.optString("requestId")))
                return new JSONObject().put("contract", 130).put("uid", uid).put("confirmed", true).put("entry", entry);
        Object amount = body.opt("amount");
        if (!(amount instanceof Number) || ((Number) amount).doubleValue() < 10_000 || ((Number) amount).doubleValue() > 10_000_000
                || ((Number) amount).doubleValue() != Math.floor(((Number) amount).doubleValue()))
            throw StandIn.fail(400, "Nominal isi saldo harus Rp10.000 sampai Rp10.000.000.");
        String image = body.optString("image");
        if (!image.startsWith("data:image/") || image.length() > 400_000) throw StandIn.fail(400, "Bukti pembayaran belum valid.");
        JSONObject qris = qris();
        if (!qris.optBoolean("enabled")) throw StandIn.fail(409, "Pembayaran QRIS sedang tidak tersedia.");
        if (!qris.optString("version").equals(body.optString("qrisVersion"))) throw StandIn.fail(409, "QRIS sudah diperbarui. Muat ulang sebelum membayar.");
        String replacement = body.optString("replacement");
        if (!replacement.isEmpty()) {
            JSONObject old = replacement.matches(KEY) ? StandIn.readObject("driverTopups130/" + uid + "/" + replacement) : null;
            if (old == null || !"rejected".equals(old.optString("status"))) throw StandIn.fail(409, "Hanya isi saldo yang ditolak yang dapat diganti.");
            StandIn.write("driverTopups130/" + uid + "/" + replacement, null);
            StandIn.write("driverTopupProofs130/" + uid + "/" + replacement, null);
        }
        long now = StandIn.now();
        String id = "TP130_" + StandIn.hex(16);
        JSONObject entry = new JSONObject().put("uid", uid).put("id", id).put("type", "qris_manual").put("method", "qris_manual")
                .put("status", "pending").put("amount", ((Number) amount).longValue()).put("requestId", requestId)
                .put("qrisVersion", qris.optString("version")).put("createdAt", now).put("updatedAt", now);
        if (!replacement.isEmpty()) entry.put("replaces", replacement);
        StandIn.write("driverTopups130/" + uid + "/" + id, entry);
        StandIn.write("driverTopupProofs130/" + uid + "/" + id, image);
        return new JSONObject().put("contract", 130).put("uid", uid).put("confirmed", true).put("entry", entry);
    }

    static JSONObject proof(String uid, String id) {
        Object image = id.matches(KEY) ? StandIn.read("driverTopupProofs130/" + uid + "/" + id) : null;
        if (!(image instanceof String)) throw StandIn.fail(404, "Bukti pembayaran tidak ditemukan.");
        return new JSONObject().put("contract", 130).put("uid", uid).put("id", id).put("image", image);
    }

    static JSONObject wallet(String uid) {
        JSONObject driver = driver(uid), orders = new JSONObject(), all = StandIn.readObject("orders");
        if (driver == null) driver = new JSONObject();
        if (all != null) for (String id : all.keySet()) {
            JSONObject order = all.optJSONObject(id);
            if (order != null && uid.equals(owner(order))) orders.put(id, order);
        }
        JSONObject profile = new JSONObject().put("commissionBalance", Math.round(number(driver, 0, "commissionBalance")))
                .put("commissionTransactions", driver.optJSONObject("commissionTransactions") == null ? new JSONObject() : driver.getJSONObject("commissionTransactions"));
        return new JSONObject().put("uid", uid).put("readOnly", true).put("profile", profile).put("orders", orders);
    }

    static JSONObject national() {
        int online = 0, active = 0, offers = 0;
        JSONObject drivers = StandIn.readObject("drivers"), all = StandIn.readObject("orders");
        if (drivers != null) for (String id : drivers.keySet()) if (drivers.optJSONObject(id) != null && drivers.getJSONObject(id).optBoolean("online")) online++;
        if (all != null) for (String id : all.keySet()) {
            JSONObject order = all.optJSONObject(id);
            if (order == null || terminal(order)) continue;
            if (owner(order).isEmpty()) offers++; else active++;
        }
        return new JSONObject().put("asOf", StandIn.now()).put("onlineDrivers", online).put("activeOrders", active).put("openOffers", offers);
    }

    /** Each uid's latest location record ({lat, lng|lon, locationUpdatedAt}) found under <node>/<uid>[/<child>]. */
    static Map<String, double[]> locations() {
        Map<String, double[]> out = new HashMap<>();
        for (String top : StandIn.root.keySet()) {
            JSONObject node = StandIn.root.optJSONObject(top);
            if (node == null || top.equals("orders")) continue;
            for (String uid : node.keySet()) {
                JSONObject record = node.optJSONObject(uid);
                if (record == null) continue;
                List<JSONObject> candidates = new ArrayList<>(List.of(record));
                for (String key : record.keySet()) if (record.optJSONObject(key) != null) candidates.add(record.getJSONObject(key));
                for (JSONObject c : candidates) {
                    double lat = number(c, Double.NaN, "lat", "latitude"), lon = number(c, Double.NaN, "lng", "lon", "longitude");
                    long time = c.optLong("locationUpdatedAt");
                    if (valid(lat, lon) && time > 0 && (!out.containsKey(uid) || out.get(uid)[2] < time)) out.put(uid, new double[]{lat, lon, time});
                }
            }
        }
        return out;
    }

    /** Counts per 0.005° cell within 5.5 km of the centre, largest first. */
    static JSONArray cells(List<double[]> points, double lat, double lon, int minimum, int maximum) {
        Map<String, int[]> counts = new HashMap<>();
        for (double[] point : points) {
            long q = Math.round(point[0] / 0.005), r = Math.round(point[1] / 0.005);
            if (StandIn.distanceKm(lat, lon, q * 0.005, r * 0.005) <= 5.5)
                counts.computeIfAbsent(q + ":" + r, k -> new int[]{(int) q, (int) r, 0})[2]++;
        }
        List<int[]> list = new ArrayList<>(counts.values());
        list.sort((a, b) -> b[2] - a[2]);
        JSONArray out = new JSONArray();
        for (int[] cell : list)
            if (cell[2] >= minimum && out.length() < maximum)
                out.put(new JSONObject().put("lat", Math.round(cell[0] * 0.005 * 1e6) / 1e6).put("lon", Math.round(cell[1] * 0.005 * 1e6) / 1e6)
                        .put("count", Math.min(cell[2], maximum)));
        return out;
    }

    static JSONObject mapLayers(String uid, Map<String, String> query) {
        String layer = query.getOrDefault("layer", "both");
        if (!layer.matches("heat|drivers|both")) throw StandIn.fail(400, "Lapisan peta tidak valid.");
        long now = StandIn.now();
        Map<String, double[]> locations = locations();
        double[] me = locations.get(uid);
        double lat, lon;
        try {
            if (query.containsKey("lat") || me == null) {
                lat = Long.parseLong(query.get("lat")) * 0.005;
                lon = Long.parseLong(query.get("lon")) * 0.005;
            } else { lat = me[0]; lon = me[1]; }
        } catch (Exception e) { throw StandIn.fail(400, "Lokasi peta tidak valid."); }
        if (!valid(lat, lon)) throw StandIn.fail(400, "Lokasi peta tidak valid.");
        JSONObject out = new JSONObject().put("asOf", now);
        if (!layer.equals("drivers")) {
            List<double[]> pickups = new ArrayList<>();
            JSONObject all = StandIn.readObject("orders");
            if (all != null) for (String id : all.keySet()) {
                JSONObject order = all.optJSONObject(id);
                if (order == null || order.optLong("createdAt") < now - 30 * 60_000L) continue;
                double pLat = number(order, Double.NaN, PICKUP_LAT), pLon = number(order, Double.NaN, PICKUP_LON);
                if (valid(pLat, pLon)) pickups.add(new double[]{pLat, pLon});
            }
            out.put("heat", cells(pickups, lat, lon, 2, 250));
        }
        if (!layer.equals("heat")) {
            boolean ready = me != null && me[2] >= now - 5 * 60_000L;
            List<double[]> others = new ArrayList<>();
            if (ready) for (Map.Entry<String, double[]> entry : locations.entrySet()) {
                JSONObject driver = driver(entry.getKey());
                if (!entry.getKey().equals(uid) && driver != null && driver.optBoolean("online") && entry.getValue()[2] >= now - 5 * 60_000L)
                    others.add(entry.getValue());
            }
            out.put("driverState", ready ? "ready" : "gps").put("drivers", cells(others, lat, lon, 1, 12));
        }
        return out;
    }

    static JSONObject review(String uid, JSONObject body) {
        String orderId = body.optString("orderId");
        JSONObject order = orderId.matches(KEY) ? StandIn.readObject("orders/" + orderId) : null;
        if (order == null || !uid.equals(owner(order))) throw StandIn.fail(403, "Pesanan ini bukan milik akun Anda.");
        if (!order.optString("status").toUpperCase().matches("COMPLETED|DELIVERED|DONE|FINISHED|SELESAI"))
            throw StandIn.fail(409, "Penilaian hanya untuk pesanan yang sudah selesai.");
        int stars = body.optInt("stars");
        if (stars < 1 || stars > 5 || body.optString("comment").length() > 1000) throw StandIn.fail(400, "Pilih bintang dan batasi catatan.");
        JSONObject review = new JSONObject().put("orderId", orderId).put("driverUid", uid).put("stars", stars)
                .put("comment", body.optString("comment")).put("createdAt", StandIn.now());
        StandIn.write("orders/" + orderId + "/customerReview664", review);
        return new JSONObject().put("contract", 664).put("confirmed", true).put("review", review);
    }

    static JSONObject ownOrder(String uid, String orderId) {
        JSONObject order = orderId.matches(KEY) ? StandIn.readObject("orders/" + orderId) : null;
        if (order == null || !uid.equals(owner(order))) throw StandIn.fail(403, "Pesanan ini bukan milik akun Anda.");
        return order;
    }

    static JSONObject verifyPin(String uid, String orderId, JSONObject body) {
        ownOrder(uid, orderId);
        JSONObject pin = StandIn.readObject("orderPins/" + orderId);
        if (pin == null) throw StandIn.fail(409, "Pesanan ini tidak memakai PIN.");
        if (!pin.optString("pin").equals(body.optString("pin"))) throw StandIn.fail(409, "PIN tidak sesuai.");
        StandIn.write("orders/" + orderId + "/pickupPinVerifiedAt", StandIn.now());
        return new JSONObject().put("confirmed", true).put("verified", true).put("orderId", orderId);
    }

    static JSONObject photo(String uid, String orderId, JSONObject body) {
        ownOrder(uid, orderId);
        String stage = body.optString("stage"), image = body.optString("imageBase64");
        if (!stage.matches("pickup|delivery")) throw StandIn.fail(400, "Tahap foto tidak valid.");
        if (!image.startsWith("data:image/") || image.length() > 66_000) throw StandIn.fail(400, "Foto perlu dikompres sebelum dikirim.");
        long now = StandIn.now();
        StandIn.write("orders/" + orderId + "/proofPhotos/" + stage, new JSONObject().put("image", image).put("driverUid", uid).put("uploadedAt", now));
        return new JSONObject().put("confirmed", true).put("orderId", orderId).put("stage", stage).put("uploadedAt", now);
    }

    static final String[] PHOTO_KEYS = {"profile", "ktp", "sim", "stnk", "vehicle"};
    static final String[] PHOTO_FIELDS = {"profilePhotoImageBase64", "ktpImageBase64", "simImageBase64", "stnkImageBase64", "vehiclePhotoImageBase64"};

    static JSONObject reapply(String uid, JSONObject body) {
        String requestId = body.optString("requestId");
        JSONObject form = body.optJSONObject("registrationForm"), photos = body.optJSONObject("photos");
        if (!requestId.matches(KEY) || form == null || photos == null) throw StandIn.fail(400, "Data pengajuan ulang belum lengkap.");
        String path = "driverApplications/" + uid;
        JSONObject application = StandIn.readObject(path);
        if (application == null) throw StandIn.fail(409, "Pendaftaran belum ada.");
        long now = StandIn.now();
        if (!requestId.equals(application.optString("submissionRequestId177"))) {
            if (!application.optString("registrationStatus", application.optString("status")).equalsIgnoreCase("REJECTED"))
                throw StandIn.fail(409, "Pendaftaran tidak dalam status ditolak.");
            JSONObject update = new JSONObject(form.toString()).put("registrationForm", form).put("submissionRequestId177", requestId)
                    .put("status", "PENDING").put("registrationStatus", "PENDING").put("verificationStatus", "PENDING")
                    .put("approved", false).put("verified", false).put("resubmittedAt", now).put("updatedAt", now)
                    .put("reviewNote", JSONObject.NULL).put("reason", JSONObject.NULL);
            for (int i = 0; i < PHOTO_KEYS.length; i++) if (!photos.optString(PHOTO_KEYS[i]).isEmpty()) update.put(PHOTO_FIELDS[i], photos.getString(PHOTO_KEYS[i]));
            StandIn.patch(path, update);
        }
        application = StandIn.readObject(path);
        return new JSONObject().put("confirmed", true).put("uid", uid).put("requestId", requestId)
                .put("registrationStatus", application.optString("registrationStatus")).put("resubmittedAt", application.optLong("resubmittedAt"));
    }

    static JSONObject profileChanges(String uid) {
        JSONArray list = new JSONArray();
        JSONObject stored = StandIn.readObject("driverProfileChanges/" + uid);
        if (stored != null) for (String id : stored.keySet()) { JSONObject item = stored.getJSONObject(id); item.remove("image"); list.put(item); }
        return new JSONObject().put("uid", uid).put("requests", list);
    }

    static JSONObject requestProfileChange(String uid, JSONObject body) {
        approvedDriver(uid);
        String kind = body.optString("kind"), requestId = body.optString("requestId"), image = body.optString("image");
        if (!kind.matches("vehicle|stnk|sim|ktp|photo") || !requestId.matches(KEY) || body.optJSONObject("fields") == null)
            throw StandIn.fail(400, "Jenis pengajuan tidak valid.");
        if (!image.isEmpty() && !image.startsWith("data:image/")) throw StandIn.fail(400, "Foto pengajuan tidak valid.");
        String path = "driverProfileChanges/" + uid + "/" + requestId;
        if (StandIn.read(path) == null) {
            JSONObject request = new JSONObject().put("id", requestId).put("kind", kind).put("fields", body.getJSONObject("fields"))
                    .put("status", "pending").put("createdAt", StandIn.now());
            if (!image.isEmpty()) request.put("image", image);
            StandIn.write(path, request);
        }
        JSONObject request = StandIn.readObject(path);
        request.remove("image");
        return new JSONObject().put("confirmed", true).put("uid", uid).put("request", request);
    }

    // ---------------------------------------------------------------- the other parties' acts

    static JSONObject stub(StandIn.Req r) {
        if (r.path.equals("/stub/health")) return new JSONObject().put("standIn", true).put("pid", ProcessHandle.current().pid())
                .put("startedAt", STARTED).put("databaseHost", StandIn.databaseHost);
        if (!"POST".equals(r.method)) throw StandIn.fail(404, "Endpoint tidak dikenal.");
        JSONObject body = r.json();
        switch (r.path) {
            case "/stub/order": return placeOrder(body);
            case "/stub/chat": return customerChat(body);
            case "/stub/registration": return reviewRegistration(body);
            case "/stub/notification": {
                if (!body.optString("uid").matches(KEY) || body.optString("title").isEmpty()) throw StandIn.fail(400, "uid dan title wajib diisi.");
                JSONObject item = notify(body.getString("uid"), body.optString("category", "Lainnya"), body.optString("type", "info"),
                        body.getString("title"), body.optString("body"));
                if (body.has("orderId")) StandIn.write("userNotifications/" + body.getString("uid") + "/" + item.getString("id") + "/orderId", body.getString("orderId"));
                return new JSONObject().put("uid", body.getString("uid")).put("notification", item.put("orderId", body.opt("orderId")));
            }
            case "/stub/announcement": {
                if (body.optString("title").trim().isEmpty()) throw StandIn.fail(400, "title wajib diisi.");
                String id = body.optString("id", StandIn.pushId());
                long now = StandIn.now();
                JSONObject item = new JSONObject().put("title", body.getString("title")).put("body", body.optString("body"))
                        .put("imageUrl", body.optString("imageUrl")).put("linkUrl", body.optString("linkUrl"))
                        .put("banner", body.optBoolean("banner", true)).put("audience", body.optString("audience", "driver"))
                        .put("active", body.optBoolean("active", true)).put("createdAt", now).put("updatedAt", now);
                StandIn.write("announcements/" + id, item);
                return new JSONObject().put("id", id).put("announcement", StandIn.read("announcements/" + id));
            }
            case "/stub/topup": return reviewTopup(body);
            case "/stub/qris": {
                JSONObject qris = new JSONObject(body.toString()).put("updatedAt", StandIn.now());
                if (!qris.has("version")) qris.put("version", StandIn.etag(body.optString("image")).substring(0, 12));
                StandIn.write("walletConfig/qris", qris);
                return new JSONObject().put("qris", StandIn.read("walletConfig/qris"));
            }
            case "/stub/data": {
                String path = body.optString("path"), method = body.optString("method", "GET").toUpperCase();
                if (method.equals("PUT")) StandIn.write(path, body.opt("body"));
                else if (method.equals("PATCH")) StandIn.patch(path, body.getJSONObject("body"));
                else if (!method.equals("GET")) throw StandIn.fail(400, "method GET, PUT atau PATCH.");
                Object value = StandIn.read(path);
                return new JSONObject().put("path", path).put("value", value == null ? JSONObject.NULL : value);
            }
            default: throw StandIn.fail(404, "Endpoint tidak dikenal.");
        }
    }

    static JSONObject placeOrder(JSONObject body) {
        String to = body.optString("offerTo");
        if (!to.matches(KEY)) throw StandIn.fail(400, "offerTo (uid Driver) wajib diisi.");
        String id = body.optString("id", StandIn.pushId());
        if (!id.matches(KEY) || StandIn.read("orders/" + id) != null) throw StandIn.fail(409, "ID pesanan sudah ada atau tidak valid.");
        long now = StandIn.now();
        JSONObject order = new JSONObject(body.toString());
        for (String key : new String[]{"offerTo", "offerSeconds", "id", "pickupPin", "menus", "customerPhoto", "customerPresence"}) order.remove(key);
        if (!order.has("status")) order.put("status", "SEARCHING");
        order.put("createdAt", now).put("updatedAt", now);
        JSONArray items = order.optJSONArray("items");
        if (items != null && !order.has("foodSubtotal")) {
            long subtotal = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) subtotal += Math.round(number(item, number(item, 0, "price") * number(item, 1, "quantity", "qty"), "totalPrice", "subtotal"));
            }
            order.put("foodSubtotal", subtotal);
        }
        JSONObject merchant = body.optJSONObject("merchant");
        String merchantId = body.optString("merchantId", merchant == null ? "" : merchant.optString("id"));
        if (merchantId.matches(KEY)) {
            order.put("merchantId", merchantId);
            if (merchant != null) StandIn.write("merchants/" + merchantId, merchant);
            if (body.optJSONObject("menus") != null) StandIn.write("merchantMenus/" + merchantId, body.getJSONObject("menus"));
        }
        if (body.has("customerPhoto")) StandIn.write("orders/" + id + "/customerPhoto536", body.getString("customerPhoto"));
        if (body.optJSONObject("customerPresence") != null) StandIn.write("orders/" + id + "/customerPresence", body.getJSONObject("customerPresence"));
        if (body.has("pickupPin")) StandIn.write("orderPins/" + id, new JSONObject().put("pin", body.getString("pickupPin")));
        String offerId = StandIn.pushId();
        JSONObject driver = driver(to);
        String service = service(order);
        JSONObject modes = acceptance(to).getJSONObject("modes");
        JSONObject preferences = driver == null ? null : driver.optJSONObject("servicePreferences");
        boolean automatic = driver != null && active(driver) && driver.optBoolean("online") && preferences != null
                && preferences.optBoolean(service) && "automatic".equals(modes.optString(service.equals("muslimah") ? "ride" : service));
        if (automatic) {
            order.put("status", "ACCEPTED").put("driverUid", to).put("acceptedAt", now).put("autoAccepted", true)
                    .put("driverName", text(driver, "name", "driverName")).put("driverPhone", text(driver, "phone", "driverPhone"))
                    .put("driverPlate", text(driver, "plate", "driverPlate"));
        } else {
            order.put("dispatchOffer445", new JSONObject().put("offerId", offerId).put("driverUid", to).put("offeredAt", now)
                    .put("expiresAt", now + body.optLong("offerSeconds", 120) * 1000));
        }
        StandIn.patch("orders/" + id, order);
        StandIn.write("dispatchLog445/" + to + "/" + offerId, now);
        return new JSONObject().put("orderId", id).put("order", StandIn.read("orders/" + id));
    }

    static JSONObject customerChat(JSONObject body) {
        String orderId = body.optString("orderId");
        JSONObject order = orderId.matches(KEY) ? StandIn.readObject("orders/" + orderId) : null;
        if (order == null) throw StandIn.fail(404, "Pesanan tidak ditemukan.");
        if (body.optString("message").trim().isEmpty() && body.optString("image").isEmpty()) throw StandIn.fail(400, "message wajib diisi.");
        long now = StandIn.now();
        String base = "orders/" + orderId, messageId = "customer-" + StandIn.pushId();
        JSONObject messages = StandIn.readObject(base + "/messages");
        // The customer has the thread open when writing: the driver's messages so far count as read.
        if (messages != null) for (String key : messages.keySet()) {
            JSONObject message = messages.getJSONObject(key);
            if (message.optString("senderRole").equals("driver") && message.optJSONObject("customerReceipt") == null)
                StandIn.write(base + "/messages/" + key + "/customerReceipt", new JSONObject().put("deliveredAt", now).put("readAt", now));
        }
        JSONObject message = new JSONObject().put("message", body.optString("message").trim())
                .put("senderUid", text(order, "customerUid").isEmpty() ? "customer-" + orderId : order.getString("customerUid"))
                .put("senderRole", "customer").put("senderName", body.optString("senderName", text(order, "customerName", "recipientName")))
                .put("createdAt", now);
        if (!body.optString("image").isEmpty()) message.put("image", body.getString("image"));
        StandIn.write(base + "/messages/" + messageId, message);
        unlockContact(base);
        return new JSONObject().put("orderId", orderId).put("messageId", messageId).put("message", StandIn.read(base + "/messages/" + messageId));
    }

    static JSONObject reviewRegistration(JSONObject body) {
        String uid = body.optString("uid"), decision = body.optString("decision"), note = body.optString("note").trim();
        String path = "driverApplications/" + uid;
        JSONObject application = uid.matches(KEY) ? StandIn.readObject(path) : null;
        if (application == null) throw StandIn.fail(404, "Pendaftaran tidak ditemukan.");
        long now = StandIn.now();
        String reviewer = body.optString("reviewedBy", "operator");
        JSONObject out = new JSONObject().put("uid", uid);
        if (decision.equals("approve")) {
            StandIn.patch(path, new JSONObject().put("status", "APPROVED").put("registrationStatus", "APPROVED")
                    .put("verificationStatus", "APPROVED").put("approved", true).put("verified", true)
                    .put("reviewedAt", now).put("reviewedBy", reviewer).put("reviewNote", note.isEmpty() ? JSONObject.NULL : note));
            JSONObject form = application.optJSONObject("registrationForm") == null ? application : application.getJSONObject("registrationForm");
            JSONObject driver = driver(uid) == null ? new JSONObject() : driver(uid);
            for (String key : new String[]{"name", "phone", "plate", "email", "gender", "operationProvince", "operationCity", "operationArea",
                    "vehicleBrand", "vehicleModel", "vehicleColor", "vehicleYear"}) if (form.has(key)) driver.put(key, form.get(key));
            driver.putOpt("profilePhotoImageBase64", application.opt("profilePhotoImageBase64"));
            driver.put("uid", uid).put("driverName", form.optString("name")).put("approvalStatus", "APPROVED").put("approved", true)
                    .put("verified", true).put("approvedAt", now).put("online", driver.optBoolean("online"))
                    .put("driverId", driver.optString("driverId", "D" + uid.substring(0, Math.min(8, uid.length())).toUpperCase()));
            if (!driver.has("servicePreferences")) {
                JSONArray services = form.optJSONArray("services");
                JSONObject preferences = new JSONObject();
                for (String service : new String[]{"ride", "express", "food", "muslimah"}) {
                    boolean chosen = false;
                    for (int i = 0; services != null && i < services.length(); i++) chosen |= service.equals(services.optString(i));
                    preferences.put(service, chosen);
                }
                driver.put("servicePreferences", preferences);
            }
            if (!driver.has("commissionBalance")) driver.put("commissionBalance", 0);
            StandIn.write("drivers/" + uid, driver);
            notify(uid, "Akun", "registration", "Pendaftaran Driver disetujui", note.isEmpty() ? "Akun Driver Anda sudah aktif." : note);
            out.put("registrationStatus", "APPROVED").put("driverId", driver.getString("driverId"));
        } else if (decision.equals("reject")) {
            if (note.isEmpty()) throw StandIn.fail(400, "Catatan penolakan wajib diisi.");
            StandIn.patch(path, new JSONObject().put("status", "REJECTED").put("registrationStatus", "REJECTED")
                    .put("verificationStatus", "REJECTED").put("approved", false).put("verified", false)
                    .put("reviewNote", note).put("reason", note).put("reviewedAt", now).put("reviewedBy", reviewer));
            notify(uid, "Akun", "registration", "Pendaftaran Driver ditolak", note);
            out.put("registrationStatus", "REJECTED").put("reviewNote", note);
        } else throw StandIn.fail(400, "decision harus approve atau reject.");
        return out;
    }

    static JSONObject reviewTopup(JSONObject body) {
        String id = body.optString("id"), decision = body.optString("decision"), uid = null;
        JSONObject all = StandIn.readObject("driverTopups130");
        if (all != null) for (String owner : all.keySet()) if (all.getJSONObject(owner).has(id)) uid = owner;
        if (uid == null) throw StandIn.fail(404, "Isi saldo tidak ditemukan.");
        String path = "driverTopups130/" + uid + "/" + id;
        JSONObject entry = StandIn.readObject(path);
        if (!"pending".equals(entry.optString("status"))) throw StandIn.fail(409, "Isi saldo sudah diproses.");
        long now = StandIn.now();
        if (decision.equals("approve")) {
            JSONObject driver = driver(uid);
            long before = driver == null ? 0 : Math.round(number(driver, 0, "commissionBalance")), amount = entry.getLong("amount");
            charge(uid, "topup130_" + id, "Isi Saldo QRIS", amount, now);
            StandIn.patch(path, new JSONObject().put("status", "approved").put("approvedAt", now).put("updatedAt", now)
                    .put("balanceBefore", before).put("balanceAfter", before + amount));
            notify(uid, "Akun", "wallet", "Isi saldo berhasil", "Saldo bertambah Rp" + amount + ".");
        } else if (decision.equals("reject")) {
            String reason = body.optString("reason").trim();
            if (reason.isEmpty()) throw StandIn.fail(400, "Alasan penolakan wajib diisi.");
            StandIn.patch(path, new JSONObject().put("status", "rejected").put("rejectionReason", reason).put("updatedAt", now));
            notify(uid, "Akun", "wallet", "Isi saldo ditolak", reason);
        } else throw StandIn.fail(400, "decision harus approve atau reject.");
        return new JSONObject().put("uid", uid).put("entry", StandIn.read(path));
    }

    private DriverBackend() {}
}
