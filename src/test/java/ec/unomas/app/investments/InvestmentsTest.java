/*
 * Covers investments end to end against the fake API. It checks the drawer's list and which screen
 * a tap opens, and buying tokens against the USDT balance and the offer's availability. It also
 * checks transfers limited by the tokens held, empty or invalid amounts that keep their dialogs
 * open, withdrawals sent from the user's wallet, and the owned screen's menu. The helpers pass one
 * dialog to the next through ShadowDialog.getLatestDialog(), so each step must open its dialog
 * before the next one reads it. Data is seeded through record and api.table before screens load.
 */
package ec.unomas.app.investments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** Investments: the drawer's list, the purchase of tokens from the balance and the owned investment's reports. */
public class InvestmentsTest extends ScreenHarness {

    /**
     * Stores an open offer of 1000 tokens with 400 available; adquirido decides what the drawer
     * opens for it.
     */
    private static Map<String, Object> investment(String id, String name, String adquirido) {
        Map<String, Object> rec = record("inversiones", "id", id, "name", name, "description", "Proyecto de " + name,
                "image", "", "video", "", "total", "1000", "disponible", "400", "adquirido", adquirido,
                "estado", "ABIERTA", "token_link", "", "token_simbol", "TKN", "is_active", "1");
        return rec;
    }

    /** Opens the drawer's investments and taps the first one: the screen it starts. */
    private static Intent firstFromDrawer() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_inversiones));
        // The drawer loads investments asynchronously; the list must be shown before its first
        // image is tapped.
        waitFor(() -> main.findViewById(R.id.disponibles) != null && main.findViewById(R.id.disponibles).isShown());
        main.findViewById(R.id.image).performClick();
        return nextStarted();
    }

    @Test
    public void drawerListsInvestmentsAndOneOpensItsPurchase() {
        signIn("ursula");
        // With adquirido "0" the drawer opens the purchase screen, not the owned one.
        investment("301", "Hotel Montañita", "0");

        Intent opened = firstFromDrawer();
        assertEquals(InvestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("301", opened.getStringExtra("id"));
        assertEquals("Hotel Montañita", opened.getStringExtra("name"));
    }

    /** Buys tokens from the USDT wallet, as a user does on the offer's screen; answers the payment box. */
    private static MaterialDialog buy(InvestActivity invest, int tokens) {
        invest.findViewById(R.id.buy_btn).performClick();
        MaterialDialog amount = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.cantidad)).setText(String.valueOf(tokens));
        amount.getActionButton(DialogAction.POSITIVE).performClick();
        // The first payment option is chosen; the next latest dialog is the password box.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        MaterialDialog pay = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        // The payment box is returned so callers can read its balance after a refused purchase.
        return pay;
    }

    @Test
    public void boughtTokensLeaveTheOfferAndTheBalanceAndShowAsOwned() {
        signIn("walter");
        signIn("valeria");
        investment("302", "Finca Cacao", "0");
        // The wallet goes to the last user added, valeria, who signed in after walter.
        record("wallet/usdt/saldo", "user_id", api.table("users").get(api.table("users").size() - 1).get("id"),
                "usdt", "100.00", "trx", "0");
        Intent intent = intent(InvestActivity.class).putExtra("id", "302").putExtra("name", "Finca Cacao")
                .putExtra("total", 1000).putExtra("disponible", 400).putExtra("adquirido", 0)
                .putExtra("estado", "ABIERTA").putExtra("is_active", true);
        InvestActivity invest = launch(InvestActivity.class, intent);
        assertTrue(texts(invest).contains("Finca Cacao"));

        buy(invest, 5);
        waitFor(invest::isFinishing);
        Intent owned = nextStarted();
        // The order request names the investment bought.
        assertEquals("302", api.received("inversiones/order").get(0).get("inversion_id"));
        InvestmentActivity screen = launch(InvestmentActivity.class, owned);
        waitFor(() -> texts(screen).contains("Invertido: 5 TOKENS"));

        // A fresh offer screen reuses the same intent. 5 tokens cost 50.00, so 6 would cost 60.00,
        // more than the 50.00 left.
        MaterialDialog pay = buy(launch(InvestActivity.class, intent), 6);
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        // The payment box shows the balance left after the first purchase: 100.00 − 50.00 = 50.00.
        waitFor(() -> "50.00 USDT".equals(((TextView) pay.findViewById(R.id.saldo)).getText().toString()));

        signIn("walter");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_inversiones));
        // Another user sees the offer's availability drop by the 5 bought: 400 − 5 = 395 of the
        // 1000 total.
        waitFor(() -> texts(main).contains("395 de 1000"));
    }

    /** The owned investment the drawer's list opens for the signed-in user. */
    private static InvestmentActivity ownedFromDrawer() {
        Intent opened = firstFromDrawer();
        // A user with tokens in the first investment gets the owned screen instead of the purchase
        // screen.
        assertEquals(InvestmentActivity.class.getName(), opened.getComponent().getClassName());
        return launch(InvestmentActivity.class, opened);
    }

    /** Transfers tokens of the owned investment to the user found by name, with the password. */
    private static void transferTokens(InvestmentActivity owned, String username, int tokens) {
        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_transferir_tokens));
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        search.getInputEditText().setText(username);
        search.getActionButton(DialogAction.POSITIVE).performClick();
        // The user search answers asynchronously; the wait stops only when a different
        // MaterialDialog replaces the search box.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != search);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.cantidad)).setText(String.valueOf(tokens));
        box.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void transferredTokensLeaveTheSendersHoldingForTheRecipientsAndNoMoreThanHeld() {
        signIn("yolanda");
        signIn("zoe");
        investment("306", "Finca Café", "0");
        Map<String, Object> bought = new LinkedHashMap<>(Map.of("inversion_id", "306", "cantidad", "5"));
        bought.put("user_id", idOfUser("zoe"));
        // An order record gives zoe 5 tokens without going through the purchase dialogs.
        api.table("inversiones/order").add(bought);
        InvestmentActivity owned = ownedFromDrawer();
        waitFor(() -> texts(owned).contains("Invertido: 5 TOKENS"));

        transferTokens(owned, "yolanda", 2);
        // After sending 2, the screen counts 5 − 2 = 3.
        waitFor(() -> texts(owned).contains("Invertido: 3 TOKENS"));
        // Two more tokens leave from another device, so the screen still counts three.
        Map<String, Object> elsewhere = new LinkedHashMap<>(Map.of("inversion_id", "306", "cantidad", "2"));
        elsewhere.put("user_id", idOfUser("zoe"));
        elsewhere.put("usuario_id", idOfUser("yolanda"));
        // This send is stored on the server only, so the screen is not refreshed by it.
        api.table("inversiones/send").add(elsewhere);
        transferTokens(owned, "yolanda", 3);
        // The stored records leave 5 − 2 − 2 = 1 token, so sending 3 is refused even though the
        // screen still shows 3.
        waitFor(() -> "No tiene tantos tokens".equals(ShadowToast.getTextOfLatestToast()));

        signIn("yolanda");
        InvestmentActivity received = ownedFromDrawer();
        // The recipient holds both sends: 2 + 2 = 4.
        waitFor(() -> texts(received).contains("Invertido: 4 TOKENS"));
    }

    @Test
    public void anEmptyWithdrawalOrTransferAsksForTheAmountAndKeepsTheBoxOpen() {
        signIn("yesenia");
        signIn("zaida");
        investment("307", "Finca Banano", "0");
        Map<String, Object> bought = new LinkedHashMap<>(Map.of("inversion_id", "307", "cantidad", "5"));
        bought.put("user_id", idOfUser("zaida"));
        api.table("inversiones/order").add(bought);
        InvestmentActivity owned = ownedFromDrawer();
        waitFor(() -> texts(owned).contains("Invertido: 5 TOKENS"));

        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        MaterialDialog withdrawal = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming with no amount shows a prompt and leaves the withdrawal box open.
        withdrawal.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Ingrese el monto a retirar", ShadowToast.getTextOfLatestToast());
        assertTrue(withdrawal.isShowing());
        // Dismissing it keeps the withdrawal box from being read as the latest dialog later.
        withdrawal.dismiss();

        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_transferir_tokens));
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        search.getInputEditText().setText("yesenia");
        search.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != search);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        box.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Ingrese la cantidad", ShadowToast.getTextOfLatestToast());
        // The quantity box stays the latest dialog, so no confirmation box opened after it.
        assertTrue(box == ShadowDialog.getLatestDialog() && box.isShowing());
        settle();
        // After pending work settles, neither a withdrawal nor a send request has been made.
        assertTrue(api.received("inversiones/retiro").isEmpty() && api.received("inversiones/send").isEmpty());
    }

    /** Withdraws 3 to the wallet from an investment's screen, once it shows the balance. */
    private static void withdraw(android.app.Activity investment, String balance) {
        // The amount box is opened only once the balance shows, so the withdrawal has a loaded
        // balance.
        waitFor(() -> texts(investment).contains(balance));
        investment.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        latestDialog().getInputEditText().setText("3");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aWithdrawalToTheWalletIsSentFromTheUsersOwnWallet() {
        signIn("yara");
        investment("308", "Finca Mango", "1");
        // The same 8.00 in each currency field lets each screen show a balance in its own unit.
        api.table("inversiones/saldo").add(new LinkedHashMap<>(Map.of("user_id", idOfUser("yara"), "umc", "8.00", "usd", "8.00", "capital", "8.00")));
        withdraw(launch(InvestmentActivity.class, intent(InvestmentActivity.class)
                .putExtra("inversion_id", "308").putExtra("name", "Finca Mango").putExtra("adquirido", 1)), "8.00 USDT");
        withdraw(launch(UmcInvestmentActivity.class, intent(UmcInvestmentActivity.class)
                .putExtra("inversion_id", "309").putExtra("name", "UMC")), "8.00 UMC");
        // Two requests, one from the USDT screen and one from the UMC screen.
        waitFor(() -> api.received("inversiones/retiro").size() == 2);
        for (Map<String, String> withdrawal : api.received("inversiones/retiro")) {
            // Each request's sender is yara's profile hash.
            assertEquals(((Map<?, ?>) user("yara").get("profile")).get("hash"), withdrawal.get("from"));
        }
    }

    @Test
    public void buyingMoreThanAvailableSendsNothing() {
        signIn("wendy");
        InvestActivity invest = launch(InvestActivity.class, intent(InvestActivity.class).putExtra("id", "303")
                .putExtra("name", "Granja").putExtra("disponible", 4).putExtra("is_active", true));

        // Only 4 tokens are available, so asking for 5 must be refused.
        invest.findViewById(R.id.buy_btn).performClick();
        MaterialDialog amount = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.cantidad)).setText("5");
        amount.getActionButton(DialogAction.POSITIVE).performClick();

        // The amount box stays latest and showing, so the purchase went no further.
        assertTrue(amount == ShadowDialog.getLatestDialog() && amount.isShowing());
    }

    @Test
    public void aQuantityTooLongForANumberIsRefusedWhileTypedAndBought() {
        signIn("wilma");
        InvestActivity invest = launch(InvestActivity.class, intent(InvestActivity.class).putExtra("id", "310")
                .putExtra("name", "Granja").putExtra("disponible", 4).putExtra("is_active", true));

        invest.findViewById(R.id.buy_btn).performClick();
        MaterialDialog amount = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.cantidad)).setText("99999999999");
        // Eleven nines leave the computed value at 0 USD instead of producing a price.
        assertEquals("0 USD", ((TextView) amount.findViewById(R.id.valor)).getText().toString());
        amount.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("Cantidad no válida", ShadowToast.getTextOfLatestToast());
        // On confirmation the same quantity is refused with a toast, and the amount box stays
        // open.
        assertTrue(amount == ShadowDialog.getLatestDialog() && amount.isShowing());
    }

    @Test
    public void ownedInvestmentOpensItsStatsAndReports() {
        signIn("ximena");
        InvestmentActivity owned = launch(InvestmentActivity.class, intent(InvestmentActivity.class)
                .putExtra("inversion_id", "304").putExtra("name", "Edificio Norte").putExtra("adquirido", 3));
        settle();
        assertTrue(texts(owned).contains("Edificio Norte"));

        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_estadisticas));
        // Each menu item starts its own screen; here only the started intents are checked.
        assertEquals(InvestmentStatsActivity.class.getName(), nextStarted().getComponent().getClassName());
        owned.onOptionsItemSelected(new RoboMenuItem(R.id.action_reportes));
        assertEquals(InvestmentReportsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Launched with a bare intent, the stats screen still shows its "Total invertido" label.
        InvestmentStatsActivity stats = launch(InvestmentStatsActivity.class, intent(InvestmentStatsActivity.class));
        waitFor(() -> texts(stats).contains("Total invertido"));
    }
}
