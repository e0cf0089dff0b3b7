package ec.unomas.app.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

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

/** Find love: joining from the drawer's screen through ParticiparActivity, and the matches it then lists. */
public class LoveTest extends ScreenHarness {

    /** The next screen started of the given class, past what else was started before it. */
    private static Intent started(Class<?> screen) {
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** A user who has joined find love, of the gender given, seeking the other one for a long relationship. */
    private static void joined(String username, String gender) {
        signIn(username);
        Map<String, Object> user = api.table("users").get(api.table("users").size() - 1);
        ((Map<String, Object>) user.get("profile")).put("gender", gender);
        api.table("love").add(new LinkedHashMap<>(Map.of("user_id", user.get("id"), "gender", gender.equals("f") ? "m" : "f",
                "type", "ltr", "from", "18", "until", "99", "tags", List.of(), "photos", List.of(), "is_active", "true")));
    }

    @Test
    public void joiningFromFindLoveSendsTheProfileAndListsTheMatches() {
        joined("rosa", "f");
        joined("tomas", "m");
        signIn("lorenzo");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_find_love));
        settle();
        main.findViewById(R.id.participar_btn).performClick();
        Intent next = started(ParticiparActivity.class);
        assertEquals("create", next.getStringExtra("action"));

        ParticiparActivity screen = launch(ParticiparActivity.class, next);
        settle();
        screen.findViewById(R.id.religion_btn).performClick();
        ListView religions = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list_religions);
        religions.getAdapter().getView(0, null, religions).performClick();
        ((EditText) screen.findViewById(R.id.about_me)).setText("Me gusta viajar");
        ((EditText) screen.findViewById(R.id.desde)).setText("25");
        ((EditText) screen.findViewById(R.id.hasta)).setText("40");
        screen.findViewById(R.id.save_btn).performClick();

        waitFor(() -> !api.received("love/participar").isEmpty());
        Map<String, String> sent = api.received("love/participar").get(0);
        assertEquals("Me gusta viajar", sent.get("bio"));
        assertEquals("25", sent.get("from"));
        assertEquals("40", sent.get("until"));
        assertEquals(api.table("religions").get(0).get("name"), sent.get("religion"));
        waitFor(() -> texts(main).contains("rosa Prueba"));
        assertFalse(texts(main).contains("tomas Prueba"));
    }
}
