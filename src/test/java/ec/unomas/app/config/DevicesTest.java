package ec.unomas.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        new SessionManager(RuntimeEnvironment.getApplication()).setLocation(-0.18, -78.47);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-dario");
        waitFor(() -> api.received("devices/register").size() == 1);
        settle();
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_config));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfigFragment);
        Fragment config = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> config.getView() != null);
        ((ViewPager) config.getView().findViewById(R.id.pager)).setCurrentItem(1);

        // the name the device signed in with, and when it was last used; elsa's device is not dario's
        String name = "Android - " + DeviceName.getDeviceName();
        waitFor(() -> texts(main).contains(name));
        assertEquals(1, java.util.Collections.frequency(texts(main), name));
        assertTrue(texts(main).stream().anyMatch(t -> t.matches(main.getString(R.string.last_login) + ": \\d{4}-\\d\\d-\\d\\d .*")));
        DevicesFragment devices = null;
        for (Fragment f : config.getChildFragmentManager().getFragments()) {
            if (f instanceof DevicesFragment) devices = (DevicesFragment) f;
        }
        devices.getView().findViewById(R.id.item).performClick();
        Intent opened = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(DeviceName.getDeviceName(), opened.getStringExtra("title"));
        assertEquals(-0.18, opened.getDoubleExtra("lat", 0), 0.0001);
    }
}
