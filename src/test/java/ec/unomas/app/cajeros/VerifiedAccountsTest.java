/*
 * Checks that the account box of a fund request handles a user with no bank accounts and one with
 * an account awaiting verification, and lists only the user's own accounts. fund() taps the fund
 * button and returns the box chosen by its title, so each step asserts which box came up. The user
 * adds an account, is then sent to the verification screen, sends a photo, and on the third tap
 * the account appears as the only row.
 */
package ec.unomas.app.cajeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.banks.AddBankAccountActivity;
import ec.unomas.app.support.VerifyBankAccountActivity;

/** The bank account box of a cashier request adds the requester's account and lists only his accounts sent for verification. */
public class VerifiedAccountsTest extends ScreenHarness {

    /** Taps the fund button and waits for the box that the answer opens, by its title. */
    private static MaterialDialog fund(MainActivity main, int title) {
        tap(main.findViewById(R.id.fondear_btn));
        // The box comes up from an answer of the API, so the wait matches its title against the
        // expected string before returning it.
        waitFor(() -> main.getString(title).equals(String.valueOf(latestDialog().getTitleView().getText())));
        return latestDialog();
    }

    @Test
    public void aUserWithNoAccountAddsOneFromTheBoxIsAskedToVerifyItAfterWhichItIsListed() throws Exception {
        signIn("nelson");
        // Another user's pending account is seeded, so the final count of one shows that only
        // olga's own account is listed.
        record("banks/accounts", "user_id", idOfUser("nelson"), "bank_id", "1", "type", "AHORRO", "account", "1100220033", "estado", "pendiente");
        signIn("olga");
        MainActivity main = CajerosTest.openCajeros();
        // With no account of her own, the box offers to add one, and its positive button starts
        // the add screen.
        tap(fund(main, R.string.no_bank_accounts_found).getActionButton(DialogAction.POSITIVE));
        AddBankAccountActivity add = launch(AddBankAccountActivity.class, nextStarted());
        settle();
        tap(add.findViewById(R.id.bank_btn));
        ListView banks = (ListView) latestDialog().findViewById(R.id.list_banks);
        // Waits for the bank list to fill, then picks its first bank; the type is picked from its
        // list the same way.
        waitFor(() -> banks.getChildCount() > 0);
        tap(banks.getChildAt(0));
        tap(add.findViewById(R.id.type_btn));
        choose(latestDialog(), 0);
        ((EditText) add.findViewById(R.id.account)).setText("7700889900");
        ((EditText) add.findViewById(R.id.beneficiario)).setText("Olga Prueba");
        ((EditText) add.findViewById(R.id.identification)).setText("1700000001");
        tap(add.findViewById(R.id.save_btn));
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // The saved account is not yet verified, so the second tap gives the box that asks for
        // verification instead of the account list.
        tap(fund(main, R.string.verify_bank_account).getActionButton(DialogAction.POSITIVE));
        Intent opened = nextStarted();
        assertEquals(VerifyBankAccountActivity.class.getName(), opened.getComponent().getClassName());
        VerifyBankAccountActivity verify = launch(VerifyBankAccountActivity.class, opened);
        tap(verify.findViewById(R.id.bank_account));
        // Waits until the account picker has loaded exactly one account, olga's new one, before
        // choosing it.
        waitFor(() -> latestDialog().getRecyclerView() != null && latestDialog().getRecyclerView().getAdapter().getItemCount() == 1);
        choose(latestDialog(), 0);
        tap(verify.findViewById(R.id.add_photo_btn));
        // Chooses the gallery in the photo box, then has the harness hand back a picture.
        tap(latestDialog().getCustomView().findViewById(R.id.gallery));
        pickPicture(verify, "cuenta");
        tap(verify.findViewById(R.id.send_button));
        waitFor(verify::isFinishing);

        tap(main.findViewById(R.id.fondear_btn));
        ListView list = (ListView) latestDialog().findViewById(R.id.list_bank_accounts);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The only row is the account typed in above.
        assertTrue(textsIn(list.getAdapter().getView(0, null, list)).toString().contains("7700889900"));
    }
}
