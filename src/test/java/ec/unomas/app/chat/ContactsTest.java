/*
 * Checks that the contacts screen lists a friend added directly to the fake api's friends table,
 * shown by the name the app builds for that user.
 */
package ec.unomas.app.chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;

/** The contacts a chat's attachment menu opens to share: the user's friends. */
public class ContactsTest extends ScreenHarness {

    @Test
    public void contactsListTheUsersFriends() {
        signIn("wilma");
        Map<String, Object> me = null;
        // The signed-in user's row is found by username. If two rows shared it, the last one would
        // win.
        for (Map<String, Object> u : api.table("users")) if ("wilma".equals(u.get("username"))) me = u;
        Map<String, Object> nora = api.addUser("nora", "secreto1", "0991234567", "otro");
        // The friends row links nora as user_id to wilma as friend_id with estado A. Its id is
        // nora's id prefixed with f.
        Map<String, Object> friend = new LinkedHashMap<>();
        friend.put("id", "f" + nora.get("id"));
        friend.put("user_id", nora.get("id"));
        friend.put("friend_id", me.get("id"));
        friend.put("estado", "A");
        api.table("friends").add(friend);

        ContactsActivity screen = launch(ContactsActivity.class, intent(ContactsActivity.class));

        // The shown texts are joined into one string, so nora may match inside any text. The next
        // check then asks for the full nora Prueba.
        waitFor(() -> texts(screen).toString().contains("nora"));
        assertTrue(texts(screen).toString().contains("nora Prueba"));
    }
}
