/*
 * Tests marking all notifications read from NotificationsActivity's menu. They check that the
 * listed row loses its bold face and that Main's bell changes from the fill color of the active
 * icon to that of the plain one. markAllRead counts the notifications requests seen before
 * confirming, so it can wait for the list to be fetched again.
 */
package ec.unomas.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** "Marcar todas como leídas" shows the listed notifications in the normal face and puts the bell out. */
public class ReadNotificationsTest extends ScreenHarness {

    /** Signs the user in with two unread notifications. */
    private static void signInWithUnread(String user) {
        signIn(user);
        for (String text : new String[] {"Tu pedido salió", "Tu pedido llegó"}) {
            // Both rows share a title and a time and differ only in description, which is what
            // bold() looks a row up by.
            record("notifications", "user_id", idOfUser(user), "title", "Aviso", "description", text,
                    "created_at", "2024-01-01 10:00:00");
        }
    }

    /** Marks all read from the screen's menu, once the list is read again. */
    private static void markAllRead(NotificationsActivity screen) {
        waitFor(() -> texts(screen).contains("Tu pedido llegó"));
        // Counts the notifications requests seen so far; a higher count after confirming means the
        // screen reloaded its list, so rows found afterwards show the new state.
        int reads = api.received("notifications").size();
        shadowOf(screen).clickMenuItem(R.id.action_mark_as_read);
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("notifications").size() > reads);
        settle();
    }

    private static boolean bold(NotificationsActivity screen) {
        TextView shown = rowOf(screen.getWindow().getDecorView(), "Tu pedido llegó").findViewById(R.id.description);
        // Only the typeface style is read here; fake-bold paint is not taken into account.
        return (shown.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static int color(Drawable shape) {
        // Icons are told apart by the default fill color of their GradientDrawable, the only thing
        // compared between the active and plain bells.
        return ((GradientDrawable) shape).getColor().getDefaultColor();
    }

    @Test
    public void theListedRowsTurnToTheNormalFace() {
        signInWithUnread("sara");
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(screen).contains("Tu pedido llegó"));
        assertTrue(bold(screen));

        markAllRead(screen);
        assertFalse(bold(screen));
    }

    @Test
    public void theBellTakesItsNormalIconBack() {
        signInWithUnread("tomas");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        MenuItem bell = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_notifications);
        // The bell takes the active icon's color only once the unread state has loaded, so the
        // test waits for it.
        waitFor(() -> color(bell.getIcon()) == color(main.getDrawable(R.drawable.baseline_notifications_active_white_48)));
        tap(main.findViewById(R.id.action_notifications));

        // Tapping the bell starts NotificationsActivity; nextStarted() supplies that intent, so
        // the marking runs on the screen that Main opened.
        markAllRead(launch(NotificationsActivity.class, nextStarted()));
        // Main is not relaunched, so the plain bell color has to come from Main updating the icon
        // it already shows.
        assertEquals(color(main.getDrawable(R.drawable.baseline_notifications_white_48)), color(bell.getIcon()));
    }
}
