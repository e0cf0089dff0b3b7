/*
 * Checks that the owned investment's Estadísticas and Reportes screens reflect a purchase, a token
 * transfer and a withdrawal. boughtFiveAndSentTwo drives the real dialogs. It buys on
 * InvestActivity, opens the InvestmentActivity started by that purchase, and then sends tokens
 * through the transfer menu. rowsOf opens a report screen from a menu item and flattens its list
 * rows into "label = value" strings, so each test compares one list. The last user signed in is
 * the one acting on screen. So each helper's sign-in order matters.
 */
package ec.unomas.app.investments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The owned investment's Estadísticas and Reportes, after tokens bought, sent to another user and withdrawn. */
public class InvestmentReportsTest extends ScreenHarness {

    /**
     * The second user buys 5 tokens of an offer at 10 USDT each from her wallet and sends 2 to the
     * first one: the owned investment's screen that the purchase opens.
     */
    private static InvestmentActivity boughtFiveAndSentTwo(String receiver, String buyer) {
        // The receiver must exist as a user before the transfer searches for her by name; signing
        // the buyer in second leaves her as the acting user.
        signIn(receiver);
        signIn(buyer);
        // An open offer with 400 of its 1000 tokens available, so buying 5 is within range.
        api.table("inversiones").add(new LinkedHashMap<>(Map.of("id", "302", "name", "Finca Cacao", "total", "1000",
                "disponible", "400", "estado", "ABIERTA", "is_active", "1")));
        // A wallet of 100.00 USDT covers the 50.00 USDT that the stats test later expects for 5
        // tokens.
        api.table("wallet/usdt/saldo").add(new LinkedHashMap<>(Map.of("user_id", idOfUser(buyer), "usdt", "100.00", "trx", "0")));
        InvestActivity invest = launch(InvestActivity.class, intent(InvestActivity.class).putExtra("id", "302")
                .putExtra("name", "Finca Cacao").putExtra("total", 1000).putExtra("disponible", 400).putExtra("is_active", true));
        // The button lies below the fold: the user scrolls down to it.
        ScrollView page = (ScrollView) ((ViewGroup) invest.findViewById(android.R.id.content)).getChildAt(0);
        // Scrolling by the content's full height brings the buy button into view before it is
        // tapped.
        page.scrollTo(0, page.getChildAt(0).getHeight());
        tap(invest.findViewById(R.id.buy_btn));
        ((EditText) latestDialog().findViewById(R.id.cantidad)).setText("5");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        // The first payment option is picked; the payment box that follows asks for the password.
        choose(latestDialog(), 0);
        ((EditText) latestDialog().findViewById(R.id.password)).setText("secreto1");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        // The offer screen finishes once the purchase goes through; the intent it started is the
        // owned screen.
        waitFor(invest::isFinishing);
        InvestmentActivity owned = launch(InvestmentActivity.class, nextStarted());

        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_transferir_tokens));
        MaterialDialog search = latestDialog();
        search.getInputEditText().setText(receiver);
        tap(search.getActionButton(DialogAction.POSITIVE));
        // The search answer opens a new dialog later; comparing against the search box stops the
        // wait from matching the search dialog itself.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog() != search);
        ((EditText) latestDialog().findViewById(R.id.cantidad)).setText("2");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        ((EditText) latestDialog().findViewById(R.id.password)).setText("secreto1");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        // Exactly one send request means the 2-token transfer reached the server; settle lets the
        // screen finish reacting before it is returned.
        waitFor(() -> api.received("inversiones/send").size() == 1);
        settle();
        return owned;
    }

    /** The rows that the screen opened by the menu item lists, each as "concept or name = value". */
    private static List<String> rowsOf(InvestmentActivity owned, int item, Class<? extends Activity> screen) {
        owned.onOptionsItemSelected(new RoboMenuItem(item));
        ListView list = launch(screen, nextStarted()).findViewById(R.id.list_data);
        // The list fills only after its data arrives, so rows are read only once at least one
        // exists.
        waitFor(() -> list.getChildCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = textsIn(list.getChildAt(i));
            // Any leading run of digits, dashes, colons and spaces followed by two spaces is
            // dropped, so "10:05  Retiro al monedero" becomes "Retiro al monedero". Only the first
            // two texts of a row are used.
            out.add(row.get(0).replaceAll("^[-0-9: ]+  ", "") + " = " + row.get(1));
        }
        return out;
    }

    @Test
    public void statsCountThePurchaseAndTheUsdtItCostAndNotTheTokensSent() {
        InvestmentActivity owned = boughtFiveAndSentTwo("walter", "valeria");

        // The 2 tokens sent do not reduce the count or the total: 1 investment, and 5 tokens for
        // 50.00.
        assertEquals(List.of("Inversiones = 1", "Total invertido = 50.00"),
                rowsOf(owned, R.id.action_estadisticas, InvestmentStatsActivity.class));
    }

    @Test
    public void reportsListEachUsersPurchasesSendsAndWithdrawalsNewestFirst() {
        InvestmentActivity owned = boughtFiveAndSentTwo("walter", "valeria");
        // A balance row of 8.00 gives the withdrawal of 3 something to draw from.
        api.table("inversiones/saldo").add(new LinkedHashMap<>(Map.of("user_id", idOfUser("valeria"), "usd", "8.00")));
        tap(owned.findViewById(R.id.saldo));
        // Tapping the balance reloads it; the withdrawal waits until 8.00 USDT is shown.
        waitFor(() -> texts(owned).contains("8.00 USDT"));
        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        latestDialog().getInputEditText().setText("3");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("inversiones/retiro").size() == 1);

        // Rows come newest first: the withdrawal, then the send, then the purchase.
        assertEquals(List.of("Retiro al monedero = 3.00 USDT", "Envío de 2 tokens de Finca Cacao = 2 TOKENS",
                "Compra de 5 tokens de Finca Cacao = 50.00 USDT"), rowsOf(owned, R.id.action_reportes, InvestmentReportsActivity.class));
        signIn("walter");
        InvestmentActivity received = launch(InvestmentActivity.class, intent(InvestmentActivity.class)
                .putExtra("inversion_id", "302").putExtra("name", "Finca Cacao").putExtra("adquirido", 2));
        // The recipient's own report holds only the arrival of the 2 tokens, not the buyer's
        // activity.
        assertEquals(List.of("Recepción de 2 tokens de Finca Cacao = 2 TOKENS"), rowsOf(received, R.id.action_reportes, InvestmentReportsActivity.class));
    }
}
