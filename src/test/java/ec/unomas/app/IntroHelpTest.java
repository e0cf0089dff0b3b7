/*
 * Covers two entry screens under the Robolectric harness. A help request's push extras open
 * HelpLocationActivity, which shows the title and passes the place and description on to
 * DirectionsActivity. The intent that Authenticator returns for adding an account opens
 * AuthenticatorActivity, which is already finishing when setup ends.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The help request's push screen and the system's add-account screen. */
public class IntroHelpTest extends ScreenHarness {

    @Test
    public void helpPushShowsWhoAsksAndOpensThePlace() {
        // The extras stand for a push payload: the title is shown, and the coordinates and
        // description are forwarded when the map button is pressed.
        HelpLocationActivity screen = launch(HelpLocationActivity.class, intent(HelpLocationActivity.class)
                .putExtra("title", "Marta pide ayuda").putExtra("description", "Av. Amazonas")
                .putExtra("lat", -0.2).putExtra("lng", -78.5));
        assertTrue(texts(screen).contains("Marta pide ayuda"));

        screen.findViewById(R.id.map_btn).performClick();

        // nextStarted pops Robolectric's queue of started intents, so the map button's intent must
        // be the first one started since launch.
        Intent map = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), map.getComponent().getClassName());
        // A delta of 0 requires exactly -0.2 to come through.
        assertEquals(-0.2, map.getDoubleExtra("lat", 0), 0);
        assertEquals("Av. Amazonas", map.getStringExtra("description"));
    }

    @Test
    public void addingAnAccountFromTheSystemClosesAtOnce() throws Exception {
        // Every argument but the account type is null, and the bundle's KEY_INTENT is the screen
        // the system would open.
        Intent add = new Authenticator(RuntimeEnvironment.getApplication())
                .addAccount(null, "ec.unomas.app", null, null, null).getParcelable(AccountManager.KEY_INTENT);
        Activity screen = launch(AuthenticatorActivity.class, add);
        assertTrue(screen.isFinishing());
    }
}
