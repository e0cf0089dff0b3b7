/*
 * Checks how blocking and reporting lock a chat between two users, seen from both sides. open()
 * launches the chat screen with the other user's id and waits for its locking call, since whether
 * the writing bar shows depends on that answer; canWrite() reads the bar's visibility. confirm()
 * picks a menu action and accepts its box, and waits for the toast and for the screen to close.
 * Each test signs both users in once so that both exist, then switches between them.
 */
package ec.unomas.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A chat between two users is written in while neither blocks the other; a block or a report locks it. */
public class ChatBlockTest extends ScreenHarness {

    @Before
    public void playSoundsAsADeviceWould() {
        // Gives every media source a 500 ms length and no preparation delay, so the chat's sounds
        // can play under Robolectric's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The signed-in user's chat with the user, once it knows whether it is locked. */
    private static ChatActivity open(String username) {
        // Counts the locking calls before launching, so the wait needs a new call made by this
        // screen.
        int before = api.received("chat/locking").size();
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser(username)));
        waitFor(() -> api.received("chat/locking").size() > before);
        settle();
        return chat;
    }

    private static boolean canWrite(ChatActivity chat) {
        // isShown is false if the bar or any parent is hidden.
        return chat.findViewById(R.id.writeWrapper).isShown();
    }

    /** Picks the menu's action and confirms its box; the screen closes with the toast. */
    private static void confirm(ChatActivity chat, int action, String toast) {
        shadowOf(chat).clickMenuItem(action);
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && chat.isFinishing());
    }

    @Test
    public void aMessageWrittenInAnOpenChatIsReadByTheOther() {
        signIn("beto");
        signIn("ana");
        ChatActivity chat = open("beto");
        assertTrue(canWrite(chat));
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Beto");
        tap(chat.findViewById(R.id.sendBtn));
        waitFor(() -> api.received("chat/message/send").size() == 1);

        signIn("beto");
        ChatActivity his = open("ana");
        waitFor(() -> texts(his).contains("Hola Beto"));
        assertTrue(canWrite(his));
    }

    @Test
    public void aBlockHidesTheWritingBarForBothUntilItIsLifted() {
        signIn("beto");
        signIn("ana");
        confirm(open("beto"), R.id.action_bloquear, "Bloqueado");
        // After the block, the chat opened again by the same user has no writing bar, and the
        // other user's chat has none either.
        assertFalse(canWrite(open("beto")));
        signIn("beto");
        assertFalse(canWrite(open("ana")));

        signIn("ana");
        confirm(open("beto"), R.id.action_desbloquear, "Desbloqueado");
        // Lifting the block brings back the writing bar for both users.
        assertTrue(canWrite(open("beto")));
        signIn("beto");
        assertTrue(canWrite(open("ana")));
    }

    @Test
    public void aReportIsKeptApartAndWithBlockAndDeleteTheChatIsGone() {
        signIn("beto");
        signIn("ana");
        ChatActivity chat = open("beto");
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Beto");
        tap(chat.findViewById(R.id.sendBtn));
        waitFor(() -> api.received("chat/message/send").size() == 1);

        shadowOf(chat).clickMenuItem(R.id.action_reportar);
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        tap(report.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Reporte enviado".equals(ShadowToast.getTextOfLatestToast()));
        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        // After the report, the inbox still lists the chat with its message, and only that one.
        waitFor(() -> texts(inbox).contains("Hola Beto"));
        assertEquals(1, rowsOf(inbox));

        // The same report box is used again, now with block and delete ticked, and accepted a
        // second time.
        tap(report.findViewById(R.id.bloquear_y_eliminar));
        tap(report.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Bloqueado".equals(ShadowToast.getTextOfLatestToast()) && chat.isFinishing());
        // Counts the inbox calls first, so the new inbox screen's own call is awaited before the
        // rows are counted.
        int before = api.received("chat/inbox").size();
        InboxActivity after = launch(InboxActivity.class, intent(InboxActivity.class));
        waitFor(() -> api.received("chat/inbox").size() > before);
        settle();
        assertEquals(0, rowsOf(after));
        signIn("beto");
        // The other user's chat is locked too after the block and delete.
        assertFalse(canWrite(open("ana")));
    }

    /** The chats the inbox lists. */
    private static int rowsOf(InboxActivity inbox) {
        // Counts the shown texts ending in " Prueba", the suffix of the users' shown names, so
        // each listed chat counts once by its name.
        return (int) texts(inbox).stream().filter(t -> t.endsWith(" Prueba")).count();
    }
}
