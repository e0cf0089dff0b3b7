package ec.unomas.app;

import android.app.IntentService;
import android.content.Intent;

import ec.unomas.app.utils.SessionManager;

/**
 * The actions of TaximetroService's notification: "stop" stops the taximeter (the fare freezes on
 * its last value), "sacar" takes the taximeter's notification away.
 */
public class NotificationActionService extends IntentService {

    public NotificationActionService() {
        super("NotificationActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if (intent.getAction().equals("stop")) {
            new SessionManager(getApplicationContext()).setTaximeterEnabled(false);
        } else if (intent.getAction().equals("sacar")) {
            stopService(new Intent(getApplicationContext(), TaximetroService.class));
        }
    }
}
