package ec.unomas.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The drawer's own screens: each opens from its entry and does its main work. */
public class DrawerScreensTest extends ScreenHarness {

    private MainActivity main;

    private <T extends Fragment> T open(String username, int entry, Class<T> screen) {
        signIn(username);
        main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(entry));
        waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        settle();
        return screen.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void changePasswordSendsOldAndNew() {
        ChangePasswordFragment screen = open("ernesto", R.id.nav_change_password, ChangePasswordFragment.class);
        ((EditText) screen.getView().findViewById(R.id.current_password)).setText("secreto1");
        ((EditText) screen.getView().findViewById(R.id.new_password)).setText("secreto2");
        ((EditText) screen.getView().findViewById(R.id.confirm_password)).setText("secreto2");
        screen.getView().findViewById(R.id.change_password_button).performClick();

        waitFor(() -> api.received("profile/change/password").size() == 1);
        Map<String, String> sent = api.received("profile/change/password").get(0);
        assertEquals("secreto1", sent.get("old_password"));
        assertEquals("secreto2", sent.get("new_password"));
    }

    @Test
    public void changePasswordKeepsAMismatchOnScreen() {
        ChangePasswordFragment screen = open("fabiola", R.id.nav_change_password, ChangePasswordFragment.class);
        ((EditText) screen.getView().findViewById(R.id.current_password)).setText("secreto1");
        ((EditText) screen.getView().findViewById(R.id.new_password)).setText("secreto2");
        EditText confirm = screen.getView().findViewById(R.id.confirm_password);
        confirm.setText("otra");
        int before = api.received("profile/change/password").size();
        screen.getView().findViewById(R.id.change_password_button).performClick();
        settle();

        assertEquals(before, api.received("profile/change/password").size());
        assertTrue(confirm.getError() != null);
    }

    @Test
    public void feedbackSendsTheMessage() {
        FeedbackFragment screen = open("gonzalo", R.id.nav_feedback, FeedbackFragment.class);
        ((EditText) screen.getView().findViewById(R.id.feedback)).setText("Muy buena app");
        screen.getView().findViewById(R.id.send_feedback_button).performClick();

        waitFor(() -> !api.received("feedback").isEmpty());
        assertEquals("Muy buena app", api.received("feedback").get(0).get("message"));
    }
}
