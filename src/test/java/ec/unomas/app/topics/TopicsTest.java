/*
 * Tests topic chats end to end against the fake API: posting, pulling to refresh, and renaming,
 * where a blank name is refused. Another test creates a public topic that a second user searches
 * for and joins, then finds in his own list and among the members. Screens are reached either by
 * launching them with the extras the app passes or through the main screen's drawer. Media
 * playback gets a fixed length before each test so that screens playing tones can run under
 * Robolectric.
 */
package ec.unomas.app.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.utils.SessionManager;

/** A topic's chat: a member's message goes out and shows in the topic. */
public class TopicsTest extends ScreenHarness {

    /**
     * Every data source the app sets is given a 500 ms duration and a zero prepare delay.
     */
    @Before
    public void playSoundsAsADeviceWould() {
        // Robolectric's media player plays nothing it is not told about; a device plays the app's tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void aMemberPostsInTheTopic() {
        signIn("rosa");
        // The seeded row has the same id and owner that the intent below passes.
        Map<String, Object> topic = record("topics", "id", "t-rosa", "name", "Ciclismo", "user_id", "1", "portada", "");
        TopicChatActivity screen = launch(TopicChatActivity.class, intent(TopicChatActivity.class)
                .putExtra("topic_id", "t-rosa").putExtra("topic_user_id", "1").putExtra("topic_name", "Ciclismo")
                .putExtra("topic_image", "").putExtra("topic_members", 3).putExtra("topic_joined", true));
        settle();
        // Counts earlier sends so that index before is exactly the first request caused by this
        // click.
        int before = api.received("topics/message/send").size();
        ((EditText) screen.findViewById(R.id.message)).setText("Salida el domingo");
        screen.findViewById(R.id.send_btn).performClick();

        waitFor(() -> api.received("topics/message/send").size() > before);
        assertEquals("t-rosa", api.received("topics/message/send").get(before).get("topic_id"));
        waitFor(() -> texts(screen).contains("Salida el domingo"));
    }

    @Test
    public void aPullShowsWhatCameSinceInATopicOfFewMessages() throws Exception {
        signIn("rosa");
        TopicChatActivity screen = launch(TopicChatActivity.class, intent(TopicChatActivity.class)
                .putExtra("topic_id", "t-ruta").putExtra("topic_user_id", "1").putExtra("topic_name", "Ruta")
                .putExtra("topic_image", "").putExtra("topic_members", 2).putExtra("topic_joined", true));
        settle();
        // The same member writes from another phone; the open chat's first page was short.
        post("topics/message/send", "token", new SessionManager(screen).getUserDetails().get("auth_token"),
                "topic_id", "t-ruta", "tipo", "text", "msg", "Nos vemos a las 7");
        // The pull acts on the view of the messages fragment held by the application object.
        pull(((UNOMAS) screen.getApplication()).topicMessagesFragment.getView());
        waitFor(() -> texts(screen).contains("Nos vemos a las 7"));
    }

    /** The drawer's "Salas de chat" of the signed-in user. */
    private static MainActivity chatRooms() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Calls the activity's drawer handler directly with the chat rooms item, and settle lets
        // that section load before it is used.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_chat_rooms));
        settle();
        return main;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aPublicTopicIsFoundAndJoinedByAnotherUserAndListedAsHis() throws Exception {
        signIn("ana");
        MainActivity rooms = chatRooms();
        shadowOf(rooms).clickMenuItem(R.id.action_add_topic);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Ciclistas");
        ((RadioButton) dialog.findViewById(R.id.publico)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A first confirm with no cover is refused with this toast and the dialog stays open, so
        // the gallery is chosen next and the same dialog is confirmed again.
        assertEquals("Seleccione la portada", ShadowToast.getTextOfLatestToast());
        dialog.getCustomView().findViewById(R.id.gallery).performClick();
        File cover = File.createTempFile("portada", ".jpg");
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        // The picker result is handed straight to the fragment tagged picker_builder, with a
        // three-byte temporary file.
        rooms.getSupportFragmentManager().findFragmentByTag("picker_builder")
                .onActivityResult(4731, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Exactly one topics/store request proves that the refused first confirm sent nothing.
        waitFor(() -> api.received("topics/store").size() == 1);

        signIn("beto");
        MainActivity found = chatRooms();
        shadowOf(found).clickMenuItem(R.id.action_search_topic);
        ((SearchView) ((Toolbar) found.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search_topic).getActionView()).setQuery("cicl", true);
        waitFor(() -> api.received("topics").stream().anyMatch(read -> "cicl".equals(read.get("search"))));
        waitFor(() -> texts(found).contains("Ciclistas"));
        while (nextStarted() != null) {
            // The search view hands its query on as a search too; the topic's chat comes next.
        }
        found.findViewById(R.id.join_btn).performClick();
        // A one-slot array lets the lambda keep the intent it polled, since a lambda may capture
        // only effectively final locals. Otherwise the intent taken by nextStarted would be lost.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = nextStarted()) != null);
        Intent chat = opened[0];
        assertEquals(TopicChatActivity.class.getName(), chat.getComponent().getClassName());

        MyTopicsActivity mine = launch(MyTopicsActivity.class, intent(MyTopicsActivity.class));
        waitFor(() -> texts(mine).contains("Ciclistas"));
        // Reopens the chat from the join intent and taps its header to reach the info screen.
        launch(TopicChatActivity.class, chat).findViewById(R.id.topic_header).performClick();
        TopicInfoActivity info = launch(TopicInfoActivity.class, nextStarted());
        // Both the creator and the user who joined must be listed as members.
        waitFor(() -> texts(info).containsAll(List.of("ana Prueba", "beto Prueba")));
    }

    /** The info screen's menu renames the topic to the name typed. */
    private static void rename(TopicInfoActivity info, String name) {
        // Opens the edit item of the info screen's menu, types into the dialog's input and
        // confirms it.
        shadowOf(info).clickMenuItem(R.id.action_edit);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theOwnersNewNameShowsInMyTopicsAndABlankNameIsRefused() {
        signIn("ulises");
        record("topics", "id", "t-uli", "name", "Pesca", "user_id", idOfUser("ulises"), "portada", "");
        MyTopicsActivity mine = launch(MyTopicsActivity.class, intent(MyTopicsActivity.class));
        waitFor(() -> texts(mine).contains("Pesca"));
        mine.findViewById(R.id.join_btn).performClick();
        launch(TopicChatActivity.class, nextStarted()).findViewById(R.id.topic_header).performClick();
        TopicInfoActivity info = launch(TopicInfoActivity.class, nextStarted());

        // A single space counts as blank and is refused with this toast before the real name is
        // sent.
        rename(info, " ");
        waitFor(() -> "Ingrese el nombre de la sala".equals(ShadowToast.getTextOfLatestToast()));
        rename(info, "Pesca deportiva");
        waitFor(() -> "Actualizado".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh launch of the list reloads it, so it must show the new name and not the old one.
        MyTopicsActivity again = launch(MyTopicsActivity.class, intent(MyTopicsActivity.class));
        waitFor(() -> texts(again).contains("Pesca deportiva"));
        assertFalse(texts(again).contains("Pesca"));
    }
}
