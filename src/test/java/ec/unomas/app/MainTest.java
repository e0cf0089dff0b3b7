package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
        signIn("carla");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(SCREENS.size() + 1, drawer.size());
        assertNotNull(drawer.findItem(R.id.nav_logout));

        for (Map.Entry<Integer, Class<? extends Fragment>> entry : SCREENS.entrySet()) {
            assertNotNull(drawer.findItem(entry.getKey()));
            main.onNavigationItemSelected(drawer.findItem(entry.getKey()));
            waitFor(() -> entry.getValue().isInstance(
                    main.getSupportFragmentManager().findFragmentById(R.id.container)));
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
        assertEquals(1, api.received("devices/unregister").size());
    }
}
