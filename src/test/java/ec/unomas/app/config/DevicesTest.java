package ec.unomas.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.ConfigFragment;

/** The devices tab of the configuration screen. */
public class DevicesTest extends ScreenHarness {

    private static String userId(String username) {
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        throw new AssertionError(username);
    }

    @Test
    public void devicesTabListsTheUsersDevicesAndOpensTheirLocation() {
        signIn("dario");
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("id", "d-77");
        device.put("user_id", userId("dario"));
        device.put("device_name", "Tablet sala");
        device.put("platform", "android");
        device.put("device_id", "otra-tablet");
        device.put("expire", "");
        device.put("updated", "2026-01-10 10:00:00");
        device.put("created", "2026-01-01 10:00:00");
        device.put("is_active", "true");
        device.put("firebase_token", "");
        device.put("lat", "-0.18");
        device.put("lng", "-78.47");
        api.table("devices").add(device);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_config));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfigFragment);
        Fragment config = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> config.getView() != null);
        ((ViewPager) config.getView().findViewById(R.id.pager)).setCurrentItem(1);

        waitFor(() -> texts(main).contains("android - Tablet sala"));
        DevicesFragment devices = null;
        for (Fragment f : config.getChildFragmentManager().getFragments()) {
            if (f instanceof DevicesFragment) devices = (DevicesFragment) f;
        }
        devices.getView().findViewById(R.id.item).performClick();
        Intent opened = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Tablet sala", opened.getStringExtra("title"));
        assertEquals(-0.18, opened.getDoubleExtra("lat", 0), 0.0001);
    }
}
