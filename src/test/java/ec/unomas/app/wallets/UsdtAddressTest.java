/*
 * Runs a USDT transfer to an address taken from another user's wallet. One user copies his own
 * address through the add-money box, and the test reads it from the system clipboard. A second
 * user with a seeded USDT balance then sends 10 to it by address. The test checks the request the
 * api received, and that both users' USDT pages list the transfer with the other's name.
 */
package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A user's own USDT address, copied from his wallet, is one that another user's transfer box takes, and he receives what is sent to it. */
public class UsdtAddressTest extends ScreenHarness {

    /** The USDT page of the drawer's wallet of the signed-in user. */
    private static WalletUsdtFragment usdtPage() {
        // Launches the main screen and opens the wallet from the drawer's menu item.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        // Finds the USDT page among the child fragments of the container's fragment; it fails the
        // test if there is none.
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (page instanceof WalletUsdtFragment) return (WalletUsdtFragment) page;
        }
        throw new AssertionError("sin página USDT");
    }

    @Test
    public void theCopiedAddressOfAUserIsSentTo() {
        signIn("beto");
        tap(usdtPage().getView().findViewById(R.id.add_money_btn));
        // Confirming the add-money box puts the user's own address on the clipboard.
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();

        signIn("ana");
        // Ana gets 25.5 USDT so that a transfer of 10 is within her balance.
        record("wallet/usdt/saldo", "user_id", idOfUser("ana"), "usdt", "25.5", "trx", "3.0");
        WalletUsdtFragment page = usdtPage();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Option 3 of the send menu is the transfer to a typed address.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 3);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.usdt_address)).setText(copied);
        ((EditText) box.findViewById(R.id.amount)).setText("10");
        ((EditText) box.findViewById(R.id.password)).setText("secreto1");
        tap(box.getActionButton(DialogAction.POSITIVE));

        waitFor(() -> api.received("wallet/usdt/transfer").size() == 1);
        // The request carries the typed address in its "hash" field, unchanged from what was
        // copied.
        assertEquals(copied, api.received("wallet/usdt/transfer").get(0).get("hash"));
        // The sender's list names the owner of the address rather than showing the address alone.
        waitFor(() -> textsIn(page.getView()).contains("beto Prueba"));

        signIn("beto");
        WalletUsdtFragment received = usdtPage();
        // Both the amount and the sender's name have to be on the receiver's page.
        waitFor(() -> textsIn(received.getView()).contains("10.00 USDT") && textsIn(received.getView()).contains("ana Prueba"));
    }
}
