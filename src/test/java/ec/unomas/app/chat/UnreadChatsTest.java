/*
 * Checks the unread state of the chat icon in MainActivity's toolbar by comparing the icon's fill
 * color with the colors of two drawables. ana writes to beto and keeps the plain icon. beto then
 * gets the unread one. It goes plain again after he opens the chat and the socket's readed
 * listeners are invoked by hand. main() opens MainActivity after recording how many chat/count
 * requests exist, so the icon is read only after a fresh count.
 */
package ec.unomas.app.chat;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.socket.emitter.Emitter;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;

/** The chat icon lights for the user who has an unread message, not for its writer, and goes out once he reads it. */
public class UnreadChatsTest extends ScreenHarness {

    /** MainActivity as the signed-in user opens it, once its chat count has been answered. */
    private static MainActivity main() {
        // Counting before launch keeps an earlier user's chat/count from satisfying the wait.
        int asked = api.received("chat/count").size();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        waitFor(() -> api.received("chat/count").size() > asked);
        settle();
        return main;
    }

    private static int chatIcon(MainActivity main) {
        // The chat menu item is found in the toolbar whose id is appcompat's action_bar.
        Drawable icon = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_chat).getIcon();
        // The icon is expected to be a GradientDrawable, and its default fill color is what the
        // tests compare.
        return ((GradientDrawable) icon).getColor().getDefaultColor();
    }

    private static int color(MainActivity main, int drawable) {
        // The reference color is read from the drawable resource itself, so the test needs no
        // color literal.
        return ((GradientDrawable) main.getDrawable(drawable)).getColor().getDefaultColor();
    }

    @Test
    public void theIconLightsForTheReaderUntilHeReadsTheChat() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        signIn("beto");
        signIn("ana");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Beto");
        tap(chat.findViewById(R.id.sendBtn));
        waitFor(() -> api.received("chat/message/send").size() == 1);
        MainActivity hers = main();
        // The writer keeps the plain bubble color after sending.
        assertEquals(color(hers, R.drawable.baseline_chat_bubble_black_24), chatIcon(hers));

        signIn("beto");
        MainActivity his = main();
        // The recipient's icon takes the unread drawable's color.
        assertEquals(color(his, R.drawable.baseline_mark_chat_unread_white_48), chatIcon(his));
        tap(his.findViewById(R.id.action_chat));
        // started is given the class of the screen the tap launched and yields the intent to
        // launch it with.
        InboxActivity inbox = launch(InboxActivity.class, started(InboxActivity.class));
        waitFor(() -> texts(inbox).contains("Hola Beto"));
        tap(inbox.findViewById(R.id.item));
        ChatActivity read = launch(ChatActivity.class, started(ChatActivity.class));
        waitFor(() -> texts(read).contains("Hola Beto"));
        // The chat server answers the screen's "readed" with the room's own "readed".
        UNOMAS app = (UNOMAS) RuntimeEnvironment.getApplication();
        // The payload names the open chat's room and ana's id, in the shape the readed listeners
        // receive.
        JSONObject readed = new JSONObject().put("room_id", app.currentChat.getRoomId()).put("user_id", idOfUser("ana"));
        // Every listener registered for readed is called, as several screens may have registered
        // one.
        java.util.List<Emitter.Listener> screens = app.getSocket().listeners("readed");
        for (Emitter.Listener listener : screens) listener.call(readed);
        // Each listener posts one chat/message/read, so the count must equal the number of
        // listeners.
        waitFor(() -> api.received("chat/message/read").size() == screens.size());

        MainActivity again = main();
        // A fresh MainActivity after the read shows the plain color again.
        assertEquals(color(again, R.drawable.baseline_chat_bubble_black_24), chatIcon(again));
    }
}
