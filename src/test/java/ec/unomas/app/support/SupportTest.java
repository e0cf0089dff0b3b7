/*
 * Tests of the screens reached from the support menu: password reset, e-mail change and
 * verification, tickets, bitcoin capture and the bank account check. Each test signs in, launches
 * a screen or the drawer's support list, and acts on its views. It then waits for a toast, a
 * finished screen or a request on the fake server. Codes sent by mail are read back through
 * api.code with a "mail:" key and the user id. Tests that hold the api object's lock wrap user
 * actions in it, then check what happens once it is released.
 */
package ec.unomas.app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.utils.SessionManager;

/** The support screens the support menu opens: password, e-mail, tickets, bitcoin capture. */
public class SupportTest extends ScreenHarness {

    /** An open ticket of the user, as support/tickets/store keeps it. */
    private static void ticket(String id, String username, String subject, String message) {
        // The ticket is stored open, with estado ABIERTO.
        Map<String, Object> ticket = record("support/tickets", "id", id, "user_id", user(username).get("id"),
                "subject", subject, "message", message, "estado", "ABIERTO", "created_at", "2024-01-10 10:00:00");
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void waitToast(String text) {
        // The latest toast must match the text exactly.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen Android opens next, which must be of that class (unlike started, which passes others by). */
    private static Intent startedNext(Class<?> screen) {
        // A one-element array lets the lambda store the intent it took; unlike started, a screen
        // of another class fails the test.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void thePasswordIsResetWithTheCodeSentToTheMail() {
        signIn("hugo");
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, intent(ResetPasswordActivity.class));
        reset.findViewById(R.id.send_code_button).performClick();
        waitFor(() -> reset.findViewById(R.id.reset_password_scroll).getVisibility() == View.VISIBLE);

        // A wrong code must be refused with a toast and leave the stored password "secreto1"
        // unchanged.
        type(reset, R.id.security_code, "000000");
        type(reset, R.id.password, "otra1234");
        type(reset, R.id.confirm_password, "otra1234");
        reset.findViewById(R.id.reset_password_button).performClick();
        waitToast("El código ingresado es incorrecto");
        assertEquals("secreto1", user("hugo").get("password"));

        // The password fields keep their values, so only the code changes before the second try.
        type(reset, R.id.security_code, api.code("mail:" + user("hugo").get("id")));
        reset.findViewById(R.id.reset_password_button).performClick();
        waitFor(reset::isFinishing);
        assertEquals("otra1234", user("hugo").get("password"));
    }

    @Test
    public void aResetThatGetsNoAnswerFailsAndCanBeSentAgain() {
        signIn("hugo");
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, intent(ResetPasswordActivity.class));
        reset.findViewById(R.id.send_code_button).performClick();
        waitFor(() -> reset.findViewById(R.id.reset_password_scroll).getVisibility() == View.VISIBLE);
        type(reset, R.id.security_code, api.code("mail:" + user("hugo").get("id")));
        type(reset, R.id.password, "otra1234");
        type(reset, R.id.confirm_password, "otra1234");
        // The click and the wait for the connection-error toast both run while the test holds the
        // api object's lock.
        synchronized (api) {
            reset.findViewById(R.id.reset_password_button).performClick();
            waitToast(reset.getString(R.string.error_conexion));
        }
        // After the failure the button is enabled again, so the reset can be sent once more.
        assertTrue(reset.findViewById(R.id.reset_password_button).isEnabled());
    }

    @Test
    public void anEmailChangeNeedsThePasswordAndTheCode() {
        signIn("irene");
        ChangeEmailActivity change = launch(ChangeEmailActivity.class, intent(ChangeEmailActivity.class));
        type(change, R.id.email, "irene.nueva@correo.ec");
        change.findViewById(R.id.send_button).performClick();
        // The send button opens a dialog asking for the password; the same dialog is used for both
        // tries.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("mala1234");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // A wrong password is refused with a toast and the dialog stays.
        waitToast("La contraseña es incorrecta");

        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // The right password starts the code screen.
        ConfirmEmailActivity code = launch(ConfirmEmailActivity.class, startedNext(ConfirmEmailActivity.class));
        type(code, R.id.security_code, api.code("mail:" + user("irene").get("id")));
        code.findViewById(R.id.reset_password_button).performClick();
        waitFor(code::isFinishing);
        assertEquals("irene.nueva@correo.ec", user("irene").get("email"));
        // The new e-mail is in the users table and in the session stored on the phone.
        assertEquals("irene.nueva@correo.ec", new SessionManager(code).getUserDetails().get(SessionManager.KEY_EMAIL));
    }

    @Test
    public void verifyingTheEmailSendsACodeAndAsksForIt() {
        signIn("julio");
        VerifyEmailActivity verify = launch(VerifyEmailActivity.class, intent(VerifyEmailActivity.class));
        verify.findViewById(R.id.send_button).performClick();
        ConfirmEmailActivity code = launch(ConfirmEmailActivity.class, startedNext(ConfirmEmailActivity.class));
        type(code, R.id.security_code, api.code("mail:" + user("julio").get("id")));
        code.findViewById(R.id.reset_password_button).performClick();
        waitFor(code::isFinishing);
        // Confirming the mailed code marks the e-mail verified as "1".
        assertEquals("1", user("julio").get("email_verified"));
    }

    @Test
    public void ticketsListTheUsersTicketsAndANewOneIsSent() {
        signIn("karen");
        ticket("77", "karen", "NO PUEDO PAGAR", "El pago no pasa");

        TicketsActivity tickets = launch(TicketsActivity.class, intent(TicketsActivity.class));
        waitFor(() -> texts(tickets).contains("NO PUEDO PAGAR"));

        shadowOf(tickets).clickMenuItem(R.id.action_add);
        // The add item of the tickets menu starts the create screen.
        CreateTicketActivity create = launch(CreateTicketActivity.class, startedNext(CreateTicketActivity.class));
        type(create, R.id.subject, "Retiro pendiente");
        type(create, R.id.message_txt, "Mi retiro no llega");
        create.findViewById(R.id.department_btn).performClick();
        waitFor(() -> create.getSupportFragmentManager().findFragmentByTag("select_department") != null);
        DialogFragment departments = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("select_department");
        ListView list = departments.getView().findViewById(R.id.list_departments);
        // At least two departments are needed because row 1 is clicked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.getAdapter().getView(1, null, list).performClick();
        create.findViewById(R.id.save_btn).performClick();

        waitFor(() -> api.received("support/tickets/store").size() == 1);
        Map<String, String> sent = api.received("support/tickets/store").get(0);
        // The subject is sent upper-cased, the message as typed; row 1 is department 2.
        assertEquals("RETIRO PENDIENTE", sent.get("subject"));
        assertEquals("Mi retiro no llega", sent.get("message"));
        assertEquals("2", sent.get("department_id"));
        waitFor(() -> texts(tickets).contains("RETIRO PENDIENTE"));
        // The seeded ticket and the new one both show the open label.
        assertEquals(2, texts(tickets).stream().filter(tickets.getString(R.string.abierto)::equals).count());
    }

    @Test
    public void typingInTheDepartmentSearchBeforeTheDepartmentsArriveKeepsTheDialog() {
        signIn("karen");
        CreateTicketActivity create = launch(CreateTicketActivity.class, intent(CreateTicketActivity.class));
        create.findViewById(R.id.department_btn).performClick();
        // The dialog is shown without idling the main looper, so the departments' answer is not in yet.
        create.getSupportFragmentManager().executePendingTransactions();
        DialogFragment departments = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("select_department");
        ((EditText) departments.getView().findViewById(R.id.search)).setText("r");
        ListView list = departments.getView().findViewById(R.id.list_departments);
        // The list must still fill after the early search text.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
    }

    @Test
    public void aTicketsChatShowsTheTicketAndTheSupportAgent() {
        signIn("karen");
        ticket("78", "karen", "SALDO INCORRECTO", "Mi saldo no cuadra");
        TicketsActivity tickets = launch(TicketsActivity.class, intent(TicketsActivity.class));
        waitFor(() -> texts(tickets).contains("SALDO INCORRECTO"));
        // Clicking the ticket row starts the chat screen.
        tickets.findViewById(R.id.item).performClick();

        ChatActivity chat = launch(ChatActivity.class, startedNext(ChatActivity.class));
        waitFor(() -> texts(chat).contains("SALDO INCORRECTO"));
        assertTrue(texts(chat).contains("Mi saldo no cuadra"));
        // The chat shows the ticket's subject, its message and the support agent.
        assertTrue(texts(chat).contains("Agente de soporte"));

    }

    @Test
    public void aBitcoinTransactionIsCapturedOnce() {
        signIn("lucas");
        CaptureBitcoinTransactionActivity capture = launch(CaptureBitcoinTransactionActivity.class,
                intent(CaptureBitcoinTransactionActivity.class));
        // A 64-character hex transaction id.
        String txid = "a1b2c3d4e5f6a1b2c3d4e5f6a1b2c3d4e5f6a1b2c3d4e5f6a1b2c3d4e5f6a1b2";
        type(capture, R.id.transaction_id, txid);
        capture.findViewById(R.id.send_button).performClick();
        waitToast(capture.getString(R.string.captured));
        assertEquals(txid, api.received("wallet/capture/bitcoin").get(0).get("txid"));

        // The same id is typed and sent again; the second send must be answered as already
        // captured.
        type(capture, R.id.transaction_id, txid);
        capture.findViewById(R.id.send_button).performClick();
        waitToast(capture.getString(R.string.already_captured));
    }

    @Test
    public void verifyingABankAccountAsksAnUnverifiedUserToVerifyFirst() {
        signIn("nora");
        ListView options = supportOptions();
        // Option 4 of the support list is the bank account check.
        tap(options.getChildAt(4));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        // nora has no verification record, so a dialog with the verification_required title is
        // shown.
        assertEquals(options.getContext().getString(R.string.verification_required), box.getTitleView().getText().toString());
        box.getActionButton(DialogAction.POSITIVE).performClick();
        // Its positive button starts the account verification screen.
        assertEquals(ec.unomas.app.profiles.UserVerificationActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("omar");
        // omar has a VERIFICADO record, so the same option starts the bank account screen.
        record("account/verification", "id", "78", "user_id", user("omar").get("id"), "estado", "VERIFICADO");
        tap(supportOptions().getChildAt(4));
        startedNext(VerifyBankAccountActivity.class);
    }

    @Test
    public void aBankAccountCheckAnsweredAfterLeavingSupportAsksNothing() {
        signIn("nora");
        ListView options = supportOptions();
        ec.unomas.app.MainActivity main = (ec.unomas.app.MainActivity) options.getContext();
        // The check is sent and the drawer moves to "about" while the test holds the api lock; the
        // answer can only come after support is left.
        synchronized (api) {
            tap(options.getChildAt(4));
            main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                    .getMenu().findItem(R.id.nav_about));
            settle();
        }
        waitFor(() -> api.received("account/verification").size() == 1);
        settle();
        // Once the check's request has been received, no dialog may be showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The options of the drawer's Soporte. */
    private static ListView supportOptions() {
        ec.unomas.app.MainActivity main = launch(ec.unomas.app.MainActivity.class, intent(ec.unomas.app.MainActivity.class));
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_support));
        // More than four rows are needed because the tests tap row 4.
        waitFor(() -> main.findViewById(R.id.list_data) != null && ((ListView) main.findViewById(R.id.list_data)).getChildCount() > 4);
        return main.findViewById(R.id.list_data);
    }

    /**
     * Gives Activity shadows with a short call inside this class.
     */
    private static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity a) {
        return org.robolectric.Shadows.shadowOf(a);
    }
}
