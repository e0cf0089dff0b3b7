package ec.unomas.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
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

    @Test
    public void aRoomToConfirmOffersToChooseItsAlbum() {
        signIn("sara");
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", "n-cuarto");
        n.put("_id", "n-cuarto");
        n.put("user_id", idOfUser("sara"));
        n.put("title", "Confirmar cuarto");
        n.put("description", "Confirme el cuarto 12");
        n.put("created_at", "2024-01-01 10:00:00");
        n.put("data", List.of(Map.of("module", "confirm"), Map.of("type", "cuartos"), Map.of("ref_id", "12")));
        api.table("notifications").add(n);
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(screen).contains("Confirme el cuarto 12"));

        tap(screen.findViewById(R.id.item));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(textsIn(confirm.getWindow().getDecorView()).contains("Ver álbum"));
        tap(confirm.findViewById(R.id.album_btn));
        MaterialDialog albums = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.select_album), albums.getTitleView().getText().toString());
    }
}
