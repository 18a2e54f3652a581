/*
 * Shows and drives one delivery order, as either a food flow or an express parcel flow; express()
 * picks the flow again on every render. onCreate checks the order id, takes any cached order,
 * restores the saved UI state and the proof files kept in the cache directory, then draws. While
 * resumed, a 6-second tick polls the server through refresh(), and accepted GPS locations go to
 * the runtime and to ensureFoodRoute(), which asks for a road route in stages 2 and 5. Driver
 * actions go through command() or their own runtime.submit calls, guarded by the busy flag. Each
 * result replaces the shared order JSON and rebuilds the whole screen, so view fields such as map,
 * clock, body and note only point at the latest layout.
 */
package id.biz.satset.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverSession;
import id.biz.satset.driver.backend.ExpressFlow;
import id.biz.satset.driver.backend.FoodFlow;
import id.biz.satset.driver.backend.FoodOrderData;
import id.biz.satset.driver.backend.FoodRoadSnapshot;
import id.biz.satset.driver.backend.FoodRouteState;
import id.biz.satset.driver.backend.OrderCommands;
import id.biz.satset.driver.backend.RideFlow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderDetailActivity extends Activity {
  private static final int GREEN = 0xff008b21, RED = 0xffe72735, NAVY = 0xff091837, BLUE = 0xff0066e9;
  /**
   * Runs the polling tick, the load timeout and other delayed work on the main looper, the same
   * thread that builds and changes the views.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private DriverRuntime runtime;
  private String orderId;
  /**
   * Starts as an empty object, and length() == 0 means "not loaded yet". Both render paths then
   * show a sync or error message, and refresh() draws its error screen only in that state.
   */
  private JSONObject order = new JSONObject();
  private TileMapView map;
  private TextView clock;
  private LinearLayout body;
  /**
   * busy blocks new commands and refreshes while a server call runs. loading marks a fetch in
   * flight. resumed gates the tick and route requests. foodPresentationRequested limits the
   * presentation fetch to once per activity instance.
   */
  private boolean arrivalPreview, rating, busy, loading, resumed, foodPresentationRequested;
  /**
   * Every refresh takes a new sequence number, and the timeout bumps it again. A reply whose
   * captured number no longer matches is dropped, so a late answer cannot overwrite newer state.
   */
  private long loadSequence;
  /**
   * Added to the five-minute pickup wait deadline in updateClock(); it is kept across recreation
   * through the saved state bundle.
   */
  private long extraWait;
  /**
   * Chosen star count from the rating form. Zero means nothing is chosen yet, and submitting is
   * refused until it is at least 1.
   */
  private int stars;
  private EditText note;
  private File deliveryPhoto, signatureFile;
  private final Set<String> tags = new LinkedHashSet<>();
  /**
   * draft mirrors the note field so the text survives re-renders and recreation. sessionOwner is
   * the session uid captured in onCreate and checked again in every onResume.
   */
  private String draft = "", loadError = "", sessionOwner = "";
  /**
   * Checkbox states whose indexes match the label arrays built in renderFoodExact: three pickup
   * checks and two handover checks. departFood() and completeFood() refuse to go on unless every
   * entry is true.
   */
  private final boolean[] pickupChecks = new boolean[3], deliveryChecks = new boolean[2];
  /**
   * Last accepted location. Map setup, route requests and the Google Maps fallback all read it; it
   * stays null until a live update or seedFoodGps() supplies one.
   */
  private Location fix;
  private LocationManager locations;
  private final LocationListener gps = new LocationListener() {
    public void onLocationChanged(Location location) {
      // Drops locations older than 2 minutes, stamped more than 5 seconds in the future, lacking
      // accuracy, or with an accuracy radius over 100 m. For example, an accurate fix taken 150
      // seconds ago is ignored.
      if (System.currentTimeMillis() - location.getTime() > 120_000
          || location.getTime() > System.currentTimeMillis() + 5_000
          || !location.hasAccuracy() || location.getAccuracy() > 100f) return;
      // Keeps a copy through Location's copy constructor, so the stored value is independent of
      // the object the listener received.
      fix = new Location(location);
      if (map != null) {
        map.locate(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        if (location.hasBearing()) map.setHeading(location.getBearing());
      }
      // Every accepted location is forwarded to the runtime. The route check that follows
      // throttles itself, so calling it on each update does not mean a request each time.
      runtime.sendLocation(location);
      ensureFoodRoute(false);
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    public void onProviderEnabled(String p) {}
    public void onProviderDisabled(String p) {}
  };
  /**
   * Polling loop: it re-posts itself every 6 seconds only while resumed. onPause removes it, and
   * the resumed check stops a run that was already queued.
   */
  private final Runnable tick = new Runnable() {
    public void run() {
      if (!resumed) return;
      refresh(false);
      updateClock();
      handler.postDelayed(this, 6_000);
    }
  };
  /**
   * Validates the id, prefers a cached copy of the order for the first paint, restores instance
   * state, then renders before any network reply arrives.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(0xff063c8c);
    getWindow().setNavigationBarColor(NAVY);
    runtime = DriverRuntime.get(this);
    // If reading the session throws, the owner stays empty; onResume then finishes the screen
    // unless the session also reports an empty uid.
    try { sessionOwner = DriverSession.get(this).uid(); } catch (Exception ignore) {}
    orderId = getIntent().getStringExtra("orderId");
    // Accepts only 1 to 128 letters, digits, underscores or hyphens. The id is later used in cache
    // file names and server calls; anything else, including a missing extra, closes the screen at
    // once.
    if (orderId == null || !orderId.matches("[A-Za-z0-9_-]{1,128}")) { finish(); return; }
    // A cached entry with an "order" object supplies both the id and the body, so the first render
    // can show data before the first poll.
    JSONObject cached = runtime.cachedActiveOrder(orderId);
    if (cached.optJSONObject("order") != null) {
      orderId = cached.optString("id");
      order = cached.optJSONObject("order");
      // Ride orders are handed to the screen that DriverRuntime.detail builds, and this activity
      // closes without drawing anything.
      if (RideFlow.supported(order)) {
        startActivity(DriverRuntime.detail(this, orderId, order));
        finish();
        return;
      }
    }
    // Restores UI-only state. The order itself is never restored from the bundle; it comes from
    // the cache or the next poll.
    if (saved != null) {
      arrivalPreview = saved.getBoolean("arrival");
      rating = saved.getBoolean("rating");
      extraWait = saved.getLong("extraWait");
      stars = saved.getInt("stars");
      draft = saved.getString("draft", "");
      // getStringArrayList can return null for a missing key, so an empty list is used in that
      // case before addAll.
      tags.addAll(saved.getStringArrayList("tags") == null ? Collections.<String>emptyList() : saved.getStringArrayList("tags"));
    }
    // Proof images use fixed names built from the order id, so a photo or signature taken before
    // recreation or a restart is found again. The file's existence decides whether that proof
    // counts as present.
    File saved_photo = new File(getCacheDir(), "food-" + orderId + "-photo.jpg");
    File saved_signature = new File(getCacheDir(), "food-" + orderId + "-signature.png");
    deliveryPhoto = saved_photo.exists() ? saved_photo : null;
    signatureFile = saved_signature.exists() ? saved_signature : null;
    // Checks the two pickup photo slots, 0 and 1, which matches the two-photo limit enforced in
    // refreshPickupPhotos().
    for (int slot = 0; slot < 2; slot++) {
      File saved_pickup = new File(getCacheDir(), "express-" + orderId + "-pickup-" + slot + ".jpg");
      if (saved_pickup.exists()) pickupPhotos.add(saved_pickup);
    }
    if (saved != null) {
      selectingPickup = saved.getBoolean("selectingPickup");
      pickupDraft = saved.getString("pickupDraft", "");
      receiverDraft = saved.getString("receiverDraft", "");
    }
    if (saved != null) {
      boolean[] savedPickup = saved.getBooleanArray("pickupChecks");
      boolean[] savedDelivery = saved.getBooleanArray("deliveryChecks");
      // Copies at most 3 and 2 entries, so a saved array of a different length cannot overflow the
      // fixed arrays.
      if (savedPickup != null) System.arraycopy(savedPickup, 0, pickupChecks, 0, Math.min(3, savedPickup.length));
      if (savedDelivery != null) System.arraycopy(savedDelivery, 0, deliveryChecks, 0, Math.min(2, savedDelivery.length));
    }
    // Draws now with whatever is known. With no cached order this shows the sync message, and the
    // first network fetch starts from the tick posted in onResume.
    render();
  }
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean("selectingPickup", selectingPickup);
    out.putString("pickupDraft", pickupDraft);
    out.putString("receiverDraft", receiverDraft);
    out.putBooleanArray("pickupChecks", pickupChecks); out.putBooleanArray("deliveryChecks", deliveryChecks);
    out.putBoolean("arrival", arrivalPreview); out.putBoolean("rating", rating);
    out.putLong("extraWait", extraWait); out.putInt("stars", stars);
    // Takes the live note field text when one exists on screen, and otherwise the mirrored draft.
    out.putString("draft", note == null ? draft : note.getText().toString());
    out.putStringArrayList("tags", new ArrayList<>(tags));
  }
  @SuppressWarnings("MissingPermission")
  @Override protected void onResume() {
    // On every resume, checks the session, starts polling and location updates, and kicks off
    // route work from the last known location.
    super.onResume();
    try {
      // A different signed-in uid clears the order and closes the screen, so one account's order
      // does not stay shown under another. Any error while reading the session also closes it.
      if (!sessionOwner.equals(DriverSession.get(this).uid())) { order = new JSONObject(); finish(); return; }
    } catch (Exception failed) { finish(); return; }
    resumed = true;
    // Posting the tick right away triggers an immediate refresh instead of waiting 6 seconds.
    handler.post(tick);
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    // GPS updates arrive at 3 s or 3 m and network updates at 6 s or 5 m, each only with its
    // permission granted. A RuntimeException, such as a missing provider, is swallowed so resume
    // goes on.
    try {
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3_000, 3, gps);
      if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 6_000, 5, gps);
    } catch (RuntimeException ignore) {}
    // Seeds a location from last-known positions so a route can be requested without waiting for a
    // fresh update.
    seedFoodGps();
    ensureFoodRoute(false);
  }
  @Override protected void onPause() {
    // Stops polling and location updates while not visible; the resumed flag also prevents
    // ensureFoodRoute from requesting routes.
    resumed = false; handler.removeCallbacks(tick);
    if (locations != null) try { locations.removeUpdates(gps); } catch (SecurityException ignore) {}
    super.onPause();
  }
  @Override protected void onDestroy() {
    // Dismisses an open pickup sheet and removes all pending callbacks, including the 25-second
    // load timeout and the tick.
    if (pickupSheet != null) pickupSheet.dismiss();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
  /**
   * Fetches the order once, unless a fetch or a command is already running, so a poll reply cannot
   * overwrite the result of an action in flight. force marks a user-triggered retry: it always
   * re-renders and shows errors.
   */
  private void refresh(boolean force) {
    if (loading || busy) return;
    loading = true;
    long sequence = ++loadSequence;
    // Watchdog: if the same fetch is still pending after 25 s, it clears loading and bumps the
    // sequence so the late reply is ignored. The error screen appears only when no order has been
    // loaded yet.
    handler.postDelayed(() -> {
      if (loading && sequence == loadSequence && !isFinishing() && !isDestroyed()) {
        loading = false; loadSequence++;
        loadError = "Pemuatan terlalu lama. Periksa koneksi lalu coba lagi.";
        if (order.length() == 0) render();
      }
    }, 25_000);
    runtime.submit(repository -> repository.order(orderId), (fresh, error) -> {
      // Replies from superseded or timed-out fetches are discarded before any state changes.
      if (sequence != loadSequence) return;
      loading = false;
      if (isFinishing() || isDestroyed()) return;
      // With no order yet, the error replaces the screen. With an order already shown, the error
      // only appears as a toast when the user forced the refresh, so background polls fail
      // quietly.
      if (error != null) { loadError = error; if (order.length() == 0) render(); else if (force) message(error); return; }
      loadError = "";
      // An order that turns out to be a ride moves to that screen, as in onCreate.
      if (RideFlow.supported(fresh)) {
        startActivity(DriverRuntime.detail(this, orderId, fresh));
        finish();
        return;
      }
      // Unsupported services get a plain text view built from fresh; the order field keeps its
      // previous value in that case.
      if (!FoodFlow.supported(fresh) && !ExpressFlow.supported(fresh)) { generic(fresh); return; }
      int oldStage = stage();
      // Change is detected by comparing serialized JSON. Key order in toString() affects this, so
      // identical data in a different order counts as changed.
      boolean unchanged = fresh.toString().equals(order.toString());
      order = fresh;
      loadFoodPresentation();
      ensureFoodRoute(false);
      // Rebuilds when forced, when the stage changes, or when content changed outside stages 4 and
      // 6. In those two stages, routine polls do not rebuild the form the driver is filling in.
      // Field order and food presentation are updated either way.
      if (force || oldStage != stage() || (!unchanged && stage() != 6 && stage() != 4)) render();
    });
  }
  /**
   * Sends one order command and re-renders twice: first with busy set, so buttons read
   * "Memproses…" and are disabled, then after the reply. Repeat calls while busy are ignored.
   */
  private void command(OrderCommands.Action action, String value) {
    if (busy) return;
    busy = true; render();
    runtime.submit(repository -> repository.command(orderId, action, value), (fresh, error) -> {
      busy = false;
      if (isFinishing() || isDestroyed()) return;
      if (error != null) message(error); else {
        // A successful command replaces the order with the server's reply and drops the arrival
        // preview flag.
        order = fresh; arrivalPreview = false;
        // A COMPLETE reply that the server has not yet marked completed is reported, but the
        // returned order is still kept.
        if (action == OrderCommands.Action.COMPLETE && !RideFlow.completed(fresh)) message("Penyelesaian masih diproses server.");
      }
      // Runs on both success and error so buttons become active again, then asks the runtime to
      // poll its order list.
      render(); runtime.pollOrders();
    });
  }
  /**
   * Stage numbers come from FoodFlow.stage. The strips label 1 as the response deadline, 2 as step
   * 1 of 3, 4 as at the merchant, 5 as delivering, 6 as ready to finish and 7 as done;
   * renderFoodExact treats 0 as ended.
   */
  private int stage() { return FoodFlow.stage(order); }
  /**
   * Rebuilds the whole content view for the current flow; a finishing or destroyed activity is
   * skipped so late callbacks do not touch it.
   */
  private void render() {
    if (isFinishing() || isDestroyed()) return;
    if (express()) renderExpress();
    else renderFoodExact();
  }
  /**
   * Compact food header: icon, order id and a stage badge. In stage 1 it also creates the
   * countdown TextView and stores it in clock so each tick can update it.
   */
  private void serviceStrip() {
    LinearLayout card = card(); LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    SymbolView icon = new SymbolView(this, "food", 0xff9300df); icon.setBackground(bg(0xffecd9ff, 12));
    top.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(42)));
    LinearLayout text = column(); text.setPadding(dp(9), 0, 0, 0);
    text.addView(text("Kilat Food", 17, NAVY, true)); text.addView(text("ID Pesanan: " + orderId, 12, NAVY, false));
    top.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    int stage = stage(); LinearLayout badge = column(); badge.setPadding(dp(10), dp(6), dp(10), dp(6));
    // Amber badge for stages 1 and 5, green for 4 and 6, blue otherwise.
    badge.setBackground(bg(stage == 1 || stage == 5 ? 0xffffe8b1 : (stage == 4 || stage == 6 ? 0xffdcf6df : 0xffdfeaff), 12));
    badge.addView(text(stage == 1 ? "Batas Respons" : stage == 2 ? "Tahap 1 dari 3" : stage == 4 ? "Tiba di Merchant" : stage == 5 ? "Sedang Mengantar" : stage == 6 ? "Siap Diselesaikan" : "Selesai", 10, NAVY, true));
    if (stage == 1) { clock = text("", 15, RED, true); badge.addView(clock); updateClock(); }
    top.addView(badge); card.addView(top);
  }
  private void customer() {
    LinearLayout card = card(); LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(new SymbolView(this, "user", BLUE), new LinearLayout.LayoutParams(dp(44), dp(48)));
    LinearLayout identity = column(); identity.addView(text("Pelanggan", 10, NAVY, false));
    identity.addView(text(value("customerName", "recipientName"), 16, NAVY, true));
    // The rating line is added only when the server sends a JSON number; strings or missing values
    // show nothing.
    Object rating = order.opt("customerAverageRating"); if (rating instanceof Number) identity.addView(text("Rating " + rating, 11, NAVY, false));
    top.addView(identity, new LinearLayout.LayoutParams(0, -2, 1)); contact(top, "Chat", "chat", BLUE, this::chat); contact(top, "Telepon", "phone", GREEN, this::phone);
    card.addView(top);
  }
  private void addresses() {
    LinearLayout card = card();
    row(card, "Titik Jemput", value("pickupAddress", "from"), GREEN);
    row(card, "Tujuan", value("destinationAddress", "to", "deliveryAddress"), RED);
    // The fare estimate row is hidden once the order is completed (stage 7).
    if (stage() != 7) row(card, "Estimasi Tarif", RideFlow.money(order, "customerTotal"), GREEN);
  }
  /**
   * Builds the map frame and appends it to body, so body must belong to the current layout. The
   * route shown is the road route from ensureFoodRoute when it belongs to this stage, otherwise
   * the server polyline: pickupRoutePoints in stages 2 to 4 and routePoints elsewhere.
   */
  private void addMap(int height) {
    FrameLayout frame = new FrameLayout(this); map = new TileMapView(this); frame.addView(map, new FrameLayout.LayoutParams(-1, -1));
    if (fix != null) map.locate(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy());
    JSONArray route = foodRoadStage == stage() && foodRoadPoints != null ? foodRoadPoints
        : order.optJSONArray(stage() == 2 || stage() == 3 || stage() == 4 ? "pickupRoutePoints" : "routePoints");
    if (route != null) {
      ArrayList<Double> lats = new ArrayList<>(), lons = new ArrayList<>();
      // Reads at most 5,000 points and skips entries that are not objects, are not finite, or fall
      // outside latitude ±85 and longitude ±180. Example: a point with lat 91 is dropped while its
      // neighbours stay.
      for (int i = 0; i < Math.min(route.length(), 5_000); i++) {
        JSONObject p = route.optJSONObject(i); if (p == null) continue;
        double lat = RideFlow.number(p, "lat", "latitude"), lon = RideFlow.number(p, "lon", "lng", "longitude");
        if (Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 85 && Math.abs(lon) <= 180) { lats.add(lat); lons.add(lon); }
      }
      double[] routeLats = new double[lats.size()], routeLons = new double[lons.size()];
      for (int i = 0; i < routeLats.length; i++) { routeLats[i] = lats.get(i); routeLons[i] = lons.get(i); }
      map.setRoute(routeLats, routeLons);
      // fitRoute is posted so it runs after layout, when the map has a real size.
      map.post(map::fitRoute);
    } else {
      double[] target = target();
      // With no route, centers on the current target only when no GPS location exists; otherwise
      // the earlier locate call already positioned the map.
      if (Double.isFinite(target[0]) && Double.isFinite(target[1]) && fix == null) map.centerAt(target[0], target[1]);
    }
    map.setOrderPins(RideFlow.number(order, "pickupLat", "fromLat"), RideFlow.number(order, "pickupLon", "pickupLng", "fromLng"),
        RideFlow.number(order, "destinationLat", "toLat"), RideFlow.number(order, "destinationLon", "destinationLng", "toLng"));
    // Express screens attach their own tool column and popup, then return before the food-style
    // Navigasi/Lokasi buttons are added.
    if (express()) {
      expressMapTools(frame);
      body.addView(frame, new LinearLayout.LayoutParams(-1, dp(height)));
      return;
    }
    LinearLayout tools = column();
    small(tools, "Navigasi", BLUE, this::navigation); small(tools, "Lokasi", BLUE, map::centerOnDriverClose);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(69), -2, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    params.rightMargin = dp(5); frame.addView(tools, params); body.addView(frame, new LinearLayout.LayoutParams(-1, dp(height)));
  }
  /**
   * Stage 5 points at the destination, with deliveryLat/deliveryLng as the last fallback keys.
   * Every other stage points at the pickup location.
   */
  private double[] target() {
    return stage() == 5 ? new double[] { RideFlow.number(order, "destinationLat", "toLat", "deliveryLat"),
        RideFlow.number(order, "destinationLon", "destinationLng", "toLng", "deliveryLng") }
        : new double[] { RideFlow.number(order, "pickupLat", "fromLat"), RideFlow.number(order, "pickupLon", "pickupLng", "fromLng") };
  }
  /**
   * Offers in-app route viewing or an external directions link; express orders use their overlay
   * popup instead of this dialog.
   */
  private void navigation() {
    if (express()) { expressNavigation(); return; }
    LinearLayout content = column(); content.setPadding(dp(16), dp(8), dp(16), dp(12));
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Pilih Navigasi Peta").setView(content).setNegativeButton("Tutup", null).create();
    TextView inApp = text("Navigasi Kilat  ›\nGunakan peta & navigasi di dalam aplikasi", 15, NAVY, true);
    inApp.setPadding(dp(8), dp(12), dp(8), dp(12)); content.addView(inApp);
    // In-app choice turns on map following and fits the route when one exists; without a route it
    // suggests the external option.
    inApp.setOnClickListener(view -> { dialog.dismiss(); if (map != null) { map.setFollowing(true); if (map.hasRoute()) map.fitRoute(); else message("Rute jalan belum tersedia dari server. Gunakan Google Maps untuk petunjuk arah."); } });
    TextView google = text("Google Maps  ›\nBuka rute di aplikasi Google Maps", 15, NAVY, true); google.setPadding(dp(8), dp(12), dp(8), dp(12));
    content.addView(google);
    google.setOnClickListener(view -> { double[] target = target();
      // Rejects non-finite or out-of-range coordinates, then opens a directions URL in two-wheeler
      // mode. When no app can handle it, the dialog stays open and a toast is shown.
      if (!Double.isFinite(target[0]) || !Double.isFinite(target[1]) || Math.abs(target[0]) > 85 || Math.abs(target[1]) > 180) { message("Koordinat tujuan belum tersedia."); return; }
      Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + target[0] + "," + target[1] + "&travelmode=two-wheeler");
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); dialog.dismiss(); } catch (ActivityNotFoundException failed) { message("Aplikasi navigasi belum tersedia."); } });
    dialog.show();
  }
  /**
   * Four-step progress row. Steps before an index are blue: 3 from stage 5 on, 2 from stage 3,
   * otherwise 1. Example: stage 4 gives 2, so "Menuju Jemput" and "Tiba di Lokasi Jemput" are
   * blue. In stage 2, tapping the second step sets arrivalPreview and redraws.
   */
  private void steps(int stage) {
    LinearLayout card = card(); LinearLayout row = new LinearLayout(this);
    String[] labels = { "Menuju\nJemput", "Tiba di\nLokasi Jemput", "Menuju\nTujuan", "Selesai" };
    String[] symbols = { "bike", "user", "flag", "check" };
    for (int i = 0; i < 4; i++) {
      int color = i < (stage >= 5 ? 3 : (stage >= 3 ? 2 : 1)) ? BLUE : 0xff82899a;
      LinearLayout column = column(); column.setGravity(Gravity.CENTER);
      column.addView(new SymbolView(this, symbols[i], color), new LinearLayout.LayoutParams(dp(29), dp(29)));
      TextView label = text(labels[i], 10, color, true); label.setGravity(Gravity.CENTER); column.addView(label);
      row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
      if (i == 1 && stage == 2) column.setOnClickListener(view -> { arrivalPreview = true; render(); });
    }
    card.addView(row);
  }
  /**
   * Confirmation dialog for finishing a trip. The background task checks the order again so a
   * repeated tap on an already completed order just returns it.
   */
  private void complete() {
    new AlertDialog.Builder(this).setTitle("Selesaikan Perjalanan?")
        .setMessage("Apakah Anda yakin telah mengantarkan pelanggan ke tujuan dengan aman?\n\nTujuan: " + value("destinationAddress", "to") + "\nTotal Tarif: " + RideFlow.money(order, "customerTotal"))
        .setNegativeButton("Batal", null)
        .setPositiveButton("Ya, Selesaikan", (dialog, which) -> { if (busy) return; busy = true; render();
          runtime.submit(repository -> {
            JSONObject current = repository.order(orderId); if (RideFlow.completed(current)) return current;
            // Sends ARRIVE_DESTINATION first when destinationArrivedAt is not set, because
            // completion follows arrival; its reply is not used.
            if (current.optLong("destinationArrivedAt") <= 0) repository.command(orderId, OrderCommands.Action.ARRIVE_DESTINATION, null);
            return repository.command(orderId, OrderCommands.Action.COMPLETE, null);
          }, (fresh, error) -> { busy = false; if (isFinishing() || isDestroyed()) return; if (error != null) message(error); else { order = fresh; if (!RideFlow.completed(order)) message("Penyelesaian belum dikonfirmasi server. Coba muat ulang."); } render(); runtime.refresh(); });
        }).show();
  }
  /**
   * Asks for a reason of 1 to 500 characters after trimming. An invalid entry only shows a toast;
   * the builder's positive button still closes the dialog.
   */
  private void cancel() {
    EditText reason = new EditText(this); reason.setHint("Alasan pembatalan");
    new AlertDialog.Builder(this).setTitle("Batalkan Pesanan?").setView(reason).setNegativeButton("Kembali", null)
        .setPositiveButton("Batalkan", (dialog, which) -> { String value = reason.getText().toString().trim();
          if (value.isEmpty() || value.length() > 500) { message("Isi alasan pembatalan, maksimal 500 karakter."); return; }
          command(OrderCommands.Action.CANCEL, value); }).show();
  }
  /**
   * Declines the current dispatch offer, using an empty offer id when dispatchOffer445 is missing.
   * busy is set without a re-render; on success the runtime polls its orders and the screen
   * closes.
   */
  private void reject() {
    JSONObject offer = order.optJSONObject("dispatchOffer445");
    String offerId = offer == null ? "" : offer.optString("offerId");
    if (busy) return; busy = true;
    runtime.submit(repository -> repository.rejectOffer(orderId, offerId), (response, error) -> {
      busy = false;
      if (isFinishing() || isDestroyed()) return;
      if (error != null) {
        message(error);
        render();
      } else {
        runtime.pollOrders();
        finish();
      }
    });
  }
  /**
   * Fetches the order again so the unlock state and number are current. It dials only when
   * customerContact545.unlocked is true and the cleaned number passes the check; ACTION_DIAL opens
   * the dialer without placing the call.
   */
  private void phone() {
    runtime.submit(repository -> repository.order(orderId), (fresh, error) -> {
      if (isFinishing() || isDestroyed()) return;
      if (error != null) { message(error); return; }
      JSONObject contact = fresh.optJSONObject("customerContact545");
      if (contact == null || !contact.optBoolean("unlocked")) { message("Telepon belum dibuka oleh server. Hubungi pelanggan melalui chat terlebih dahulu."); return; }
      // Keeps only '+' and digits, trying customerPhone then customerPhoneNumber. Example: "(021)
      // 555-0100" becomes "0215550100", ten digits, which matches the 6 to 16 digit pattern.
      String phone = fresh.optString("customerPhone", fresh.optString("customerPhoneNumber", "")).replaceAll("[^+0-9]", "");
      if (!phone.matches("\\+?[0-9]{6,16}")) { message("Nomor telepon belum tersedia."); return; }
      try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))); } catch (ActivityNotFoundException failed) { message("Aplikasi telepon tidak tersedia."); }
    });
  }
  /**
   * Chat dialog: a scrolling transcript that reloads every 3 s while shown, and an input of up to
   * 2,000 characters.
   */
  private void chat() {
    LinearLayout content = column(); content.setPadding(dp(16), dp(8), dp(16), dp(8));
    TextView transcript = text("Memuat percakapan…", 14, NAVY, false);
    ScrollView scroll = new ScrollView(this); scroll.addView(transcript); content.addView(scroll, new LinearLayout.LayoutParams(-1, dp(240)));
    EditText input = new EditText(this); input.setHint("Tulis pesan"); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2_000) }); content.addView(input);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Chat Pelanggan").setView(content).setNegativeButton("Tutup", null).setPositiveButton("Kirim", null).create();
    // Messages arrive as a keyed object. Values are collected, sorted by createdAt (missing counts
    // as 0), and each shown as sender name, role or "Pesan", then the message or text field.
    Runnable load = () -> runtime.submit(repository -> repository.chat(orderId), (messages, error) -> {
      // Replies that arrive after the dialog closed are ignored, so no view of a dismissed dialog
      // is changed.
      if (!dialog.isShowing()) return;
      if (error != null) { transcript.setText(error); return; }
      ArrayList<JSONObject> values = new ArrayList<>(); Iterator<String> keys = messages.keys();
      while (keys.hasNext()) { JSONObject value = messages.optJSONObject(keys.next()); if (value != null) values.add(value); }
      values.sort(Comparator.comparingLong(value -> value.optLong("createdAt")));
      StringBuilder builder = new StringBuilder();
      for (JSONObject value : values) builder.append(value.optString("senderName", value.optString("senderRole", value.optString("sender", "Pesan"))))
          .append(": ").append(value.optString("message", value.optString("text"))).append("\n\n");
      transcript.setText(builder.length() == 0 ? "Belum ada pesan." : builder.toString());
    });
    // Polling starts in the show listener and re-posts on the decor view only while the dialog
    // shows and the activity is alive, so closing the dialog ends the loop.
    dialog.setOnShowListener(ignored -> { load.run(); dialog.getWindow().getDecorView().postDelayed(new Runnable() {
      public void run() { if (dialog.isShowing() && !isFinishing() && !isDestroyed()) { load.run(); dialog.getWindow().getDecorView().postDelayed(this, 3_000); } }
    }, 3_000);
      // The send handler is attached after show() to replace the default one that would dismiss
      // the dialog. Blank text is ignored, the button is disabled during the send, and each
      // message gets a fresh random "driver-" id.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { String text = input.getText().toString(); if (text.trim().isEmpty()) return;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); String id = "driver-" + UUID.randomUUID();
        runtime.submit(repository -> repository.sendChat(orderId, id, text), (response, error) -> { if (!dialog.isShowing()) return;
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          // On success the input is cleared and the transcript reloads at once instead of waiting
          // for the next 3 s poll.
          if (error != null) message(error); else { input.setText(""); load.run(); } });
      }); });
    dialog.show();
  }
  /**
   * Green "trip finished" card with artwork; it is appended to body like every other card.
   */
  private void success() {
    LinearLayout card = card(); card.setBackground(bg(0xffe5f8e9, 12)); card.addView(new RideArtwork(this, true), new LinearLayout.LayoutParams(-1, dp(48)));
    card.addView(text("Perjalanan Selesai", 24, GREEN, true));
    card.addView(text("Terima kasih telah mengantar pelanggan dengan aman.", 12, NAVY, false));
  }
  /**
   * Customer rating form. Stars, tags and note text live in the stars, tags and draft fields, so a
   * rebuild or recreation keeps them.
   */
  private void ratingForm() {
    LinearLayout card = card(); TextView heading = text("Beri Penilaian untuk Pelanggan", 16, NAVY, true); heading.setGravity(Gravity.CENTER); card.addView(heading);
    RatingBar bar = new RatingBar(this); bar.setNumStars(5); bar.setStepSize(1); bar.setRating(stars); card.addView(bar, new LinearLayout.LayoutParams(-2, -2));
    bar.setOnRatingBarChangeListener((ratingBar, value, user) -> stars = (int) value);
    body.addView(text("Apa yang paling menggambarkan pelanggan ini?", 14, NAVY, true));
    String[] labels = { "Ramah", "Tepat Waktu", "Lokasi Sesuai", "Komunikatif", "Lainnya" }; LinearLayout row = null;
    for (int i = 0; i < labels.length; i++) { final String item = labels[i];
      // Starts a new checkbox row every third label, so the five tags fill one row of three and
      // one of two.
      if (i % 3 == 0) { row = new LinearLayout(this); body.addView(row); } CheckBox box = new CheckBox(this); box.setText(item); box.setTextSize(12); box.setChecked(tags.contains(item));
      box.setOnCheckedChangeListener((button, checked) -> { if (checked) tags.add(item); else tags.remove(item); });
      row.addView(box, new LinearLayout.LayoutParams(0, -2, 1)); }
    body.addView(text("Tulis Catatan (Opsional)", 14, NAVY, true)); note = new EditText(this); note.setHint("Contoh: Pelanggan ramah dan kooperatif."); note.setMinLines(3);
    note.setGravity(Gravity.TOP); note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) }); note.setText(draft); body.addView(note);
    button("Kirim Penilaian", GREEN, () -> { if (stars < 1) { message("Pilih penilaian bintang terlebih dahulu."); return; } if (busy) return;
      // Joins the tags and the trimmed note. Example: tags Ramah and Komunikatif with note "ok"
      // give "Ramah, Komunikatif. ok"; with no tags only the note is sent.
      String packed = String.join(", ", tags) + (tags.isEmpty() ? "" : ". ") + note.getText().toString().trim(); busy = true;
      runtime.submit(repository -> repository.rideReview(orderId, stars, packed), (response, error) -> { busy = false;
        if (isFinishing() || isDestroyed()) return; if (error != null) message(error); else { message("Penilaian tersimpan."); finish(); } }); });
    button("Lewati", NAVY, this::finish);
  }
  /**
   * Countdown shown in the stage badge: the offer's expiresAt in stage 1, otherwise
   * pickupArrivedAt plus 5 minutes plus extraWait. A deadline of 0 or less shows a waiting
   * message. Remaining seconds are clamped at 0 and shown as mm:ss, so 125 s left reads "02:05".
   */
  private void updateClock() {
    if (clock == null) return;
    JSONObject offer = order.optJSONObject("dispatchOffer445");
    long deadline = stage() == 1 ? (offer == null ? 0 : offer.optLong("expiresAt")) : order.optLong("pickupArrivedAt") + 5 * 60_000 + extraWait;
    if (deadline <= 0) { clock.setText("Menunggu waktu server"); return; }
    long seconds = Math.max(0, (deadline - System.currentTimeMillis()) / 1_000);
    clock.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
  }
  private String date() {
    long value = order.optLong("completedAt");
    // Formats completedAt with the Indonesian locale, or shows a dash when it is missing or not
    // positive.
    return value > 0 ? new SimpleDateFormat("dd MMM yyyy, HH:mm", new Locale("id", "ID")).format(new Date(value)) : "—";
  }
  /**
   * Returns the first key holding a non-empty string. Numbers and other types are skipped, and "—"
   * is the final fallback.
   */
  private String value(String... keys) {
    for (String key : keys) {
      Object value = order.opt(key);
      if (value instanceof String && !((String) value).isEmpty()) return (String) value;
    }
    return "—";
  }
  /**
   * Reads a number with one fallback key. When the road route belongs to the current stage, keys
   * containing "distance" or "eta" are overridden by its distance or minutes. The output uses one
   * decimal and Indonesian formatting, so 2.46 with " km" gives "2,5 km"; negative or non-finite
   * values give "—".
   */
  private String number(String primary, String fallback, String suffix) {
    double value = RideFlow.number(order, primary, fallback);
    if (foodRoadStage == stage()) {
      if (primary.toLowerCase(Locale.ROOT).contains("distance") && Double.isFinite(foodRouteKm)) value = foodRouteKm;
      if (primary.toLowerCase(Locale.ROOT).contains("eta") && Double.isFinite(foodRouteMinutes))
        value = foodRouteMinutes;
    }
    return Double.isFinite(value) && value >= 0 ? String.format(new Locale("id", "ID"), "%.1f", value) + suffix : "—";
  }
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private GradientDrawable bg(int color, int radius) { GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(radius)); return background; }
  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  /**
   * Every card attaches itself to body, so callers must only use it after a render has created
   * body for the current layout.
   */
  private LinearLayout card() { LinearLayout card = column(); card.setPadding(dp(8), dp(6), dp(8), dp(6)); card.setBackground(bg(Color.WHITE, 12)); card.setElevation(dp(1));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(6); params.bottomMargin = dp(3); body.addView(card, params); return card; }
  private TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
  /**
   * Label-value row with a 0.9 to 1.4 width split. A white value colour also makes the label
   * white, for rows on the dark timeline gradient.
   */
  private void row(LinearLayout parent, String label, String value, int color) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(3), dp(5), dp(3), dp(5));
    TextView name = text(label, 12, color == Color.WHITE ? Color.WHITE : NAVY, false), amount = text(value, 13, color, true); amount.setGravity(Gravity.RIGHT);
    row.addView(name, new LinearLayout.LayoutParams(0, -2, .9f)); row.addView(amount, new LinearLayout.LayoutParams(0, -2, 1.4f)); parent.addView(row); }
  /**
   * Full-width action button. While busy it reads "Memproses…" and is disabled, and the click also
   * checks busy again so a stale button cannot start a second action.
   */
  private void button(String label, int color, Runnable action) {
    TextView button = text(busy ? "Memproses…" : label, 15, color == GREEN ? Color.WHITE : color, true); button.setGravity(Gravity.CENTER);
    button.setPadding(dp(8), dp(7), dp(8), dp(7)); GradientDrawable background = bg(color == GREEN ? GREEN : Color.WHITE, 9);
    if (color != GREEN) background.setStroke(dp(1), color); button.setBackground(background); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8);
    button.setMinHeight(dp(39)); body.addView(button, params); button.setEnabled(!busy); button.setOnClickListener(view -> { if (!busy) action.run(); }); }
  private void contact(LinearLayout parent, String label, String symbol, int background, Runnable action) {
    LinearLayout column = column(); column.setGravity(Gravity.CENTER); column.setPadding(dp(3), dp(2), dp(3), dp(2)); column.setBackground(bg(0xffeff5fc, 8));
    SymbolView icon = new SymbolView(this, symbol, Color.WHITE); icon.setBackground(bg(background, 8)); column.addView(icon, new LinearLayout.LayoutParams(dp(33), dp(29)));
    TextView name = text(label, 10, NAVY, false); name.setGravity(Gravity.CENTER); column.addView(name);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(47), -2); params.leftMargin = dp(4); parent.addView(column, params);
    column.setOnClickListener(view -> action.run()); }
  private void small(LinearLayout parent, String label, int color, Runnable action) {
    TextView button = text(label, 11, color, true); button.setGravity(Gravity.CENTER); button.setPadding(dp(5), dp(9), dp(5), dp(9));
    button.setBackground(bg(0xffeef5ff, 9)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(40)); params.setMargins(dp(3), dp(3), dp(3), dp(3));
    parent.addView(button, params); button.setOnClickListener(view -> action.run()); }
  private void info(String value, boolean highlight) {
    TextView view = text(value, 12, highlight ? 0xff164c23 : NAVY, false); view.setPadding(dp(9), dp(8), dp(9), dp(8));
    view.setBackground(bg(highlight ? 0xffe3f4e6 : 0xffdfedff, 9)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(7); body.addView(view, params); }
  /**
   * Toasts only while the activity is alive, so late callbacks after finish() stay silent.
   */
  private void message(String value) { if (!isFinishing() && !isDestroyed()) Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

  /**
   * Besides the order data, the launching intent's "service" extra can force the express layout,
   * so the loading screen matches before the order arrives.
   */
  private boolean express() {
    return ExpressFlow.supported(order) || "Express".equalsIgnoreCase(getIntent().getStringExtra("service"));
  }
  /**
   * Formats the first key holding a JSON number with RideFlow.money. String values are skipped,
   * and "—" means none matched.
   */
  private String money(String... keys) {
    for (String key : keys) {
      if (order.opt(key) instanceof Number) return RideFlow.money(order, key);
    }
    return "—";
  }
  private void section(LinearLayout parent, String title, int color) {
    TextView header = text(title, 15, NAVY, true); header.setPadding(dp(7), dp(5), dp(7), dp(5));
    header.setBackground(bg(color, 9)); parent.addView(header, new LinearLayout.LayoutParams(-1, -2));
  }
  /**
   * Tries items, then orderItems, then foodItems, and returns an empty array when none exist so
   * callers never receive null.
   */
  private JSONArray foodItems() {
    JSONArray items = order.optJSONArray("items");
    if (items == null) items = order.optJSONArray("orderItems");
    if (items == null) items = order.optJSONArray("foodItems");
    return items == null ? new JSONArray() : items;
  }
  private int itemCount() { return foodItems().length(); }
  /**
   * Lists up to 100 items. Prices come from totalPrice, then subtotal, then price, and quantity
   * defaults to 1 when neither quantity nor qty is present.
   */
  private void items() {
    LinearLayout card = card();
    section(card, "Detail Pesanan (" + itemCount() + " Item)", 0xffdfe9ff);
    JSONArray items = foodItems();
    if (items.length() == 0) { card.addView(text("Rincian makanan belum tersedia dari server.", 12, NAVY, false)); return; }
    for (int i = 0; i < Math.min(100, items.length()); i++) {
      JSONObject item = items.optJSONObject(i); if (item == null) continue;
      LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(5), dp(5), dp(5), dp(5)); card.addView(row);
      row.addView(new SymbolView(this, "food", 0xff9200d7), new LinearLayout.LayoutParams(dp(42), dp(36)));
      row.addView(text(item.optString("name", item.optString("menuName", item.optString("productName", "Menu"))), 13, NAVY, true),
          new LinearLayout.LayoutParams(0, -2, 1));
      row.addView(text("x" + item.optInt("quantity", item.optInt("qty", 1)), 12, NAVY, true),
          new LinearLayout.LayoutParams(dp(32), -2));
      TextView price = text(RideFlow.money(item, item.has("totalPrice") ? "totalPrice" : (item.has("subtotal") ? "subtotal" : "price")), 13, NAVY, true);
      price.setGravity(Gravity.RIGHT); row.addView(price, new LinearLayout.LayoutParams(dp(78), -2));
      View divider = new View(this); divider.setBackgroundColor(0xffe6e8f1);
      card.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }
  }
  private void merchant() {
    LinearLayout card = card();
    section(card, "Informasi Merchant", 0xffe4edff);
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); card.addView(row);
    SymbolView icon = new SymbolView(this, "food", 0xff9500df); icon.setBackground(bg(0xfff0e3ff, 10));
    row.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(56)));
    LinearLayout identity = column(); identity.setPadding(dp(8), 0, 0, 0);
    identity.addView(text(value("merchantName", "restaurantName", "pickupName"), 15, NAVY, true));
    identity.addView(text(value("merchantAddress", "pickupAddress", "from"), 12, NAVY, false));
    row.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
    contact(row, "Telepon", "phone", GREEN, () -> {
      // Cleans the merchant phone and checks it with the same 6 to 16 digit rule as the customer
      // phone before opening the dialer.
      String phone = value("merchantPhone", "restaurantPhone").replaceAll("[^+0-9]", "");
      if (!phone.matches("\\+?[0-9]{6,16}")) { message("Nomor merchant belum tersedia."); return; }
      try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))); }
      catch (ActivityNotFoundException failed) { message("Aplikasi telepon tidak tersedia."); }
    });
  }
  /**
   * Checkboxes start from the given array, and each listener writes back to its own index. Because
   * the arrays are fields, ticks survive re-renders and are saved in onSaveInstanceState.
   */
  private void checklist(String title, String[] labels, boolean[] checks) {
    LinearLayout card = card(); card.setBackground(bg(0xffeffbf0, 12));
    section(card, title, 0xffdff7df);
    for (int i = 0; i < labels.length; i++) {
      int index = i; CheckBox box = new CheckBox(this); box.setText(labels[i]); box.setTextColor(NAVY); box.setTextSize(12);
      box.setButtonTintList(ColorStateList.valueOf(GREEN)); box.setChecked(checks[i]);
      box.setMinHeight(dp(25)); box.setPadding(dp(6), 0, 0, 0);
      box.setOnCheckedChangeListener((button, checked) -> checks[index] = checked);
      card.addView(box, new LinearLayout.LayoutParams(-1, dp(28)));
    }
  }
  private void departFood() {
    // Any unticked pickup check stops the DEPART command with a reminder.
    for (boolean checked : pickupChecks) if (!checked) { message("Lengkapi cek & konfirmasi pesanan terlebih dahulu."); return; }
    command(OrderCommands.Action.DEPART, null);
  }
  /**
   * Two cards: what the customer pays and what the driver earns. Each row falls back from a
   * specific key to a general one, such as driverDeliveryIncome to fare.
   */
  private void payment() {
    LinearLayout card = card(); section(card, "Rincian Pembayaran", 0xffdfe9ff);
    row(card, "Subtotal Makanan (" + itemCount() + " item)", money("foodSubtotal", "subtotal"), NAVY);
    row(card, "Ongkos Kirim", money("deliveryFee", "fare"), NAVY);
    row(card, "Biaya Layanan", money("customerServiceFee", "serviceFee"), NAVY);
    row(card, "Total Pembayaran Pelanggan", money("customerTotal", "total"), GREEN);
    LinearLayout income = card(); income.setBackground(bg(0xffeffbf0, 12));
    section(income, "Pendapatan Driver", 0xffdcf5dd);
    row(income, "Ongkos Kirim (ke Driver)", money("driverDeliveryIncome", "fare"), NAVY);
    row(income, "Insentif / Bonus", money("driverBonus", "bonus"), GREEN);
    row(income, "Total Pendapatan Anda", money("driverIncome", "estimatedDriverIncome"), GREEN);
  }
  /**
   * Delivery proof card. Button captions and the status line reflect whether the photo and
   * signature files exist. The note field is bound to draft through a watcher so typing survives
   * rebuilds.
   */
  private void proofPanel() {
    LinearLayout card = card(); section(card, "Bukti Pengantaran", 0xffece5ff);
    LinearLayout row = new LinearLayout(this); card.addView(row);
    small(row, deliveryPhoto == null ? "Tambah Foto" : "Ubah Foto", BLUE, this::choosePhoto);
    small(row, signatureFile == null ? "Tanda Tangan" : "Ubah Tanda Tangan", BLUE, this::signature);
    proofLabel = text((deliveryPhoto == null ? "Foto belum dipilih" : "Foto dipilih") + " • "
        + (signatureFile == null ? "Tanda tangan belum diisi" : "Tanda tangan tersimpan"), 11, NAVY, false);
    card.addView(proofLabel);
    LinearLayout noteCard = card(); section(noteCard, "Catatan (Opsional)", 0xffece5ff);
    note = new EditText(this); note.setHint("Contoh: Pesanan sudah diterima dengan baik."); note.setTextSize(13);
    note.setMinLines(2); note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) }); note.setText(draft);
    note.addTextChangedListener(new TextWatcher() { public void afterTextChanged(Editable value) {}
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      public void onTextChanged(CharSequence value, int start, int before, int count) { draft = value.toString(); } });
    noteCard.addView(note);
  }
  private static final int PHOTO_REQUEST = 681;
  private TextView proofLabel;
  /**
   * Opens the system document picker for images. The result arrives in onActivityResult with
   * PHOTO_REQUEST, and selectingPickup decides where it is stored.
   */
  private void choosePhoto() {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("image/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent, PHOTO_REQUEST);
    } catch (ActivityNotFoundException failed) { message("Pemilih foto tidak tersedia."); }
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Handles only this screen's picker request with a real result; cancelling leaves files and
    // state untouched.
    if (request == PHOTO_REQUEST && result == RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      try {
        // Decodes in two passes: bounds only, then pixels at a power-of-two sample size until both
        // sides are at most 1,280. Example: 4000×3000 takes sizes 1, 2, then 4, giving 1000×750.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          BitmapFactory.decodeStream(input, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > 1_280 || bounds.outHeight / options.inSampleSize > 1_280)
          options.inSampleSize *= 2;
        Bitmap source;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          source = BitmapFactory.decodeStream(input, null, options);
        }
        if (source == null) throw new IOException();
        // A pickup photo takes slot 0 unless a slot-0 file is already listed, then slot 1.
        // Anything else becomes the single delivery photo, and a later pick overwrites the same
        // file.
        File target = new File(getCacheDir(), selectingPickup
            ? "express-" + orderId + "-pickup-" + (pickupPhotos.stream().anyMatch(file -> file.getName().endsWith("-0.jpg")) ? 1 : 0) + ".jpg"
            : "food-" + orderId + "-photo.jpg");
        try (FileOutputStream output = new FileOutputStream(target)) {
          source.compress(Bitmap.CompressFormat.JPEG, 85, output);
        }
        source.recycle();
        // Pickup photos refresh only the sheet's photo row and reset selectingPickup. A delivery
        // photo needs a full render because the proof panel shows its state.
        if (selectingPickup) { pickupPhotos.add(target); selectingPickup = false; refreshPickupPhotos(); }
        else { deliveryPhoto = target; render(); }
      } catch (Exception failed) { message("Foto tidak dapat dibaca. Pilih foto lain."); }
    }
  }
  /**
   * Freehand pad. One Path collects all strokes, and signed becomes true only after a move, so a
   * single tap does not count as a signature.
   */
  private static final class SignaturePad extends View {
    private final Path path = new Path();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    boolean signed;
    SignaturePad(Context context) {
      super(context); setBackgroundColor(Color.WHITE); ink.setColor(Color.BLACK);
      ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(4); ink.setStrokeCap(Paint.Cap.ROUND); ink.setStrokeJoin(Paint.Join.ROUND);
    }
    void clear() { path.reset(); signed = false; invalidate(); }
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.drawPath(path, ink); }
    @Override public boolean onTouchEvent(MotionEvent event) {
      // Stops parents such as the dialog's scroll container from taking over the drag while
      // signing.
      getParent().requestDisallowInterceptTouchEvent(true);
      if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
      else if (event.getAction() == MotionEvent.ACTION_MOVE) { path.lineTo(event.getX(), event.getY()); signed = true; }
      invalidate(); return true;
    }
  }
  /**
   * Signature dialog. The save handler is attached after show() so an empty pad keeps the dialog
   * open with a reminder. A saved pad is drawn into a bitmap of its own size and written as PNG
   * under the order's signature name.
   */
  private void signature() {
    SignaturePad pad = new SignaturePad(this); LinearLayout content = column();
    content.addView(pad, new LinearLayout.LayoutParams(-1, dp(180))); TextView clear = text("Hapus", 14, RED, true);
    content.addView(clear); clear.setOnClickListener(view -> pad.clear());
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Tanda Tangan Pelanggan").setView(content)
        .setNegativeButton("Batal", null).setPositiveButton("Simpan", null).create();
    dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
      if (!pad.signed) { message("Isi tanda tangan pelanggan."); return; }
      try { signatureFile = new File(getCacheDir(), "food-" + orderId + "-signature.png"); Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(signatureFile)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        bitmap.recycle(); dialog.dismiss(); render(); }
      catch (Exception failed) { message("Tanda tangan belum tersimpan."); }
    }));
    dialog.show();
  }
  /**
   * Builds a 640×640 JPEG sheet: the photo stretched into the top 640×450, a caption at y 477, and
   * the signature in the band from 488 to 640. It returns a data URI, and throws with a
   * user-readable message when proof is missing, unreadable or too large.
   */
  private String evidence() throws Exception {
    if (deliveryPhoto == null || signatureFile == null) throw new IllegalStateException("Lengkapi foto dan tanda tangan terlebih dahulu.");
    Bitmap photo = BitmapFactory.decodeFile(deliveryPhoto.getPath()), signature = BitmapFactory.decodeFile(signatureFile.getPath());
    if (photo == null || signature == null) throw new IllegalStateException("Bukti tidak terbaca. Pilih ulang.");
    Bitmap sheet = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(sheet); canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); canvas.drawBitmap(photo, null, new Rect(0, 0, 640, 450), paint);
    paint.setColor(Color.BLACK); paint.setTextSize(18); canvas.drawText("Tanda tangan pelanggan", 12, 477, paint);
    canvas.drawBitmap(signature, null, new Rect(0, 488, 640, 640), paint);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Lowers JPEG quality from 80 by steps of 10 to 20, stopping at the first result of 48,000
    // bytes or less. Example: 60 KB at 80 and 45 KB at 70 stops at 70.
    for (int quality = 80; quality >= 20; quality -= 10) {
      output.reset(); sheet.compress(Bitmap.CompressFormat.JPEG, quality, output); if (output.size() <= 48_000) break;
    }
    photo.recycle(); signature.recycle(); sheet.recycle();
    if (output.size() > 48_000) throw new IllegalStateException("Bukti terlalu besar. Pilih foto yang lebih sederhana.");
    return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }
  /**
   * Runs the handover steps in order: check all boxes, then in one background task build the
   * evidence, upload it as "delivery", send a non-empty note as a chat message, and send COMPLETE.
   */
  private void completeFood() {
    for (boolean checked : deliveryChecks) if (!checked) { message("Lengkapi konfirmasi serah terima."); return; }
    if (busy) return; busy = true;
    runtime.submit(repository -> { String proof = evidence();
      repository.uploadProof(orderId, "delivery", proof);
      if (!draft.trim().isEmpty()) repository.sendChat(orderId, "delivery-note-" + UUID.randomUUID(), draft.trim());
      JSONObject completed = repository.command(orderId, OrderCommands.Action.COMPLETE, null);
      // A reply not marked completed is turned into an error, so the driver sees a message instead
      // of a silent stay.
      if (!RideFlow.completed(completed)) throw new IllegalStateException("Penyelesaian belum dikonfirmasi server.");
      return completed; },
        (fresh, error) -> { busy = false; if (isFinishing() || isDestroyed()) return;
          // Only the order assignment depends on success; render() and runtime.refresh() run after
          // errors too, to re-enable the buttons.
          if (error != null) message(error); else order = fresh; render(); runtime.refresh(); });
  }

  /**
   * Plain fallback view with six raw fields, each shown as "—" when missing; it replaces the
   * content view without touching the shared order.
   */
  private void generic(JSONObject fresh) {
    LinearLayout content = column(); content.setPadding(dp(16), dp(16), dp(16), dp(16));
    content.addView(text("Detail Pesanan", 24, NAVY, true));
    for (String key : new String[] { "service", "status", "customerName", "pickupAddress", "destinationAddress", "paymentMethod" })
      content.addView(text(fresh.optString(key, "—"), 16, NAVY, false));
    ScrollView scroll = new ScrollView(this); scroll.addView(content); setContentView(scroll);
  }

  /**
   * Pickup proof files in slot order; at most two, matching the slots scanned in onCreate.
   */
  private final ArrayList<File> pickupPhotos = new ArrayList<>();
  private Dialog pickupSheet;
  private LinearLayout pickupPhotoRow;
  private EditText receiverInput;
  private String pickupDraft = "", receiverDraft = "";
  /**
   * pickupSheetOpened makes the pickup sheet open by itself only the first time stage 4 is
   * rendered in this instance; afterwards it opens from the steps row.
   */
  private boolean selectingPickup, pickupSheetOpened;
  private static final int BLACK = 0xff000000;

  private static final int WHITE = 0xffffffff;

  /**
   * Rebuilds the whole express screen for ExpressFlow.stage. Old view references are cleared first
   * because they belong to the layout being replaced, and cards appended later depend on the new
   * body.
   */
  private void renderExpress() {
    int stage = ExpressFlow.stage(order); map = null; clock = null;
    note = null; receiverInput = null;
    LinearLayout root = column(); root.setBackgroundColor(0xfff9fbff); FrameLayout header = new FrameLayout(this);
    header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xff062963, 0xff0056c8 })); LinearLayout copy = column();
    // In stage 7 the header copy gets extra right padding to leave room for the completed box
    // drawing placed at the bottom right.
    copy.setGravity(Gravity.CENTER); copy.setPadding(dp(35), 0, dp(stage == 7 ? 96 : 35), dp(9)); ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.satset_driver_logo_light); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    copy.addView(logo, new LinearLayout.LayoutParams(dp(153), dp(40))); TextView title = text(ExpressFlow.title(stage), stage == 6 ? 19 : 22, Color.WHITE, true);
    title.setGravity(Gravity.CENTER); copy.addView(title); if (stage != 1 && stage != 7) {
      TextView subtitle = text(stage == 2 ? "Silakan menuju lokasi pengirim untuk mengambil paket." : stage == 4 ? "Silakan ambil paket di lokasi pengirim."
          : stage == 5 ? "Silakan antar paket ke lokasi penerima." : "Lengkapi bukti penyerahan paket ke penerima.", 12, Color.WHITE, false);
      subtitle.setGravity(Gravity.CENTER); copy.addView(subtitle); }
    header.addView(copy, new FrameLayout.LayoutParams(-1, -1)); TextView returnButton = text("‹", 34, Color.WHITE, false);
    returnButton.setGravity(Gravity.CENTER); header.addView(returnButton, new FrameLayout.LayoutParams(dp(45), dp(44), Gravity.TOP | Gravity.LEFT));
    returnButton.setOnClickListener(view -> finish()); if (stage == 7) header.addView(new ExpressBox(this, true), new FrameLayout.LayoutParams(dp(98), dp(75), Gravity.BOTTOM | Gravity.RIGHT));
    root.addView(header, new LinearLayout.LayoutParams(-1, dp(stage == 1 ? 87 : (stage == 7 ? 87 : 94))));
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); body = column(); body.setPadding(dp(8), 0, dp(8), dp(15));
    scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    // Before the order loads, shows the sync or error message with a retry that forces a refresh.
    if (order.length() == 0) { info(loadError.isEmpty() ? "Menyinkronkan pesanan…" : "Pesanan belum dapat dimuat.\n" + loadError, false); button("Muat ulang", BLUE, () -> refresh(true)); return; }
    // Stage 0 means the order ended; the screen shows the raw status and only a way back.
    if (stage == 0) { info("Pesanan telah berakhir: " + order.optString("status"), false); button("Kembali", BLUE, this::finish); return; }
    if (stage == 7) info("Paket Berhasil Diterima\nPengiriman #" + orderId + " telah diselesaikan.", true);
    // The map appears while the order is offered, heading to pickup, at pickup or delivering:
    // short in stage 1, taller otherwise. Below it, distance and ETA rows use the road route
    // values when available.
    expressStrip(stage); if (stage == 1 || stage == 2 || stage == 4 || stage == 5) {
      addMap(stage == 1 ? 125 : 250);
      if (stage != 1) { LinearLayout timeline = card(); timeline.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff0051e8, 0xff002674 }));
        row(timeline, stage == 5 ? "Jarak ke Tujuan" : "Jarak ke Titik Jemput", number(stage == 5 ? "deliveryDistanceKm" : "pickupDistanceKm", "distanceKm", " km"), Color.WHITE);
        row(timeline, "Estimasi Tiba", number(stage == 5 ? "deliveryEtaMinutes" : "pickupEtaMinutes", "etaMinutes", " menit"), Color.WHITE); }
    }
    if (stage == 7) { LinearLayout timeline = card(); section(timeline, "Detail Pengiriman", 0xffdce9ff);
      // Completion timeline built from server timestamps; "Mengantar Paket" reuses pickedUpAt, and
      // missing times show as "—".
      String[][] steps = { { "Menuju Jemput", "acceptedAt" }, { "Ambil Paket", "pickedUpAt" }, { "Mengantar Paket", "pickedUpAt" }, { "Paket Diterima", "completedAt" } };
      for (String[] step : steps) row(timeline, step[0], expressDate(step[1]), step[0].equals("Paket Diterima") ? GREEN : NAVY); }
    LinearLayout details = card();
    // Stage 1 shows the customer and both addresses. From stage 5 the recipient is shown, in stage
    // 7 the sender too, and the pickup address only appears before delivery.
    if (stage == 1) { expressPerson(details, "Pelanggan", value("customerName", "senderName"), false); expressAddresses(details, true); }
    else { if (stage >= 5) expressPerson(details, "Penerima", value("recipientName", "receiverName", "customerName"), true);
      if (stage == 7) expressPerson(details, "Pengirim", value("senderName", "customerName"), false); expressPackage(details); expressAddresses(details, stage != 5 && stage != 6); }
    if (stage == 1 || stage == 2 || stage == 4) { LinearLayout fare = column(); fare.setBackground(bg(0xffe0edff, 10)); row(fare, "Estimasi Tarif", money("customerTotal", "fare"), GREEN);
      // During delivery and handover, shows the first local pickup photo, when one exists, beside
      // a summary that opens all pickup photos.
      details.addView(fare); } if (stage == 5 || stage == 6) { section(details, "Bukti Pengambilan Paket", WHITE); LinearLayout proof = new LinearLayout(this);
      if (!pickupPhotos.isEmpty()) { proof.addView(expressPreview(pickupPhotos.get(0)), new LinearLayout.LayoutParams(dp(105), dp(70))); }
      LinearLayout proofCopy = column(); proofCopy.setPadding(dp(7), dp(5), dp(7), dp(5)); proofCopy.setBackground(bg(0xffe3f6e7, 12));
      proofCopy.addView(text("Paket Telah Diambil", 14, GREEN, true)); proofCopy.addView(text("Waktu: " + expressDate("pickedUpAt"), 11, NAVY, false));
      TextView view = text("Lihat Foto", 12, BLUE, true); proofCopy.addView(view); view.setOnClickListener(ignored -> showPickupProof());
      proof.addView(proofCopy, new LinearLayout.LayoutParams(0, -1, 1)); details.addView(proof); }
    // Offer stage: fare breakdown plus Accept, which sends ACCEPT, and Reject, which calls
    // reject().
    if (stage == 1) { LinearLayout cost = card(); section(cost, "Rincian Tarif", 0xffe7f0ff);
      row(cost, "Tarif Pengantaran", money("fare", "deliveryFee"), NAVY);
      row(cost, "Biaya Layanan", money("customerServiceFee", "serviceFee"), NAVY);
      row(cost, "Total Estimasi", money("customerTotal", "total"), GREEN); info("Segera respons pesanan ini untuk mendapatkan performa terbaik!", true);
      button("Terima Pesanan", GREEN, () -> command(OrderCommands.Action.ACCEPT, null)); button("Tolak Pesanan", RED, this::reject); }
    // Stage 5 offers ARRIVE_DESTINATION; stages 2 and 4 offer cancellation. Both show the steps
    // row, whose middle step moves the flow forward.
    if (stage == 2 || stage == 4 || stage == 5) { expressSteps(stage);
      if (stage == 5) { info("Pastikan paket dikirim ke penerima yang sesuai dan minta konfirmasi penerimaan.", true);
        button("Konfirmasi Paket Diterima", GREEN, () -> command(OrderCommands.Action.ARRIVE_DESTINATION, null)); }
      else { info("Gunakan tombol Navigasi untuk mendapat rute tercepat dan teraman.", true);
        button("Batalkan Pesanan", RED, this::cancelExpress); } }
    // Posting lets the sheet open after setContentView has attached the new layout.
    if (stage == 4 && !pickupSheetOpened) { pickupSheetOpened = true; body.post(this::showPickupSheet); }
    // Handover stage: the delivery form, then the completion button that validates and uploads
    // proof.
    if (stage == 6) { expressDeliveryForm(); button("Konfirmasi Paket Diterima", GREEN, this::completeExpress); }
    if (stage == 7) { LinearLayout evidence = card(); section(evidence, "Bukti Penyerahan", 0xffdce9ff);
      LinearLayout proof = new LinearLayout(this);  if (deliveryPhoto != null) proof.addView(expressPreview(deliveryPhoto), new LinearLayout.LayoutParams(0, dp(100), 1));
      if (signatureFile != null) proof.addView(expressPreview(signatureFile), new LinearLayout.LayoutParams(0, dp(100), 1));
      evidence.addView(proof); if (deliveryPhoto == null) evidence.addView(text("Bukti pengantaran tersimpan pada pesanan di server.", 12, NAVY, false));
      LinearLayout payment = card(); section(payment, "Rincian Pembayaran", 0xffdce9ff); row(payment, "Tarif Pengantaran", money("fare", "deliveryFee"), NAVY);
      row(payment, "Biaya Layanan", money("customerServiceFee", "serviceFee"), NAVY); row(payment, "Total Pendapatan", money("driverIncome", "estimatedDriverIncome"), GREEN);
      // Returns home with CLEAR_TOP so the home activity already on the back stack comes to the
      // front, then closes this screen.
      button("Selesai & Kembali ke Beranda", GREEN, () -> { Intent home = new Intent(this, HybridHomeActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(home); finish(); }); }
  }
  private void expressStrip(int stage) {
    LinearLayout card = card(); LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    SymbolView icon = new SymbolView(this, "package", 0xff7400d5); icon.setBackground(bg(0xffe9dfff, 12));
    top.addView(icon, new LinearLayout.LayoutParams(dp(46), dp(44))); LinearLayout copy = column(); copy.setPadding(dp(9), 0, 0, 0);
    copy.addView(text("Kilat Express", 18, NAVY, true)); copy.addView(text("ID Pesanan: " + orderId, 12, NAVY, false));
    top.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout badge = column(); badge.setPadding(dp(9), dp(7), dp(9), dp(7));
    badge.setBackground(bg(stage == 1 ? 0xffffe7ab : (stage == 4 ? 0xffdceaff : 0xffe5f8e4), 20));
    badge.addView(text(stage == 1 ? "Batas Respons" : stage == 4 ? "Tiba di Lokasi" : (stage == 2 ? "Dalam Perjalanan" : (stage == 7 ? "Selesai" : "Dalam Pengantaran")), 11, stage == 4 ? BLUE : GREEN, true));
    // Countdown only during the offer stage, stored in clock for the tick to update.
    if (stage == 1) { clock = text("", 17, RED, true); badge.addView(clock); updateClock(); } top.addView(badge); card.addView(top);
  }
  private void expressPerson(LinearLayout parent, String label, String name, boolean receiver) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(new SymbolView(this, "user", BLUE), new LinearLayout.LayoutParams(dp(48), dp(52)));
    LinearLayout copy = column(); copy.addView(text(label, 11, NAVY, false)); copy.addView(text(name, 16, NAVY, true));
    // Each person row has Chat, which opens the same order chat, and Telepon, where receiver
    // decides whether recipientPhone or senderPhone is dialled.
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); contact(row, "Chat", "chat", BLUE, this::chat);
    contact(row, "Telepon", "phone", GREEN, () -> expressPhone(receiver)); parent.addView(row);
  }
  /**
   * Like phone(): fetches the order again, requires customerContact545.unlocked, then cleans and
   * checks the number. customerPhone is the fallback when the recipient or sender key is missing.
   */
  private void expressPhone(boolean receiver) {
    String key = receiver ? "recipientPhone" : "senderPhone";
    runtime.submit(repository -> repository.order(orderId), (fresh, error) -> {
      if (isFinishing() || isDestroyed()) return; if (error != null) { message(error); return; }
      String phone = fresh.optString(key, fresh.optString("customerPhone", "")).replaceAll("[^+0-9]", "");
      JSONObject contact = fresh.optJSONObject("customerContact545"); if (contact == null || !contact.optBoolean("unlocked"))
      { message("Nomor kontak belum dibuka oleh server. Gunakan chat terlebih dahulu."); return; }
      if (!phone.matches("\\+?[0-9]{6,16}")) { message("Nomor kontak belum tersedia."); return; }
      try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))); }
      catch (ActivityNotFoundException failed) { message("Aplikasi telepon tidak tersedia."); } });
  }
  /**
   * Package card with name, size, weight, dimensions and contents, each "—" when the order lacks
   * every key tried.
   */
  private void expressPackage(LinearLayout parent) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(new ExpressBox(this, false),
        new LinearLayout.LayoutParams(dp(68), dp(72))); LinearLayout copy = column(); copy.setPadding(dp(6), dp(5), dp(6), dp(5));
    copy.addView(text("Detail Paket", 11, NAVY, false)); copy.addView(text(value("packageName", "packageType", "itemName"), 16, NAVY, true));
    copy.addView(text("Ukuran: " + value("packageSize", "size") + " • " + value("packageWeight", "weight"), 11, NAVY, false));
    copy.addView(text("Dimensi: " + value("packageDimensions", "dimensions"), 11, NAVY, false));
    copy.addView(text("Isi Paket: " + value("packageContents", "contents", "itemDescription"), 11, NAVY, false));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(row);
  }
  private void expressAddresses(LinearLayout parent, boolean includePickup) {
    if (includePickup) row(parent, "Titik Jemput", value("pickupAddress", "from", "senderAddress"), NAVY);
    row(parent, includePickup ? "Tujuan" : "Titik Tujuan", value("destinationAddress",
        "deliveryAddress", "to"), NAVY);
  }
  /**
   * Progress row for express. Icons up to the current index are blue, where the current index is 2
   * from stage 5, 1 in stage 4 and 0 otherwise, and only the current label is bold. Tapping step 1
   * sends ARRIVE_PICKUP in stage 2 or reopens the pickup sheet in stage 4.
   */
  private void expressSteps(int stage) {
    LinearLayout card = card(); LinearLayout steps = new LinearLayout(this);
    String[] labels = { "Menuju\nJemput", "Ambil\nPaket", "Mengantar\nPaket", "Selesai" };
    for (int index = 0; index < 4; index++) {
      LinearLayout step = column(); step.setGravity(Gravity.CENTER); String[] symbols = { "package", "package", "truck", "check" };
      step.addView(new SymbolView(this, symbols[index], index <= (stage >= 5 ? 2 : (stage == 4 ? 1 : 0)) ? BLUE : 0xff9ca2ad),
          new LinearLayout.LayoutParams(dp(35), dp(35))); TextView label = text(labels[index], 11, NAVY, index == (stage >= 5 ? 2 : (stage == 4 ? 1 : 0)));
      label.setGravity(Gravity.CENTER); step.addView(label); steps.addView(step, new LinearLayout.LayoutParams(0, -2, 1));
      int current = index; step.setOnClickListener(view -> { if (current == 1) { if (stage == 2) command(OrderCommands.Action.ARRIVE_PICKUP, null);
        else if (stage == 4) showPickupSheet(); } });
    } card.addView(steps);
  }
  private String expressDate(String key) {
    long value = order.optLong(key); return value > 0 ? new SimpleDateFormat("dd MMM yyyy, HH:mm",
        new Locale("id", "ID")).format(new Date(value)) : "—";
  }
  /**
   * Thumbnail decoded at one quarter resolution; tapping it opens a dialog decoded at half
   * resolution. A file that fails to decode leaves the image empty.
   */
  private ImageView expressPreview(File file) {
    ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
    image.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
    image.setOnClickListener(ignored -> { ImageView full = new ImageView(this); full.setAdjustViewBounds(true);
      BitmapFactory.Options large = new BitmapFactory.Options(); large.inSampleSize = 2;
      full.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), large));
      new AlertDialog.Builder(this).setView(full).setPositiveButton("Tutup", null).show(); });
    return image;
  }
  private void showPickupProof() {
    // Pickup photos may exist only on the server, such as after the cache was cleared, so with no
    // local files only a note is shown.
    if (pickupPhotos.isEmpty()) { message("Foto pengambilan tersimpan pada server; pratinjau lokal belum tersedia."); return; }
    LinearLayout proof = column(); for (File file : pickupPhotos) proof.addView(expressPreview(file), new LinearLayout.LayoutParams(-1, dp(180)));
    new AlertDialog.Builder(this).setTitle("Bukti Pengambilan Paket").setView(proof).setPositiveButton("Tutup", null).show();
  }
  /**
   * Opens only while the order is in express stage 4 and no sheet is already showing, so repeated
   * triggers do not stack dialogs.
   */
  private void showPickupSheet() {
    if (isFinishing() || isDestroyed() || ExpressFlow.stage(order) != 4) return; if (pickupSheet != null && pickupSheet.isShowing()) return;
    pickupSheet = new Dialog(this); ScrollView content = new ScrollView(this); LinearLayout sheet = column(); sheet.setPadding(dp(12), dp(10), dp(12), dp(20));
    sheet.setBackground(bg(WHITE, 24)); TextView close = text("×", 30, NAVY, true); close.setGravity(Gravity.RIGHT); sheet.addView(close);
    close.setOnClickListener(view -> pickupSheet.dismiss()); sheet.addView(text("Konfirmasi Paket Diambil", 22, NAVY, true));
    sheet.addView(text("Pastikan paket sudah sesuai, lalu lengkapi data berikut.", 12, NAVY, false));
    LinearLayout summary = column(); summary.setPadding(dp(8), dp(8), dp(8), dp(8)); summary.setBackground(bg(0xffedf2ff, 12));
    summary.addView(text("Kilat Express", 17, NAVY, true)); summary.addView(text("ID Pesanan: " + orderId, 12, NAVY, false));
    sheet.addView(summary); expressPackage(sheet); sheet.addView(text("Masukan / Catatan Paket", 15, NAVY, true));
    EditText noteInput = new EditText(this); noteInput.setTextSize(13); noteInput.setMinLines(2);
    noteInput.setHint("Contoh: Paket dalam kondisi baik, disegel rapi, dan sesuai pesanan.");
    noteInput.setText(pickupDraft); noteInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
    noteInput.addTextChangedListener(new TextWatcher() { public void afterTextChanged(Editable value) {}
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      // Mirrors the sheet note into pickupDraft; it is saved with instance state and used in the
      // pickup evidence.
      public void onTextChanged(CharSequence value, int start, int before, int count) { pickupDraft = value.toString(); } });
    // pickupPhotoRow is kept in a field so refreshPickupPhotos can redraw it after the picker
    // returns.
    sheet.addView(noteInput); sheet.addView(text("Foto Paket (Wajib)", 16, BLUE, true)); sheet.addView(pickupPhotoRow = new LinearLayout(this));
    refreshPickupPhotos(); TextView confirm = text("Konfirmasi dan Lanjutkan", 19, WHITE, true); confirm.setGravity(Gravity.CENTER);
    confirm.setBackground(bg(GREEN, 13)); LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, dp(48));
    confirmParams.topMargin = dp(22); sheet.addView(confirm, confirmParams); confirm.setOnClickListener(view -> confirmPickup());
    content.addView(sheet); pickupSheet.setContentView(content);
    Window window = pickupSheet.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.dimAmount = .35f; window.setAttributes(attributes); window.setGravity(Gravity.BOTTOM);
      // Bottom-anchored sheet at 78% of screen height, so a 2,000 px tall screen gives 1,560 px.
      // The same size is applied again once the sheet is shown.
      window.setLayout(-1, (int) (getResources().getDisplayMetrics().heightPixels * .78f));
    }
    pickupSheet.show();
    if (window != null) window.setLayout(-1, (int) (getResources().getDisplayMetrics().heightPixels * .78f));
  }
  /**
   * Redraws the add tile and one cell per pickup photo. Returns quietly when the sheet has never
   * been built.
   */
  private void refreshPickupPhotos() {
    if (pickupPhotoRow == null) return; pickupPhotoRow.removeAllViews();
    TextView add = text("＋\nTambah Foto", 14, BLUE, true); add.setGravity(Gravity.CENTER);
    GradientDrawable box = bg(0xfff4f8ff, 12); box.setStroke(dp(1), BLUE, dp(5), dp(3)); add.setBackground(box);
    pickupPhotoRow.addView(add, new LinearLayout.LayoutParams(0, dp(95), 1));
    // Does nothing while the pickup upload runs, and refuses a third photo. Otherwise it sets
    // selectingPickup before launching the picker so onActivityResult stores the result in a
    // pickup slot.
    add.setOnClickListener(view -> { if (busy) return; if (pickupPhotos.size() >= 2) { message("Maksimal dua foto pengambilan."); return; }
      selectingPickup = true; choosePhoto(); });
    for (File file : pickupPhotos) { LinearLayout cell = column(); cell.addView(expressPreview(file), new LinearLayout.LayoutParams(-1, dp(70)));
      // Delete removes the list entry and the cached file, freeing that slot name for the next
      // pick. It does nothing while the pickup upload reads them.
      TextView delete = text("Hapus", 11, RED, true); cell.addView(delete); delete.setOnClickListener(view -> { if (busy) return; pickupPhotos.remove(file);
        file.delete(); refreshPickupPhotos(); }); pickupPhotoRow.addView(cell, new LinearLayout.LayoutParams(0, dp(95), 1)); }
  }
  /**
   * Needs at least one pickup photo. It uploads a "pickup" evidence sheet built from the photos
   * and note, then sends DEPART. On failure the sheet stays open with its inputs; on success it
   * closes and the screen moves on.
   */
  private void confirmPickup() {
    if (busy) return; if (pickupPhotos.isEmpty()) { message("Tambahkan foto paket terlebih dahulu."); return; }
    busy = true; runtime.submit(repository -> { String evidence = expressEvidence(pickupPhotos, null, "Pengambilan Paket", pickupDraft);
      repository.uploadProof(orderId, "pickup", evidence); return repository.command(orderId, OrderCommands.Action.DEPART, null); },
        (fresh, error) -> { busy = false; if (isFinishing() || isDestroyed()) return; if (error != null) { message(error); return; }
          order = fresh; if (pickupSheet != null) pickupSheet.dismiss(); render(); runtime.pollOrders(); });
  }
  /**
   * Handover form: a required delivery photo, a required receiver name of up to 100 characters
   * mirrored into receiverDraft, an optional signature and an optional note mirrored into draft.
   */
  private void expressDeliveryForm() {
    LinearLayout card = card(); section(card, "Bukti Penyerahan Paket", 0xffdce9ff);
    card.addView(text("Foto Paket di Lokasi Tujuan (Wajib)", 14, NAVY, true)); LinearLayout photos = new LinearLayout(this);
    // Clears selectingPickup so the picked image becomes the delivery photo rather than a pickup
    // slot.
    small(photos, "Tambah Foto", BLUE, () -> { selectingPickup = false; choosePhoto(); });
    if (deliveryPhoto != null) { photos.addView(expressPreview(deliveryPhoto), new LinearLayout.LayoutParams(dp(140), dp(85)));
      small(photos, "Hapus", RED, () -> { deliveryPhoto.delete(); deliveryPhoto = null; render(); }); } card.addView(photos);
    card.addView(text("Nama Penerima (Wajib)", 14, NAVY, true)); receiverInput = new EditText(this); receiverInput.setSingleLine(true);
    receiverInput.setTextSize(14); receiverInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
    receiverInput.setText(receiverDraft); receiverInput.setHint(value("recipientName", "receiverName")); receiverInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable value) {}
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      public void onTextChanged(CharSequence value, int start, int before, int count) { receiverDraft = value.toString(); } });
    card.addView(receiverInput); card.addView(text("Tanda Tangan Penerima (Opsional)", 14, NAVY, true));
    LinearLayout signatureRow = new LinearLayout(this); small(signatureRow, signatureFile == null ? "Tambah Tanda Tangan" : "Ubah Tanda Tangan", BLUE, this::signature);
    if (signatureFile != null) { signatureRow.addView(expressPreview(signatureFile), new LinearLayout.LayoutParams(dp(110), dp(55)));
      small(signatureRow, "Hapus", RED, () -> { signatureFile.delete(); signatureFile = null; render(); }); } card.addView(signatureRow);
    card.addView(text("Catatan (Opsional)", 14, NAVY, true)); note = new EditText(this); note.setMinLines(2);
    note.setTextSize(13); note.setText(draft); note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
    note.addTextChangedListener(new TextWatcher() { public void afterTextChanged(Editable value) {}
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      public void onTextChanged(CharSequence value, int start, int before, int count) { draft = value.toString(); } }); card.addView(note);
  }
  /**
   * Requires the delivery photo and a receiver name. It uploads a delivery evidence sheet labelled
   * with the name, sends COMPLETE, and treats an unconfirmed completion as an error.
   */
  private void completeExpress() {
    if (busy) return; if (deliveryPhoto == null) { message("Foto penyerahan wajib diisi."); return; }
    if (receiverDraft.trim().isEmpty()) { message("Isi nama penerima paket."); return; } busy = true;
    runtime.submit(repository -> { ArrayList<File> files = new ArrayList<>(); files.add(deliveryPhoto);
      String evidence = expressEvidence(files, signatureFile, "Penerima: " + receiverDraft.trim(), draft);
      repository.uploadProof(orderId, "delivery", evidence); JSONObject completed = repository.command(orderId, OrderCommands.Action.COMPLETE, null);
      if (!RideFlow.completed(completed)) throw new IllegalStateException("Penyelesaian belum dikonfirmasi server.");
      return completed; }, (fresh, error) -> { busy = false; if (isFinishing() || isDestroyed()) return;
        // render() and runtime.refresh() run after both outcomes; only the order assignment waits
        // for success.
        if (error != null) message(error); else order = fresh; render(); runtime.refresh(); });
  }
  /**
   * Composes a 640×760 JPEG data URI: photos side by side in the top 470 px, a title line, up to
   * four detail lines, and an optional signature band at the bottom. An unreadable photo aborts
   * with a message; an unreadable signature is skipped.
   */
  private String expressEvidence(List<File> photos, File signature, String primaryNote, String detailNote) throws Exception {
    Bitmap sheet = Bitmap.createBitmap(640, 760, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(sheet); canvas.drawColor(WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    for (int index = 0; index < photos.size(); index++) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
      Bitmap photo = BitmapFactory.decodeFile(photos.get(index).getPath(), options); if (photo == null) throw new IllegalStateException("Foto tidak terbaca.");
      // Each photo gets an equal column, scaled to fit inside it and centered. Example: two photos
      // give 320 px columns; a 1280×960 file decoded at half size is 640×480, scaled by
      // min(320/640, 470/480) = 0.5 to 320×240.
      RectF frame = new RectF(index * 640f / photos.size(), 0, (index + 1) * 640f / photos.size(), 470);
      float scale = Math.min(frame.width() / photo.getWidth(), frame.height() / photo.getHeight());
      float drawWidth = photo.getWidth() * scale, drawHeight = photo.getHeight() * scale;
      canvas.drawBitmap(photo, null, new RectF(frame.centerX() - drawWidth / 2, frame.centerY() - drawHeight / 2,
          frame.centerX() + drawWidth / 2, frame.centerY() + drawHeight / 2), paint); photo.recycle();
    } paint.setColor(BLACK); paint.setTextSize(19); canvas.drawText(primaryNote, 12, 497, paint); paint.setTextSize(15);
    // A null detail note becomes empty, so no detail lines are drawn.
    String detail = detailNote == null ? "" : detailNote;
    // At most four lines of 65 characters each
    for (int index = 0, line = 0, length = 65; index < detail.length() && line < 4; index += length, line++)
      canvas.drawText(detail.substring(index, Math.min(detail.length(), index + length)), 12, 525 + line * 20, paint);
    if (signature != null) { Bitmap sign = BitmapFactory.decodeFile(signature.getPath()); if (sign != null) { canvas.drawBitmap(sign, null, new Rect(15, 610, 625, 750), paint); sign.recycle(); } }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Tries JPEG quality 85 down to 15 in steps of 10 until the output is at most 48,000 bytes; if
    // even 15 is larger, the upload is refused.
    for (int quality = 85; quality >= 15; quality -= 10) { output.reset(); sheet.compress(Bitmap.CompressFormat.JPEG, quality, output); if (output.size() <= 48_000) break; } sheet.recycle();
    if (output.size() > 48_000) throw new IllegalStateException("Foto terlalu besar. Pilih foto yang lebih sederhana.");
    return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }
  /**
   * Express cancellation requires a non-empty trimmed reason and then sends CANCEL through
   * command().
   */
  private void cancelExpress() {
    EditText reason = new EditText(this); reason.setHint("Alasan pembatalan");
    new AlertDialog.Builder(this).setTitle("Batalkan Pesanan?").setView(reason).setNegativeButton("Kembali", null)
        .setPositiveButton("Batalkan", (dialog, which) -> { String value = reason.getText().toString().trim();
          if (value.isEmpty()) { message("Isi alasan pembatalan."); return; } command(OrderCommands.Action.CANCEL, value); }).show();
  }
  private FrameLayout expressMapFrame;
  private LinearLayout expressNavPopup;
  /**
   * Adds the round Navigasi and location buttons on the express map, except during the offer
   * stage. The frame is kept so expressNavigation can place its popup over it.
   */
  private void expressMapTools(FrameLayout mapFrame) {
    expressMapFrame = mapFrame; expressNavPopup = null;
    if (stage() == 1) return; LinearLayout tools = column(); tools.setGravity(Gravity.CENTER);
    for (String item : new String[] { "route", "locate" }) { LinearLayout button = column(); button.setGravity(Gravity.CENTER);
      SymbolView icon = new SymbolView(this, item, item.equals("route") ? WHITE : NAVY); GradientDrawable iconBackground = bg(item.equals("route") ? BLUE : WHITE, 40);
      if (item.equals("route")) iconBackground.setStroke(dp(4), 0xffffe946); icon.setBackground(iconBackground); icon.setElevation(dp(3));
      button.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42))); if (item.equals("route")) { TextView caption = text("Navigasi", 10, BLUE, true);
        caption.setGravity(Gravity.CENTER); button.addView(caption); } LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(51), -2);
      params.bottomMargin = dp(8); tools.addView(button, params);
      button.setOnClickListener(view -> { if (item.equals("route")) expressNavigation();
        else if (item.equals("locate") && map != null) map.centerOnDriverClose(); else if (map != null) new MapSettingsDialog(this, map).show(); });
    }
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    params.rightMargin = dp(4); mapFrame.addView(tools, params);
  }
  /**
   * Toggles a navigation popup over the map: a second tap, or either option, removes it. The
   * in-app option uses the shared route logic in startFoodNavigation.
   */
  private void expressNavigation() {
    if (expressMapFrame == null) return; if (expressNavPopup != null) { expressMapFrame.removeView(expressNavPopup); expressNavPopup = null; return; }
    LinearLayout popup = column(); expressNavPopup = popup; popup.setPadding(dp(8), dp(6), dp(8), dp(8));
    popup.setBackground(bg(WHITE, 15)); popup.setElevation(dp(7)); LinearLayout heading = new LinearLayout(this); heading.addView(text("Pilih Navigasi Peta", 14, NAVY, true),
        new LinearLayout.LayoutParams(0, -2, 1)); TextView close = text("×", 23, NAVY, true); heading.addView(close); popup.addView(heading);
    close.setOnClickListener(view -> { expressMapFrame.removeView(popup); expressNavPopup = null; });
    for (boolean route : new boolean[] { true, false }) { LinearLayout option = new LinearLayout(this); option.setGravity(Gravity.CENTER_VERTICAL);
      option.setPadding(dp(5), dp(4), dp(5), dp(4)); option.setBackground(bg(route ? 0xffe7f2ff : 0xfff8fbff, 10));
      option.addView(new SymbolView(this, route ? "route" : "pin", route ? BLUE : GREEN), new LinearLayout.LayoutParams(dp(29), dp(29)));
      option.addView(text(route ? "Navigasi Kilat  ›" : "Google Maps  ›", 12, NAVY, true), new LinearLayout.LayoutParams(0, -2, 1));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(37)); params.topMargin = dp(4); popup.addView(option, params);
      option.setOnClickListener(view -> { if (route) startFoodNavigation(); else { double[] target = target();
        // Checks only that the target coordinates are finite before opening the directions URL.
        if (!Double.isFinite(target[0]) || !Double.isFinite(target[1])) { message("Koordinat tujuan belum tersedia."); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + target[0] + "," + target[1] + "&travelmode=two-wheeler"))); }
        catch (ActivityNotFoundException failed) { message("Aplikasi navigasi tidak tersedia."); } }
        expressMapFrame.removeView(popup); expressNavPopup = null; }); }
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(168), -2, Gravity.BOTTOM | Gravity.RIGHT); params.rightMargin = dp(48); params.bottomMargin = dp(8);
    expressMapFrame.addView(popup, params);
  }

  private ScrollView foodScroll;
  private JSONObject foodPresentation = new JSONObject();
  private FrameLayout foodMapFrame;
  private LinearLayout foodNavPopup;
  /**
   * foodRenderedStage lets a re-render keep the scroll position within the same stage.
   * foodRoadStage is the stage the stored road route belongs to, -1 when none.
   */
  private int foodRenderedStage = -1, foodRoadStage = -1;
  /**
   * foodRouteBusy allows one route request at a time. foodRouteRequestedByUser makes a failed
   * attempt end in a dialog rather than silently.
   */
  private boolean foodRouteBusy, foodRouteRequestedByUser;
  private JSONArray foodRoadPoints;
  private double foodRouteKm = Double.NaN, foodRouteMinutes = Double.NaN;
  /**
   * Position used for the last route request, compared with the current location to decide whether
   * the driver moved far enough to ask again.
   */
  private double lastRouteLat = Double.NaN, lastRouteLon = Double.NaN;
  /**
   * Status string from the route logic, such as waiting_gps, gps_inaccurate, loading or ready;
   * FoodRouteState.message turns it into display text.
   */
  private String foodRouteStatus = "waiting_gps";
  private int foodRouteLastAttemptStage = -1;
  /**
   * Wall-clock time of the last route request, used for the 20 s, 60 s and 5 min throttles in
   * ensureFoodRoute.
   */
  private long foodRouteRequestAt;
  /**
   * Labels that useFoodRoad and routeResult update in place, so a new route does not need a full
   * food re-render.
   */
  private TextView foodDistanceLabel, foodMinutesLabel, foodRouteAttribution;

  /**
   * Converts design pixels to device pixels through FoodGeometry using the screen width; the food
   * layout sizes everything this way.
   */
  private int px(float designPixels) {
    return FoodGeometry.px(designPixels, getResources().getDisplayMetrics().widthPixels);
  }

  /**
   * Builds a fresh wrapper on each call, so it always reflects the current order and presentation
   * objects.
   */
  private FoodOrderData foodData() { return new FoodOrderData(order, foodPresentation); }

  /**
   * Text sized in raw pixels from the design scale, without font padding, so the fixed row heights
   * used below hold.
   */
  private TextView foodText(String value, float size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
    view.setTextColor(color); view.setIncludeFontPadding(false);
    view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    view.setGravity(Gravity.CENTER_VERTICAL); return view;
  }

  /**
   * A height of 0 or less means wrap content; any other value is a design-pixel height. Like
   * card(), it appends to body.
   */
  private LinearLayout foodCard(int height) {
    LinearLayout card = column(); card.setPadding(px(10), px(7), px(10), px(7));
    card.setBackground(bg(WHITE, 12)); card.setElevation(px(2));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
        height > 0 ? px(height) : -2); params.topMargin = px(9); body.addView(card, params); return card;
  }

  private void foodSection(LinearLayout parent, String title, String symbol, int color) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(bg(color, 10));
    row.addView(new SymbolView(this, symbol, 0xff9500cb), new LinearLayout.LayoutParams(px(39), px(38)));
    row.addView(foodText(title, 26, NAVY, true), new LinearLayout.LayoutParams(0, px(40), 1));
    parent.addView(row, new LinearLayout.LayoutParams(-1, px(40)));
  }

  private String orFallback(String value, String fallback) { return value == null || value.isEmpty() ? fallback : value; }

  /**
   * Rounds to whole rupiah with Indonesian grouping, so 15000.4 becomes "Rp15.000"; negative or
   * non-finite values show "—".
   */
  private String foodMoney(double value) {
    return !Double.isFinite(value) || value < 0 ? "—"
        : "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(Math.round(value));
  }

  private FrameLayout foodImage(String imageKey, String fallbackSymbol, int color, int radius) {
    return foodImage(imageKey, fallbackSymbol, color, radius, false);
  }

  /**
   * The fallback symbol sits under the image, so it stays visible when FoodImageLoader shows
   * nothing for the key. Fit mode pads the image and adds a white backing only when a key exists.
   */
  private FrameLayout foodImage(String imageKey, String fallbackSymbol, int color, int radius, boolean fit) {
    FrameLayout frame = new FrameLayout(this); frame.setBackground(bg(0xfff1e9fa, radius)); frame.setClipToOutline(true);
    frame.addView(new SymbolView(this, fallbackSymbol, color), new FrameLayout.LayoutParams(-1, -1));
    ImageView image = new ImageView(this);
    image.setScaleType(fit ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    if (fit) {
      image.setPadding(px(8), px(6), px(8), px(6));
      if (imageKey != null && !imageKey.isEmpty()) image.setBackgroundColor(WHITE);
    }
    frame.addView(image, new FrameLayout.LayoutParams(-1, -1)); FoodImageLoader.load(this, image, imageKey);
    return frame;
  }

  private void foodRow(LinearLayout parent, String label, String value, int color, boolean bold) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(px(14), 0, px(9), 0);
    row.addView(foodText(label, 22, NAVY, bold), new LinearLayout.LayoutParams(0, px(35), 1));
    TextView valueView = foodText(value, bold ? 29 : 22, color, bold); valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    row.addView(valueView, new LinearLayout.LayoutParams(-2, px(35))); parent.addView(row);
  }

  private void foodContact(LinearLayout parent, String label, String symbol, int top, Runnable action) {
    LinearLayout button = column(); button.setGravity(Gravity.CENTER);
    SymbolView icon = new SymbolView(this, symbol, Color.WHITE);
    // Gradient from the given top colour to green for phone buttons and blue for others.
    GradientDrawable iconBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { top, symbol.equals("phone") ? 0xff008200 : 0xff0052d8 });
    iconBackground.setCornerRadius(px(13)); icon.setBackground(iconBackground);
    button.addView(icon, new LinearLayout.LayoutParams(px(61), px(48)));
    TextView caption = foodText(label, 20, NAVY, false); caption.setGravity(Gravity.CENTER);
    button.addView(caption, new LinearLayout.LayoutParams(-1, px(24)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(83), px(79));
    params.leftMargin = px(7); parent.addView(button, params); button.setOnClickListener(view -> action.run());
    button.setContentDescription(label);
  }

  private void foodCustomer() {
    LinearLayout card = foodCard(106); LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(foodImage(foodData().customerPhoto(), "user", BLUE, 40), new LinearLayout.LayoutParams(px(82), px(84)));
    LinearLayout copy = column(); copy.setPadding(px(10), 0, 0, 0);
    copy.addView(foodText("Pelanggan", 21, NAVY, false), new LinearLayout.LayoutParams(-1, px(25)));
    TextView customerName = foodText(orFallback(foodData().customer(), "Pelanggan"), 28, NAVY, true);
    customerName.setMaxLines(1); customerName.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(customerName, new LinearLayout.LayoutParams(-1, px(34)));
    // Looks up the customer rating under several keys, including dotted paths, and shows it with
    // one decimal only when a finite value is found.
    double rating = FoodOrderData.number(order, "customerAverageRating", "customer.rating", "customer.averageRating");
    if (Double.isFinite(rating))
      copy.addView(foodText("★ " + String.format(new Locale("id", "ID"), "%.1f", rating), 22, 0xffbc8700, false), new LinearLayout.LayoutParams(-1, px(26)));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    foodContact(row, "Chat", "chat", BLUE, this::chat); foodContact(row, "Telepon", "phone", 0xff00b900, this::phone);
    card.addView(row, new LinearLayout.LayoutParams(-1, -1));
  }

  private void foodMerchant() {
    LinearLayout card = foodCard(106); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(foodImage(foodData().merchantPhoto(), "home", 0xff8c0ecb, 9, true),
        new LinearLayout.LayoutParams(px(108), px(94)));
    LinearLayout copy = column(); copy.setPadding(px(12), 0, 0, 0);
    TextView merchantName = foodText(orFallback(foodData().merchant(), "Merchant"), 25, NAVY, true);
    merchantName.setMaxLines(2); merchantName.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(merchantName, new LinearLayout.LayoutParams(-1, px(50)));
    TextView address = foodText(foodData().merchantAddress(), 21, NAVY, false);
    address.setMaxLines(1); address.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(address, new LinearLayout.LayoutParams(-1, px(28)));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    foodContact(row, "Telepon", "phone", 0xff00b900, () -> {
      // Uses the merchant phone from the order first and falls back to the food presentation's
      // merchant.phone.
      String raw = FoodOrderData.text(order, "merchantPhone", "merchant.phone");
      String phone = (raw.isEmpty() ? FoodOrderData.text(foodPresentation, "merchant.phone") : raw)
          .replaceAll("[^+0-9]", "");
      if (!phone.matches("\\+?[0-9]{6,16}")) { message("Nomor merchant belum tersedia."); return; }
      try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))); }
      catch (ActivityNotFoundException failed) { message("Aplikasi telepon tidak tersedia."); }
    });
    card.addView(row, new LinearLayout.LayoutParams(-1, -1));
  }

  /**
   * Item list from the combined data: at most 100 rows, dividers between rows but not after the
   * last, and quantity truncated to a whole number with 1 as the default (2.7 shows as x2).
   */
  private void foodItemList() {
    JSONArray items = foodData().items(); LinearLayout card = foodCard(0);
    card.setPadding(px(5), 0, px(5), px(5));
    foodSection(card, "Detail Pesanan (" + items.length() + " Item)", "document", 0xffdce8ff);
    if (items.length() == 0) { card.addView(foodText("Rincian makanan belum tersedia.", 22, NAVY, false),
        new LinearLayout.LayoutParams(-1, px(50))); return; }
    for (int i = 0; i < Math.min(items.length(), 100); i++) {
      JSONObject item = items.optJSONObject(i); if (item == null) continue;
      LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
      row.addView(foodImage(foodData().itemPhoto(item), "food", 0xff9b00bf, 7),
          new LinearLayout.LayoutParams(px(100), px(53)));
      TextView name = foodText(orFallback(FoodOrderData.text(item, "name", "menuName", "productName", "menu.name"), "Menu"), 23, NAVY, true);
      name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, px(53), 1); nameParams.leftMargin = px(10);
      row.addView(name, nameParams);
      double quantity = FoodOrderData.number(item, "quantity", "qty");
      TextView qty = foodText("x" + (Double.isFinite(quantity) ? (int) quantity : 1), 23, NAVY, true);
      qty.setGravity(Gravity.CENTER); row.addView(qty, new LinearLayout.LayoutParams(px(52), px(53)));
      TextView total = foodText(foodMoney(foodData().total(item)), 23, NAVY, true); total.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      row.addView(total, new LinearLayout.LayoutParams(px(145), px(53))); card.addView(row);
      if (i < items.length() - 1) { View line = new View(this); line.setBackgroundColor(0xffe5e6ed);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, px(1)); lineParams.leftMargin = px(110);
        card.addView(line, lineParams); }
    }
  }

  private void foodStrip() {
    int stage = stage(); LinearLayout card = foodCard(87); LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    SymbolView icon = new SymbolView(this, "food", 0xff9700d8); icon.setBackground(bg(0xffead8fc, 12));
    row.addView(icon, new LinearLayout.LayoutParams(px(78), px(71)));
    LinearLayout copy = column(); copy.setPadding(px(13), 0, 0, 0);
    copy.addView(foodText("Kilat Food", 29, NAVY, true), new LinearLayout.LayoutParams(-1, px(35)));
    // Shows the code form from FoodOrderData, while the content description keeps the full order
    // id for screen readers.
    TextView code = foodText("ID Pesanan: " + foodData().code(orderId), 23, NAVY, false);
    code.setSingleLine(true); code.setEllipsize(TextUtils.TruncateAt.END);
    code.setContentDescription("ID Pesanan: " + orderId);
    copy.addView(code, new LinearLayout.LayoutParams(-1, px(28)));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout badge = column(); badge.setGravity(Gravity.CENTER);
    badge.setBackground(bg(stage == 1 || stage == 5 ? 0xffffe7b0 : (stage == 4 || stage == 6 ? 0xffdef6df : 0xffdeebff), 14));
    TextView badgeText = foodText(stage == 1 ? "Batas Respons" : stage == 2 ? "Tahap 1 dari 3"
        : stage == 4 ? "Tiba di Merchant" : stage == 5 ? "Sedang Mengantar" : stage == 6 ? "Siap Diselesaikan" : "Selesai", 20, NAVY, true);
    badgeText.setGravity(Gravity.CENTER); badge.addView(badgeText);
    // Stage 1 adds the countdown; stage 2 adds a first-of-three dots marker instead.
    if (stage == 1) { clock = foodText("", 28, RED, true); badge.addView(clock); updateClock(); }
    else if (stage == 2) { TextView dots = foodText("●   ○   ○", 24, BLUE, true); dots.setGravity(Gravity.CENTER); badge.addView(dots); }
    row.addView(badge, new LinearLayout.LayoutParams(px(199), px(70)));
    card.addView(row, new LinearLayout.LayoutParams(-1, -1));
  }

  /**
   * Distance and ETA card. Stage 2 reads pickup keys, other stages read delivery keys, and a road
   * route for this stage overrides both. The value labels are stored for later in-place updates.
   */
  private void foodEta() {
    int stage = stage(); LinearLayout card = foodCard(80); LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL); card.setBackground(bg(0xfff3eafa, 12));
    row.addView(new SymbolView(this, stage == 2 ? "home" : "route", 0xff8900bc),
        new LinearLayout.LayoutParams(px(82), px(64)));
    LinearLayout copy = column(); copy.addView(foodText(stage == 2 ? "Menuju Merchant" : "Estimasi Jarak", 27, NAVY, true),
        new LinearLayout.LayoutParams(-1, px(34)));
    copy.addView(foodText(stage == 2 ? "Ambil pesanan di restoran/merchant" : "Estimasi Waktu Tiba", 21, NAVY, false),
        new LinearLayout.LayoutParams(-1, px(28))); row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    View separator = new View(this); separator.setBackgroundColor(0xffc7b4e5);
    row.addView(separator, new LinearLayout.LayoutParams(px(1), px(48)));
    LinearLayout metrics = column(); metrics.setPadding(px(14), 0, px(6), 0);
    double distance = FoodOrderData.number(order, stage == 2 ? "pickupDistanceKm" : "deliveryDistanceKm", stage == 2 ? "smartPickupPoint653.route.distanceKm" : "distanceKm");
    double minutes = FoodOrderData.number(order, stage == 2 ? "pickupEtaMinutes" : "deliveryEtaMinutes", stage == 2 ? "pickupMinutes" : "destinationEtaMinutes");
    if (foodRoadStage == stage()) {
      if (Double.isFinite(foodRouteKm)) distance = foodRouteKm;
      if (Double.isFinite(foodRouteMinutes)) minutes = foodRouteMinutes;
    }
    TextView distanceView = foodText(FoodRouteState.kmText(distance), 24, NAVY, true);
    distanceView.setSingleLine(true); foodDistanceLabel = distanceView;
    metrics.addView(distanceView, new LinearLayout.LayoutParams(-1, px(30)));
    TextView minutesView = foodText(FoodRouteState.minutesText(minutes), 22, NAVY, false);
    minutesView.setSingleLine(true); foodMinutesLabel = minutesView;
    metrics.addView(minutesView, new LinearLayout.LayoutParams(-1, px(27))); row.addView(metrics, new LinearLayout.LayoutParams(px(180), -2));
    card.addView(row, new LinearLayout.LayoutParams(-1, -1));
  }

  private void foodIncome() {
    LinearLayout card = foodCard(54); card.setBackground(bg(0xffe2eeff, 12)); LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL); row.addView(new SymbolView(this, "wallet", BLUE),
        new LinearLayout.LayoutParams(px(52), px(41)));
    row.addView(foodText(stage() == 1 ? "Estimasi Tarif" : "Estimasi Pendapatan", 26, NAVY, true),
        new LinearLayout.LayoutParams(0, -1, 1));
    // During the offer the amount shows the food total keys; later stages show the driver income
    // estimate.
    TextView value = foodText(stage() == 1 ? money("foodTotal", "foodSubtotal", "subtotal") : money("driverIncome", "estimatedDriverIncome"), 33, GREEN, true);
    value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); row.addView(value, new LinearLayout.LayoutParams(-2, -1));
    card.addView(row, new LinearLayout.LayoutParams(-1, -1));
  }

  private void foodNote() {
    LinearLayout card = foodCard(90); card.setBackground(bg(0xfffff4ce, 12)); LinearLayout row = new LinearLayout(this);
    row.addView(new SymbolView(this, "chat", 0xffffa000), new LinearLayout.LayoutParams(px(58), px(60)));
    LinearLayout copy = column(); copy.addView(foodText("Catatan Pelanggan", 25, NAVY, true),
        new LinearLayout.LayoutParams(-1, px(33)));
    TextView noteText = foodText(orFallback(foodData().notes(), "Tidak ada catatan tambahan."), 22, NAVY, false);
    noteText.setMaxLines(2); copy.addView(noteText, new LinearLayout.LayoutParams(-1, px(42)));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(row);
  }

  private void foodButton(String label, int color, Runnable action) {
    TextView button = foodText(busy ? "Memproses…" : label, 31, color == GREEN ? WHITE : color, true);
    button.setGravity(Gravity.CENTER); button.setMinHeight(px(77));
    GradientDrawable background = bg(color == GREEN ? 0xff008300 : WHITE, 14);
    if (color != GREEN) background.setStroke(px(2), color); button.setBackground(background);
    // Labels with a line break get a taller button, 94 instead of 76 design pixels.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, px(label.contains("\n") ? 94 : 76));
    params.topMargin = px(22); params.bottomMargin = px(8); body.addView(button, params);
    button.setEnabled(!busy); button.setOnClickListener(view -> { if (!busy) action.run(); });
  }

  private void renderFoodExact() {
    // Keeps the scroll offset only when re-rendering the same stage, so moving to a new stage
    // starts at the top.
    int stage = stage(); int scroll = foodScroll != null && foodRenderedStage == stage ? foodScroll.getScrollY() : 0;
    // Clears view references that belonged to the previous layout, so tick and route updates never
    // write to detached views.
    foodRenderedStage = stage; map = null; clock = null; foodDistanceLabel = null; foodMinutesLabel = null;
    LinearLayout root = column(); root.setBackgroundColor(0xfffafcff);
    FrameLayout header = new FrameLayout(this); header.setBackgroundColor(0xff06358b);
    header.addView(new FoodArt(this, stage), new FrameLayout.LayoutParams(px(192), px(stage == 6 ? 151 : 137), Gravity.BOTTOM | Gravity.RIGHT));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.satset_driver_logo_light);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    header.addView(logo, new FrameLayout.LayoutParams(px(280), px(53), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    TextView title = foodText(FoodFlow.title(stage), stage == 6 ? 28 : 34, WHITE, true);
    title.setGravity(Gravity.CENTER); FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, px(stage == 6 ? 61 : 43));
    titleParams.topMargin = px(51); titleParams.rightMargin = px(stage == 6 ? 140 : 80);
    titleParams.leftMargin = px(50); header.addView(title, titleParams);
    TextView badge = foodText("Kilat Food", 27, WHITE, true); badge.setGravity(Gravity.CENTER);
    badge.setBackground(bg(0xff9100ed, 15));
    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(px(196), px(37), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    badgeParams.topMargin = px(stage == 6 ? 115 : 99); header.addView(badge, badgeParams);
    TextView back = foodText("‹", 53, WHITE, false); back.setGravity(Gravity.CENTER);
    header.addView(back, new FrameLayout.LayoutParams(px(80), px(70)));
    back.setOnClickListener(view -> finish());
    root.addView(header, new LinearLayout.LayoutParams(-1, px(stage == 6 ? 158 : 144)));
    foodScroll = new ScrollView(this); foodScroll.setFillViewport(true);
    body = column(); body.setPadding(px(14), 0, px(14), px(20)); foodScroll.addView(body);
    root.addView(foodScroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);

    // Before the order loads, shows the sync or error message with a retry that forces a refresh.
    if (order.length() == 0) {
      info(loadError.isEmpty() ? "Menyinkronkan pesanan…" : "Pesanan belum dapat dimuat.\n" + loadError, false);
      foodButton("Coba lagi", BLUE, () -> refresh(true)); return;
    }
    if (stage == 0) { info("Pesanan telah berakhir.", false); foodButton("Kembali", BLUE, this::finish); return; }
    if (stage == 7) info("Pesanan Berhasil Diselesaikan\nPesanan telah diterima oleh pelanggan.", true);
    // Map in stages 1, 2 and 5, short during the offer; the distance and ETA card only while
    // heading to the merchant or delivering.
    foodStrip(); if (stage == 1 || stage == 2 || stage == 5) addFoodMap(stage == 1 ? 190 : 379);
    if (stage == 2 || stage == 5) foodEta();
    // At the merchant, the layout leads with merchant details and a pickup prompt, then the items
    // and the customer.
    if (stage == 4) {
      foodMerchant(); LinearLayout pickup = foodCard(96); pickup.setBackground(bg(0xffdceaff, 12));
      pickup.addView(foodText("Konfirmasi Pengambilan Pesanan", 27, NAVY, true));
      pickup.addView(foodText("Pastikan pesanan sudah sesuai, lengkap, dan dalam kondisi baik sebelum dibawa ke pelanggan.", 22, NAVY, false));
      foodItemList(); foodCustomer();
    } else {
      foodCustomer(); if (stage == 1) { LinearLayout locations = foodCard(0);
        foodRow(locations, "Lokasi Merchant", foodData().merchant(), NAVY, true);
        foodRow(locations, "Alamat Antar", value("destinationAddress", "deliveryAddress", "to"), NAVY, false); }
      // The merchant card shows while heading there and after completion; the delivery address
      // card shows during handover and after completion.
      if (stage == 2 || stage == 7) foodMerchant(); if (stage == 6 || stage == 7)
        foodRow(foodCard(0), "Alamat Tujuan", value("destinationAddress", "deliveryAddress", "to"), NAVY, false);
      foodItemList();
    }
    // A completed order ends with the payment summary and a close button, skipping income and
    // actions.
    if (stage == 7) { payment(); foodButton("Selesai", GREEN, this::finish); return; }
    foodIncome(); if (stage == 1) { LinearLayout costs = foodCard(0); foodSection(costs, "Rincian Tarif", "wallet", 0xffe4edff);
      foodRow(costs, "Subtotal Pesanan", money("foodTotal", "foodSubtotal", "subtotal"), NAVY, false);
      foodRow(costs, "Biaya Layanan", money("customerServiceFee", "serviceFee"), NAVY, false);
      foodRow(costs, "Total Estimasi", money("customerTotal", "total"), GREEN, true);
      info("Segera respons pesanan ini untuk mendapatkan performa terbaik!", true);
      // Accept sends ACCEPT through command(); reject() handles its own call and closes the screen
      // on success.
      foodButton("Terima Pesanan", GREEN, () -> command(OrderCommands.Action.ACCEPT, null)); foodButton("Tolak Pesanan", RED, this::reject);
    }
    if (stage == 2 || stage == 4 || stage == 5) foodNote();
    if (stage == 2) foodButton("Sudah di Merchant\n(Ambil Pesanan)", GREEN, () -> command(OrderCommands.Action.ARRIVE_PICKUP, null));
    // The first pickup check quotes the live item count, such as "(3 item)". Both buttons call
    // departFood, which enforces all three checks.
    if (stage == 4) { checklist("Cek & Konfirmasi Pesanan", new String[] { "Jumlah item sesuai (" + foodData().items().length() + " item)",
      "Pesanan sudah dikemas dengan baik", "Pesanan siap untuk diantar ke pelanggan" }, pickupChecks);
      foodButton("Ambil Pesanan\n(Konfirmasi Pesanan Sudah Diambil)", GREEN, this::departFood);
      foodButton("Lanjut Antar ke Pelanggan", BLUE, this::departFood); }
    // Sends ARRIVE_DESTINATION, which moves the order to the handover stage.
    if (stage == 5) foodButton("Pesanan Selesai\n(Sudah Diterima Pelanggan)", GREEN, () -> command(OrderCommands.Action.ARRIVE_DESTINATION, null));
    // Handover needs both checks, the photo and signature panel, and then completeFood().
    if (stage == 6) { checklist("Konfirmasi Serah Terima", new String[] { "Pesanan sudah diserahkan ke pelanggan",
      "Pelanggan telah menerima pesanan dalam kondisi baik" }, deliveryChecks); proofPanel();
      foodButton("Selesaikan Pesanan\n(Tutup Transaksi & Dapatkan Pendapatan)", GREEN, this::completeFood); }
    // Scroll is restored after layout by posting, since scrollTo before measuring would be clamped
    // to 0.
    foodScroll.post(() -> foodScroll.scrollTo(0, scroll));
  }

  /**
   * Food map: pins come from the combined data. The road route for this stage wins; otherwise
   * stage 2 uses pickupRoutePoints and others use routePoints. With no route and no location, the
   * view centers on the stage target.
   */
  private void addFoodMap(int height) {
    FrameLayout frame = new FrameLayout(this); foodMapFrame = frame; foodNavPopup = null;
    frame.setBackground(bg(0xffe5effa, 12)); frame.setClipToOutline(true);
    map = new TileMapView(this); map.setOrderPresentation(true); frame.addView(map, new FrameLayout.LayoutParams(-1, -1));
    if (fix != null) map.locate(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy());
    map.setOrderPins(foodData().pickupLat(), foodData().pickupLon(), foodData().deliveryLat(), foodData().deliveryLon());
    JSONArray route = foodRoadStage == stage() && foodRoadPoints != null ? foodRoadPoints : order.optJSONArray(stage() == 2 ? "pickupRoutePoints" : "routePoints");
    if (route != null) {
      ArrayList<Double> latitudes = new ArrayList<>(), longitudes = new ArrayList<>();
      for (int i = 0; i < Math.min(5_000, route.length()); i++) {
        JSONObject item = route.optJSONObject(i); if (item == null) continue;
        double lat = FoodOrderData.number(item, "lat", "latitude"), lon = FoodOrderData.number(item, "lon", "lng", "longitude");
        if (Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 85 && Math.abs(lon) <= 180) { latitudes.add(lat); longitudes.add(lon); }
      }
      double[] latArray = new double[latitudes.size()], lonArray = new double[longitudes.size()];
      for (int i = 0; i < latArray.length; i++) { latArray[i] = latitudes.get(i); lonArray[i] = longitudes.get(i); }
      // Fitting needs at least two points; a single point is passed to the map but not fitted.
      map.setRoute(latArray, lonArray); if (latArray.length > 1) map.post(map::fitRoute);
    } else if (fix == null) {
      double target_lat = stage() == 5 ? foodData().deliveryLat() : foodData().pickupLat(), target_lon = stage() == 5 ? foodData().deliveryLon() : foodData().pickupLon();
      if (Double.isFinite(target_lat) && Double.isFinite(target_lon)) map.centerAt(target_lat, target_lon);
    }
    if (stage() != 1) {
      LinearLayout actions = column();
      for (String action : new String[] { "locate", "navigate" }) {
        LinearLayout button = column(); button.setGravity(Gravity.CENTER); button.setBackground(bg(WHITE, 12));
        button.setElevation(px(3)); button.addView(new SymbolView(this, action, action.equals("navigate") ? BLUE : NAVY),
            new LinearLayout.LayoutParams(px(56), px(action.equals("navigate") ? 43 : 62)));
        if (action.equals("navigate")) { TextView text = foodText("Navigasi", 15, BLUE, true); text.setGravity(Gravity.CENTER);
          button.addView(text, new LinearLayout.LayoutParams(-1, px(22))); }
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(px(76), px(action.equals("navigate") ? 76 : 64));
        buttonParams.bottomMargin = px(10); actions.addView(button, buttonParams);
        // The locate button recenters on the driver; any other button opens the navigation popup.
        button.setOnClickListener(view -> { if (action.equals("locate")) map.centerOnDriverClose(); else if (action.equals("layers")) new MapSettingsDialog(this, map).show(); else foodNavigation(); });
      }
      FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
      actionParams.topMargin = px(10); actionParams.rightMargin = px(8); frame.addView(actions, actionParams);
    }
    foodRouteAttribution = foodText("Rute estimasi • OSRM", 14, NAVY, false);
    foodRouteAttribution.setPadding(px(6), 0, px(6), 0);
    foodRouteAttribution.setBackground(bg(0xeaffffff, 6));
    // The attribution is shown only while a road route for the current stage is on the map.
    foodRouteAttribution.setVisibility(foodRoadStage == stage() && foodRoadPoints != null ? View.VISIBLE : View.GONE);
    FrameLayout.LayoutParams attributionParams = new FrameLayout.LayoutParams(-2, px(23), Gravity.TOP | Gravity.LEFT);
    attributionParams.leftMargin = px(8); attributionParams.topMargin = px(8); frame.addView(foodRouteAttribution, attributionParams);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, px(height)); params.topMargin = px(8); body.addView(frame, params);
  }

  /**
   * Toggles the food navigation popup: a second tap or any choice removes it. The in-app choice
   * requests or shows the road route; the other opens external directions to the stage target.
   */
  private void foodNavigation() {
    if (foodMapFrame == null) return; if (foodNavPopup != null) { foodMapFrame.removeView(foodNavPopup); foodNavPopup = null; return; }
    LinearLayout popup = column(); foodNavPopup = popup; popup.setPadding(px(12), px(8), px(12), px(10));
    popup.setBackground(bg(WHITE, 16)); popup.setElevation(px(7)); LinearLayout headerRow = new LinearLayout(this);
    headerRow.addView(foodText("Pilih Navigasi", 24, NAVY, true), new LinearLayout.LayoutParams(0, px(37), 1));
    TextView close = foodText("×", 35, NAVY, false); headerRow.addView(close); popup.addView(headerRow);
    close.setOnClickListener(view -> { foodMapFrame.removeView(popup); foodNavPopup = null; });
    for (boolean routeOption : new boolean[] { true, false }) {
      TextView option = foodText(routeOption ? "Navigasi Kilat" : "Google Maps", 23, NAVY, true);
      option.setPadding(px(22), 0, px(5), 0); option.setBackground(bg(routeOption ? 0xffdfebff : WHITE, 12));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, px(51)); params.topMargin = px(6); popup.addView(option, params);
      option.setOnClickListener(view -> {
        if (routeOption) startFoodNavigation(); else {
          double target_lat = stage() == 5 ? foodData().deliveryLat() : foodData().pickupLat(), target_lon = stage() == 5 ? foodData().deliveryLon() : foodData().pickupLon();
          if (!Double.isFinite(target_lat) || !Double.isFinite(target_lon)) { message("Koordinat tujuan belum tersedia."); return; }
          try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + target_lat + "," + target_lon + "&travelmode=two-wheeler"))); }
          catch (ActivityNotFoundException failed) { message("Aplikasi navigasi tidak tersedia."); }
        } foodMapFrame.removeView(popup); foodNavPopup = null;
      });
    }
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(275), -2, Gravity.BOTTOM | Gravity.RIGHT);
    params.rightMargin = px(85); params.bottomMargin = px(18); foodMapFrame.addView(popup, params);
  }

  private void loadFoodPresentation() {
    // Requested once per activity instance and only for food orders; a failed reply is not
    // retried.
    if (foodPresentationRequested || !FoodFlow.supported(order)) return;
    foodPresentationRequested = true;
    runtime.submit(repository -> repository.foodPresentation(orderId), (response, error) -> {
      if (!isFinishing() && !isDestroyed() && error == null && response != null) {
        // Stores merchant and photo details, redraws food screens only, and may request a route
        // now that the data is richer.
        foodPresentation = response; if (!express()) render(); ensureFoodRoute(false);
      }
    });
  }

  /**
   * Picks the newest last-known location among the GPS, network and passive providers that has
   * accuracy and passes FoodRouteState.validFix on age and accuracy. Missing permission or an
   * unknown provider is skipped.
   */
  @SuppressWarnings("MissingPermission") private void seedFoodGps() {
    if (locations == null) return; Location best = null;
    for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
      try { Location current = locations.getLastKnownLocation(provider);
        if (current != null && current.hasAccuracy() && FoodRouteState.validFix(locationAge(current), current.getAccuracy())
            && (best == null || current.getTime() > best.getTime())) best = current;
      } catch (SecurityException | IllegalArgumentException ignore) {}
    }
    if (best != null) { fix = new Location(best); if (map != null) map.locate(best.getLatitude(), best.getLongitude(), best.getAccuracy()); }
  }

  /**
   * Age in milliseconds, taken from the monotonic elapsed-realtime clock when the location carries
   * it, so wall-clock changes do not distort it; otherwise from wall time.
   */
  private long locationAge(Location location) {
    long elapsed = location.getElapsedRealtimeNanos();
    return elapsed > 0 ? (SystemClock.elapsedRealtimeNanos() - elapsed) / 1_000_000
        : System.currentTimeMillis() - location.getTime();
  }

  /**
   * A route already on the map is simply followed and fitted. Without location permission,
   * permission is requested with code 683. Otherwise it seeds a location and forces a route
   * request that skips the throttles.
   */
  private void startFoodNavigation() {
    foodRouteRequestedByUser = true;
    if (map != null && map.hasRoute()) { map.setFollowing(true); map.fitRoute(); foodRouteRequestedByUser = false; return; }
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 683); return;
    }
    seedFoodGps(); ensureFoodRoute(true);
  }

  /**
   * After the permission dialog, starts location updates for whatever was granted and forces a
   * route request; with no location permission it reports waiting_gps.
   */
  @SuppressWarnings("MissingPermission") @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request != 683) return;
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      try {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
          locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3_000, 3, gps);
      } catch (RuntimeException ignore) {}
      try { locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 6_000, 5, gps); }
      catch (RuntimeException ignore) {}
      seedFoodGps(); ensureFoodRoute(true);
    } else routeResult("waiting_gps");
  }

  /**
   * Records the status and updates the accessibility descriptions. A user-started attempt that did
   * not reach "ready" shows one dialog offering external directions, then clears the flag so
   * background retries stay silent.
   */
  private void routeResult(String state) {
    foodRouteStatus = state;
    if (foodDistanceLabel != null) foodDistanceLabel.setContentDescription("Jarak rute: " + FoodRouteState.message(state));
    if (foodMinutesLabel != null) foodMinutesLabel.setContentDescription("Estimasi waktu: " + FoodRouteState.message(state));
    if (foodRouteRequestedByUser && !"ready".equals(state)) {
      foodRouteRequestedByUser = false;
      new AlertDialog.Builder(this).setTitle("Navigasi Kilat")
          .setMessage(FoodRouteState.message(state)).setNegativeButton("Tutup", null)
          .setPositiveButton("Google Maps", (dialog, which) -> openFoodGoogle()).show();
    }
  }

  private void openFoodGoogle() {
    // External directions target the delivery point in stage 5 and the pickup otherwise, the same
    // choice addFoodMap uses for centering.
    double target_lat = stage() == 5 ? foodData().deliveryLat() : foodData().pickupLat(), target_lon = stage() == 5 ? foodData().deliveryLon() : foodData().pickupLon();
    if (!Double.isFinite(target_lat) || !Double.isFinite(target_lon)) { message("Koordinat tujuan belum tersedia."); return; }
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + target_lat + "," + target_lon + "&travelmode=two-wheeler"))); }
    catch (ActivityNotFoundException failed) { message("Aplikasi navigasi tidak tersedia."); }
  }

  /**
   * Adopts a route snapshot for a stage only when it has at least two points. It updates the
   * stored values, the labels and the attribution in place.
   */
  private void useFoodRoad(JSONObject snapshot, int requestedStage) {
    JSONArray points = snapshot.optJSONArray("points"); if (points == null || points.length() < 2) return;
    foodRoadStage = requestedStage; foodRoadPoints = points; foodRouteKm = FoodOrderData.number(snapshot, "distanceKm");
    foodRouteMinutes = FoodOrderData.number(snapshot, "etaMinutes");
    if (foodDistanceLabel != null && Double.isFinite(foodRouteKm)) foodDistanceLabel.setText(FoodRouteState.kmText(foodRouteKm));
    if (foodMinutesLabel != null && Double.isFinite(foodRouteMinutes)) foodMinutesLabel.setText(FoodRouteState.minutesText(foodRouteMinutes));
    if (foodRouteAttribution != null) {
      foodRouteAttribution.setText("Rute • " + snapshot.optString("source", "estimasi"));
      foodRouteAttribution.setVisibility(View.VISIBLE);
    }
    if (map != null) {
      // Fits the view only when the map had no route before, so later updates do not undo the
      // driver's panning.
      boolean previousRoute = map.hasRoute(); applyFoodRoad(map, points); if (!previousRoute) map.post(map::fitRoute);
    }
    foodRouteStatus = "ready"; foodRouteRequestedByUser = false;
    // The express layout reads route values only while rendering, so it is rebuilt and its scroll
    // offset restored by posting after layout.
    if (express()) {
      int offset = body != null && body.getParent() instanceof ScrollView ? ((ScrollView) body.getParent()).getScrollY() : 0;
      render();
      if (body != null && body.getParent() instanceof ScrollView) {
        ScrollView scroll = (ScrollView) body.getParent(); scroll.post(() -> scroll.scrollTo(0, offset));
      }
    }
  }

  /**
   * Keeps a road route for stages 2 and 5 while resumed. A snapshot already in the order is used
   * first; a worker request follows only when a usable location exists and the throttles allow.
   */
  private void ensureFoodRoute(boolean userInitiated) {
    if (!resumed || (!FoodFlow.supported(order) && !ExpressFlow.supported(order))
        || (stage() != 2 && stage() != 5)) return;
    JSONObject snapshot = FoodRoadSnapshot.read(order, stage() == 5);
    // A snapshot in the order is adopted when no route is stored yet or the stored one belongs to
    // another stage.
    if (snapshot != null && (foodRoadPoints == null || foodRoadStage != stage())) useFoodRoad(snapshot, stage());
    if (foodRouteBusy) { if (userInitiated) message("Rute sedang dihitung…"); return; }
    if (fix == null) seedFoodGps();
    if (fix == null) { routeResult("waiting_gps"); return; }
    // A location that has grown stale or lacks accuracy since it was stored is reported as
    // gps_inaccurate rather than used.
    if (!fix.hasAccuracy() || !FoodRouteState.validFix(locationAge(fix), fix.getAccuracy())) { routeResult("gps_inaccurate"); return; }
    int requestedStage = stage(); Location sourceFix = new Location(fix); long elapsed = System.currentTimeMillis() - foodRouteRequestAt;
    boolean stageChanged = foodRouteLastAttemptStage != requestedStage;
    float[] moved = new float[1];
    if (Double.isFinite(lastRouteLat) && Double.isFinite(lastRouteLon))
      Location.distanceBetween(lastRouteLat, lastRouteLon, sourceFix.getLatitude(), sourceFix.getLongitude(), moved);
    // Background requests wait 20 s between tries while no route exists, and 60 s once one does.
    long interval = foodRoadPoints == null ? 20_000 : 60_000;
    if (!userInitiated && !stageChanged && elapsed < interval) return;
    // With a route already shown, a background request also needs 100 m of movement unless 5
    // minutes passed. Example: 90 s later and 40 m away is skipped; 150 m away goes ahead. A stage
    // change or a user request bypasses both checks.
    if (!userInitiated && !stageChanged && foodRoadPoints != null && moved[0] < 100 && elapsed < 5 * 60_000) return;
    // Marks the request as started and records its stage, time and position before submitting, so
    // overlapping triggers see the busy flag.
    foodRouteBusy = true; foodRouteStatus = "loading"; foodRouteLastAttemptStage = requestedStage;
    foodRouteRequestAt = System.currentTimeMillis(); lastRouteLat = sourceFix.getLatitude(); lastRouteLon = sourceFix.getLongitude();
    runtime.submit(repository -> repository.foodMap(orderId, sourceFix.getLatitude(), sourceFix.getLongitude()),
        (response, error) -> {
          // Clears busy first, then drops replies that arrive after the stage changed or the
          // activity closed.
          foodRouteBusy = false; if (isFinishing() || isDestroyed() || requestedStage != stage()) return;
          if (error != null || response == null) { routeResult("worker_unavailable"); return; }
          // The reply must name the phase for the requested stage, delivery for 5 and pickup for
          // 2; a mismatch counts as unavailable.
          JSONObject route = response.optJSONObject("route"); String expectedPhase = requestedStage == 5 ? "delivery" : "pickup";
          if (route == null) { routeResult(response.optString("routeState", "unavailable")); return; }
          if (!response.optString("phase").equals(expectedPhase)) { routeResult("unavailable"); return; }
          JSONArray routePoints = route.optJSONArray("points"); double distance = FoodOrderData.number(route, "distanceKm");
          double minutes = FoodOrderData.number(route, "etaMinutes");
          // Accepts the route only with at least two points and finite, non-negative distance and
          // ETA; anything else reports unavailable.
          if (routePoints != null && routePoints.length() >= 2 && Double.isFinite(distance) && distance >= 0
              && Double.isFinite(minutes) && minutes >= 0) useFoodRoad(route, requestedStage);
          else routeResult("unavailable");
        });
  }

  /**
   * Applies only points within latitude ±85 and longitude ±180, up to 5,000, and leaves the map's
   * existing route unchanged when fewer than two remain.
   */
  private void applyFoodRoad(TileMapView target, JSONArray points) {
    ArrayList<Double> latitudes = new ArrayList<>(), longitudes = new ArrayList<>();
    for (int i = 0; i < Math.min(5_000, points.length()); i++) {
      JSONObject item = points.optJSONObject(i); if (item == null) continue;
      double lat = FoodOrderData.number(item, "lat", "latitude"), lon = FoodOrderData.number(item, "lon", "lng", "longitude");
      if (Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 85 && Math.abs(lon) <= 180) { latitudes.add(lat); longitudes.add(lon); }
    }
    double[] latArray = new double[latitudes.size()], lonArray = new double[longitudes.size()];
    for (int i = 0; i < latArray.length; i++) { latArray[i] = latitudes.get(i); lonArray[i] = longitudes.get(i); }
    if (latArray.length > 1) target.setRoute(latArray, lonArray);
  }

  /**
   * Header illustration: loads a storyboard asset chosen by stage and crops a fixed region of it.
   * In stage 2 it clears the first 18 pixel columns, passes the pixels through
   * FoodArtworkMask.clearBlueBorder, and keeps the result as the whole-bitmap crop.
   */
  private static final class FoodArt extends View {
    private Bitmap art;
    private Rect crop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    FoodArt(Context context, int stage) {
      super(context);
      String name = stage == 1 ? "01 - Detail Pesanan.png"
          : stage == 2 ? "02 - Menuju Merchant.png"
          : stage == 4 ? "03 - Tiba di Merchant.png"
          : stage == 5 ? "04 - Mengantar Pesanan.png"
          : stage == 6 ? "05 - Konfirmasi Pesanan Diterima.png" : "06 - Pesanan Selesai.png";
      try (InputStream input = context.getAssets().open("food_storyboard/" + name)) {
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        art = BitmapFactory.decodeStream(input, null, options);
        if (art != null) {
          crop = new Rect(stage == 6 ? 482 : 492, stage == 6 ? 29 : 34,
              Math.min(682, art.getWidth()), stage == 6 ? 188 : 174);
          Bitmap cropped = Bitmap.createBitmap(art, crop.left, crop.top, crop.width(), crop.height());
          art.recycle();
          int width = cropped.getWidth(), height = cropped.getHeight();
          int[] pixels = new int[width * height];
          cropped.getPixels(pixels, 0, width, 0, 0, width, height);
          if (stage == 2) {
            for (int row = 0; row < height; row++) {
              for (int column = 0; column < Math.min(18, width); column++) {
                pixels[row * width + column] = Color.TRANSPARENT;
              }
            }
          }
          art = Bitmap.createBitmap(FoodArtworkMask.clearBlueBorder(pixels, width, height), width, height, Bitmap.Config.ARGB_8888);
          cropped.recycle();
          crop = new Rect(0, 0, width, height);
        }
      } catch (Exception missing) {}
    }

    @Override protected void onDetachedFromWindow() {
      // Frees the bitmap when the view leaves the window; onDraw checks for null afterwards.
      super.onDetachedFromWindow(); if (art != null) { art.recycle(); art = null; }
    }

    @Override protected void onDraw(Canvas canvas) {
      if (art != null) canvas.drawBitmap(art, crop, new Rect(0, 0, getWidth(), getHeight()), paint);
    }
  }

  /**
   * Drawn box icon. Sizes are relative to the view, so it scales with any layout, and complete
   * adds a green check badge at the lower right.
   */
  private static final class ExpressBox extends View {
    private final boolean complete;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    ExpressBox(Context context, boolean complete) { super(context); this.complete = complete; }
    @Override protected void onDraw(Canvas canvas) {
      float width = getWidth(), height = getHeight(), centerX = width * .5f, centerY = height * .48f;
      // The box spans 36% of the smaller side around a center slightly above the middle; the top,
      // left and right faces are separate filled paths in three shades.
      float size = Math.min(width, height) * .36f; paint.setStyle(Paint.Style.FILL);
      Path path = new Path(); path.moveTo(centerX - size, centerY - size * .45f); path.lineTo(centerX, centerY - size);
      path.lineTo(centerX + size, centerY - size * .45f); path.lineTo(centerX, centerY); path.close();
      paint.setColor(0xffffcf8a); canvas.drawPath(path, paint);
      path.reset(); path.moveTo(centerX - size, centerY - size * .45f); path.lineTo(centerX, centerY);
      path.lineTo(centerX, centerY + size); path.lineTo(centerX - size, centerY + size * .5f); path.close();
      paint.setColor(0xffd49343); canvas.drawPath(path, paint);
      path.reset(); path.moveTo(centerX, centerY); path.lineTo(centerX + size, centerY - size * .45f);
      path.lineTo(centerX + size, centerY + size * .5f); path.lineTo(centerX, centerY + size); path.close();
      paint.setColor(0xffb77b30); canvas.drawPath(path, paint);
      paint.setColor(0xffffd68b); canvas.drawRect(centerX - size * .12f, centerY, centerX + size * .12f, centerY + size * .6f, paint);
      if (complete) {
        paint.setColor(0xff079b17); canvas.drawCircle(width * .76f, height * .75f, size * .45f, paint);
        // The check is two white strokes whose width scales with the box size; the style goes back
        // to FILL so the next draw starts with filled shapes again.
        paint.setColor(Color.WHITE); paint.setStrokeWidth(size * .12f); paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(width * .76f - size * .22f, height * .75f, width * .76f - size * .04f, height * .75f + size * .18f, paint);
        canvas.drawLine(width * .76f - size * .04f, height * .75f + size * .18f, width * .76f + size * .25f, height * .75f - size * .2f, paint);
        paint.setStyle(Paint.Style.FILL);
      }
    }
  }
}
