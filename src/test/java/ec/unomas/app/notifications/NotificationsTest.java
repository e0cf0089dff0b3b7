package ec.unomas.app.notifications;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;

/** The notifications screen lists what the user was sent. */
public class NotificationsTest extends ScreenHarness {

    @Test
    public void aNotificationIsListed() {
        Map<String, Object> me = api.addUser("sara", "secreto1", "0995556677", "test-device");
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", "n-sara");
        n.put("_id", "n-sara");
        n.put("user_id", me.get("id"));
        n.put("title", "Bienvenida");
        n.put("description", "Tu cuenta está lista");
        n.put("type", "system");
        n.put("created_at", "2024-01-01 10:00:00");
        api.table("notifications").add(n);
        signIn("sara");
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));

        waitFor(() -> String.join(" ", texts(screen)).contains("Tu cuenta está lista"));
    }
}
