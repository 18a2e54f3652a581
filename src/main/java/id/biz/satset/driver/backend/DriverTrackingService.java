/*
 * Foreground service that keeps the driver synchronized while online or while an order is active.
 * onCreate checks that DriverRuntime.orderUiReady allows it and that some location permission is
 * granted. It then posts an ongoing low-importance notification and subscribes GPS and network
 * updates that forward to DriverRuntime at most once per 5 s. The tick runnable polls orders every
 * 6 s on the main looper and stops the service once the driver is neither online nor holding an
 * active order. onStartCommand asks for a restart only after this setup has finished.
 */
package id.biz.satset.driver.backend;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import id.biz.satset.driver.R;
import id.biz.satset.driver.SplashActivity;

public final class DriverTrackingService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DriverRuntime runtime;
    private LocationManager locations;
    private boolean ready;
    private long lastLocation;
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            // Both providers share this listener; any fix within 5000 ms of the last forwarded one
            // is dropped. Because lastLocation starts at 0, the first fix always passes.
            if (SystemClock.elapsedRealtime() - lastLocation < 5_000) return;
            lastLocation = SystemClock.elapsedRealtime();
            runtime.sendLocation(location);
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops when the profile is offline and there is no active_order id; either condition
            // alone keeps the service running.
            if (!runtime.prefs("driver_profile_v1").getBoolean("online", false)
                    && runtime.prefs("driver_runtime_v1").getString("active_order", "").isEmpty()) {
                stopSelf();
                return;
            }
            runtime.pollOrders();
            // Reposts itself; onDestroy removes all pending posts so the loop ends.
            handler.postDelayed(this, 6_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        runtime = DriverRuntime.get(this);
        if (!DriverRuntime.orderUiReady(this)) {
            stopSelf();
            return;
        }
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough to continue.
        if (!fine && !coarse) {
            stopSelf();
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O; before that the builder takes no
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    "satset_tracking", "Status Driver", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, SplashActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "satset_tracking")
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.satset_notification)
                .setContentTitle("SatSet Driver aktif")
                .setContentText("Lokasi dan pesanan sedang disinkronkan")
                .setOngoing(true)
                .setContentIntent(intent);
        try {
            startForeground(9601, builder.build());
        } catch (RuntimeException error) {
            // Sistem menolak layanan latar depan; status online dimatikan.
            runtime.online(false, null);
            stopSelf();
            return;
        }
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // GPS needs fine permission, while the network provider works with either. If neither
            // provider is enabled, no updates arrive, but order polling still runs.
            if (fine && locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000, 3, listener);
            }
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000, 5, listener);
            }
            // ready is set only after every setup step has succeeded.
            ready = true;
            handler.post(tick);
        } catch (SecurityException error) {
            // Thrown if a permission is revoked between the check and the request.
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; an unfinished
        // setup does not ask.
        return ready ? START_STICKY : START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (locations != null) {
            try { locations.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
