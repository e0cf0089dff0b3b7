/*
 * Checks three tabs of the configuration screen opened from MainActivity's drawer. It adds an
 * emergency contact through its dialog. It saves settings without clearing business and speak
 * flags stored in the profile. It deletes an account only with the code the fake api mailed, after
 * which that user can no longer sign in. The tab helper selects the drawer item, waits for
 * ConfigFragment and its view, and moves the pager. It then returns the first child fragment of
 * the requested class. If none matches, it throws an AssertionError naming that class.
 */
package ec.unomas.app.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ec.unomas.app.LoginActivity;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.ConfigFragment;
import ec.unomas.app.utils.SessionManager;

/** The tabs of the configuration screen the drawer opens. */
public class ConfigTest extends ScreenHarness {

    /**
     * Depth-first, in child order, so the first EditText in the layout lands at index 0.
     */
    private static void edits(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Opens Configuración from the drawer, and in it the tab at the index. */
    private static <T extends Fragment> T tab(MainActivity main, int index, Class<T> type) {
        // The drawer item is selected by calling the activity's listener directly, not by opening
        // the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_config));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfigFragment);
        Fragment config = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> config.getView() != null);
        ((ViewPager) config.getView().findViewById(R.id.pager)).setCurrentItem(index);
        settle();
        for (Fragment f : config.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void anEmergencyContactIsAddedAndListed() {
        signIn("pablo");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Tab 2 is the emergency contacts tab.
        View tab = tab(main, 2, EmergencyContactsFragment.class).getView();
        tab.findViewById(R.id.add_btn).performClick();
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        edits(add.getCustomView(), fields);
        // The dialog's first field takes the name and the second the phone, by layout order.
        fields.get(0).setText("Mamá");
        fields.get(1).setText("0998887766");
        add.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> api.received("emergency/contacts/store").size() == 1);
        Map<String, String> sent = api.received("emergency/contacts/store").get(0);
        assertEquals("Mamá", sent.get("name"));
        assertEquals("0998887766", sent.get("phone"));
        // The new contact must appear on screen after the store request.
        waitFor(() -> texts(main).contains("Mamá") && texts(main).contains("0998887766"));
    }

    @Test
    public void savingTheSettingsKeepsTheStoredBusinessAndSpeakFlags() {
        @SuppressWarnings("unchecked")
        Map<String, Object> profile = (Map<String, Object>) api.addUser("sofia", "secreto1", "0997770003", "test-device").get("profile");
        profile.put("has_biz", "1");
        profile.put("notify_speak", "1");
        signIn("sofia");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Pressing save on tab 0 without touching any field must leave both flags at 1.
        tab(main, 0, SettingsFragment.class).getView().findViewById(R.id.save_button).performClick();

        waitFor(() -> main.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", profile.get("has_biz"));
        assertEquals("1", profile.get("notify_speak"));
        // The session stores has_biz 1 as the string true.
        assertEquals("true", new SessionManager(main).getUserDetails().get(SessionManager.KEY_HAS_BIZ));
    }

    /** Asks for a code by mail and sends what is typed in the code dialog that follows. */
    private static void deleteWithCode(SettingsFragment settings, java.util.function.Supplier<String> code) {
        // The first dialog only confirms. Accepting it makes the app request a mailed code, then
        // show the input dialog.
        settings.getView().findViewById(R.id.delete_btn).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait ends only on a different, showing MaterialDialog, so the confirm dialog is not
        // mistaken for the code input.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The Supplier is read only here, after the mail was requested, so api.code can return a
        // code that exists by then.
        input.getInputEditText().setText(code.get());
        input.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theAccountIsDeletedOnlyWithTheMailedCodeAndThenCannotSignIn() {
        signIn("quique");
        signIn("rocio");
        // The last users row is taken as rocio's, the user signed in last.
        String id = String.valueOf(api.table("users").get(api.table("users").size() - 1).get("id"));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        SettingsFragment settings = tab(main, 0, SettingsFragment.class);

        // A wrong code must be refused with a toast.
        deleteWithCode(settings, () -> "000000");
        waitFor(() -> "El código ingresado es incorrecto".equals(ShadowToast.getTextOfLatestToast()));
        // The code is looked up under mail: plus rocio's id.
        deleteWithCode(settings, () -> api.code("mail:" + id));
        waitFor(() -> main.getString(R.string.account_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // Three seconds of main-looper time pass before the session is checked for sign-out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitFor(() -> !new SessionManager(main).isLoggedIn());

        // rocio can no longer log in, while quique, untouched, still can.
        LoginActivity gone = logIn("rocio", "secreto1");
        waitFor(() -> texts(gone).contains("El usuario no existe"));
        LoginActivity other = logIn("quique", "secreto1");
        waitFor(() -> new SessionManager(other).isLoggedIn());
    }
}
