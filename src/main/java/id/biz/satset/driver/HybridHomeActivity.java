/*
 * Runs the driver home screen: a full-size tile map with a transparent WebView page on top that
 * draws the controls and calls native code through a JavaScript bridge. Button names sent by the
 * page are routed in handle to panels, other activities, the online toggle or logout. renderState
 * copies profile and status from shared preferences into the page, opens the detail screen for a
 * live order, and starts or stops the tracking service. It runs when the page finishes loading,
 * whenever the runtime listener fires, and after identity refreshes, while location fixes move the
 * map and permission results resume the online flow.
 */
package id.biz.satset.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner;
import id.biz.satset.driver.backend.DriverIdentity;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverSession;
import id.biz.satset.driver.backend.DriverTrackingService;
import id.biz.satset.driver.backend.ExpressFlow;
import id.biz.satset.driver.backend.FoodFlow;
import id.biz.satset.driver.backend.OrderCommands;
import id.biz.satset.driver.backend.RideFlow;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so the activity itself can be registered for the rotation vector
 * sensor in onResume and removed in onPause.
 */
public final class HybridHomeActivity extends Activity implements SensorEventListener {
  /**
   * shownOrder holds the last auto-opened key, built as order id plus offer id or status, so the
   * same detail screen is not reopened. visible is true only between onResume and onPause, or
   * until an auto-open clears it. statusBusy covers an online toggle call, pendingOnline a
   * permission request started by activate, and trackingRequested stops a restart of the tracking
   * service on every render. stateListener is one stored method reference so observe and remove
   * see the same object.
   */
  private static final int LOCATION_REQUEST=4810; private LocationManager locations; private SensorManager sensors; private WebView chrome; private TileMapView map; private Location current; private final MotionHeading travelHeading=new MotionHeading(); private String shownOrder=""; private DriverRuntime runtime; private final DriverRuntime.Listener stateListener=this::renderState; private boolean visible, drawerOpen, statusBusy, pendingOnline, trackingRequested; private boolean logoutBusy; private android.app.AlertDialog logoutDialog;
  /**
   * Reads the installed package's version name for the toast and the page's version label, falling
   * back to a fixed string if the lookup throws.
   */
  private String installedVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return"1.2.0";}}
  // The transparent WebView only takes touches inside its control regions; everything else falls through to the map.
  @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);locations=(LocationManager)getSystemService(LOCATION_SERVICE);sensors=(SensorManager)getSystemService(SENSOR_SERVICE);FrameLayout layout=new FrameLayout(this);map=new TileMapView(this);layout.addView(map,new FrameLayout.LayoutParams(-1,-1));runtime=DriverRuntime.get(this);chrome=new WebView(this){private boolean controls;@Override public boolean onTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){float d=getResources().getDisplayMetrics().density;float x=event.getX()/d,y=event.getY()/d,w=getWidth()/d,h=getHeight()/d;controls=HomeTouchRegions.contains(drawerOpen,runtime.prefs("driver_profile_v1").getBoolean("online",false),x,y,w,h);}return controls&&super.onTouchEvent(event);}};chrome.setBackgroundColor(0x00000000);WebSettings chromeSettings=chrome.getSettings();chromeSettings.setJavaScriptEnabled(true);chromeSettings.setDomStorageEnabled(false);chromeSettings.setAllowFileAccess(true);chromeSettings.setAllowContentAccess(false);chromeSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);chromeSettings.setAllowFileAccessFromFileURLs(false);chromeSettings.setAllowUniversalAccessFromFileURLs(false);chrome.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}@Override public void onPageFinished(WebView view,String url){renderState();}});chrome.addJavascriptInterface(new Bridge(),"SatSetNative");chrome.loadUrl("file:///android_asset/ui/driver_home.html");layout.addView(chrome,new FrameLayout.LayoutParams(-1,-1));setContentView(layout);}
  /**
   * action moves onto the UI thread because JavaScript interface methods are called on a WebView
   * background thread. orderAction passes the command string to Action.valueOf, so it must match a
   * constant name exactly or an IllegalArgumentException is thrown. Whether or not the command
   * fails, the callback polls orders so the page reflects the latest server state.
   */
  public final class Bridge{@JavascriptInterface public void action(String name){runOnUiThread(()->handle(name));}@JavascriptInterface public void orderAction(String order,String command,String key){runtime.submit(repository->repository.command(order,OrderCommands.Action.valueOf(command),key),(object,error)->{if(error!=null)Toast.makeText(HybridHomeActivity.this,error,Toast.LENGTH_LONG).show();runtime.pollOrders();});}}
  /**
   * Every action is ignored while logout is running. drawerOpen changes only on the drawer_open
   * and drawer_close messages; it feeds touch routing and back handling. activate is skipped while
   * a toggle or permission request is pending, so repeated taps cannot send a second toggle. Any
   * other name shows a not-yet-available toast.
   */
  private void handle(String name){if(logoutBusy)return;if("locate".equals(name)){map.centerOnDriverClose();startLocation();}else if("layers".equals(name))StoryboardPanels.show(this,map,1);else if("quick".equals(name))StoryboardPanels.show(this,map,0);else if("notifications".equals(name))startActivity(new Intent(this,id.biz.satset.driver.ui.ComposeNotificationActivity.class));else if("history".equals(name))startActivity(new Intent(this,id.biz.satset.driver.ui.ComposeOrderHistoryActivity.class));else if("wallet".equals(name))startActivity(new Intent(this,id.biz.satset.driver.ui.ComposeWalletActivity.class));else if("settings".equals(name))StoryboardPanels.show(this,map,1);else if("drawer_open".equals(name))drawerOpen=true;else if("drawer_close".equals(name))drawerOpen=false;else if("home".equals(name))chrome.evaluateJavascript("SatSetUI.closeDrawer()",null);else if("activate".equals(name)){if(statusBusy||pendingOnline)return;chrome.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);activate();}else if("logout".equals(name))requestLogout();else if("version".equals(name))Toast.makeText(this,"SatSet Driver "+installedVersion(),Toast.LENGTH_SHORT).show();else Toast.makeText(this,"Fitur ini belum tersedia pada tampilan baru.",Toast.LENGTH_SHORT).show();}
  /**
   * Logout is refused with a dialog while a status change is in flight. logoutBusy is set before
   * the non-cancelable dialog appears and is cleared first in the callback, before the finishing
   * check, so the flag is reset even if the activity is gone. On error the screen re-renders,
   * which renderState skips while logoutBusy is set. On success it clears the task and starts over
   * at the splash screen.
   */
  private void requestLogout(){if(logoutBusy)return;if(statusBusy||pendingOnline){new android.app.AlertDialog.Builder(this).setMessage("Tunggu perubahan status Driver selesai, lalu coba keluar lagi.").setPositiveButton("Oke",null).show();return;}logoutBusy=true;chrome.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);logoutDialog=new android.app.AlertDialog.Builder(this).setTitle("Sedang keluar…").setMessage("Memeriksa pesanan aktif dan menonaktifkan akun Driver.").setCancelable(false).create();logoutDialog.show();runtime.logout((object,error)->{logoutBusy=false;if(logoutDialog!=null){logoutDialog.dismiss();logoutDialog=null;}if(isFinishing()||isDestroyed())return;if(error!=null){new android.app.AlertDialog.Builder(this).setTitle("Belum bisa keluar").setMessage(error).setPositiveButton("Oke",null).show();renderState();return;}Intent splash=new Intent(this,SplashActivity.class);splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(splash);finish();});}
  /**
   * An empty session uid sends the user to the splash screen with a cleared task, and errors from
   * the session lookup are ignored. The auto-open scan runs only while visible. It skips orders
   * that are missing, terminal, or supported by none of the three flows, plus offers whose
   * expiresAt is at or before now; a missing expiresAt reads as 0, so that offer is skipped. Order
   * A in status accepted gives key A:accepted, and a later status gives a new key that reopens the
   * detail. Only the first new key opens, and visible is cleared so no other opens until onResume.
   */
  private void renderState(){ if(chrome==null||logoutBusy||isFinishing()||isDestroyed())return; try{if(DriverSession.get(this).uid().isEmpty()){Intent login=new Intent(this,SplashActivity.class);login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(login);finish();return;}}catch(Exception ignored){} if(visible)try{JSONObject autoOrders=new JSONObject(runtime.prefs("driver_runtime_v1").getString("orders","{}"));Iterator<String>ai=autoOrders.keys();while(ai.hasNext()){String oid=ai.next();JSONObject autoOrder=autoOrders.optJSONObject(oid);if(autoOrder==null||OrderCommands.terminal(autoOrder)||!(RideFlow.supported(autoOrder)||FoodFlow.supported(autoOrder)||ExpressFlow.supported(autoOrder)))continue;JSONObject autoOffer=autoOrder.optJSONObject("dispatchOffer445");if(autoOffer!=null&&autoOffer.optLong("expiresAt")<=System.currentTimeMillis())continue;String key=oid+':'+(autoOffer==null?autoOrder.optString("status"):autoOffer.optString("offerId"));if(!key.equals(shownOrder)){shownOrder=key;visible=false;startActivity(DriverRuntime.detail(this,oid,autoOrder));break;}}}catch(JSONException ignored){} SharedPreferences p=runtime.prefs("driver_profile_v1"); String photo=""; try{photo=DriverIdentity.photo(new JSONObject(p.getString("raw","{}")));}catch(Exception ignored){} String name=p.getString("name",""), contact=DriverIdentity.label(p);
    // Each text value goes through JSONObject.quote, so quotes or newlines in a name become a
    // valid JavaScript string literal. Every element and UI hook is null-checked inside the
    // script, so a call before the page has loaded does nothing. The online and busy flags are
    // joined in as bare true or false literals.
    String js="(function(){let n=document.querySelector('.identity b'),i=document.querySelector('.identity small'),a=document.querySelector('.active');if(n)n.textContent="+JSONObject.quote(name.isEmpty()?"Profil Driver":name)+";if(i)i.textContent="+JSONObject.quote(contact.isEmpty()?"Data akun belum tersedia":contact)+";if(a)a.textContent="+JSONObject.quote(p.getBoolean("active",false)?"Aktif":"Nonaktif")+";if(window.SatSetUI&&SatSetUI.setPhoto)SatSetUI.setPhoto("+JSONObject.quote(photo)+");if(window.SatSetUI)SatSetUI.setStatus("+p.getBoolean("online",false)+","+statusBusy+");let v=document.querySelector('.version');if(v)v.textContent="+JSONObject.quote("v"+installedVersion())+";})()";chrome.evaluateJavascript(js,null);
    // While visible, identity is also refreshed and the screen re-rendered when it arrives, unless
    // the activity is finishing or destroyed.
    if(visible)DriverIdentity.refresh(this,()->{if(!isFinishing()&&!isDestroyed())renderState();});
    // A non-empty active_order means a trip is in progress, which keeps tracking alive even when
    // offline.
    boolean hasActiveOrder=!runtime.prefs("driver_runtime_v1").getString("active_order","").isEmpty();
    // Tracking starts only if the order UI is ready, the driver is online or has an active order,
    // the profile synced under 30000 ms ago, and no start was requested since onResume. A sync 40
    // s old gives no start. Either location permission is enough. If the start throws,
    // trackingRequested stays false and a later render retries. The stop branch needs offline with
    // no active order, so an online driver with a stale sync leaves the service as it is.
    if(DriverRuntime.orderUiReady(this)&&(p.getBoolean("online",false)||hasActiveOrder)&&System.currentTimeMillis()-p.getLong("synced_at",0)<30000&&!trackingRequested){boolean granted=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;if(granted){try{Intent service=new Intent(this,DriverTrackingService.class);if(Build.VERSION.SDK_INT>=26)startForegroundService(service);else startService(service);trackingRequested=true;}catch(RuntimeException ignored){}}}else if(!p.getBoolean("online",false)&&runtime.prefs("driver_runtime_v1").getString("active_order","").isEmpty()){trackingRequested=false;stopService(new Intent(this,DriverTrackingService.class));} }
  /**
   * Going online needs order UI readiness, a location permission, and on API 33 and later the
   * notification permission. A missing permission sets pendingOnline and returns, and
   * onRequestPermissionsResult calls activate again. statusBusy is set and rendered before the
   * call so the page shows the busy state. isOnline is the state before the toggle: going offline
   * with no active order stops tracking, and any other result starts it. If that start throws, the
   * driver is switched back offline with no callback.
   */
  private void activate(){if(statusBusy)return;SharedPreferences profile=runtime.prefs("driver_profile_v1");boolean isOnline=profile.getBoolean("online",false);if(!isOnline&&!DriverRuntime.orderUiReady(this)){Toast.makeText(this,"Penerimaan order belum diaktifkan. Tampilan perjalanan baru belum tersedia.",Toast.LENGTH_LONG).show();return;}if(!isOnline){boolean fine=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED,coarse=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;if(!fine&&!coarse){pendingOnline=true;startLocation();return;}if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){pendingOnline=true;requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},4812);return;}}statusBusy=true;renderState();runtime.online(!isOnline,(object,error)->{statusBusy=false;if(isFinishing()||isDestroyed())return;if(error!=null){renderState();runtime.refresh();Toast.makeText(this,error,Toast.LENGTH_LONG).show();return;}Intent service=new Intent(this,DriverTrackingService.class);boolean hasOrder=!runtime.prefs("driver_runtime_v1").getString("active_order","").isEmpty();if(isOnline&&!hasOrder)stopService(service);else try{if(Build.VERSION.SDK_INT>=26)startForegroundService(service);else startService(service);}catch(RuntimeException ignored){runtime.online(false,null);Toast.makeText(this,"Pelacakan lokasi belum dapat diaktifkan.",Toast.LENGTH_LONG).show();}renderState();runtime.pollOrders();});}
  /**
   * With neither permission, both are requested and updates begin from the permission result. GPS
   * needs fine permission and reports every 1000 ms with no distance filter, while the network
   * provider reports every 4000 ms or 5 m. Both share one listener.
   */
  private void startLocation(){ boolean fine=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED, coarse=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED; if(!fine&&!coarse){requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION_REQUEST);return;} try{if(fine&&locations.isProviderEnabled(LocationManager.GPS_PROVIDER))locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,listener); if(locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER))locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,4000,5,listener);}catch(SecurityException ignored){} }
  /**
   * granted is true if any entry was granted, so fine denied with coarse granted still counts.
   * pendingOnline is cleared for either request code, but activate is retried only when granted,
   * so location and then notification permission can take two rounds. The first fix centres the
   * map on start-up and later fixes only move the marker, with accuracy 0 when none is reported.
   * Heading updates need bearing and speed, speed at least 0.7 m/s, accuracy within 30 m and
   * bearing accuracy within 35° when reported. A fix at 0.5 m/s while stopped keeps the old
   * heading.
   */
  @Override public void onRequestPermissionsResult(int code,String[] names,int[] grants){super.onRequestPermissionsResult(code,names,grants);boolean granted=false;for(int grant:grants)granted|=grant==PackageManager.PERMISSION_GRANTED;if(code==LOCATION_REQUEST&&granted)startLocation();if(pendingOnline&&(code==LOCATION_REQUEST||code==4812)){pendingOnline=false;if(granted)activate();}} private final LocationListener listener=new LocationListener(){@Override public void onLocationChanged(Location fix){if(fix==null)return;if(current==null)map.focusStartupLocation(fix.getLatitude(),fix.getLongitude(),fix.hasAccuracy()?fix.getAccuracy():0);else map.locate(fix.getLatitude(),fix.getLongitude(),fix.hasAccuracy()?fix.getAccuracy():0); boolean trusted=fix.hasBearing()&&fix.hasSpeed()&&fix.getSpeed()>=0.7f&&(!fix.hasAccuracy()||fix.getAccuracy()<=30)&&(Build.VERSION.SDK_INT<26||!fix.hasBearingAccuracy()||fix.getBearingAccuracyDegrees()<=35); if(trusted)map.setHeading(travelHeading.update(fix.getBearing())); current=new Location(fix);}@Override public void onStatusChanged(String provider,int status,Bundle bundle){}@Override public void onProviderEnabled(String provider){}@Override public void onProviderDisabled(String provider){}};
  /**
   * visible is set before the runtime calls so auto-open can work again. trackingRequested is
   * reset so the next render may start the service. The listener is registered before refresh and
   * pollOrders so their results reach renderState.
   */
  @Override protected void onResume(){super.onResume();HomeBanner.home(this);DriverIdentity.refresh(this,()->{if(!isFinishing()&&!isDestroyed())renderState();});visible=true;trackingRequested=false;startLocation();runtime.observe(stateListener);runtime.refresh();runtime.pollOrders();Sensor rotation=sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);if(rotation!=null)sensors.registerListener(this,rotation,SensorManager.SENSOR_DELAY_UI);}
  /**
   * Undoes onResume: visible is cleared first so pending callbacks stop auto-opening, then the
   * runtime listener, sensor and location updates are removed.
   */
  @Override protected void onPause(){visible=false;HomeBanner.pause(this);runtime.remove(stateListener);sensors.unregisterListener(this);try{locations.removeUpdates(listener);}catch(SecurityException ignored){}super.onPause();} @Override public void onSensorChanged(SensorEvent event){float[] matrix=new float[9],angles=new float[3];SensorManager.getRotationMatrixFromVector(matrix,event.values);SensorManager.getOrientation(matrix,angles);} @Override public void onAccuracyChanged(Sensor sensor,int accuracy){}
  /**
   * Marks only the second tool as selected, and only when selected is 1; passing 0 clears the mark
   * on every tool.
   */
  void panelSelection(int selected){if(chrome!=null)chrome.evaluateJavascript("document.querySelectorAll('.tool').forEach((e,i)=>e.classList.toggle('selected',i===1&&"+(selected==1)+"))",null);}
  /**
   * Back closes an open panel first, does nothing during logout, and asks the page to close an
   * open drawer before falling back to the default. onDestroy detaches the bridge, destroys the
   * WebView and nulls chrome, so renderState's null check stops late callbacks, and it dismisses
   * any logout dialog still showing.
   */
  @Override public void onBackPressed(){if(StoryboardPanels.close(this))return;if(logoutBusy)return;if(drawerOpen)chrome.evaluateJavascript("SatSetUI.closeDrawer()",null);else super.onBackPressed();} @Override protected void onDestroy(){StoryboardPanels.close(this);if(runtime!=null)runtime.remove(stateListener);if(chrome!=null){chrome.removeJavascriptInterface("SatSetNative");chrome.stopLoading();chrome.destroy();chrome=null;}if(logoutDialog!=null){logoutDialog.dismiss();logoutDialog=null;}super.onDestroy();}
}
