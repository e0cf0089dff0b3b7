package ec.unomas.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the push notifications kept on the device.
 */
public class MySharedPreference {

    private static final String PREFS = "notifications";
    private final SharedPreferences preferences;

    public MySharedPreference(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the server took this device's messaging token. */
    public void saveNotificationSubscription(boolean subscribed) {
        preferences.edit().putBoolean("notification_subscription", subscribed).apply();
    }
}
