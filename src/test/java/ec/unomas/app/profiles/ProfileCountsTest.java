package ec.unomas.app.profiles;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A user's profile counts those who follow him and those (users or businesses) whom he follows. */
public class ProfileCountsTest extends ScreenHarness {

    @Test
    public void aProfileCountsItsFollowersAndWhomItFollows() {
        for (String name : new String[]{"carla", "beto", "ana"}) signIn(name);
        record("business", "id", "9102", "name", "Panadería Quito", "account", "panaderiaquito", "logo", "");
        // As following them from their cards and profiles leaves it.
        record("followers", "user_id", idOfUser("ana"), "ref_id", idOfUser("carla"), "type", "user");
        record("followers", "user_id", idOfUser("beto"), "ref_id", idOfUser("carla"), "type", "user");
        record("followers", "user_id", idOfUser("carla"), "ref_id", "9102", "type", "biz");

        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser("carla")));
        waitFor(() -> texts(profile).contains("carla Prueba"));
        assertEquals("2", ((TextView) profile.findViewById(R.id.followers_txt)).getText().toString());
        assertEquals("1", ((TextView) profile.findViewById(R.id.following_txt)).getText().toString());
    }
}
