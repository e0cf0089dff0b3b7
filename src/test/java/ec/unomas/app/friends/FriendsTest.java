/*
 * Covers friendship flows: the drawer's friends list, a friend request from a profile or from the
 * add-friend search, its confirmation from the receiver's notification, and the suggestions tab.
 * Rows in the api's friends table hold user_id, friend_id and an estado. Here A marks friends the
 * list shows and P marks a request still open. tabOfFriends launches MainActivity afresh and
 * returns a child tab of FriendsFragment for the signed-in user. Requests are checked by counting
 * what the api received at friends/store and friends/confirm.
 */
package ec.unomas.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.FriendsFragment;
import ec.unomas.app.notifications.NotificationsActivity;
import ec.unomas.app.profiles.UserProfileActivity;

/** Friends: the list from the drawer, and a friend request from a profile. */
public class FriendsTest extends ScreenHarness {

    @Test
    public void theFriendsEntryListsAFriend() {
        Map<String, Object> nora = api.addUser("nora", "secreto1", "0992223344", "otro");
        Map<String, Object> me = api.addUser("olga", "secreto1", "0993334455", "test-device");
        // nora's row with olga is stored with estado A, which the friends list is expected to
        // show.
        Map<String, Object> friend = record("friends", "id", "f" + nora.get("id"), "user_id", nora.get("id"),
                "friend_id", me.get("id"), "estado", "A");
        signIn("olga");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_friends));

        waitFor(() -> String.join(" ", texts(main)).contains("nora"));
    }

    @Test
    public void aProfileSendsAFriendRequest() {
        Map<String, Object> pablo = api.addUser("pablo", "secreto1", "0994445566", "otro");
        signIn("quique");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", String.valueOf(pablo.get("id"))));
        waitFor(() -> texts(profile).contains("pablo Prueba"));
        // The count taken before the tap makes get(before) below pick the body of this tap's
        // request.
        int before = api.received("friends/store").size();
        // Selects the add-friend item of the profile's options menu.
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.action_add_friend);

        waitFor(() -> api.received("friends/store").size() > before);
        assertEquals(pablo.get("id"), api.received("friends/store").get(before).get("friend_id"));
    }

    /** What the friends tab of the drawer's "Amigos" lists for the signed-in user. */
    private static List<String> friendsList() {
        return textsIn(tabOfFriends(FriendsListFragment.class).getView());
    }

    /** The tab of that class in the drawer's "Amigos" of the signed-in user. */
    private static Fragment tabOfFriends(Class<? extends Fragment> page) {
        // Each call uses a new MainActivity, so the tab shows the data of the user signed in at
        // the time of the call.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_friends));
        settle();
        for (Fragment tabs : main.getSupportFragmentManager().getFragments()) {
            // Only FriendsFragment's children are searched; any other top fragment is skipped.
            if (!(tabs instanceof FriendsFragment)) continue;
            for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
                if (page.isInstance(tab)) return tab;
            }
        }
        throw new AssertionError("sin " + page.getSimpleName());
    }

    /** The add-friend screen of ana, searching the account of beto. */
    private static AddFriendActivity anaSearchesBeto() {
        // beto is signed in first so his account exists; ana, signed in last, does the search.
        signIn("beto");
        signIn("ana");
        AddFriendActivity add = launch(AddFriendActivity.class, intent(AddFriendActivity.class));
        ((EditText) add.findViewById(R.id.username)).setText("beto");
        add.findViewById(R.id.search_btn).performClick();
        return add;
    }

    @Test
    public void aRequestIsPendingUntilTheReceiverConfirmsItFromItsNotification() {
        AddFriendActivity add = anaSearchesBeto();
        waitFor(() -> texts(add).contains("beto Prueba"));
        add.findViewById(R.id.add_btn).performClick();
        waitFor(() -> api.received("friends/store").size() == 1);
        // Right after the request, ana's list must show no user at all, since every user name here
        // ends in Prueba.
        assertFalse(String.join(" ", friendsList()).contains("Prueba"));

        signIn("beto");
        NotificationsActivity notifications = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        settle();
        waitFor(() -> texts(notifications).contains("ana Prueba quiere ser tu amigo"));
        // Clicking the notification opens a request dialog that must lack the album button; its
        // positive action confirms the request.
        notifications.findViewById(R.id.item).performClick();
        MaterialDialog request = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertFalse(textsIn(request.getWindow().getDecorView()).contains("Ver álbum"));
        request.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> api.received("friends/confirm").size() == 1);
        settle();
        // After the confirm, beto's list shows ana together with her profession.
        assertTrue(friendsList().containsAll(List.of("ana Prueba", "INGENIERO")));

        signIn("ana");
        assertTrue(friendsList().contains("beto Prueba"));
    }

    @Test
    public void theAddFriendSearchShowsTheProfessionByName() {
        AddFriendActivity add = anaSearchesBeto();
        waitFor(() -> texts(add).contains("INGENIERO"));
    }

    @Test
    public void suggestionsLeaveOutTheUserHisFriendsAndWhoeverHasARequestWithHim() {
        for (String name : new String[]{"beto", "carla", "dario", "ana"}) signIn(name);
        // beto is ana's accepted friend and carla has a P row with her, while dario has no row
        // with ana at all.
        String[][] pairs = {{"beto", "A"}, {"carla", "P"}};
        for (String[] pair : pairs) {
            record("friends", "id", "f-" + pair[0], "user_id", idOfUser(pair[0]), "friend_id", idOfUser("ana"),
                    "estado", pair[1]);
        }
        Fragment suggestions = tabOfFriends(SuggestionsFragment.class);
        // Waiting for dario first makes sure the list has loaded; an empty list would otherwise
        // pass the absence checks below.
        waitFor(() -> textsIn(suggestions.getView()).contains("dario Prueba"));
        List<String> shown = textsIn(suggestions.getView());
        assertFalse(shown.contains("beto Prueba") || shown.contains("carla Prueba") || shown.contains("ana Prueba"));
    }
}
