/*
 * Runs as a foreground service that writes each location fix into SessionManager while tracking or
 * taxi mode is on. Every start first posts the foreground notification, then checks both flags: if
 * both are off, the service stops itself and is not recreated; if either is on, it registers one
 * listener with the GPS and network providers. onDestroy removes that listener and, if either flag
 * is still on, sends the restarter broadcast, so turning the flags off in the session has to
 * happen before the service is stopped for it to stay stopped.
 */
package ec.unomas.app;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ec.unomas.app.utils.SessionManager;

/**
 * Keeps the device's location in the session while tracking or the taxi mode is on, as a
 * foreground service on the application's sync channel. When it is ended while one of them is
 * still on, SyncRestarterBroadcastReceiver starts it again; StopSyncServiceReceiver stops it for
 * good.
 */
public class SyncService extends Service {

    /**
     * A fixed id, so repeated starts update the same notification instead of adding another.
     */
    private static final int NOTIF_ID = 75;
    /**
     * Passed to both providers as the minimum time between updates (10000 ms = 10 s) and, in the
     * next constant, the minimum movement in metres.
     */
    private static final long LOCATION_INTERVAL = 10000;
    private static final float LOCATION_DISTANCE = 10f;

    private SessionManager session;
    private LocationManager locationManager;

    /**
     * One listener serves both providers, so GPS and network fixes both land in the session, and
     * the most recent one overwrites the other.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            session.updateLocation(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because both onStartCommand and onDestroy read it.
        session = new SessionManager(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent open = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE keeps receivers from
        // changing the intent.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, UNOMAS.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.sync_running))
                .setContentIntent(pIntent)
                .build();
        // Called before the flag check, so even a start that stops at once has posted the
        // notification first.
        startForeground(NOTIF_ID, notification);

        if (!session.isTrackingEnabled() && !session.isTaxiEnable()) {
            stopSelf();
            // START_NOT_STICKY tells the system not to recreate the service after it ends.
            return START_NOT_STICKY;
        }
        startLocationUpdates();
        // With START_STICKY the system may recreate the service with a null intent; this method
        // never reads the intent, so that case works.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        // Repeated start commands do not register the listener twice.
        if (locationManager != null) return;
        // Without fine-location permission no updates are registered, but the service keeps
        // running with its notification.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each provider is tried on its own, so if one is missing the other is still registered.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, LOCATION_DISTANCE, listener);
            } catch (IllegalArgumentException | SecurityException e) {
                // This provider is not on the device.
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) locationManager.removeUpdates(listener);
        // The flags are read after teardown; if either is still on, the restarter receiver gets
        // the broadcast.
        if (session.isTrackingEnabled() || session.isTaxiEnable()) {
            sendBroadcast(new Intent(getApplicationContext(), SyncRestarterBroadcastReceiver.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }
}
