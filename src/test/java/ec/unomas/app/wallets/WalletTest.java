package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The drawer's wallet: the USDT page shows the balances and sends USDT to an address. */
public class WalletTest extends ScreenHarness {

    private static WalletUsdtFragment openWallet(String username) {
        Map<String, Object> balance = new LinkedHashMap<>();
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) balance.put("user_id", u.get("id"));
        }
        balance.put("usdt", "25.5");
        balance.put("trx", "3.0");
        api.table("wallet/usdt/saldo").add(balance);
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

    private static MaterialDialog usdtTransferBox(WalletUsdtFragment page, String address) {
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        RecyclerView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 480, 800);
        options.findViewHolderForAdapterPosition(3).itemView.performClick();
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.usdt_address)).setText(address);
        ((EditText) box.findViewById(R.id.amount)).setText("10");
        ((EditText) box.findViewById(R.id.password)).setText("secreto1");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        return box;
    }

    @Test
    public void walletShowsBalancesAndSendsUsdtToAnAddress() {
        signIn("elena");
        WalletUsdtFragment page = openWallet("elena");

        usdtTransferBox(page, "T" + "A".repeat(33));

        waitFor(() -> !api.received("wallet/usdt/transfer").isEmpty());
        Map<String, String> sent = api.received("wallet/usdt/transfer").get(0);
        assertEquals("T" + "A".repeat(33), sent.get("hash"));
        assertEquals("10.0", sent.get("amount"));
        assertEquals("secreto1", sent.get("password"));
    }

    @Test
    public void anAddressThatIsNot34CharactersLongIsNotSent() {
        signIn("fabian");
        WalletUsdtFragment page = openWallet("fabian");
        int before = api.received("wallet/usdt/transfer").size();

        MaterialDialog box = usdtTransferBox(page, "T" + "B".repeat(20));
        settle();

        assertEquals(before, api.received("wallet/usdt/transfer").size());
        assertEquals(box.getContext().getString(R.string.invalid_usdt_address),
                String.valueOf(((EditText) box.findViewById(R.id.usdt_address)).getError()));
    }
}
