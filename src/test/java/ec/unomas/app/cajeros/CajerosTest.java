/*
 * Drives the cashier flows end to end through the real screens against the harness's fake API,
 * whose tables each test seeds and whose received calls it checks. The static helpers open the
 * Cajeros drawer entry, pick the single bank account, type an amount into the conversion box, take
 * a request as a cashier and read a request screen's texts, and CashierTabsTest and
 * VerifiedAccountsTest reuse them. A fund or withdrawal follows one order: the requester opens a
 * box and sends an amount, a cashier takes it, one side uploads a voucher and the other confirms,
 * which moves USDT in the wallet table.
 */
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.banks.BankAccountsActivity;
import ec.unomas.app.utils.SessionManager;

/** The drawer's cashiers: its menu opens the requests and the bank accounts; a fund request reaches the cashiers. */
public class CajerosTest extends ScreenHarness {

    /**
     * Opens the main screen and selects the Cajeros entry by calling the activity's navigation
     * handler directly, which does the same work as a tap on the drawer row.
     */
    static MainActivity openCajeros() {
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
    static void typeAmountToSend(EditText send, String amount) {
        send.requestFocus();
        send.setText(amount);
        // Queued main-looper tasks run one at a time, a fixed ten, instead of through settle(),
        // because the box keeps converting while a field has focus; settle() runs only after the
        // focus is cleared.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        send.clearFocus();
        settle();
    }

    @Test
    public void aFundRequestInTheUsersCurrencyReachesAnotherUsersCashierList() {
        signIn("hilda");
        signIn("gabriel");
        // Relies on gabriel's row being the last in the users table, since he signed in after
        // hilda.
        Map<String, Object> gabriel = api.table("users").get(api.table("users").size() - 1);
        ((Map<String, Object>) gabriel.get("profile")).put("country", api.table("countries").get(1));
        signIn("gabriel"); // the session takes the new country, Colombia, whose currency is COP
        // Waits until the stored session carries the new currency, because the box reads the
        // currency from the session when it opens.
        waitFor(() -> "COP".equals(new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get(SessionManager.KEY_COUNTRY_ISO)));
        // The account is still pending, which is enough for the account box to list it; it is the
        // one row pickAccount expects.
        api.table("banks/accounts").add(new LinkedHashMap<>(Map.of("id", "61", "user_id", gabriel.get("id"),
                "bank_id", "4", "type", "AHORRO", "account", "2200112233", "estado", "pendiente")));
        MainActivity main = openCajeros();

        main.findViewById(R.id.fondear_btn).performClick();
        pickAccount(true);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText send = (EditText) box.findViewById(R.id.amount_to_send);
        EditText receive = (EditText) box.findViewById(R.id.amount_to_receive);
        typeAmountToSend(send, "20000");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        // The 20000 is under the 39000.0 COP minimum that the error names, so the request is
        // refused and the box stays open.
        assertEquals(main.getString(R.string.error_min) + " 39000.0 COP", String.valueOf(send.getError()));
        typeAmountToSend(send, "390000");
        assertEquals("95.00", receive.getText().toString());
        box.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the create call, then checks that exactly one went out, so the refused first
        // attempt sent nothing.
        waitFor(() -> !api.received("cajeros/requests/create").isEmpty());
        assertEquals(1, api.received("cajeros/requests/create").size());

        signIn("hilda");
        SolicitudesActivity requests = launch(SolicitudesActivity.class, intent(SolicitudesActivity.class));
        waitFor(() -> texts(requests).contains("GABRIEL PRUEBA"));
        // The cashier's list shows both amounts with two decimals, each in its own currency, and
        // the requester's bank.
        assertTrue(texts(requests).containsAll(java.util.List.of("390000.00 COP", "95.00 USDT", "Banco de Bogotá")));
    }

    /** Signs the user in, with one bank account of his, sent for verification. */
    static void signInWithAccount(String username, String id, String account) {
        signIn(username);
        api.table("banks/accounts").add(new LinkedHashMap<>(Map.of("id", id, "user_id", idOfUser(username), "bank_id", "1",
                "type", "AHORRO", "account", account, "beneficiario", username, "identification", "17" + id, "estado", "pendiente")));
    }

    /** The amount box of a new fund or withdrawal request, made from the Cajeros drawer entry by its button. */
    static MaterialDialog requestBox(int button) {
        openCajeros().findViewById(button).performClick();
        pickAccount(true);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the only bank account of the account box shown last; a requester's next box follows. */
    static void pickAccount(boolean boxFollows) {
        // Takes the box showing at the moment of the call, which must be the account list opened
        // by the button just tapped.
        MaterialDialog accounts = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) accounts.findViewById(R.id.list_bank_accounts);
        // Waits for the accounts to load, and fails unless exactly one is listed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicks the item inside a row view that the adapter builds anew, not a row drawn in the
        // list, so it works even when the list has not been laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
        // With no box to follow this returns at once; otherwise it waits until a dialog other than
        // the account list is the latest one.
        waitFor(() -> !boxFollows || ShadowDialog.getLatestDialog() != accounts);
    }

    /** The texts of the request screen and of the rows of its bank account. */
    static List<String> shownOn(TransferRequestActivity screen) {
        List<String> out = texts(screen);
        ListView rows = (ListView) screen.findViewById(R.id.list_data);
        // The adapter is checked on each pass, so a list with no adapter yet adds nothing, and
        // every row view is built anew to read its texts.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            out.addAll(textsIn(rows.getAdapter().getView(i, null, rows)));
        }
        return out;
    }

    /** The next request screen started. */
    static Intent requestStarted() {
        return started(TransferRequestActivity.class);
    }

    /** The request screen the Cajeros drawer entry opens for the user's waiting request. */
    static TransferRequestActivity requestFromDrawer() {
        openCajeros();
        // Opening the drawer entry starts the request screen for the user's waiting request; that
        // started intent is launched here, since Robolectric does not start it.
        return launch(TransferRequestActivity.class, requestStarted());
    }

    /** A picture file of a voucher, as the picker leaves it. */
    static String voucher() throws Exception {
        File voucher = File.createTempFile("comprobante", ".jpg");
        // Three bytes are enough, because the test only needs a file that exists at the path it
        // hands to uploadVoucher.
        java.nio.file.Files.write(voucher.toPath(), new byte[]{1, 2, 3});
        return voucher.getPath();
    }

    /** The second user takes the request from the cashiers' list and accepts it with his account. */
    static String takeRequest(String cashier) {
        signIn(cashier);
        SolicitudesActivity requests = launch(SolicitudesActivity.class, intent(SolicitudesActivity.class));
        // Waits until the first row of the pending list is drawn, then opens it and accepts it in
        // the box that follows.
        waitFor(() -> requests.findViewById(R.id.item) != null);
        requests.findViewById(R.id.item).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the acceptance, the account list comes up as a new box; pickAccount(false) is used
        // because picking the account starts the request screen rather than another box.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_bank_accounts) != null);
        pickAccount(false);
        // The request id is read from the request screen's started intent, so later steps can open
        // the same request by its id.
        return requestStarted().getStringExtra("request_id");
    }

    @Test
    public void aCashierTakesAFundRequestAndHisConfirmationCreditsTheRequestersUsdt() throws Exception {
        signInWithAccount("hilda", "62", "3300445566");
        signInWithAccount("gabriel", "63", "4400556677");
        // Gives hilda, the cashier, 19.00 USDT, the same amount gabriel's wallet is expected to
        // show after the confirmation, from the 20 he sends.
        api.table("wallet/usdt/saldo").add(new LinkedHashMap<>(Map.of("user_id", idOfUser("hilda"), "usdt", "19.00", "trx", "0")));
        MaterialDialog box = requestBox(R.id.fondear_btn);
        typeAmountToSend((EditText) box.findViewById(R.id.amount_to_send), "20");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        // The box closes only once the request is accepted, so waiting on it orders the cashier's
        // step after the create call.
        waitFor(() -> !box.isShowing());

        String requestId = takeRequest("hilda");

        signIn("gabriel");
        TransferRequestActivity mine = requestFromDrawer();
        waitFor(() -> shownOn(mine).containsAll(List.of("hilda Prueba", "Banco Pichincha", "3300445566")));
        // Calls the upload directly with a file path and a voucher number, skipping the picture
        // picker.
        mine.uploadVoucher(voucher(), "778899", requestId);
        waitFor(() -> texts(mine).contains("Esperando confirmación"));

        signIn("hilda");
        TransferRequestActivity theirs = launch(TransferRequestActivity.class,
                intent(TransferRequestActivity.class).putExtra("request_id", requestId));
        // The cashier sees the requester's name and account and the voucher number uploaded above.
        waitFor(() -> shownOn(theirs).containsAll(List.of("gabriel Prueba", "4400556677", "778899")));
        theirs.findViewById(R.id.confirmar).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> texts(theirs).contains("Confirmado"));

        signIn("gabriel");
        MainActivity wallet = launch(MainActivity.class, intent(MainActivity.class));
        wallet.onNavigationItemSelected(((NavigationView) wallet.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_wallet));
        // Advances the main looper clock 200 ms so that delayed work on the wallet screen runs
        // before the balance is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitFor(() -> texts(wallet).contains("19.00 USDT"));
    }

    @Test
    public void aWithdrawalPastTheUsdtBalanceIsRefusedAndOneWithinItIsDebitedOnceTheRequesterConfirms() throws Exception {
        // ines signs in last, so she is the one who makes the request in requestBox, and jorge is
        // the cashier.
        signInWithAccount("jorge", "65", "6600778899");
        signInWithAccount("ines", "64", "5500667788");
        // The balance map is kept because it is the same object placed in the table, so the debit
        // can be read back after the confirmation.
        Map<String, Object> saldo = new LinkedHashMap<>(Map.of("user_id", idOfUser("ines"), "usdt", "15.00", "trx", "0"));
        api.table("wallet/usdt/saldo").add(saldo);
        MaterialDialog box = requestBox(R.id.retirar_btn);
        EditText amount = (EditText) box.findViewById(R.id.amount_to_withdrawal);
        typeAmountToSend(amount, "20");
        ((EditText) box.findViewById(R.id.password)).setText("secreto1");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        // 20 is over the 15.00 balance, so the request is refused with a toast and the box stays
        // open for a second amount.
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        typeAmountToSend(amount, "12");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !box.isShowing());

        String requestId = takeRequest("jorge");
        TransferRequestActivity theirs = launch(TransferRequestActivity.class,
                intent(TransferRequestActivity.class).putExtra("request_id", requestId));
        waitFor(() -> shownOn(theirs).containsAll(List.of("ines Prueba", "5500667788")));
        theirs.uploadVoucher(voucher(), "445566", requestId);
        waitFor(() -> texts(theirs).contains("Esperando confirmación"));

        signIn("ines");
        TransferRequestActivity mine = requestFromDrawer();
        waitFor(() -> shownOn(mine).containsAll(List.of("jorge Prueba", "6600778899", "445566")));
        mine.findViewById(R.id.confirmar).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> texts(mine).contains("Confirmado"));
        // 15.00 less the 12 withdrawn is 3.00, so the full amount typed is debited, with no
        // commission on top, and only after the requester confirms.
        assertEquals("3.00", saldo.get("usdt"));
    }

    @Test
    public void anAmountBegunWithItsDecimalPointWaitsForItsDigits() {
        signInWithAccount("ines", "64", "5500667788");
        MaterialDialog box = requestBox(R.id.fondear_btn);
        EditText send = (EditText) box.findViewById(R.id.amount_to_send);

        typeAmountToSend(send, ".");
        // A lone decimal point is not converted, so the amount to receive stays empty and the
        // positive button leaves the box open.
        assertEquals("", ((EditText) box.findViewById(R.id.amount_to_receive)).getText().toString());
        box.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(box.isShowing());
        typeAmountToSend(send, ".5");
        // .5 is read as 0.5; less the 5 % commission it is 0.475, shown to two decimals as 0.48.
        assertEquals("0.48", ((EditText) box.findViewById(R.id.amount_to_receive)).getText().toString());
    }

    @Test
    public void aWithdrawalInTrxConvertsAtTheTrxRateBothWays() {
        signInWithAccount("ines", "64", "5500667788");
        MaterialDialog box = requestBox(R.id.retirar_btn);
        box.findViewById(R.id.from_iso).performClick();
        // Picks the second currency in the from-currency list, which this test treats as TRX.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        settle();
        EditText withdraw = (EditText) box.findViewById(R.id.amount_to_withdrawal);
        EditText receive = (EditText) box.findViewById(R.id.amount_to_receive);

        // 85 TRX at 8.5 TRX each are 10 USDT, less the 5 % commission
        typeAmountToSend(withdraw, "85");
        assertEquals("9.50", receive.getText().toString());
        // 9.50 to receive and the 5 % commission are 9.975 USDT, 84.79 TRX
        typeAmountToSend(receive, "9.50");
        // 9.975 times 8.5 is 84.7875, shown rounded to two decimals as 84.79.
        assertEquals("84.79", withdraw.getText().toString());
    }

    @Test
    public void cashiersMenuOpensTheRequestsWithTheirTabsAndTheBankAccounts() {
        signIn("gabriel");
        MainActivity main = openCajeros();
        Fragment cajeros = main.getSupportFragmentManager().findFragmentById(R.id.container);

        // Calls the fragment's menu handler with a fake item, then reads the activity it started.
        cajeros.onOptionsItemSelected(new RoboMenuItem(R.id.action_solicitudes));
        Intent requests = nextStarted();
        assertEquals(SolicitudesActivity.class.getName(), requests.getComponent().getClassName());
        cajeros.onOptionsItemSelected(new RoboMenuItem(R.id.bank_accounts));
        Intent accounts = nextStarted();
        assertEquals(BankAccountsActivity.class.getName(), accounts.getComponent().getClassName());
        // The bank accounts screen is started for the user's own accounts, marked by the type
        // extra.
        assertEquals("user", accounts.getStringExtra("type"));

        SolicitudesActivity screen = launch(SolicitudesActivity.class, requests);
        assertTrue(texts(screen).containsAll(java.util.List.of("FONDEOS", "RETIROS", "ACEPTADOS", "HISTORIAL")));
        // Opening the requests screen asks for the pending fund requests, the F list behind the
        // FONDEOS tab.
        waitFor(() -> !api.received("cajeros/requests/pendientes/F").isEmpty());
    }
}
