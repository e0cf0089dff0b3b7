package ec.unomas.app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.time.Duration;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.user.UserNewsfeedFragment;

/** The PUBLICACIONES tab of a user's profile. */
public class UserPostsTest extends ScreenHarness {

    @Test
    public void aUsersPostsTabListsOnlyHisOwnPostsWithNoBuyButton() {
        signIn("beto");
        record("newsfeed", "user_id", idOfUser("beto"), "tipo", "user", "type", "text", "text", "Vendo mi bicicleta", "color", "#1565C0",
                "lat", "-0.18", "lng", "-78.47", "posted_at", "2024-05-02 10:00:00", "created_at", "2024-05-02 10:00:00");

        signIn("ana");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser("beto")));
        tap(((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(1).view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewPager) profile.findViewById(R.id.pager)).computeScroll();
        UserNewsfeedFragment posts = null;
        for (Fragment page : profile.getSupportFragmentManager().getFragments()) {
            if (page instanceof UserNewsfeedFragment) posts = (UserNewsfeedFragment) page;
        }
        UserNewsfeedFragment tab = posts;
        waitFor(() -> textsIn(tab.getView()).contains("Vendo mi bicicleta"));
        settle();
        assertEquals(1, tab.getOriginAdapter().getItemCount());
        // The tab never touches a card's promotion block: a post that is no promotion shows no "Comprar".
        View card = rowOf(tab.getView(), "Vendo mi bicicleta");
        assertTrue(card.isShown());
        assertFalse(card.findViewById(R.id.comprar_btn).isShown());
    }
}
