package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** The intro carousel, the help request and its push screen, and the system's add-account screen. */
public class IntroHelpTest extends ScreenHarness {

    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void introShowsItsFirstSlideAndSkipOpensTheLogin() {
        IntroActivity intro = launch(IntroActivity.class, intent(IntroActivity.class));
        settle();
        assertTrue(texts(intro).contains(intro.getString(R.string.welcome)));

        button(intro.getWindow().getDecorView(), "Omitir").performClick();

        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void helpRequestSendsWhereTheUserIsOnceConfirmed() {
        signIn("karla");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HelpRequestActivity screen = launch(HelpRequestActivity.class, intent(HelpRequestActivity.class));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.18);
        here.setLongitude(-78.47);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        waitFor(() -> !api.received("help").isEmpty());
        Map<String, String> sent = api.received("help").get(0);
        assertEquals("-0.18", sent.get("lat"));
        assertEquals("-78.47", sent.get("lng"));
        waitFor(screen::isFinishing);
    }

    @Test
    public void helpPushShowsWhoAsksAndOpensThePlace() {
        HelpLocationActivity screen = launch(HelpLocationActivity.class, intent(HelpLocationActivity.class)
                .putExtra("title", "Marta pide ayuda").putExtra("description", "Av. Amazonas")
                .putExtra("lat", -0.2).putExtra("lng", -78.5));
        assertTrue(texts(screen).contains("Marta pide ayuda"));

        screen.findViewById(R.id.map_btn).performClick();

        Intent map = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(-0.2, map.getDoubleExtra("lat", 0), 0);
        assertEquals("Av. Amazonas", map.getStringExtra("description"));
    }

    @Test
    public void addingAnAccountFromTheSystemClosesAtOnce() throws Exception {
        Intent add = new Authenticator(RuntimeEnvironment.getApplication())
                .addAccount(null, "ec.unomas.app", null, null, null).getParcelable(AccountManager.KEY_INTENT);
        Activity screen = launch(AuthenticatorActivity.class, add);
        assertTrue(screen.isFinishing());
    }
}
