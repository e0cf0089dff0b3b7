/*
 * Follows a cashier's accepted requests through the ACEPTADOS and HISTORIAL tabs of the requests
 * screen, and checks the USDT that a confirmation or cancellation moves. Requests are made and
 * taken with CajerosTest's helpers; tab() opens the requests screen, touches a tab by position and
 * hands back its fragment once the tab's list call has gone out, and open() and confirm() work a
 * row's request screen. Wallets are maps placed in the fake API's table and kept by the test, so
 * balances are read and changed in place.
 */
package ec.unomas.app.cajeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.utils.RecyclerFragment;

/** The cashier's ACEPTADOS and HISTORIAL tabs, and the coins a confirmation moves between requester and cashier. */
public class CashierTabsTest extends ScreenHarness {

    /** The user's USDT wallet, holding that much. */
    private static Map<String, Object> usdt(String username, String amount) {
        // The returned map is the one added to the table, so the test can raise a balance or read
        // it after a confirmation.
        Map<String, Object> wallet = new LinkedHashMap<>(Map.of("user_id", idOfUser(username), "usdt", amount, "trx", "0"));
        api.table("wallet/usdt/saldo").add(wallet);
        return wallet;
    }

    /** The cashiers' requests screen with the tab at that place touched, once the tab's list has answered. */
    private static <T extends Fragment> T tab(int position, Class<T> page, String path) {
        SolicitudesActivity screen = launch(SolicitudesActivity.class, intent(SolicitudesActivity.class));
        // Counts the calls to the tab's path before the touch, so the wait below needs a new call
        // and not one from an earlier visit.
        int before = api.received(path).size();
        tap(((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(position).view);
        // Robolectric draws no frames: the pager's scroll to the tab runs as its frames would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ((ViewPager) screen.findViewById(R.id.pager)).computeScroll();
        waitFor(() -> api.received(path).size() > before);
        settle();
        // Returns the first fragment of the asked class; when none is found, the failure names the
        // list's path.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (page.isInstance(f)) return page.cast(f);
        throw new AssertionError(path);
    }

    /** The request screen that the row of the tab showing the text opens, touched. */
    private static TransferRequestActivity open(Fragment tab, String text) {
        tap(rowOf(tab.getView(), text));
        // Touching the row starts the request screen, which is launched from that intent and
        // awaited until it shows the row's text.
        TransferRequestActivity screen = launch(TransferRequestActivity.class, CajerosTest.requestStarted());
        waitFor(() -> CajerosTest.shownOn(screen).contains(text));
        return screen;
    }

    /** Touches the button of the request screen and the dialog's confirmation. */
    private static void confirm(TransferRequestActivity screen, int button) {
        tap(screen.findViewById(button));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
    }

    private static int rows(Fragment tab) {
        // Counts the items in the tab's adapter, not the views on screen, so rows not drawn still
        // count.
        return ((RecyclerFragment<?>) tab).getOriginAdapter().getItemCount();
    }

    @Test
    public void anAcceptedFundWaitsInAceptadosAndItsConfirmationPaysTheRequesterFromTheCashiersUsdt() throws Exception {
        CajerosTest.signInWithAccount("hilda", "62", "3300445566");
        CajerosTest.signInWithAccount("gabriel", "63", "4400556677");
        Map<String, Object> cashiers = usdt("hilda", "10.00");
        Map<String, Object> requesters = usdt("gabriel", "1.00");
        MaterialDialog box = CajerosTest.requestBox(R.id.fondear_btn);
        CajerosTest.typeAmountToSend((EditText) box.findViewById(R.id.amount_to_send), "20");
        tap(box.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> !box.isShowing());
        String requestId = CajerosTest.takeRequest("hilda");
        signIn("gabriel");
        TransferRequestActivity mine = CajerosTest.requestFromDrawer();
        waitFor(() -> texts(mine).contains("hilda Prueba"));
        mine.uploadVoucher(CajerosTest.voucher(), "778899", requestId);
        waitFor(() -> texts(mine).contains("Esperando confirmación"));

        signIn("hilda");
        // Position 2 is the ACEPTADOS tab, after FONDEOS and RETIROS, as the tab labels checked in
        // CajerosTest run.
        Fragment accepted = tab(2, AceptadosFragment.class, "cajeros/aceptados");
        assertTrue(textsIn(rowOf(accepted.getView(), "gabriel Prueba")).containsAll(List.of("FONDEO", "ENVIADO", "20.00 USD")));
        TransferRequestActivity theirs = open(accepted, "gabriel Prueba");
        confirm(theirs, R.id.confirmar);
        // The cashier's 10.00 is short of the 19.00 the requester is to receive from 20, less the
        // 5 % commission, so the confirmation is refused.
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        // Raising the map in place changes the balance the fake API sees on the next confirmation.
        cashiers.put("usdt", "30.00");
        confirm(theirs, R.id.confirmar);
        waitFor(() -> texts(theirs).contains("Confirmado"));
        // 30.00 less 19.00 leaves the cashier 11.00, and 1.00 plus 19.00 gives the requester
        // 20.00.
        assertEquals(List.of("11.00", "20.00"), List.of(cashiers.get("usdt"), requesters.get("usdt")));

        Fragment history = tab(3, HistorialFragment.class, "cajeros/historial");
        assertTrue(textsIn(rowOf(history.getView(), "hilda Prueba")).containsAll(List.of("FONDEO", "CONFIRMADO")));
        // Once confirmed, the request is no longer in ACEPTADOS.
        assertEquals(0, rows(tab(2, AceptadosFragment.class, "cajeros/aceptados")));
    }

    @Test
    public void aRequestTheCashierCancelsLeavesAceptadosForTheHistoryOfBothAndMovesNoCoins() {
        CajerosTest.signInWithAccount("jorge", "65", "6600778899");
        CajerosTest.signInWithAccount("ines", "64", "5500667788");
        Map<String, Object> requesters = usdt("ines", "15.00");
        MaterialDialog box = CajerosTest.requestBox(R.id.retirar_btn);
        CajerosTest.typeAmountToSend((EditText) box.findViewById(R.id.amount_to_withdrawal), "12");
        ((EditText) box.findViewById(R.id.password)).setText("secreto1");
        tap(box.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> !box.isShowing());
        // takeRequest signs jorge in, so the tabs below are his, the cashier's.
        CajerosTest.takeRequest("jorge");

        Fragment accepted = tab(2, AceptadosFragment.class, "cajeros/aceptados");
        assertTrue(textsIn(rowOf(accepted.getView(), "ines Prueba")).contains("ACEPTADO"));
        TransferRequestActivity theirs = open(accepted, "ines Prueba");
        confirm(theirs, R.id.cancelar);
        waitFor(() -> "Cancelado".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, rows(tab(2, AceptadosFragment.class, "cajeros/aceptados")));
        View row = rowOf(tab(3, HistorialFragment.class, "cajeros/historial").getView(), "Retiro cancelado");
        assertTrue(textsIn(row).containsAll(List.of("CANCELADO", "jorge Prueba")));
        signIn("ines");
        // After signing in as ines, her own history shows the same cancelled withdrawal with the
        // cashier's name.
        row = rowOf(tab(3, HistorialFragment.class, "cajeros/historial").getView(), "Retiro cancelado");
        assertTrue(textsIn(row).contains("jorge Prueba"));
        // Her 15.00 is unchanged, so a cancelled withdrawal debits nothing.
        assertEquals("15.00", requesters.get("usdt"));
    }
}
