/*
 * Checks that deleting a chat from the inbox affects only the caller. ana sends one message to
 * beto, removes the chat from her inbox with a long press and confirmation, and sees the row
 * vanish. beto, signed in afterwards, still lists the chat and, on opening it, the message.
 */
package ec.unomas.app.chat;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A chat deleted from the inbox goes from the caller's inbox only; the other user keeps it and its messages. */
public class DeleteChatTest extends ScreenHarness {

    /** The chat with that user, as his profile opens it. */
    private static ChatActivity chatWith(String username) {
        // The extras are those a profile passes: type user, blank biz_id and ref_id, and the other
        // user's id looked up by username.
        return launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser(username)));
    }

    @Test
    public void aChatDeletedFromTheInboxStaysWithTheOtherUser() {
        // Set here, not in a @Before method, so the app's tones have media info for this one test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        signIn("beto");
        signIn("ana");
        ChatActivity chat = chatWith("beto");
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Beto");
        chat.findViewById(R.id.sendBtn).performClick();
        // The sent message creates the conversation that the inbox below lists.
        waitFor(() -> api.received("chat/message/send").size() == 1);
        settle();

        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        waitFor(() -> texts(inbox).contains("beto Prueba"));
        longPress(inbox.findViewById(R.id.item));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // The inbox loads once on opening and once more after the confirmed deletion. The second
        // chat/inbox request marks the reload.
        waitFor(() -> api.received("chat/inbox").size() == 2);
        settle();
        // After the reload ana's list no longer has beto's row.
        assertFalse(texts(inbox).contains("beto Prueba"));

        signIn("beto");
        InboxActivity his = launch(InboxActivity.class, intent(InboxActivity.class));
        // beto's inbox must still have both ana's name and the last message.
        waitFor(() -> texts(his).containsAll(List.of("ana Prueba", "Hola Beto")));
        ChatActivity kept = chatWith("ana");
        waitFor(() -> texts(kept).contains("Hola Beto"));
    }
}
