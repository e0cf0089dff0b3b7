package ec.unomas.app.followers;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;

/** FollowActivity lists the users who follow the signed-in user. */
public class FollowersTest extends ScreenHarness {

    @Test
    public void aFollowerIsListed() {
        Map<String, Object> tania = api.addUser("tania", "secreto1", "0996667788", "otro");
        Map<String, Object> me = api.addUser("ulises", "secreto1", "0997778899", "test-device");
        Map<String, Object> follow = new LinkedHashMap<>();
        follow.put("id", "s" + tania.get("id"));
        follow.put("user_id", tania.get("id"));
        follow.put("type", "user");
        follow.put("ref_id", me.get("id"));
        follow.put("name", "tania Prueba");
        follow.put("description", "INGENIERO");
        api.table("followers").add(follow);
        signIn("ulises");
        FollowActivity screen = launch(FollowActivity.class, intent(FollowActivity.class));

        waitFor(() -> String.join(" ", texts(screen)).contains("tania Prueba"));
    }
}
