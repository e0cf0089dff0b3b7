package ec.unomas.app.friends;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.UserProfileActivity;

/** Friends: the list from the drawer, and a friend request from a profile. */
public class FriendsTest extends ScreenHarness {

    @Test
    public void theFriendsEntryListsAFriend() {
        Map<String, Object> nora = api.addUser("nora", "secreto1", "0992223344", "otro");
        Map<String, Object> me = api.addUser("olga", "secreto1", "0993334455", "test-device");
        Map<String, Object> friend = new LinkedHashMap<>();
        friend.put("id", "f" + nora.get("id"));
        friend.put("user_id", nora.get("id"));
        friend.put("friend_id", me.get("id"));
        friend.put("estado", "A");
        api.table("friends").add(friend);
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
        int before = api.received("friends/store").size();
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.action_add_friend);

        waitFor(() -> api.received("friends/store").size() > before);
        assertEquals(pablo.get("id"), api.received("friends/store").get(before).get("friend_id"));
    }
}
