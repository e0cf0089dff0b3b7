/*
 * Runs the drawer's wallet through its USDT and fiat pages. The tests cover shown balances,
 * transfers to a typed address, to a friend and to a user found by phone, and the refusals of a
 * wrong address, an empty amount, oneself and too large a sum. The helpers seed balances and open
 * the wallet. Other test classes reuse the fiat page opener and the text reader. Each transfer is
 * checked on both sides: the sender's list and balance, then the receiver's after signing in as
 * him.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The drawer's wallet: balances per user, transfers to an address or to a user, and the pages' lists. */
public class WalletTest extends ScreenHarness {

    /**
     * Seeds 25.5 USDT and 3.0 TRX for the named user. If no user has that name, the row gets no
     * user_id.
     */
    private static WalletUsdtFragment openWallet(String username) {
        Map<String, Object> balance = new LinkedHashMap<>();
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) balance.put("user_id", u.get("id"));
        }
        balance.put("usdt", "25.5");
        balance.put("trx", "3.0");
        api.table("wallet/usdt/saldo").add(balance);
        // The USDT page is returned only after both seeded balances are shown.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_wallet));
        // The page asks for its balance 100 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> texts(main).contains("25.5 USDT"));
        assertTrue(texts(main).contains("3.0 TRX"));
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : wallet.getChildFragmentManager().getFragments()) {
            if (page instanceof WalletUsdtFragment) return (WalletUsdtFragment) page;
        }
        throw new AssertionError("sin página USDT");
    }

    /**
     * Returns right after opening the wallet; callers wait for the balance they expect.
     */
    static MainActivity openFiatWallet() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main;
    }

    /**
     * Reads the text of the view with that id in the given activity.
     */
    static String shown(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aUserFoundByPhoneGetsTheTransferAndBothListsShowIt() {
        signIn("beto");
        Object betoPhone = ((Map<?, ?>) user("beto").get("profile")).get("phone");
        signIn("ana");
        Map<String, Object> balance = record("wallet/amount", "user_id", user("ana").get("id"), "usd", "50.00");
        MainActivity main = openFiatWallet();
        waitFor(() -> shown(main, R.id.usd).equals("50.00 USD"));
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Index 1 of the wallet's child fragments is the fiat page.
        Fragment fiat = wallet.getChildFragmentManager().getFragments().get(1);

        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Option 0 is the search for a user by phone number.
        choose(latestDialog(), 0);
        MaterialDialog search = latestDialog();
        search.getInputEditText().setText("0990000001");
        search.getActionButton(DialogAction.POSITIVE).performClick();
        // An unknown number gives a toast and leaves the search box usable for a second try.
        waitFor(() -> "No existe un usuario con ese número".equals(ShadowToast.getTextOfLatestToast()));
        search.getInputEditText().setText(String.valueOf(betoPhone));
        search.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog().findViewById(R.id.cantidad) != null);
        MaterialDialog box = latestDialog();
        // The amount box names the user the phone number belongs to.
        assertEquals("beto Prueba", ((TextView) box.findViewById(R.id.name)).getText().toString());
        ((EditText) box.findViewById(R.id.cantidad)).setText("20");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog confirm = latestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> texts(main).contains("-20.00 USD"));
        assertTrue(texts(main).contains("beto Prueba"));
        // Advances the clock past the delay before the balance is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 50.00 − 20.00 = 30.00.
        waitFor(() -> shown(main, R.id.usd).equals("30.00 USD"));

        signIn("beto");
        MainActivity other = openFiatWallet();
        waitFor(() -> texts(other).contains("ana Prueba"));
        assertTrue(texts(other).contains("20.00 USD"));
        waitFor(() -> shown(other, R.id.usd).equals("20.00 USD"));
    }

    /**
     * Opens the transfer to an address (send option 3), fills address, amount and password and
     * confirms. The box is returned so callers can check errors on it.
     */
    private static MaterialDialog usdtTransferBox(WalletUsdtFragment page, String address, String amount) {
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        choose(latestDialog(), 3);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.usdt_address)).setText(address);
        ((EditText) box.findViewById(R.id.amount)).setText(amount);
        ((EditText) box.findViewById(R.id.password)).setText("secreto1");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        return box;
    }

    @Test
    public void walletShowsBalancesAndSendsUsdtToAnAddressWithinTheBalance() {
        signIn("elena");
        WalletUsdtFragment page = openWallet("elena");
        MainActivity main = (MainActivity) page.getActivity();

        // The address is "T" plus 33 letters, 34 characters in all.
        usdtTransferBox(page, "T" + "A".repeat(33), "10");

        waitFor(() -> texts(main).contains("-10.00 USDT"));
        // The list row shows the address followed by a space.
        assertTrue(texts(main).contains("T" + "A".repeat(33) + " "));
        // Advances the clock past the delay before the USDT balance is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 25.5 − 10 = 15.50.
        waitFor(() -> texts(main).contains("15.50 USDT"));

        // 500 is more than the 15.50 left.
        usdtTransferBox(page, "T" + "A".repeat(33), "500");
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        // Tapping the balance asks for it again; it stays 15.50 after the refusal.
        page.getView().findViewById(R.id.usdt).performClick();
        waitFor(() -> texts(main).contains("15.50 USDT"));
    }

    @Test
    public void aFriendWhoWasAskedGetsTheUsdtAndBothListsShowIt() {
        signIn("beto");
        signIn("ana");
        // The friendship row has estado "A", and Beto is listed as Ana's friend in the friends
        // box.
        record("friends", "id", "71", "user_id", user("ana").get("id"), "friend_id", user("beto").get("id"),
                "estado", "A");
        WalletUsdtFragment page = openWallet("ana");
        MainActivity main = (MainActivity) page.getActivity();

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Option 1 of the send menu lists friends.
        choose(latestDialog(), 1);
        ListView friends = (ListView) latestDialog().findViewById(R.id.list_friends);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        // Clicking the friend's row opens the box for the amount.
        friends.getAdapter().getView(0, null, friends).performClick();
        MaterialDialog amount = latestDialog();
        ((EditText) amount.findViewById(R.id.cantidad)).setText("10");
        amount.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog confirm = latestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> texts(main).contains("-10.00 USDT"));
        assertTrue(texts(main).contains("beto Prueba"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 25.5 − 10 = 15.50.
        waitFor(() -> texts(main).contains("15.50 USDT"));

        signIn("beto");
        MainActivity other = launch(MainActivity.class, intent(MainActivity.class));
        other.onNavigationItemSelected(((NavigationView) other.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> texts(other).contains("10.00 USDT") && texts(other).contains("ana Prueba"));
    }

    /** Carla, with 50.00 USD in her fiat wallet, sends to a user and names herself; the amount box. */
    private static MaterialDialog carlasTransferBoxToHerself() {
        // Carla's 50.00 USD row is the first row of wallet/amount, which the refusal test reads
        // back.
        signIn("carla");
        record("wallet/amount", "user_id", user("carla").get("id"), "usd", "50.00");
        MainActivity main = openFiatWallet();
        waitFor(() -> shown(main, R.id.usd).equals("50.00 USD"));
        Fragment fiat = main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments().get(1);

        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        choose(latestDialog(), 0);
        MaterialDialog search = latestDialog();
        // The search is given her own name, so the box that opens is for a transfer to herself.
        search.getInputEditText().setText("carla");
        search.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog().findViewById(R.id.cantidad) != null);
        return latestDialog();
    }

    @Test
    public void aTransferToOneselfIsRefused() {
        MaterialDialog box = carlasTransferBoxToHerself();
        ((EditText) box.findViewById(R.id.cantidad)).setText("20");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog confirm = latestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // The refusal comes only after the password is confirmed.
        waitFor(() -> "No puede transferirse a sí mismo".equals(ShadowToast.getTextOfLatestToast()));
        // The balance stays 50.00, so nothing was debited.
        assertEquals("50.00", api.table("wallet/amount").get(0).get("usd"));
    }

    @Test
    public void anEmptyTransferAmountIsRefusedAndTheBoxStaysOpen() {
        MaterialDialog box = carlasTransferBoxToHerself();
        ((EditText) box.findViewById(R.id.cantidad)).setText("");
        box.getActionButton(DialogAction.POSITIVE).performClick();

        // The toast is read right after the click, without waiting, and the box is not closed.
        assertEquals("Cantidad no válida", ShadowToast.getTextOfLatestToast());
        assertTrue(box.isShowing());
    }

    @Test
    public void aPulledTransactionListThatGetsNoAnswerStopsLoading() {
        signIn("ana");
        MainActivity main = openFiatWallet();
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment fiat = wallet.getChildFragmentManager().getFragments().get(1);
        TransactionsFragment list = (TransactionsFragment) fiat.getChildFragmentManager()
                .findFragmentById(R.id.fragment);
        // Waits for the first load to end, so the refreshing check below can only come from the
        // pull.
        waitFor(() -> !list.getRecyclerRefreshLayout().isRefreshing());
        settle();
        // The pull runs while this thread holds the api object's monitor, and the spinner must
        // stop before the monitor is released.
        synchronized (api) {
            pull(list.getView());
            assertTrue(list.getRecyclerRefreshLayout().isRefreshing());
            waitFor(() -> !list.getRecyclerRefreshLayout().isRefreshing());
        }
    }

    @Test
    public void anAddressThatIsNot34CharactersLongIsNotSent() {
        signIn("fabian");
        WalletUsdtFragment page = openWallet("fabian");
        // Counts the transfers received so far, so only this test's requests are compared.
        int before = api.received("wallet/usdt/transfer").size();

        // "T" plus 20 letters makes 21 characters, not the 34 an address needs.
        MaterialDialog box = usdtTransferBox(page, "T" + "B".repeat(20), "10");
        settle();

        // No transfer request is sent, and the error sits on the address field.
        assertEquals(before, api.received("wallet/usdt/transfer").size());
        assertEquals(box.getContext().getString(R.string.invalid_usdt_address),
                String.valueOf(((EditText) box.findViewById(R.id.usdt_address)).getError()));
    }
}
