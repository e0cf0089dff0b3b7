/*
 * Checks two topic screens against the harness's fake API. The user's topic list must open the
 * topic's chat with that topic's id, and the info screen's rename dialog must send the new name
 * together with the topic id. Each test signs a user in and seeds or launches what it needs. It
 * then waits for the screen text or the recorded request instead of asserting at once.
 */
package ec.unomas.app.topics;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The user's own topics and a topic's info screen. */
public class MyTopicsTest extends ScreenHarness {

    /**
     * Finds a username's row in the fake API's users table and returns its id as a string, the
     * form the screens take as the topic_user_id extra. It fails with the username when no row
     * matches.
     */
    private static String userId(String username) {
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        throw new AssertionError(username);
    }

    @Test
    public void myTopicsListsTheUsersTopicAndEntersIt() {
        signIn("tere");
        Map<String, Object> topic = new LinkedHashMap<>();
        topic.put("id", "t-tere");
        // The topic is tied to the signed-in user through user_id, which is what puts it in that
        // user's list.
        topic.put("user_id", userId("tere"));
        topic.put("name", "Huerto urbano");
        topic.put("portada", "");
        api.table("topics").add(topic);

        MyTopicsActivity screen = launch(MyTopicsActivity.class, intent(MyTopicsActivity.class));
        waitFor(() -> texts(screen).contains("Huerto urbano"));
        screen.findViewById(R.id.join_btn).performClick();

        // The chat is not launched here; only the intent the join button started is checked, for
        // its target class and its topic_id extra.
        Intent opened = nextStarted();
        assertEquals(TopicChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("t-tere", opened.getStringExtra("topic_id"));
    }

    @Test
    public void theOwnerRenamesTheTopic() {
        signIn("ulises");
        TopicInfoActivity info = launch(TopicInfoActivity.class, intent(TopicInfoActivity.class)
                .putExtra("topic_id", "t-uli").putExtra("topic_user_id", userId("ulises"))
                .putExtra("topic_name", "Pesca").putExtra("topic_image", "").putExtra("topic_members", 1)
                .putExtra("topic_joined", true));
        settle();
        org.robolectric.Shadows.shadowOf(info).clickMenuItem(R.id.action_edit);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Pesca deportiva");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The rename request goes out asynchronously, so the test waits for the first request
        // recorded under topics/update/name before reading its fields.
        waitFor(() -> !api.received("topics/update/name").isEmpty());
        Map<String, String> sent = api.received("topics/update/name").get(0);
        assertEquals("Pesca deportiva", sent.get("name"));
        assertEquals("t-uli", sent.get("topic_id"));
    }
}
