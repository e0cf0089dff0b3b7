package ec.unomas.app.config;

import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.ConfigFragment;

/** The tabs of the configuration screen the drawer opens. */
public class ConfigTest extends ScreenHarness {

    private static void edits(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void anEmergencyContactIsAddedAndListed() {
        signIn("pablo");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_config));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfigFragment);
        Fragment config = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> config.getView() != null);
        ((ViewPager) config.getView().findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        EmergencyContactsFragment contacts = null;
        for (Fragment f : config.getChildFragmentManager().getFragments()) {
            if (f instanceof EmergencyContactsFragment) contacts = (EmergencyContactsFragment) f;
        }
        View tab = contacts.getView();
        tab.findViewById(R.id.add_btn).performClick();
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        edits(add.getCustomView(), fields);
        fields.get(0).setText("Mamá");
        fields.get(1).setText("0998887766");
        add.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> api.received("emergency/contacts/store").size() == 1);
        Map<String, String> sent = api.received("emergency/contacts/store").get(0);
        assertEquals("Mamá", sent.get("name"));
        assertEquals("0998887766", sent.get("phone"));
        waitFor(() -> texts(main).contains("Mamá") && texts(main).contains("0998887766"));
    }
}
