package ec.unomas.app.cajeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.banks.BankAccountsActivity;
import ec.unomas.app.utils.SessionManager;

/** The drawer's cashiers: its menu opens the requests and the bank accounts; a fund request reaches the cashiers. */
public class CajerosTest extends ScreenHarness {

    private static MainActivity openCajeros() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_cajeros));
        settle();
        return main;
    }

    /**
     * Types in the amount to send, as a user does with the field focused, lets the box convert it
     * and leaves the field: while one of the two amounts is focused, the box keeps converting.
     */
    private static void typeAmountToSend(EditText send, String amount) {
        send.requestFocus();
        send.setText(amount);
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        send.clearFocus();
        settle();
    }

    @Test
    public void aFundRequestInTheUsersCurrencyReachesAnotherUsersCashierList() {
        signIn("hilda");
        signIn("gabriel");
        Map<String, Object> gabriel = api.table("users").get(api.table("users").size() - 1);
        ((Map<String, Object>) gabriel.get("profile")).put("country", api.table("countries").get(1));
        signIn("gabriel"); // the session takes the new country, Colombia, whose currency is COP
        waitFor(() -> "COP".equals(new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get(SessionManager.KEY_COUNTRY_ISO)));
        api.table("banks/accounts").add(new LinkedHashMap<>(Map.of("id", "61", "user_id", gabriel.get("id"),
                "bank_id", "4", "type", "AHORRO", "account", "2200112233")));
        MainActivity main = openCajeros();

        main.findViewById(R.id.fondear_btn).performClick();
        MaterialDialog accounts = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) accounts.findViewById(R.id.list_bank_accounts);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != accounts);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText send = (EditText) box.findViewById(R.id.amount_to_send);
        EditText receive = (EditText) box.findViewById(R.id.amount_to_receive);
        typeAmountToSend(send, "20000");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.error_min) + " 39000.0 COP", String.valueOf(send.getError()));
        typeAmountToSend(send, "390000");
        assertEquals("95.00", receive.getText().toString());
        box.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !api.received("cajeros/requests/create").isEmpty());
        assertEquals(1, api.received("cajeros/requests/create").size());

        signIn("hilda");
        SolicitudesActivity requests = launch(SolicitudesActivity.class, intent(SolicitudesActivity.class));
        waitFor(() -> texts(requests).contains("GABRIEL PRUEBA"));
        assertTrue(texts(requests).containsAll(java.util.List.of("390000.00 COP", "95.00 USDT", "Banco de Bogotá")));
    }

    @Test
    public void cashiersMenuOpensTheRequestsWithTheirTabsAndTheBankAccounts() {
        signIn("gabriel");
        MainActivity main = openCajeros();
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
