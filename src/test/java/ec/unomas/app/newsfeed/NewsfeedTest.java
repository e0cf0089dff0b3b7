package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A post shows in the home feed, and opens with its comments. */
public class NewsfeedTest extends ScreenHarness {

    /** The form of the next request on the path after the given count, once it arrives. */
    private static Map<String, String> sent(String path, int before) {
        waitFor(() -> api.received(path).size() > before);
        return api.received(path).get(before);
    }

    @Test
    public void aPostShowsInTheHomeFeedAndTakesAComment() {
        signIn("ximena");
        Map<String, Object> post = new LinkedHashMap<>();
        for (Map<String, Object> u : api.table("users")) {
            if ("ximena".equals(u.get("username"))) post.put("user_id", u.get("id"));
        }
        Object id = "5501";
        post.put("id", id);
        post.put("newsfeed_id", id);
        post.put("type", "text");
        post.put("text", "Publicación comentada");
        post.put("color", "#1565C0");
        post.put("posted_at", "2024-05-02 10:00:00");
        post.put("photos", List.of());
        post.put("location", List.of(0.0, 0.0));
        api.table("newsfeed").add(post);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> texts(main).contains("Publicación comentada"));

        NewsfeedActivity screen = launch(NewsfeedActivity.class,
                intent(NewsfeedActivity.class).putExtra("newsfeed_id", String.valueOf(id)));
        waitFor(() -> texts(screen).contains("Publicación comentada"));
        int comments = api.received("newsfeed/comment").size();
        screen.findViewById(R.id.comments_count).performClick();
        settle();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.write)).setText("Buen post");
        popup.getContentView().findViewById(R.id.send_btn).performClick();
        assertEquals("Buen post", sent("newsfeed/comment", comments).get("text"));
    }
}
