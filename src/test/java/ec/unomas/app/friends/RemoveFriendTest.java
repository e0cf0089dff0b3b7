/*
 * Runs one end-to-end check of the profile screen against the harness's fake API. Two users exist,
 * and the signed-in one already has the other as a friend. Ending the friendship from the profile
 * must send exactly one delete request, and that request carries the friend's id.
 */
package ec.unomas.app.friends;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.UserProfileActivity;

/** A friend's profile names the link that ends the friendship, and a touch on it ends it. */
@Config(qualifiers = "w360dp-h740dp")
public class RemoveFriendTest extends ScreenHarness {

    @Test
    public void theLinkNamedOnAFriendsProfileRemovesHim() {
        // Ana signs in last, so she is the user acting on Carla's profile.
        for (String name : new String[]{"carla", "ana"}) signIn(name);
        record("friends", "user_id", idOfUser("ana"), "friend_id", idOfUser("carla"), "estado", "A");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser("carla")));
        waitFor(() -> texts(profile).contains("Eliminar amigo"));
        ArrayList<View> links = new ArrayList<>();
        // findViewsWithText matches by the shown text, so the link is found whatever its view id.
        profile.getWindow().getDecorView().findViewsWithText(links, "Eliminar amigo", View.FIND_VIEWS_WITH_TEXT);
        tap(links.get(0));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));

        waitFor(() -> api.received("friends/delete").size() == 1);
        // The request's id is Carla's user id, not the id of the friendship row.
        assertEquals(idOfUser("carla"), api.received("friends/delete").get(0).get("id"));
    }
}
