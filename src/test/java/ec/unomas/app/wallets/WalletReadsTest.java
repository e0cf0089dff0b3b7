/*
 * Runs the wallet lookups that other screens and boxes make. One test checks a peso balance shown
 * in dollars in a course's payment box. Others resolve a scanned code to the user or business it
 * belongs to, or refuse an unknown one, and check that a second scan still opens a fresh box. One
 * checks the TRX amount the cashier's box computes. Each test seeds the api's tables directly and
 * then drives the screen.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.cursos.CursoActivity;

/** The wallet reads other screens make: the balance in a currency, a scanned address's owner, the TRX rate. */
public class WalletReadsTest extends ScreenHarness {

    /**
     * The profile is the user's stored map, so writing to it changes what the app reads.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(String username) {
        return (Map<String, Object>) user(username).get("profile");
    }

    /** The drawer's wallet, with its pages. */
    private static List<Fragment> walletPages() {
        // Opens the wallet from the drawer and returns its child fragments; callers find the page
        // they need by type.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments();
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theCourseBoxShowsAColombiansWalletInDollars() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
        // The course costs 5, less than the balance shown below, so the box opens with the balance
        // and nothing is charged.
        api.table("courses").add(new LinkedHashMap<>(Map.of("id", "8200", "name", "Fotografía básica", "user_id", teacher.get("id"),
                "amount", "5", "category", "Arte", "description", "Aprende paso a paso")));
        signIn("yolanda");
        profile("yolanda").put("country", api.table("countries").get(1));
        // The wallet's 39000 COP is 39000 / 3900 = 10.00 in dollars.
        api.table("wallet/amount").add(new LinkedHashMap<>(Map.of("user_id", idOfUser("yolanda"), "usd", "39000.00")));
        CursoActivity screen = launch(CursoActivity.class, intent(CursoActivity.class).putExtra("curso_id", "8200"));
        waitFor(() -> screen.findViewById(R.id.precio).hasOnClickListeners());

        tap(screen.findViewById(R.id.precio));
        choose(latestDialog(), 0);
        MaterialDialog pay = latestDialog();
        waitFor(() -> "10.00 USD".equals(((TextView) pay.findViewById(R.id.saldo)).getText().toString()));
    }

    @Test
    public void aScannedAddressNamesItsUserOrBusinessAndAnUnknownOneIsRefused() {
        signIn("beto");
        signIn("ana");
        // The business has its own hash, which the fiat page resolves to its name.
        api.table("business").add(new LinkedHashMap<>(Map.of("id", "8300", "name", "Teatro Sucre", "hash", "bizhash8300",
                "user_id", idOfUser("beto"), "logo", "")));
        List<Fragment> pages = walletPages();
        WalletUsdtFragment usdt = null;
        WalletMultichainFragment fiat = null;
        for (Fragment page : pages) {
            if (page instanceof WalletUsdtFragment) usdt = (WalletUsdtFragment) page;
            if (page instanceof WalletMultichainFragment) fiat = (WalletMultichainFragment) page;
        }

        // What the code scanner hands the page it was opened from.
        usdt.searchHash("T" + "Z".repeat(33));
        waitFor(() -> "No existe una billetera con ese código".equals(ShadowToast.getTextOfLatestToast()));
        // A user's USDT page resolves the profile's "uhash" value to that user.
        usdt.searchHash(String.valueOf(profile("beto").get("uhash")));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog().findViewById(R.id.cantidad) != null);
        assertEquals("beto Prueba", ((TextView) latestDialog().findViewById(R.id.name)).getText().toString());
        // Dismisses the box so the next lookup's box is the one being checked.
        latestDialog().dismiss();

        fiat.searchHash("bizhash8300");
        waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.name) != null);
        assertEquals("Teatro Sucre", ((TextView) latestDialog().findViewById(R.id.name)).getText().toString());
        // The business lookup leaves no row in the wallet/hash/search table.
        assertTrue(api.table("wallet/hash/search").isEmpty());
    }

    @Test
    public void aSecondScannedCodeOpensItsPaymentBoxToo() {
        signIn("beto");
        signIn("carla");
        signIn("ana");
        WalletUsdtFragment usdt = null;
        for (Fragment page : walletPages()) {
            if (page instanceof WalletUsdtFragment) usdt = (WalletUsdtFragment) page;
        }

        // Each pass scans again from the menu first, and the old box is dismissed, so the next
        // wait needs a newly shown box.
        for (String owner : new String[] {"beto", "carla"}) {
            usdt.onOptionsItemSelected(new RoboMenuItem(R.id.action_scann));
            usdt.searchHash(String.valueOf(profile(owner).get("uhash")));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog().isShowing()
                    && latestDialog().findViewById(R.id.cantidad) != null);
            assertEquals(owner + " Prueba", ((TextView) latestDialog().findViewById(R.id.name)).getText().toString());
            latestDialog().dismiss();
        }
    }

    @Test
    public void theCashiersBoxGivesTrxAtTheSeededRate() {
        signIn("hilda");
        // Hilda's bank account is listed once in the cashier's box, whose item opens the box for
        // the amount.
        api.table("banks/accounts").add(new LinkedHashMap<>(Map.of("id", "61", "user_id", idOfUser("hilda"),
                "bank_id", "1", "type", "AHORRO", "account", "2200112233", "estado", "pendiente")));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_cajeros));
        settle();
        tap(main.findViewById(R.id.fondear_btn));
        MaterialDialog accounts = latestDialog();
        ListView list = (ListView) accounts.findViewById(R.id.list_bank_accounts);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
        // Waits until a box other than the account list is the latest one.
        waitFor(() -> latestDialog() != accounts);
        MaterialDialog box = latestDialog();

        tap(box.findViewById(R.id.to_iso));
        // Option 1 of the target currency list is TRX, the currency whose amount is checked below.
        choose(latestDialog(), 1);
        EditText send = (EditText) box.findViewById(R.id.amount_to_send);
        // The amount field is focused before typing, as a user would do.
        send.requestFocus();
        send.setText("100");
        // Runs ten queued main-looper tasks one at a time so the received amount is written before
        // it is read.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // 100 USD less the 5 % commission is 95 USDT, at 8.5 TRX each
        assertEquals("807.50", ((EditText) box.findViewById(R.id.amount_to_receive)).getText().toString());
    }

    @Test
    public void aSecondScanAfterTheFirstBoxWasClosedOpensItsOwnBox() {
        signIn("beto");
        signIn("ana");
        api.table("business").add(new LinkedHashMap<>(Map.of("id", "8310", "name", "Café Quito", "hash", "bizhash8310",
                "user_id", idOfUser("beto"), "logo", "")));
        WalletMultichainFragment fiat = null;
        for (Fragment page : walletPages()) {
            if (page instanceof WalletMultichainFragment) fiat = (WalletMultichainFragment) page;
        }

        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_scann));
        // The first scan is of the business's hash, found through the fiat page.
        fiat.searchHash("bizhash8310");
        waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.name) != null);
        MaterialDialog first = latestDialog();
        assertEquals("Café Quito", ((TextView) first.findViewById(R.id.name)).getText().toString());
        first.dismiss();

        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_scann));
        // The second scan uses the profile's "hash" value, which the fiat page resolves to the
        // user.
        fiat.searchHash(String.valueOf(profile("beto").get("hash")));
        // Passes only once a box other than the dismissed first one is showing.
        waitFor(() -> latestDialog() != first && latestDialog().isShowing());
        assertEquals("beto Prueba", ((TextView) latestDialog().findViewById(R.id.name)).getText().toString());
    }
}
