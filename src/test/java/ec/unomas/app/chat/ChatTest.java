package ec.unomas.app.chat;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A chat opened from a user's profile (its extras): the message goes out and the inbox lists the conversation. */
public class ChatTest extends ScreenHarness {

    @Before
    public void playSoundsAsADeviceWould() {
        // Robolectric's media player plays nothing it is not told about; a device plays the app's tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void aMessageIsSentAndTheInboxListsTheChat() {
        Map<String, Object> lucia = api.addUser("lucia", "secreto1", "0991112233", "otro");
        signIn("mateo");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", String.valueOf(lucia.get("id"))));
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        int before = api.received("chat/message/send").size();
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Lucía");
        chat.findViewById(R.id.sendBtn).performClick();

        waitFor(() -> api.received("chat/message/send").size() > before);
        assertEquals("Hola Lucía", api.received("chat/message/send").get(before).get("msg"));

        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        waitFor(() -> texts(inbox).contains("Hola Lucía") && texts(inbox).contains("lucia Prueba"));
    }
}
