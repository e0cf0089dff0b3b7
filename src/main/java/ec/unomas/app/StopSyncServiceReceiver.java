/*
 * Turns tracking off in the session and stops SyncService, so SyncRestarterBroadcastReceiver
 * restarts it afterward only if taxi mode is enabled.
 */
package ec.unomas.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ec.unomas.app.utils.SessionManager;

public class StopSyncServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager session = new SessionManager(context);

        session.setTrackingEnabled(false);
        context.stopService(new Intent(context, SyncService.class));

    }
}
