/*
 * Checks the main post flows: a text post appears in feeds, takes comments and replies, is liked
 * and shared, leads to its author and to its original from a shared card, lists on a profile,
 * opens a photo viewer, and refuses an unreadable video. post writes rows straight into the api's
 * newsfeed table and is also called by other tests in the package; homeFeed launches MainActivity
 * and lets it load. The helpers sent, comments, write and share drive the screens, then wait on
 * the count of requests the api received on a path. Each check therefore reads the request its own
 * action produced.
 */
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.tree.AbstractTreeViewAdapter;
import ec.unomas.app.profiles.UserProfileActivity;

/** A post shows in the home feed of each user, opens with its comments and their replies, and is shared. */
public class NewsfeedTest extends ScreenHarness {

    /** The form of the next request on the path after the given count, once it arrives. */
    private static Map<String, String> sent(String path, int before) {
        // Waiting until the count passes before, then reading index before, returns the first
        // request after the snapshot; e.g. before = 2 returns the third one ever received.
        waitFor(() -> api.received(path).size() > before);
        return api.received(path).get(before);
    }

    /** A text post of the signed-in author, stored as the stand-in keeps posts; its id. */
    static String post(String author, String text) {
        Map<String, Object> post = new LinkedHashMap<>();
        // Ids start at 5501 and grow with the row count; e.g. a table holding one row gives 5502.
        // If rows were removed between calls, an id could repeat.
        String id = String.valueOf(5501 + api.table("newsfeed").size());
        post.put("id", id);
        // The same value is stored both as id and as newsfeed_id.
        post.put("newsfeed_id", id);
        // user_id comes from the author argument, so the post belongs to that author whoever is
        // signed in.
        post.put("user_id", idOfUser(author));
        post.put("tipo", "user");
        post.put("type", "text");
        post.put("text", text);
        post.put("color", "#1565C0");
        post.put("posted_at", "2024-05-02 10:00:00");
        post.put("photos", List.of());
        post.put("location", List.of(0.0, 0.0));
        api.table("newsfeed").add(post);
        return id;
    }

    static MainActivity homeFeed() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // settle, then two seconds of looper time, give the feed's first load time to post its
        // rows.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** The reader's home feed, once it shows the post that the author sent. */
    private static MainActivity feedWithPostOf(String author, String text, String reader) {
        // The author is signed in for the post, and the reader afterwards, so the feed is built
        // for the reader.
        signIn(author);
        post(author, text);
        signIn(reader);
        MainActivity main = homeFeed();
        waitFor(() -> texts(main).contains(text));
        return main;
    }

    /** The comments popup of the post, opened from its screen, once its comments arrived. */
    private static PopupWindow comments(String post) {
        NewsfeedActivity screen = launch(NewsfeedActivity.class, intent(NewsfeedActivity.class).putExtra("newsfeed_id", post));
        // Waiting for a click listener on the count ensures the screen has wired it before the
        // click below.
        waitFor(() -> screen.findViewById(R.id.comments_count).hasOnClickListeners());
        // The read count is taken before the click, so the wait below ends only on the read that
        // this click triggers.
        int reads = api.received("newsfeed/comments").size();
        screen.findViewById(R.id.comments_count).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> api.received("newsfeed/comments").size() > reads);
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void write(PopupWindow popup, String text) {
        // The comment count is snapshotted before sending, so sent returns this comment's request,
        // not an earlier one.
        int before = api.received("newsfeed/comment").size();
        ((EditText) popup.getContentView().findViewById(R.id.write)).setText(text);
        popup.getContentView().findViewById(R.id.send_btn).performClick();
        // The sent request's text field must equal exactly what was typed.
        assertEquals(text, sent("newsfeed/comment", before).get("text"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The signed-in user opens the post, once it shows its text, and shares it with a comment; the post's screen. */
    private static NewsfeedActivity share(String post, String text, String comment) {
        NewsfeedActivity screen = launch(NewsfeedActivity.class, intent(NewsfeedActivity.class).putExtra("newsfeed_id", post));
        waitFor(() -> texts(screen).contains(text));
        int before = api.received("newsfeed/share").size();
        // The share control opens a popup holding the comment box, the share button and more_opts.
        screen.findViewById(R.id.share_wrapper).performClick();
        settle();
        View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // more_opts starts a system chooser; intents started before it are skipped until one with
        // ACTION_CHOOSER is read.
        tap(share.findViewById(R.id.more_opts));
        Intent chooser = nextStarted();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = nextStarted();
        // The chooser wraps the outgoing intent in EXTRA_INTENT, and that intent's subject must be
        // the post's text.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        ((EditText) share.findViewById(R.id.comment)).setText(comment);
        share.findViewById(R.id.share_btn).performClick();
        waitFor(() -> api.received("newsfeed/share").size() > before);
        return screen;
    }

    @Test
    public void aPostShowsInTheHomeFeedAndTakesAComment() {
        feedWithPostOf("ximena", "Publicación comentada", "ximena");
        // The last row of the table is the post just added, so its id opens that post's comments.
        write(comments(api.table("newsfeed").get(api.table("newsfeed").size() - 1).get("id").toString()), "Buen post");
    }

    @Test
    public void eachUserSeesTheOthersPostsUnderTheirAuthor() {
        MainActivity main = feedWithPostOf("ana", "Hola de Ana", "beto");
        assertTrue(texts(main).contains("ana Prueba"));
        // A text post's card hides its promotion, with the buy button inside it.
        assertFalse(textsIn(rowOf(main.getWindow().getDecorView(), "Hola de Ana")).contains("Comprar"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReplyComesBackUnderItsComment() {
        signIn("ana");
        String post = post("ana", "Pregunta de Ana");
        signIn("beto");
        write(comments(post), "Buen post");
        signIn("ana");
        PopupWindow popup = comments(post);
        ListView list = popup.getContentView().findViewById(R.id.list_comments);
        View comment = list.getChildAt(0);
        assertTrue(textsIn(comment).containsAll(List.of("Buen post", "beto Prueba")));
        View to = popup.getContentView().findViewById(R.id.to);
        assertFalse(popup.getContentView().findViewById(R.id.cancel_reply).isShown());
        // Tapping reply shows the to field with the commenter's name and the cancel control;
        // cancel hides them, and reply is chosen again before writing.
        tap(comment.findViewById(R.id.reply));
        assertTrue(to.isShown());
        assertEquals("beto Prueba", ((TextView) to).getText().toString());
        tap(popup.getContentView().findViewById(R.id.cancel_reply));
        assertFalse(to.isShown());
        tap(comment.findViewById(R.id.reply));
        write(popup, "Gracias");

        signIn("carla");
        ListView seen = comments(post).getContentView().findViewById(R.id.list_comments);
        // The list's adapter is a tree adapter: a count of 2 is the comment plus its reply, and
        // level 1 on row 1 puts the reply one step under the comment.
        AbstractTreeViewAdapter<Object> thread = (AbstractTreeViewAdapter<Object>) seen.getAdapter();
        assertEquals(2, thread.getCount());
        assertTrue(textsIn(thread.getView(1, null, seen)).containsAll(List.of("Gracias", "ana Prueba")));
        assertEquals(1, thread.getManager().getNodeInfo(thread.getTreeId(1)).getLevel());
    }

    @Test
    public void aSharedPostShowsInTheFeedWithItsAuthorAndTheSharersComment() {
        signIn("ana");
        String post = post("ana", "Receta de Ana");
        signIn("beto");
        assertFalse(texts(share(post, "Receta de Ana", "Mírenla")).contains("Comprar"));

        signIn("carla");
        MainActivity main = homeFeed();
        waitFor(() -> texts(main).contains("Mírenla"));
        assertTrue(texts(main).containsAll(List.of("beto Prueba", "ana Prueba", "Receta de Ana")));
    }

    @Test
    public void theAuthorsDialogFromTheFeedShowsTheAuthorAndFollowsHim() {
        MainActivity main = feedWithPostOf("beto", "Hola de Beto", "ana");
        // findViewById returns the first picture view in the window, which is the only card's
        // author picture here.
        main.findViewById(R.id.picture).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("view_friend") != null);
        settle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("view_friend")).getDialog().getWindow().getDecorView();
        assertTrue(textsIn(dialog).contains("beto Prueba"));
        dialog.findViewById(R.id.follow_ibtn).performClick();
        waitFor(() -> api.received("follow").size() == 1);
        // The follow request must name the post's author as ref_id.
        assertEquals(idOfUser("beto"), api.received("follow").get(0).get("ref_id"));
    }

    @Test
    public void theOriginalOfASharedPostOpensFromTheSharedCard() {
        signIn("ana");
        String post = post("ana", "Receta de Ana");
        signIn("beto");
        share(post, "Receta de Ana", "Mírenla");

        signIn("carla");
        MainActivity main = homeFeed();
        waitFor(() -> texts(main).contains("Mírenla"));
        // Tapping the original's area on the shared card must start a screen whose newsfeed_id is
        // the original post's id.
        main.findViewById(R.id.original_posted).performClick();
        android.content.Intent opened = nextStarted();
        assertEquals(post, opened.getStringExtra("newsfeed_id"));
        NewsfeedActivity original = launch(NewsfeedActivity.class, opened);
        waitFor(() -> texts(original).containsAll(List.of("Receta de Ana", "ana Prueba")));
    }

    /** The likes count that the feed's card shows, once the card is there. */
    private static String likesCount(MainActivity main) {
        TextView count = main.findViewById(R.id.likes_count);
        // Returns an empty string while no card has a likes_count view yet, so waitFor keeps
        // polling instead of failing on null.
        return count == null ? "" : count.getText().toString();
    }

    @Test
    public void aLikeCountsOnceForAnotherUserAndStaysMarkedForTheLiker() {
        MainActivity liker = feedWithPostOf("ana", "Foto de Ana", "beto");
        liker.findViewById(R.id.like_wrapper).performClick();
        waitFor(() -> api.received("newsfeed/like").size() == 1);

        signIn("carla");
        MainActivity other = homeFeed();
        waitFor(() -> "1".equals(likesCount(other)));

        signIn("beto");
        MainActivity again = homeFeed();
        waitFor(() -> "1".equals(likesCount(again)));
        // After reopening the feed, the liker's like label is drawn in the yellow color, so the
        // liked state comes back from the api.
        assertEquals(again.getResources().getColor(R.color.yellow), ((TextView) again.findViewById(R.id.like_txt)).getCurrentTextColor());
    }

    @Test
    public void aUsersPostsTabShowsHisPostsToAnotherUser() {
        signIn("ana");
        post("ana", "Hola de Ana");
        signIn("beto");
        post("beto", "Hola de Beto");
        // The profile screen is opened for the first user by id while the second is signed in.
        UserProfileActivity profile = launch(UserProfileActivity.class, intent(UserProfileActivity.class).putExtra("user_id", idOfUser("ana")));
        waitFor(() -> texts(profile).contains("Hola de Ana"));
        assertFalse(texts(profile).contains("Hola de Beto"));
    }

    @Test
    public void aPhotoOfAPostsSliderOpensTheViewerOverThePostsScreen() {
        signIn("ana");
        String post = post("ana", "Fotos de Ana");
        Map<String, Object> stored = api.table("newsfeed").get(api.table("newsfeed").size() - 1);
        // The stored row is changed in place into an images post with two photos before the screen
        // reads it.
        stored.put("type", "images");
        stored.put("photos", List.of("a.png", "b.png"));
        NewsfeedActivity screen = launch(NewsfeedActivity.class, intent(NewsfeedActivity.class).putExtra("newsfeed_id", post));
        ViewPager slider = screen.findViewById(R.id.sliderViewPager);
        // The slider must have built at least one page before its first photo is clicked.
        waitFor(() -> slider.getChildCount() > 0);
        slider.getChildAt(0).findViewById(R.id.photo).performClick();
        // Android shows a dialog's window only under its screen's token and refuses one without it.
        assertEquals(screen.getWindow().getAttributes().token,
                ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
    }

    @Test
    public void aPickedVideoThatCannotBeReadIsRefusedWithAMessage() throws Exception {
        signIn("ana");
        PostNewsfeedActivity screen = launch(PostNewsfeedActivity.class, intent(PostNewsfeedActivity.class));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(3, false);
        settle();
        // The pager has been moved without animation to page 3 before the video fragment held by
        // the application is used.
        tap(((UNOMAS) screen.getApplication()).videoFragment.getView().findViewById(R.id.record_btn));
        tap(latestDialog().getCustomView().findViewById(R.id.gallery));
        // A 64-byte temp file of zeros, and the shadow retriever is also told to throw for its
        // data source, so reading its metadata fails.
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[64]);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen, Uri.fromFile(clip)), new IllegalArgumentException("not a video"));
        // The gallery pick is answered by returning RESULT_OK with the file's URI for the activity
        // started for result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // The looper is advanced 1100 ms before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(screen.getString(R.string.file_not_valid), ShadowToast.getTextOfLatestToast());
    }
}
