/*
 * Checks that the AirTM transfer box fills in the e-mail of the signed-in user's own latest
 * transfer. After a transfer, it shows that transfer's e-mail rather than an older seeded one. For
 * a user with no transfers it shows empty text. It reuses AirtmTest's wallet and transfer helpers.
 */
package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The AirTM transfer box offers the e-mail of the sender's last AirTM transfer. */
public class AirtmAccountTest extends ScreenHarness {

    /** The e-mail that the AirTM transfer box of the send menu shows once it opens. */
    private static String offeredEmail(Fragment fiat) {
        fiat.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Entry 3 of the send menu is the AirTM transfer, the same choice that AirtmTest.transfer
        // makes.
        choose(menu, 3);
        // Waits for a dialog other than the menu that has an e-mail field.
        waitFor(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().findViewById(R.id.email) != null);
        return ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email)).getText().toString();
    }

    @Test
    public void theBoxOffersTheEmailOfTheUsersOwnLastTransfer() {
        signIn("ramon");
        signIn("marco");
        // An older transfer of the same user with another e-mail, so the newer transfer's e-mail
        // must win.
        record("airtm/transfers", "user_id", idOfUser("marco"), "email", "viejo@airtm.com", "amount", "10.00", "estado", "NUEVO");
        Fragment fiat = AirtmTest.fiatWallet("marco", "50.00");
        AirtmTest.transfer(fiat, "20", "secreto1");
        waitFor(() -> "Enviado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("marco@airtm.com", offeredEmail(fiat));

        signIn("ramon");
        assertEquals("", offeredEmail(AirtmTest.fiatWallet("ramon", "0.00")));
    }
}
