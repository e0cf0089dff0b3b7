/*
 * Restarts SyncService on a broadcast, but only when the session has tracking or taxi mode
 * enabled.
 */
package ec.unomas.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ec.unomas.app.utils.SessionManager;

public class SyncRestarterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager session = new SessionManager(context.getApplicationContext());
        // From Android O onward, startForegroundService requires the service to call
        // startForeground soon after it starts; earlier versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (session.isTrackingEnabled() || session.isTaxiEnable()){
                context.startForegroundService(new Intent(context, SyncService.class));
            }
        }
        else {
            if (session.isTrackingEnabled() || session.isTaxiEnable()){
                context.startService(new Intent(context, SyncService.class));
            }
        }
    }
}
