/*
 * Checks the devices tab of the configuration screen. A device registers itself through the
 * messaging service's new-token callback, and the tab lists it once. Tapping the row opens
 * DirectionsActivity with that device's name and stored latitude. Another device, added by logging
 * in with a second device id and confirming it with its code, is removed by a long press that asks
 * for the password. Removal makes that device's token fail and its next login report is_active
 * false. devicesTab and rowShowing locate the tab's fragment and the list row holding a given
 * text.
 */
package ec.unomas.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import com.jaredrummler.android.device.DeviceName;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.MainActivity;
import ec.unomas.app.MyFirebaseMessagingService;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.ConfigFragment;
import ec.unomas.app.utils.SessionManager;

/** The devices tab of the configuration screen. */
public class DevicesTest extends ScreenHarness {

    @Test
    public void devicesTabListsWhatTheDeviceRegisteredAndOpensItsLocation() {
        signIn("elsa");
        signIn("dario");
        // The session location set before registration is expected back as the lat extra at the
        // end.
        new SessionManager(RuntimeEnvironment.getApplication()).setLocation(-0.18, -78.47);
        // setupService creates the service, and onNewToken is called on it directly. One
        // devices/register request must follow.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-dario");
        waitFor(() -> api.received("devices/register").size() == 1);
        settle();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        DevicesFragment devices = devicesTab(main);

        // the name the device signed in with, and when it was last used; elsa's device is not dario's
        String name = "Android - " + DeviceName.getDeviceName();
        waitFor(() -> texts(main).contains(name));
        // The device name shows exactly once; elsa's device, also in the fake api, is not listed
        // for dario.
        assertEquals(1, java.util.Collections.frequency(texts(main), name));
        // Some text must be the last_login label followed by a date of the form yyyy-mm-dd and
        // more.
        assertTrue(texts(main).stream().anyMatch(t -> t.matches(main.getString(R.string.last_login) + ": \\d{4}-\\d\\d-\\d\\d .*")));
        devices.getView().findViewById(R.id.item).performClick();
        Intent opened = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(DeviceName.getDeviceName(), opened.getStringExtra("title"));
        assertEquals(-0.18, opened.getDoubleExtra("lat", 0), 0.0001);
    }

    @Test
    public void anotherDeviceIsRemovedWithThePasswordAndNeedsItsCodeAgain() throws Exception {
        signIn("fabio");
        // A login with a second device_id returns a token for that device, used below to call the
        // api as the tablet.
        String tablet = new JSONObject(post("login", "username", "fabio", "password", "secreto1", "device_id", "tableta-fabio")).getString("auth_token");
        // devices/store with the code looked up under device: plus fabio's id confirms the tablet
        // as a device.
        post("devices/store", "token", tablet, "code", api.code("device:" + idOfUser("fabio")));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        View list = devicesTab(main).getView();
        String shown = main.getString(R.string.device_id) + ": tableta-fabio";
        waitFor(() -> textsIn(list).contains(shown));

        longPress(rowShowing(list, shown));
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        box.getInputEditText().setText("mala1234");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong password leaves the tablet's token working.
        assertEquals("OK", new JSONObject(post("notifications/count", "token", tablet)).getString("status"));

        box.getInputEditText().setText("secreto1");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.deleted).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !textsIn(list).contains(shown));
        // Once removed, the tablet's token gets status error.
        assertEquals("error", new JSONObject(post("notifications/count", "token", tablet)).getString("status"));
        // Logging in again from the tablet reports is_active false, so it needs its code again.
        assertEquals("false", new JSONObject(post("login", "username", "fabio", "password", "secreto1", "device_id", "tableta-fabio")).getString("is_active"));
    }

    private static DevicesFragment devicesTab(MainActivity main) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_config));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfigFragment);
        Fragment config = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> config.getView() != null);
        ((ViewPager) config.getView().findViewById(R.id.pager)).setCurrentItem(1, false);
        DevicesFragment[] devices = new DevicesFragment[1];
        waitFor(() -> {
            for (Fragment f : config.getChildFragmentManager().getFragments()) {
                // Only a DevicesFragment whose view exists is accepted. The wait repeats until one
                // does.
                if (f instanceof DevicesFragment && f.getView() != null) devices[0] = (DevicesFragment) f;
            }
            return devices[0] != null;
        });
        return devices[0];
    }

    /** The row of the list that shows the text. */
    private static View rowShowing(View view, String text) {
        // The instanceof test in the loop condition sends a leaf view straight to the
        // AssertionError.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // The first child containing the text is taken. It is returned if it has the item id,
            // otherwise the search goes down into it.
            if (textsIn(child).contains(text)) return child.getId() == R.id.item ? child : rowShowing(child, text);
        }
        throw new AssertionError(text);
    }
}
