/*
 * Runs the bank-account screens against the fake API and checks what each one sends or shows.
 * Accounts and transfers are seeded with record under the API paths the screens read, and userId
 * ties them to the signed-in user. Each screen is launched with a type extra of user. Requests are
 * read back from api.received, and list contents are checked through the texts of the screen or of
 * a dialog's ListView. The bank is picked from a searchable list dialog and the account type from
 * a list read through choose.
 */
package ec.unomas.app.banks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The user's bank accounts: the list, adding one, editing one, and the transfers history. */
public class BanksTest extends ScreenHarness {

    /**
     * Looks up a user's id in the fake API's users table by username. String.valueOf turns a
     * numeric id into the string the seeded records store, and a missing name fails the test with
     * that name.
     */
    private static String userId(String username) {
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        throw new AssertionError(username);
    }

    @Test
    public void addingAnAccountSendsTheBankTypeAndHolder() {
        signIn("andrea");
        BankAccountsActivity accounts = launch(BankAccountsActivity.class,
                intent(BankAccountsActivity.class).putExtra("type", "user"));
        // The add item goes straight to onOptionsItemSelected and must open
        // AddBankAccountActivity. That same intent is then launched, so its extras carry over.
        accounts.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Intent opened = nextStarted();
        assertEquals(AddBankAccountActivity.class.getName(), opened.getComponent().getClassName());
        AddBankAccountActivity add = launch(AddBankAccountActivity.class, opened);
        settle();

        add.findViewById(R.id.bank_btn).performClick();
        ListView banks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_banks);
        // The bank list fills only after the banks arrive, so the first row is clicked only once
        // the adapter holds at least one bank.
        waitFor(() -> banks.getAdapter().getCount() > 0);
        // getView builds the row view for position 0, and the click goes to that row.
        banks.getAdapter().getView(0, null, banks).performClick();
        add.findViewById(R.id.type_btn).performClick();
        // Choosing the first entry of the type dialog is what makes the request's type AHORRO.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        ((EditText) add.findViewById(R.id.account)).setText("2200112233");
        ((EditText) add.findViewById(R.id.beneficiario)).setText("Andrea Prueba");
        ((EditText) add.findViewById(R.id.identification)).setText("1712345678");
        add.findViewById(R.id.save_btn).performClick();

        waitFor(() -> !api.received("banks/store").isEmpty());
        Map<String, String> sent = api.received("banks/store").get(0);
        // The bank id must be non-empty, and tipo must repeat the screen's type extra, user.
        assertFalse(sent.get("bank_id").isEmpty());
        assertEquals("AHORRO", sent.get("type"));
        assertEquals("2200112233", sent.get("account"));
        assertEquals("Andrea Prueba", sent.get("beneficiario"));
        assertEquals("user", sent.get("tipo"));
    }

    @Test
    public void anAccountWithoutTypeIsNotSent() {
        signIn("bruno");
        AddBankAccountActivity add = launch(AddBankAccountActivity.class,
                intent(AddBankAccountActivity.class).putExtra("type", "user"));
        ((EditText) add.findViewById(R.id.account)).setText("9900112233");
        ((EditText) add.findViewById(R.id.beneficiario)).setText("Bruno Prueba");
        ((EditText) add.findViewById(R.id.identification)).setText("1712345678");
        // The form is saved with no type and no bank chosen.
        add.findViewById(R.id.save_btn).performClick();
        settle();

        // No request may carry this account number, and the save button must still be enabled so
        // the form can be corrected.
        assertFalse(api.received("banks/store").stream().anyMatch(p -> "9900112233".equals(p.get("account"))));
        assertTrue(add.findViewById(R.id.save_btn).isEnabled());
    }

    @Test
    public void listedAccountOpensItsEditorAndTheChangeIsSent() {
        signIn("camila");
        // Account 401 is seeded with bank_id 2 and type CORRIENTE, and the listing must show that
        // bank's name before its item is tapped.
        Map<String, Object> account = record("banks/accounts", "id", "401", "user_id", userId("camila"), "bank_id", "2",
                "type", "CORRIENTE", "account", "0055667788", "beneficiario", "Camila Prueba",
                "identification", "0912345678");

        BankAccountsActivity accounts = launch(BankAccountsActivity.class,
                intent(BankAccountsActivity.class).putExtra("type", "user"));
        waitFor(() -> texts(accounts).contains("Banco Guayaquil"));
        tap(accounts.findViewById(R.id.item));
        Intent opened = nextStarted();
        assertEquals(EditBankAccountActivity.class.getName(), opened.getComponent().getClassName());

        EditBankAccountActivity edit = launch(EditBankAccountActivity.class, opened);
        assertEquals("0055667788", ((EditText) edit.findViewById(R.id.account)).getText().toString());
        ((EditText) edit.findViewById(R.id.account)).setText("0055667799");
        edit.findViewById(R.id.update_btn).performClick();

        waitFor(() -> !api.received("banks/update").isEmpty());
        Map<String, String> sent = api.received("banks/update").get(0);
        // The update must name account 401, carry the edited number, and keep CORRIENTE, the type
        // left untouched in the editor.
        assertEquals("401", sent.get("bank_account_id"));
        assertEquals("0055667799", sent.get("account"));
        assertEquals("CORRIENTE", sent.get("type"));
    }

    @Test
    public void transfersHistoryListsBankTransfers() {
        signIn("diego");
        // One pending transfer of 75.5 is seeded for the user.
        record("banks/transfers", "id", "501", "user_id", userId("diego"), "amount", "75.5", "estado", "PENDIENTE");

        HistorialTransferenciasActivity history = launch(HistorialTransferenciasActivity.class,
                intent(HistorialTransferenciasActivity.class).putExtra("type", "user"));

        // The BANCARIAS label is checked right after launch, before the transfers request is
        // answered. The PENDIENTE state is checked only after that request and a settle.
        assertTrue(texts(history).contains("BANCARIAS"));
        waitFor(() -> !api.received("banks/transfers").isEmpty());
        settle();
        assertTrue(texts(history).toString(), texts(history).toString().contains("PENDIENTE"));
    }

    @Test
    public void searchingTheBankListShowsTheMatchingBanks() {
        signIn("elena");
        AddBankAccountActivity add = launch(AddBankAccountActivity.class,
                intent(AddBankAccountActivity.class).putExtra("type", "user"));
        add.findViewById(R.id.bank_btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView banks = (ListView) dialog.findViewById(R.id.list_banks);
        waitFor(() -> banks.getAdapter().getCount() > 0);

        // The next frames, well within the time a user takes to look, show the matches.
        ((EditText) dialog.findViewById(R.id.name)).setText("guaya");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildCount counts only the rows the ListView has laid out, which is why frames are
        // idled first. A count of 1 means only one bank name contains guaya.
        assertEquals(1, banks.getChildCount());
        assertTrue(textsIn(banks).contains("Banco Guayaquil"));
    }

    @Test
    public void banksThatArriveWhileTheBankDialogIsOpenAreListed() {
        signIn("fabian");
        record("banks/accounts", "id", "402", "user_id", userId("fabian"), "bank_id", "1",
                "type", "AHORRO", "account", "0011223344", "beneficiario", "Fabian Prueba",
                "identification", "0912345679");
        BankAccountsActivity accounts = launch(BankAccountsActivity.class,
                intent(BankAccountsActivity.class).putExtra("type", "user"));
        waitFor(() -> texts(accounts).contains("Banco Pichincha"));
        tap(accounts.findViewById(R.id.item));
        Intent opened = nextStarted();

        // The editor is launched and its bank dialog opened inside drawnBeforeAnswers, and only
        // afterwards is the dialog's list checked. Banks that reach the list after the dialog is
        // already showing must therefore still be listed.
        drawnBeforeAnswers(() -> {
            EditBankAccountActivity screen = launch(EditBankAccountActivity.class, opened);
            screen.findViewById(R.id.bank_btn).performClick();
            return screen;
        });
        ListView banks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_banks);
        waitFor(() -> textsIn(banks).contains("Banco Guayaquil"));
    }

    @Test
    public void aPayPalTransferOnAHalfCentShowsItRoundedUp() {
        signIn("gabriela");
        // 2.675 cannot be held exactly in a double and is stored slightly below it, so rounding
        // the double directly would give 2.67. The screen must show 2.68 USD, the half cent
        // rounded up.
        record("paypal/transfers", "id", "601", "user_id", userId("gabriela"), "email", "gabriela@correo.ec",
                "amount", "2.675", "estado", "PENDIENTE", "taken", "0", "transfered_at", "2026-01-02");

        HistorialTransferenciasActivity history = launch(HistorialTransferenciasActivity.class,
                intent(HistorialTransferenciasActivity.class).putExtra("type", "user"));

        waitFor(() -> texts(history).contains("gabriela@correo.ec"));
        assertTrue(texts(history).toString(), texts(history).contains("2.68 USD"));
    }
}
