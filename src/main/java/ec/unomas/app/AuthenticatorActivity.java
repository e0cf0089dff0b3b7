/*
 * Activity started when an account is added; it closes right after creation without showing
 * anything or adding an account.
 */
package ec.unomas.app;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.Bundle;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    private AccountManager mAccountManager;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        finish();
    }
}
