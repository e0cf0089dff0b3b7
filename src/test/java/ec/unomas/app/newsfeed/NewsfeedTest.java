package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.tree.AbstractTreeViewAdapter;

/** Posting on PostNewsfeedActivity, the home feed and one post with its comments. */
public class NewsfeedTest extends ScreenHarness {

    private static PostNewsfeedActivity postScreen(int page) {
        PostNewsfeedActivity post = launch(PostNewsfeedActivity.class, intent(PostNewsfeedActivity.class));
        ((ViewPager) post.findViewById(R.id.pager)).setCurrentItem(page);
        settle();
        return post;
    }

    /** The form of the next request on the path after the given count, once it arrives. */
    private static Map<String, String> sent(String path, int before) {
        waitFor(() -> api.received(path).size() > before);
        return api.received(path).get(before);
    }

    private static void sendText(String text) {
        PostNewsfeedActivity post = postScreen(0);
        ((EditText) post.findViewById(R.id.message_txt)).setText(text);
        shadowOf(post).clickMenuItem(R.id.action_send);
    }

    @Test
    public void aTextPostReachesTheHomeFeed() {
        signIn("tomas");
        int before = api.received("newsfeed/store").size();
        sendText("Hola desde la prueba");

        Map<String, String> sent = sent("newsfeed/store", before);
        assertEquals("text", sent.get("type"));
        assertEquals("Hola desde la prueba", sent.get("text"));

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> texts(main).contains("Hola desde la prueba"));
    }

    @Test
    public void anEmptyTextIsNotSent() {
        signIn("ursula");
        int before = api.received("newsfeed/store").size();
        sendText("   ");
        settle();
        assertEquals(before, api.received("newsfeed/store").size());
    }

    @Test
    public void anImagePostUploadsTheImageThenPostsItsName() throws Exception {
        signIn("valeria");
        int uploads = api.received("uploads/image").size();
        int before = api.received("newsfeed/store").size();
        PostNewsfeedActivity post = postScreen(1);
        File image = File.createTempFile("foto", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        UNOMAS unomas = (UNOMAS) post.getApplication();
        unomas.imageFragment.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(post).clickMenuItem(R.id.action_send);

        Map<String, String> sent = sent("newsfeed/store", before);
        assertEquals(image.getName(), api.received("uploads/image").get(uploads).get("filename"));
        assertEquals("images", sent.get("type"));
        assertTrue(sent.get("images").endsWith(".jpg"));
    }

    @Test
    public void aLocationPostWithoutAPlaceAsksForOne() {
        signIn("walter");
        int before = api.received("newsfeed/store").size();
        PostNewsfeedActivity post = postScreen(4);
        shadowOf(post).clickMenuItem(R.id.action_send);
        settle();
        assertEquals(before, api.received("newsfeed/store").size());
        assertTrue(api.received("pins").size() > 0);
    }

    @Test
    public void aPostOpensWithItsCommentsAndTakesANewOne() {
        signIn("ximena");
        int before = api.received("newsfeed/store").size();
        sendText("Publicación comentada");
        sent("newsfeed/store", before);
        settle();
        List<Map<String, Object>> posts = api.table("newsfeed");
        Object id = posts.get(posts.size() - 1).get("id");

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

    /** The post that the signed-in user sends, once stored. */
    private static String post(String text) {
        int before = api.received("newsfeed/store").size();
        sendText(text);
        sent("newsfeed/store", before);
        settle();
        List<Map<String, Object>> posts = api.table("newsfeed");
        return String.valueOf(posts.get(posts.size() - 1).get("id"));
    }

    private static MainActivity homeFeed() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** The reader's home feed, once it shows the post that the author sent. */
    private static MainActivity feedWithPostOf(String author, String text, String reader) {
        signIn(author);
        post(text);
        signIn(reader);
        MainActivity main = homeFeed();
        waitFor(() -> texts(main).contains(text));
        return main;
    }

    @Test
    public void eachUserSeesTheOthersPostsUnderTheirAuthor() {
        MainActivity main = feedWithPostOf("ana", "Hola de Ana", "beto");
        assertTrue(texts(main).contains("ana Prueba"));
        // A text post's card hides its promotion, with the buy button inside it.
        assertFalse(texts(main).contains("Comprar"));
    }

    /** The comments popup of the post, opened from its screen, once its comments arrived. */
    private static PopupWindow comments(String post) {
        NewsfeedActivity screen = launch(NewsfeedActivity.class, intent(NewsfeedActivity.class).putExtra("newsfeed_id", post));
        waitFor(() -> screen.findViewById(R.id.comments_count).hasOnClickListeners());
        int reads = api.received("newsfeed/comments").size();
        screen.findViewById(R.id.comments_count).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> api.received("newsfeed/comments").size() > reads);
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void write(PopupWindow popup, String text) {
        int before = api.received("newsfeed/comment").size();
        ((EditText) popup.getContentView().findViewById(R.id.write)).setText(text);
        popup.getContentView().findViewById(R.id.send_btn).performClick();
        sent("newsfeed/comment", before);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReplyComesBackUnderItsComment() {
        signIn("ana");
        String post = post("Pregunta de Ana");
        signIn("beto");
        write(comments(post), "Buen post");
        signIn("ana");
        PopupWindow popup = comments(post);
        ListView list = popup.getContentView().findViewById(R.id.list_comments);
        AbstractTreeViewAdapter<Object> tree = (AbstractTreeViewAdapter<Object>) list.getAdapter();
        View comment = tree.getView(0, null, list);
        assertTrue(textsOf(comment).containsAll(List.of("Buen post", "beto Prueba")));
        comment.findViewById(R.id.reply).performClick();
        write(popup, "Gracias");

        signIn("carla");
        ListView seen = comments(post).getContentView().findViewById(R.id.list_comments);
        AbstractTreeViewAdapter<Object> thread = (AbstractTreeViewAdapter<Object>) seen.getAdapter();
        assertEquals(2, thread.getCount());
        assertTrue(textsOf(thread.getView(1, null, seen)).containsAll(List.of("Gracias", "ana Prueba")));
        assertEquals(1, thread.getManager().getNodeInfo(thread.getTreeId(1)).getLevel());
    }

    @Test
    public void aSharedPostShowsInTheFeedWithItsAuthorAndTheSharersComment() {
        signIn("ana");
        String post = post("Receta de Ana");
        signIn("beto");
        NewsfeedActivity screen = launch(NewsfeedActivity.class, intent(NewsfeedActivity.class).putExtra("newsfeed_id", post));
        waitFor(() -> texts(screen).contains("Receta de Ana"));
        screen.findViewById(R.id.share_wrapper).performClick();
        View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) share.findViewById(R.id.comment)).setText("Mírenla");
        share.findViewById(R.id.share_btn).performClick();
        waitFor(() -> api.received("newsfeed/share").size() == 1);

        signIn("carla");
        MainActivity main = homeFeed();
        waitFor(() -> texts(main).contains("Mírenla"));
        assertTrue(texts(main).containsAll(List.of("beto Prueba", "ana Prueba", "Receta de Ana")));
    }

    @Test
    public void theAuthorsDialogFromTheFeedShowsTheAuthorAndFollowsHim() {
        MainActivity main = feedWithPostOf("beto", "Hola de Beto", "ana");
        main.findViewById(R.id.picture).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("view_friend") != null);
        settle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("view_friend")).getDialog().getWindow().getDecorView();
        assertTrue(textsOf(dialog).contains("beto Prueba"));
        dialog.findViewById(R.id.follow_ibtn).performClick();
        waitFor(() -> api.received("follow").size() == 1);
        assertEquals(idOfUser("beto"), api.received("follow").get(0).get("ref_id"));
    }
}
