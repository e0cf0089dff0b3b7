package ec.unomas.app.cajeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.banks.BankAccountsActivity;

/** The drawer's cashiers: its menu opens the requests and the bank accounts. */
public class CajerosTest extends ScreenHarness {

    @Test
    public void cashiersMenuOpensTheRequestsWithTheirTabsAndTheBankAccounts() {
        signIn("gabriel");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_cajeros));
        settle();
        Fragment cajeros = main.getSupportFragmentManager().findFragmentById(R.id.container);

        cajeros.onOptionsItemSelected(new RoboMenuItem(R.id.action_solicitudes));
        Intent requests = nextStarted();
        assertEquals(SolicitudesActivity.class.getName(), requests.getComponent().getClassName());
        cajeros.onOptionsItemSelected(new RoboMenuItem(R.id.bank_accounts));
        Intent accounts = nextStarted();
        assertEquals(BankAccountsActivity.class.getName(), accounts.getComponent().getClassName());
        assertEquals("user", accounts.getStringExtra("type"));

        SolicitudesActivity screen = launch(SolicitudesActivity.class, requests);
        assertTrue(texts(screen).containsAll(java.util.List.of("FONDEOS", "RETIROS", "ACEPTADOS", "HISTORIAL")));
        waitFor(() -> !api.received("cajeros/requests/pendientes/F").isEmpty());
    }
}
