/*
 * Signs a user in through the harness, launches MainActivity, and checks its navigation drawer,
 * logout, signed-out redirect, header version and notification bell. SCREENS pairs each drawer
 * item id with the fragment class expected in R.id.container, and the LinkedHashMap makes the loop
 * visit entries in insertion order. Where a test needs server data, it seeds the stub's tables
 * before signing in, so MainActivity's first requests already see those rows.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.fragments.*;
import ec.unomas.app.utils.SessionManager;

/** MainActivity opens with its drawer of 23 entries, and each entry opens its screen. */
public class MainTest extends ScreenHarness {

    /**
     * Holds 22 entries; together with nav_logout they make up the 23 drawer items that are checked
     * below.
     */
    private static final Map<Integer, Class<? extends Fragment>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put(R.id.nav_news_feed, MainFragment.class);
        SCREENS.put(R.id.nav_marketplace, MarketplaceFragment.class);
        SCREENS.put(R.id.nav_pub, PubFragment.class);
        SCREENS.put(R.id.nav_friends, FriendsFragment.class);
        SCREENS.put(R.id.nav_followers, SeguidoresFragment.class);
        SCREENS.put(R.id.nav_chat_rooms, TopicsFragment.class);
        SCREENS.put(R.id.nav_concursos, ConcursosFragment.class);
        SCREENS.put(R.id.nav_apps, AppsFragment.class);
        SCREENS.put(R.id.nav_find_love, FindLoveFragment.class);
        SCREENS.put(R.id.nav_orders, OrdersFragment.class);
        SCREENS.put(R.id.nav_tickets, MyTicketsFragment.class);
        SCREENS.put(R.id.nav_cursos, CursosFragment.class);
        SCREENS.put(R.id.nav_inversiones, MyInvestmentsFragment.class);
        SCREENS.put(R.id.nav_wallet, WalletFragment.class);
        SCREENS.put(R.id.nav_cajeros, CajerosFragment.class);
        SCREENS.put(R.id.nav_my_gallery, MyGalleryFragment.class);
        SCREENS.put(R.id.nav_profile, ProfileFragment.class);
        SCREENS.put(R.id.nav_change_password, ChangePasswordFragment.class);
        SCREENS.put(R.id.nav_config, ConfigFragment.class);
        SCREENS.put(R.id.nav_support, SupportFragment.class);
        SCREENS.put(R.id.nav_feedback, FeedbackFragment.class);
        SCREENS.put(R.id.nav_about, AboutFragment.class);
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        // The harness's signIn creates carla with the password secreto1 if she is missing. It then
        // waits until the session holds her name and discards the MainActivity intent that the
        // login started.
        signIn("carla");
        // Robolectric only records started intents, so MainActivity has to be built here
        // explicitly.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The +1 accounts for the logout item, which has no fragment.
        assertEquals(SCREENS.size() + 1, drawer.size());
        assertNotNull(drawer.findItem(R.id.nav_logout));

        for (Map.Entry<Integer, Class<? extends Fragment>> entry : SCREENS.entrySet()) {
            assertNotNull(drawer.findItem(entry.getKey()));
            // The selection handler is called directly with the menu item rather than by tapping
            // the drawer.
            main.onNavigationItemSelected(drawer.findItem(entry.getKey()));
            // Waits until the container holds an instance of the expected class; each iteration's
            // entry is a fresh variable, so the lambda can capture it.
            waitFor(() -> entry.getValue().isInstance(
                    main.getSupportFragmentManager().findFragmentById(R.id.container)));
            // Lets the new fragment's requests be answered, for about 400 ms, before the next
            // selection replaces it.
            settle();
        }
    }

    @Test
    public void logoutEndsTheSession() {
        signIn("dario");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        main.onNavigationItemSelected(drawer.findItem(R.id.nav_logout));

        waitFor(() -> !new SessionManager(main).isLoggedIn());
        // api.received lists the requests made to a path; each path must be hit exactly once.
        assertEquals(1, api.received("devices/unregister").size());
        // the device was found by the device_id it sent, so the server's logout ended the token
        assertEquals(1, api.received("logout").size());
    }

    @Test
    public void mainOpenedSignedOutOnlyOpensLogin() {
        // No signIn has run, so the session is empty.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));

        // the last screen started is the login, not a permission request over it
        assertEquals(new ComponentName(main, LoginActivity.class), nextStarted().getComponent());
    }

    @Test
    public void theDrawerHeaderShowsTheAppVersion() {
        signIn("elisa");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        android.view.View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);

        assertEquals("V. 1.0", ((android.widget.TextView) header.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void aUserWithUnreadNotificationsReachesMainWithTheActiveBell() {
        // addUser returns the stored user record, and its id links the notification to that user.
        Map<String, Object> me = api.addUser("fabian", "secreto1", "0991112299", "test-device");
        Map<String, Object> unread = new LinkedHashMap<>();
        unread.put("id", "n-fabian");
        unread.put("user_id", me.get("id"));
        // The stub's table stores read state as the string "0" under readed, which means unread
        // here.
        unread.put("readed", "0");
        api.table("notifications").add(unread);
        signIn("fabian");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The toolbar is found by appcompat's action_bar id, and its menu holds the bell.
        Menu bar = ((androidx.appcompat.widget.Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();

        // The drawables are separate objects, so they are compared by fill color, once the
        // notifications answer has switched the icon.
        waitFor(() -> color(bar.findItem(R.id.action_notifications).getIcon())
                == color(main.getDrawable(R.drawable.baseline_notifications_active_white_48)));
    }

    /**
     * Assumes both drawables are GradientDrawables; any other kind throws ClassCastException and
     * fails the test.
     */
    private static int color(android.graphics.drawable.Drawable shape) {
        return ((android.graphics.drawable.GradientDrawable) shape).getColor().getDefaultColor();
    }
}
