/*
 * Exercises moderation on posts and comments, driving the home feed and the comments popup as
 * several users take turns signing in over the same api tables. The helpers build on one another:
 * feedOf signs in and opens the feed, card finds a post's row, and option opens the card's menu
 * and taps an entry only if it is fully on screen. confirm accepts the latest dialog and waits for
 * a toast; comments, say and thread open a post's comment popup and write to it. Each test then
 * checks the api's tables and received requests, and what each user's feed or thread shows
 * afterwards.
 */
package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;

/** From the home feed: a user deletes his share, reports or hides another's post, sees who liked a post, likes and deletes comments. */
public class FeedModerationTest extends ScreenHarness {

    /** The reader's home feed, first opened, once it shows the text. */
    private static MainActivity feedOf(String reader, String text) {
        // The reader is signed in before the screen launches, so the feed is loaded for that user;
        // waiting for the text means the first page has arrived.
        signIn(reader);
        MainActivity main = NewsfeedTest.homeFeed();
        waitFor(() -> texts(main).contains(text));
        return main;
    }

    private static View card(MainActivity main, String text) {
        // rowOf searches the whole window for the row holding the text, so callers address cards
        // by text, not by their position in the feed.
        return rowOf(main.getWindow().getDecorView(), text);
    }

    /** The text that the view shows, where a finger would find it, or null. */
    private static View shown(View view, String text) {
        // Depth-first search: a TextView matches only if it is shown and its text is exactly
        // equal. Otherwise each child of a group is searched in order and the first hit wins; a
        // leaf that does not match gives null.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        // The instanceof test inside the loop condition ends the loop at once for leaf views, so
        // the cast is reached only on groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks an option of the card's menu. */
    private static void option(MainActivity main, String card, int option) {
        View more = card(main, card).findViewById(R.id.more_btn);
        View root = main.getWindow().getDecorView();
        tap(more);
        // A second of main-looper time lets the menu opened by the tap lay out its views before
        // they are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The option is found by its visible label, taken from the same string resource the menu
        // uses.
        View shown = shown(root, main.getString(option));
        Rect seen = new Rect();
        // The option must be found, be visible and be unclipped: its visible height must equal its
        // full height, so a 48px item cut to 30px fails.
        assertTrue(shown != null && shown.getGlobalVisibleRect(seen) && seen.height() == shown.getHeight());
        tap(shown);
    }

    /** Beto picks the option on Ana's post, in his feed; his feed. */
    private static MainActivity betoPicks(String post, int option) {
        // The post is written by the first user, and the second user then opens his feed, so the
        // menu offers the options for someone else's post.
        signIn("ana");
        NewsfeedTest.post("ana", post);
        MainActivity main = feedOf("beto", post);
        option(main, post, option);
        return main;
    }

    /** Accepts the dialog and waits for the screen's toast. */
    private static void confirm(MainActivity main, int toast) {
        tap(dialog().getActionButton(DialogAction.POSITIVE));
        // The latest toast is compared with the resource text, so a different toast, or none,
        // keeps waitFor polling.
        waitFor(() -> main.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The post's comments popup, opened from its card, once its comments are read. */
    private static View comments(MainActivity main, String card) {
        // Tapping the comments area opens the popup and starts reading its comments; the method
        // returns only after the loading indicator is GONE.
        tap(card(main, card).findViewById(R.id.comments_wrapper));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The popup taken is the latest PopupWindow the application shadow tracked, so it must be
        // the one this tap opened.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(() -> popup.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        return popup;
    }

    /** Sends the text from the popup's box, as a comment or as the reply chosen, once it is listed. */
    private static void say(View popup, String text) {
        ((EditText) popup.findViewById(R.id.write)).setText(text);
        // After the send, the looper runs for a second; waitFor then ends once the text appears
        // anywhere in the popup, which for a reply is under its comment.
        tap(popup.findViewById(R.id.send_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> textsIn(popup).contains(text));
    }

    /** Ana's question, posted once. */
    private static void question() {
        // The comment tests start from this single post so that thread and firstComment find it.
        signIn("ana");
        NewsfeedTest.post("ana", "Pregunta de Ana");
    }

    /** The comments of Ana's question, opened from the reader's feed. */
    private static View thread(String reader) {
        return comments(feedOf(reader, "Pregunta de Ana"), "Pregunta de Ana");
    }

    private static View firstComment(View popup) {
        // Returns the top row currently laid out in the list, which is the first comment while the
        // thread begins at the top.
        return ((ListView) popup.findViewById(R.id.list_comments)).getChildAt(0);
    }

    @Test
    public void aDeletedShareLeavesEveryFeedWhileTheOtherPostsKeepTheirLikesAndComments() {
        signIn("ana");
        // The returned id lets another user open the post's own screen directly.
        String recipe = NewsfeedTest.post("ana", "Receta de Ana");
        MainActivity reader = feedOf("carla", "Receta de Ana");
        tap(card(reader, "Receta de Ana").findViewById(R.id.like_wrapper));
        // Waiting for exactly one like request ensures the like is stored before the comment is
        // written.
        waitFor(() -> api.received("newsfeed/like").size() == 1);
        say(comments(reader, "Receta de Ana"), "Rica");

        signIn("beto");
        // The sharing user opens the post's screen, since the share control used here sits on that
        // screen.
        NewsfeedActivity post = launch(NewsfeedActivity.class, intent(NewsfeedActivity.class).putExtra("newsfeed_id", recipe));
        waitFor(() -> texts(post).contains("Receta de Ana"));
        tap(post.findViewById(R.id.share_wrapper));
        // The share form is the latest popup window; the comment typed into it becomes the text of
        // the share card.
        View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) share.findViewById(R.id.comment)).setText("Mírenla");
        tap(share.findViewById(R.id.share_btn));
        waitFor(() -> api.received("newsfeed/share").size() == 1);
        MainActivity main = feedOf("beto", "Mírenla");
        // The sharer deletes the share from his own feed through the card menu's trash option,
        // confirmed by the deleted toast.
        option(main, "Mírenla", R.string.move_to_trash);
        confirm(main, R.string.deleted);

        MainActivity other = feedOf("dora", "Receta de Ana");
        // A third user's feed no longer shows the share's comment.
        assertFalse(texts(other).contains("Mírenla"));
        View kept = card(other, "Receta de Ana");
        // The original keeps the one like and one comment added above, so deleting the share left
        // them untouched.
        assertEquals("1", ((TextView) kept.findViewById(R.id.likes_count)).getText().toString());
        assertEquals("1 comentario", ((TextView) kept.findViewById(R.id.comments_count)).getText().toString());
        assertEquals(2, api.table("newsfeed").size()); // with the shop's seeded promotion
    }

    @Test
    public void aReportIsKeptApartAndAddsNoPostToAnyFeed() {
        MainActivity main = betoPicks("Oferta de Ana", R.string.reportar);
        // The report dialog takes a reason in its input field before it is accepted.
        dialog().getInputEditText().setText("Engañosa");
        confirm(main, R.string.sended);

        // The reporting user's display name must not appear in a third user's feed, so the report
        // did not surface as a post.
        assertFalse(texts(feedOf("carla", "Oferta de Ana")).contains("beto Prueba"));
        assertEquals(2, api.table("newsfeed").size()); // with the shop's seeded promotion
        Map<String, Object> report = api.table("newsfeed/report").get(0);
        // The report row stores the reason under motivo and the reporter's id under user_id.
        assertEquals(List.of("Engañosa", idOfUser("beto")), List.of(report.get("motivo"), report.get("user_id")));
    }

    @Test
    public void aHiddenPostStaysOutOfTheHidersFeedAfterARefresh() {
        confirm(betoPicks("Chisme de Ana", R.string.hide_publication), R.string.hided);
        // Another reader still sees the hidden post, so hiding applies only to the user who hid
        // it.
        feedOf("carla", "Chisme de Ana");

        // post writes straight into the table with the author's id, so the new post belongs to its
        // author even while another user is signed in.
        NewsfeedTest.post("ana", "Noticia de Ana");
        signIn("beto");
        MainActivity main = NewsfeedTest.homeFeed();
        // His feed opens on what it keeps (the shop's seeded promotion); a pull shows what came since.
        pull(((UNOMAS) main.getApplication()).newsFeedFragment.getView());
        waitFor(() -> texts(main).contains("Noticia de Ana"));
        // The refreshed feed brings the newer post but leaves out the hidden one.
        assertFalse(texts(main).contains("Chisme de Ana"));
    }

    @Test
    public void aHiddenPostLeavesTheHidersFeedAtOnceAndTheOtherPostsShowOnce() {
        signIn("ana");
        NewsfeedTest.post("ana", "Receta de Ana");
        MainActivity main = betoPicks("Chisme de Ana", R.string.hide_publication);
        confirm(main, R.string.hided);
        // settle lets the feed finish redrawing after the hide before its texts are read.
        settle();

        assertFalse(texts(main).contains("Chisme de Ana"));
        // A frequency of exactly 1 checks that removing the hidden card did not duplicate the
        // remaining post.
        assertEquals(1, Collections.frequency(texts(main), "Receta de Ana"));
    }

    @Test
    public void aHiddenCommentLeavesTheHidersThreadAndStaysForTheOthers() {
        question();
        say(thread("beto"), "Buen post");
        View popup = thread("carla");
        // A long press on the commenter's name opens the comment's options; the test takes index 1
        // as hide, then accepts its confirmation.
        longPress(firstComment(popup).findViewById(R.id.name));
        choose(dialog(), 1);
        tap(dialog().getActionButton(DialogAction.POSITIVE));
        // The comment must leave the open popup at once, without reopening it.
        waitFor(() -> !textsIn(popup).contains("Buen post"));

        // Reopening shows that it stays hidden for the user who hid it, while the post's author
        // still sees it.
        assertFalse(textsIn(thread("carla")).contains("Buen post"));
        assertTrue(textsIn(thread("ana")).contains("Buen post"));
    }

    @Test
    public void aCommentsLinkOpensFromItsOwnRowAfterTheRowsBelowItAreBuilt() {
        question();
        View asked = thread("beto");
        // The first comment holds a link; the second one gives it a row below, which is built
        // after it.
        say(asked, "Miren https://recetas.example.com/pan");
        say(asked, "Buen post");
        ListView rows = thread("carla").findViewById(R.id.list_comments);
        View link = null;
        // The laid-out rows are scanned for the one whose message starts with the link comment's
        // text; if several match, the last one is kept.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView msg = rows.getChildAt(i).findViewById(R.id.msg);
            if (msg.getText().toString().startsWith("Miren")) link = msg;
        }
        while (nextStarted() != null) ;
        tap(link);
        Intent opened = nextStarted();
        // The started intent must carry the link as its data; if none was started, null is
        // compared and the assertion fails.
        assertEquals("https://recetas.example.com/pan", opened == null ? null : opened.getDataString());
    }

    @Test
    public void theLikersOfAPostAreListedByName() {
        signIn("ana");
        NewsfeedTest.post("ana", "Foto de Ana");
        MainActivity liker = feedOf("beto", "Foto de Ana");
        tap(card(liker, "Foto de Ana").findViewById(R.id.like_wrapper));
        waitFor(() -> api.received("newsfeed/like").size() == 1);

        MainActivity main = feedOf("ana", "Foto de Ana");
        // Tapping the likes count opens a popup listing the users who liked the post.
        tap(card(main, "Foto de Ana").findViewById(R.id.likes_count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The list must hold exactly one name, that of the single liker.
        waitFor(() -> textsIn(popup.findViewById(R.id.list_likies)).equals(List.of("beto Prueba")));
    }

    @Test
    public void aCommentsLikeIsCountedForEveryReader() {
        question();
        say(thread("ana"), "¿Alguien?");
        View popup = thread("beto");
        tap(firstComment(popup).findViewById(R.id.like));
        // The liker's own popup must update its count to 1 after the tap.
        waitFor(() -> "1".equals(((TextView) firstComment(popup).findViewById(R.id.likes_count)).getText().toString()));

        // The post's author reopens the thread, and the count read there must also be 1, so the
        // like was stored rather than only drawn.
        View seen = thread("ana");
        assertEquals("1", ((TextView) firstComment(seen).findViewById(R.id.likes_count)).getText().toString());
    }

    @Test
    public void aDeletedCommentTakesItsRepliesAndItsCount() {
        question();
        say(thread("beto"), "Buen post");
        View thread = thread("ana");
        // Tapping reply puts the box into reply mode, so the next message is sent as an answer to
        // that comment.
        tap(firstComment(thread).findViewById(R.id.reply));
        say(thread, "Gracias");

        View popup = thread("beto");
        longPress(firstComment(popup).findViewById(R.id.name));
        // The test takes option index 2 as delete, then waits for the delete request instead of a
        // toast.
        choose(dialog(), 2);
        tap(dialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("newsfeed/comment/delete").size() == 1);

        MainActivity other = feedOf("carla", "Pregunta de Ana");
        // A post left without comments shows an empty count, not "0".
        assertEquals("", ((TextView) card(other, "Pregunta de Ana").findViewById(R.id.comments_count)).getText().toString());
        assertTrue(comments(other, "Pregunta de Ana").findViewById(R.id.no_comments_found).isShown());
        // The comment table ends up empty, so the reply was removed together with its parent.
        assertTrue(api.table("newsfeed/comment").isEmpty());
    }
}
