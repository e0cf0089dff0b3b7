/*
 * Robolectric tests of the posts tab on a user's profile, seen by someone else. Each test signs in
 * as the owner to seed newsfeed records, then signs in as another user and calls postsOf. postsOf
 * launches the profile, switches the tab, idles the main looper and finds the tab's fragment. It
 * then waits until the wanted text is rendered, so the assertions after it read a filled list. The
 * tests check the fragment's adapter count and the views of the rendered rows.
 */
package ec.unomas.app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.user.UserNewsfeedFragment;

/** The PUBLICACIONES tab of a user's profile. */
public class UserPostsTest extends ScreenHarness {

    /** The PUBLICACIONES tab of the owner's profile, once it shows the text. */
    private static UserNewsfeedFragment postsOf(String owner, String text) {
        // The profile to show is chosen by the user_id extra, resolved from the owner's username.
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser(owner)));
        // Index 1 is the second tab, which this helper treats as the PUBLICACIONES tab.
        tap(((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(1).view);
        // One second of main-looper time lets the work posted by the tab change run before the
        // pager is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewPager) profile.findViewById(R.id.pager)).computeScroll();
        // The last UserNewsfeedFragment found wins; if there is none, posts stays null and the
        // wait below fails with a NullPointerException on getView.
        UserNewsfeedFragment posts = null;
        for (Fragment page : profile.getSupportFragmentManager().getFragments()) {
            if (page instanceof UserNewsfeedFragment) posts = (UserNewsfeedFragment) page;
        }
        // The lambda below needs an effectively final variable, so the result is copied.
        UserNewsfeedFragment tab = posts;
        waitFor(() -> textsIn(tab.getView()).contains(text));
        settle();
        return tab;
    }

    @Test
    public void aUsersPostsTabListsOnlyHisOwnPostsWithNoBuyButton() {
        signIn("beto");
        // One plain text post by beto, with no promotion fields, is the only record in his feed.
        record("newsfeed", "user_id", idOfUser("beto"), "tipo", "user", "type", "text", "text", "Vendo mi bicicleta", "color", "#1565C0",
                "lat", "-0.18", "lng", "-78.47", "posted_at", "2024-05-02 10:00:00", "created_at", "2024-05-02 10:00:00");

        signIn("ana");
        UserNewsfeedFragment tab = postsOf("beto", "Vendo mi bicicleta");
        // The tab holds only beto's own post: exactly one item in its source adapter.
        assertEquals(1, tab.getOriginAdapter().getItemCount());
        // The tab never touches a card's promotion block: a post that is no promotion shows no "Comprar".
        View card = rowOf(tab.getView(), "Vendo mi bicicleta");
        assertTrue(card.isShown());
        assertFalse(card.findViewById(R.id.comprar_btn).isShown());
    }

    @Test
    public void aHiddenPostLeavesTheTabAtOnceAndTheOtherPostShowsOnce() {
        signIn("beto");
        for (String text : new String[] {"Vendo mi bicicleta", "Busco trabajo"}) {
            // Both posts share the same timestamps, so neither one's position in the list depends
            // on date.
            record("newsfeed", "user_id", idOfUser("beto"), "tipo", "user", "type", "text", "text", text, "color", "#1565C0",
                    "lat", "-0.18", "lng", "-78.47", "posted_at", "2024-05-02 10:00:00", "created_at", "2024-05-02 10:00:00");
        }

        signIn("ana");
        UserNewsfeedFragment tab = postsOf("beto", "Busco trabajo");
        // The more button of the card opens the options list for that post.
        tap(rowOf(tab.getView(), "Busco trabajo").findViewById(R.id.more_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Another's post offers one option: hide it.
        ListView options = tab.getActivity().findViewById(R.id.dialogplus_list);
        // Row 0 of the options list must read the hide_publication string.
        assertEquals(tab.getString(R.string.hide_publication), textsIn(options.getChildAt(0)).get(0));
        tap(options.getChildAt(0));
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        // The hided toast signals that the hide request was answered.
        waitFor(() -> tab.getString(R.string.hided).equals(ShadowToast.getTextOfLatestToast()));
        settle();

        assertFalse(textsIn(tab.getView()).contains("Busco trabajo"));
        // A count of exactly one catches the remaining post being shown twice after the list is
        // rebuilt.
        assertEquals(1, Collections.frequency(textsIn(tab.getView()), "Vendo mi bicicleta"));
        assertEquals(1, tab.getOriginAdapter().getItemCount());
    }
}
