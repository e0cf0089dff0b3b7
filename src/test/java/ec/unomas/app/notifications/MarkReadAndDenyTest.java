/*
 * Robolectric tests that drive NotificationsActivity and MainActivity against the harness's api,
 * then read each token's unread count back through notifications/count. One test gives two users
 * notifications, marks one user's notifications read through the menu dialog, and checks that only
 * that user's count drops. The other signs a second device in, answers the access push naming that
 * device, and checks that only the second device's token stops working.
 */
package ec.unomas.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.utils.SessionManager;

/** All of the user's notifications are marked read; an access asked from another phone is denied. */
public class MarkReadAndDenyTest extends ScreenHarness {

    /**
     * Reads the auth token of whichever user signed in last, so a later signIn changes what it
     * returns; the first test keeps tomas's token in his for that reason.
     */
    private static String token() {
        return new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get(SessionManager.KEY_AUTH_TOKEN);
    }

    /** What the stand-in answers to the token: the unread count, or "error" when its session ended. */
    private static String unread(String token) throws Exception {
        // Any status other than "OK" turns into the string "error", so a refused token can be
        // checked with assertEquals instead of by catching an exception.
        JSONObject answer = new JSONObject(post("notifications/count", "token", token));
        return answer.getString("status").equals("OK") ? answer.getString("count") : "error";
    }

    /**
     * A row counts as bold when its description is drawn either with fake-bold paint or with a
     * typeface whose style has the BOLD bit; a null typeface without fake bold counts as not bold.
     */
    private static boolean bold(NotificationsActivity screen, String description) {
        TextView shown = rowOf(screen.getWindow().getDecorView(), description).findViewById(R.id.description);
        return shown.getPaint().isFakeBoldText() || shown.getTypeface() != null && (shown.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void markingAllReadLeavesNoneOfTheUsersUnreadAndTheOthersUntouched() throws Exception {
        // Tomas signs in first and his token is saved, so the last assertion can show that his one
        // notification stays unread after sara marks all of hers.
        signIn("tomas");
        String his = token();
        signIn("sara");
        // Two rows belong to sara and one to tomas, so sara starts with 2 unread and tomas with 1.
        String[][] sent = {{"sara", "Tu pedido salió"}, {"sara", "Tu pedido llegó"}, {"tomas", "Tienes un mensaje"}};
        for (String[] s : sent) {
            // The id is built from the description, for example "n-Tu pedido salió", so each of
            // the three rows gets its own id.
            record("notifications", "id", "n-" + s[1], "user_id", idOfUser(s[0]), "title", "Aviso", "description", s[1],
                    "created_at", "2024-01-01 10:00:00");
        }
        assertEquals("2", unread(token()));
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(screen).contains("Tu pedido llegó"));
        assertTrue(bold(screen, "Tu pedido llegó"));

        // The menu item only opens a confirmation dialog; the positive button sends
        // notifications/readed/all, and the wait then expects exactly one such request.
        shadowOf(screen).clickMenuItem(R.id.action_mark_as_read);
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("notifications/readed/all").size() == 1);
        settle();
        assertEquals("0", unread(token()));
        // A fresh launch loads the list from the api again, so a non-bold row shows the stored
        // read state rather than the first screen's rows.
        NotificationsActivity again = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(again).contains("Tu pedido salió"));
        assertFalse(bold(again, "Tu pedido salió"));
        assertEquals("1", unread(his));
    }

    @Test
    public void aDeniedPhoneIsSignedOutAndThisOneStaysIn() throws Exception {
        signIn("rosa");
        // A second login under a different device_id yields another phone's token; that device's
        // row id in devices becomes the session_id of the access push.
        String phone = new JSONObject(post("login", "username", "rosa", "password", "secreto1", "device_id", "telefono-ajeno")).getString("auth_token");
        String session = String.valueOf(api.table("devices").stream().filter(d -> "telefono-ajeno".equals(d.get("device_id"))).findFirst().get().get("id"));
        NotificationsTest.pushWhileOpen(Map.of("module", "access", "title", "Nuevo acceso",
                "description", "Alguien entra a tu cuenta desde otro teléfono", "session_id", session));
        settle();
        // MainActivity shows the message a second after it arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Nuevo acceso".equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText())));
        // Before the denial, the other phone's token still answers, with 0 unread.
        assertEquals("0", unread(phone));

        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Acceso denegado".equals(ShadowToast.getTextOfLatestToast()));
        // Once the positive button is tapped and the "Acceso denegado" toast shows, the other
        // phone's token gets an error while this phone's token still reads 0.
        assertEquals("error", unread(phone));
        assertEquals("0", unread(token()));
    }
}
