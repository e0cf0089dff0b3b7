/*
 * Tests the FIAT wallet's AirTM features through the main screen: the drawer's wallet, its pager
 * and the send menu. A wrong password and an amount above the server's balance are refused. A sent
 * transfer lowers the balance and lists only in the sender's history, and cancelling it gives the
 * amount back. Rows are seeded in the fake API's tables before the screens load. The
 * package-visible helpers are shared with the account test.
 */
package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.banks.HistorialTransferenciasActivity;
import ec.unomas.app.banks.TransferenciasAirtmFragment;

/** The FIAT wallet's AirTM: money added through the platform's AirTM account, and transfers out to AirTM. */
public class AirtmTest extends ScreenHarness {

    /** The FIAT page of the drawer's wallet of a verified user, swiped to, once it shows the user's balance. */
    static Fragment fiatWallet(String username, String usd) {
        // The verification and balance rows are seeded before the main screen launches, so its
        // first requests find them.
        api.table("account/verification").add(new LinkedHashMap<>(Map.of("user_id", idOfUser(username), "estado", "VERIFICADO")));
        api.table("wallet/amount").add(new LinkedHashMap<>(Map.of("user_id", idOfUser(username), "usd", usd)));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Swiped to the FIAT page (Robolectric draws no frames, so the pager moves at once).
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The FIAT page is the second child fragment (index 1) of the fragment in container,
        // matching the pager item set above.
        Fragment fiat = main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments().get(1);
        // The AirTM option opens only once the screen has its answer of account/verification.
        waitFor(() -> balance(main).equals(usd + " USD") && org.robolectric.util.ReflectionHelpers.<Boolean>getField(fiat, "_verified"));
        return fiat;
    }

    private static String balance(android.app.Activity main) {
        return ((TextView) main.findViewById(R.id.usd)).getText().toString();
    }

    @Test
    public void addingMoneyByAirtmListsOnlyThePlatformsAirtmAccountAndTakesItsVoucher() {
        signIn("lucia");
        Fragment fiat = fiatWallet("lucia", "0.00");

        tap(fiat.getView().findViewById(R.id.add_money_btn));
        // Choice 0 of the add-money dialog; the account list must then hold exactly one row.
        choose(latestDialog(), 0);
        ListView accounts = (ListView) latestDialog().findViewById(R.id.list_bank_accounts);
        waitFor(() -> accounts.getChildCount() == 1);
        assertTrue(textsIn(accounts).containsAll(java.util.List.of("AIRTM", "CORREO: pagos@unomas.app")));

        tap(accounts.getChildAt(0));
        // Touching the account leads to a dialog titled with the voucher upload string.
        assertEquals(fiat.getString(R.string.upload_voucher_from), latestDialog().getTitleView().getText().toString());
    }

    /** Asks for a transfer of the amount to AirTM from the send menu, with the password. */
    static void transfer(Fragment fiat, String amount, String password) {
        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Choice 3 is the AirTM transfer; its box is ready once the e-mail field exists.
        choose(latestDialog(), 3);
        waitFor(() -> latestDialog().findViewById(R.id.email) != null);
        MaterialDialog box = latestDialog();
        ((EditText) box.findViewById(R.id.email)).setText("marco@airtm.com");
        ((EditText) box.findViewById(R.id.amount)).setText(amount);
        ((EditText) box.findViewById(R.id.password)).setText(password);
        tap(box.getActionButton(DialogAction.POSITIVE));
    }

    /** The AIRTM tab of the transfer history that the send menu opens, touched, once it has loaded. */
    private static TransferenciasAirtmFragment airtmHistory(Fragment fiat) {
        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Choice 4 starts the history screen, launched from the intent it started.
        choose(latestDialog(), 4);
        HistorialTransferenciasActivity history = launch(HistorialTransferenciasActivity.class, nextStarted());
        // Counted before the tab tap so that the wait sees a request made by the AIRTM tab.
        int before = api.received("airtm/transfers").size();
        // Tab index 2 is the AIRTM tab.
        tap(((TabLayout) history.findViewById(R.id.tabs)).getTabAt(2).view);
        // Robolectric draws no frames: the pager's scroll to the tab runs as its frames would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ((ViewPager) history.findViewById(R.id.pager)).computeScroll();
        waitFor(() -> api.received("airtm/transfers").size() > before);
        settle();
        // The tab's fragment is found by its type, not by its position among the manager's
        // fragments.
        for (Fragment tab : history.getSupportFragmentManager().getFragments()) {
            if (tab instanceof TransferenciasAirtmFragment) return (TransferenciasAirtmFragment) tab;
        }
        throw new AssertionError("sin pestaña AIRTM");
    }

    @Test
    public void aVerifiedUsersAirtmTransferTakesTheBalanceAndShowsInHisHistoryOnly() {
        signIn("ramon");
        signIn("marco");
        Fragment fiat = fiatWallet("marco", "50.00");

        // The wrong password is refused first, then the right one sends.
        transfer(fiat, "20", "otra");
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        transfer(fiat, "20", "secreto1");
        waitFor(() -> "Enviado".equals(ShadowToast.getTextOfLatestToast()));
        // Moves the main looper 1100 ms forward before waiting for the new balance: 50.00 less 20
        // leaves 30.00 USD.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> balance(fiat.getActivity()).equals("30.00 USD"));

        // Spent from another device: the screen still shows 30.00, the server refuses.
        api.table("wallet/amount").get(api.table("wallet/amount").size() - 1).put("usd", "5.00");
        // The server now holds 5.00, and 20 exceeds it.
        transfer(fiat, "20", "secreto1");
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));

        TransferenciasAirtmFragment mine = airtmHistory(fiat);
        waitFor(() -> textsIn(mine.getView()).containsAll(java.util.List.of("marco@airtm.com", "20.00 USD", "NUEVO")));
        // One row only: the refused transfers are not listed.
        assertEquals(1, mine.getOriginAdapter().getItemCount());

        signIn("ramon");
        // A user with no transfers of his own sees an empty AIRTM history.
        assertEquals(0, airtmHistory(fiatWallet("ramon", "0.00")).getOriginAdapter().getItemCount());
    }

    @Test
    public void aNewAirtmTransferCancelledFromTheHistoryGivesItsAmountBack() {
        signIn("marco");
        Fragment fiat = fiatWallet("marco", "50.00");
        transfer(fiat, "20", "secreto1");
        waitFor(() -> "Enviado".equals(ShadowToast.getTextOfLatestToast()));

        TransferenciasAirtmFragment mine = airtmHistory(fiat);
        waitFor(() -> textsIn(mine.getView()).contains("NUEVO"));
        // A long press on the row opens a confirmation dialog, and its positive button cancels the
        // transfer.
        longPress(rowOf(mine.getView(), "marco@airtm.com"));
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> textsIn(mine.getView()).contains("CANCELADO"));
        // The balance row goes back from 30.00 to 50.00.
        assertEquals("50.00", api.table("wallet/amount").get(api.table("wallet/amount").size() - 1).get("usd"));
    }
}
