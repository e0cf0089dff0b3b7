/*
 * Drives the followers screens under Robolectric against the harness's api. Follower rows are
 * either put straight into the api's followers table or made by tapping the follow button on a
 * user's card. The test then signs users in, launches FollowActivity or the drawer's followers
 * tabs, and polls their visible texts. waitFor and settle run the main looper until background
 * answers are drawn. Whichever user was signed in last is the one each launched screen loads for.
 */
package ec.unomas.app.followers;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** FollowActivity lists the users who follow the signed-in user. */
public class FollowersTest extends ScreenHarness {

    @Test
    public void aFollowerIsListed() {
        Map<String, Object> tania = api.addUser("tania", "secreto1", "0996667788", "otro");
        Map<String, Object> me = api.addUser("ulises", "secreto1", "0997778899", "test-device");
        // The row is built by hand: user_id is the follower, ref_id the followed user and type is
        // user, so it says tania follows ulises. Its id is s followed by tania's id.
        Map<String, Object> follow = new LinkedHashMap<>();
        follow.put("id", "s" + tania.get("id"));
        follow.put("user_id", tania.get("id"));
        follow.put("type", "user");
        follow.put("ref_id", me.get("id"));
        follow.put("name", "tania Prueba");
        follow.put("description", "INGENIERO");
        api.table("followers").add(follow);
        signIn("ulises");
        // The activity is launched only after signIn, so its first request is made for ulises.
        FollowActivity screen = launch(FollowActivity.class, intent(FollowActivity.class));

        // The texts are joined into one string, so the name also counts when it sits inside a
        // longer text view.
        waitFor(() -> String.join(" ", texts(screen)).contains("tania Prueba"));
    }

    @Test
    public void aFollowerCardClosedBeforeItsAnswersArriveLeavesTheListWorking() {
        // Both users are signed in in turn so idOfUser can find each one; ulises, signed in last,
        // stays the session's user.
        signIn("tania");
        signIn("ulises");
        record("followers", "user_id", idOfUser("tania"), "type", "user", "ref_id", idOfUser("ulises"));
        FollowActivity screen = launch(FollowActivity.class, intent(FollowActivity.class));
        waitFor(() -> rowOf(screen.getWindow().getDecorView(), "tania Prueba") != null);

        // The tap, the dismiss and one settle all run while the test holds the api object's lock.
        // The test's name asks for the card to be closed before its requests are answered. The
        // second settle, outside the lock, lets those late answers arrive after the card is gone.
        synchronized (api) {
            tap(rowOf(screen.getWindow().getDecorView(), "tania Prueba").findViewById(R.id.item));
            ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("view_follower")).dismiss();
            settle();
        }
        settle();

        // After the late answers, no fragment may remain under the card's tag and the list must
        // still show the row.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("view_follower") == null);
        assertTrue(texts(screen).contains("tania Prueba"));
    }

    /** The texts of the drawer's "Seguidores" tab of that class, for the signed-in user. */
    private static List<String> followTab(Class<?> tab) {
        // Each call launches a new MainActivity, so the tab shows the data of whoever is signed in
        // at that moment.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_followers));
        settle();
        // The tabs sit in the child fragment manager of a top fragment, so every top fragment's
        // children are searched and the first instance of the class is returned.
        for (Fragment tabs : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (tab.isInstance(f)) return textsIn(f.getView());
            }
        }
        // When no tab of that class is found, the test fails with the class name.
        throw new AssertionError(tab.getName());
    }

    @Test
    public void afterAFollowTheFollowedListsHisFollowerAndTheFollowerWhomHeFollows() {
        signIn("beto");
        signIn("ana");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Opens beto's card for ana; the wait below polls for the dialog under the view_friend
        // tag.
        new HelperUtil(main).loadUser(idOfUser("beto"));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("view_friend") != null);
        settle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("view_friend")).getDialog().findViewById(R.id.follow_ibtn).performClick();
        waitFor(() -> api.received("follow").size() == 1);

        // Each side is checked in a fresh launch under its own user: beto's followers tab, then
        // ana's following tab.
        signIn("beto");
        assertTrue(followTab(FollowersFragment.class).contains("ana Prueba"));
        signIn("ana");
        assertTrue(followTab(FollowingFragment.class).contains("beto Prueba"));
    }
}
