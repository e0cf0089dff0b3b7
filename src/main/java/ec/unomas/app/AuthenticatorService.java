package ec.unomas.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's account Authenticator to Android's account manager.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
