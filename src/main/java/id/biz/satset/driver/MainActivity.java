/*
 * Builds the driver home screen in code: a full-screen TileMapView under a branded top bar, a
 * column of map tool buttons and a power button, and keeps the map following the device. Readings
 * from the GPS and network providers go through one shared listener, which drops stale or much
 * worse readings before moving the map. A rotation-vector sensor, when present, sets the map
 * heading; otherwise heading comes from movement bearing. Providers and the sensor are registered
 * in onResume and released in onPause, and the unread dot is recomputed from shared preferences on
 * each resume. The side drawer is pushed onto the root FrameLayout as its top two children and
 * popped off again.
 */
package id.biz.satset.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.driver.ui.ComposeAutoBoostActivity;
import id.biz.satset.driver.ui.ComposeDriverMenuActivity;
import id.biz.satset.driver.ui.ComposeNotificationActivity;
import id.biz.satset.driver.ui.ComposeOrderHistoryActivity;
import id.biz.satset.driver.ui.ComposeWalletActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements SensorEventListener {
    /**
     * LOCATION_REQUEST is the request code that onRequestPermissionsResult matches before acting
     * on a permission answer.
     */
    private static final int NAVY = Color.rgb(20, 43, 73), BLUE = Color.rgb(0, 86, 190), GOLD = Color.rgb(246, 197, 0), LOCATION_REQUEST = 100;
    private TileMapView map;
    private FrameLayout root;
    private View unreadDot;
    private View drawer;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private boolean located;
    /**
     * Stays true for the life of this activity instance, so after the first accepted reading,
     * later readings and later resumes only call locate rather than the startup camera move.
     */
    private boolean startupCameraApplied;
    /**
     * Recomputed on every resume; while true, movement bearing is ignored so the sensor alone
     * drives the heading.
     */
    private boolean hasCompass;
    private int heading;
    /**
     * permissionAsked limits the runtime permission request to once until a SecurityException
     * clears it; locationPromptShown shows the location-settings dialog at most once per activity
     * instance.
     */
    private boolean permissionAsked, locationPromptShown;
    /**
     * Last accepted reading, shared by both providers, so a network reading is judged against a
     * GPS one and vice versa.
     */
    private Location bestLocation;
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            if (map == null || location == null) return;
            // Drop older fixes and much less accurate fixes that arrive shortly after a good one.
            if (bestLocation != null && location.getTime() < bestLocation.getTime()) return;
            // Example: the best reading has 10 m accuracy, and a reading 8 s later reports 150 m;
            // since 150 > 110 it is dropped. The same reading arriving 25 s later is outside the
            // 20 s window and is accepted.
            if (bestLocation != null && location.getTime() - bestLocation.getTime() < 20_000L
                    && location.hasAccuracy() && bestLocation.hasAccuracy()
                    && location.getAccuracy() > bestLocation.getAccuracy() + 100f) return;
            bestLocation = location;
            located = true;
            // A reading without accuracy is passed to the map as 0.
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0f;
            if (!startupCameraApplied) {
                startupCameraApplied = true;
                map.focusStartupLocation(location.getLatitude(), location.getLongitude(), accuracy);
            } else {
                map.locate(location.getLatitude(), location.getLongitude(), accuracy);
            }
            // Bearing is only used above 1 m/s and only when no rotation sensor exists, since a
            // near-stationary bearing would swing the heading at random.
            if (!hasCompass && location.hasBearing() && location.hasSpeed() && location.getSpeed() > 1f) {
                map.setHeading(location.getBearing());
            }
        }
    };
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        render();
    }
    /**
     * Converts dp to pixels, rounding to nearest: 14 dp at density 1.5 gives 21 + 0.5, which
     * truncates to 21.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable background(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private TextView text(String value, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); if (bold) t.setTypeface(null, Typeface.BOLD); return t; }
    /**
     * Negative sizes are passed through unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2);
     * positive sizes and all margins are treated as dp.
     */
    private FrameLayout.LayoutParams frame(int w, int h, int gravity, int l, int t, int r, int b) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w < 0 ? w : dp(w), h < 0 ? h : dp(h), gravity);
        p.setMargins(dp(l), dp(t), dp(r), dp(b)); return p;
    }
    private void render() {
        root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(235, 244, 253));
        // The map is added first so that every later child is drawn on top of it.
        map = new TileMapView(this); root.addView(map, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), 0, dp(14), 0);
        SymbolView menu = new SymbolView(this, "menu", NAVY); menu.setContentDescription("Buka menu"); menu.setBackground(background(Color.WHITE, 14));
        top.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44)));
        menu.setOnClickListener(v -> startActivity(new Intent(this, ComposeDriverMenuActivity.class)));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.satset_driver_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setPadding(dp(18), dp(12), dp(18), dp(12));
        top.addView(logo, new LinearLayout.LayoutParams(0, dp(60), 1));
        FrameLayout bell = new FrameLayout(this); bell.setBackground(background(Color.WHITE, 14));
        SymbolView bellGlyph = new SymbolView(this, "bell", NAVY); bellGlyph.setContentDescription("Notifikasi");
        bell.addView(bellGlyph, new FrameLayout.LayoutParams(-1, -1));
        // The dot starts visible; updateUnreadDot at the end of render hides it unless an unread
        // entry exists.
        unreadDot = new View(this); unreadDot.setBackground(background(Color.RED, 20)); bell.addView(unreadDot, frame(8, 8, Gravity.TOP | Gravity.RIGHT, 0, 8, 8, 0));
        top.addView(bell, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bell.setOnClickListener(v -> startActivity(new Intent(this, ComposeNotificationActivity.class)));
        FrameLayout brand = new FrameLayout(this);
        brand.addView(new BrandBackdrop(this, false), new FrameLayout.LayoutParams(-1, -1));
        brand.addView(top, new FrameLayout.LayoutParams(-1, -1));
        root.addView(brand, frame(-1, 66, Gravity.TOP, 0, 0, 0, 0));
        LinearLayout tools = new LinearLayout(this); tools.setOrientation(LinearLayout.VERTICAL);
        String[] icons = {"locate", "compass", "route", "layers"};
        // Each button's click handler captures its own name, which selects the action in the chain
        // below.
        for (String name : icons) { SymbolView item = new SymbolView(this, name, NAVY); item.setBackground(background(Color.WHITE, 40));
            item.setContentDescription(name.equals("locate") ? "Pusatkan lokasi driver" : name.equals("compass") ? "Ikuti arah kompas" : name.equals("route") ? "Tampilkan rute" : "Pengaturan tampilan peta");
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(46),dp(46)); p.bottomMargin=dp(10); tools.addView(item,p);
            // "locate" recenters and also retries startLocation, so a user who denied permission
            // or had providers off can try again from here.
            item.setOnClickListener(v -> { if (name.equals("locate")) { map.centerOnDriverClose(); startLocation(); } else if (name.equals("compass")) { map.setNorthUp(true); map.centerOnDriver(); } else if (name.equals("route")) { if (map.hasRoute()) map.fitRoute(); else Toast.makeText(this,"Belum ada rute aktif",Toast.LENGTH_SHORT).show(); } else { new MapSettingsDialog(this, map).show(); } }); }
        // The 112 dp bottom margin keeps the tools above the power button, whose top edge sits at
        // 30 + 48 = 78 dp.
        root.addView(tools, frame(-2, -2, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 16, 112));
        LinearLayout power = new LinearLayout(this); power.setGravity(Gravity.CENTER);
        power.addView(new SymbolView(this, "power", Color.WHITE), new LinearLayout.LayoutParams(dp(36), dp(38)));
        TextView separator=text("│",24,Color.WHITE,false); LinearLayout.LayoutParams ps=new LinearLayout.LayoutParams(dp(28),dp(40)); ps.leftMargin=dp(10); power.addView(separator,ps);
        power.addView(text("Aktifkan", 21, Color.WHITE, true));
        power.setBackground(background(NAVY, 40)); power.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Order belum terhubung").setMessage("Status online dan pesanan lama memerlukan integrasi backend yang belum dipindahkan. Aplikasi tidak akan menerima order pada tahap ini.").setPositiveButton("Mengerti", null).show());
        root.addView(power, frame(182, 48, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 30));
        setContentView(root);
        updateUnreadDot();
    }
    /**
     * Reads the "mark all read" time as a string; a missing or non-numeric value leaves readAll at
     * 0, so every timestamped entry counts as newer.
     */
    private void updateUnreadDot() { if (unreadDot==null) return; SharedPreferences pref=getSharedPreferences("driver_notifications_v1",MODE_PRIVATE); long readAll=0; try{readAll=Long.parseLong(pref.getString("read_all_at","0"));}catch(NumberFormatException ignored){}
        // Only the first 100 entries are checked. An entry is unread when its timestamp is after
        // readAll and no per-entry read flag is set under NotificationActivity.entryId. Example:
        // readAll 1000, entry timestamp 1500, no flag, so the dot shows. Any JSON parse failure
        // leaves unread false.
        boolean unread=false; try{JSONArray a=new JSONArray(pref.getString("entries","[]")); for(int i=0;i<Math.min(a.length(),100);i++){JSONObject o=a.optJSONObject(i); if(o!=null&&o.optLong("timestamp",0)>readAll&&!pref.getBoolean("read_"+NotificationActivity.entryId(o,i),false)){unread=true;break;}}}catch(Exception ignored){}
        unreadDot.setVisibility(unread?View.VISIBLE:View.GONE); }
    /**
     * The drawer != null guard keeps a second call from stacking another scrim and panel.
     */
    private void openDrawer() {
        if (drawer != null) return;
        // The scrim covers the map and closes the drawer on tap; it must be added right before the
        // panel for closeDrawer to work.
        FrameLayout scrim = new FrameLayout(this); scrim.setBackgroundColor(0x66000000); root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        scrim.setOnClickListener(v -> closeDrawer());
        // Example: a screen 1080 px wide at density 3 gives min(1080, 777), a 777 px panel.
        int width = Math.min(dp(360), (int) (getResources().getDisplayMetrics().widthPixels * .72f));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.rgb(247, 249, 252)); LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(14),dp(14),dp(14),dp(22));
        FrameLayout dh=new FrameLayout(this); dh.addView(new BrandBackdrop(this,true),new FrameLayout.LayoutParams(-1,-1)); ImageView dl=new ImageView(this); dl.setImageResource(R.drawable.satset_driver_logo_light); dl.setScaleType(ImageView.ScaleType.FIT_CENTER); dl.setPadding(dp(22),dp(12),dp(22),dp(12)); dh.addView(dl,new FrameLayout.LayoutParams(-1,-1)); c.addView(dh,new LinearLayout.LayoutParams(-1,dp(82)));
        LinearLayout profile = new LinearLayout(this); profile.setGravity(Gravity.CENTER_VERTICAL); profile.setPadding(dp(12),0,dp(8),0); profile.setBackground(background(Color.WHITE,20));
        SymbolView avatar=new SymbolView(this,"user",BLUE); avatar.setBackground(background(0xFFE3F3FF,48)); profile.addView(avatar,new LinearLayout.LayoutParams(dp(58),dp(58))); TextView pn=text("Profil driver\nMasuk untuk melihat data akun",15,NAVY,true); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,-2,1); pp.leftMargin=dp(10); profile.addView(pn,pp); LinearLayout.LayoutParams up=new LinearLayout.LayoutParams(-1,dp(92)); up.topMargin=dp(10); up.bottomMargin=dp(10); c.addView(profile,up);
        String[] items={"Beranda","Riwayat Order","Dompet SatSet","Auto Boost","Profil Driver","Data Kendaraan","Dokumen & Verifikasi","Status Akun","Keamanan Akun","Panduan Driver","Pengumuman","Aturan & Kebijakan","Versi Aplikasi"};
        String[] icons={"home","history","wallet","boost","user","bike","document","badge","lock","book","notice","document","info"};
        // Only three rows open screens; "Beranda" and "Versi Aplikasi" just close the drawer, and
        // every other row closes it and shows the unavailable dialog.
        for(int i=0;i<items.length;i++){ String label=items[i]; LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10),0,dp(13),0); row.setBackground(background(label.equals("Beranda")?0xFFD8EBFF:Color.WHITE,18)); row.addView(new SymbolView(this,icons[i],label.equals("Pengumuman")?Color.RED:BLUE),new LinearLayout.LayoutParams(dp(34),dp(34))); TextView tv=text(label,15,label.equals("Beranda")?BLUE:NAVY,true); tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-1,1); tp.leftMargin=dp(11); row.addView(tv,tp); if(label.equals("Versi Aplikasi")) row.addView(text("1.1.0",13,NAVY,false)); row.addView(text("›",24,NAVY,false),new LinearLayout.LayoutParams(dp(24),-1)); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,dp(40)); rp.bottomMargin=dp(4); c.addView(row,rp); row.setOnClickListener(v->{closeDrawer(); if(label.equals("Riwayat Order")) startActivity(new Intent(this,ComposeOrderHistoryActivity.class)); else if(label.equals("Dompet SatSet")) startActivity(new Intent(this,ComposeWalletActivity.class)); else if(label.equals("Auto Boost")) startActivity(new Intent(this,ComposeAutoBoostActivity.class)); else if(!label.equals("Beranda")&&!label.equals("Versi Aplikasi")) unavailable(label);}); }
        TextView logout=text("Keluar",18,Color.RED,true); GradientDrawable outDrawable=background(0xFFFFFAFA,26); outDrawable.setStroke(dp(1),Color.RED); logout.setBackground(outDrawable); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(46)); lp.topMargin=dp(8); c.addView(logout,lp); logout.setOnClickListener(v->{closeDrawer(); unavailable("Keluar");});
        // drawer holds the panel and serves as the open flag for openDrawer, closeDrawer and
        // onBackPressed.
        scroll.addView(c); root.addView(scroll,new FrameLayout.LayoutParams(width,-1,Gravity.LEFT)); drawer=scroll; }
    /**
     * Removes the last two children in index order, the panel and then the scrim; this relies on
     * nothing being added to root after openDrawer.
     */
    private void closeDrawer(){ if(drawer==null)return; int n=root.getChildCount(); root.removeViewAt(n-1); root.removeViewAt(n-2); drawer=null; }
    private void unavailable(String title){ new AlertDialog.Builder(this).setTitle(title).setMessage("Fitur lama ini belum dipindahkan ke proyek baru.").setPositiveButton("Mengerti",null).show(); }
    /**
     * Back closes an open drawer first and leaves the activity only when none is showing.
     */
    @Override public void onBackPressed(){ if(drawer!=null) closeDrawer(); else super.onBackPressed(); }
    @Override protected void onResume() {
        // The unread dot is refreshed here so changes made on the notifications screen show on
        // return.
        super.onResume(); updateUnreadDot(); startLocation(); Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        hasCompass = rotationSensor != null;
        if (rotationSensor != null) sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
    }
    private void startLocation() {
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without either permission, the request is made once; further calls return quietly until
        // permissionAsked is reset.
        if (!fine && !coarse) {
            if (!permissionAsked) { permissionAsked = true; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST); }
            return;
        }
        // A SecurityException from the provider calls resets permissionAsked so the next
        // startLocation may ask again.
        try {
            // GPS is used only with fine permission; coarse alone limits updates to the network
            // provider.
            boolean gps = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps) {
                // GPS updates at most every 3 s or 3 m; network updates below use 4 s or 5 m.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 3f, locationListener);
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A cached reading under two minutes old goes through the same listener, so the
                // map can move before the first live update and the usual filtering still applies.
                if (last != null && System.currentTimeMillis() - last.getTime() < 120_000L) locationListener.onLocationChanged(last);
            }
            if (network) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000L, 5f, locationListener);
                Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null && System.currentTimeMillis() - last.getTime() < 120_000L) locationListener.onLocationChanged(last);
            }
            // The prompt shows only when permission exists but both providers are off.
            if (!gps && !network && !locationPromptShown) {
                locationPromptShown = true;
                new AlertDialog.Builder(this).setTitle("Lokasi perangkat tidak aktif").setMessage("Aktifkan lokasi agar peta mengikuti posisi Anda.").setPositiveButton("Pengaturan", (dialog,which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))).setNegativeButton("Nanti", null).show();
            }
        } catch (SecurityException ignored) { permissionAsked = false; }
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == LOCATION_REQUEST) {
            // Any granted result counts, so coarse alone is enough; an empty results array, as
            // when the request is cancelled, falls to the denial dialog.
            boolean granted = false; for (int result : results) if (result == PackageManager.PERMISSION_GRANTED) granted = true;
            if (granted) startLocation(); else new AlertDialog.Builder(this).setTitle("Izin lokasi diperlukan").setMessage("Peta tidak dapat mengikuti posisi Anda tanpa izin lokasi.").setPositiveButton("Mengerti", null).show();
        }
    }
    @Override public void onSensorChanged(SensorEvent event) {
        // Scratch arrays are allocated on every sensor event.
        float[] rotation = new float[9], values = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, values);
        // The azimuth in values[0] runs from -180° to 180°; adding 360 and taking the remainder
        // maps it to 0..359, so -90° becomes 270.
        heading = (Math.round((float) Math.toDegrees(values[0])) + 360) % 360;
        if (map != null) { map.setHeading(heading); }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    /**
     * Both the sensor and location listeners are released here, matching their registration in
     * onResume.
     */
    @Override protected void onPause() { sensorManager.unregisterListener(this); locationManager.removeUpdates(locationListener); super.onPause(); }
}
