package ec.unomas.app.topics;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A topic's chat: a member's message goes out and shows in the topic. */
public class TopicsTest extends ScreenHarness {

    @Before
    public void playSoundsAsADeviceWould() {
        // Robolectric's media player plays nothing it is not told about; a device plays the app's tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void aMemberPostsInTheTopic() {
        signIn("rosa");
        Map<String, Object> topic = new LinkedHashMap<>();
        topic.put("id", "t-rosa");
        topic.put("name", "Ciclismo");
        topic.put("user_id", "1");
        topic.put("portada", "");
        api.table("topics").add(topic);
        TopicChatActivity screen = launch(TopicChatActivity.class, intent(TopicChatActivity.class)
                .putExtra("topic_id", "t-rosa").putExtra("topic_user_id", "1").putExtra("topic_name", "Ciclismo")
                .putExtra("topic_image", "").putExtra("topic_members", 3).putExtra("topic_joined", true));
        settle();
        int before = api.received("topics/message/send").size();
        ((EditText) screen.findViewById(R.id.message)).setText("Salida el domingo");
        screen.findViewById(R.id.send_btn).performClick();

        waitFor(() -> api.received("topics/message/send").size() > before);
        assertEquals("t-rosa", api.received("topics/message/send").get(before).get("topic_id"));
        waitFor(() -> texts(screen).contains("Salida el domingo"));
    }
}
