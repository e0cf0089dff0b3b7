/*
 * Tests what a topic's owner does from the topic info screen, reaching it as a user would: from
 * the topic list into the chat, then through the chat header. A shared setup seeds one topic owned
 * by one user, with both users as members. One test bans the other member and checks that the
 * topic leaves that member's list. The other uploads a new cover and checks that the member's
 * entry into the topic carries a cover name the fake storage serves.
 */
package ec.unomas.app.topics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** What a topic's owner does from its info screen: bans a member, changes the cover. */
public class TopicOwnerTest extends ScreenHarness {

    /** A topic of ulises that rosa has joined. */
    private static void fishingTopicWithRosa() {
        // Both users get signed in so each has an id before the rows below refer to them; the
        // owner comes last, so the test goes on acting as the owner.
        for (String name : new String[]{"rosa", "ulises"}) signIn(name);
        // Map.of gives an immutable map, so it is copied into a LinkedHashMap that can be changed
        // later and keeps the fields in insertion order.
        api.table("topics").add(new LinkedHashMap<>(Map.of("id", "t-uli", "name", "Pesca", "user_id", idOfUser("ulises"), "portada", "")));
        for (String member : new String[]{"ulises", "rosa"}) {
            // One membership row per user, the owner included, all in the same topic.
            api.table("topics/members").add(new LinkedHashMap<>(Map.of("id", "m-" + member, "topic_id", "t-uli",
                    "user_id", idOfUser(member), "created_at", "2024-01-01 10:00:00")));
        }
    }

    /** The chat the signed-in user enters from his topics, by a touch on the topic's button. */
    private static Intent enterFromMyTopics() {
        MyTopicsActivity mine = launch(MyTopicsActivity.class, intent(MyTopicsActivity.class));
        waitFor(() -> texts(mine).contains("Pesca"));
        // Empties the intents started earlier, so the call after the tap returns the intent that
        // the join button started.
        while (nextStarted() != null) {
            // What was opened before.
        }
        tap(mine.findViewById(R.id.join_btn));
        return nextStarted();
    }

    /** The topic's info screen, as its chat's header opens it. */
    private static TopicInfoActivity info() {
        TopicChatActivity chat = launch(TopicChatActivity.class, enterFromMyTopics());
        settle();
        tap(chat.findViewById(R.id.topic_header));
        // The info screen is built from the intent the header tap started, so it gets the extras
        // the chat hands on.
        return launch(TopicInfoActivity.class, nextStarted());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theOwnerBansAMemberWhoLeavesTheTopic() {
        fishingTopicWithRosa();
        TopicInfoActivity info = info();
        // Rows are found by their shown name text; the wait covers the member list's load.
        waitFor(() -> rowOf(info.getWindow().getDecorView(), "rosa Prueba") != null);
        tap(rowOf(info.getWindow().getDecorView(), "rosa Prueba").findViewById(R.id.ban_btn));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Expulsado".equals(ShadowToast.getTextOfLatestToast()));
        // Two waits: the toast shows the ban was accepted, and the vanished row shows the list was
        // reloaded. The owner's row must stay.
        waitFor(() -> rowOf(info.getWindow().getDecorView(), "rosa Prueba") == null);
        assertTrue(texts(info).contains("ulises Prueba"));

        // Switches to the banned member and waits for the topics/my request, so the topic's
        // absence is judged on a loaded answer and not on a list still empty.
        signIn("rosa");
        MyTopicsActivity mine = launch(MyTopicsActivity.class, intent(MyTopicsActivity.class));
        waitFor(() -> !api.received("topics/my").isEmpty());
        settle();
        assertFalse(texts(mine).contains("Pesca"));
    }

    @Test
    public void theOwnersNewCoverIsWhatTheMembersTopicOpensWith() throws Exception {
        fishingTopicWithRosa();
        TopicInfoActivity info = info();
        shadowOf(info).clickMenuItem(R.id.action_picture);
        File cover = File.createTempFile("portada", ".jpg");
        Files.write(cover.toPath(), new byte[]{7, 8, 9});
        // The picker's result is handed straight to the fragment tagged picker_builder, as a
        // successful result carrying the URI of a three-byte temporary file.
        info.getSupportFragmentManager().findFragmentByTag("picker_builder")
                .onActivityResult(4731, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        waitFor(() -> "Actualizado".equals(ShadowToast.getTextOfLatestToast()));

        signIn("rosa");
        String shown = enterFromMyTopics().getStringExtra("topic_image");
        // The cover name the member receives must be set and must differ from the local file's
        // name. The storage path built from it must then return a non-empty body.
        assertFalse(shown.isEmpty() || shown.equals(cover.getName()));
        try (InputStream served = new URL("http://localhost:8089/s3/photos/" + shown).openStream()) {
            assertTrue(served.readAllBytes().length > 0);
        }
    }
}
