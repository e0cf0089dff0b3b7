/*
 * Starts SyncService whenever a connectivity-change broadcast arrives while NetworkUtil reports
 * some kind of connection.
 */
package ec.unomas.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ec.unomas.app.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status is read for every broadcast received, before the action is checked.
        int status = NetworkUtil.getConnectivityStatus(context);
        // The service starts on CONNECTIVITY_CHANGE, and only when a network is connected.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            if (status != NetworkUtil.TYPE_NOT_CONNECTED) {
                Intent mServiceIntent = new Intent(context, SyncService.class);
                context.startService(mServiceIntent);
            }
        }
    }
}
